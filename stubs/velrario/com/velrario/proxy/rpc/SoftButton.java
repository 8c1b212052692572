/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc;

import com.velrario.proxy.rpc.enums.SoftButtonType;

/**
 * A button on an Alert. Its id comes back as OnButtonPress.getCustomButtonName() when pressed.
 */
public class SoftButton {

    private final SoftButtonType type;
    private final Integer softButtonID;
    private String text;

    public SoftButton(SoftButtonType type, Integer softButtonID) {
        this.type = type;
        this.softButtonID = softButtonID;
    }

    public Integer getSoftButtonID() {
        return softButtonID;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
