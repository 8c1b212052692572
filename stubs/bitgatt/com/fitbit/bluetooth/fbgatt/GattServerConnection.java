// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

/**
 * The local GATT server's side of the library. The app never starts a GATT server, so
 * FitbitGatt never reports one; the type only appears in FitbitGattCallback.onGattServerStarted.
 */
public class GattServerConnection {
}
