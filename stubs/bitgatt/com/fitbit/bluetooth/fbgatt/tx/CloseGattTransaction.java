// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.tx;

import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattState;
import com.fitbit.bluetooth.fbgatt.GattTransaction;
import com.fitbit.bluetooth.fbgatt.TransactionResult.TransactionResultStatus;

/**
 * Closes the connection's BluetoothGatt (GattConnection.close); the next connect opens a new one.
 */
public class CloseGattTransaction extends GattTransaction {

    public CloseGattTransaction(GattConnection connection, GattState successEndState) {
        super(connection, successEndState);
    }

    @Override
    protected void transaction() {
        connection.close();
        finish(result(TransactionResultStatus.SUCCESS));
    }
}
