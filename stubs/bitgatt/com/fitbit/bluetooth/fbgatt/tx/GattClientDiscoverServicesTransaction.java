// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.tx;

import android.bluetooth.BluetoothGatt;

import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattState;
import com.fitbit.bluetooth.fbgatt.GattTransaction;
import com.fitbit.bluetooth.fbgatt.TransactionResult.TransactionResultStatus;

/**
 * Discovers the remote services; afterwards GattConnection.getRemoteGattService finds them.
 */
public class GattClientDiscoverServicesTransaction extends GattTransaction {

    public GattClientDiscoverServicesTransaction(GattConnection connection, GattState successEndState) {
        super(connection, successEndState);
    }

    @Override
    protected void transaction() {
        BluetoothGatt gatt = connectedGatt();
        if (gatt == null) {
            finish(result(TransactionResultStatus.INVALID_STATE));
        } else if (!gatt.discoverServices()) {
            finish(result(TransactionResultStatus.FAILURE));
        }
    }

    @Override
    protected void onServicesDiscovered(int status) {
        finish(result(status));
    }
}
