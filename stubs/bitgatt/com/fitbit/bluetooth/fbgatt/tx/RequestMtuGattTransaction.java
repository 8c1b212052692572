// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.tx;

import android.bluetooth.BluetoothGatt;

import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattState;
import com.fitbit.bluetooth.fbgatt.GattTransaction;
import com.fitbit.bluetooth.fbgatt.TransactionResult.TransactionResultStatus;

/**
 * Asks for an ATT MTU; the result's mtu is the one the link settled on.
 */
public class RequestMtuGattTransaction extends GattTransaction {
    private final int mtu;

    public RequestMtuGattTransaction(GattConnection connection, GattState successEndState, int mtu) {
        super(connection, successEndState);
        this.mtu = mtu;
    }

    @Override
    protected void transaction() {
        BluetoothGatt gatt = connectedGatt();
        if (gatt == null) {
            finish(result(TransactionResultStatus.INVALID_STATE).mtu(mtu));
        } else if (!gatt.requestMtu(mtu)) {
            finish(result(TransactionResultStatus.FAILURE).mtu(mtu));
        }
    }

    @Override
    protected void onMtuChanged(int mtu, int status) {
        finish(result(status).mtu(mtu));
    }
}
