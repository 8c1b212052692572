/*
 * Keeps a shared BLE manager alive for the length of the service and lets bound activities reach
 * it through LocalBinder. onCreate initialises the manager, then registers a Bluetooth-state
 * receiver and the EventBus, and only then calls the subclass hook; onDestroy undoes these in
 * reverse and shuts the manager down. Foreground and background events from the EventBus set
 * appInBackground, and the receiver reads it to decide whether a switch-off is remembered. The
 * binder reads and clears that record, and the bound activity sets the configuration-change flag
 * that onUnbind checks.
 */
package ro.fentara.forddashcam.models.drivers.ble.profiler.multiconnect;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.fo.ion.ble_library.events.Event;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import ro.fentara.forddashcam.app.AppIntentBuilder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.bar_notification_poster.HandleNotifications;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_manager.BleDashCamManager;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.Command_Service;

/**
 * Started and bound service that owns the BLE manager and the paired dashcams. The START command
 * puts it in the foreground with its notification, the STOP command stops it. It remembers that
 * Bluetooth was turned off while the app was in the background, and tells the subclass when the
 * last activity unbinds for good (not for a configuration change).
 */
public abstract class BleMulticonnectProfileService extends Service {

    private static final String TAG = "BleMulticonnectProfileService";

    /**
     * Clients get this through onBind; each subclass supplies its own instance via getBinder.
     */
    public class LocalBinder extends Binder {

        public BleMulticonnectProfileService getService() {
            return BleMulticonnectProfileService.this;
        }

        public List<BleDashcamPeripheral> getPairedDevices() {
            return bleDashCamManager.pairedDashcams();
        }

        public void setActivityIsChangingConfiguration(boolean changing) {
            activityIsChangingConfiguration = changing;
        }

        /**
         * True once after Bluetooth was turned off while the app was in the background.
         */
        public boolean getBluettohAdaptorWasDisabled() {
            // Read and clear in one call, so each switch-off is reported to only one caller, and
            // only once.
            boolean wasDisabled = bluetoothWasDisabled;
            bluetoothWasDisabled = false;
            return wasDisabled;
        }

        public void safeStopService() {
            stopService();
        }
    }

    protected BleDashCamManager<BleDashcamPeripheral> bleDashCamManager;

    /**
     * Set by the bound activity around a configuration change; while true, an unbind does not
     * count as the last activity leaving.
     */
    private boolean activityIsChangingConfiguration = false;
    private boolean appInBackground = false;
    private boolean bluetoothWasDisabled = false;

    protected abstract LocalBinder getBinder();

    protected void onServiceCreated() {
    }

    protected void onServiceStarted() {
    }

    protected void onServiceStopped() {
    }

    protected void lastActivityHasUnbindedService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bleDashCamManager = BleDashCamManager.getInstance();
        bleDashCamManager.initializeBleManager(getApplicationContext());
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        EventBus.getDefault().register(this);
        // Called last, so the subclass finds the manager, receiver and EventBus registration
        // already in place.
        onServiceCreated();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra gives INVALID, which matches neither branch, so the
        // call does nothing.
        int command = intent == null ? Command_Service.Command.INVALID
                : intent.getIntExtra(AppIntentBuilder.EXTRA_COMMAND, Command_Service.Command.INVALID);
        Logs.v(TAG, "onStartCommand(): " + command);
        if (command == Command_Service.Command.START) {
            // Picks the notification helper by API level; the O helper is only reached on Android
            // O and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                HandleNotifications.O.createNotification(this);
            } else {
                HandleNotifications.PreO.createNotification(this);
            }
            onServiceStarted();
        } else if (command == Command_Service.Command.STOP) {
            commandStop();
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (!activityIsChangingConfiguration) {
            lastActivityHasUnbindedService();
        }
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregistering before the manager shuts down stops events and broadcasts from reaching a
        // manager that is being torn down.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(bluetoothStateReceiver);
        onServiceStopped();
        bleDashCamManager.shutDown();
        super.onDestroy();
    }

    /**
     * Leaves the foreground and stops; the service ends once no activity is bound any more.
     */
    protected void stopService() {
        // true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    protected void commandStop() {
        stopService();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        // Delivered on the main thread, the same thread the receiver runs on, so appInBackground
        // needs no locking.
        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_BACKGROUND) {
            appInBackground = true;
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND) {
            appInBackground = false;
        }
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives ERROR, which never equals STATE_OFF.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // A switch-off while the app is in the foreground is not recorded.
            if (state == BluetoothAdapter.STATE_OFF && appInBackground) {
                bluetoothWasDisabled = true;
            }
        }
    };
}
