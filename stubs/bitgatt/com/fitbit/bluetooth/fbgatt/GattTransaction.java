// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.fitbit.bluetooth.fbgatt.TransactionResult.TransactionResultStatus;

/**
 * One GATT operation on a connection. GattConnection.runTx queues it; when its turn comes,
 * transaction() issues the Android call and the matching BluetoothGattCallback event (handed in
 * through the on... hooks, on the main thread) ends it with finish(). A transaction that gets no
 * answer within its timeout ends with TIMEOUT.
 */
public abstract class GattTransaction {
    private static final long DEFAULT_TIMEOUT_MILLIS = 10 * 1000;

    protected final GattConnection connection;
    final GattState successEndState;
    final long timeoutMillis;
    private GattTransactionCallback done;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (done != null) {
                onTimeout();
                finish(result(TransactionResultStatus.TIMEOUT));
            }
        }
    };

    public GattTransaction(GattConnection connection, GattState successEndState) {
        this(connection, successEndState, DEFAULT_TIMEOUT_MILLIS);
    }

    public GattTransaction(GattConnection connection, GattState successEndState, long timeoutMillis) {
        this.connection = connection;
        this.successEndState = successEndState;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Starts the transaction; done is called once, with its result.
     */
    void run(GattTransactionCallback done) {
        this.done = done;
        connection.handler.postDelayed(timeout, timeoutMillis);
        transaction();
    }

    boolean isRunning() {
        return done != null;
    }

    /**
     * The transaction the connection hands its events to while this one runs.
     */
    GattTransaction eventTarget() {
        return this;
    }

    /**
     * Issues the Android call (or ends at once through finish()).
     */
    protected abstract void transaction();

    /**
     * The connection's BluetoothGatt while it is connected, else null.
     */
    protected final BluetoothGatt connectedGatt() {
        return connection.isConnected() ? connection.getGatt() : null;
    }

    protected final TransactionResult.Builder result(TransactionResultStatus status) {
        return new TransactionResult.Builder().resultStatus(status);
    }

    /**
     * A result from an Android GATT status: SUCCESS for GATT_SUCCESS, else FAILURE.
     */
    protected final TransactionResult.Builder result(int gattStatus) {
        return result(gattStatus == BluetoothGatt.GATT_SUCCESS ? TransactionResultStatus.SUCCESS : TransactionResultStatus.FAILURE)
                .responseStatus(gattStatus);
    }

    /**
     * Ends the transaction; later answers are ignored.
     */
    protected final void finish(TransactionResult.Builder result) {
        if (done == null) {
            return;
        }
        connection.handler.removeCallbacks(timeout);
        GattTransactionCallback callback = done;
        done = null;
        result.transactionName(getClass().getSimpleName())
                .resultState(result.resultStatus == TransactionResultStatus.SUCCESS ? successEndState : connection.getGattState());
        callback.onTransactionComplete(result.build());
    }

    /**
     * Called when the answer did not come in time, before the TIMEOUT result is handed back.
     */
    protected void onTimeout() {
    }

    /**
     * By default a link lost while waiting ends the transaction with FAILURE.
     */
    protected void onConnectionStateChange(int status, int newState) {
        if (!connection.isConnected()) {
            finish(result(TransactionResultStatus.FAILURE).responseStatus(status));
        }
    }

    protected void onServicesDiscovered(int status) {
    }

    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
    }

    protected void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
    }

    protected void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
    }

    protected void onReadRemoteRssi(int rssi, int status) {
    }

    protected void onMtuChanged(int mtu, int status) {
    }
}
