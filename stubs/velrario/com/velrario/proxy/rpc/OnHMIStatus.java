/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCNotification;
import com.velrario.proxy.rpc.enums.HMILevel;

/**
 * The app's HMI level on the head unit. firstRun is true only for the status the manager holds
 * before the head unit has reported any level.
 */
public class OnHMIStatus extends RPCNotification {

    private final HMILevel hmiLevel;
    private final Boolean firstRun;

    public OnHMIStatus(HMILevel hmiLevel, Boolean firstRun) {
        this.hmiLevel = hmiLevel;
        this.firstRun = firstRun;
    }

    public HMILevel getHmiLevel() {
        return hmiLevel;
    }

    public Boolean getFirstRun() {
        return firstRun;
    }
}
