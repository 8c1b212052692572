/*
 * Drives the dashcam firmware-upgrade screen as a state machine held in the state field, where
 * each setState call both records the state and redraws the labels, progress ring and single
 * button. Once the BLE service is bound, checkWIFILink verifies the WiFi link and SD card, and
 * checkForUpgrade then compares the current and offered firmware to show either up-to-date or a
 * warning with a Begin button. Begin runs the low-power (NXP) stage and then the AMBA stage
 * through DashcamDFU. EventBus events from that helper move the state on to complete or failed.
 * The genericTimeout timer is shared by the check delay and the progress animation, so each user
 * stops it before starting it again.
 */
package ro.fentara.forddashcam.ui.activities.firmware_upgarde_view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDFU;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFirmware;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;
import ro.fentara.forddashcam.utils.time_util.MyTimer;

public class FirmwareUpgradeViewActivity extends BaseActivity {
    private final static String TAG = FirmwareUpgradeViewActivity.class.getSimpleName();
    /**
     * When true, every incoming event is logged before it is handled.
     */
    private static final boolean D = true;
    // Request code used when opening the WiFi link screen
    private static final int REQUEST_CODE_WIFI_LINK = 13;

    //UI data
    TextView tvTitle;
    TextView tvBigNotes;
    TextView tvSmallNotes;
    TextView tvProgressUpdate;
    Button buttonOK;
    CircularProgressBar circularProgress;

