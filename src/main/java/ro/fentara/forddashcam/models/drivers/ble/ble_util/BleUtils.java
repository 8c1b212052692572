package ro.fentara.forddashcam.models.drivers.ble.ble_util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BleUtils {

    /**
     * Null when the phone has no Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 0: Bluetooth LE is on; 1: the phone has no Bluetooth LE; 2: no Bluetooth adapter; 3:
     * Bluetooth is off.
     */
    public static int getBleStatus(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return 1;
        }
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            return 2;
        }
        return adapter.isEnabled() ? 0 : 3;
    }
}
