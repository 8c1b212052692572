/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc.listeners;

import com.velrario.proxy.RPCNotification;

public interface OnRPCNotificationListener {
    void onNotified(RPCNotification notification);
}
