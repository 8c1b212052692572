/*
 * Shows a paired dashcam's settings and edits them over its BLE link, working from preference
 * strings cached on the device's preference controller (getRcPref). Each time the activity
 * resumes, it asks the device for all preferences and its firmware info and shows a wait message.
 * EventBus events, delivered on the main thread, then report success or failure, and most success
 * events call settingsElementsValue to redraw the switches and labels from the cache. Switch
 * toggles write "1" or "0" into the cache and send a SET command at once. Row taps open
 * single-choice dialogs that edit the cache as the user picks, restore a snapshot on cancel and
 * send on OK. The shared alertDialog field allows only one of these dialogs at a time.
 */
package ro.fentara.forddashcam.ui.activities.settings_activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFirmware;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

/**
 * Settings screen for the dashcam held in the base class's dashcamDevice reference. The binder and
 * BLE peripheral references also come from BaseActivity, and most methods here assume
 * dashcamDevice.get() returns a live device.
 */
public class SettingsActivity1 extends BaseActivity {

    private static final boolean D = true;
    private final static String TAG = "SettingsActivity";

    /**
     * Value labels for the clickable rows, rewritten by settingsElementsValue from the cached
     * preference strings. A preference value with no matching branch leaves the label's previous
     * text in place.
     */
    private TextView tvSdCardSettingsType, tvEventRecordTimeType,
            tvVideoRecordingTimeType, tvVideoConfigType, tvWifiChannelType,
            tvFirmwareUpdateType;

    /**
     * Rows that open a choice dialog, start an action or move to another screen when tapped. rlGPS
     * is hidden right after inflation, so its click listener is wired but cannot be reached from
     * the UI.
     */
    private RelativeLayout rlSdCardSettings, rlEventRecordTime,
            rlVideoRecordingTime, rlVideoConfig, rlWifiChannel, rlFormatSdCard,
            rlFirmwareUpdate, rlAbout, rlGPS;

    /**
     * On/off preferences that are sent to the device the moment they are toggled. Their listeners
     * are detached while settingsElementsValue sets their state, so redraws do not send anything.
     */
    private Switch sStampGPSInfo, sStampTimeInfo, sStampSpeedInfo,
            sParkShock, sCrashSensor, sContinuousRecording;

    /**
     * Language code captured in onCreate. onStart compares it with the current app language to
     * tell whether the user changed language while this screen was in the background.
     */
    String language_id;

    /**
     * Single dialog slot shared by every options method. Each method opens a new dialog only when
     * the current one exists and is not showing, then stores the new dialog here. That keeps two
     * option dialogs from stacking.
     */
    private AlertDialog alertDialog;

    /**
     * Each of the six switch listeners passes a fixed index to changeSwitchValue: 0 GPS stamp, 1
     * time stamp, 2 speed stamp, 3 park shock, 4 crash sensor, 5 continuous recording. The index
     * has to match the cases in changeSwitchValue, or the toggle writes to the wrong preference
     * field.
     */
    private CompoundButton.OnCheckedChangeListener sStampGPSInfoListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changeSwitchValue(0, isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener sStampTimeInfoListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changeSwitchValue(1, isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener sStampSpeedInfoListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changeSwitchValue(2, isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener sParkShockListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changeSwitchValue(3, isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener sCrashSensorListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changeSwitchValue(4, isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener sContinuousRecordingListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            changeSwitchValue(5, isChecked);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language code is read before setContentView, so the stored value matches the locale
        // the layout was inflated with.
        super.onCreate(savedInstanceState);
        Logs.v(TAG, "+++ ON CREATE +++");
        language_id = Language.getInstance().appLanguage();
        setContentView(R.layout.activity_settings);

        // An empty, never-shown dialog is placed in the slot so that the first call to any options
        // method passes the "exists and not showing" guard.
        alertDialog = new AlertDialog.Builder(this).create();

        sStampGPSInfo = findViewById(R.id.sStampGPSInfo);
        sStampTimeInfo = findViewById(R.id.sStampTimeInfo);
        sStampSpeedInfo = findViewById(R.id.sStampSpeedInfo);
        sParkShock = findViewById(R.id.sParkShock);
        sCrashSensor = findViewById(R.id.sCrashSensor);
        sContinuousRecording = findViewById(R.id.sContinuousRecording);

        tvSdCardSettingsType = findViewById(R.id.tvSdCardSettingsType);
        tvEventRecordTimeType = findViewById(R.id.tvEventRecordTimeType);
        tvVideoRecordingTimeType = findViewById(R.id.tvVideoRecordingTimeType);
        tvVideoConfigType = findViewById(R.id.tvVideoConfigType);
        tvWifiChannelType = findViewById(R.id.tvWifiChannelType);
        tvFirmwareUpdateType = findViewById(R.id.tvFirmwareUpdateType);

        rlSdCardSettings = findViewById(R.id.rlSdCardSettings);
        rlEventRecordTime = findViewById(R.id.rlEventRecordTime);
        rlVideoRecordingTime = findViewById(R.id.rlVideoRecordingTime);
        rlVideoConfig = findViewById(R.id.rlVideoConfig);
        rlWifiChannel = findViewById(R.id.rlWifiChannel);
        rlFormatSdCard = findViewById(R.id.rlFormatSdCard);
        rlFirmwareUpdate = findViewById(R.id.rlFirmwareUpdate);
        rlAbout = findViewById(R.id.rlAbout);
        rlGPS = findViewById(R.id.rlGPS);

        // The GPS test row stays in the layout but is removed from view and from layout space.
        rlGPS.setVisibility(View.GONE);

        // Listeners are attached only after all views are found. settingsElementsValue later
        // detaches and reattaches these same listener objects, so they are kept in fields instead
        // of being created inline.
        sStampGPSInfo.setOnCheckedChangeListener(sStampGPSInfoListener);
        sStampTimeInfo.setOnCheckedChangeListener(sStampTimeInfoListener);
        sStampSpeedInfo.setOnCheckedChangeListener(sStampSpeedInfoListener);
        sParkShock.setOnCheckedChangeListener(sParkShockListener);
        sCrashSensor.setOnCheckedChangeListener(sCrashSensorListener);
        sContinuousRecording.setOnCheckedChangeListener(sContinuousRecordingListener);

        // The completion handler of every row stops the service through the binder only when it
        // receives a non-null argument. The options methods in this class hand their handlers
        // null.
        rlSdCardSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions_RecordInLoop(new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object argument) {
                        if (argument != null) {
                            getBinder().safeStopService();
                        }
                    }
                });
            }
        });

        rlEventRecordTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions_EventRecordingDuration(new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object argument) {
                        if (argument != null) {
                            getBinder().safeStopService();
                        }
                    }
                });
            }
        });

        rlVideoRecordingTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions_VideoRecordingDuration(new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object argument) {
                        if (argument != null) {
                            getBinder().safeStopService();
                        }
                    }
                });
            }
        });

        rlVideoConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions_SensorFormat(new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object argument) {
                        if (argument != null) {
                            getBinder().safeStopService();
                        }
                    }
                });
            }
        });

        rlWifiChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions_WIFIChannel(new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object argument) {
                        if (argument != null) {
                            getBinder().safeStopService();
                        }
                    }
                });
            }
        });

        rlFormatSdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeOptions_CardFormat(new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object argument) {
                        if (argument != null) {
                            getBinder().safeStopService();
                        }
                    }
                });
            }
        });

        // Firmware update, About and GPS rows only navigate and take no completion handler.
        rlFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeOptions_FirmwareUpgrade();
            }
        });

        rlAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeOptions_About();
            }
        });

        rlGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoGPSTestViewController();
            }
        });

    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {

    }

    @Override
    protected void toolbarLogicImplementation(int resourceId) {
        // The toolbar title is fixed to the settings string. The resourceId argument is not used
        // here.
        this.showToolbar(true);
        this.setActivityTitle(this.getString(R.string.dashcam_settings));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The language is reapplied before the comparison below, so appLanguage() reflects the
        // user's latest choice.
        Language.getInstance().setLanguageAfterConfigChange(this);
        Logs.v(TAG, "++ ON START ++");

        // On a language change, the code first navigates to the paired-dashcams screen, then
        // records the new code and pushes a Locale built from it into the resource configuration.
        // For example, a stored "en" against a current "de" navigates away and sets the resources
        // to the "de" locale.
        if (!language_id.equals(Language.getInstance().appLanguage())) {
            gotoPairedDashcamsViewController();
            language_id = Language.getInstance().appLanguage();
            Language.getInstance().setAppLanguage(language_id);

            Locale locale = new Locale(language_id);
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    /**
     * Static flag shared by every instance of this activity. When it is true, the next onResume
     * skips the full preference reload, and onResume and onServiceBinded both clear it afterwards.
     */
    static boolean returnFromDFU = false;

    @Override
    public synchronized void onResume() {
        super.onResume();
        Logs.v(TAG, "+ ON RESUME +");
        // Device checks run only after the service is bound. Before binding, onServiceBinded does
        // the equivalent work.
        if (this.isBound) {
            // A lost BLE link shows an error whose completion handler moves to the paired-dashcams
            // screen. The reload below is still requested even in that case.
            if (!this.dashcamDevice.get().isBLELinkConnected()) {
                this.showErrorMessage(getResources().getString(R.string.dashcam_disconnected_settingsviewcontroller_1), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object argument) {
                        gotoPairedDashcamsViewController();
                    }
                });
            }
            // A full reload sends two requests: all preferences and the firmware info. The wait
            // message stays up until DASHCAM_EVT_PREF_ALL_GET_COMPLETE or _FAILS hides it. Its own
            // completion handler backs out of the screen.
            if (!returnFromDFU) {
                this.dashcamDevice.get().getRcPref().send_GET_All();
                this.dashcamDevice.get().getRcDFU().send_GET_FirmwareInfo();
                showWaitMessage(getResources().getString(R.string.please_wait_to_load_the_configurations), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object argument) {
                        onBackPressed();
                    }
                });
            }
            // Cleared on every bound resume, so a single return from the firmware update flow
            // skips only one reload.
            returnFromDFU=false;
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Logs.v(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        Logs.v(TAG, "-- ON STOP --");
        // Pending card and preference requests are cancelled before the base class stops. Their
        // results would otherwise arrive as events for a screen that is no longer visible. The
        // null check covers stops that happen before a device was ever set.
        if (dashcamDevice.get() != null) {
            dashcamDevice.get().getRcCard().cancelALL();
            dashcamDevice.get().getRcPref().cancelALL();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logs.v(TAG, "--- ON DESTROY ---");
        super.onDestroy();
    }

    @Override
    protected void onServiceBinded(DashCamBleService.DashCamBinder binder) {

        // With no device there is nothing to show, so the activity closes, and the return keeps
        // the code below from dereferencing a null device.
        if (dashcamDevice.get() == null) {
            this.finish();
            return;
        }

        // The device name becomes the activity prompt. The logs that follow dump the cached
        // preference strings as they were at bind time.
        this.setActivityPromt(this.dashcamDevice.get().getName());
        Logs.v(TAG, this.dashcamDevice.get().getRcPref().doGPSBlend + " doGPSBlend");
        Logs.v(TAG, this.dashcamDevice.get().getRcPref().doTimestampBlend + " doTimestampBlend");
        Logs.v(TAG, this.dashcamDevice.get().getRcPref().doSpeedBlend + " doSpeedBlend");
        Logs.v(TAG, this.dashcamDevice.get().getRcPref().shockLevel + " shockLevel");
        Logs.v(TAG, this.dashcamDevice.get().getRcPref().crashLevel + " crashLevel");
        Logs.v(TAG, this.dashcamDevice.get().getRcPref().recordInLoop + " recordInLoop");
        Logs.v(TAG, this.dashcamDevice.get().getRcPref().eventRecDuration + " eventRecDuration");
        Logs.v(TAG, this.dashcamDevice.get().getRcPref().videoRecDuration + " videoRecDuration");
        Logs.v(TAG, this.dashcamDevice.get().getRcPref().imageSensorFormat + " imageSensorFormat");
        Logs.v(TAG, this.dashcamDevice.get().getRcPref().wifiChannel + "  wifiChannel");


        // The same disconnect check onResume performs, needed here because onResume skips device
        // checks until the binding completes.
        if (!this.dashcamDevice.get().isBLELinkConnected()) {
            this.showErrorMessage(getResources().getString(R.string.dashcam_disconnected_settingsviewcontroller_1),
                    new CompletationHandler() {
                        @Override
                        public void onTaskCompleted(Object argument) {
                            gotoPairedDashcamsViewController();
                        }
                    });
        }

        // Binding starts a fresh visit, so the reload-skip flag is cleared, and the switches and
        // labels are drawn from whatever the cache already holds.
        returnFromDFU = false;
        settingsElementsValue();
    }

    public void getRCPref() {
        // Requests the full preference set. The reply arrives later as a DASHCAM_EVT_PREF_* event
        // in eventOccured.
        this.dashcamDevice.get().getRcPref().send_GET_All();
    }

    @Override
    protected void onServiceUnbinded() {
        Logs.v(TAG, "onServiceUnbinded()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The language is reapplied after each configuration change, so resources keep the app's
        // chosen locale rather than the system one.
        Language.getInstance().setLanguageAfterConfigChange(this);
        Logs.v(TAG, "### onConfigurationChanged ###   newConfig= " + newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logs.v(TAG, "orientation direction =  ORIENTATION_PORTRAIT ");
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logs.v(TAG, "orientation direction =  ORIENTATION_LANDSCAPE ");
        }
        // Tells the service, through the binder, that this activity is changing configuration. The
        // binder is dereferenced directly, so this path expects the service to be bound.
        this.getBinder().setActivityIsChangingConfiguration(true);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logs.d(TAG, "onActivityResult, resultCode=  " + resultCode + " ,requestCode= " + requestCode + "Intent = " + intent);
    }

    /**
     * EVENTS
     **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event) {
        // EventBus calls this on the main thread because of ThreadMode.MAIN, so every branch may
        // touch views and show dialogs directly. The chain compares event.eventType against one
        // constant after another, and at most one branch runs per event.
        Logs.d(TAG, "eventOccured: " + event.toString());

        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_BACKGROUND) {
            // Background and foreground transitions are forwarded to base-class hooks. Returning
            // to the foreground also redraws from the cache and backs out if the BLE link dropped
            // in the meantime.
            enterInBackground();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND) {
            enterInForeground();
            settingsElementsValue();
            if (!this.dashcamDevice.get().isBLELinkConnected()) {
                onBackPressed();
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_FORMAT_COMPLETE) {
            // After a successful format, the device's file list is rediscovered so other screens
            // see the now-empty card.
            this.showCompleteMessage(getResources().getString(R.string.sd_card_formatted_settingsviewcontroller));
            this.dashcamDevice.get().getRcFile().discoverFiles();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_FORMAT_FAILS) {
            this.showErrorMessage(getResources().getString(R.string.fail_to_format_sd_card_settingsviewcontroller));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_SENSOR_FORMAT_SET_COMPLETE) {
            // Each *_SET_COMPLETE branch redraws before showing its confirmation, so the
            // confirmation appears over up-to-date values.
            settingsElementsValue();
            this.showCompleteMessage(getResources().getString(R.string.sensor_configuration_changed_new_configuration));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_CRASH_SENSOR_SET_COMPLETE) {
            settingsElementsValue();
            // After a crash-sensor change the sensor is disarmed, then the message is chosen from
            // crashLevel. parseInt requires a decimal string: "0" gives the disabled text, any
            // other integer the enabled text, and a non-numeric value throws
            // NumberFormatException.
            this.dashcamDevice.get().getRcSensor().send_DISARMCrashSensor();
            if (Integer.parseInt(this.dashcamDevice.get().getRcPref().crashLevel) != 0) {
                this.showCompleteMessage(getResources().getString(R.string.crash_sensor_enabled_new_configuration));
            } else {
                this.showCompleteMessage(getResources().getString(R.string.crash_sensor_disabled));
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_SHOCK_SENSOR_SET_COMPLETE) {
            settingsElementsValue();
            // Same rule as the crash sensor: shockLevel "0" reports park mode disabled, and any
            // other integer such as "1" reports it enabled.
            if (Integer.parseInt(this.dashcamDevice.get().getRcPref().shockLevel) != 0) {
                this.showCompleteMessage(getResources().getString(R.string.park_mode_enabled_2));
            } else {
                this.showCompleteMessage(getResources().getString(R.string.park_mode_disabled));
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS) {
            this.showErrorMessage(getResources().getString(R.string.fail_to_retrieve_dashcam_configuration_settingsviewcontroller_1));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS_V5) {
            // The V5 failure is shown only when firmware info is known and its text has no '5'
            // character anywhere. A firmware string containing "5.00", or unknown firmware, gets
            // no error.
            if (this.dashcamDevice.get().getRcDFU().getCurrentFirmware()!= null && !this.dashcamDevice.get().getRcDFU().getCurrentFirmware().toString().contains("5")) {
                this.showErrorMessage(getResources().getString(R.string.fail_to_retrieve_dashcam_configuration_settingsviewcontroller_1));
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE) {
            settingsElementsValue();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS) {
            this.showErrorMessage(getResources().getString(R.string.fail_to_retrieve_dashcam_configuration_settingsviewcontroller_1) + "\n" + getResources().getString(R.string.please_try_again));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE) {
            this.showCompleteMessage(getResources().getString(R.string.dashcam_configuration_updated));
            settingsElementsValue();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_FAILS) {
            // The wait message is hidden with no follow-up, then the error's completion handler
            // backs out of the screen.
            this.hideWaitMessage(null);
            this.showErrorMessage(getResources().getString(R.string.fail_to_retrive_sd_card_configuration), new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object argument) {
                    onBackPressed();
                }
            });
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE) {
            settingsElementsValue();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_INFO_GET_COMPLETE) {
            settingsElementsValue();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_CH_SET_FAILS) {
            this.showErrorMessage(getResources().getString(R.string.fail_to_configure_wifi_channel));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_CH_SET_COMPLETE) {
            settingsElementsValue();
            this.showCompleteMessage(getResources().getString(R.string.wifi_channel_changed));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_ALL_GET_COMPLETE) {
            // The all-preferences reply ends the loading phase that onResume started. The
            // per-value redraw comes from the separate PREF_GET_COMPLETE and
            // DCF_PARAM_GET_COMPLETE events.
            this.hideWaitMessage(null);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_ALL_GET_FAILS) {
            // The error is shown from the hide callback, so it appears only after the wait message
            // is gone, and dismissing the error backs out of the screen.
            this.hideWaitMessage(new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object argument) {
                    showErrorMessage(getResources().getString(R.string.fail_to_retrive_sd_card_configuration), new CompletationHandler() {
                        @Override
                        public void onTaskCompleted(Object argument) {
                            onBackPressed();
                        }
                    });
                }
            });

        } else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED) {
            // event.data is cast to the peripheral type, so the payload of this event must be a
            // BleDashcamPeripheral. Only a disconnect of the peripheral this screen manages,
            // matched with equals, triggers the error and the move to the paired-dashcams screen.
            BleDashcamPeripheral p = (BleDashcamPeripheral) event.data;
            if (this.bleDashcamPeripheral.get().equals(p)) {
                this.showErrorMessage(getString(R.string.dashcam_disconnected_settingsviewcontroller_1),
                        new CompletationHandler() {
                            @Override
                            public void onTaskCompleted(Object argument) {
                                gotoPairedDashcamsViewController();
                            }
                        });
            }
        }
    }

    protected void settingsElementsValue() {
        // GPS SETTINGS
        sStampGPSInfo.setOnCheckedChangeListener(null);
        sStampTimeInfo.setOnCheckedChangeListener(null);
        sStampSpeedInfo.setOnCheckedChangeListener(null);
        sParkShock.setOnCheckedChangeListener(null);
        sCrashSensor.setOnCheckedChangeListener(null);
        sContinuousRecording.setOnCheckedChangeListener(null);

        // Each switch is checked only when its cached string is exactly "1". Any other value,
        // including "2" or "0", leaves it unchecked. These fields are dereferenced without null
        // checks, so the preferences must be loaded before this runs.
        if (this.dashcamDevice.get().getRcPref().doGPSBlend.equals("1")) {
            sStampGPSInfo.setChecked(true);
        } else {
            sStampGPSInfo.setChecked(false);
        }

        // STAMP TIME SETTINGS
        if (this.dashcamDevice.get().getRcPref().doTimestampBlend.equals("1")) {
            sStampTimeInfo.setChecked(true);
        } else {
            sStampTimeInfo.setChecked(false);
        }

        // GPS SPEED SETTINGS
        if (this.dashcamDevice.get().getRcPref().doSpeedBlend.equals("1")) {
            sStampSpeedInfo.setChecked(true);
        } else {
            sStampSpeedInfo.setChecked(false);
        }

        // PARK SHOCK SETTINGS
        if (this.dashcamDevice.get().getRcPref().shockLevel.equals("1")) {
            // Park shock and crash sensor follow the same exact-"1" rule, even though eventOccured
            // treats any non-zero level as enabled.
            sParkShock.setChecked(true);
        } else {
            sParkShock.setChecked(false);
        }

        // CRASH SENSOR SETTINGS
        if (this.dashcamDevice.get().getRcPref().crashLevel.equals("1")) {
            sCrashSensor.setChecked(true);
        } else {
            sCrashSensor.setChecked(false);
        }

        // The continuous recording switch is redrawn only when the firmware is known and its text
        // lacks the 5.00 label. Otherwise the switch keeps whatever state it already
        // had. This test matches the 5.00 label check used in changeSwitchValue and
        // showOptions_VideoRecordingDuration.
        if (this.dashcamDevice.get().getRcDFU().getCurrentFirmware()!= null && !this.dashcamDevice.get().getRcDFU().getCurrentFirmware().toString().contains("FordDashcam 5.00")) {
            // CONTINUOUS RECORDING SETTINGS
            if (this.dashcamDevice.get().getRcPref().continuousRecording != null && this.dashcamDevice.get().getRcPref().continuousRecording.equals("1")) {
                // continuousRecording is null-checked because a missing value is possible here. A
                // null value or anything other than "1" leaves the switch off.
                sContinuousRecording.setChecked(true);
            } else {
                sContinuousRecording.setChecked(false);
            }
        }
        // SD CARD SETTINGS
        if (this.dashcamDevice.get().getRcPref().recordInLoop.equals("0")) {
            // recordInLoop "0" shows the stop-recording label. Any other value, not just "1",
            // shows the overwrite label.
            tvSdCardSettingsType.setText(getResources().getString(R.string.stop_recording_settingsviewcontroller));
        } else {
            tvSdCardSettingsType.setText(getResources().getString(R.string.overwrite_oldest_files_when_card_is_full_1));
        }

        // EVENT RECORD TIME
        if (this.dashcamDevice.get().getRcPref().eventRecDuration.equals("60")) {
            // The event label depends on two fields: eventRecDuration "60", "180" or "300" and
            // videoCache "1" or "0". For example, "180" with "0" shows the three-minutes-after
            // text. Any other combination leaves the label unchanged.
            if (this.dashcamDevice.get().getRcPref().videoCache.equals("1")) {
                tvEventRecordTimeType.setText(getResources().getString(R.string.one_m_before_1m_after_event));
            }
            if (this.dashcamDevice.get().getRcPref().videoCache.equals("0")) {
                tvEventRecordTimeType.setText(getResources().getString(R.string.one_m_after_event));
            }
        }

        if (this.dashcamDevice.get().getRcPref().eventRecDuration.equals("180")) {
            if (this.dashcamDevice.get().getRcPref().videoCache.equals("1")) {
                tvEventRecordTimeType.setText(getResources().getString(R.string.one_m_before_3m_after_event));
            }
            if (this.dashcamDevice.get().getRcPref().videoCache.equals("0")) {
                tvEventRecordTimeType.setText(getResources().getString(R.string.three_m_after_event));
            }
        }

        if (this.dashcamDevice.get().getRcPref().eventRecDuration.equals("300")) {
            if (this.dashcamDevice.get().getRcPref().videoCache.equals("1")) {
                tvEventRecordTimeType.setText(getResources().getString(R.string.one_m_before_5m_after_event));
            }
            if (this.dashcamDevice.get().getRcPref().videoCache.equals("0")) {
                tvEventRecordTimeType.setText(getResources().getString(R.string.five_m_after_event));
            }
        }
        // VIDEO RECORDING TIME
        if (this.dashcamDevice.get().getRcPref().videoRecDuration.equals("60")) {
            // 60, 180 and 300 are shown on any firmware. The "600" label is shown only when the
            // firmware is known and lacks the 5.00 label. Otherwise a cached "600" leaves the old
            // text in place.
            tvVideoRecordingTimeType.setText(getResources().getString(R.string.one_minute_settingsviewcontroller));
        } else if (this.dashcamDevice.get().getRcPref().videoRecDuration.equals("180")) {
            tvVideoRecordingTimeType.setText(getResources().getString(R.string.three_minutes_settingsviewcontroller));
        } else if (this.dashcamDevice.get().getRcPref().videoRecDuration.equals("300")) {
            tvVideoRecordingTimeType.setText(getResources().getString(R.string.five_minutes_settingsviewcontroller));
        }
        else if (this.dashcamDevice.get().getRcDFU().getCurrentFirmware()!= null && !this.dashcamDevice.get().getRcDFU().getCurrentFirmware().toString().contains("FordDashcam 5.00") && this.dashcamDevice.get().getRcPref().videoRecDuration.equals("600")) {
            tvVideoRecordingTimeType.setText(getResources().getString(R.string.ten_minutes_settingsviewcontroller));
        }

        // VIDEO CONFIG
        if (this.dashcamDevice.get().getRcPref().imageSensorFormat.equals("0")) {
            // Sensor format "0", "1" and "2" map to three fixed labels. Other values leave the
            // label as it was.
            tvVideoConfigType.setText(getResources().getString(R.string.no_hdr_30fps));
        } else if (this.dashcamDevice.get().getRcPref().imageSensorFormat.equals("1")) {
            tvVideoConfigType.setText(getResources().getString(R.string.no_hdr_60fps));
        } else if (this.dashcamDevice.get().getRcPref().imageSensorFormat.equals("2")) {
            tvVideoConfigType.setText(getResources().getString(R.string.hdr_30fps));
        }

        // WIFI CHANNEL
        if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("0")) {
            // Channel strings "0" through "13" map to the 2.4 GHz labels and "36" to the single 5
            // GHz label. Any other string leaves the label unchanged.
            tvWifiChannelType.setText(getResources().getString(R.string.automatic_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("1")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_1_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("2")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_2_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("3")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_3_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("4")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_4_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("5")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_5_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("6")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_6_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("7")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_7_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("8")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_8_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("9")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_9_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("10")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_10_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("11")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_11_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("12")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_12_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("13")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_13_2_4g));
        } else if (this.dashcamDevice.get().getRcPref().wifiChannel.equals("36")) {
            tvWifiChannelType.setText(getResources().getString(R.string.channel_36_5g));
        }

        // Listeners are reattached only after every value is set, so later user toggles go through
        // changeSwitchValue again.
        sStampGPSInfo.setOnCheckedChangeListener(sStampGPSInfoListener);
        sStampTimeInfo.setOnCheckedChangeListener(sStampTimeInfoListener);
        sStampSpeedInfo.setOnCheckedChangeListener(sStampSpeedInfoListener);
        sParkShock.setOnCheckedChangeListener(sParkShockListener);
        sCrashSensor.setOnCheckedChangeListener(sCrashSensorListener);
        sContinuousRecording.setOnCheckedChangeListener(sContinuousRecordingListener);
    }

    // ================================================================================================
    //
    //                                   O P T I O N S  L O G I C
    //
    // ================================================================================================


    // SD CARD SETTINGS
    protected void showOptions_RecordInLoop(CompletationHandler completationHandler) {
        // Item order must match the switch below: index 0 stores "0" (stop) and index 1 stores "1"
        // (overwrite).
        final String l0 = getResources().getString(R.string.stop_recording_settingsviewcontroller);
        final String l1 = getResources().getString(R.string.overwrite_oldest_files_when_card_is_full_1);

        // When a dialog is already showing, this method does nothing, and the completion handler
        // is not called on that path.
        if (alertDialog != null && !alertDialog.isShowing()) {

            int checkedItem = 0;
            TextView tvTitle = new TextView(this);
            tvTitle.setTextSize(20);
            tvTitle.setText(getResources().getString(R.string.sd_card_settings_settingsviewcontroller));
            tvTitle.setGravity(Gravity.CENTER);

            // Preselection defaults to index 0, so an unrecognised value such as "2" opens with
            // the stop option marked.
            if (this.dashcamDevice.get().getRcPref().recordInLoop.equals("0")) {
                checkedItem = 0;
            } else if (this.dashcamDevice.get().getRcPref().recordInLoop.equals("1")) {
                checkedItem = 1;
            }

            CharSequence c[] = new CharSequence[]{l0, l1};
            // The value is snapshotted before the dialog opens, because selecting an item writes
            // straight into the shared cache.
            final String oldRecordInLoop = this.dashcamDevice.get().getRcPref().recordInLoop;

            // Cancelable is false, so back presses and outside taps cannot close the dialog while
            // the cache holds an unconfirmed choice. Only the two buttons end it.
            alertDialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setCustomTitle(tvTitle)
                    .setSingleChoiceItems(c, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The pick goes into the cache at once but is not sent. Sending waits
                            // for the OK button.
                            switch (which) {
                                case 0:
                                    dashcamDevice.get().getRcPref().recordInLoop = "0";
                                    break;
                                case 1:
                                    dashcamDevice.get().getRcPref().recordInLoop = "1";
                                    break;
                            }
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button carries the cancel label and puts the snapshot
                            // back, so the cache matches the device again.
                            dashcamDevice.get().getRcPref().recordInLoop = oldRecordInLoop;
                            dialog.dismiss();

                            if (completationHandler != null) {
                                completationHandler.onTaskCompleted(null);
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button carries the OK label. It sends the cached value,
                            // then redraws, so the label shows the choice before any device reply
                            // arrives.
                            dashcamDevice.get().getRcPref().send_SET_RecordInLoop();
                            settingsElementsValue();
                            dialog.dismiss();

                            if (completationHandler != null) {
                                completationHandler.onTaskCompleted(null);
                            }
                        }
                    })
                    .show();
        }
    }

    // EVENT RECORD TIME
    protected void showOptions_EventRecordingDuration(CompletationHandler completationHandler) {
        // Six options cover three durations, each with and without the one-minute pre-event cache.
        // Even indexes set videoCache "1" and odd indexes set "0".
        final String l0 = getResources().getString(R.string.one_m_before_1m_after_event);
        final String l1 = getResources().getString(R.string.one_m_after_event);
        final String l2 = getResources().getString(R.string.one_m_before_3m_after_event);
        final String l3 = getResources().getString(R.string.three_m_after_event);
        final String l4 = getResources().getString(R.string.one_m_before_5m_after_event);
        final String l5 = getResources().getString(R.string.five_m_after_event);

        // Unlike the record-in-loop dialog, a busy dialog slot still calls the completion handler
        // with null, in the else branch.
        if (alertDialog != null && !alertDialog.isShowing()) {

            int checkedItem = 0;
            TextView tvTitle = new TextView(this);
            tvTitle.setTextSize(20);
            tvTitle.setText(getResources().getString(R.string.event_recording_duration) + "\n" + getResources().getString(R.string.please_choose_one_of_this_options_1));
            tvTitle.setGravity(Gravity.CENTER);

            // Preselection needs both fields. For example, eventRecDuration "300" with videoCache
            // "0" marks index 5. videoCache is dereferenced without a null check, so it must be
            // loaded whenever eventRecDuration is.
            if (this.dashcamDevice.get().getRcPref().eventRecDuration != null) {

                if (this.dashcamDevice.get().getRcPref().eventRecDuration.equals("60")) {
                    if (this.dashcamDevice.get().getRcPref().videoCache.equals("1")) {
                        checkedItem = 0;
                    } else {
                        checkedItem = 1;
                    }
                } else if (this.dashcamDevice.get().getRcPref().eventRecDuration.equals("180")) {
                    if (this.dashcamDevice.get().getRcPref().videoCache.equals("1")) {
                        checkedItem = 2;
                    } else {
                        checkedItem = 3;
                    }
                } else if (this.dashcamDevice.get().getRcPref().eventRecDuration.equals("300")) {
                    if (this.dashcamDevice.get().getRcPref().videoCache.equals("1")) {
                        checkedItem = 4;
                    } else {
                        checkedItem = 5;
                    }
                }
            }

            CharSequence c[] = new CharSequence[]{l0, l1, l2, l3, l4, l5};
            // Both fields are snapshotted because one choice changes both of them, and cancel has
            // to restore them as a pair.
            final String oldEventRecDuration = this.dashcamDevice.get().getRcPref().eventRecDuration;
            final String oldVideoCache = this.dashcamDevice.get().getRcPref().videoCache;

            tvTitle.setText(getResources().getString(R.string.event_recording_duration) + "\n" + getResources().getString(R.string.please_choose_one_of_this_options_1));
            tvTitle.setGravity(Gravity.CENTER);

            alertDialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setCustomTitle(tvTitle)
                    .setSingleChoiceItems(c, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index to value table: 0 → 60/1, 1 → 60/0, 2 → 180/1, 3 → 180/0, 4 →
                            // 300/1, 5 → 300/0. It must stay in step with the preselection above
                            // and the label logic in settingsElementsValue.
                            switch (which) {
                                case 0:
                                    dashcamDevice.get().getRcPref().eventRecDuration = "60";
                                    dashcamDevice.get().getRcPref().videoCache = "1";
                                    break;
                                case 1:
                                    dashcamDevice.get().getRcPref().eventRecDuration = "60";
                                    dashcamDevice.get().getRcPref().videoCache = "0";
                                    break;
                                case 2:
                                    dashcamDevice.get().getRcPref().eventRecDuration = "180";
                                    dashcamDevice.get().getRcPref().videoCache = "1";
                                    break;
                                case 3:
                                    dashcamDevice.get().getRcPref().eventRecDuration = "180";
                                    dashcamDevice.get().getRcPref().videoCache = "0";
                                    break;
                                case 4:
                                    dashcamDevice.get().getRcPref().eventRecDuration = "300";
                                    dashcamDevice.get().getRcPref().videoCache = "1";
                                    break;
                                case 5:
                                    dashcamDevice.get().getRcPref().eventRecDuration = "300";
                                    dashcamDevice.get().getRcPref().videoCache = "0";
                                    break;
                            }
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both cached fields go back to their pre-dialog values, so a
                            // cancelled dialog leaves no half-changed pair behind.
                            dashcamDevice.get().getRcPref().eventRecDuration = oldEventRecDuration;
                            dashcamDevice.get().getRcPref().videoCache = oldVideoCache;
                            dialog.dismiss();

                            if (completationHandler != null) {
                                completationHandler.onTaskCompleted(null);
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The duration and the cache flag go out as two separate SET commands,
                            // in this order, and each result arrives as its own event.
                            dashcamDevice.get().getRcPref().send_SET_EventRecDuration();
                            dashcamDevice.get().getRcPref().send_SET_VideoCache();
                            settingsElementsValue();
                            dialog.dismiss();

                            if (completationHandler != null) {
                                completationHandler.onTaskCompleted(null);
                            }
                        }
                    })
                    .show();
        } else {
            if (completationHandler != null) {
                completationHandler.onTaskCompleted(null);
            }
        }
    }

    // VIDEO RECORDING TIME
    protected void showOptions_VideoRecordingDuration(CompletationHandler completationHandler) {
        // The firmware text decides the option count. Known firmware without the 5.00 label gets
        // four options, including ten minutes. Unknown firmware or a 5.00 text gets three.
        DashcamFirmware firmware = this.dashcamDevice.get().getRcDFU().getCurrentFirmware();
        if (firmware!= null && !this.dashcamDevice.get().getRcDFU().getCurrentFirmware().toString().contains("FordDashcam 5.00")) {

            if (alertDialog != null && !alertDialog.isShowing()) {
                final String l0 = getResources().getString(R.string.one_minute_settingsviewcontroller);
                final String l1 = getResources().getString(R.string.three_minutes_settingsviewcontroller);
                final String l2 = getResources().getString(R.string.five_minutes_settingsviewcontroller);
                final String l3 = getResources().getString(R.string.ten_minutes_settingsviewcontroller);

                int checkedItem = 0;
                TextView tvTitle = new TextView(this);
                tvTitle.setTextSize(20);

                // The cached duration is parsed as an integer, so it must be a decimal string. For
                // example, "300" marks index 2, and a value outside 60/180/300/600 keeps index 0.
                if (this.dashcamDevice.get().getRcPref().videoRecDuration != null) {
                    // 1 min
                    if (Integer.parseInt(this.dashcamDevice.get().getRcPref().videoRecDuration) == 60) {
                        checkedItem = 0;
                    }
                    // 3 min
                    else if (Integer.parseInt(this.dashcamDevice.get().getRcPref().videoRecDuration) == 180) {
                        checkedItem = 1;
                    }
                    // 5 min
                    else if (Integer.parseInt(this.dashcamDevice.get().getRcPref().videoRecDuration) == 300) {
                        checkedItem = 2;
                    }// 10 min
                    else if (Integer.parseInt(this.dashcamDevice.get().getRcPref().videoRecDuration) == 600) {
                        checkedItem = 3;
                    }
                }

                CharSequence c[] = new CharSequence[]{l0, l1, l2, l3};
                // Snapshot for the cancel button, taken before any selection can change the cache.
                final String oldVideoRecDuration = this.dashcamDevice.get().getRcPref().videoRecDuration;

                tvTitle.setText(getResources().getString(R.string.video_recording_duration_settingsviewcontroller_1) + "\n" + getResources().getString(R.string.please_choose_one_of_this_options_1));
                tvTitle.setGravity(Gravity.CENTER);

                alertDialog = new AlertDialog.Builder(this).setCancelable(false)
                        .setCustomTitle(tvTitle)
                        .setSingleChoiceItems(c, checkedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        dashcamDevice.get().getRcPref().videoRecDuration = "60";
                                        break;
                                    case 1:
                                        dashcamDevice.get().getRcPref().videoRecDuration = "180";
                                        break;
                                    case 2:
                                        dashcamDevice.get().getRcPref().videoRecDuration = "300";
                                        break;
                                    case 3:
                                        // Index 3 writes "600", which settingsElementsValue
                                        // displays only under the same firmware condition that
                                        // enabled this four-item branch.
                                        dashcamDevice.get().getRcPref().videoRecDuration = "600";
                                        break;
                                }
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dashcamDevice.get().getRcPref().videoRecDuration = oldVideoRecDuration;
                                dialog.dismiss();

                                if (completationHandler != null) {
                                    completationHandler.onTaskCompleted(null);
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dashcamDevice.get().getRcPref().send_SET_VideoRecDuration();
                                settingsElementsValue();
                                dialog.dismiss();

                                if (completationHandler != null) {
                                    completationHandler.onTaskCompleted(null);
                                }
                            }
                        })
                        .show();
            } else {
                if (completationHandler != null) {
                    completationHandler.onTaskCompleted(null);
                }
            }
        } else {
            // The reduced list has no ten-minute entry. A cached "600" on this path matches no
            // branch, so the dialog opens with the one-minute item marked.
            if (alertDialog != null && !alertDialog.isShowing()) {
                final String l0 = getResources().getString(R.string.one_minute_settingsviewcontroller);
                final String l1 = getResources().getString(R.string.three_minutes_settingsviewcontroller);
                final String l2 = getResources().getString(R.string.five_minutes_settingsviewcontroller);

                int checkedItem = 0;
                TextView tvTitle = new TextView(this);
                tvTitle.setTextSize(20);

                // Same parsing rule as the four-item branch, limited to 60, 180 and 300.
                if (this.dashcamDevice.get().getRcPref().videoRecDuration != null) {
                    // 1 min
                    if (Integer.parseInt(this.dashcamDevice.get().getRcPref().videoRecDuration) == 60) {
                        checkedItem = 0;
                    }
                    // 3 min
                    else if (Integer.parseInt(this.dashcamDevice.get().getRcPref().videoRecDuration) == 180) {
                        checkedItem = 1;
                    }
                    // 5 min
                    else if (Integer.parseInt(this.dashcamDevice.get().getRcPref().videoRecDuration) == 300) {
                        checkedItem = 2;
                    }
                }

                CharSequence c[] = new CharSequence[]{l0, l1, l2};
                final String oldVideoRecDuration = this.dashcamDevice.get().getRcPref().videoRecDuration;

                tvTitle.setText(getResources().getString(R.string.video_recording_duration_settingsviewcontroller_1) + "\n" + getResources().getString(R.string.please_choose_one_of_this_options_1));
                tvTitle.setGravity(Gravity.CENTER);

                alertDialog = new AlertDialog.Builder(this).setCancelable(false)
                        .setCustomTitle(tvTitle)
                        .setSingleChoiceItems(c, checkedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        dashcamDevice.get().getRcPref().videoRecDuration = "60";
                                        break;
                                    case 1:
                                        dashcamDevice.get().getRcPref().videoRecDuration = "180";
                                        break;
                                    case 2:
                                        dashcamDevice.get().getRcPref().videoRecDuration = "300";
                                        break;
                                }
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dashcamDevice.get().getRcPref().videoRecDuration = oldVideoRecDuration;
                                dialog.dismiss();

                                if (completationHandler != null) {
                                    completationHandler.onTaskCompleted(null);
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK sends whichever duration the cache holds. If no item was
                                // tapped, that is the original value, sent unchanged.
                                dashcamDevice.get().getRcPref().send_SET_VideoRecDuration();
                                settingsElementsValue();
                                dialog.dismiss();

                                if (completationHandler != null) {
                                    completationHandler.onTaskCompleted(null);
                                }
                            }
                        })
                        .show();
            } else {
                if (completationHandler != null) {
                    completationHandler.onTaskCompleted(null);
                }
            }
        }
    }

    // VIDEO CONFIG
    protected void showOptions_SensorFormat(CompletationHandler completationHandler) {
        // Labels are in index order: format "0", "1" and "2" map to items 0, 1 and 2.
        final String l0 = getResources().getString(R.string.no_hdr_30fps);
        final String l1 = getResources().getString(R.string.no_hdr_60fps);
        final String l2 = getResources().getString(R.string.hdr_30fps);

        if (alertDialog != null && !alertDialog.isShowing()) {

            int checkedItem = 0;
            TextView tvTitle = new TextView(this);
            tvTitle.setTextSize(20);

            // A null format skips preselection, so item 0 is marked.
            if (this.dashcamDevice.get().getRcPref().imageSensorFormat != null) {

                if (this.dashcamDevice.get().getRcPref().imageSensorFormat.equals("0")) {
                    checkedItem = 0;
                } else if (this.dashcamDevice.get().getRcPref().imageSensorFormat.equals("1")) {
                    checkedItem = 1;
                } else if (this.dashcamDevice.get().getRcPref().imageSensorFormat.equals("2")) {
                    checkedItem = 2;
                }
            }

            CharSequence c[] = new CharSequence[]{l0, l1, l2};
            final String oldImageSensorFormat = this.dashcamDevice.get().getRcPref().imageSensorFormat;

            tvTitle.setText(getResources().getString(R.string.video_configuration_settingsviewcontroller_1) + "\n" + getResources().getString(R.string.please_choose_one_of_this_options_1));
            tvTitle.setGravity(Gravity.CENTER);

            // Same edit, restore and send pattern as the other option dialogs, with
            // imageSensorFormat as the only field touched.
            alertDialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setCustomTitle(tvTitle)
                    .setSingleChoiceItems(c, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    dashcamDevice.get().getRcPref().imageSensorFormat = "0";
                                    break;
                                case 1:
                                    dashcamDevice.get().getRcPref().imageSensorFormat = "1";
                                    break;
                                case 2:
                                    dashcamDevice.get().getRcPref().imageSensorFormat = "2";
                                    break;
                            }
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dashcamDevice.get().getRcPref().imageSensorFormat = oldImageSensorFormat;
                            dialog.dismiss();

                            if (completationHandler != null) {
                                completationHandler.onTaskCompleted(null);
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The device confirms with
                            // DASHCAM_EVT_PREF_SENSOR_FORMAT_SET_COMPLETE, which redraws again and
                            // shows the new-configuration message.
                            dashcamDevice.get().getRcPref().send_SET_SensorFormat();
                            settingsElementsValue();
                            dialog.dismiss();

                            if (completationHandler != null) {
                                completationHandler.onTaskCompleted(null);
                            }
                        }
                    })
                    .show();
        } else {
            if (completationHandler != null) {
                completationHandler.onTaskCompleted(null);
            }
        }
    }

    // WIFI CHANNEL
    protected void showOptions_WIFIChannel(CompletationHandler completationHandler) {
        // Fifteen labels: automatic, channels 1 to 13, and one 5 GHz channel. The array index
        // matches the channel number except for the last entry.
        final String l0 = getResources().getString(R.string.automatic_2_4g);
        final String l1 = getResources().getString(R.string.channel_1_2_4g);
        final String l2 = getResources().getString(R.string.channel_2_2_4g);
        final String l3 = getResources().getString(R.string.channel_3_2_4g);
        final String l4 = getResources().getString(R.string.channel_4_2_4g);
        final String l5 = getResources().getString(R.string.channel_5_2_4g);
        final String l6 = getResources().getString(R.string.channel_6_2_4g);
        final String l7 = getResources().getString(R.string.channel_7_2_4g);
        final String l8 = getResources().getString(R.string.channel_8_2_4g);
        final String l9 = getResources().getString(R.string.channel_9_2_4g);
        final String l10 = getResources().getString(R.string.channel_10_2_4g);
        final String l11 = getResources().getString(R.string.channel_11_2_4g);
        final String l12 = getResources().getString(R.string.channel_12_2_4g);
        final String l13 = getResources().getString(R.string.channel_13_2_4g);
        final String l14 = getResources().getString(R.string.channel_36_5g);

        if (alertDialog != null && !alertDialog.isShowing()) {
            TextView tvTitle = new TextView(this);
            tvTitle.setTextSize(20);

            int checkedItem = 0;

            // The null check is required because a switch on a null String throws
            // NullPointerException. Unknown strings fall through to index 0.
            if (this.dashcamDevice.get().getRcPref().wifiChannel != null) {

                switch (this.dashcamDevice.get().getRcPref().wifiChannel) {
                    case "0":
                        checkedItem = 0;
                        break;
                    case "1":
                        checkedItem = 1;
                        break;
                    case "2":
                        checkedItem = 2;
                        break;
                    case "3":
                        checkedItem = 3;
                        break;
                    case "4":
                        checkedItem = 4;
                        break;
                    case "5":
                        checkedItem = 5;
                        break;
                    case "6":
                        checkedItem = 6;
                        break;
                    case "7":
                        checkedItem = 7;
                        break;
                    case "8":
                        checkedItem = 8;
                        break;
                    case "9":
                        checkedItem = 9;
                        break;
                    case "10":
                        checkedItem = 10;
                        break;
                    case "11":
                        checkedItem = 11;
                        break;
                    case "12":
                        checkedItem = 12;
                        break;
                    case "13":
                        checkedItem = 13;
                        break;
                    case "36":
                        // Channel "36" is not at index 36. It sits at index 14, right after
                        // channel 13, and the selection switch below maps 14 back to "36".
                        checkedItem = 14;
                        break;
                }
            }

            CharSequence c[] = new CharSequence[]{l0, l1, l2, l3, l4, l5, l6, l7, l8, l9, l10, l11, l12, l13, l14};
            final String oldWifiChannel = this.dashcamDevice.get().getRcPref().wifiChannel;

            tvTitle.setText(getResources().getString(R.string.wifi_channel) + "\n" + getResources().getString(R.string.please_choose_one_of_this_options_1));
            tvTitle.setGravity(Gravity.CENTER);

            alertDialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setCustomTitle(tvTitle)
                    .setSingleChoiceItems(c, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    dashcamDevice.get().getRcPref().wifiChannel = "0";
                                    break;
                                case 1:
                                    dashcamDevice.get().getRcPref().wifiChannel = "1";
                                    break;
                                case 2:
                                    dashcamDevice.get().getRcPref().wifiChannel = "2";
                                    break;
                                case 3:
                                    dashcamDevice.get().getRcPref().wifiChannel = "3";
                                    break;
                                case 4:
                                    dashcamDevice.get().getRcPref().wifiChannel = "4";
                                    break;
                                case 5:
                                    dashcamDevice.get().getRcPref().wifiChannel = "5";
                                    break;
                                case 6:
                                    dashcamDevice.get().getRcPref().wifiChannel = "6";
                                    break;
                                case 7:
                                    dashcamDevice.get().getRcPref().wifiChannel = "7";
                                    break;
                                case 8:
                                    dashcamDevice.get().getRcPref().wifiChannel = "8";
                                    break;
                                case 9:
                                    dashcamDevice.get().getRcPref().wifiChannel = "9";
                                    break;
                                case 10:
                                    dashcamDevice.get().getRcPref().wifiChannel = "10";
                                    break;
                                case 11:
                                    dashcamDevice.get().getRcPref().wifiChannel = "11";
                                    break;
                                case 12:
                                    dashcamDevice.get().getRcPref().wifiChannel = "12";
                                    break;
                                case 13:
                                    dashcamDevice.get().getRcPref().wifiChannel = "13";
                                    break;
                                case 14:
                                    dashcamDevice.get().getRcPref().wifiChannel = "36";
                                    break;
                            }
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dashcamDevice.get().getRcPref().wifiChannel = oldWifiChannel;
                            dialog.dismiss();

                            if (completationHandler != null) {
                                completationHandler.onTaskCompleted(null);
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK sends the cached channel, redraws and runs the handler. The
                            // device's reply arrives later as
                            // DASHCAM_EVT_PREF_WIFI_CH_SET_COMPLETE or _FAILS.
                            dashcamDevice.get().getRcPref().send_SET_WIFIChannel();
                            settingsElementsValue();
                            dialog.dismiss();

                            if (completationHandler != null) {
                                completationHandler.onTaskCompleted(null);
                            }
                            // The logged value is the cached channel string right after sending,
                            // not a value confirmed by the device.
                            Logs.v(TAG, dashcamDevice.get().getRcPref().wifiChannel);
                        }
                    })
                    .show();
        } else {
            if (completationHandler != null) {
                completationHandler.onTaskCompleted(null);
            }
        }
    }

    // SD CARD FORMAT
    protected void executeOptions_CardFormat(CompletationHandler completationHandler) {

        // Formatting is offered in two cases: the card status reports true, or the card error
        // description is the file-system error. Any other error shows a card-not-found message
        // instead.
        if (alertDialog != null && !alertDialog.isShowing()) {
            // A card whose status is true gets the plain format confirmation text.
            if (this.dashcamDevice.get().getRcCard().getDcfInfo_CardStatus()) {
                TextView tvMessage = new TextView(this);
                TextView tvTitle = new TextView(this);
                tvTitle.setTextSize(20);
                tvTitle.setText(getResources().getString(R.string.notification_baseviewcontroller));
                tvTitle.setGravity(Gravity.CENTER);
                tvMessage.setText(getResources().getString(R.string.format_sd_card_settingsviewcontroller_1));
                tvMessage.setGravity(Gravity.CENTER);

                alertDialog = new AlertDialog.Builder(this).setCancelable(false)
                        .setCustomTitle(tvTitle)
                        .setView(tvMessage)
                        .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (completationHandler != null) {
                                    completationHandler.onTaskCompleted(null);
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.format_baseviewcontroller), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The format button dismisses the dialog and sends the request
                                // without calling the completion handler. The outcome arrives as
                                // DASHCAM_EVT_DCF_CARD_FORMAT_COMPLETE or _FAILS in eventOccured.
                                dashcamDevice.get().getRcCard().send_REQ_CardFormat();
                            }
                        })
                        .show();

            } else {
                // Check the type of card error
                if (this.dashcamDevice.get().getRcCard().getCardErrorDescription().equals("error.rc_dcf.fs")) {
                    // File system error: offer to format the card
                    TextView tvMessage = new TextView(this);
                    TextView tvTitle = new TextView(this);
                    tvTitle.setTextSize(20);
                    tvTitle.setText(getResources().getString(R.string.notification_baseviewcontroller));
                    tvTitle.setGravity(Gravity.CENTER);
                    // The file-system error case uses a stronger message that warns all files on
                    // the card will be lost.
                    tvMessage.setText(getResources().getString(R.string.are_you_sure_you_want_to_format_the_sd_card) + "\n" + getResources().getString(R.string.all_the_files_from_card_will_be_lost));
                    tvMessage.setGravity(Gravity.CENTER);

                    alertDialog = new AlertDialog.Builder(this).setCancelable(false)
                            .setCustomTitle(tvTitle)
                            .setView(tvMessage)
                            .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    if (completationHandler != null) {
                                        completationHandler.onTaskCompleted(null);
                                    }
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.format_baseviewcontroller), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    dashcamDevice.get().getRcCard().send_REQ_CardFormat();
                                }
                            })
                            .show();
                } else { // Any other card error is reported as card not found
                    this.showErrorMessage(getResources().getString(R.string.sd_card_not_found_settingsviewcontroller));
                }
            }
        } else {
            // A busy dialog slot makes no request and returns null to the handler.
            if (completationHandler != null) {
                completationHandler.onTaskCompleted(null);
            }
        }
    }

    // Change Switch Value
    protected void changeSwitchValue(int s, Boolean isChecked) {
        String value;
        // A checked switch becomes "1" and an unchecked one "0", the same strings
        // settingsElementsValue compares against.
        if (isChecked) {
            value = "1";
        } else {
            value =  "0";
        }
        // Each case writes the cache field, sends its SET command and redraws. For example,
        // turning park shock on sets shockLevel "1" and calls send_SET_ShockLevel. The redraw runs
        // with listeners detached, so it does not re-enter this method.
        switch (s) {
            case 0:
                this.dashcamDevice.get().getRcPref().doGPSBlend = value;
                this.dashcamDevice.get().getRcPref().send_SET_DoGPSBlend();
                settingsElementsValue();
                break;
            case 1:
                this.dashcamDevice.get().getRcPref().doTimestampBlend = value;
                this.dashcamDevice.get().getRcPref().send_SET_DoTimestampBled();
                settingsElementsValue();
                break;
            case 2:
                this.dashcamDevice.get().getRcPref().doSpeedBlend = value;
                this.dashcamDevice.get().getRcPref().send_SET_DoSpeedBlend();
                settingsElementsValue();
                break;
            case 3:
                this.dashcamDevice.get().getRcPref().shockLevel = value;
                this.dashcamDevice.get().getRcPref().send_SET_ShockLevel();
                settingsElementsValue();
                break;
            case 4:
                this.dashcamDevice.get().getRcPref().crashLevel = value;
                this.dashcamDevice.get().getRcPref().send_SET_CrashLevel();
                settingsElementsValue();
                break;
            case 5:
                // Continuous recording is only accepted when the firmware is known and its text
                // lacks the 5.00 label. A null firmware takes the else branch. On the accepted
                // path the value is cached and sent to the device, as in cases 0 to 4.
                if (this.dashcamDevice.get().getRcDFU().getCurrentFirmware()!= null && !this.dashcamDevice.get().getRcDFU().getCurrentFirmware().toString().contains("FordDashcam 5.00")) {
                    this.dashcamDevice.get().getRcPref().continuousRecording = value;
                    this.dashcamDevice.get().getRcPref().send_SET_ContinuousRecording();
                    settingsElementsValue();
                } else {
                    // On this branch the switch is forced off while its listener is still
                    // attached, so the call can fire this method again with false before the
                    // upgrade prompt is shown.
                    sContinuousRecording.setChecked(false);
                    // The upgrade prompt's completion handler opens the firmware upgrade screen.
                    showUpgradeMessage(getStringResources(R.string.firmware_update_needed_for_this_function), new CompletationHandler() {
                        @Override
                        public void onTaskCompleted(Object argument) {
                            gotoFirmwareUpgradeViewController();
                        }
                    });

                }
                break;
        }
    }

    protected void showNotificationSettingsUpdated() {
        // The Handler is bound to the calling thread's Looper, so the notification runs on that
        // thread 300 ms later. When called from the main thread, it appears after any dialog
        // dismissal already in progress.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCompleteNotification(getResources().getString(R.string.dashcam_configuration_updated));
            }
        }, 300);
    }

    // Firmware Upgrade
    protected void executeOptions_FirmwareUpgrade() {
        // Firmware update has no dialog here and goes straight to the upgrade screen.
        gotoFirmwareUpgradeViewController();
    }

    // About
    protected void executeOptions_About() {
        // Navigates to the About screen with no device interaction.
        gotoAboutViewController();
    }
}
