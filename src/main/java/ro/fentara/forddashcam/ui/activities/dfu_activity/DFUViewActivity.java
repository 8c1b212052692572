/*
 * Runs the firmware-upgrade screen for a connected dashcam: it shows upgrade progress text and a
 * continue button that simply goes back. When the service binds, a DashcamDFU is built around the
 * bound device. The bind then either reads the firmware info or, if a WiFi wait is pending and the
 * link is already valid, moves on to browsing for firmware. Bus events then drive the screen: a
 * valid WiFi link starts the ignition warning and upgrade-option flow, progress strings fill the
 * label, and completion or failure clears the label, shows a message and reveals the button. The
 * bind callback and the event handler share the waitWIFILink, browseEnable and dashcamDFU fields,
 * and destroying the activity cancels any upgrade in progress.
 */
package ro.fentara.forddashcam.ui.activities.dfu_activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fo.ion.ble_library.events.Event;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDFU;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

public class DFUViewActivity extends BaseActivity {

    //#############################################################################
    //## Constants
    //#############################################################################

    private static final boolean D = true;
    private static final String TAG = "DFUViewActivity";

    //#############################################################################
    //## Private Fields
    //#############################################################################

    private DashcamDFU dashcamDFU;

    /**
     * Continue button; onCreate wires it to back navigation, and the complete and fail events set
     * it visible.
     */
    private Button buttonUpgrade;
    /**
     * Holds the latest progress string from the camera upgrade and is emptied when the upgrade
     * ends either way.
     */
    private TextView labelProgressInfo;

    /**
     * When set, the next bind or WIFI_LINK_VALID event checks whether the WiFi link is up before
     * continuing; each of those paths clears it after a single check.
     */
    private boolean waitWIFILink;
    private boolean runForAmba;
    /**
     * Set by chooseUpgradeOptions so that a later bind with a valid WiFi link goes straight to
     * browseForFirmware.
     */
    private boolean browseEnable;

    //#############################################################################
    //## Lifecycle
    //#############################################################################

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logs.v(TAG, "+++ ON CREATE +++");
        setContentView(R.layout.activity_dfuview);

