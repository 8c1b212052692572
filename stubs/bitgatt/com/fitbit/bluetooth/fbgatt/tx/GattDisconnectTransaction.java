// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.tx;

import android.bluetooth.BluetoothProfile;

import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattState;
import com.fitbit.bluetooth.fbgatt.GattTransaction;
import com.fitbit.bluetooth.fbgatt.TransactionResult.TransactionResultStatus;

/**
 * Drops the link: SUCCESS once it is down (at once when it already is). A disconnect already
 * asked for through GattConnection.disconnect is waited for, not asked again.
 */
public class GattDisconnectTransaction extends GattTransaction {

    public GattDisconnectTransaction(GattConnection connection, GattState successEndState) {
        super(connection, successEndState);
    }

    @Override
    protected void transaction() {
        GattState state = connection.getGattState();
        if (connection.getGatt() == null || state == GattState.DISCONNECTED) {
            finish(result(TransactionResultStatus.SUCCESS));
        } else if (state != GattState.DISCONNECTING) {
            connection.disconnect();
        }
    }

    @Override
    protected void onConnectionStateChange(int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            finish(result(TransactionResultStatus.SUCCESS).responseStatus(status));
        }
    }
}
