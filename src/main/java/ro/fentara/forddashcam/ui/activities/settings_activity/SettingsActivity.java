/*
 * Settings screen that shows a connected dashcam's cached preferences as switches and labels and
 * sends the user's changes back through the device's preference, card and firmware-info channels.
 * Once the service is bound, or on a later resume while bound, it cancels pending preference
 * requests, asks for all preferences plus firmware info and shows a wait message. The EventBus
 * handler joins those two replies through getFirmware and getAll, and only then calls
 * settingsElementsValue to redraw. Switch toggles go through changeSwitchValue. Each option row
 * opens a single-choice dialog that edits the cached preference fields in place, restores a
 * snapshot on Cancel and sends a SET request on OK. Confirmation and failure events then redraw
 * the view or show messages, and disconnects lead back to the paired-dashcam list.
 */
package ro.fentara.forddashcam.ui.activities.settings_activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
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
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFirmware;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;

public class SettingsActivity extends BaseActivity
{
    //region <<< LOGS >>>
    private static final String TAG = "SettingsActivity";
    /**
     * Gates the lifecycle and event logs that are written as if (D); the preference dumps in
     * onServiceBinded, the System.out.println traces and the Log.d call run whether or not it is
     * set.
     */
    private static final boolean D = true;
    //endregion

    //region <<< boolean flags >>>

    static boolean returnFromDFU = false;

    /**
     * These two flags record which replies to the reload have arrived: getFirmware for the
     * firmware info and getAll for the full preference set. The success path redraws the screen
     * and hides the wait message only when both are true, and then clears both. onResume and
     * onServiceBinded clear them before each new pair of requests, so a reply left over from an
     * earlier cycle cannot complete a new one.
     */
    boolean getFirmware = false;
    boolean getAll = false;

    //endregion

    // Language that was active when the screen was created
    String language_id;

    //region <<< GUI components >>>
    private Switch sStampGPSInfo;
    /**
     * The switches are filled only by settingsElementsValue, and user taps on them reach
     * changeSwitchValue through the listener fields below.
     */
    private Switch sStampTimeInfo;
    private Switch sStampSpeedInfo;
    private Switch sParkShock;
    private Switch sCrashSensor;
    private Switch sContinuousRecording;
    private TextView tvSdCardSettingsType;
    private TextView tvEventRecordTimeType;
    private TextView tvVideoRecordingTimeType;
    private TextView tvVideoConfigType;
    private TextView tvWifiChannelType;
    private TextView tvFirmwareUpdateType;
    private RelativeLayout rlSdCardSettings;
    private RelativeLayout rlEventRecordTime;
    private RelativeLayout rlVideoRecordingTime;
    private RelativeLayout rlVideoConfig;
    private RelativeLayout rlWifiChannel;
    private RelativeLayout rlFormatSdCard;
    private RelativeLayout rlFirmwareUpdate;
    private RelativeLayout rlAbout;
    /**
     * Holds the most recent option dialog. onCreate sets it to an empty, unshown dialog, so the
     * null and isShowing guards in the option methods let the first dialog open. Each option
     * method then replaces it with the dialog it builds, and isShowing keeps a second dialog from
     * opening over the first.
     */
    private AlertDialog alertDialog;
    private RelativeLayout rlGPS;
    //endregion

    //region <<< listeners >>>
    private CompoundButton.OnCheckedChangeListener sStampGPSInfoListener =
            new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // The six listeners differ only in the fixed index they pass to
                    // changeSwitchValue: 0 GPS stamp, 1 time stamp, 2 speed stamp, 3 park shock, 4
                    // crash sensor, 5 continuous recording. They are kept in fields so
                    // settingsElementsValue can detach and reattach the same instances around its
                    // programmatic setChecked calls.
                    changeSwitchValue(0, isChecked);
                }
            };

    private CompoundButton.OnCheckedChangeListener sStampTimeInfoListener =
            new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    changeSwitchValue(1, isChecked);
                }
            };

    private CompoundButton.OnCheckedChangeListener sStampSpeedInfoListener =
            new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    changeSwitchValue(2, isChecked);
                }
            };

    private CompoundButton.OnCheckedChangeListener sParkShockListener =
            new CompoundButton.OnCheckedChangeListener()
            {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    changeSwitchValue(3, isChecked);
                }
            };

    private CompoundButton.OnCheckedChangeListener sCrashSensorListener =
            new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    changeSwitchValue(4, isChecked);
                }
            };

    private CompoundButton.OnCheckedChangeListener sContinuousRecordingListener =
            new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    changeSwitchValue(5, isChecked);
                }
            };
    //endregion

    //region < onCreate() >
  @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Only builds the view and wires the listeners; no device value is read here. The values
        // are filled in later by settingsElementsValue, either after the reload replies arrive or
        // straight away on a return with returnFromDFU set.
        super.onCreate(savedInstanceState);

        if (D) Logs.v(TAG, "+++ ON CREATE +++");

        // onStart compares the current app language with this snapshot to find out whether the
        // language changed while the screen was not visible.
        language_id = Language.getInstance().appLanguage();


