// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.tx;

import android.bluetooth.BluetoothGatt;

import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattState;
import com.fitbit.bluetooth.fbgatt.GattTransaction;
import com.fitbit.bluetooth.fbgatt.TransactionResult.TransactionResultStatus;

/**
 * Reads the link's RSSI into the result (the device's rssi is updated as well).
 */
public class ReadRssiTransaction extends GattTransaction {

    public ReadRssiTransaction(GattConnection connection, GattState successEndState, long timeoutMillis) {
        super(connection, successEndState, timeoutMillis);
    }

    @Override
    protected void transaction() {
        BluetoothGatt gatt = connectedGatt();
        if (gatt == null) {
            finish(result(TransactionResultStatus.INVALID_STATE));
        } else if (!gatt.readRemoteRssi()) {
            finish(result(TransactionResultStatus.FAILURE));
        }
    }

    @Override
    protected void onReadRemoteRssi(int rssi, int status) {
        finish(result(status).rssi(rssi));
    }
}
