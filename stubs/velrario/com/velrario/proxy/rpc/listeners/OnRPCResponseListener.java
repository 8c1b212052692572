/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc.listeners;

import com.velrario.proxy.RPCResponse;
import com.velrario.proxy.rpc.enums.Result;

/**
 * Receives the head unit's answer to one request, on the main thread.
 */
public abstract class OnRPCResponseListener {

    public abstract void onResponse(int correlationId, RPCResponse response);

    /**
     * Called when the request could not be answered. Does nothing unless overridden.
     */
    public void onError(int correlationId, Result resultCode, String info) {
    }
}
