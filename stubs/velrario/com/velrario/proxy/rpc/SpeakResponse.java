/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCResponse;
import com.velrario.proxy.rpc.enums.Result;

public class SpeakResponse extends RPCResponse {

    public SpeakResponse(Boolean success, Result resultCode) {
        super(success, resultCode);
    }
}
