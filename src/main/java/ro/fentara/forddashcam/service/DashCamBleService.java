/*
 * Runs as the app's bound BLE profile service and gives clients one binder through which they
 * drive pairing, blacklisting and deletion on the inherited dashcam manager. Through the same
 * binder they read or replace the selected peripheral, device, file, media file and user info.
 * That selection lives in fields of the service, so every client bound to it sees the same values.
 * The service registers a Wi-Fi state receiver when created and removes it when stopped. It asks
 * the user whether to stop when the last activity unbinds, and issues a stop command when the app
 * task is removed.
 */
package ro.fentara.forddashcam.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_service.DashCamBleInterface;
import ro.fentara.forddashcam.models.drivers.ble.profiler.multiconnect.BleMulticonnectProfileService;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFile;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamMediaFile;

public class DashCamBleService extends BleMulticonnectProfileService {

    private static final String TAG = "DashCamBleService";
    private static final boolean D = true;

    //region Binder - interface / abstraction for binded service and clients
    public class DashCamBinder extends BleMulticonnectProfileService.LocalBinder implements DashCamBleInterface {

        /**
         * Every binder method reaches into the enclosing service instance, so a value set through
         * one client's binder is the value any other client reads back; getService hands out the
         * service object itself.
         */
        @Override
        public DashCamBleService getService() {
            return DashCamBleService.this;
        }

        @Override
        public void enterPairingMode() {
            Logs.i(TAG, "Enter pairing mode");
            bleDashCamManager.enterPairingMode();
        }

        @Override
        public void leavePairingMode() {
            bleDashCamManager.leavePairingMode();
        }

        public void addDeviceInBlackList(BleDashcamPeripheral peripheral) {
            Logs.v(TAG, "addDeviceInBlackList(): " + peripheral);
            bleDashCamManager.addDeviceInBlackList(peripheral);
        }

        public void deleteDevice(BleDashcamPeripheral peripheral) {
            Logs.v(TAG, "deleteDevice(): " + peripheral);
            bleDashCamManager.deleteDevice(peripheral);
        }

        public DashcamDevice getDashcamDevice() {
            return dashcamDevice;
        }

        public void setDashcamDevice(DashcamDevice dashcamDevice) {
            DashCamBleService.this.dashcamDevice = dashcamDevice;
        }

        public DashcamFile getDashcamFile() {
            return dashcamFile;
        }

        public void setDashcamFile(DashcamFile dashcamFile) {
            DashCamBleService.this.dashcamFile = dashcamFile;
        }

        public DashcamMediaFile getDashcamMediaFile() {
            return dashcamMediaFile;
        }

        public void setDashcamMediaFile(DashcamMediaFile dashcamMediaFile) {
            DashCamBleService.this.dashcamMediaFile = dashcamMediaFile;
        }

        public BleDashcamPeripheral getBleDashcamPeripheral() {
            return bleDashcamPeripheral;
        }

        public void setBleDashcamPeripheral(BleDashcamPeripheral bleDashcamPeripheral) {
            DashCamBleService.this.bleDashcamPeripheral = bleDashcamPeripheral;
        }

        public String getUserInfo() {
            return userInfo;
        }

        public void setUserInfo(String userInfo) {
            DashCamBleService.this.userInfo = userInfo;
        }

        /**
         * Takes the paired list from the superclass, logs each entry's index, name and hash code,
         * and returns that same list unchanged.
         */
        @Override
        public List<BleDashcamPeripheral> getPairedDevices() {
            Logs.d(TAG,"getPairedDevices:______ size: " + super.getPairedDevices().size());

            List<BleDashcamPeripheral> p = super.getPairedDevices();
            // A null list is passed through to the caller without per-entry logging.
            if(p != null) {
                for (int i = 0; i < p.size(); i++) {
                    Logs.i(TAG, "\n device from pairing list" +
                            " p index : " + i +
                            ", p.Name: " + p.get(i).getName() +
                            " p Hash: " + p.get(i).hashCode());
                }
            }

            return p;
        }

        public void sartStopBleReadRSSI(boolean isRunning) {
            Logs.d(TAG,"sartStopBleReadRSSI:______" + isRunning);
            // RSSI reading is toggled only when the app-wide updateRSSID flag is set; otherwise
            // the call does nothing beyond its log line.
            if(AppHolder.getInstance().updateRSSID)
            {
                List<BleDashcamPeripheral> pLIST = getPairedDevices();
                // Every paired peripheral receives the same start or stop flag, so readings cannot
                // be toggled for a single device through this method.
                for(BleDashcamPeripheral p : pLIST){
                    p.sartStopReadRSSI(isRunning);
                }
            }
        }

    }
    //endregion

    private BleDashcamPeripheral bleDashcamPeripheral;
    /**
     * Selection state shared by all bound clients; these fields are only set and returned through
     * the binder's accessors.
     */
    private String userInfo;
    private DashcamDevice dashcamDevice;
    private DashcamFile dashcamFile;
    private DashcamMediaFile dashcamMediaFile;

    /**
     * A single binder per service instance, returned by getBinder to every client that binds.
     */
    private final DashCamBinder mBinder = new DashCamBinder();


    /**
     * Scans every running service the ActivityManager reports and compares its class name with a
     * fully qualified string literal, so moving or renaming this class requires changing that
     * literal too.
     */
    public static synchronized boolean checkRunningService() {
        ActivityManager manager = (ActivityManager) AppHolder.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("ro.fentara.forddashcam.service.DashCamBleService".equals(service.service.getClassName())) {
                Logs.i(TAG, "In mth. checkRunningService()serviceRunning:=TRUE");
                return true;
            }
        }
        Logs.i(TAG, "In mth. checkRunningService()serviceRunning:=FALSE");
        return false;
    }

    @Override
    protected LocalBinder getBinder() {
        return mBinder;
    }

    /**
     * Nothing extra runs on start; the Wi-Fi receiver is set up in onServiceCreated instead.
     */
    @Override
    protected void onServiceStarted() {
    }

    @Override
    protected void onServiceStopped() {
        super.onServiceStopped();
        // Removes the receiver registered in onServiceCreated; unregisterReceiver throws if the
        // receiver is not registered, so this depends on create having run on the same instance.
        unregisterReceiver(WifiStateChangeBroadcastReceiver);
    }

    @Override
    protected void onServiceCreated() {
        super.onServiceCreated();
        // Registered after super.onServiceCreated and kept for the service's lifetime; the
        // receiver only logs each Wi-Fi state action it gets.
        registerReceiver(WifiStateChangeBroadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /**
     * Shows a dialog on the current foreground activity: the yes button calls stopService, and the
     * no button leaves the service running in the background.
     */
    @Override
    protected void lastActivityHasUnbindedService() {
        final Activity activity = AppHolder.getInstance().getCurrentActivity();
        new AlertDialog.Builder(activity)
                .setMessage("Do you want to stop background service! TODO ...")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopService();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    private final BroadcastReceiver WifiStateChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logs.v(TAG, "WiFi adaptor brodcast receiver received : action: " + intent.getAction());
        }
    };


    /**
     * When the user removes the app's task, the superclass is notified first and then commandStop
     * is called.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        commandStop();
    }
}
