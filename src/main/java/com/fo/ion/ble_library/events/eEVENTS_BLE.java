/*
 * Lists the BLE event kinds with int codes and maps a code back to its constant. Codes follow
 * declaration order. The first constant is pinned to 0, and each constant without an argument
 * takes one more than the previous one, giving 0 to 20. The last constant is pinned to -1.
 */
package com.fo.ion.ble_library.events;

import java.util.HashMap;
import java.util.Map;

public enum eEVENTS_BLE implements EventType
{
        BLE_EVT_PERIPHERAL_CONNECTED(0),
        BLE_EVT_PERIPHERAL_DISCONNECTED,
        BLE_EVT_PERIPHERAL_DISCOVERED,
        BLE_EVT_PERIPHERAL_AUTHENTICATED,
        BLE_EVT_PERIPHERAL_ENTER_IN_RANGE,
        BLE_EVT_PERIPHERAL_EXIT_FROM_RANGE,
        BLE_EVT_PERIPHERAL_RSSI_CHANGED,
        BLE_EVT_PERIPHERAL_PAIRED,
        BLE_EVT_BLUETOOTH_OFF,
        BLE_EVT_BLUETOOTH_ON,

        BLE_EVT_PERIPHERAL_FAIL_TO_CONNECT,
        BLE_EVT_PERIPHERAL_FAIL_TO_AUTHENTICATE,
        BLE_EVT_PERIPHERAL_FAIL_TO_PAIR,
        BLE_EVT_PERIPHERAL_FAIL_TO_START_SCANNING,
        BLE_EVT_PERIPHERAL_CHANGED_IN_DISCOVERED_LIST,
        BLE_EVT_PERIPHERAL_CHANGED_IN_BLACK_LIST,
        BLE_EVT_PERIPHERAL_CHANGED_IN_PAIRED_LIST,
        EVT_BLE_NOTIFICATION_TROUGHPUT,
        EVT_BLE_DEVICE_BONDED_IN_PHONE_BUT_NOT_STORED_IN_APP_LIST,
        BLE_EVT_PERIPHERAL_SCANNING_TIMEOUT,
        EVT_REGISTER_FOR_ALL_EVENTS,
        EVT_UNKNOWN(-1)
        ;

        private int value;
        private static int nextValue;
        private static final Map<Integer, eEVENTS_BLE> eventsTypesByValue = new HashMap<>();

        /**
         * Runs after all constants are built, so every code is present. A later constant with a
         * duplicate code would replace an earlier one in the map.
         */
        static
        {
                for (eEVENTS_BLE type : eEVENTS_BLE.values())
                {
                        eventsTypesByValue.put(type.value, type);
                }
        }

        // Holds the auto-increment counter; enum constructors cannot touch the enum's own static fields
        private static class Counter
        {
                private static int nextValue = 0;
        }

        eEVENTS_BLE()
        {
                // Takes the counter left by the previous constant. For example, the constant at 0
                // stores 1, so the next constant gets 1.
                this(Counter.nextValue);
        }

        eEVENTS_BLE(final int value)
        {
                this.value = value;
                Counter.nextValue = value + 1;
        }

        public int getValue()
        {
            return value;
        }

        public static eEVENTS_BLE forValue(int value)
        {
                // Any code without a constant, such as 99, yields EVT_UNKNOWN rather than null.
                eEVENTS_BLE type = eventsTypesByValue.get(value);
                if (type == null)
                {
                        type = EVT_UNKNOWN;
                }
                return type;
        }
}
