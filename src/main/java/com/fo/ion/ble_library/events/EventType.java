/*
 * Contract for event kinds: each kind supplies an int code, as eEVENTS_BLE does.
 */
package com.fo.ion.ble_library.events;

public interface EventType
{
        int getValue();
}
