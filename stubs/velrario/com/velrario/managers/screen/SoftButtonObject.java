/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.managers.screen;

import com.velrario.proxy.rpc.OnButtonEvent;
import com.velrario.proxy.rpc.OnButtonPress;

import java.util.List;

/**
 * A soft button on the main screen, shown through ScreenManager.setSoftButtonObjects. A press
 * (ScreenManager.pressSoftButton) reaches its listener's onPress.
 */
public class SoftButtonObject {

    public interface OnEventListener {
        void onPress(SoftButtonObject softButtonObject, OnButtonPress onButtonPress);

        void onEvent(SoftButtonObject softButtonObject, OnButtonEvent onButtonEvent);
    }

    private final String name;
    private final List<SoftButtonState> states;
    private final String currentStateName;
    private final OnEventListener onEventListener;
    private int buttonId;

    public SoftButtonObject(String name, List<SoftButtonState> states, String initialStateName, OnEventListener onEventListener) {
        this.name = name;
        this.states = states;
        this.currentStateName = initialStateName;
        this.onEventListener = onEventListener;
    }

    public String getName() {
        return name;
    }

    public void setButtonId(int buttonId) {
        this.buttonId = buttonId;
    }

    int getButtonId() {
        return buttonId;
    }

    OnEventListener getOnEventListener() {
        return onEventListener;
    }
}
