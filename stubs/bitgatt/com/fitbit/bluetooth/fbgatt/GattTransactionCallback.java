// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

/**
 * Called once when a transaction run through GattConnection.runTx ends, on the main thread.
 */
public interface GattTransactionCallback {

    void onTransactionComplete(TransactionResult result);
}
