/*
 * A screen that asks the user to confirm pairing with a dashcam by checking that the LED colour on
 * the device matches the colour shown on screen. When the service binds, runLEDControl picks a
 * random colour, tints the screen and lights the LED of the peripheral in the bleDashcamPeripheral
 * holder. Yes starts bonding, or first asks the user to remove a stale phone pairing, and No
 * blacklists and disconnects. The result comes back as EventBus events on the main thread: paired,
 * failed to pair, disconnected, or the app entering the foreground. The first three are acted on
 * only when the event's peripheral equals the held one, and each handler leaves pairing mode and
 * navigates away. The holder and the nokPressed flag are the state shared between the click
 * handlers and the event handlers.
 */
package ro.fentara.forddashcam.ui.activities.ble_pair_confirm;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fitbit.bluetooth.fbgatt.AndroidDevice;
import com.fitbit.bluetooth.fbgatt.Situation;
import com.fitbit.bluetooth.fbgatt.strategies.Strategy;
import com.fo.ion.ble_library.drivers.ble.phone_strategy.strategy_manager.PhoneWithIssueManager;
import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;

import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.ble_util.BleUtils;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_manager.BleDashCamManager;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

public class BlePairConfirmActivity extends BaseActivity {

    /* CONST */
    private static final String TAG = "BlePairConfirmActivity";
    private static final boolean D = true; //debug


    @BindView(R.id.btnYes)
    Button buttonYes;
    @BindView(R.id.btnNo)
    Button buttonNo;
    @BindView(R.id.ivDashCam)
    ImageView imageView;
    @BindView(R.id.tvPleaseConfirmMiddle)
    TextView tvPleaseConfirmMiddle;
    /**
     * Set only when No is tapped and never reset here. The disconnect handler reads it to treat
     * the disconnect as one the user asked for and skip the error dialog.
     */
    private  boolean nokPressed;


