/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCResponse;
import com.velrario.proxy.rpc.enums.Result;

public class SetDisplayLayoutResponse extends RPCResponse {

    public SetDisplayLayoutResponse(Boolean success, Result resultCode) {
        super(success, resultCode);
    }
}
