/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc.enums;

/**
 * How much of the head unit the app has: FULL is on screen, NONE is not running there.
 */
public enum HMILevel {
    HMI_FULL,
    HMI_LIMITED,
    HMI_BACKGROUND,
    HMI_NONE,
}
