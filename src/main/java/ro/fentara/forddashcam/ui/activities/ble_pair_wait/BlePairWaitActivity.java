/*
 * Keeps the screen on while the bound service is in pairing mode, and reacts to BLE and app events
 * that arrive on the main thread. Pairing mode is entered when the service binds. It is left in
 * onDestroy, and also before leaving on a foreground event or on a bonded-but-unlisted device. A
 * peripheral that is authenticated but not yet paired is stored weakly and handed to the service
 * before the confirm screen opens. An authentication failure, a disconnect of that peripheral, a
 * return to the foreground or a scan timeout each end with going back, mostly after an error
 * message.
 */
package ro.fentara.forddashcam.ui.activities.ble_pair_wait;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

public class BlePairWaitActivity extends BaseActivity {
    private static final boolean D = true;
    private static final String TAG = "BlePairWaitActivity";

    @BindView(R.id.ivDashCam)
    ImageView ivDashCam;
    @BindView(R.id.btnCancel)
    Button buttonCancel;
    private AnimationDrawable dashcamAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (D) Logs.v(TAG, "+++ ON CREATE +++");

        setContentView(R.layout.activity_ble_pair_wait);
        // Keeps the display awake for as long as this window is shown, while the user waits for
        // the dashcam.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This must run after setContentView, because the generated binding looks the views up in
        // the window's decor view.
        ButterKnife.bind(this);

        buttonCancel.setTransformationMethod(null);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes back whatever the service's user info is; onDestroy then leaves
                // pairing mode.
                if( getBinder().getUserInfo()!=null && getBinder().getUserInfo().equals("dismissWhenDone")){
                    BlePairWaitActivity.this.onBackPressed();
                }
                else {
                    BlePairWaitActivity.this.onBackPressed();
                }
            }
        });

        dashcamAnimation = (AnimationDrawable) ivDashCam.getDrawable();
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {}

    @Override
    protected void onServiceBinded(DashCamBleService.DashCamBinder mService)
    {
        // Pairing only starts once the service is bound, so events can only arrive after this
        // call.
        mService.enterPairingMode();
    }


    @Override
    protected void onServiceUnbinded()
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Language.getInstance().setLanguageAfterConfigChange( this );
        if (D) Logs.v(TAG, "++ ON START ++");

        dashcamAnimation.start();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D) Logs.v(TAG, "+ ON RESUME +");
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (D) Logs.v(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        if (D) Logs.v(TAG, "-- ON STOP --");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (D) Logs.v(TAG, "--- ON DESTROY ---");
        // Every exit from this screen, whether back, cancel or an error path, passes through here
        // and ends pairing mode.
        getBinder().leavePairingMode();
        super.onDestroy();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event){

        if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_AUTHENTICATED) {
            // A peripheral that is already paired is ignored, and the screen keeps waiting for
            // another one.
            if(!((BleDashcamPeripheral)event.data).isPaired())
            {
                // The weak reference means get() may later return null. The disconnect branch
                // copes with that by calling equals on the event's peripheral instead.
                bleDashcamPeripheral = new WeakReference<BleDashcamPeripheral>( (BleDashcamPeripheral) event.data);
                getBinder().setBleDashcamPeripheral(bleDashcamPeripheral.get());
                gotoBlePairConfirmViewController();
            }
        }
        else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_FAIL_TO_AUTHENTICATE)
        {
            BleDashcamPeripheral disconnectedPeripheral = (BleDashcamPeripheral) event.data;
            showErrorMessage( getString(R.string.error_while_pairing_fail_to_authenticate),  new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object args) {
                    onBackPressed();
                }
            });
            // Clearing the reference stops later disconnect events from matching this peripheral.
            bleDashcamPeripheral.clear();
        }
        else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED)
        {
            BleDashcamPeripheral disconnectedPeripheral = (BleDashcamPeripheral) event.data;
            // Disconnects of any peripheral other than the stored one are ignored.
            if(disconnectedPeripheral != null && disconnectedPeripheral.equals(bleDashcamPeripheral.get()))
            {
                showErrorMessage(getResources().getString(R.string.error_while_pairing_dashcam_disconnected_blepairwaitviewcontroller),  new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object args) {
                        onBackPressed();
                    }
                });
                bleDashcamPeripheral.clear();
            }
        }
        else  if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND){
            // Coming back to the foreground aborts pairing before the error is shown.
            getBinder().leavePairingMode();
            showErrorMessage(getResources().getString(R.string.error_while_pairing_dashcam_disconnected_blepairconfirmviewcontroller),  new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object args) {
                    onBackPressed();
                }
            });
            bleDashcamPeripheral.clear();
        }
        else if ( event.eventType == eEVENTS_BLE.EVT_BLE_DEVICE_BONDED_IN_PHONE_BUT_NOT_STORED_IN_APP_LIST) {
            // The event data is a String that is passed to the dialog. On completion the handler
            // leaves pairing mode and goes back. When the argument is non-null, it also opens
            // Bluetooth settings without expecting a result.
            requestToManualDeletePairedPeripheral(  (String)event.data, new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object args1) {
                    getBinder().leavePairingMode();
                    bleDashcamPeripheral.clear();
                    onBackPressed();
                    if( args1 != null )
                    {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                    }
                }
            });
        }
        else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_SCANNING_TIMEOUT) {
            // A scan timeout goes back without showing any message.
            onBackPressed();
        }
    }

    @Override
    protected void toolbarLogicImplementation(int item_to_highlight) {
        showToolbar(false);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
