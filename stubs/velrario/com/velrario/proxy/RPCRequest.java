/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy;

import com.velrario.proxy.rpc.listeners.OnRPCResponseListener;

/**
 * A request to the head unit. SdlManager.sendRPC hands its answer to the listener set here.
 */
public abstract class RPCRequest extends RPCMessage {

    private OnRPCResponseListener onRPCResponseListener;

    public void setOnRPCResponseListener(OnRPCResponseListener listener) {
        this.onRPCResponseListener = listener;
    }

    public OnRPCResponseListener getOnRPCResponseListener() {
        return onRPCResponseListener;
    }
}
