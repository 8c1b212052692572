// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.tx;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattState;
import com.fitbit.bluetooth.fbgatt.GattTransaction;
import com.fitbit.bluetooth.fbgatt.TransactionResult.TransactionResultStatus;

/**
 * Stops Android handing this characteristic's notifications and indications to the connection.
 */
public class UnSubscribeToGattCharacteristicNotificationsTransaction extends GattTransaction {
    private final BluetoothGattCharacteristic characteristic;

    public UnSubscribeToGattCharacteristicNotificationsTransaction(GattConnection connection, GattState successEndState, BluetoothGattCharacteristic characteristic) {
        super(connection, successEndState);
        this.characteristic = characteristic;
    }

    @Override
    protected void transaction() {
        BluetoothGatt gatt = connectedGatt();
        if (gatt == null) {
            finish(result(TransactionResultStatus.INVALID_STATE).characteristicUuid(characteristic.getUuid()));
        } else {
            boolean set = gatt.setCharacteristicNotification(characteristic, false);
            finish(result(set ? TransactionResultStatus.SUCCESS : TransactionResultStatus.FAILURE).characteristicUuid(characteristic.getUuid()));
        }
    }
}
