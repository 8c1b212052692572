/*
 * Runs the screen that brings up a Wi-Fi link to a dashcam that is already reached over BLE, and
 * returns the outcome to the caller as an activity result. Once the service is bound,
 * onServiceBinded either finishes at once with a valid link or registers the link and shows
 * Continue. Each Continue tap then picks a step from shared state: the button tag,
 * connectFromWifiSettings and wifiAlmostConnected. The step is one of a Wi-Fi channel change, the
 * system Wi-Fi panel, enableWIFILink, or a manual join through the clipboard and the Wi-Fi
 * settings. Device events arriving over EventBus set that state and redraw the screen, and
 * onBackPressed can forward browse-card requests instead of returning.
 */
package ro.fentara.forddashcam.ui.activities.wifi_link_activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Constants;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

public class WIFILinkActivity extends BaseActivity {

    private static final String TAG = "WIFILinkActivity";
    private static final boolean D = false;

    /**
     * Taken from the logo's drawable in onCreate. It starts on a Continue tap and stops when an
     * event needs user action.
     */
    private AnimationDrawable dashcamAnimation;

    /**
     * Set from the "REQ_ACTV" value. Of the two flags, only this one is read here, in
     * onBackPressed, to open the browse card screen.
     */
    private boolean connectionIsForBrowseCard;
    private boolean connectionIsForRemoteView;

    private Button buttonContinue;
    private Button buttonCancel;
    private TextView labelMessage;

    private ImageView ivWiFiLogo;

    /**
     * Holds the whole instruction text shown in labelMessage, with the SSID quoted inside
     * localized strings, not the bare SSID.
     */
    private String wifiSSID;
    private String wifiPassword;
    /**
     * Once the manual-connection event sets this, Continue copies the password and opens Wi-Fi
     * settings instead of linking automatically. Nothing here resets it.
     */
    private boolean connectFromWifiSettings = false;

    /**
     * Set by the invalid, manual and 5 GHz events so that later Continue taps do not restart the
     * waiting animation.
     */
    boolean wifiAlmostConnected = false;

    /**
     * Refreshed on each Continue tap on KitKat and newer. If the check throws, it keeps its last
     * value, false at first, and the location dialog is shown.
     */
    boolean gps_enabled = false;
    LocationManager lm;

