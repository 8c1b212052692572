/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy;

/**
 * Anything sent to or received from the head unit: requests, responses and notifications.
 */
public abstract class RPCMessage {
}
