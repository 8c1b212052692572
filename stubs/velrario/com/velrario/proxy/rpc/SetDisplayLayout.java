/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;

/**
 * Switches the head unit's screen to a layout named by PredefinedLayout. Answered with a
 * SetDisplayLayoutResponse.
 */
public class SetDisplayLayout extends RPCRequest {

    private String displayLayout;

    public void setDisplayLayout(String displayLayout) {
        this.displayLayout = displayLayout;
    }

    public String getDisplayLayout() {
        return displayLayout;
    }
}
