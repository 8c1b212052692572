/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCNotification;

/**
 * A button going down or up. The stand-in head unit reports presses only (OnButtonPress), so it
 * never sends one of these.
 */
public class OnButtonEvent extends RPCNotification {

    private String buttonName;

    public String getButtonName() {
        return buttonName;
    }
}
