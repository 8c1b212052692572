/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 * The constant names are the layout names the head unit knows.
 */
package com.velrario.proxy.rpc.enums;

public enum PredefinedLayout {
    TEXT_WITH_GRAPHIC,
    TILES_WITH_GRAPHIC,
}
