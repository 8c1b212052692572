package com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue;

import com.fitbit.bluetooth.fbgatt.AndroidDevice;
import com.fitbit.bluetooth.fbgatt.Situation;

/**
 * A phone, or family of phones, whose Bluetooth stack needs a workaround, and the situation in
 * which it needs it. The StrategyProvider matches the phone against the one the app runs on.
 */
public abstract class TroublePhoneModel {

    private final AndroidDevice androidDevice;
    private final Situation situation;

    protected TroublePhoneModel(AndroidDevice androidDevice, Situation situation) {
        this.androidDevice = androidDevice;
        this.situation = situation;
    }

    public AndroidDevice getAndroidDevice() {
        return androidDevice;
    }

    public Situation getSituation() {
        return situation;
    }
}
