/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCNotification;

/**
 * A press on a soft button. customButtonName is the id the app gave the button.
 */
public class OnButtonPress extends RPCNotification {

    private final String buttonName;
    private final Integer customButtonName;

    public OnButtonPress(String buttonName, Integer customButtonName) {
        this.buttonName = buttonName;
        this.customButtonName = customButtonName;
    }

    public String getButtonName() {
        return buttonName;
    }

    public Integer getCustomButtonName() {
        return customButtonName;
    }
}
