/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.managers.screen.menu;

import com.velrario.managers.file.filetypes.SdlArtwork;

import java.util.List;

/**
 * An entry of the app's menu on the head unit.
 */
public class MenuCell {

    private final String title;
    private final SdlArtwork icon;
    private final List<String> voiceCommands;
    private final MenuSelectionListener menuSelectionListener;

    public MenuCell(String title, SdlArtwork icon, List<String> voiceCommands, MenuSelectionListener listener) {
        this.title = title;
        this.icon = icon;
        this.voiceCommands = voiceCommands;
        this.menuSelectionListener = listener;
    }

    public String getTitle() {
        return title;
    }

    public MenuSelectionListener getMenuSelectionListener() {
        return menuSelectionListener;
    }
}
