/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy;

import com.velrario.proxy.rpc.enums.Result;

/**
 * The head unit's answer to a request.
 */
public class RPCResponse extends RPCMessage {

    private final Boolean success;
    private final Result resultCode;

    public RPCResponse(Boolean success, Result resultCode) {
        this.success = success;
        this.resultCode = resultCode;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Result getResultCode() {
        return resultCode;
    }
}
