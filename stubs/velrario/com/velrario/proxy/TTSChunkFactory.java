/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy;

import com.velrario.proxy.rpc.TTSChunk;
import com.velrario.proxy.rpc.enums.SpeechCapabilities;

import java.util.List;
import java.util.Vector;

public class TTSChunkFactory {

    public static TTSChunk createChunk(SpeechCapabilities type, String text) {
        return new TTSChunk(text, type);
    }

    /**
     * One TEXT chunk that speaks the whole text.
     */
    public static List<TTSChunk> createSimpleTTSChunks(String text) {
        List<TTSChunk> chunks = new Vector<>();
        chunks.add(createChunk(SpeechCapabilities.TEXT, text));
        return chunks;
    }
}
