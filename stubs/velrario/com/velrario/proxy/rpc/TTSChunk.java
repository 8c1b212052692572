/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc;

import com.velrario.proxy.rpc.enums.SpeechCapabilities;

public class TTSChunk {

    private final String text;
    private final SpeechCapabilities type;

    public TTSChunk(String text, SpeechCapabilities type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public SpeechCapabilities getType() {
        return type;
    }
}
