package ro.fentara.forddashcam.models.drivers.ble.ble_util;

/**
 * A named flag that owns one bit of an int mask.
 */
public interface Flag {
    int bit();
}
