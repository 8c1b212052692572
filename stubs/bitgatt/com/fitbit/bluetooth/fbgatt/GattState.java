// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

/**
 * A connection's link state (DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING) and the states a
 * transaction reaches when it succeeds.
 */
public enum GattState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    CLOSE_GATT_CLIENT_SUCCESS,
    DISCOVERY_SUCCESS,
    READ_CHARACTERISTIC_SUCCESS,
    WRITE_CHARACTERISTIC_SUCCESS,
    WRITE_DESCRIPTOR_SUCCESS,
    ENABLE_CHARACTERISTIC_NOTIFICATION_SUCCESS,
    DISABLE_CHARACTERISTIC_NOTIFICATION_SUCCESS,
    READ_RSSI_SUCCESS,
    REQUEST_MTU_SUCCESS
}
