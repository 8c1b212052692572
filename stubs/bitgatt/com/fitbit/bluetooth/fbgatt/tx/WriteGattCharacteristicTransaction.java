// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.tx;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattState;
import com.fitbit.bluetooth.fbgatt.GattTransaction;
import com.fitbit.bluetooth.fbgatt.TransactionResult.TransactionResultStatus;

/**
 * Writes the value already set on the characteristic, with the characteristic's write type; the
 * result's data is the value written.
 */
public class WriteGattCharacteristicTransaction extends GattTransaction {
    private final BluetoothGattCharacteristic characteristic;
    private byte[] value;

    public WriteGattCharacteristicTransaction(GattConnection connection, GattState successEndState, BluetoothGattCharacteristic characteristic) {
        super(connection, successEndState);
        this.characteristic = characteristic;
    }

    @Override
    protected void transaction() {
        value = characteristic.getValue();
        BluetoothGatt gatt = connectedGatt();
        if (gatt == null) {
            finish(result(TransactionResultStatus.INVALID_STATE).characteristicUuid(characteristic.getUuid()).data(value));
        } else if (!gatt.writeCharacteristic(characteristic)) {
            finish(result(TransactionResultStatus.FAILURE).characteristicUuid(characteristic.getUuid()).data(value));
        }
    }

    @Override
    protected void onCharacteristicWrite(BluetoothGattCharacteristic written, int status) {
        if (written.getUuid().equals(characteristic.getUuid())) {
            finish(result(status).characteristicUuid(written.getUuid()).data(value));
        }
    }
}
