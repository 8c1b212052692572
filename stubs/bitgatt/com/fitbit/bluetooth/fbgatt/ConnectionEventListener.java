// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

/**
 * Events of one GattConnection that no transaction asked for (or that everyone may want to see),
 * delivered on the main thread to the listeners registered on that connection.
 */
public interface ConnectionEventListener {

    /**
     * A notification or indication arrived: the value is in result.getData().
     */
    void onClientCharacteristicChanged(TransactionResult result, GattConnection connection);

    /**
     * The link went up or down; connection.isConnected() tells which.
     */
    void onClientConnectionStateChanged(TransactionResult result, GattConnection connection);

    void onServicesDiscovered(TransactionResult result, GattConnection connection);

    void onPhyChanged(TransactionResult result, GattConnection connection);

    void onMtuChanged(TransactionResult result, GattConnection connection);
}
