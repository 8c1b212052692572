package com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue;

import com.fitbit.bluetooth.fbgatt.AndroidDevice;
import com.fitbit.bluetooth.fbgatt.Situation;

/**
 * HUAWEI P30 lite (MAR-LX1A): the user is asked to turn Bluetooth off and on before pairing.
 */
public class HuaweiP30Lite extends TroublePhoneModel {

    private static final HuaweiP30Lite ourInstance = new HuaweiP30Lite();

    public static HuaweiP30Lite getInstance() {
        return ourInstance;
    }

    private HuaweiP30Lite() {
        super(new AndroidDevice.Builder()
                        .manufacturerName("HUAWEI")
                        .deviceModel("MAR-LX1A")
                        .build(),
                Situation.REQUEST_TO_MANUALY_RESET_BT_ADAPTOR);
    }
}
