package ro.fentara.forddashcam.utils.time_util;

/**
 * The app's name for the BLE library's main-thread timeout.
 */
public abstract class Timeout extends com.fo.ion.ble_library.utils.Timeout {
}
