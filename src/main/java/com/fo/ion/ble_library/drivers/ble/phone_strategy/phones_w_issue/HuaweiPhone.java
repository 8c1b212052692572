package com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue;

import com.fitbit.bluetooth.fbgatt.AndroidDevice;
import com.fitbit.bluetooth.fbgatt.Situation;

/**
 * Every HUAWEI phone: its Bluetooth privacy handling needs a background scanner for the dashcam
 * while pairing and connecting.
 */
public class HuaweiPhone extends TroublePhoneModel {

    private static final HuaweiPhone ourInstance = new HuaweiPhone();

    public static HuaweiPhone getInstance() {
        return ourInstance;
    }

    private HuaweiPhone() {
        super(new AndroidDevice.Builder()
                        .manufacturerName("HUAWEI")
                        .build(),
                Situation.START_BACKGROUND_PERIPHERAL_SCANNER_FOR_PRIVACY_ISSUE_PHONES);
    }
}
