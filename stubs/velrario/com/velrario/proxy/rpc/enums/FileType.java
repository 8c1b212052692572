/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.proxy.rpc.enums;

public enum FileType {
    GRAPHIC_PNG,
    GRAPHIC_BMP,
}
