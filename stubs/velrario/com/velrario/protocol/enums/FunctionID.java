/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.protocol.enums;

/**
 * Notifications an app can listen to with SdlManager.addOnRPCNotificationListener.
 */
public enum FunctionID {
    ON_BUTTON_PRESS,
    ON_HMI_STATUS,
}