    /**
     * Kept in a field so the dialog's own button listeners can dismiss it.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifilink);

        // Keeps the screen awake while the link is set up, which can take a while and may need the
        // user to act.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ivWiFiLogo = (ImageView) findViewById(R.id.ivWiFiLogo);
        // The cast needs the layout to give this ImageView an AnimationDrawable. Any other
        // drawable throws ClassCastException here.
        dashcamAnimation = (AnimationDrawable) ivWiFiLogo.getDrawable();

        // 12 = browse card request, 9 = remote view request
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing, so neither flag is set in that case.
            final int reqActivity = savedInstanceState.getInt("REQ_ACTV");
            if (reqActivity == 12) {
                connectionIsForBrowseCard = true;
            } else if (reqActivity == 9) {
                connectionIsForRemoteView = true;
            }
        }
        // Cancel is the default result: leaving by back or by system finish reports it until a
        // path sets RESULT_OK.
        setResult(RESULT_CANCELED);

        // Read after the saved state. Either source can only turn a flag on, so a flag set by the
        // saved state stays set.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final int reqAcitivity = extras.getInt("REQ_ACTV");
            if (reqAcitivity == 12) {
                connectionIsForBrowseCard = true;
            } else if (reqAcitivity == 9) {
                connectionIsForRemoteView = true;
            }
        }

        labelMessage = (TextView) findViewById(R.id.tvMessage);

        buttonContinue = (Button) findViewById(R.id.btnContinue);
        buttonContinue.setTransformationMethod(null);
        // Hidden until onServiceBinded finds no valid link or an event asks the user to act.
        buttonContinue.setVisibility(View.INVISIBLE);

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The KitKat-and-newer branch first requires the GPS provider to be on. The else
                // branch runs the same steps without that check, so any change must be made in
                // both.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    try {
                        // A thrown exception is swallowed here, leaving gps_enabled unchanged.
                        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    } catch (Exception ex) {
                    }

                    if (gps_enabled) {

                        final String tag = (String) buttonContinue.getTag();
                        if (wifiAlmostConnected == false) {
                            dashcamAnimation.start();
                        }
                        // This one-shot tag comes from the 5 GHz event. It is cleared before the
                        // channel request is sent, so the next tap takes the normal path.
                        // DASHCAM_EVT_PREF_WIFI_CH_SET_COMPLETE later closes the screen.
                        if (tag != null && tag.equals("goto_dashcam_settings")) {
                            buttonContinue.setTag(null);
                            Logs.w(TAG, "Phone NOT support 5Ghz and is set on wifi 2.4Ghz!!!");
                            getActivityDashcamDevice().getRcPref().wifiChannel = "0";
                            getActivityDashcamDevice().getRcPref().send_SET_WIFIChannel();
                            buttonContinue.setVisibility(View.INVISIBLE);
                            return;
                        }
                        if (connectFromWifiSettings == false) {
                            buttonContinue.setVisibility(View.INVISIBLE);
                            // On API 29 and later, a Wi-Fi adaptor that is off is handled by
                            // showing the system Wi-Fi panel. Its return is handled under
                            // REQUEST_ENABLE_WIFI.
                            if (Build.VERSION.SDK_INT >= 29) {
                                if (dashcamDevice.get().isWiFiAdaptorEnabled()) {
                                    if (dashcamDevice.get().isWIFILinkValid()) {
                                        // With the link already valid, this reports OK and goes
                                        // through onBackPressed, which may open the browse card
                                        // screen instead.
                                        setResult(RESULT_OK);
                                        onBackPressed();
                                    } else {
                                        // Starts the connection attempt. Its progress and outcome
                                        // come back as events to eventOccured.
                                        dashcamDevice.get().enableWIFILink();
                                    }
                                } else {
                                    Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                                    startActivityForResult(panelIntent, Constants.REQUEST_ENABLE_WIFI);
                                }
                            } else {
                                if (dashcamDevice.get().isWIFILinkValid()) {
                                    setResult(RESULT_OK);
                                    onBackPressed();
                                } else {
                                    dashcamDevice.get().enableWIFILink();
                                }
                            }
                        } else {
                            // copy pass to clipboard ...
                            ClipboardManager clipboard = (ClipboardManager) WIFILinkActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The password is copied so the user can paste it in the system Wi-Fi
                            // settings. The return is handled under
                            // REQUEST_WIFI_APPLICATION_SETTINGS.
                            ClipData clip = ClipData.newPlainText("Copied Password", wifiPassword);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(AppHolder.getContext(), getResources().getString(R.string.wifi_password_copied_to_clipboard), Toast.LENGTH_SHORT).show();
                            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivityForResult(i, Constants.REQUEST_WIFI_APPLICATION_SETTINGS);
                        }

                    } else {
                        // With GPS off, no linking starts. The negative "continue" button opens
                        // the location settings and the positive "cancel" button only dismisses.
                        // The user must tap Continue again afterwards for the check to repeat.
                        alertDialog = new AlertDialog.Builder(WIFILinkActivity.this)
                                .setTitle(R.string.notification_baseviewcontroller)
                                .setMessage(R.string.android_marshmallow_requires_location_2)
                                .setNegativeButton(R.string.continue_wifilink, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        alertDialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                })
                                .show();

                    }

                } else {

                    // Before KitKat the location check is skipped entirely and the same steps
                    // follow.
                    final String tag = (String) buttonContinue.getTag();
                    if (wifiAlmostConnected == false) {
                        dashcamAnimation.start();
                    }
                    if (tag != null && tag.equals("goto_dashcam_settings")) {
                        buttonContinue.setTag(null);
                        Logs.w(TAG, "Phone NOT support 5Ghz and is set on wifi 2.4Ghz!!!");
                        getActivityDashcamDevice().getRcPref().wifiChannel = "0";
                        getActivityDashcamDevice().getRcPref().send_SET_WIFIChannel();
                        buttonContinue.setVisibility(View.INVISIBLE);
                        return;
                    }
                    if (connectFromWifiSettings == false) {
                        buttonContinue.setVisibility(View.INVISIBLE);
                        if (Build.VERSION.SDK_INT >= 29) {
                            if (dashcamDevice.get().isWiFiAdaptorEnabled()) {
                                if (dashcamDevice.get().isWIFILinkValid()) {
                                    setResult(RESULT_OK);
                                    onBackPressed();
                                } else {
                                    dashcamDevice.get().enableWIFILink();
                                }
                            } else {
                                Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                                startActivityForResult(panelIntent, Constants.REQUEST_ENABLE_WIFI);
                            }
                        } else {
                            if (dashcamDevice.get().isWIFILinkValid()) {
                                setResult(RESULT_OK);
                                onBackPressed();
                            } else {
                                dashcamDevice.get().enableWIFILink();
                            }
                        }
                    } else {
                        // copy pass to clipboard ...
                        ClipboardManager clipboard = (ClipboardManager) WIFILinkActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Password", wifiPassword);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(AppHolder.getContext(), getResources().getString(R.string.wifi_password_copied_to_clipboard), Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivityForResult(i, Constants.REQUEST_WIFI_APPLICATION_SETTINGS);
                    }
                }

            }
        });


        buttonCancel = (Button) findViewById(R.id.btnCancel);
        buttonCancel.setTransformationMethod(null);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void toolbarLogicImplementation(int toolbarParamResource) {
        showToolbar(false);
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
    }

    @Override
    protected void onServiceBinded(DashCamBleService.DashCamBinder binder) {
        // If the device already has a valid link, the screen closes with OK at once. Otherwise the
        // link is registered, which onDestroy undoes, and the user can start it with Continue.
        if (dashcamDevice.get().isWIFILinkValid()) {
            setResult(RESULT_OK);
            onBackPressed();
        } else {
            dashcamDevice.get().registerWIFILink();
            buttonContinue.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onServiceUnbinded() {

    }

    @Override
    public void onStart() {
        super.onStart();
        Language.getInstance().setLanguageAfterConfigChange(this);
        // EventBus throws on a second registration of the same subscriber, hence the check.
        // Unregistering in onStop means events only arrive while the screen is visible.
        if (EventBus.getDefault().isRegistered(this) == false) {
            EventBus.getDefault().register(this);
        }

        // Coming back to the screen, for example from the system Wi-Fi settings, with a valid link
        // closes it with OK. The isBound check covers an onStart that runs before the binding.
        if (isBound && dashcamDevice.get().isWIFILinkValid()) {
            setResult(RESULT_OK);
            onBackPressed();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this) == true)
            EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pairs with registerWIFILink in onServiceBinded and drops any attempt still pending as
        // the screen goes away.
        dashcamDevice.get().unregisterWIFILink();
        dashcamDevice.get().stopPendingWifiConnections();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only browse-card requests are routed: when bound and linked, this opens the browse card
        // screen and finishes. Every other case uses the default back, which finishes and delivers
        // the result set so far.
        if (connectionIsForBrowseCard == true) {
            if (isBound == true) {
                if (dashcamDevice.get().isWIFILinkValid() == true) {
                    gotoBrowseCardViewController();
                    finish();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            // returned from the system Wi-Fi settings
            case Constants.REQUEST_WIFI_APPLICATION_SETTINGS: {

                // Nothing happens if the user returns from settings without a valid link, and the
                // screen stays open. A failed rebind reports the custom RESULT_WIFI_REBIND_FAIL
                // code instead of OK.
                if (dashcamDevice.get().isWIFILinkValid() == true) {
                    if (dashcamDevice.get().rebindWiFiRoute() == true) {
                        setResult(RESULT_OK);
                    } else {
                        setResult(Constants.RESULT_WIFI_REBIND_FAIL);
                    }
                    onBackPressed();
                }
            }
            break;
            // returned from the Wi-Fi settings panel
            case Constants.REQUEST_ENABLE_WIFI: {

                if (dashcamDevice.get().isWiFiAdaptorEnabled()) {
                    if (dashcamDevice.get().isWIFILinkValid()) {
                        setResult(RESULT_OK);
                        onBackPressed();
                    } else {
                        dashcamDevice.get().enableWIFILink();
                    }
                } else {
                    // If Wi-Fi is still off after the panel, the screen closes with whatever
                    // result is set, RESULT_CANCELED unless an earlier path changed it.
                    buttonContinue.setVisibility(View.VISIBLE);
                    onBackPressed();
                }
            }
            break;
            case Constants.REQUEST_SettingsActivityFromWiFiLinkActivity: {

                // Coming back from the settings screen resets the view to its retry state: a still
                // image, the requirement message and a "try again" Continue.
                dashcamAnimation.stop();
                ivWiFiLogo.setImageResource(R.drawable.anim_wifi_wait);
                labelMessage.setText(getString(R.string.a_wifi_link_is_required_for_this_feature));
                buttonContinue.setText(getString(R.string.try_again));
                buttonContinue.setVisibility(View.VISIBLE);

            }
            break;
            default:
        }
    }

    /**
     * Delivered on the main thread, so the view updates below run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event) {
        Logs.d(TAG, "eventOccured: " + event.toString());

        // On an invalid link, Continue is offered as "try again". Since connectFromWifiSettings is
        // unchanged, the next tap takes the automatic path again.
        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_WIFI_LINK_INVALID) {
            dashcamAnimation.stop();
            wifiAlmostConnected = true;
            ivWiFiLogo.setImageResource(R.drawable.anim_wifi_wait);
            buttonContinue.setText(getString(R.string.try_again));
            buttonContinue.setVisibility(View.VISIBLE);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_WIFI_LINK_VALID) {
            setResult(RESULT_OK);
            onBackPressed();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_WIFI_LINK_PROGRESS) {
            // The event's description text is shown as is as the progress line.
            final String progress = event.description;
            labelMessage.setText(progress);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_WIFI_LINK_CANCEL) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED) {
            // The cast expects this event to carry a BleDashcamPeripheral. Only a disconnect of
            // this screen's own device link closes it.
            BleDashcamPeripheral bleDashcamPeripheral = (BleDashcamPeripheral) event.data;

            if (getActivityDashcamDevice().getBleLink().equals(bleDashcamPeripheral) == true) {
                setResult(RESULT_CANCELED);
                finish();
            }

        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_WIFI_REQUEST_MANUAL_CONNECTION) {
            dashcamAnimation.stop();
            wifiAlmostConnected = true;
            ivWiFiLogo.setImageResource(R.drawable.anim_wifi_wait);
            // The text reads as the connect_to_wifi string, a space, the SSID in quotes, then the
            // clipboard notice. For example, SSID CAM gives connect_to_wifi + " \"CAM\"" + the
            // notice.
            wifiSSID = getResources().getString(R.string.connect_to_wifi) + " \"" + dashcamDevice.get().getWiFiSSID() + "\"" + getResources().getString(R.string.the_password_will_be_copied_to_clipbord);
            wifiPassword = dashcamDevice.get().getWiFiPassword();

            connectFromWifiSettings = true;

            labelMessage.setText(wifiSSID);
            buttonContinue.setText(getResources().getString(R.string.continue_wifilink));
            buttonContinue.setVisibility(View.VISIBLE);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_WIFI_5G_IS_NOT_SUPPORTED) {
            dashcamAnimation.stop();
            wifiAlmostConnected = true;
            ivWiFiLogo.setImageResource(R.drawable.anim_wifi_wait);
            // The tag marks the next Continue tap as the channel-change step handled at the top of
            // the click listener.
            buttonContinue.setTag("goto_dashcam_settings");
            buttonContinue.setText(getResources().getString(R.string.continue_wifilink));
            buttonContinue.setVisibility(View.VISIBLE);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_CH_SET_COMPLETE) {

            // After the channel change, the message is shown and the screen finishes with
            // RESULT_CANCELED, so the caller has to start linking again.
            showCompleteMessage(getResources().getString(R.string.wifi_channel_changed), new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object object) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

}
