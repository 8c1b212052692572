/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;

import java.util.List;

/**
 * Speech on the head unit. Answered with a SpeakResponse.
 */
public class Speak extends RPCRequest {

    private final List<TTSChunk> ttsChunks;

    public Speak(List<TTSChunk> ttsChunks) {
        this.ttsChunks = ttsChunks;
    }

    public List<TTSChunk> getTtsChunks() {
        return ttsChunks;
    }
}
