// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.exception;

/**
 * Tells why the GATT client or a scanner could not start.
 */
public class BitGattStartException extends Exception {

    public BitGattStartException(String message) {
        super(message);
    }
}
