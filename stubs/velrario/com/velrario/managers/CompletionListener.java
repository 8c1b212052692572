/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.managers;

public interface CompletionListener {
    void onComplete(boolean success);
}
