// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.tx;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattState;
import com.fitbit.bluetooth.fbgatt.GattTransaction;
import com.fitbit.bluetooth.fbgatt.TransactionResult.TransactionResultStatus;

/**
 * Writes the value already set on the descriptor (e.g. the client characteristic configuration
 * 0x2902); the result's data is the value written and its characteristic is the descriptor's.
 */
public class WriteGattDescriptorTransaction extends GattTransaction {
    private final BluetoothGattDescriptor descriptor;
    private byte[] value;

    public WriteGattDescriptorTransaction(GattConnection connection, GattState successEndState, BluetoothGattDescriptor descriptor) {
        super(connection, successEndState);
        this.descriptor = descriptor;
    }

    public WriteGattDescriptorTransaction(GattConnection connection, GattState successEndState, BluetoothGattDescriptor descriptor, long timeoutMillis) {
        super(connection, successEndState, timeoutMillis);
        this.descriptor = descriptor;
    }

    @Override
    protected void transaction() {
        value = descriptor.getValue();
        BluetoothGatt gatt = connectedGatt();
        if (gatt == null) {
            finish(result(TransactionResultStatus.INVALID_STATE).characteristicUuid(descriptor.getCharacteristic().getUuid()).data(value));
        } else if (!gatt.writeDescriptor(descriptor)) {
            finish(result(TransactionResultStatus.FAILURE).characteristicUuid(descriptor.getCharacteristic().getUuid()).data(value));
        }
    }

    @Override
    protected void onDescriptorWrite(BluetoothGattDescriptor written, int status) {
        if (written.getUuid().equals(descriptor.getUuid())) {
            finish(result(status).characteristicUuid(descriptor.getCharacteristic().getUuid()).data(value));
        }
    }
}
