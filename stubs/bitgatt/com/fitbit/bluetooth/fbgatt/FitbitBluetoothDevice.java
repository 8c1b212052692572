// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A remote device as last seen: from the phone's bonded list or from a scan result. Each scan
 * result and each RSSI read updates it and tells the properties listeners.
 */
public class FitbitBluetoothDevice {
    private static final String UNKNOWN_NAME = "Unknown Name";

    public enum DeviceOrigin {
        /**
         * Listed among the phone's bonded devices.
         */
        BONDED,
        /**
         * Seen by a scan.
         */
        SCANNED
    }

    public interface DevicePropertiesChangedCallback {
        void onBluetoothPeripheralDevicePropertiesChanged(FitbitBluetoothDevice device);
    }

    private final BluetoothDevice btDevice;
    private volatile String name;
    private volatile DeviceOrigin origin;
    private volatile ScanRecord scanRecord;
    private volatile int rssi;
    private volatile boolean connectable = true;
    private final CopyOnWriteArraySet<DevicePropertiesChangedCallback> propertiesListeners = new CopyOnWriteArraySet<>();

    FitbitBluetoothDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
        this.name = nameOf(btDevice, null);
    }

    private static String nameOf(BluetoothDevice device, ScanRecord record) {
        String name = record == null ? null : record.getDeviceName();
        if (name == null) {
            name = device.getName();
        }
        return name == null ? UNKNOWN_NAME : name;
    }

    void seenBonded() {
        origin = DeviceOrigin.BONDED;
        name = nameOf(btDevice, scanRecord);
    }

    void seenByScan(ScanResult result) {
        origin = DeviceOrigin.SCANNED;
        scanRecord = result.getScanRecord();
        rssi = result.getRssi();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connectable = result.isConnectable();
        }
        name = nameOf(btDevice, scanRecord);
        propertiesChanged();
    }

    void rssiRead(int rssi) {
        this.rssi = rssi;
        propertiesChanged();
    }

    private void propertiesChanged() {
        for (DevicePropertiesChangedCallback listener : propertiesListeners) {
            listener.onBluetoothPeripheralDevicePropertiesChanged(this);
        }
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    public String getAddress() {
        return btDevice.getAddress();
    }

    /**
     * The advertised name, else the phone's name for the device, else "Unknown Name"; never null.
     */
    public String getName() {
        return name;
    }

    public DeviceOrigin getOrigin() {
        return origin;
    }

    /**
     * The last scan record, null for a device never seen by a scan.
     */
    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Whether the last advertisement was connectable (always true before Android 8, which does not
     * tell, and for a device never scanned).
     */
    public boolean isConnectable() {
        return connectable;
    }

    public void addDevicePropertiesChangedListener(DevicePropertiesChangedCallback listener) {
        propertiesListeners.add(listener);
    }

    public void removeDevicePropertiesChangedListener(DevicePropertiesChangedCallback listener) {
        propertiesListeners.remove(listener);
    }

    public void removeAllDevicePropertiesChangedListeners() {
        propertiesListeners.clear();
    }

    @Override
    public String toString() {
        return "FitbitBluetoothDevice{" + name + ", " + getAddress() + ", origin: " + origin + ", rssi: " + rssi + "}";
    }
}
