// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.fitbit.bluetooth.fbgatt.exception.BitGattStartException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The GATT client: keeps one GattConnection per device address (bonded or seen by a scan),
 * scans, and tells the registered FitbitGattCallbacks about discoveries, scans and the Bluetooth
 * adapter's state. Callbacks come on the main thread (startGattClient's on the caller's).
 */
public class FitbitGatt {
    /**
     * A high-priority scan stops by itself after this long and reports onScanStopped.
     */
    private static final long HIGH_PRIORITY_SCAN_MILLIS = 2 * 60 * 1000;
    private static final String BACKGROUND_SCAN_ACTION = ".BACKGROUND_PERIPHERAL_SCAN";

    public interface FitbitGattCallback {
        /**
         * A device was found: among the bonded devices (origin BONDED) or by a scan (origin
         * SCANNED, once for every scan result).
         */
        void onBluetoothPeripheralDiscovered(GattConnection connection);

        /**
         * A connected link went down.
         */
        void onBluetoothPeripheralDisconnected(GattConnection connection);

        void onScanStarted();

        /**
         * The high-priority scan stopped: cancelled, timed out or ended by Bluetooth going off.
         */
        void onScanStopped();

        void onScannerInitError(BitGattStartException e);

        void onPendingIntentScanStopped();

        void onPendingIntentScanStarted();

        void onBluetoothOff();

        void onBluetoothOn();

        void onBluetoothTurningOn();

        void onBluetoothTurningOff();

        void onGattServerStarted(GattServerConnection serverConnection);

        void onGattServerStartError(BitGattStartException exception);

        void onGattClientStarted();

        void onGattClientStartError(BitGattStartException exception);
    }

    private static FitbitGatt ourInstance;

    final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Context appContext;
    private final CopyOnWriteArrayList<FitbitGattCallback> callbacks = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, GattConnection> connections = new ConcurrentHashMap<>();
    private final List<ScanFilter> scanFilters = new CopyOnWriteArrayList<>();
    private volatile boolean highPriorityScanning = false;
    private volatile PendingIntent pendingIntentScan = null;

    public static synchronized FitbitGatt getInstance() {
        if (ourInstance == null) {
            ourInstance = new FitbitGatt();
        }
        return ourInstance;
    }

    /**
     * Replaces the shared instance; null makes the next getInstance build a new one.
     */
    public static synchronized void setInstance(FitbitGatt fitbitGatt) {
        ourInstance = fitbitGatt;
    }

    FitbitGatt() {
    }

    /**
     * The application context given to startGattClient or initializeScanner; null before.
     */
    public Context getAppContext() {
        return appContext;
    }

