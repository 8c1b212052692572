// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.tx;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattState;
import com.fitbit.bluetooth.fbgatt.GattTransaction;
import com.fitbit.bluetooth.fbgatt.TransactionResult.TransactionResultStatus;

/**
 * Lets Android hand this characteristic's notifications and indications to the connection
 * (BluetoothGatt.setCharacteristicNotification). The remote side starts sending only once the
 * 0x2902 descriptor is written (WriteGattDescriptorTransaction).
 */
public class SubscribeToCharacteristicNotificationsTransaction extends GattTransaction {
    private final BluetoothGattCharacteristic characteristic;

    public SubscribeToCharacteristicNotificationsTransaction(GattConnection connection, GattState successEndState, BluetoothGattCharacteristic characteristic) {
        super(connection, successEndState);
        this.characteristic = characteristic;
    }

    @Override
    protected void transaction() {
        BluetoothGatt gatt = connectedGatt();
        if (gatt == null) {
            finish(result(TransactionResultStatus.INVALID_STATE).characteristicUuid(characteristic.getUuid()));
        } else {
            boolean set = gatt.setCharacteristicNotification(characteristic, true);
            finish(result(set ? TransactionResultStatus.SUCCESS : TransactionResultStatus.FAILURE).characteristicUuid(characteristic.getUuid()));
        }
    }
}
