/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;

import java.util.List;

/**
 * A pop-up on the head unit: up to three text lines, optional speech and soft buttons. A press on
 * one of its soft buttons arrives as an ON_BUTTON_PRESS notification carrying the button's id.
 */
public class Alert extends RPCRequest {

    private String alertText1;
    private String alertText2;
    private String alertText3;
    private Integer cancelID;
    private Integer duration;
    private Boolean progressIndicator;
    private List<TTSChunk> ttsChunks;
    private Boolean playTone;
    private List<SoftButton> softButtons;

    public void setAlertText1(String alertText1) {
        this.alertText1 = alertText1;
    }

    public String getAlertText1() {
        return alertText1;
    }

    public void setAlertText2(String alertText2) {
        this.alertText2 = alertText2;
    }

    public void setAlertText3(String alertText3) {
        this.alertText3 = alertText3;
    }

    public void setCancelID(Integer cancelID) {
        this.cancelID = cancelID;
    }

    /**
     * In milliseconds.
     */
    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setProgressIndicator(Boolean progressIndicator) {
        this.progressIndicator = progressIndicator;
    }

    public void setTtsChunks(List<TTSChunk> ttsChunks) {
        this.ttsChunks = ttsChunks;
    }

    public List<TTSChunk> getTtsChunks() {
        return ttsChunks;
    }

    public void setPlayTone(Boolean playTone) {
        this.playTone = playTone;
    }

    public void setSoftButtons(List<SoftButton> softButtons) {
        this.softButtons = softButtons;
    }

    public List<SoftButton> getSoftButtons() {
        return softButtons;
    }
}
