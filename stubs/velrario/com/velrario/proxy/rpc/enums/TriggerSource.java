/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc.enums;

/**
 * How the driver chose an entry: by touch (MENU) or by voice (VR).
 */
public enum TriggerSource {
    TS_MENU("MENU"),
    TS_VR("VR");

    private final String value;

    TriggerSource(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
