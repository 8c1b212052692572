package ro.fentara.forddashcam.models.drivers.ble.ble_util;

/**
 * Holds a result that may be absent: value is null when there was nothing to read.
 */
public class Pointer<T> {
    public final T value;

    public Pointer(T value) {
        this.value = value;
    }
}
