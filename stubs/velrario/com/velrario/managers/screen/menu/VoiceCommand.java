/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.managers.screen.menu;

import java.util.List;

/**
 * Phrases the head unit listens for; saying any of them calls the listener.
 */
public class VoiceCommand {

    private final List<String> voiceCommands;
    private final VoiceCommandSelectionListener voiceCommandSelectionListener;

    public VoiceCommand(List<String> voiceCommands, VoiceCommandSelectionListener listener) {
        this.voiceCommands = voiceCommands;
        this.voiceCommandSelectionListener = listener;
    }

    public List<String> getVoiceCommands() {
        return voiceCommands;
    }

    public VoiceCommandSelectionListener getVoiceCommandSelectionListener() {
        return voiceCommandSelectionListener;
    }
}
