/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.managers.screen.menu;

import com.velrario.proxy.rpc.enums.TriggerSource;

public interface MenuSelectionListener {
    void onTriggered(TriggerSource trigger);
}
