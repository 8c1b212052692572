/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;

import java.util.List;

/**
 * The prompts the head unit speaks when the driver asks for help or says nothing.
 */
public class SetGlobalProperties extends RPCRequest {

    private List<TTSChunk> helpPrompt;
    private List<TTSChunk> timeoutPrompt;

    public void setHelpPrompt(List<TTSChunk> helpPrompt) {
        this.helpPrompt = helpPrompt;
    }

    public void setTimeoutPrompt(List<TTSChunk> timeoutPrompt) {
        this.timeoutPrompt = timeoutPrompt;
    }
}
