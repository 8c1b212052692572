// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.fitbit.bluetooth.fbgatt.strategies.SkipReadingLengthOfCharacteristicStrategy;
import com.fitbit.bluetooth.fbgatt.strategies.Strategy;

import java.util.UUID;

/**
 * Hands out the work-around for a situation when the phone this runs on fits the description of
 * a phone with that issue; null otherwise.
 */
public class StrategyProvider {

    /**
     * @param phoneWithIssue the description of the phones that have the issue
     * @param connection     the connection concerned, if any (the strategies here need none)
     */
    public Strategy getStrategyForPhoneAndGattConnection(AndroidDevice phoneWithIssue, GattConnection connection, Situation situation) {
        if (!phoneWithIssue.describes(AndroidDevice.thisPhone())) {
            return null;
        }
        switch (situation) {
            case START_BACKGROUND_PERIPHERAL_SCANNER_FOR_PRIVACY_ISSUE_PHONES:
                return new BackgroundPeripheralScannerStrategy();
            case REQUEST_TO_MANUALY_RESET_BT_ADAPTOR:
                return new ManualBluetoothResetStrategy();
            case READING_LENGTH_OF_CHARACTERISTIC:
                return new SkipReadingLengthOfCharacteristicStrategy();
            default:
                return null;
        }
    }

    /**
     * Starts FitbitGatt's background (pending intent) scan for the given services, or with the
     * current scan filters when none are given; every peripheral it finds is reported as a
     * SCANNED discovery.
     */
    private static class BackgroundPeripheralScannerStrategy extends Strategy {
        @Override
        public void applyStrategy(UUID... serviceUuids) {
            FitbitGatt.getInstance().startPendingIntentScan(serviceUuids);
        }
    }

    /**
     * Opens the Bluetooth settings so that the user can switch the adapter off and on.
     */
    private static class ManualBluetoothResetStrategy extends Strategy {
        @Override
        public void applyStrategy(UUID... serviceUuids) {
            Context context = FitbitGatt.getInstance().getAppContext();
            context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
