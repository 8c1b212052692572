// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.tx;

import android.bluetooth.BluetoothProfile;

import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattState;
import com.fitbit.bluetooth.fbgatt.GattTransaction;
import com.fitbit.bluetooth.fbgatt.TransactionResult.TransactionResultStatus;

/**
 * Connects over LE (GattConnection.connect): SUCCESS when the link comes up, FAILURE when Android
 * refuses or reports the attempt failed, INVALID_STATE while the connection is disconnecting.
 * Already connected is SUCCESS at once.
 */
public class GattConnectTransaction extends GattTransaction {
    private static final long CONNECT_TIMEOUT_MILLIS = 30 * 1000;

    public GattConnectTransaction(GattConnection connection, GattState successEndState) {
        super(connection, successEndState, CONNECT_TIMEOUT_MILLIS);
    }

    @Override
    protected void transaction() {
        if (connection.isConnected()) {
            finish(result(TransactionResultStatus.SUCCESS));
        } else if (connection.getGattState() == GattState.DISCONNECTING) {
            finish(result(TransactionResultStatus.INVALID_STATE));
        } else if (!connection.connect()) {
            finish(result(TransactionResultStatus.FAILURE));
        }
    }

    @Override
    protected void onConnectionStateChange(int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            finish(result(status));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            finish(result(TransactionResultStatus.FAILURE).responseStatus(status));
        }
    }

    /**
     * Gives up the attempt, so Android does not connect later behind the caller's back.
     */
    @Override
    protected void onTimeout() {
        connection.close();
    }
}
