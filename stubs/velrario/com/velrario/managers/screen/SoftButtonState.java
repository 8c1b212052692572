/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.managers.screen;

import com.velrario.managers.file.filetypes.SdlArtwork;

/**
 * One look of a soft button: the text and image it shows in that state.
 */
public class SoftButtonState {

    private final String name;
    private final String text;
    private final SdlArtwork artwork;

    public SoftButtonState(String name, String text, SdlArtwork artwork) {
        this.name = name;
        this.text = text;
        this.artwork = artwork;
    }

    public String getName() {
        return name;
    }
}
