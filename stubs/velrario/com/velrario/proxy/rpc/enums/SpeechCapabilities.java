/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc.enums;

/**
 * TEXT chunks are spoken; a SILENCE chunk's text is the pause in milliseconds.
 */
public enum SpeechCapabilities {
    TEXT,
    SILENCE,
}