//General
    setContentView(R.layout.activity_settings);

        // The dialog is built but never shown, which is what lets the guards in the option methods
        // pass on first use.
        alertDialog = new AlertDialog.Builder(this).create();

        //Switches
        sStampGPSInfo = (Switch) findViewById(R.id.sStampGPSInfo);
        sStampTimeInfo = (Switch) findViewById(R.id.sStampTimeInfo);
        sStampSpeedInfo = (Switch) findViewById(R.id.sStampSpeedInfo);
        sParkShock = (Switch) findViewById(R.id.sParkShock);
        sCrashSensor = (Switch) findViewById(R.id.sCrashSensor);
        sContinuousRecording = (Switch) findViewById(R.id.sContinuousRecording);

        //Option values
        tvSdCardSettingsType = (TextView) findViewById(R.id.tvSdCardSettingsType);
        tvEventRecordTimeType = (TextView) findViewById(R.id.tvEventRecordTimeType);
        tvVideoRecordingTimeType = (TextView) findViewById(R.id.tvVideoRecordingTimeType);
        tvVideoConfigType = (TextView) findViewById(R.id.tvVideoConfigType);
        tvWifiChannelType = (TextView) findViewById(R.id.tvWifiChannelType);
        tvFirmwareUpdateType = (TextView) findViewById(R.id.tvFirmwareUpdateType);


        rlSdCardSettings = (RelativeLayout) findViewById(R.id.rlSdCardSettings);
        rlEventRecordTime = (RelativeLayout) findViewById(R.id.rlEventRecordTime);
        rlVideoRecordingTime = (RelativeLayout) findViewById(R.id.rlVideoRecordingTime);
        rlVideoConfig = (RelativeLayout) findViewById(R.id.rlVideoConfig);
        rlWifiChannel = (RelativeLayout) findViewById(R.id.rlWifiChannel);
        rlFormatSdCard = (RelativeLayout) findViewById(R.id.rlFormatSdCard);
        rlFirmwareUpdate = (RelativeLayout) findViewById(R.id.rlFirmwareUpdate);
        rlAbout = (RelativeLayout) findViewById(R.id.rlAbout);
        rlGPS = (RelativeLayout) findViewById(R.id.rlGPS);
        // The GPS row stays hidden, so its click handler further down cannot be reached from the
        // layout while it is GONE.
        rlGPS.setVisibility(View.GONE);



        //Switches
        sStampGPSInfo.setOnCheckedChangeListener(sStampGPSInfoListener);
        // These listeners are attached once here; settingsElementsValue later removes and restores
        // these same field instances.
        sStampTimeInfo.setOnCheckedChangeListener(sStampTimeInfoListener);
        sStampSpeedInfo.setOnCheckedChangeListener(sStampSpeedInfoListener);
        sParkShock.setOnCheckedChangeListener(sParkShockListener);
        sCrashSensor.setOnCheckedChangeListener(sCrashSensorListener);
        sContinuousRecording.setOnCheckedChangeListener(sContinuousRecordingListener);

        //Options
        rlSdCardSettings.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Every option row uses the same pattern: it opens its dialog and passes a
                        // handler that stops the service through the binder, but only when the
                        // dialog reports a non-null result.
                        showOptions_RecordInLoop(
                                new CompletationHandler()
                                {
                                    @Override
                                    public void onTaskCompleted(Object arg)
                                    {
                                        // getBinder() is reached only for a non-null arg. The
                                        // dialog methods in this class report null on Cancel, on
                                        // OK and when another dialog is already showing.
                                        if (arg != null) getBinder().safeStopService();
                                    }

                                });


                    }
                });
        rlEventRecordTime.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showOptions_EventRecordingDuration(
                                new CompletationHandler()
                                {
                                    @Override
                                    public void onTaskCompleted(Object arg)
                                    {
                                        if (arg != null) getBinder().safeStopService();
                                    }
                                }
                        );
                    }
                });
        rlVideoRecordingTime.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showOptions_VideoRecordingDuration(
                                new CompletationHandler()
                                {
                                    @Override
                                    public void onTaskCompleted(Object arg)
                                    {
                                        if (arg != null) getBinder().safeStopService();
                                    }
                                }
                        );
                    }
                });
        rlVideoConfig.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showOptions_SensorFormat(
                                new CompletationHandler()
                                {
                                    @Override
                                    public void onTaskCompleted(Object arg)
                                    {
                                        if (arg != null) getBinder().safeStopService();
                                    }
                                }
                        );
                    }
                });

        rlWifiChannel.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showOptions_WIFIChannel(
                                new CompletationHandler()
                                {
                                    @Override
                                    public void onTaskCompleted(Object arg)
                                    {
                                        if (arg != null) getBinder().safeStopService();
                                    }
                                }
                        );
                    }
                });

        rlFormatSdCard.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                        // Formatting uses its own confirmation dialog. Its Format button sends the
                        // request, and the outcome comes back as DCF_CARD_FORMAT_COMPLETE or
                        // DCF_CARD_FORMAT_FAILS in eventOccured.
                        executeOptions_CardFormat(
                                new CompletationHandler()
                                {
                                    @Override
                                    public void onTaskCompleted(Object arg)
                                    {
                                        if (arg != null) getBinder().safeStopService();
                                    }
                                }
                        );
                    }
                });

        rlFirmwareUpdate.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The firmware upgrade row and the About row open other screens directly,
                        // with no dialog and no completion handler.
                        executeOptions_FirmwareUpgrade();
                    }
                });
        rlAbout.setOnClickListener(
                new View.OnClickListener()
                         {
                    @Override
                    public void onClick(View v)
                    {
                        executeOptions_About();
                    }

                });
        rlGPS.setOnClickListener(
                new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
            {
                gotoGPSTestViewController();
            }

        });

    } // End of onCreate() method.
  //endregion

  //region < onCreateView() >
  @Override
  protected void onCreateView(Bundle savedInstanceState){
  }
  //endregion

  //region < toolbarLogicImplementation() >
  @Override
  protected void toolbarLogicImplementation(int layoutId){

    // layoutId is ignored; the toolbar is shown with the settings title for any layout.
    this.showToolbar(true);

    this.setActivityTitle(getString(R.string.dashcam_settings));

  }
  //endregion

  //region < LIFE CYCLE >
  @Override
  public void onStart()
  {
    super.onStart();

    Language.getInstance().setLanguageAfterConfigChange(this);

    if (D) Logs.v(TAG, "++ ON START ++");

    // The branch runs only when the language now reported by Language differs from the snapshot.
    // Example: the snapshot is "en" and appLanguage is now "de". The screen navigates to the
    // paired-dashcam list, stores "de" as the snapshot, writes it back and switches this
    // activity's Resources to Locale("de").
    if (!language_id.equals(Language.getInstance().appLanguage())) {

        // The navigation is requested before the snapshot and the locale are updated; the lines
        // below still run in this activity after the call.
        gotoPairedDashcamsViewController();

        // Updating the snapshot keeps the next onStart from navigating again for the same change.
        language_id = Language.getInstance().appLanguage();

        // setAppLanguage receives the value just read from appLanguage, so the current language is
        // written back through the same singleton.
        Language.getInstance().setAppLanguage(language_id);

        Locale locale = new Locale(language_id);

        Resources resources = getResources();

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        Configuration configuration = resources.getConfiguration();

        // The locale is set on the existing Configuration and applied with the current display
        // metrics, which changes this activity's Resources object in place.
        configuration.locale = locale;

        resources.updateConfiguration(configuration,displayMetrics);

    }

  }

  @Override
  public synchronized void onResume()
  {
    super.onResume();

    if (D) Logs.v(TAG, "+ ON RESUME +");


      // Device work waits until binding has happened; before that, onServiceBinded performs the
      // same disconnect check and reload.
      if(isBound) {

          // A lost BLE link shows an error whose dismissal leads to the paired-dashcam list. There
          // is no return here, so the reload below is still issued.
          if(!dashcamDevice.get().isBLELinkConnected())
          {
              showErrorMessage(getResources().getString(R.string.dashcam_disconnected_settingsviewcontroller_1), new CompletationHandler() {
                  @Override
                  public void onTaskCompleted(Object arg) {
                      gotoPairedDashcamsViewController();

                  }

              });
          }


          // returnFromDFU is static, so it outlives this activity instance. When it is true, the
          // values already cached on the device object are reused and nothing is sent. It is
          // cleared right after either branch, so only one resume is affected.
          if(!returnFromDFU) {
              System.out.println("[DashcamRCPref] >> GET_ALL_from_onResume");
              // The join flags are reset and the earlier pending preference requests are cancelled
              // before GET_All and the firmware-info request go out together.
              getFirmware = false;
              getAll = false;
              dashcamDevice.get().getRcPref().cancelALL();
              dashcamDevice.get().getRcPref().send_GET_All();
              dashcamDevice.get().getRcDFU().send_GET_FirmwareInfo();
              // The success path hides this wait message only once both replies have arrived, and
              // some failure events also hide it. Its own completion handler leaves the screen
              // through onBackPressed.
              showWaitMessage(getResources().getString(R.string.please_wait_to_load_the_configurations), new CompletationHandler() {
                  @Override
                  public void onTaskCompleted(Object arg) {
                      onBackPressed();

                  }

              });
          }else
          {
              // On a return with returnFromDFU set, the view is redrawn at once from the cached
              // preference and firmware values.
              settingsElementsValue();
              System.out.println("settingsElementsValue22");
          }

          returnFromDFU = false;

      }

  }

  @Override
  public synchronized void onPause()
  {
    super.onPause();

    if (D) Logs.v(TAG, "- ON PAUSE -");
  }
  @Override
  public void onStop()
  {
    if (D) Logs.v(TAG, "-- ON STOP --");

    // Card and preference requests are cancelled on every stop with a device set, before super.onStop().
    if (dashcamDevice.get() != null) {
        dashcamDevice.get().getRcCard().cancelALL();
        dashcamDevice.get().getRcPref().cancelALL();
    }

    super.onStop();
  }
  @Override
  public void onDestroy()
  {
    if (D) Logs.v(TAG, "--- ON DESTROY ---");

    super.onDestroy();
  }
  //endregion

  //region < BINDING >
  @Override
  protected void onServiceBinded(DashCamBleService.DashCamBinder binder){

      // With no current device there is nothing to show, so the activity finishes. Every later
      // line dereferences dashcamDevice.get() without a check.
      if(dashcamDevice.get() == null)
      {
          this.finish();
          return;
      }

      this.setActivityPromt(dashcamDevice.get().getName());


      // These log the cached preference values as they stand at binding time, before the reload
      // replies arrive, and they are not gated by D.
      Logs.v(TAG,dashcamDevice.get().getRcPref().doGPSBlend + " doGPSBlend");
      Logs.v(TAG,dashcamDevice.get().getRcPref().doTimestampBlend + " doTimestampBlend");
      Logs.v(TAG,dashcamDevice.get().getRcPref().doSpeedBlend + " doSpeedBlend");
      Logs.v(TAG,dashcamDevice.get().getRcPref().shockLevel + " shockLevel");
      Logs.v(TAG,dashcamDevice.get().getRcPref().crashLevel + " crashLevel");
      Logs.v(TAG,dashcamDevice.get().getRcPref().recordInLoop + " recordInLoop");
      Logs.v(TAG,dashcamDevice.get().getRcPref().eventRecDuration + " eventRecDuration");
      Logs.v(TAG,dashcamDevice.get().getRcPref().videoRecDuration + " videoRecDuration");
      Logs.v(TAG,dashcamDevice.get().getRcPref().imageSensorFormat + " imageSensorFormat");
      Logs.v(TAG,dashcamDevice.get().getRcPref().wifiChannel + "  wifiChannel");
      Logs.v(TAG,dashcamDevice.get().getRcPref().continuousRecording + "  continuousRecording");

      // This is the same disconnect check as in onResume; the reload below is still sent after the
      // error is shown.
      if(!dashcamDevice.get().isBLELinkConnected())
      {
          showErrorMessage(getResources().getString(R.string.dashcam_disconnected_settingsviewcontroller_1), new CompletationHandler() {
              @Override
              public void onTaskCompleted(Object arg) {
                  gotoPairedDashcamsViewController();

              }

          });
      }


      // This is the same reload as in onResume. If onResume already sent one, cancelALL here drops
      // its pending preference requests and the join flags are reset before the new GET_All. The
      // firmware-info request on getRcDFU is not cancelled.
      if(!returnFromDFU) {
          System.out.println("[DashcamRCPref] >> GET_ALL_from_onServiceBinded");
          getFirmware = false;
          getAll = false;
          dashcamDevice.get().getRcPref().cancelALL();
          dashcamDevice.get().getRcPref().send_GET_All();
          dashcamDevice.get().getRcDFU().send_GET_FirmwareInfo();
          showWaitMessage(getResources().getString(R.string.please_wait_to_load_the_configurations), new CompletationHandler() {
              @Override
              public void onTaskCompleted(Object arg) {
                  onBackPressed();

              }

          });
      }

      // The flag is cleared here as well, so whichever of onResume or onServiceBinded handles a
      // DFU return consumes it.
      returnFromDFU = false;


  }

  @Override
  protected void onServiceUnbinded(){


  // This only logs; cached preference values, flags and open dialogs are left as they are.
  if(D) Logs.v(TAG,"onServiceUnbinded()");



  }
  //endregion

  //region < onConfigurationChanged() >
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // This runs only for configuration changes that the activity handles itself. The stored
    // language is reapplied first, the same as in onStart.
    Language.getInstance().setLanguageAfterConfigChange(this);

    if(D) Logs.v(TAG, "### onConfigurationChanged ###   newConfig= " + newConfig);
    // Checks the orientation of the screen
    int ori = newConfig.orientation;
    // Orientation is only logged here; the layout is not rebuilt.
    if (ori == Configuration.ORIENTATION_LANDSCAPE) {
      if(D) Logs.v(TAG, "orientation direction =  ORIENTATION_LANDSCAPE ");
    } else if (ori == Configuration.ORIENTATION_PORTRAIT){
      if(D) Logs.v(TAG, "orientation direction =  ORIENTATION_PORTRAIT ");
    }

    // This tells the service binder that a configuration change is in progress. getBinder() is
    // dereferenced without a null check, so the binder must exist when this callback fires.
    getBinder().setActivityIsChangingConfiguration(true);


  }
  //endregion


  //region < SAVE/RESTORE state >
  //This is called by the system if the activity gets destroyed while the activity is stopped or paused,
  //but there's a chance the activity will be re-created.
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // No extra state is saved. The device values are fetched again from the dashcam by the reload
    // in onResume or onServiceBinded rather than restored from the Bundle.
    super.onSaveInstanceState(outState);
  }
  //This is called if onSaveInstanceState() has been called, but the activity needed to be re-created,
  //the system calls this after onStart() with the saved instance - state.
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  //endregion

  //region < REQUEST/RESULT APP states >
  @Override
  public void onBackPressed()
  {
    // This keeps the default behaviour. The disconnect, wait-message and load-failure paths in
    // this class call it to leave the screen.
    super.onBackPressed();

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);



    // Results from activities started here are only logged; nothing on this screen depends on
    // them.
    if(D) Logs.d(TAG, "onActivityResult, resultCode=  " + resultCode + " ,requestCode= " + requestCode + "Intent = " + data);

  }
  //endregion

  //region ####<< onEventOccured() >>####
  //All events coming from services and other activities are handled here!
  @Subscribe( threadMode = ThreadMode.MAIN )
  public void eventOccured(Event event)
  {
    // ThreadMode.MAIN makes EventBus deliver events on the main thread, so the branches touch
    // views and dialogs directly. Events are matched by eventType in one if/else chain, and types
    // that are not listed pass through with no action. The branches that read preferences
    // dereference dashcamDevice.get() without a null check.
    if(D) Logs.d(TAG, "eventOccured: " + event.toString());

      // Going to the background only forwards to enterInBackground; no request is cancelled here.
      if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_BACKGROUND) {

          enterInBackground();

      }

      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND) {

          // On the way back to the foreground the view is redrawn from cached values, and the
          // screen is left through onBackPressed if the BLE link dropped in the meantime.
          enterInForeground();

          settingsElementsValue();
          System.out.println("settingsElementsValue10");

          if(!dashcamDevice.get().isBLELinkConnected())
          {
              onBackPressed();
          }

      }

      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_FORMAT_COMPLETE) {

          // After a successful format, the notification is shown and the device's file list is
          // discovered again.
          showCompleteNotification(getResources().getString(R.string.sd_card_formatted_settingsviewcontroller));
          dashcamDevice.get().getRcFile().discoverFiles();



      } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_FORMAT_FAILS) {

          // A failed format only shows an error; the screen stays open and nothing is redrawn.
          showErrorMessage(getResources().getString(R.string.fail_to_format_sd_card_settingsviewcontroller));

      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_SENSOR_FORMAT_SET_COMPLETE) {

          // The sensor format, continuous recording, crash and shock confirmations each redraw the
          // view from the cached value before their notification appears.
          settingsElementsValue();
          System.out.println("settingsElementsValue9");
          showCompleteNotification(getResources().getString(R.string.sensor_configuration_changed_new_configuration));

      }

      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_CONTINUOUS_RECORDING_SET_COMPLETE) {

          settingsElementsValue();
          System.out.println("settingsElementsValue8");
          // continuousRecording must be a numeric string here, because Integer.parseInt throws
          // NumberFormatException on null or non-numeric text. "0" selects the disabled message
          // and any other number the enabled one; for example, "1" gives the enabled text.
          if (Integer.parseInt(dashcamDevice.get().getRcPref().continuousRecording) != 0) {
              showCompleteNotification(getResources().getString(R.string.continuous_recording_enabled_sdl));
          } else {
              showCompleteNotification(getResources().getString(R.string.continuous_recording_disabled_sdl));
          }
      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_CRASH_SENSOR_SET_COMPLETE) {

          settingsElementsValue();
          System.out.println("settingsElementsValue7");
          // Once the crash level is confirmed, a disarm command goes to the sensor channel before
          // the notification is chosen from crashLevel, with "0" meaning disabled.
          dashcamDevice.get().getRcSensor().send_DISARMCrashSensor();
          if (Integer.parseInt(dashcamDevice.get().getRcPref().crashLevel) != 0) {
              showCompleteNotification(getResources().getString(R.string.crash_sensor_enabled_new_configuration));
          } else {
              showCompleteNotification(getResources().getString(R.string.crash_sensor_disabled));
          }
      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_SHOCK_SENSOR_SET_COMPLETE) {

          settingsElementsValue();
          System.out.println("settingsElementsValue6");
          // The same parse rule as for continuous recording applies: a non-zero shockLevel shows
          // the park-mode-enabled text and "0" the disabled one.
          if (Integer.parseInt(dashcamDevice.get().getRcPref().shockLevel) != 0) {
              showCompleteNotification(getResources().getString(R.string.park_mode_enabled_2));
          } else {
              showCompleteNotification(getResources().getString(R.string.park_mode_disabled));
          }
      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS) {

          // A failed single preference read shows an error, but this branch does not hide the wait
          // message.
          showErrorMessage(getResources().getString(R.string.fail_to_retrieve_dashcam_configuration_settingsviewcontroller_1));

      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE) {
          // Single value received; the screen is refreshed once all values are in

      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS) {

          // A failed write reuses the retrieve-failure text and adds a retry hint. The cached
          // field keeps the value that changeSwitchValue or the dialog wrote before sending, and
          // the view is not redrawn here.
          showErrorMessage(getResources().getString(R.string.fail_to_retrieve_dashcam_configuration_settingsviewcontroller_1) + "\n" + getResources().getString(R.string.please_try_again));

      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE) {

          // For the generic write confirmation, the notification is shown first and the view is
          // redrawn from the cached values after it.
          showCompleteNotification(getResources().getString(R.string.dashcam_configuration_updated));
          settingsElementsValue();
          System.out.println("settingsElementsValue4");
      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_FAILS) {
           // The wait message is hidden before the error appears, and dismissing the error leaves
           // the screen.
           hideWaitMessage(null);
          showErrorMessage(getResources().getString(R.string.fail_to_retrive_sd_card_configuration), new CompletationHandler() {
              @Override
              public void onTaskCompleted(Object arg) {

                  onBackPressed();

              }

          });

      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE) {
          // Card parameters arriving do not change this screen; only a trace is printed.
          System.out.println("settingsElementsValue3");
      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_INFO_GET_COMPLETE) {

          // This is one side of the reload join and marks the firmware reply. If the full
          // preference set has already arrived (getAll true), both flags are cleared, the view is
          // redrawn and the wait message is hidden 300 ms later. Otherwise nothing more happens
          // until PREF_ALL_GET_COMPLETE arrives.
          getFirmware =true;

          if (getFirmware && getAll) {

            getFirmware = false;
            getAll = false;




          settingsElementsValue();
           System.out.println("settingsElementsValue2p");


              // new Handler() uses the main looper because this code runs on the main thread. The
              // 300 ms delay posts the hide after the redraw has been issued.
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideWaitMessage(null);
                }
            }, 300);


        }

      }

      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_CH_SET_FAILS) {

          // A failed Wi-Fi channel write shows an error only. The cached wifiChannel keeps the
          // value chosen in the dialog, and the label was already redrawn when OK was pressed.
          showErrorMessage(getResources().getString(R.string.fail_to_configure_wifi_channel));

      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_CH_SET_COMPLETE) {

          // The Wi-Fi channel confirmation redraws the view before showing its notification.
          settingsElementsValue();
          System.out.println("settingsElementsValue1");

          showCompleteNotification(getResources().getString(R.string.wifi_channel_changed));

      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_ALL_GET_COMPLETE) {
          // This mirrors the firmware-info branch. Example: firmware info arrives first and sets
          // getFirmware=true while getAll is false, so nothing happens. This event then sets
          // getAll=true; both flags are now true, both are reset to false, the view is redrawn and
          // the wait message is hidden after 300 ms. If the replies arrive in the other order, the
          // other branch finishes the same way.
          getAll=true;
          if(getFirmware && getAll)
          {
          getFirmware =false;
          getAll=false;


          settingsElementsValue();
          System.out.println("settingsElementsValue2");

          new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                  hideWaitMessage(null);
              }
          }, 300);
          }

      }
      else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_ALL_GET_FAILS) {

          // The error is shown from the hide callback, so it appears only after the wait message
          // is gone; dismissing it leaves the screen.
          hideWaitMessage(new CompletationHandler() {
              @Override
              public void onTaskCompleted(Object arg) {

                  showErrorMessage(getResources().getString(R.string.fail_to_retrive_sd_card_configuration), new CompletationHandler() {
                      @Override
                      public void onTaskCompleted(Object arg) {
                          onBackPressed();
                      }
                  });

              }

          });

      }

      else if(event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED){

      // event.data is cast to BleDashcamPeripheral, and a payload of any other type would throw
      // ClassCastException here.
      BleDashcamPeripheral bleDevice = (BleDashcamPeripheral) event.data;

      // Only a disconnect of this screen's own peripheral is acted on. equals is called on the
      // stored reference, so bleDashcamPeripheral.get() must be non-null when a disconnect
      // arrives.
      if(bleDashcamPeripheral.get().equals(bleDevice)){

         showErrorMessage(getString(R.string.dashcam_disconnected_settingsviewcontroller_1), new CompletationHandler() {
           @Override
           public void onTaskCompleted(Object arg) {

               gotoPairedDashcamsViewController();

           }

         });

      }

    }
  }
  //endregion

  //region <<SAITIC BUTTONS LOGIC>>.

  //region < settingsElementsValue() >
          protected void settingsElementsValue()  {

      // continousRecAvailable is an inherited field. At this point it still holds the result from
      // the previous call, and the firmware is printed only when that result was true.
      if(continousRecAvailable)
      {
          System.out.println(dashcamDevice.get().getRcDFU().getCurrentFirmware().toString());
          System.out.println(dashcamDevice.get().getRcDFU().getCurrentFirmware().toString().contains("5.00"));

      }

      // Support for continuous recording is recomputed from the current firmware on every redraw,
      // and a missing firmware (null) also counts as unsupported.
      DashcamFirmware dash = dashcamDevice.get().getRcDFU().getCurrentFirmware();

      dashcamDevice.get().getRcDFU().getUpgradeFirmware();
      // Continuous recording is not supported by firmware 5.00
      if(dash == null || dash.toString().contains("5.00"))
      {
          continousRecAvailable=false;
      }else
      {
          continousRecAvailable = true;
      }

      // The listeners are detached before any setChecked. If they stayed attached, each
      // programmatic change would reach changeSwitchValue, overwrite the field, send a SET request
      // to the device and call this method again.
      sStampGPSInfo.setOnCheckedChangeListener(null);
      sStampTimeInfo.setOnCheckedChangeListener(null);
      sStampSpeedInfo.setOnCheckedChangeListener(null);
      sParkShock.setOnCheckedChangeListener(null);
      sCrashSensor.setOnCheckedChangeListener(null);
      sContinuousRecording.setOnCheckedChangeListener(null);

      // When the firmware does not support it, the continuous-recording switch is left in whatever
      // state it had instead of being forced off.
      if(continousRecAvailable)
      {
          // Only the exact string "1" checks a switch; "0" or any other text leaves it unchecked.
          // Only continuousRecording is checked for null. The other preference strings read below
          // must be non-null, or equals throws NullPointerException.
          if (dashcamDevice.get().getRcPref().continuousRecording != null && dashcamDevice.get().getRcPref().continuousRecording.equals("1"))
          {
              sContinuousRecording.setChecked(true);
          } else {
              sContinuousRecording.setChecked(false);
          }


          Log.d("SettingsActivity", "continuousRecording is " + dashcamDevice.get().getRcPref().continuousRecording);
      }

      if (dashcamDevice.get().getRcPref().doGPSBlend.equals("1"))
      {
          sStampGPSInfo.setChecked(true);
      } else
      {
          sStampGPSInfo.setChecked(false);
      }

      if (dashcamDevice.get().getRcPref().doTimestampBlend.equals("1"))
      {
          sStampTimeInfo.setChecked(true);
      } else
      {
          sStampTimeInfo.setChecked(false);
      }

      if (dashcamDevice.get().getRcPref().doSpeedBlend.equals("1"))
      {
          sStampSpeedInfo.setChecked(true);
      } else
      {
          sStampSpeedInfo.setChecked(false);
      }

      if (dashcamDevice.get().getRcPref().shockLevel.equals("1"))
      {
          sParkShock.setChecked(true);
      } else
      {
          sParkShock.setChecked(false);
      }

      if (dashcamDevice.get().getRcPref().crashLevel.equals("1"))
      {
          sCrashSensor.setChecked(true);
      } else
      {
          sCrashSensor.setChecked(false);
      }

      // recordInLoop "0" shows the stop-recording label, and any other value, including "1", shows
      // the overwrite label.
      if (dashcamDevice.get().getRcPref().recordInLoop.equals("0"))
      {
          tvSdCardSettingsType.setText(getResources().getString(R.string.stop_recording_settingsviewcontroller));
      } else
      {
          tvSdCardSettingsType.setText(getResources().getString(R.string.overwrite_oldest_files_when_card_is_full_1));
      }

      // The event label depends on two fields: eventRecDuration picks the length (60, 180, 300 or
      // 600) and videoCache picks the before-and-after text ("1") or the after-only text ("0").
      // Example: "180" with "1" gives one_m_before_3m_after_event, and "180" with "0" gives
      // three_m_after_event. Any other combination leaves the previous text in place, and
      // videoCache must be non-null whenever the duration matches.
      if (dashcamDevice.get().getRcPref().eventRecDuration.equals("60"))
      {
          if (dashcamDevice.get().getRcPref().videoCache.equals("1"))
          {
              tvEventRecordTimeType.setText(getResources().getString(R.string.one_m_before_1m_after_event));
          }
          if (dashcamDevice.get().getRcPref().videoCache.equals("0"))
          {
              tvEventRecordTimeType.setText(getResources().getString(R.string.one_m_after_event));
          }
      } else if (dashcamDevice.get().getRcPref().eventRecDuration.equals("180"))
      {
          if (dashcamDevice.get().getRcPref().videoCache.equals("1"))
          {
              tvEventRecordTimeType.setText(getResources().getString(R.string.one_m_before_3m_after_event));
          }
          if (dashcamDevice.get().getRcPref().videoCache.equals("0"))
          {
              tvEventRecordTimeType.setText(getResources().getString(R.string.three_m_after_event));
          }
      } else if (dashcamDevice.get().getRcPref().eventRecDuration.equals("300"))
      {
          if (dashcamDevice.get().getRcPref().videoCache.equals("1"))
          {
              tvEventRecordTimeType.setText(getResources().getString(R.string.one_m_before_5m_after_event));
          }
          if (dashcamDevice.get().getRcPref().videoCache.equals("0"))
          {
              tvEventRecordTimeType.setText(getResources().getString(R.string.five_m_after_event));
          }
      } else if (dashcamDevice.get().getRcPref().eventRecDuration.equals("600"))
      {
          if (dashcamDevice.get().getRcPref().videoCache.equals("1"))
          {
              tvEventRecordTimeType.setText(getResources().getString(R.string.one_m_before_10m_after_event));
          }
          if (dashcamDevice.get().getRcPref().videoCache.equals("0"))
          {
              tvEventRecordTimeType.setText(getResources().getString(R.string.ten_m_after_event));
          }
      }

      // The four durations map to the minute labels; an unlisted value leaves the previous label
      // unchanged.
      if (dashcamDevice.get().getRcPref().videoRecDuration.equals("60"))
      {
          tvVideoRecordingTimeType.setText(getResources().getString(R.string.one_minute_settingsviewcontroller));
      } else if (dashcamDevice.get().getRcPref().videoRecDuration.equals("180"))
      {
          tvVideoRecordingTimeType.setText(getResources().getString(R.string.three_minutes_settingsviewcontroller));

      } else if (dashcamDevice.get().getRcPref().videoRecDuration.equals("300"))
      {
          tvVideoRecordingTimeType.setText(getResources().getString(R.string.five_minutes_settingsviewcontroller));
      } else if (dashcamDevice.get().getRcPref().videoRecDuration.equals("600"))
      {
          tvVideoRecordingTimeType.setText(getResources().getString(R.string.ten_minutes_settingsviewcontroller));
      }

      // imageSensorFormat "0", "1" and "2" map to the same three labels that
      // showOptions_SensorFormat offers; other values keep the old text.
      if (dashcamDevice.get().getRcPref().imageSensorFormat.equals("0"))
      {
          tvVideoConfigType.setText(getResources().getString(R.string.no_hdr_30fps));
      } else if (dashcamDevice.get().getRcPref().imageSensorFormat.equals("1"))
      {
          tvVideoConfigType.setText(getResources().getString(R.string.no_hdr_60fps));
      } else if (dashcamDevice.get().getRcPref().imageSensorFormat.equals("2"))
      {
          tvVideoConfigType.setText(getResources().getString(R.string.hdr_30fps));
      }

      // wifiChannel "0" is the automatic 2.4G entry, "1" to "13" map to the matching 2.4G channel
      // labels and "36" is the only 5G label. This matches the index table in
      // showOptions_WIFIChannel, and unlisted values keep the old text.
      if (dashcamDevice.get().getRcPref().wifiChannel.equals("0"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.automatic_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("1"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_1_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("2"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_2_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("3"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_3_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("4"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_4_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("5"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_5_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("6"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_6_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("7"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_7_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("8"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_8_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("9"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_9_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("10"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_10_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("11"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_11_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("12"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_12_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("13"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_13_2_4g));
      } else if (dashcamDevice.get().getRcPref().wifiChannel.equals("36"))
      {
          tvWifiChannelType.setText(getResources().getString(R.string.channel_36_5g));
      }

      // The listeners are reattached only after every switch has been set, so from here on only
      // the user's own taps reach changeSwitchValue.
      sStampGPSInfo.setOnCheckedChangeListener(sStampGPSInfoListener);
      sStampTimeInfo.setOnCheckedChangeListener(sStampTimeInfoListener);
      sStampSpeedInfo.setOnCheckedChangeListener(sStampSpeedInfoListener);
      sParkShock.setOnCheckedChangeListener(sParkShockListener);
      sCrashSensor.setOnCheckedChangeListener(sCrashSensorListener);
      sContinuousRecording.setOnCheckedChangeListener(sContinuousRecordingListener);

      // Firmware text is shown only while firmware info is known; otherwise the label keeps its
      // previous text.
      if (dashcamDevice.get().getRcDFU().getCurrentFirmware() != null) {
          String temp = getResources().getString(R.string.current_firmware_information) + dashcamDevice.get().getRcDFU().getCurrentFirmware().toString();
          tvFirmwareUpdateType.setText(temp);
      }

  }
    //endregion

  //region < showOption_SensorFormat() >
  protected void showOptions_SensorFormat(final CompletationHandler delegate)
  {
      // This opens a single-choice dialog over the three sensor formats. Tapping an item writes
      // imageSensorFormat on the cached preferences at once. Cancel restores the value captured
      // before the dialog opened, and OK sends it with send_SET_SensorFormat. The delegate gets
      // null on both buttons and also when the dialog cannot be opened.
      final String option1 = getResources().getString(R.string.no_hdr_30fps);
      final String option2 = getResources().getString(R.string.no_hdr_60fps);
      final String option3 = getResources().getString(R.string.hdr_30fps);

      // This refuses to stack dialogs: while another dialog is showing, the caller is told at once
      // and no field changes.
      if (alertDialog == null || alertDialog.isShowing()) {
          if (delegate != null) delegate.onTaskCompleted(null);
          return;
      }

      TextView title = new TextView(this);
      title.setTextSize(20);
      CharSequence[] options;

      // currectDur is the index of the preselected item, and a null or unknown format falls back
      // to 0. Example: a stored "2" gives index 2, the hdr_30fps entry.
      int currectDur = 0;

      if (dashcamDevice.get().getRcPref().imageSensorFormat == null) {
          currectDur = 0;
      } else {

          if (dashcamDevice.get().getRcPref().imageSensorFormat.equals(("0"))) {
              currectDur = 0;
          } else if (dashcamDevice.get().getRcPref().imageSensorFormat.equals(("1"))) {
              currectDur = 1;
          } else if (dashcamDevice.get().getRcPref().imageSensorFormat.equals(("2"))) {
              currectDur = 2;
          }
      }

      options = new CharSequence[]{option1, option2, option3};
      // The snapshot is taken before any tap, because the item clicks below overwrite the cached
      // field immediately.
      final String previousSensorFormat = dashcamDevice.get().getRcPref().imageSensorFormat;

      title.setText(getResources().getString(R.string.video_configuration_settingsviewcontroller_1) + "\n" + getResources().getString(R.string.please_choose_one_of_this_options_1));
      title.setGravity(Gravity.CENTER);

      // The dialog is not cancelable, so back presses and outside touches cannot close it; only
      // its two buttons can, and each either restores the snapshot or sends the value.
      alertDialog = new AlertDialog.Builder(this)
              .setCancelable(false)
              .setCustomTitle(title)
              .setSingleChoiceItems(options, currectDur, new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                      // The item index is also the string that gets written; for example, tapping
                      // index 1 stores "1".
                      switch (which)
                      {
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

                      // The positive button carries the Cancel label and the negative button the
                      // OK label. This handler puts the snapshot back into the cached field.
                      dashcamDevice.get().getRcPref().imageSensorFormat = previousSensorFormat;
                      dialog.dismiss();
                      if (delegate != null) delegate.onTaskCompleted(null);

                  }
              })
              .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // This sends the value that was already written, then redraws. The label
                      // changes before the device confirms, and
                      // DASHCAM_EVT_PREF_SENSOR_FORMAT_SET_COMPLETE redraws again.
                      dashcamDevice.get().getRcPref().send_SET_SensorFormat();
                      settingsElementsValue();
                      System.out.println("settingsElementsValue14");

                      dialog.dismiss();
                      if (delegate != null) delegate.onTaskCompleted(null);

                  }
              })
              .show();

  }
  //endregion

  //region < showOptions_WIFIChannel() >
  protected void showOptions_WIFIChannel(final CompletationHandler delegate)
  {
      // This uses the same dialog pattern for fifteen Wi-Fi choices: automatic, channels 1 to 13
      // on 2.4G, and channel 36 on 5G.
      final String option1 = getResources().getString(R.string.automatic_2_4g);
      final String option2 = getResources().getString(R.string.channel_1_2_4g);
      final String option3 = getResources().getString(R.string.channel_2_2_4g);
      final String option4 = getResources().getString(R.string.channel_3_2_4g);
      final String option5 = getResources().getString(R.string.channel_4_2_4g);
      final String option6 = getResources().getString(R.string.channel_5_2_4g);
      final String option7 = getResources().getString(R.string.channel_6_2_4g);
      final String option8 = getResources().getString(R.string.channel_7_2_4g);
      final String option9 = getResources().getString(R.string.channel_8_2_4g);
      final String option10 = getResources().getString(R.string.channel_9_2_4g);
      final String option11 = getResources().getString(R.string.channel_10_2_4g);
      final String option12 = getResources().getString(R.string.channel_11_2_4g);
      final String option13 = getResources().getString(R.string.channel_12_2_4g);
      final String option14 = getResources().getString(R.string.channel_13_2_4g);
      final String option15 = getResources().getString(R.string.channel_36_5g);

      // This is the same busy guard as the other option dialogs; the caller receives null and the
      // cached channel is untouched.
      if (alertDialog == null || alertDialog.isShowing()) {
          if (delegate != null) delegate.onTaskCompleted(null);
          return;
      }

      TextView title = new TextView(this);
      title.setTextSize(20);
      CharSequence[] options;

      int currectDur = 0;

      // This maps the stored channel to a list index. "0" to "13" map to the same number and "36"
      // maps to 14. A null or unlisted value keeps index 0, the automatic entry.
      if (dashcamDevice.get().getRcPref().wifiChannel != null) {

          switch (dashcamDevice.get().getRcPref().wifiChannel) {
              case "0": {
                  currectDur = 0;
                  break;
              }
              case "1": {
                  currectDur = 1;
                  break;
              }
              case "2": {
                  currectDur = 2;
                  break;
              }
              case "3": {
                  currectDur = 3;
                  break;
              }
              case "4": {
                  currectDur = 4;
                  break;
              }
              case "5": {
                  currectDur = 5;
                  break;
              }
              case "6": {
                  currectDur = 6;
                  break;
              }
              case "7": {
                  currectDur = 7;
                  break;
              }
              case "8": {
                  currectDur = 8;
                  break;
              }
              case "9": {
                  currectDur = 9;
                  break;
              }
              case "10": {
                  currectDur = 10;
                  break;
              }
              case "11": {
                  currectDur = 11;
                  break;
              }
              case "12": {
                  currectDur = 12;
                  break;
              }
              case "13": {
                  currectDur = 13;
                  break;
              }
              case "36": {
                  currectDur = 14;
                  break;
              }
          }
      }

      // The order of this array must match both the mapping above and the item switch below, or
      // the preselection and the stored value would point at different entries.
      options = new CharSequence[]{option1, option2, option3, option4, option5, option6, option7, option8, option9, option10, option11, option12, option13, option14,option15};
      // The snapshot is taken before any tap can overwrite wifiChannel, so Cancel can restore it.
      final String previousWifiChannel = dashcamDevice.get().getRcPref().wifiChannel;

      title.setText(getResources().getString(R.string.wifi_channel) + "\n" + getResources().getString(R.string.please_choose_one_of_this_options_1));
      title.setGravity(Gravity.CENTER);

      alertDialog = new AlertDialog.Builder(this)
              .setCancelable(false)
              .setCustomTitle(title)
              .setSingleChoiceItems(options, currectDur, new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                      switch (which)
                      {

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
                          // Index 14 is the only item whose stored string differs from its index:
                          // it writes "36".
                          case 14:
                              dashcamDevice.get().getRcPref().wifiChannel = "36";
                              break;
                      }
                  }
              })
              .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // Cancel puts the snapshot back; no request is sent.
                      dashcamDevice.get().getRcPref().wifiChannel = previousWifiChannel;
                      dialog.dismiss();
                      if (delegate != null) delegate.onTaskCompleted(null);


                  }
              })
              .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // This sends the channel and redraws. The delegate is called before the sent
                      // value is logged, so the log line runs after the caller's handler returns.
                      dashcamDevice.get().getRcPref().send_SET_WIFIChannel();
                      settingsElementsValue();
                      System.out.println("settingsElementsValue15");

                      dialog.dismiss();
                      if (delegate != null) delegate.onTaskCompleted(null);

                  Logs.v(TAG,dashcamDevice.get().getRcPref().wifiChannel);

                  }
              })
              .show();

  }
  //endregion

  //region < executeOptions_CardFormat() >
  protected void executeOptions_CardFormat(final CompletationHandler delegate) {

      // This asks for confirmation before formatting, with wording chosen by the card state. If
      // another dialog is showing, the caller gets null and nothing is sent.
      if (alertDialog == null || alertDialog.isShowing()) {
          if (delegate != null) delegate.onTaskCompleted(null);
          return;
      }

      // A card whose status reports true gets the plain format prompt.
      if (dashcamDevice.get().getRcCard().getDcfInfo_CardStatus()) {
          TextView title = new TextView(this);
          TextView message = new TextView(this);
          title.setTextSize(20);


          title.setText(getResources().getString(R.string.notification_baseviewcontroller));
          title.setGravity(Gravity.CENTER);


          message.setText(getResources().getString(R.string.format_sd_card_settingsviewcontroller_1));
          message.setGravity(Gravity.CENTER);

          alertDialog = new AlertDialog.Builder(this)
                  .setCancelable(false)
                  .setCustomTitle(title)
                  .setView(message)
                  .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Cancel only dismisses and reports null; no request is sent.
                          dialog.dismiss();
                          if (delegate != null) delegate.onTaskCompleted(null);

                      }
                  })
                  .setNegativeButton(getResources().getString(R.string.format_baseviewcontroller), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Format dismisses and sends the request without calling the delegate.
                          // The result arrives only through the card-format events in
                          // eventOccured.
                          dialog.dismiss();
                          dashcamDevice.get().getRcCard().send_REQ_CardFormat();
                      }
                  })
                  .show();
      } else if (dashcamDevice.get().getRcCard().getCardErrorDescription().equals("error.rc_dcf.fs")) {

          // A card whose error description equals "error.rc_dcf.fs" still gets a format offer,
          // with a warning that every file on the card will be lost.
          TextView title = new TextView(this);
          TextView message = new TextView(this);
          title.setTextSize(20);


          title.setText(getResources().getString(R.string.notification_baseviewcontroller));
          title.setGravity(Gravity.CENTER);


          message.setText(getResources().getString(R.string.are_you_sure_you_want_to_format_the_sd_card) + "\n" + getResources().getString(R.string.all_the_files_from_card_will_be_lost));
          message.setGravity(Gravity.CENTER);


          alertDialog = new AlertDialog.Builder(this)
                  .setCancelable(false)
                  .setCustomTitle(title)
                  .setView(message)
                  .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                          if (delegate != null) delegate.onTaskCompleted(null);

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
      } else {
          // Any other card state shows the not-found error instead of a dialog, and the delegate
          // is not called in this branch.
          showErrorMessage(getResources().getString(R.string.sd_card_not_found_settingsviewcontroller));
      }

  }
