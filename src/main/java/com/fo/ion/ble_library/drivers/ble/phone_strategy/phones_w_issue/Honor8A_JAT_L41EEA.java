package com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue;

import com.fitbit.bluetooth.fbgatt.AndroidDevice;
import com.fitbit.bluetooth.fbgatt.Situation;

/**
 * Honor 8A (JAT-L41EEA): the user is asked to turn Bluetooth off and on before pairing.
 */
public class Honor8A_JAT_L41EEA extends TroublePhoneModel {

    private static final Honor8A_JAT_L41EEA ourInstance = new Honor8A_JAT_L41EEA();

    public static Honor8A_JAT_L41EEA getInstance() {
        return ourInstance;
    }

    private Honor8A_JAT_L41EEA() {
        super(new AndroidDevice.Builder()
                        .manufacturerName("HUAWEI")
                        .deviceModel("JAT-L41EEA")
                        .build(),
                Situation.REQUEST_TO_MANUALY_RESET_BT_ADAPTOR);
    }
}