    /**
     * Current screen state. It starts as STATE_CHECK and is changed only through setState, so the
     * view always matches it.
     */
    private STATE state;
    /**
     * Milliseconds the progress ring is spread over, set to twice the DFU upgrade timeout when the
     * NXP stage starts.
     */
    private int estimatedDuration;
    /**
     * Number of progress-timer ticks so far, shown directly as the ring percentage.
     */
    private int upgradeTick;
    /**
     * Created in onServiceBinded, so it is null until the service has been bound.
     */
    private DashcamDFU dashcamDFU;
    /**
     * Set while an upgrade runs so that a BLE disconnect, for example when the device reboots,
     * does not close the screen. It is cleared on failure or completion.
     */
    private boolean ignoreBLELink;
    /**
     * Marks that the WiFi link screen has already been shown. A second invalid link check then
     * leaves this screen instead of opening that screen again.
     */
    private boolean waitWIFILink;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.v(TAG, "+++ ON CREATE +++");
        setContentView(R.layout.activity_firmware_upgrade_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tvTitle = findViewById(R.id.tvTitle);
        tvBigNotes = findViewById(R.id.tvBigNotes);
        tvSmallNotes = findViewById(R.id.tvSmallNotes);
        tvProgressUpdate = findViewById(R.id.tvProgressUpdate);
        buttonOK = findViewById(R.id.bFirmwareUpdate);
        circularProgress = findViewById(R.id.circularProgressBar);
        // Removing the transformation method stops the button from forcing its label to all
        // capitals.
        buttonOK.setTransformationMethod(null);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonHandler();
            }
        });
        initializeController();
    }

    @Override
    protected void toolbarLogicImplementation(int ind) {
        showToolbar(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Language.getInstance().setLanguageAfterConfigChange(this);
        Logs.v(TAG, "++ ON START ++");
        if (isBound == true){
            if(state == STATE.STATE_CHECK) {
                checkWIFILink();
            }
            if( dashcamDFU.getFinishState()!=null && dashcamDFU.getFinishState().equals("OK")){
                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_COMPLETE));
            } else {
                // A non-null finish state other than "OK" counts as a failure, unless the screen
                // already shows completion.
                if(dashcamDFU.getFinishState()!=null && state != STATE.STATE_UPGRADE_COMPLETE) {
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_FAILS));
                }
            }
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Logs.v(TAG, "+ ON RESUME +");
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Logs.v(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logs.v(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        Logs.v(TAG, "--- ON DESTROY ---");
        super.onDestroy();
    }

   @Override
   protected void onServiceUnbinded() {
    }

    @Override
    protected void onServiceBinded(DashCamBleService.DashCamBinder dashCamBinder) {
        checkWIFILink();
        dashcamDFU = new DashcamDFU(getActivityDashcamDevice());
        dashcamDFU.setUpgradeTimeout(130000);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Change Language just after configuration changed
        Language.getInstance().setLanguageAfterConfigChange(this);

        Logs.v(TAG, "### onConfigurationChanged ###   newConfig= " + newConfig);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logs.v(TAG, "orientation direction =  " + "ORIENTATION_PORTRAIT ");
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logs.v(TAG, "orientation direction =  " + "ORIENTATION_LANDSCAPE ");
        }
        getBinder().setActivityIsChangingConfiguration(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_template_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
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

        if (requestCode == REQUEST_CODE_WIFI_LINK) {
            waitWIFILink = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event) {
        if (D) Logs.d(TAG, "eventOccured: " + event.toString());
        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_PROGRESS) {
            Object progress =event.data;
            Logs.d(" Object progress : " + progress);
            if( progress instanceof String  ){
                //Progress is String
                String stringProgress = (String)(event.data);
                tvSmallNotes.setText(stringProgress);
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_COMPLETE) {
            // AMBA is tested before NXP on purpose. In the other order, a single completion event
            // would move NXP to AMBA and then straight on to complete.
            if (state == STATE.STATE_UPGRADE_AMBA) {
                setState(STATE.STATE_UPGRADE_COMPLETE);
            }
            if (state == STATE.STATE_UPGRADE_NXP) {
                setState(STATE.STATE_UPGRADE_AMBA);
            }

        } else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED){
            BleDashcamPeripheral ble = (BleDashcamPeripheral)(event.data);
            if (ble != null && ble.equals(getActivityDashcamDevice().getBleLink())) {
                if (ignoreBLELink == false) {
                    onBackPressed();
                }
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_FAILS) {
            // A failure reported during the AMBA stage is still treated as completion, but it
            // shows the follow-up steps text in a smaller font. Failures in any other state show
            // the error string carried by the event.
            if (state == STATE.STATE_UPGRADE_AMBA) {
                setState(STATE.STATE_UPGRADE_COMPLETE);
                tvBigNotes.setText(getString(R.string.firmware_upgrade_complete_firmwareupgradeviewcontroller_steps));
                tvBigNotes.setTextSize(18);
            } else {
                setState(STATE.STATE_UPGRADE_FAILS);
                String err = (String)(event.data);
                tvSmallNotes.setText(err);
            }
        }
    }

    /**
     * Stores the new state before drawing it. A view method may call setState again, as the NXP
     * view does to skip to AMBA, and the inner state then stands.
     */
    private void setState(STATE state) {
        Logs.d(TAG, "setState()_______" + state);
        this.state = state;
        switch (state) {
            case STATE_CHECK:
                viewState_CheckIfAvailable();
                break;
            case STATE_UPTODATE:
                viewState_FirmwareUpToDate();
                break;
            case STATE_WARNING:
                viewState_Warning();
                break;
            case STATE_UPGRADE_AMBA:
                viewState_UpgradeAmba();
                break;
            case STATE_UPGRADE_NXP:
                viewState_UpgradeNxp();
                break;
            case STATE_UPGRADE_FAILS:
                viewState_UpgradeFails();
                break;
            case STATE_UPGRADE_COMPLETE:
                viewState_UpgradeComplete();
                break;
            default:
                break;
        }
    }

    private void initializeController() {
        setState(STATE.STATE_CHECK);
        buttonOK.setVisibility(View.INVISIBLE);
    }

    /**
     * One button serves every state. In the warning state it starts the upgrade and suppresses the
     * BLE-disconnect exit. After a failure it retries from the link check. In any other state,
     * such as done, it leaves the screen.
     */
    private void buttonHandler() {
        switch (state) {
            case STATE_WARNING:
                ignoreBLELink=true;
                setState(STATE.STATE_UPGRADE_NXP);
                break;
            case STATE_UPGRADE_FAILS:
                checkWIFILink();
                break;
            default:
                onBackPressed();
                break;
        }
    }

    /**
     * With a valid WiFi link, the SD card must report a good status before the firmware check
     * runs. The "error.rc_dcf.fs" card error gets a not-formatted message, and any other card
     * error gets a not-found message. Both messages close the screen once dismissed. With no link,
     * it opens the WiFi link screen the first time and backs out after that.
     */
    private void checkWIFILink() {
        Logs.d(TAG, "checkWIFILink()_______");
        if (getActivityDashcamDevice().isWIFILinkValid()) {
            if(getActivityDashcamDevice().getRcCard().getDcfInfo_CardStatus()){
                checkForUpgrade();
            } else if (getActivityDashcamDevice().getRcCard().getCardErrorDescription().equals("error.rc_dcf.fs")) {
                showErrorMessage(getString(R.string.sd_card_not_formatted_firmwareupgradeviewcontroller), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object object) {
                        onBackPressed();
                    }});
            }
            else{
                showErrorMessage(getString(R.string.sd_card_not_found_firmwareupgradeviewcontroller), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object object) {
                        onBackPressed();
                    }});
            }
        } else {
            if (waitWIFILink==true) {
                onBackPressed();
            } else {
                waitWIFILink=true;
                this.gotoWIFILinkViewController(REQUEST_CODE_WIFI_LINK);
            }
        }
    }

    /**
     * Shows the checking view, then compares the firmware 2 seconds later. Stopping genericTimeout
     * first cancels any earlier timer that shares it.
     */
    private void checkForUpgrade() {
        Logs.d(TAG, "checkForUpgrade()_______");
        setState(STATE.STATE_CHECK);
        genericTimeout.stop();
        genericTimeout.start(2000L, new MyTimer.TimerCallback() {
            @Override
            public boolean tick() {
                Logs.d(TAG, "checkForUpgrade()_______ tick()");
                DashcamFirmware current = getActivityDashcamDevice().getRcDFU().getCurrentFirmware();
                DashcamFirmware upgrade = getActivityDashcamDevice().getRcDFU().getUpgradeFirmware();
                // The two firmware descriptions are compared as text, ignoring case, so "V1.2" and
                // "v1.2" count as up to date.
                if (current.toString().equalsIgnoreCase(upgrade.toString())) {
                    setState(STATE.STATE_UPTODATE);
                }else{
                    setState(STATE.STATE_WARNING);
                }
                // Returning false matches what the progress timer returns when it stops itself, so
                // this comparison runs once.
                return false;
            }
        });
    }

    private void viewState_CheckIfAvailable() {
        Logs.d(TAG, "viewState_CheckIfAvailable()_______");
        tvBigNotes.setText(getString(R.string.check_if_a_new_firmware_version_is_available));
        tvBigNotes.setTextSize(27);
        tvSmallNotes.setText(getString(R.string.please_wait_firmwareupgradeviewcontroller));
        setCircularProgress(0);
        buttonOK.setVisibility(View.INVISIBLE);
    }

    private void viewState_FirmwareUpToDate() {
        Logs.d(TAG, "viewState_FirmwareUpToDate()_______");
        tvBigNotes.setText(getString(R.string.your_firmware_is_up_to_date));
        tvBigNotes.setTextSize(27);
        tvSmallNotes.setText(getString(R.string.no_update_required));
        setCircularProgress(0);
        buttonOK.setVisibility(View.VISIBLE);
        buttonOK.setText(getString(R.string.done));
    }

    /**
     * The headline depends on whether the current and offered firmware text match. The small notes
     * always append the offered firmware's description to the upgrade information label.
     */
    private void viewState_Warning() {
        Logs.d(TAG, "viewState_Warning()_______");
        DashcamFirmware current = getActivityDashcamDevice().getRcDFU().getCurrentFirmware();
        DashcamFirmware upgrade = getActivityDashcamDevice().getRcDFU().getUpgradeFirmware();
        if (current.toString().equalsIgnoreCase(upgrade.toString())) {
            tvBigNotes.setText(getString(R.string.ignition_stays_on_for_firmware_upgrade_period));
            tvBigNotes.setTextSize(20);
        } else {
            tvBigNotes.setText(getString(R.string.new_firmware_available));
            tvBigNotes.setTextSize(20);
        }
        String small = getString(R.string.upgrade_information) + getActivityDashcamDevice().getRcDFU().getUpgradeFirmware().toString();
        tvSmallNotes.setText(small);
        setCircularProgress(0);
        buttonOK.setVisibility(View.VISIBLE);
        buttonOK.setText(getString(R.string.begin));
    }

    private void viewState_UpgradeAmba(){
        Logs.d(TAG, "viewState_UpgradeAmba()_______");
        //Title
        tvBigNotes.setText(getString(R.string.upgrading_firmware_1));
        tvBigNotes.setTextSize(27);
        //BottomNotes
        tvSmallNotes.setText(getString(R.string.please_wait_firmwareupgradeviewcontroller));
        //ButtonOK
        buttonOK.setVisibility(View.INVISIBLE);
        // The label is set even though the button stays hidden during this stage.
        buttonOK.setText(getString(R.string.cancel_firmwareupgradeviewcontroller));
        // Starts the AMBA stage from the upgrade firmware's AMBA path. Its result comes back as a
        // DFU completion or failure event.
        dashcamDFU.upgradeAmba(getActivityDashcamDevice().getRcDFU().getUpgradeFirmware().getAmbaFimrwarePath());
    }

    private void viewState_UpgradeNxp() {
        Logs.d(TAG, "viewState_UpgradeNxp()_______");
        tvBigNotes.setText(getString(R.string.upgrading_firmware_1));
        tvBigNotes.setTextSize(27);
        tvSmallNotes.setText(getString(R.string.please_wait_firmwareupgradeviewcontroller));
        buttonOK.setVisibility(View.INVISIBLE);
        buttonOK.setText(getString(R.string.cancel_firmwareupgradeviewcontroller));
        // When the current NXP name is "Error", the low-power stage is skipped only if the boot
        // name is also "Error". In that case it goes straight to the AMBA stage. Otherwise the
        // low-power upgrade runs from the NXP path.
        if (getActivityDashcamDevice().getRcDFU().getCurrentFirmware().getNxpFirmwareName().equals("Error")) {
            if (getActivityDashcamDevice().getRcDFU().getLpBootName().equals("Error")) {
                setState(STATE.STATE_UPGRADE_AMBA);
            } else {
                dashcamDFU.upgradeLowPower(getActivityDashcamDevice().getRcDFU().getUpgradeFirmware().getNxpFirmwarePath());
            }
        }else {
            dashcamDFU.upgradeLowPower(getActivityDashcamDevice().getRcDFU().getUpgradeFirmware().getNxpFirmwarePath());
        }
        // With the 130000 ms timeout this gives 260000 ms. Dividing by 100 ticks gives one tick
        // every 2600 ms, so the ring moves about one percent per tick.
        estimatedDuration=dashcamDFU.getUpgradeTimeout()*2;
        upgradeTick = 0;
        Logs.v(TAG, "estimatedDuration :" + estimatedDuration);
        genericTimeout.stop();
        genericTimeout.start((estimatedDuration/100), new MyTimer.TimerCallback() {
            @Override
            public boolean tick() {
                upgradeTick++;
                Logs.v(TAG, "tick()_______" + upgradeTick);
                // The count is held at 99, so the ring never shows 100 by itself. Only the
                // complete or failed views set 100, and both stop this timer.
                if (upgradeTick == 100){
                    upgradeTick = 99;
                }
                setCircularProgress(upgradeTick);
                if (upgradeTick >= 100) {
                    genericTimeout.stop();
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Stops the progress timer, fills the ring, and offers Retry. It clears waitWIFILink so the
     * retry can open the WiFi link screen again, and it clears ignoreBLELink so a disconnect
     * closes the screen once more.
     */
    private void viewState_UpgradeFails() {
        Logs.e(TAG, "viewState_UpgradeFails()_______");
        genericTimeout.stop();
        tvBigNotes.setText(getString(R.string.firmware_upgrade_error));
        tvBigNotes.setTextSize(27);
        tvSmallNotes.setText("");
        setCircularProgress(100);
        waitWIFILink=false;
        buttonOK.setVisibility(View.VISIBLE);
        buttonOK.setText(getString(R.string.retry));
        ignoreBLELink=false;
    }

    /**
     * Shows the final firmware description, sets the device LED to black, and pushes a WiFi
     * channel preference. The channel is "36" when the device reports 5 GHz WiFi support and "0"
     * otherwise.
     */
    private void viewState_UpgradeComplete() {
        Logs.i(TAG, "viewState_UpgradeComplete()_______");
        genericTimeout.stop();
        tvBigNotes.setText(getString(R.string.firmware_upgrade_complete_firmwareupgradeviewcontroller_message));
        tvBigNotes.setTextSize(27);
        String small = getString(R.string.firmware_information) + getActivityDashcamDevice().getRcDFU().getUpgradeFirmware().toString();
        tvSmallNotes.setText(small);
        setCircularProgress(100);
        buttonOK.setVisibility(View.VISIBLE);
        buttonOK.setText(getString(R.string.done));
        ignoreBLELink=false;
        getActivityDashcamDevice().getBleLink().lightLEDWithColor(Color.BLACK);
        DashcamDevice device = bleDashcamPeripheral.get().getDashcam();
        if (device.is5GhzWiFiSupported()){
            Logs.i(TAG, "Phone support and is set on wifi 5Ghz!!!");
            device.getRcPref().wifiChannel = "36";
            device.getRcPref().send_SET_WIFIChannel();
        } else {
            Logs.w(TAG, "Phone NOT support 5Ghz and is set on wifi 2.4Ghz!!!");
            device.getRcPref().wifiChannel = "0";
            device.getRcPref().send_SET_WIFIChannel();
        }
    }

    /**
     * Keeps the ring and its text label in step, for example 42 gives a 42 percent ring and the
     * label "42%".
     */
    private void setCircularProgress(int progress) {
        circularProgress.setProgress(progress);
        String progressDisplay = String.valueOf(progress) + "%";
        tvProgressUpdate.setText(progressDisplay);
    }

    /**
     * Screen states. Upgrades move from warning to NXP, then AMBA, then complete. NXP can skip
     * straight to AMBA, and failures lead to the fails state, from which Retry starts over at the
     * link check.
     */
    private enum STATE {
        STATE_CHECK,
        STATE_UPTODATE,
        STATE_WARNING,
        STATE_UPGRADE_AMBA,
        STATE_UPGRADE_NXP,
        STATE_UPGRADE_COMPLETE,
        STATE_UPGRADE_FAILS,
    }
}
