package com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue;

import com.fitbit.bluetooth.fbgatt.AndroidDevice;
import com.fitbit.bluetooth.fbgatt.Situation;

/**
 * Orange Dive 30: the socket characteristic is not read to learn the chunk size; a fixed size is
 * used instead.
 */
public class OrangeDive30 extends TroublePhoneModel {

    private static final OrangeDive30 ourInstance = new OrangeDive30();

    public static OrangeDive30 getInstance() {
        return ourInstance;
    }

    private OrangeDive30() {
        super(new AndroidDevice.Builder()
                        .manufacturerName("Orange")
                        .deviceModel("Dive 30")
                        .build(),
                Situation.READING_LENGTH_OF_CHARACTERISTIC);
    }
}
