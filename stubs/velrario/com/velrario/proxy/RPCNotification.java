/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy;

/**
 * A message the head unit sends on its own, such as a button press or a new HMI level.
 */
public abstract class RPCNotification extends RPCMessage {
}
