/*
 * Contract for flags that combine into int bitmasks and test overlap.
 */
package ro.fentara.forddashcam.utils.byte_utils;

import ro.fentara.forddashcam.models.drivers.ble.ble_util.Flag;

public interface BitwiseEnum extends Flag
{
    int or(int f);
    int or(BitwiseEnum f);
    boolean overlaps(int f);
    String name();
}