//endregion

  //region <<SAITICS CHECKS LOGIC>>.

  //region < changeSwitchValue() >
  protected void changeSwitchValue(int switchID, Boolean value) {

      // The switch state is encoded as the "1"/"0" strings that the preference fields hold.
      // Example: checking the crash sensor switch gives switchID 4 and value true, so crashLevel
      // becomes "1" and send_SET_CrashLevel follows.
      String switch_value = value ? "1" : "0";


      // Each case writes the cached field before calling the send method, which takes no argument,
      // and then redraws from the cached values. An unknown switchID does nothing.
      switch (switchID) {
          case 0:
              dashcamDevice.get().getRcPref().doGPSBlend = switch_value;
              dashcamDevice.get().getRcPref().send_SET_DoGPSBlend();
              settingsElementsValue();
              System.out.println("settingsElementsValue16");
              break;
          case 1:
              dashcamDevice.get().getRcPref().doTimestampBlend = switch_value;
              dashcamDevice.get().getRcPref().send_SET_DoTimestampBled();
              settingsElementsValue();
              System.out.println("settingsElementsValue17");
              break;
          case 2:
              dashcamDevice.get().getRcPref().doSpeedBlend = switch_value;
              dashcamDevice.get().getRcPref().send_SET_DoSpeedBlend();
              settingsElementsValue();
              System.out.println("settingsElementsValue18");
              break;
          case 3:
              dashcamDevice.get().getRcPref().shockLevel = switch_value;
              dashcamDevice.get().getRcPref().send_SET_ShockLevel();
              settingsElementsValue();
              System.out.println("settingsElementsValue19");
              break;
          case 4:
              dashcamDevice.get().getRcPref().crashLevel = switch_value;
              dashcamDevice.get().getRcPref().send_SET_CrashLevel();
              settingsElementsValue();
              System.out.println("settingsElementsValue20");
              break;
          case 5:

              // Continuous recording is sent only when the firmware supports it, as decided by the
              // most recent settingsElementsValue call.
              if(continousRecAvailable) {
                  System.out.println("Switch - send_SET_ContinuousRecording " + switch_value);
                  dashcamDevice.get().getRcPref().continuousRecording = switch_value;
                  dashcamDevice.get().getRcPref().send_SET_ContinuousRecording();
                  settingsElementsValue();
                  System.out.println("settingsElementsValue21");
              }else
              {

                  System.out.println("Switch - send gotoFirmwareUpgradeViewController" + switch_value);
                  // Otherwise the switch is turned back off and an upgrade prompt is shown; its
                  // completion handler opens the firmware upgrade screen.
                  sContinuousRecording.setChecked(false);
                  showUpgradeMessage(getStringResources(R.string.firmware_update_needed_for_this_function), new CompletationHandler() {
                      @Override
                      public void onTaskCompleted(Object arg) {
                          gotoFirmwareUpgradeViewController();

                      }

                  });
              }
              break;
      }
  }
  //endregion

  //region < showOptions_RecordInLoop() >
  protected void showOptions_RecordInLoop(final CompletationHandler delegate) {
      // This two-choice dialog sets what happens when the card is full: stop recording ("0") or
      // overwrite the oldest files ("1"). Unlike the other option methods, its busy guard returns
      // without calling the delegate.
      final String option1 = getResources().getString(R.string.stop_recording_settingsviewcontroller);
      final String option2 = getResources().getString(R.string.overwrite_oldest_files_when_card_is_full_1);

      if (alertDialog == null || alertDialog.isShowing()) {
          return;
      }

      TextView title = new TextView(this);
      title.setTextSize(20);
      CharSequence[] options;

      int currectDur = 0;

      // recordInLoop must be non-null here because equals is called on it directly; values other
      // than "0" and "1" preselect index 0.
      if (dashcamDevice.get().getRcPref().recordInLoop.equals(("0"))) {
          currectDur = 0;
      } else {

          if (dashcamDevice.get().getRcPref().recordInLoop.equals(("1"))) {
              currectDur = 1;
          }
      }

      options = new CharSequence[]{option1, option2};
      // The value is captured before any tap so that Cancel can restore it.
      final String previousRecordInLoop = dashcamDevice.get().getRcPref().recordInLoop;

      title.setText(getResources().getString(R.string.sd_card_settings_settingsviewcontroller));
      title.setGravity(Gravity.CENTER);

      alertDialog = new AlertDialog.Builder(this)
              .setCancelable(false)
              .setCustomTitle(title)
              .setSingleChoiceItems(options, currectDur, new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                      switch (which)
                      {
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
                      dashcamDevice.get().getRcPref().recordInLoop = previousRecordInLoop;
                      dialog.dismiss();
                      if (delegate != null) delegate.onTaskCompleted(null);

                  }
              })
              .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // This sends the value chosen in the dialog, then redraws the SD card label
                      // from the cached field.
                      dashcamDevice.get().getRcPref().send_SET_RecordInLoop();
                      settingsElementsValue();
                      System.out.println("settingsElementsValue11");

                      dialog.dismiss();
                      if (delegate != null) delegate.onTaskCompleted(null);

                  }
              })
              .show();
  }
  //endregion

  //region < showOptions_EventRecordingDuration() >
  protected void showOptions_EventRecordingDuration(final CompletationHandler delegate) {
      // The dialog offers eight choices that pair four durations with two cache settings, in the
      // same order as the labels in settingsElementsValue. Even indexes store videoCache "1" and
      // odd indexes store "0".
      final String option1 = getResources().getString(R.string.one_m_before_1m_after_event);
      final String option2 = getResources().getString(R.string.one_m_after_event);
      final String option3 = getResources().getString(R.string.one_m_before_3m_after_event);
      final String option4 = getResources().getString(R.string.three_m_after_event);
      final String option5 = getResources().getString(R.string.one_m_before_5m_after_event);
      final String option6 = getResources().getString(R.string.five_m_after_event);
      final String option7 = getResources().getString(R.string.one_m_before_10m_after_event);
      final String option8 = getResources().getString(R.string.ten_m_after_event);

      // This is the same busy guard as the other dialogs: the caller gets null and neither field
      // is touched.
      if (alertDialog == null || alertDialog.isShowing()) {
          if (delegate != null) delegate.onTaskCompleted(null);
          return;
      }

      TextView title = new TextView(this);
      title.setTextSize(20);
      CharSequence[] options;

      int currectDur = 0;

      // The preselected index is 2 × slot + (videoCache equals "1" ? 0 : 1), with the slots 60→0,
      // 180→1, 300→2 and 600→3. Example: "300" with "0" gives 2×2+1 = 5, the five_m_after_event
      // entry. A null duration keeps 0, and videoCache must be non-null whenever the duration
      // matches.
      if (dashcamDevice.get().getRcPref().eventRecDuration != null) {

          if (dashcamDevice.get().getRcPref().eventRecDuration.equals(("60"))) {

              if (dashcamDevice.get().getRcPref().videoCache.equals(("1"))) {
                  currectDur = 0;
              } else {
                  currectDur = 1;
              }


          } else if (dashcamDevice.get().getRcPref().eventRecDuration.equals(("180"))) {

              if (dashcamDevice.get().getRcPref().videoCache.equals(("1"))) {
                  currectDur = 2;
              } else {
                  currectDur = 3;
              }


          } else if (dashcamDevice.get().getRcPref().eventRecDuration.equals(("300"))) {

              if (dashcamDevice.get().getRcPref().videoCache.equals(("1"))) {
                  currectDur = 4;
              } else {
                  currectDur = 5;
              }


          } else if (dashcamDevice.get().getRcPref().eventRecDuration.equals(("600"))) {

              if (dashcamDevice.get().getRcPref().videoCache.equals(("1"))) {
                  currectDur = 6;
              } else {
                  currectDur = 7;
              }


          } else {
              // An unknown duration preselects the first entry, 60 with the cache on.
              currectDur = 0;
          }
      }

      options = new CharSequence[]{option1, option2, option3, option4, option5, option6, option7, option8};
      // Both fields are captured because each item click overwrites both of them.
      final String previousEventRecDuration = dashcamDevice.get().getRcPref().eventRecDuration;
      final String previousVideoCache = dashcamDevice.get().getRcPref().videoCache;

      title.setText(getResources().getString(R.string.event_recording_duration) + "\n" + getResources().getString(R.string.please_choose_one_of_this_options_1));
      title.setGravity(Gravity.CENTER);

      alertDialog = new AlertDialog.Builder(this)
              .setCancelable(false)
              .setCustomTitle(title)
              .setSingleChoiceItems(options, currectDur, new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                      // Each case sets both fields together, so the pair always matches the tapped
                      // label.
                      switch (which) {
                          case 0: {
                              dashcamDevice.get().getRcPref().eventRecDuration = "60";
                              dashcamDevice.get().getRcPref().videoCache = "1";

                              break;
                          }
                          case 1: {
                              dashcamDevice.get().getRcPref().eventRecDuration = "60";
                              dashcamDevice.get().getRcPref().videoCache = "0";
                              break;
                          }
                          case 2: {
                              dashcamDevice.get().getRcPref().eventRecDuration = "180";
                              dashcamDevice.get().getRcPref().videoCache = "1";
                              break;
                          }
                          case 3: {
                              dashcamDevice.get().getRcPref().eventRecDuration = "180";
                              dashcamDevice.get().getRcPref().videoCache = "0";
                              break;
                          }
                          case 4: {
                              dashcamDevice.get().getRcPref().eventRecDuration = "300";
                              dashcamDevice.get().getRcPref().videoCache = "1";
                              break;
                          }
                          case 5: {
                              dashcamDevice.get().getRcPref().eventRecDuration = "300";
                              dashcamDevice.get().getRcPref().videoCache = "0";
                              break;
                          }
                          case 6: {
                              dashcamDevice.get().getRcPref().eventRecDuration = "600";
                              dashcamDevice.get().getRcPref().videoCache = "1";
                              break;
                          }
                          case 7: {
                              dashcamDevice.get().getRcPref().eventRecDuration = "600";
                              dashcamDevice.get().getRcPref().videoCache = "0";
                              break;
                          }
                      }
                  }
              })
              .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // Cancel restores both fields from their snapshots and sends nothing.
                      dashcamDevice.get().getRcPref().eventRecDuration = previousEventRecDuration;
                      dashcamDevice.get().getRcPref().videoCache = previousVideoCache;
                      dialog.dismiss();
                      if (delegate != null) delegate.onTaskCompleted(null);

                  }
              })
              .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // OK sends two separate SET requests, duration first and then the cache,
                      // before redrawing.
                      dashcamDevice.get().getRcPref().send_SET_EventRecDuration();
                      dashcamDevice.get().getRcPref().send_SET_VideoCache();
                      settingsElementsValue();
                      System.out.println("settingsElementsValue12");

                      dialog.dismiss();
                      if (delegate != null) delegate.onTaskCompleted(null);
                  }
              })
              .show();
  }
  protected void showNotificationSettingsUpdated()
  {
    // The update notification is shown 300 ms after the call, through a Handler on the calling
    // thread's looper.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        showCompleteNotification(getResources().getString(R.string.dashcam_configuration_updated));
      }
    }, 300);
  }
  //endregion

  //region < showOptions_VideoRecordingDuration() >
  protected void showOptions_VideoRecordingDuration(final CompletationHandler delegate) {
      // This is the same busy guard as the other option dialogs: the caller gets null and the
      // cached duration is untouched.
      if (alertDialog == null || alertDialog.isShowing()) {
          if (delegate != null) delegate.onTaskCompleted(null);
          return;
      }

      TextView title = new TextView(this);
      title.setTextSize(20);
      CharSequence[] options;

      int currectDur = 0;

      // There are four choices in minute order, and each index fixes the value written: 0→"60",
      // 1→"180", 2→"300", 3→"600".
      options = new CharSequence[]{getResources().getString(R.string.one_minute_settingsviewcontroller), getResources().getString(R.string.three_minutes_settingsviewcontroller), getResources().getString(R.string.five_minutes_settingsviewcontroller), getResources().getString(R.string.ten_minutes_settingsviewcontroller)};
      final String previousVideoRecDuration = dashcamDevice.get().getRcPref().videoRecDuration;


      // The stored value is parsed as an integer, so a numeric string with the same value also
      // matches; for example, "060" gives index 0. Non-numeric text throws NumberFormatException,
      // and null falls through to index 0.
      if (dashcamDevice.get().getRcPref().videoRecDuration != null && Integer.parseInt(dashcamDevice.get().getRcPref().videoRecDuration) == 60) {
          currectDur = 0;
      } else if (dashcamDevice.get().getRcPref().videoRecDuration != null && Integer.parseInt(dashcamDevice.get().getRcPref().videoRecDuration) == 180) {
          currectDur = 1;
      } else if (dashcamDevice.get().getRcPref().videoRecDuration != null && Integer.parseInt(dashcamDevice.get().getRcPref().videoRecDuration) == 300) {
          currectDur = 2;
      } else if (dashcamDevice.get().getRcPref().videoRecDuration != null && Integer.parseInt(dashcamDevice.get().getRcPref().videoRecDuration) == 600) {
          currectDur = 3;
      } else {
          currectDur = 0;
      }
      title.setText(getResources().getString(R.string.video_recording_duration_settingsviewcontroller_1) + "\n" + getResources().getString(R.string.please_choose_one_of_this_options_1));
      title.setGravity(Gravity.CENTER);

      alertDialog = new AlertDialog.Builder(this)
              .setCancelable(false)
              .setCustomTitle(title)
              .setSingleChoiceItems(options, currectDur, new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                      // Tapping an item overwrites videoRecDuration at once; the snapshot taken
                      // above is what Cancel restores.
                      switch (which)
                      {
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
                              dashcamDevice.get().getRcPref().videoRecDuration = "600";
                              break;
                      }
                  }
              })
              .setPositiveButton(getResources().getString(R.string.cancel_settingsviewcontroller_1), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // Cancel restores the snapshot and sends nothing.
                      dashcamDevice.get().getRcPref().videoRecDuration = previousVideoRecDuration;
                      dialog.dismiss();
                      if (delegate != null) delegate.onTaskCompleted(null);
                  }
              })
              .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // This sends the chosen duration, then redraws the label from the cached
                      // value before the device confirms.
                      dashcamDevice.get().getRcPref().send_SET_VideoRecDuration();
                      settingsElementsValue();
                      System.out.println("settingsElementsValue13");

                      dialog.dismiss();
                      if (delegate != null) delegate.onTaskCompleted(null);
                  }
              })
              .show();

  }
  //endregion

  //endregion

  //region <<SAITICS BUTTONS JUMPS LOGIC>>.
protected void executeOptions_FirmwareUpgrade()
{
    // This only navigates and does not set or clear returnFromDFU.
    gotoFirmwareUpgradeViewController();
}

protected void executeOptions_About() {

    gotoAboutViewController();
}
  //endregion


}
