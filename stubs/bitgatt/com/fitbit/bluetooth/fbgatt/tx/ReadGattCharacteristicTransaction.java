// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.tx;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattState;
import com.fitbit.bluetooth.fbgatt.GattTransaction;
import com.fitbit.bluetooth.fbgatt.TransactionResult.TransactionResultStatus;

/**
 * Reads a characteristic's value from the remote device into the result's data.
 */
public class ReadGattCharacteristicTransaction extends GattTransaction {
    private final BluetoothGattCharacteristic characteristic;

    public ReadGattCharacteristicTransaction(GattConnection connection, GattState successEndState, BluetoothGattCharacteristic characteristic) {
        super(connection, successEndState);
        this.characteristic = characteristic;
    }

    @Override
    protected void transaction() {
        BluetoothGatt gatt = connectedGatt();
        if (gatt == null) {
            finish(result(TransactionResultStatus.INVALID_STATE).characteristicUuid(characteristic.getUuid()));
        } else if (!gatt.readCharacteristic(characteristic)) {
            finish(result(TransactionResultStatus.FAILURE).characteristicUuid(characteristic.getUuid()));
        }
    }

    @Override
    protected void onCharacteristicRead(BluetoothGattCharacteristic read, byte[] value, int status) {
        if (read.getUuid().equals(characteristic.getUuid())) {
            finish(result(status).characteristicUuid(read.getUuid()).data(value));
        }
    }
}
