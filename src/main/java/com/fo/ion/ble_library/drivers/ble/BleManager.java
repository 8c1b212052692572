/*
 * Receives the FitbitGatt library's Bluetooth, scan and GATT lifecycle events and writes each one
 * to the log; no handler changes state or makes further calls. The constructor registers the new
 * instance with the shared FitbitGatt singleton, so events can arrive as soon as an object is
 * built. Each handler below passes its event name and argument to Logs at a level chosen per
 * event.
 */
package com.fo.ion.ble_library.drivers.ble;

import com.fitbit.bluetooth.fbgatt.FitbitGatt;
import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattServerConnection;
import com.fitbit.bluetooth.fbgatt.exception.BitGattStartException;
import com.fo.ion.ble_library.logs.Logs;

public class BleManager implements FitbitGatt.FitbitGattCallback {
    private static final String TAG = "BleManager";
    /**
     * Compile-time switch for all logging below; because it is the constant true, every callback
     * writes its line.
     */
    private static final boolean D = true;


    /**
     * Registering here hands this to the singleton before construction has finished, and keeps the
     * instance reachable from it for as long as it stays registered.
     */
    public BleManager() {
        FitbitGatt.getInstance().registerGattEventListener(this);
    }


    @Override
    public void onBluetoothPeripheralDiscovered(GattConnection connection) {
        if (D)
            Logs.v(TAG, "onBluetoothPeripheralDiscovered()___________" + connection);
    }

    @Override
    public void onBluetoothPeripheralDisconnected(GattConnection connection) {
        // Disconnects are logged at info level, above the verbose level used for discovery, so
        // they still show when verbose output is filtered.
        if (D) Logs.i(TAG, "onBluetoothPeripheralDisconnected()___________" + connection);

    }

    @Override
    public void onScanStarted() {
        if (D) Logs.v(TAG, "onScanStarted()___________");
    }

    @Override
    public void onScanStopped() {
        if (D) Logs.v(TAG, "onScanStopped()___________");
    }

    @Override
    public void onScannerInitError(BitGattStartException e) {
        // Scanner start failures use the error level, as client start errors do below.
        if (D) Logs.e(TAG, "onScannerInitError()___________" + e);
    }

    @Override
    public void onPendingIntentScanStopped() {
        if (D) Logs.v(TAG, "onPendingIntentScanStopped()___________");
    }

    @Override
    public void onPendingIntentScanStarted() {
        if (D) Logs.v(TAG, "onPendingIntentScanStarted()___________");
    }

    @Override
    public void onBluetoothOff() {
        if (D) Logs.v(TAG, "onBluetoothOff()___________");

    }

    @Override
    public void onBluetoothOn() {
        if (D) Logs.v(TAG, "onBluetoothOn()___________");
    }

    @Override
    public void onBluetoothTurningOn() {
        if (D) Logs.v(TAG, "onBluetoothTurningOn()___________");

    }

    @Override
    public void onBluetoothTurningOff() {
        if (D) Logs.v(TAG, "onBluetoothTurningOff()___________");
    }

    @Override
    public void onGattServerStarted(GattServerConnection serverConnection) {
        if (D) Logs.v(TAG, "onGattServerStarted()___________" + serverConnection);
    }

    @Override
    public void onGattServerStartError(BitGattStartException exception) {
        // Server start errors are logged at verbose level, while the client start error below uses
        // error level.
        if (D) Logs.v(TAG, "onGattServerStartError()___________" + exception);
    }

    @Override
    public void onGattClientStarted() {
        if (D) Logs.d(TAG, "onGattClientStarted()___________");
    }

    @Override
    public void onGattClientStartError(BitGattStartException exception) {
        if (D) Logs.e(TAG, "onGattClientStartError()___________" + exception);
    }
}
