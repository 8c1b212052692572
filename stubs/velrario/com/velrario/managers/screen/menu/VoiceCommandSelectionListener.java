/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.managers.screen.menu;

public interface VoiceCommandSelectionListener {
    void onVoiceCommandSelected();
}
