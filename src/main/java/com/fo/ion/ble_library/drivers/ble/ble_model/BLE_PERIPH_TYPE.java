/*
 * Keeps peripheral kind codes as plain ints inside a source-retention annotation, which compiled
 * classes do not keep.
 */
package com.fo.ion.ble_library.drivers.ble.ble_model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class BLE_PERIPH_TYPE {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BLE_TYPE {
        int BLE_PERIPHERAL_UNKNOWN = 0x00;
        int BLE_PERIPHERAL_DASHCAM_DEVICE = 0X58;
        int BLE_PERIPHERAL_BLOOD_PRESURE_DEVICE = 0X59;
        int BLE_PERIPHERAL_LINKR_DEVICE = 0X5A;
    }
}