    public void registerGattEventListener(FitbitGattCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void unregisterGattEventListener(FitbitGattCallback callback) {
        callbacks.remove(callback);
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Null while Bluetooth is off.
     */
    private static BluetoothLeScanner leScanner() {
        BluetoothAdapter adapter = adapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    public boolean isBluetoothOn() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The first context given starts the watch on the adapter's state.
     */
    private synchronized void useContext(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            appContext.registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    /**
     * Starts the client and reports each LE-capable bonded device as a BONDED discovery (every
     * call does, so a caller can resync after Bluetooth comes back).
     */
    public void startGattClient(Context context) {
        useContext(context);
        if (!isBluetoothOn()) {
            for (FitbitGattCallback callback : callbacks) {
                callback.onGattClientStartError(new BitGattStartException("Bluetooth is off"));
            }
            return;
        }
        for (FitbitGattCallback callback : callbacks) {
            callback.onGattClientStarted();
        }
        for (BluetoothDevice bonded : adapter().getBondedDevices()) {
            if (bonded.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                continue;
            }
            GattConnection connection = connectionFor(bonded);
            connection.getDevice().seenBonded();
            for (FitbitGattCallback callback : callbacks) {
                callback.onBluetoothPeripheralDiscovered(connection);
            }
        }
    }

    /**
     * The connection of a bonded or scanned device; null for an address never seen.
     */
    public GattConnection getConnectionForAddress(String address) {
        return connections.get(address);
    }

    private GattConnection connectionFor(BluetoothDevice device) {
        GattConnection connection = connections.get(device.getAddress());
        if (connection == null) {
            connection = new GattConnection(this, new FitbitBluetoothDevice(device));
            GattConnection known = connections.putIfAbsent(device.getAddress(), connection);
            if (known != null) {
                connection = known;
            }
        }
        return connection;
    }

    void peripheralDisconnected(GattConnection connection) {
        for (FitbitGattCallback callback : callbacks) {
            callback.onBluetoothPeripheralDisconnected(connection);
        }
    }

    // ---------------------------------------------------------------- scanning

    /**
     * Makes the scanner ready; reports onScannerInitError when there is none (Bluetooth off or
     * missing).
     */
    public void initializeScanner(Context context) {
        useContext(context);
        if (leScanner() == null) {
            for (FitbitGattCallback callback : callbacks) {
                callback.onScannerInitError(new BitGattStartException("No Bluetooth LE scanner: Bluetooth is off or missing"));
            }
        }
    }

    public void resetScanFilters() {
        scanFilters.clear();
    }

    /**
     * Scans find only devices advertising this service (under the mask, when one is given).
     */
    public void addScanServiceUUIDWithMaskFilter(ParcelUuid serviceUuid, ParcelUuid mask) {
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(serviceUuid, mask).build());
    }

    public boolean isScanning() {
        return highPriorityScanning || pendingIntentScan != null;
    }

    /**
     * Starts (or restarts) a low-latency scan with the current filters; it stops by itself after
     * HIGH_PRIORITY_SCAN_MILLIS. False when no scan can start (Bluetooth off).
     */
    public boolean startHighPriorityScan(Context context) {
        BluetoothLeScanner scanner = leScanner();
        if (scanner == null) {
            return false;
        }
        if (highPriorityScanning) {
            scanner.stopScan(scanCallback);
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(new ArrayList<>(scanFilters), settings, scanCallback);
        highPriorityScanning = true;
        handler.removeCallbacks(highPriorityScanTimeout);
        handler.postDelayed(highPriorityScanTimeout, HIGH_PRIORITY_SCAN_MILLIS);
        for (FitbitGattCallback callback : callbacks) {
            callback.onScanStarted();
        }
        return true;
    }

    private final Runnable highPriorityScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopHighPriorityScan(true);
        }
    };

    public void cancelHighPriorityScan(Context context) {
        stopHighPriorityScan(true);
    }

    /**
     * Stops the high-priority scan and the background scan.
     */
    public void cancelScan(Context context) {
        stopHighPriorityScan(true);
        stopPendingIntentScan(true);
    }

    /**
     * @param tellScanner false when Bluetooth is going off and the scan is gone with it
     */
    private void stopHighPriorityScan(boolean tellScanner) {
        if (!highPriorityScanning) {
            return;
        }
        highPriorityScanning = false;
        handler.removeCallbacks(highPriorityScanTimeout);
        BluetoothLeScanner scanner = leScanner();
        if (tellScanner && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        for (FitbitGattCallback callback : callbacks) {
            callback.onScanStopped();
        }
    }

    private void discovered(ScanResult result) {
        GattConnection connection = connectionFor(result.getDevice());
        connection.getDevice().seenByScan(result);
        for (FitbitGattCallback callback : callbacks) {
            callback.onBluetoothPeripheralDiscovered(connection);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            discovered(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            highPriorityScanning = false;
            handler.removeCallbacks(highPriorityScanTimeout);
            for (FitbitGattCallback callback : callbacks) {
                callback.onScannerInitError(new BitGattStartException("Scan failed to start, error " + errorCode));
            }
        }
    };

    /**
     * Starts a low-power scan that Android keeps running in the background and delivers through a
     * PendingIntent: filtered on the given services, or on the current scan filters when none are
     * given. Does nothing while one runs.
     */
    void startPendingIntentScan(UUID... serviceUuids) {
        if (pendingIntentScan != null) {
            return;
        }
        BluetoothLeScanner scanner = leScanner();
        Context context = appContext;
        if (scanner == null || context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            for (FitbitGattCallback callback : callbacks) {
                callback.onScannerInitError(new BitGattStartException("Background scan needs Android 8, a started client and Bluetooth on"));
            }
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID serviceUuid : serviceUuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
        }
        if (filters.isEmpty()) {
            filters.addAll(scanFilters);
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        String action = context.getPackageName() + BACKGROUND_SCAN_ACTION;
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        context.registerReceiver(pendingIntentScanReceiver, new IntentFilter(action));
        int error = scanner.startScan(filters, settings, intent);
        if (error != 0) {
            context.unregisterReceiver(pendingIntentScanReceiver);
            for (FitbitGattCallback callback : callbacks) {
                callback.onScannerInitError(new BitGattStartException("Background scan failed to start, error " + error));
            }
            return;
        }
        pendingIntentScan = intent;
        for (FitbitGattCallback callback : callbacks) {
            callback.onPendingIntentScanStarted();
        }
    }

    private void stopPendingIntentScan(boolean tellScanner) {
        PendingIntent intent = pendingIntentScan;
        if (intent == null) {
            return;
        }
        pendingIntentScan = null;
        BluetoothLeScanner scanner = leScanner();
        if (tellScanner && scanner != null) {
            scanner.stopScan(intent);
        }
        appContext.unregisterReceiver(pendingIntentScanReceiver);
        for (FitbitGattCallback callback : callbacks) {
            callback.onPendingIntentScanStopped();
        }
    }

    private final BroadcastReceiver pendingIntentScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(BluetoothLeScanner.EXTRA_ERROR_CODE)) {
                int error = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
                stopPendingIntentScan(false);
                for (FitbitGattCallback callback : callbacks) {
                    callback.onScannerInitError(new BitGattStartException("Background scan failed, error " + error));
                }
                return;
            }
            ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            if (results != null) {
                for (ScanResult result : results) {
                    discovered(result);
                }
            }
        }
    };

    // ---------------------------------------------------------------- adapter state

    /**
     * Reports the adapter's state changes. Going off ends the scans (reported stopped) and
     * releases every connection's BluetoothGatt without connection events; the connections stay
     * known, to connect again once Bluetooth is back.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    for (FitbitGattCallback callback : callbacks) {
                        callback.onBluetoothTurningOn();
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    for (FitbitGattCallback callback : callbacks) {
                        callback.onBluetoothOn();
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    for (FitbitGattCallback callback : callbacks) {
                        callback.onBluetoothTurningOff();
                    }
                    stopHighPriorityScan(false);
                    stopPendingIntentScan(false);
                    break;
                case BluetoothAdapter.STATE_OFF:
                    stopHighPriorityScan(false);
                    stopPendingIntentScan(false);
                    for (GattConnection connection : connections.values()) {
                        connection.close();
                    }
                    for (FitbitGattCallback callback : callbacks) {
                        callback.onBluetoothOff();
                    }
                    break;
            }
        }
    };

    /**
     * Stops scanning and watching the adapter, closes every connection and forgets connections and
     * callbacks.
     */
    public void shutdown() {
        boolean on = isBluetoothOn();
        stopHighPriorityScan(on);
        stopPendingIntentScan(on);
        for (GattConnection connection : connections.values()) {
            connection.close();
        }
        connections.clear();
        callbacks.clear();
        synchronized (this) {
            if (appContext != null) {
                appContext.unregisterReceiver(adapterStateReceiver);
                appContext = null;
            }
        }
    }
}
