package com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue;

import com.fitbit.bluetooth.fbgatt.AndroidDevice;
import com.fitbit.bluetooth.fbgatt.Situation;

/**
 * Honor 9X (STK-LX1): the user is asked to turn Bluetooth off and on before pairing.
 */
public class Honor9X_STK_LX1 extends TroublePhoneModel {

    private static final Honor9X_STK_LX1 ourInstance = new Honor9X_STK_LX1();

    public static Honor9X_STK_LX1 getInstance() {
        return ourInstance;
    }

    private Honor9X_STK_LX1() {
        super(new AndroidDevice.Builder()
                        .manufacturerName("HUAWEI")
                        .deviceModel("STK-LX1")
                        .build(),
                Situation.REQUEST_TO_MANUALY_RESET_BT_ADAPTOR);
    }
}