    //--------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreateView(Bundle savedInstanceState) {

    }
    /* LOGIC DEVELOPMENT
    ### SERVICE FUNCTIONS ###
 */
    @Override
    protected void onServiceBinded(final DashCamBleService.DashCamBinder binder) {
        // Runs on every bind, so a rebind draws a new random colour and relights the LED with it.
        runLEDControl();

    }



    @Override
    protected void onServiceUnbinded() {
    }

    /*  ### BASIC LOGs ###   */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.v(TAG, "+++ ON CREATE +++");
        Bundle extras;
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
        }
        setContentView(R.layout.activity_ble_pair_confirm);
        // Keeps the display awake while the user compares the on-screen colour with the dashcam
        // LED.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must follow setContentView, because the required-view lookups search the window's views
        // and throw if the ids are not there yet.
        ButterKnife.bind(this);
        // Clearing the transformation method removes the all-caps transformation buttons apply by
        // default, so the label shows exactly as written in the resources.
        buttonYes.setTransformationMethod(null);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleDashcamPeripheral.get().lightLEDWithColor(Color.BLACK);
                // A bond found under the same name must be removed by hand first. The completion
                // handler leaves pairing mode, clears the holder and goes to the pair-info screen,
                // and it opens the system Bluetooth settings only when the returned data is
                // non-null.
                if(blePeripheralExistInPhonePairedList(bleDashcamPeripheral.get())){
                    requestToManualDeletePairedPeripheral(bleDashcamPeripheral.get().getName(),new CompletationHandler() {
                        @Override
                        public void onTaskCompleted(Object data) {
                            getBinder().leavePairingMode();
                            bleDashcamPeripheral.clear();
                            returnToMainScreen();
                            if(data!=null){
                                // Try to open BLE Paired Settings on phone
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                startActivity(intent);
                            }

                        }
                    });
                }
                else {
                    // Bonding is started here. Its outcome reaches eventOccured as the paired or
                    // fail-to-pair event, which dismisses this wait state by navigating away.
                    showWhaitNotification(getStringResources(R.string.please_wait_until_pairing_process_is_finished));
                    bleDashcamPeripheral.get().pair();
                }

            }
        });
        buttonNo.setTransformationMethod(null);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the disconnect is scheduled so the disconnect event that follows
                // takes the quiet path in eventOccured.
                nokPressed = true;
                // Disabling the button stops a second tap from scheduling a second blacklist and
                // disconnect.
                buttonNo.setEnabled(false);
                bleDashcamPeripheral.get().lightLEDWithColor(Color.BLACK);
                // Blacklist and disconnect after a delay, once the LED is set to BLACK
                new Handler().postDelayed(new Runnable() { public void run() {
                    // The holder is read when the runnable fires, one second after the tap, not at
                    // tap time. The no-argument Handler posts to the looper of the current thread,
                    // the main thread in a click handler.
                    getBinder().addDeviceInBlackList(bleDashcamPeripheral.get());
                    bleDashcamPeripheral.get().disconnect();
                }}, 1000);

            }
        });


    }


    @Override
    protected void toolbarLogicImplementation(int currentTab) {
        // Only the toolbar visibility is set; the tab index is ignored.
        showToolbar(false); //hide toolbar on this page

    }


    @Override
    public void onStart() {
        super.onStart();
        Language.getInstance().setLanguageAfterConfigChange(this);
        Logs.v(TAG, "++ ON START ++");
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
        Logs.v(TAG, "-- ON STOP --");
        // Leaving the screen by any route, such as Home or navigating away, exits pairing mode.
        // The event handlers also call this before navigating, so it can run more than once per
        // pairing attempt.
        getBinder().leavePairingMode();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logs.v(TAG, "--- ON DESTROY ---");
        super.onDestroy();
    }

    /*  ### CONFIGURATION LOGIC ###   */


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
        getMenuInflater().inflate(R.menu.menu_template_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Starts the pair-info screen first, then the default back handling finishes this
        // activity.
        returnToMainScreen();
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        Logs.d(TAG, "onActivityResult, resultCode=  " + resultCode + " ,requestCode= " + requestCode + "Intent = " + intent);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)

    public void eventOccured(Event event)
    {
        Logs.v(TAG, "eventOccured: " + event.eventType);

        if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_PAIRED)
        {
            // Events of this type are expected to carry the peripheral in event.data; the cast
            // throws if they carry anything else. The equals check makes events for any other
            // peripheral fall through untouched.
            BleDashcamPeripheral bleDashcamPeripheral1 = (BleDashcamPeripheral) event.data;
            if (bleDashcamPeripheral1.equals(bleDashcamPeripheral.get()))
            {
                // Unregistering first stops later events, such as the disconnect that may follow,
                // from reaching this screen after the pairing has succeeded.
                unregisterEvents();
                getBinder().leavePairingMode();
                DashcamDevice dc = bleDashcamPeripheral.get().getDashcam();
                // The channel string is stored on the preferences object before
                // send_SET_WIFIChannel is called: "36" when the dashcam reports 5 GHz support,
                // otherwise "0".
                if(dc.is5GhzWiFiSupported())
                {
                    Logs.i(TAG,"Phone support and is set on wifi 5Ghz!!!");
                    dc.getRcPref().wifiChannel = "36";
                    dc.getRcPref().send_SET_WIFIChannel();
                }
                else {

                    Logs.w(TAG,"Phone NOT support 5Ghz and is set on wifi 2.4Ghz!!!");
                    dc.getRcPref().wifiChannel = "0";
                    dc.getRcPref().send_SET_WIFIChannel();
                }

                bleDashcamPeripheral.get().lightLEDWithColor(Color.BLACK);
                // When the dialog is dismissed, the exact model string or hardware string checked
                // below first gets an extra instruction dialog, and every other device navigates
                // directly. Both branches end on the paired-dashcams screen, because
                // returnToInitialScreen also calls gotoPairedDashcamsViewController.
                showCompleteMessage(getResources().getString(R.string.dashcam_paired), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object data) {
                        BleDashCamManager manager = BleDashCamManager.getInstance();
                        AndroidDevice details = manager.getAndroidDevice();
                        if(details.getDeviceModel().equals("HUAWEI VNS-L21") || details.getHardware().equals("hi6250")){
                            showCompleteMessage(getString(R.string.in_order_for_this_app_to_work_prperly), new CompletationHandler() {
                                @Override
                                public void onTaskCompleted(Object data) {
                                    // isBound is tested first, and && short-circuits, so
                                    // getBinder() is not touched while unbound. A null user info
                                    // also fails the test and leads to the else branch.
                                    if(isBound && getBinder().getUserInfo() != null && getBinder().getUserInfo().equals("dismissWhenDone")) {
                                        returnToInitialScreen();
                                    } else {
                                        gotoPairedDashcamsViewController(); 
                                    }

                                }
                            });

                        }
                        else{
                            if(isBound && getBinder().getUserInfo() != null && getBinder().getUserInfo().equals("dismissWhenDone")) {
                                returnToInitialScreen();
                            } else {
                                gotoPairedDashcamsViewController();
                            }
                        }
                    }
                });
            }

        }
        else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_FAIL_TO_PAIR)
        {
            BleDashcamPeripheral bleDashcamPeripheral1 = (BleDashcamPeripheral) event.data;
            if (bleDashcamPeripheral1.equals(bleDashcamPeripheral.get()))
            {
                getBinder().leavePairingMode();
                // A non-null strategy from either lookup, the background-scanner situation first
                // and the adapter-reset situation second, marks the phone as one with known
                // pairing issues.
                Strategy strategy = PhoneWithIssueManager.getInstance().getStrategyForPhoneAndSituation(Situation.START_BACKGROUND_PERIPHERAL_SCANNER_FOR_PRIVACY_ISSUE_PHONES, null);
                Logs.v(TAG,"executableStrategy: "+strategy );
                if(strategy==null){
                    strategy = PhoneWithIssueManager.getInstance().getStrategyForPhoneAndSituation(Situation.REQUEST_TO_MANUALY_RESET_BT_ADAPTOR, null);
                }
                if (strategy != null){
                    // The failure count is looked up by peripheral name. The null check must come
                    // before value == 2, which unboxes the Integer. Example: a count of 2 shows
                    // the detailed instructions, while null, 1 or 3 shows the try-again text.
                    Integer value =  BleDashCamManager.getInstance().getPairedFailedCountsMaps().get(bleDashcamPeripheral1.getName());
                    if (value != null && value == 2)
                    {
                        showErrorMessage(getResources().getString(R.string.error_while_pairing_please_do_folowwing_actions), new CompletationHandler() {
                            @Override
                            public void onTaskCompleted(Object data) {
                                returnToMainScreen();
                            }
                        });
                    } else {
                        showErrorMessage(getResources().getString(R.string.error_while_pairing_please_try_again), new CompletationHandler() {
                            @Override
                            public void onTaskCompleted(Object data) {
                                returnToMainScreen();
                            }
                        });
                    }

                }
                else {
                    showErrorMessage(getResources().getString(R.string.error_while_pairing_please_try_again), new CompletationHandler() {
                        @Override
                        public void onTaskCompleted(Object data) {
                            returnToMainScreen();
                        }
                    });
                }

                // The holder is cleared just after the dialog is shown; none of the dialog
                // callbacks in this branch read it.
                bleDashcamPeripheral.clear();
            }
        }
        else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED) {
            BleDashcamPeripheral bleDashcamPeripheral1 = (BleDashcamPeripheral) event.data;
            if (bleDashcamPeripheral1.equals(bleDashcamPeripheral.get())){
                getBinder().leavePairingMode();
                // The four outcomes are: No not pressed and not paired shows an error, then the
                // pair-info screen; No not pressed and paired logs a warning and opens the
                // paired-dashcams screen; No pressed and not paired goes silently to pair-info; No
                // pressed and paired goes to paired-dashcams.
                if (!nokPressed)
                {
                    if (!bleDashcamPeripheral1.isPaired()) {
                        showErrorMessage(getResources().getString(R.string.error_while_pairing_dashcam_disconnected_blepairconfirmviewcontroller), new CompletationHandler() {
                            @Override
                            public void onTaskCompleted(Object data) {
                                returnToMainScreen();
                            }
                        });
                    }
                    else{
                        Logs.w(TAG,"Paired was made , but something was wrong!!!!");
                        returnToInitialScreen();
                    }
                }else {
                    if (!bleDashcamPeripheral1.isPaired()) {
                        returnToMainScreen();
                    } else {
                        returnToInitialScreen();
                    }
                }
                bleDashcamPeripheral.clear();
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND) {
            // Unlike the events above, this one is not checked against the held peripheral. Any
            // return to the foreground while this screen receives events abandons the pairing and
            // shows the disconnected error.
            getBinder().leavePairingMode();
            showErrorMessage(getResources().getString(R.string.error_while_pairing_dashcam_disconnected_blepairconfirmviewcontroller), new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object data) {
                    returnToMainScreen();
                }
            });
            bleDashcamPeripheral.clear();
        }
    }

    private void runLEDControl() {

        int ledColor=-1;
        final Random randomGenerator = new Random();
        // nextInt(4) returns 0 to 3, so one of the four cases always runs. Each case sets the
        // dashcam image, the LED colour and the Yes button background together so the three stay
        // consistent.
        int rrr = randomGenerator.nextInt(4);
        switch (rrr)
        {

            case 0:
                imageView.setImageResource(R.drawable.img_dashcam_blue);
                // Blue is read from a colour resource; the other three cases use the Color
                // constants directly.
                ledColor = getResources().getColor(R.color.blue);
                buttonYes.setBackground(getDrawable(R.drawable.selector_blue_button));
                break;
            case 1:
                imageView.setImageResource(R.drawable.img_dashcam_green);
                ledColor = Color.GREEN;
                buttonYes.setBackground(getDrawable(R.drawable.selector_green_button));
                break;
            case 2:
                imageView.setImageResource(R.drawable.img_dashcam_red);
                ledColor = Color.RED;
                buttonYes.setBackground(getDrawable(R.drawable.selector_red_button));
                break;
            case 3:
                imageView.setImageResource(R.drawable.img_dashcam_white);
                ledColor = Color.WHITE;
                buttonYes.setBackground(getDrawable(R.drawable.selector_white_button));
                break;
            default:
                imageView.setImageResource(R.drawable.img_dashcam_off);
                buttonYes.setBackground(getDrawable(R.drawable.selector_white_button));


        }
        // Case 3, the white button, gets black text so the label stays readable; every other
        // colour uses the ford_text_color2 resource.
        if(rrr == 3){
            buttonYes.setTextColor(getResources().getColor(R.color.black));
        }
        else{
            buttonYes.setTextColor(getResources().getColor(R.color.ford_text_color2));
        }

        // The prompt text takes the same colour as the LED, so the user has something on screen to
        // compare against the device.
        tvPleaseConfirmMiddle.setTextColor(ledColor);

        if(bleDashcamPeripheral.get() != null){
            bleDashcamPeripheral.get().lightLEDWithColor(ledColor);
        }

        // A peripheral whose lowercased name lacks the substring tested here gets a notice. On
        // dismissal its LED is turned off, it is disconnected, the paired-dashcams screen opens
        // and this activity finishes. The LED has already been lit above before this check.
        if(bleDashcamPeripheral.get() != null && !bleDashcamPeripheral.get().getName().toLowerCase().contains("ford")){
            showCompleteMessage("This is not your DashCam type", new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object data) {
                    bleDashcamPeripheral.get().lightLEDWithColor(Color.BLACK);
                    bleDashcamPeripheral.get().disconnect();
                    gotoPairedDashcamsViewController();
                    BlePairConfirmActivity.this.finish();
                }
            });

        }

    }

    /**
     * Despite the name, this opens the pair-info screen.
     */
    private void returnToMainScreen()
    {
        gotoPairInfoViewController();
    }
    /**
     * Opens the paired-dashcams screen; the dismissWhenDone paths in eventOccured and the paired
     * path both end here.
     */
    private void returnToInitialScreen()
    {
        gotoPairedDashcamsViewController();
    }


    /**
     * Matches by friendly name, case-insensitively, not by address. The loop does not break, so
     * every bonded device with that name is logged and the result is true if any one matches. A
     * bonded device with a null name never matches, because equalsIgnoreCase(null) returns false.
     */
    private boolean blePeripheralExistInPhonePairedList(BleDashcamPeripheral bleDashcamPeripheral) {
        boolean result = false;
        Set<BluetoothDevice> bondedDevices = BleUtils.getBluetoothAdapter().getBondedDevices();
        for (BluetoothDevice bluetoothDevice : bondedDevices){
            if(bleDashcamPeripheral.getName().equalsIgnoreCase(bluetoothDevice.getName())){
                Logs.i(TAG," Found the same FriendlyName already paiered in Phone Paired List, friendlyName: " + bleDashcamPeripheral.getName() +" on phone bluetoothDevice: "+bluetoothDevice);
                result = true;
            }
        }

        return result;

    }
}
