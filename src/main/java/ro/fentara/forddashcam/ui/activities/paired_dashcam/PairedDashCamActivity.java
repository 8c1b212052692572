/*
 * Keeps pairedDashcams as a copy of the bound service's paired devices and shows an empty-list
 * text when it has none. The list is rebuilt on each bind or bound resume, after a delete, and on
 * each BLE change event. The service link and the selected peripheral and dashcam fields are
 * inherited from BaseActivity, and binder calls here are guarded by isBound. RSSI reading is
 * switched on when the screen binds or resumes while bound, and off when it pauses.
 */
package ro.fentara.forddashcam.ui.activities.paired_dashcam;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.adapters.BleDeviceAdapter;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

/**
 * The paired dashcams. A tap on a connected dashcam opens its remote control, a long tap asks to
 * delete it; the toolbar adds a new dashcam or opens the about screen.
 */
public class PairedDashCamActivity extends BaseActivity {

    private static final String TAG = "PairedDashCamActivity";

    private ListView lvPairedDashcams;
    private TextView tvNoDashcams;
    /**
     * The adapter holds this same list, so refreshes change it in place and then notify the
     * adapter.
     */
    private final List<BleDashcamPeripheral> pairedDashcams = new ArrayList<>();
    private BleDeviceAdapter<BleDashcamPeripheral> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paired_dashcam);
        lvPairedDashcams = (ListView) findViewById(R.id.lvPairedDashcams);
        tvNoDashcams = (TextView) findViewById(R.id.tvNoDashcams);
        adapter = new BleDeviceAdapter<>(this, R.layout.item_paired_dashcam, pairedDashcams);
        lvPairedDashcams.setAdapter(adapter);

        // The toolbar buttons come from the base class; toolbarLogicImplementation below makes
        // them visible.
        getIbBarAddNewDevice().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPairInfoViewController();
            }
        });
        getIbBarAbout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAboutViewController();
            }
        });

        lvPairedDashcams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BleDashcamPeripheral peripheral = pairedDashcams.get(position);
                // A tap does nothing while the service is unbound or when the dashcam is not
                // authenticated.
                if (isBound && peripheral.getState() == BleDashcamPeripheral.STATE.STATE_PAIR_AUTHENTICATED) {
                    // Stored weakly in inherited fields, so this screen keeps neither object
                    // alive, before switching to the remote control.
                    bleDashcamPeripheral = new WeakReference<>(peripheral);
                    dashcamDevice = new WeakReference<DashcamDevice>(peripheral.getDashcam());
                    gotoRemoteControlViewController();
                }
            }
        });

        lvPairedDashcams.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final BleDashcamPeripheral peripheral = pairedDashcams.get(position);
                showDeleteMessage(peripheral.getName(), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object object) {
                        // A null result keeps the dashcam.
                        if (object != null && isBound) {
                            // Deleted through the service, then the list is rebuilt from the
                            // service so the removed row disappears.
                            getBinder().deleteDevice(peripheral);
                            refreshPairedList();
                        }
                    }
                });
                // Returning true consumes the long press, so the tap listener does not also open
                // the dashcam.
                return true;
            }
        });
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
    }

    @Override
    protected void toolbarLogicImplementation(int layoutResId) {
        showToolbar(true);
        showAddAndHelpButtons(true);
    }

    @Override
    protected void onServiceBinded(DashCamBleService.DashCamBinder binder) {
        refreshPairedList();
        // Started here and stopped in onPause, so signal reads run only while this screen is
        // visible and bound.
        binder.sartStopBleReadRSSI(true);
    }

    @Override
    protected void onServiceUnbinded() {
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Coming back to a screen that stayed bound brings no new onServiceConnected.
        if (isBound) {
            onServiceBinded(getBinder());
        }
    }

    @Override
    public synchronized void onPause() {
        if (isBound) {
            // Stopped before the base pause; without a binding there is nothing to stop.
            getBinder().sartStopBleReadRSSI(false);
        }
        super.onPause();
    }

    private void refreshPairedList() {
        pairedDashcams.clear();
        // While unbound the list stays empty and the no-dashcams text shows, even if devices are
        // paired.
        if (isBound) {
            pairedDashcams.addAll(getBinder().getPairedDevices());
        }
        adapter.notifyDataSetChanged();
        // Three devices hide the text, for example, and zero make it visible.
        tvNoDashcams.setVisibility(pairedDashcams.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Delivered on the main thread because refreshPairedList touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event) {
        Logs.d(TAG, "eventOccured: " + event);
        // Foreground events go to the inherited handler; each listed BLE event, RSSI changes
        // included, rebuilds the whole list so the states and signal values on screen stay
        // current.
        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND) {
            enterInForeground();
        } else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_PAIRED_LIST
                || event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_CONNECTED
                || event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED
                || event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_AUTHENTICATED
                || event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_FAIL_TO_AUTHENTICATE
                || event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_RSSI_CHANGED
                || event.eventType == eEVENTS_BLE.BLE_EVT_BLUETOOTH_ON
                || event.eventType == eEVENTS_BLE.BLE_EVT_BLUETOOTH_OFF) {
            refreshPairedList();
        }
    }
}