        labelProgressInfo = (TextView) findViewById(R.id.labelProgressInfo);
        buttonUpgrade = (Button) findViewById(R.id.btnContinue);
        // With no transformation method the button shows its text as written instead of the
        // default all-caps form.
        buttonUpgrade.setTransformationMethod(null);
        buttonUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen through the normal back path, the same as the system back key.
                onBackPressed();
            }
        });
    }

    //#############################################################################
    //## Overrides
    //#############################################################################


    @Override
    protected void onCreateView(Bundle savedInstanceState) {
    }

    @Override
    protected void toolbarLogicImplementation(int toolbarMode) {
        // The toolbar stays hidden whatever mode is passed.
        showToolbar(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Language.getInstance().setLanguageAfterConfigChange(this);
        // D gates these lifecycle log lines; the onCreate log is written without it.
        if (D) Logs.v(TAG, "++ ON START ++");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D) Logs.v(TAG, "+ ON RESUME +");

    }

    @Override
    public synchronized void onPause() {
        if (D) Logs.v(TAG, "- ON PAUSE -");
        super.onPause();
    }

    @Override
    public void onStop() {
        if (D) Logs.v(TAG, "-- ON STOP --");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (D) Logs.v(TAG, "--- ON DESTROY ---");
        // Any running upgrade is cancelled when the screen is destroyed, before the base class.
        if (dashcamDFU != null) dashcamDFU.cancelUpgrade();
        super.onDestroy();
    }

    @Override
    protected void onServiceBinded(DashCamBleService.DashCamBinder binder) {
        // Built from the device held at the first bind, as the device is not known before it;
        // every later DFU call goes through this instance.
        if (dashcamDFU == null) dashcamDFU = new DashcamDFU(dashcamDevice.get());
        // The fast path needs both a pending wait and a link already valid; otherwise, for example
        // on a first bind with waitWIFILink false, the firmware info is read from the camera.
        if (waitWIFILink && dashcamDevice.get().isWIFILinkValid()) {
            // WiFi link is up --> no reason to wait anymore
            if (browseEnable) {
                browseForFirmware();
            }
        } else {
            dashcamDFU.readFirmwareInfo();
        }
        // Cleared after either branch, so a pending wait is honoured by at most one bind.
        waitWIFILink = false;
    }

    @Override
    protected void onServiceUnbinded() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Language.getInstance().setLanguageAfterConfigChange(this);
        Logs.v(TAG, "### onConfigurationChanged ###   newConfig= " + newConfig);

        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            Logs.v(TAG, "orientation direction =  ORIENTATION_PORTRAIT ");
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            Logs.v(TAG, "orientation direction =  ORIENTATION_LANDSCAPE ");

        // Marks on the service binder that this activity is going through a configuration change.
        getBinder().setActivityIsChangingConfiguration(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_template_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home/up is consumed here and does nothing, so it never reaches the base handler.
        if (id == android.R.id.home) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logs.d(TAG, "onActivityResult, resultCode=  " + resultCode + " ,requestCode= " + requestCode + "Intent = " + data);
    }


    //#############################################################################
    //## Events
    //#############################################################################

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event) {
        String string;
        // ThreadMode.MAIN delivers events on the main thread, so the branches below may update
        // views directly; event types not matched here are only logged.
        Logs.d(TAG, "eventOccured: " + event.toString());

        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_WIFI_LINK_VALID) {
            // Acts only while a wait is pending; the flag is cleared on every WIFI_LINK_VALID
            // event, valid link or not, so a repeated event does nothing.
            if (waitWIFILink && getDashcamDevice().isWIFILinkValid()) {
                // WiFi link is up --> no reason to wait anymore
                doFirmwareUpgrade(null);
            }
            waitWIFILink = false;
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_PROGRESS) {
            Object object = event.data;
            // Progress payloads that are not strings are ignored, leaving the previous text on
            // screen.
            if (object instanceof String) {
                string = (String) object;
                labelProgressInfo.setText(string);
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_COMPLETE) {
            // The label is emptied first so stale progress text does not stay beside the
            // completion message.
            labelProgressInfo.setText("");
            showCompleteMessage(getStringResources(R.string.firmware_upgrade_complete_firmwareupgradeviewcontroller_message));
            buttonUpgrade.setVisibility(View.VISIBLE);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_FAILS) {
            labelProgressInfo.setText("");
            // The failure payload is used directly as the error text, so it is expected to be a
            // String.
            showErrorMessage((String) event.data);
            buttonUpgrade.setVisibility(View.VISIBLE);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_INFO_GET_COMPLETE) {
        }
    }


    //#############################################################################
    //## Private Methods
    //#############################################################################

    private void initialiseController() {
    }

    /**
     * Gives the event handler the device held in dashcamDevice, the same one onServiceBinded reads
     * directly.
     */
    DashcamDevice getDashcamDevice() {
        return dashcamDevice.get();
    }

    private void downloadFirmware() {
        presentFirmwareDocumentViewController();
    }

    private void chooseUpgradeOptions() {
        // The flag is set before browsing so that a later bind with a valid link also resumes
        // browsing.
        browseEnable = true;
        browseForFirmware();
    }

    private void browseForFirmware() {
    }

    private void doFirmwareUpgrade(Object arg) {
        // The ignition warning comes first; the upgrade options open only from the message's
        // completion handler, so nothing continues until that handler is called.
        String msg = getStringResources(R.string.make_shure_that_ignition_stay_on);
        showCompleteMessage(msg, new CompletationHandler() {
            @Override
            public void onTaskCompleted(Object arg) {
                chooseUpgradeOptions();
            }
        });
    }

    private void presentFirmwareDocumentViewController() {
    }
}
