/*
 * Runs the dashcam remote-control screen: a live RTSP view drawn by the native Player surface,
 * recording controls for start/stop, event and snapshot, an SD-card status banner, and buttons
 * that open card or local file browsing. Each button sends a command through the bound device's rc
 * objects. The outcome comes back as an EventBus Event handled by eventOccured on the main thread,
 * which updates icons, banners and notifications. Two flags, liveViewPaused and liveViewPending,
 * are reconciled with the Wi-Fi link by viewDidAppear, which runs from onStart and after the
 * service binds; it sends the enable command, and the LIVEVIEW_SET_COMPLETE event then starts or
 * stops the player. onResume and onConfigurationChanged redo the layout for portrait or landscape
 * by moving four guidelines and resizing the video surface. Browsing is gated on the storage
 * permission, and granting it starts the local media file manager.
 */
package ro.fentara.forddashcam.ui.activities.remote_control_view;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;
import com.mikepenz.iconics.utils.IconicsUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Constants;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFirmware;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamMediaFile;
import ro.fentara.forddashcam.models.drivers.dashcam_media_file.ProgressCallback;
import ro.fentara.forddashcam.models.drivers.wifi_link.DashCamWiFiManager;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.nativejni.Player;
import ro.fentara.forddashcam.nativejni.listener.FFOnErrorListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnLoadListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnPauseListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnReleasedListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnResumListener;
import ro.fentara.forddashcam.nativejni.listener.FFOnpreparedListener;
import ro.fentara.forddashcam.preferences.PrefsHelper;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.ui.activities.settings_activity.SettingsActivity;
import ro.fentara.forddashcam.ui.interfaces_callbacks.CompletationHandler;
import ro.fentara.forddashcam.utils.time_util.Timeout;

public class RemoteControlViewActivityFFmpeg extends BaseActivity {

    private static final boolean DEBUG = true;
    /**
     * Starts at -1, so the "totalVideoFiles == 0" checks in eventOccured and showViewCardState
     * cannot match until showViewCardState has copied the real count from the card info.
     */
    private int totalVideoFiles = -1;

    private SurfaceHolder holder;
    /**
     * The stream address is built once, when the instance is constructed, from the host held by
     * PrefsHelper, with "/live" appended. A host stored later reaches the player only through a
     * new instance of this activity.
     */
    private final String url = "rtsp://" + PrefsHelper.getInstance().getDashcamHost() + "/live";

    private int totalCrashFiles;
    private int totalEventFiles;
    private int totalShockFiles;
    private int totalImageFiles;

    private ImageButton ibPlay;

    Player playerSurfaceView;
    TextView tvLoadingProgress;
    private TextView tvLiveStream;

    /**
     * Read and cleared in viewDidAppear; while true, returning to the screen opens card browsing
     * instead of resuming live view.
     */
    private boolean browsePending;
    private boolean backPressed;

    private ImageButton ibRecStart;
    private ImageButton ibEvent;
    private ImageButton ibSnap;

    private ImageButton ibBrowseCard;
    private ImageButton ibBrowseLocal;
    private ImageButton ibSettings;

    Guideline guideTop;
    Guideline guideBottom;

    Guideline guideMiddle1;
    Guideline guideMiddle2;

    /**
     * These are the guidelines' own LayoutParams objects, cached once in initView. onResume and
     * onConfigurationChanged change guidePercent on them and pass each back through
     * setLayoutParams so ConstraintLayout lays the screen out again.
     */
    ConstraintLayout.LayoutParams guideTopParams;
    ConstraintLayout.LayoutParams guideBottomParams;

    ConstraintLayout.LayoutParams guideMiddle1Params;
    ConstraintLayout.LayoutParams guideMiddle2Params;

    /**
     * liveViewPending is true while the Wi-Fi link screen has been opened to start live view.
     * onStop leaves live view enabled in that state, and viewDidAppear clears the flag after
     * acting. liveViewPaused mirrors the play button: true means the stream is off or was turned
     * off by the user.
     */
    private boolean liveViewPending;
    private boolean liveViewPaused;
    /**
     * Set true in onStop and false in viewDidAppear once a device is known.
     */
    private boolean isHidden;

    private AlertDialog alertDialog;

    private TextView tvCardState;

    String language_id;
    DisplayMetrics displayMetrics;

    int orientation;

    /**
     * The surface's LayoutParams are edited in place by the layout code, not passed back through
     * setLayoutParams on the surface. The new width and height take effect on the next layout
     * pass, which the guideline updates made alongside them request.
     */
    ViewGroup.LayoutParams videoParams;
    private ImageView imageViewRecording;

    /**
     * timeout is stopped in onStop and when a LIVEVIEW_SET_COMPLETE event arrives. timeoutPause is
     * armed when recording stops and reports the paused state on expiry, unless a card error
     * cancels it first.
     */
    Timeout timeout;
    Timeout timeoutPause;

    /**
     * Used only by the player error handler, to tell a stream error apart from a Wi-Fi adapter
     * that has been switched off.
     */
    DashCamWiFiManager wiFiManager = new DashCamWiFiManager();

    /**
     * TAG is assigned before super.onCreate, so the base class already sees this screen's tag
     * during its own onCreate. The views are then looked up in initView, which needs the content
     * view to be set first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = "RemoteControlViewActivityFFmpeg";
        super.onCreate(savedInstanceState);
        Logs.v(TAG, "+++ ON CREATE +++");
        setContentView(R.layout.activity_remote_control_view_ffmpeg);
        initView();
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {

    }

    /**
     * Looks up every view and wires the click handlers, then caches the guideline and surface
     * LayoutParams that the layout code changes later. Ends with the stream paused and the player
     * configured but not playing.
     */
    private void initView() {

        displayMetrics = new DisplayMetrics();
        // Kept so that onStart can detect a language change made while this screen was in the
        // background.
        language_id = Language.getInstance().appLanguage();

        tvLiveStream = findViewById(R.id.tvLiveStream);
        imageViewRecording = findViewById(R.id.ivREC);
        tvCardState = findViewById(R.id.tvCardState);
        tvCardState.setVisibility(View.INVISIBLE);

        ibPlay = findViewById(R.id.ibVideoPlay);
        // The play button toggles live view. The command only asks the dashcam to start or stop
        // streaming; the player itself starts when the LIVEVIEW_SET_COMPLETE event reports live
        // view enabled, or when the player reports it is prepared.
        ibPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // liveViewPaused is cleared before the Wi-Fi check. If the Wi-Fi link screen has
                // to be opened, viewDidAppear on return therefore sees the stream as wanted and
                // sends the enable command itself, provided the link is then valid.
                if (liveViewPaused) {
                    setLiveViewPaused(false);
                    if (dashcamDevice.get().isWIFILinkValid()) {
                        Logs.i(TAG, "WIFI is already associared!!! play");
                        sendEnableLiveView();
                    } else {
                        // Marks live view as pending so that onStop, which runs when the Wi-Fi
                        // link screen covers this one, does not disable live view in the meantime.
                        liveViewPending = true;
                        gotoWIFILinkViewController(Constants.REQUEST_WIFILinkActivityForLiveVew);
                    }
                } else {
                    // Stopping sends the disable command, switches the button back to the play
                    // icon and hides the progress text. The text is also reset to "0%", so it
                    // starts from zero the next time it appears.
                    dashcamDevice.get().getRcLV().send_DisableLiveView();
                    setLiveViewPaused(true);
                    tvLoadingProgress.setVisibility(View.INVISIBLE);
                    tvLoadingProgress.setText("Loading networks... " + "0%");
                }
            }
        });

        ibBrowseCard = findViewById(R.id.ibBrowseCard);
        ibBrowseCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The storage permission is checked before anything else, so card browsing never
                // opens without it. Without Wi-Fi, the link screen opens with the browse request
                // code and no browsing happens in this call.
                if (!isWriteStoragePermissionGranted()) {
                    requestStoragePermission();
                } else if (dashcamDevice.get().isWIFILinkValid()) {
                    Logs.i(TAG, "WIFI is already associared!!! browse remote files");

                    // Browsing is allowed when the card is present, and also when the card reports
                    // the "error.rc_dcf.fs" error, which showViewCardState shows as a
                    // not-formatted card. Any other card state only shows the "SD card not found"
                    // notification.
                    if (dashcamDevice.get().getRcCard().getDcfInfo_CardStatus() == true) {
                        gotoBrowseCardViewController();
                    } else {
                        String error = dashcamDevice.get().getRcCard().getCardErrorDescription();
                        if (error != null && error.equals("error.rc_dcf.fs")) {
                            gotoBrowseCardViewController();
                        } else {
                            showErrorNotification(getString(R.string.sd_card_not_found_remotecontrolviewcontroller_1));
                        }
                    }
                } else {
                    gotoWIFILinkViewController(Constants.REQUEST_WIFILinkActivityForBrowse);

                }
            }
        });

        ibBrowseLocal = findViewById(R.id.ibBrowseLocal);
        ibBrowseLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local browsing needs only the storage permission, not the Wi-Fi or BLE link.
                if (!isWriteStoragePermissionGranted()) {
                    requestStoragePermission();
                } else {
                    gotoBrowseLocalViewController();
                }
            }
        });

        ibSettings = findViewById(R.id.ibSettings);
        ibSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSettingsViewController(16);
            }
        });

        ibRecStart = findViewById(R.id.ibRecStart);
        ibRecStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start or stop is chosen from the recorder state the device holds, not from the
                // button icon. The icon is updated only by events and by viewDidAppear.
                if (dashcamDevice.get().getRcRec().isRecorderRecording()) {
                    dashcamDevice.get().getRcRec().send_DoStopRecording();
                    // Only stopping shows a wait notice. The REC_STOP_COMPLETE event then arms
                    // timeoutPause, and its expiry shows the paused message.
                    showWhaitNotification(getString(R.string.dashcam_pausing));
                } else {
                    dashcamDevice.get().getRcRec().send_DoStartRecording();
                }
            }
        });

        ibEvent = findViewById(R.id.ibRecEvent);
        ibEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logs.v(TAG, "ibEvent:  onClick()_____: " + dashcamDevice.get());
                // Fire-and-forget; success or failure arrives later as a REC_EVENT_COMPLETE or
                // REC_EVENT_FAILS event.
                dashcamDevice.get().getRcRec().send_DoEventRecording();
            }
        });

        ibSnap = findViewById(R.id.ibRecSnap);
        ibSnap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logs.v(TAG, "ibSnap:  onClick()_____: " + dashcamDevice.get());
                // The result arrives later as a REC_IMAGE_COMPLETE or REC_IMAGE_FAILS event.
                dashcamDevice.get().getRcRec().send_DoImageRecording();
            }
        });
        guideTop = findViewById(R.id.glTop);
        guideBottom = findViewById(R.id.glBottom);
        guideMiddle1 = findViewById(R.id.gl1);
        guideMiddle2 = findViewById(R.id.gl2);

        // The casts assume the guidelines sit directly in a ConstraintLayout; any other parent
        // would throw ClassCastException here.
        guideTopParams = (ConstraintLayout.LayoutParams) guideTop.getLayoutParams();
        guideBottomParams = (ConstraintLayout.LayoutParams) guideBottom.getLayoutParams();

        guideMiddle1Params = (ConstraintLayout.LayoutParams) guideMiddle1.getLayoutParams();
        guideMiddle2Params = (ConstraintLayout.LayoutParams) guideMiddle2.getLayoutParams();

        tvLoadingProgress = findViewById(R.id.tvLoadingProgress);
        tvLoadingProgress.setVisibility(View.INVISIBLE);

        // The surface's holder and LayoutParams are taken once. The layout code keeps resizing
        // this same LayoutParams object.
        playerSurfaceView = findViewById(R.id.surface_view);
        holder = playerSurfaceView.getHolder();
        videoParams = playerSurfaceView.getLayoutParams();

        setActivityTitle(getStringResources(R.string.control));

        // Expiry shows the "dashcam paused" notification. The REC_ENABLE_FAILS handler stops this
        // timer for a full or missing card, so the error notice is not followed by a paused
        // message.
        timeoutPause = new Timeout() {
            @Override
            public void timeoutExpired() {
                showCompleteNotification(getString(R.string.dashcam_paused_remotecontrolviewcontroller));
            }
        };
        timeout = new Timeout() {
            @Override
            public void timeoutExpired() {

            }
        };


        // The screen always starts in the paused state with the play icon shown. Live view is
        // requested later by the play button, or by viewDidAppear once liveViewPaused has been
        // cleared.
        setLiveViewPaused(true);
        // Only sets the stream source and listeners. Playback waits for the prepared callback or
        // for the live-view event.
        initFFmpegPlayer();

    }
//
//
//    ################################################################
//            #                   TOOLBAR                    #
//    ################################################################

    @Override
    protected void toolbarLogicImplementation(int toolBarType) {
        // The toolbar type argument is ignored; the toolbar is always shown with the control
        // title.
        showToolbar(true);
        setActivityTitle(getString(R.string.control));
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
    }

    //
//
//    ################################################################
//            #                   METHODS                    #
//    ################################################################
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The app language is re-applied before any string resource is read in this handler.
        super.onConfigurationChanged(newConfig);
        Language.getInstance().setLanguageAfterConfigChange(this);

        Logs.v(TAG, "### onConfigurationChanged ###   newConfig= " + newConfig);
        // The new orientation is stored, but the branches below read the orientation from the
        // current resources. Neither branch runs for an undefined orientation, which leaves the
        // previous layout unchanged.
        orientation = newConfig.orientation;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logs.v(TAG, "orientation direction =  ORIENTATION_PORTRAIT ");
            showToolbar(true);
            // In portrait the video occupies the top half: the bottom guideline sits at 50% of the
            // height, and the two middle guidelines at 35% and 15% lie within that band.
            guideTopParams.guidePercent = 0;
            guideBottomParams.guidePercent = 0.5f;
            guideMiddle1Params.guidePercent = 0.35f;
            guideMiddle2Params.guidePercent = 0.15f;
            guideTop.setLayoutParams(guideTopParams);
            guideBottom.setLayoutParams(guideBottomParams);
            guideMiddle1.setLayoutParams(guideMiddle1Params);
            guideMiddle2.setLayoutParams(guideMiddle2Params);
            ibPlay.setVisibility(View.VISIBLE);
            tvLiveStream.setVisibility(View.VISIBLE);

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The surface height is half of the screen height left after 97 dp is taken off. For
            // example, a 1920-pixel screen at density 2.625 gives 97 dp ≈ 254.6, rounded to 255
            // pixels, so (1920 − 255) / 2 = 832 pixels. MeasureSpec.getSize keeps only the size
            // bits, which for a plain pixel count like this is the same number.
            int height = (displayMetrics.heightPixels - Math.round(IconicsUtils.convertDpToPx(this, 97))) / 2;
            videoParams.height = View.MeasureSpec.getSize(height);
            videoParams.width = View.MeasureSpec.getSize(displayMetrics.widthPixels);

            // Leaving fullscreen restores the status bar that landscape hid.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }


        // In landscape the toolbar is hidden, the bottom guideline moves to 100% and the window
        // goes fullscreen, so the surface is given the full display width and height. The middle
        // guidelines move to 70% and 30%.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logs.v(TAG, "orientation direction =  ORIENTATION_LANDSCAPE ");
            showToolbar(false);
            guideTopParams.guidePercent = 0;
            guideBottomParams.guidePercent = 1f;
            guideMiddle1Params.guidePercent = 0.7f;
            guideMiddle2Params.guidePercent = 0.3f;

            guideTop.setLayoutParams(guideTopParams);
            guideBottom.setLayoutParams(guideBottomParams);
            guideMiddle1.setLayoutParams(guideMiddle1Params);
            guideMiddle2.setLayoutParams(guideMiddle2Params);

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            videoParams.height = View.MeasureSpec.getSize(displayMetrics.heightPixels);
            videoParams.width = View.MeasureSpec.getSize(displayMetrics.widthPixels);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
        // Tells the bound service's binder that this activity is going through a configuration
        // change.
        getBinder().setActivityIsChangingConfiguration(true);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Logs.v(TAG, "### onSaveInstanceState ###  savedInstanceState= " + savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logs.v(TAG, "### onRestoreInstanceState ###  savedInstanceState= " + savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Language.getInstance().setLanguageAfterConfigChange(this);
        Logs.v(TAG, "++ ON START ++");

        // If the app language changed while this screen was away, the screen finishes and
        // SettingsActivity starts instead. The stored id is updated first, so the same change is
        // not acted on twice. viewDidAppear still runs below, for this finishing instance.
        if (!language_id.equals(Language.getInstance().appLanguage())) {

            language_id = Language.getInstance().appLanguage();

            final Intent intent = new Intent(this, SettingsActivity.class);
            finish();
            startActivity(intent);
        }

        // Runs on every start, so returning from the Wi-Fi link screen or from browsing re-applies
        // the live-view and card state.
        viewDidAppear();
    }

    /**
     * Repeats the orientation layout of onConfigurationChanged, so a screen created or resumed in
     * either orientation gets the same guideline positions and surface size; the two copies must
     * be changed together.
     */
    @Override
    public synchronized void onResume() {

        super.onResume();
        Logs.v(TAG, "+ ON RESUME +");

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logs.v(TAG, "orientation direction =  ORIENTATION_PORTRAIT ");
            showToolbar(true);
            guideTopParams.guidePercent = 0;
            guideBottomParams.guidePercent = 0.5f;
            guideMiddle1Params.guidePercent = 0.35f;
            guideMiddle2Params.guidePercent = 0.15f;
            guideTop.setLayoutParams(guideTopParams);
            guideBottom.setLayoutParams(guideBottomParams);
            guideMiddle1.setLayoutParams(guideMiddle1Params);
            guideMiddle2.setLayoutParams(guideMiddle2Params);
            ibPlay.setVisibility(View.VISIBLE);
            tvLiveStream.setVisibility(View.VISIBLE);

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = (displayMetrics.heightPixels - Math.round(IconicsUtils.convertDpToPx(this, 97))) / 2;
            videoParams.height = View.MeasureSpec.getSize(height);
            videoParams.width = View.MeasureSpec.getSize(displayMetrics.widthPixels);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }


        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logs.v(TAG, "orientation direction =  ORIENTATION_LANDSCAPE ");
            showToolbar(false);
            guideTopParams.guidePercent = 0;
            guideBottomParams.guidePercent = 1f;
            guideMiddle1Params.guidePercent = 0.7f;
            guideMiddle2Params.guidePercent = 0.3f;

            guideTop.setLayoutParams(guideTopParams);
            guideBottom.setLayoutParams(guideBottomParams);
            guideMiddle1.setLayoutParams(guideMiddle1Params);
            guideMiddle2.setLayoutParams(guideMiddle2Params);

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            videoParams.height = View.MeasureSpec.getSize(displayMetrics.heightPixels);
            videoParams.width = View.MeasureSpec.getSize(displayMetrics.widthPixels);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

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

        // A permission rationale dialog left open would otherwise outlive the visible screen.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        timeout.stop();
        timeoutPause.stop();
        // Live view is turned off when the screen stops, but only when a device is bound and
        // BLE-connected and no Wi-Fi link flow for live view is under way. Setting liveViewPaused
        // here means returning to the screen does not restart the stream on its own.
        if (isBound) {
            if (dashcamDevice.get() != null) {
                if (dashcamDevice.get().isBLELinkConnected() && !liveViewPending) {
                    dashcamDevice.get().getRcLV().send_DisableLiveView();
                    setLiveViewPaused(true);
                    playerSurfaceView.stopVideo();
                }
            }
        }
        // Set before super.onStop.
        isHidden = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logs.v(TAG, "--- ON DESTROY ---");
        // Called before super.onDestroy.
        uninitFFmpegPlayer();
        super.onDestroy();
    }

    @Override
    protected void onServiceBinded(DashCamBleService.DashCamBinder binder) {
        Logs.v(TAG, "onServiceBinded()");

        // viewDidAppear runs again here because the device is only reachable after binding; an
        // earlier call from onStart returns at its isBound check.
        viewDidAppear();
        // viewDidAppear has already left the screen when there is no device.
        if (dashcamDevice.get() == null) return;
        // Requests firmware info, global card status and the record-in-loop preference. Their
        // replies fill the state read by showUpdateNotification, showViewCardState and the event
        // handlers.
        dashcamDevice.get().getRcDFU().send_GET_FirmwareInfo();
        dashcamDevice.get().getRcCard().send_GET_GlobalStatus();
        dashcamDevice.get().getRcPref().send_GET_RecordInLoop();

        // Called right after the requests are sent, so the firmware values are often still
        // unknown; the retry loop inside then polls until both have arrived.
        showUpdateNotification();
    }

    boolean updateNotificationShown = false;

    /**
     * Shows the upgrade prompt at most once per instance, guarded by updateNotificationShown. The
     * prompt appears only when both firmware values are known and their text differs without
     * regard to case. Accepting it opens the firmware upgrade screen.
     */
    void showUpdateNotification() {
        if (!updateNotificationShown) {
            final DashcamFirmware curent = dashcamDevice.get().getRcDFU().getCurrentFirmware();
            final DashcamFirmware update = dashcamDevice.get().getRcDFU().getUpgradeFirmware();
            // Versions are compared on their lower-cased toString text, so two values that differ
            // only in letter case count as the same firmware.
            if (curent != null && update != null
                    && !curent.toString().toLowerCase().equals(update.toString().toLowerCase())) {
                System.out.println("curent firmware " + curent + "updated firmware " + update);
                showUpgradeMessage(getStringResources(R.string.a_new_firmware_version_is_available_for_your_dashcam), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object statusCode) {
                        gotoFirmwareUpgradeViewController();
                    }
                });
                updateNotificationShown = true;
            } else {
                System.out.println("curent firmware " + curent + "updated firmware " + update);
                // Re-checks 100 ms later on the calling thread's looper. The check repeats while
                // either firmware is still unknown and the screen is not destroyed. When both are
                // known and equal, it stops without setting updateNotificationShown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Retry until both firmware versions are known
                        if ((curent == null || update == null) && !isDestroyed()) {
                            showUpdateNotification();
                        }
                    }
                }, 100);

            }
        }
    }

    @Override
    protected void onServiceUnbinded() {
        Logs.v(TAG, "onServiceUnbinded()");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_template_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        // The toolbar home item is consumed without action, so it does not navigate away from this
        // screen.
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
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Handles two request codes: the Wi-Fi link flow started for live view, and the app
        // settings screen opened from showSettingsDialog.
        super.onActivityResult(requestCode, resultCode, data);

        Logs.d(TAG, "onActivityResult, resultCode=  " + resultCode + " ,requestCode= " + requestCode + "Intent = " + data);

        // REQUEST_WIFILinkActivityForLiveVew comes from the play button's WiFi link flow. On RESULT_OK live view becomes
        // pending and is started by viewDidAppear. RESULT_CANCELED leaves liveViewPending as it
        // was.
        if (requestCode == Constants.REQUEST_WIFILinkActivityForLiveVew) {
            if (resultCode == Activity.RESULT_OK) {
                liveViewPending = true;
            } else if (resultCode == Activity.RESULT_CANCELED) {
            } else if (resultCode == Constants.RESULT_WIFI_REBIND_FAIL) {
                liveViewPending = false;
                dashcamDevice.get().getRcLV().send_DisableLiveView();
                setLiveViewPaused(true);
                if (dashcamDevice.get().isWIFILinkValid() && dashcamDevice.get().isMobileDataOn()) {
                    this.showCompleteMessage(getString(R.string.notification_turn_off_mobile_data), new CompletationHandler() {
                        @Override
                        public void onTaskCompleted(Object statusCode) {
                        }
                    });
                }
            }
        } else if (requestCode == Constants.REQUEST_ACTION_APPLICATION_DETAILS_SETTINGS) {
            // After the user returns from app settings, the permission is checked again. If it is
            // now granted, the local media file manager is initialized with a completion handler
            // that does nothing.
            if (isWriteStoragePermissionGranted()) {

                initLocalDatabaseFiles(new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object statusCode) {
                    }
                });
            }
        }
    }


    /**
     * EventBus delivers every Event here on the main thread, so the handlers can touch views
     * directly. Each branch matches one event type in order, and event types not listed are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(final Event event) {

        Logs.d(TAG, "eventOccured: " + event);
        // Every card-state event only refreshes the banner; showViewCardState reads the current
        // card info itself and does not use the event's data.
        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_STATE_GET_COMPLETE) {
            showViewCardState();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_ALLMOST_FULL) {
            showViewCardState();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_FULL) {
            showViewCardState();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_WARNING) {
            showViewCardState();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_ERROR) {
            showViewCardState();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_VALID) {
            showViewCardState();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_REC_STATE_COMPLETE) {
            // The record button follows the recorder state held by the device, not any data
            // carried by the event.
            if (dashcamDevice.get().getRcRec().isRecorderRecording())
                showViewRecording();
            else
                showViewPause();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_SENSOR_CRASH_STATE_UPDATE) {
            // A crash-sensor update reports crash recording as under way only when a card is
            // present; without one it shows the card-not-detected error instead.
            boolean status = dashcamDevice.get().getRcCard().getDcfInfo_CardStatus();
            if (status) {
                showCompleteNotification(getString(R.string.crash_recording_in_progress));
                Log.v("DASHCAM_EVT_ ", getString(R.string.crash_recording_in_progress));
                showViewRecording();
            } else {
                showErrorNotification(getString(R.string.cannot_record_crashes_card_not_detected));
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_REC_ENABLE_FAILS) {
            // Ignored unless the event came from this device's recorder object. Only the
            // "error.rc_rec.card_is_full" and "error.rc_rec.card_not_inserted" error strings
            // produce a message. Both also stop timeoutPause, so no paused notice follows the
            // error.
            if (!this.dashcamDevice.get().getRcRec().equals(event.eventSource)) return;

            String error = event.getErrorString();
            if (error != null && error.equals("error.rc_rec.card_is_full")) {
                timeoutPause.stop();
                showErrorNotification(getString(R.string.dashcam_accessory_fails_card_is_full));
                showViewCardState();
            }
            if (error != null && error.equals("error.rc_rec.card_not_inserted")) {
                timeoutPause.stop();
                showErrorNotification(getString(R.string.dashcam_accessory_fails_card_not_inserted));
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_REC_START_COMPLETE) {
            showCompleteNotification(getString(R.string.dashcam_recording));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_REC_START_FAILS) {
            // The failure message is picked in this order: no card detected, card full, the
            // not-formatted "error.rc_dcf.fs" error, then zero video files (reported as full), and
            // otherwise a plain retry message.
            boolean cardStatus = dashcamDevice.get().getRcCard().getDcfInfo_CardStatus();
            if (cardStatus == true) {
                boolean isFull = dashcamDevice.get().getRcCard().getDcfInfo_CardFull();
                if (isFull) {
                    showErrorNotification(getString(R.string.cannot_start_video_recording_card_is_full));
                    showViewCardState();
                } else {
                    String error = dashcamDevice.get().getRcCard().getCardErrorDescription();
                    if (error != null && error.equals("error.rc_dcf.fs")) {
                        showErrorNotification(getString(R.string.cannot_start_video_recording_card_not_formatted));
                    } else {
                        if (totalVideoFiles == 0) {
                            showErrorNotification(getString(R.string.cannot_start_video_recording_card_is_full));
                        } else
                            showErrorNotification(getString(R.string.cannot_start_video_recording_please_try_again));
                    }
                }
            } else {
                showErrorNotification(getString(R.string.cannot_start_video_recording_card_not_detected));
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_REC_STOP_COMPLETE) {
            // A completed stop arms timeoutPause for 2000; its expiry shows the paused
            // notification.
            timeoutPause.start(2000);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_REC_STOP_FAILS) {
            showErrorNotification(getString(R.string.dashcam_accessory_cannot_stop_recording_remotecontrolviewcontroller));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_REC_EVENT_COMPLETE) {
            // The success notices for events and snapshots check event.data against this device's
            // recorder, while the failure handlers check event.eventSource.
            if (this.dashcamDevice.get().getRcRec().equals(event.data))
                showCompleteNotification(getString(R.string.recording_an_event_remotecontrolviewcontroller));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_REC_EVENT_FAILS) {
            // The returned error string is not used. Nothing is shown when no card is detected. A
            // full card or the "error.rc_dcf.fs" error is reported only while no crash recording
            // is running; during crash recording the decision falls through to the command and
            // video type checks below.
            event.getErrorString();
            boolean cardStatus = dashcamDevice.get().getRcCard().getDcfInfo_CardStatus();
            if (cardStatus == true) {
                boolean isFull = dashcamDevice.get().getRcCard().getDcfInfo_CardFull();
                if (isFull && !dashcamDevice.get().getRcSensor().isCrashRecording()) {
                    showErrorNotification(getString(R.string.cannot_record_events_card_is_full));
                } else {
                    String errorMessage = dashcamDevice.get().getRcCard().getCardErrorDescription();
                    if (errorMessage != null && errorMessage.equals("error.rc_dcf.fs") && !dashcamDevice.get().getRcSensor().isCrashRecording()) {
                        showErrorNotification(getString(R.string.cannot_record_events_card_not_formatted));
                    } else {
                        Log.d("RemoteControl", "videoCommandType = " + videoCommandType + "videoType = " + videoType);
                        // videoCommandType and videoType pick a message by pair: (1, 2) and (0, 2)
                        // name a crash recording in progress, for events and for videos
                        // respectively, and (0, 1) names an event recording in progress. Any other
                        // pair is reported as a full card and refreshes the banner.
                        if (videoCommandType == 1 && videoType == 2)
                            showErrorNotification(getString(R.string.cannot_record_events_crash_recording_in_progress));
                        else if (videoCommandType == 0 && videoType == 2)
                            showErrorNotification(getString(R.string.cannot_record_videos_crash_recording_in_progress));
                        else if (videoCommandType == 0 && videoType == 1)
                            showErrorNotification(getString(R.string.cannot_record_videos_event_recording_in_progress));
                        else {
                            showErrorNotification(getString(R.string.cannot_record_events_card_is_full));
                            showViewCardState();
                        }
                    }
                }
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_REC_IMAGE_COMPLETE) {
            if (this.dashcamDevice.get().getRcRec().equals(event.data))
                showCompleteNotification(getString(R.string.snapshot_complete));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_REC_IMAGE_FAILS) {
            // Ignored unless the event came from this device's recorder. The message is then
            // picked in order: card full from the card info, the "error.rc_dcf.ejected" error, the
            // "error.rc_dcf.fs" error, the cardIsFull flag (which also refreshes the banner), and
            // otherwise a retry message.
            if (!this.dashcamDevice.get().getRcRec().equals(event.eventSource)) return;

            event.getErrorString();
            if (dashcamDevice.get().getRcCard().getDcfInfo_CardFull()) {
                showErrorNotification(getString(R.string.cannot_take_snapshot_card_is_full));
            } else {
                String errorMessage = dashcamDevice.get().getRcCard().getCardErrorDescription();
                System.out.println(errorMessage);
                if (errorMessage != null && errorMessage.equals("error.rc_dcf.ejected")) {
                    showErrorNotification(getString(R.string.cannot_take_snapshot_card_not_detected));
                } else {
                    String errorMessage1 = dashcamDevice.get().getRcCard().getCardErrorDescription();
                    if (errorMessage1 != null && errorMessage1.equals("error.rc_dcf.fs")) {
                        showErrorNotification(getString(R.string.cannot_take_snapshot_card_not_formatted));
                    } else {
                        if (cardIsFull) {
                            showErrorNotification(getString(R.string.cannot_take_snapshot_card_is_full));
                            showViewCardState();
                        } else
                            showErrorNotification(getString(R.string.cannot_take_snapshot_please_try_again));
                    }
                }
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_BACKGROUND) {
            // Live view is turned off on the device whenever the app goes to the background while
            // bound, whatever the button state; liveViewPaused is left as it was so it can be
            // restored in the foreground.
            if (isBound) {
                dashcamDevice.get().getRcLV().send_DisableLiveView();
            }
            enterInBackground();
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND) {
            // On return to the foreground: a lost BLE link closes the screen. With a valid Wi-Fi
            // link, live view is re-enabled or kept off according to liveViewPaused. Without Wi-Fi
            // the button is set to paused. The card banner and record icon are then refreshed. If
            // the service is no longer bound, the activity finishes.
            enterInForeground();
            if (isBound) {
                if (!dashcamDevice.get().isBLELinkConnected()) {
                    onBackPressed();
                    return;
                }

                if (dashcamDevice.get().isWIFILinkValid()) {
                    if (!liveViewPaused) {
                        sendEnableLiveView();
                    } else {
                        dashcamDevice.get().getRcLV().send_DisableLiveView();
                    }
                } else {
                    uninitFFmpegPlayer();
                    setLiveViewPaused(true);
                }

                showViewCardState();
                if (dashcamDevice.get().getRcRec().isRecorderRecording())
                    showViewRecording();
                else
                    showViewPause();
            } else {
                finish();
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_SET_FAILS) {
            showErrorNotification(getString(R.string.fail_to_enable_video_streaming_try_again_1));
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_SET_COMPLETE) {
            // The device has answered the live-view command, so the timeout is stopped. Playback
            // then follows the device's reported live-view state rather than the command that was
            // sent, so a disable reply stops the player.
            timeout.stop();
            int clientID = android.os.Process.myPid();
            Logs.v(TAG, "Process ID: " + clientID);
            if (dashcamDevice.get().getRcLV().isLiveViewEnabled()) {
                playerSurfaceView.startVideo();
            } else {
              playerSurfaceView.stopVideo();
            }
        } else if (event.eventType == eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED) {
            // Only a disconnect of this screen's own peripheral shows the error; dismissing it
            // opens the paired dashcams screen. Disconnects of other peripherals are ignored.
            final BleDashcamPeripheral peripheral = (BleDashcamPeripheral) event.data;
            if (bleDashcamPeripheral.get().equals(peripheral)) {

                showErrorMessage(getString(R.string.dashcam_disconnected_remotecontrolviewcontroller_1), new CompletationHandler() {
                    @Override
                    public void onTaskCompleted(Object statusCode) {
                        gotoPairedDashcamsViewController();
                    }
                });
            }
        }
    }


    //
//
//    ################################################################
//            #                   METHODS                    #
//    ################################################################

    private void viewDidAppear() {
        // The progress text is reset before the isBound check, so it is hidden even when the
        // service is not bound yet.
        Logs.v(TAG, "viewDidAppear(), isBound: " + isBound);
        tvLoadingProgress.setVisibility(View.INVISIBLE);
        tvLoadingProgress.setText("Loading networks... " + "0%");
        if (!isBound) return;

        // With no device after binding the screen cannot work and backs out at once.
        // onServiceBinded relies on this early return before it uses the device.
        if (dashcamDevice.get() == null) {
            Logs.e(TAG, "dashcamDevice is NULL !!!!!!!!!!!!");
            onBackPressed();
            return;
        }

        setActivityPromt(dashcamDevice.get().getName());

        // The record icon is set before the BLE check, so it reflects the device state even when
        // the disconnect dialog below is shown.
        if (dashcamDevice.get().getRcRec().isRecorderRecording())
            showViewRecording();
        else
            showViewPause();

        isHidden = false;
        // Without BLE the screen shows the disconnect dialog and stops here, leaving the card
        // banner, browsing and live view untouched.
        if (!dashcamDevice.get().isBLELinkConnected()) {
            showErrorMessage(getString(R.string.dashcam_disconnected_remotecontrolviewcontroller_1), new CompletationHandler() {
                @Override
                public void onTaskCompleted(Object statusCode) {
                    gotoPairedDashcamsViewController();
                }
            });

            return;
        }

        // When Wi-Fi is already linked, the Wi-Fi route is rebound on each appearance before any
        // browsing or stream command is sent.
        if (dashcamDevice.get().isWIFILinkValid()) {
            getActivityDashcamDevice().rebindWiFiRoute();
        }

        showViewCardState();
        if (dashcamDevice.get().getRcRec().isRecorderRecording())
            showViewRecording();
        else
            showViewPause();

        // A pending browse takes precedence over live view; browsing opens only if Wi-Fi is valid,
        // and uses the same card checks as the browse button. Live view is resumed only if the
        // user had not paused it. Without Wi-Fi the button drops back to paused.
        if (browsePending) {
            browsePending = false;
            if (dashcamDevice.get().isWIFILinkValid()) {
                if (dashcamDevice.get().getRcCard().getDcfInfo_CardStatus() == true) {
                    gotoBrowseCardViewController();
                } else {
                    String error = dashcamDevice.get().getRcCard().getCardErrorDescription();
                    if (error != null && error.equals("error.rc_dcf.fs")) {
                        gotoBrowseCardViewController();
                    } else {
                        showErrorNotification(getString(R.string.sd_card_not_found_remotecontrolviewcontroller_1));
                    }
                }
            }
        } else if (!liveViewPaused) {

            if (dashcamDevice.get().isWIFILinkValid()) {
                sendEnableLiveView();
            } else {
                setLiveViewPaused(true);
            }
        }
        // Cleared on every path that gets past the BLE check, so a later onStop can again disable
        // live view normally.
        liveViewPending = false;
    }

    /**
     * Keeps the flag and the play button in step. Paused shows the play icon fully opaque. Playing
     * shows the pause icon at 30% opacity, so it stays faint over the video.
     */
    private void setLiveViewPaused(boolean liveViewPaused) {
        this.liveViewPaused = liveViewPaused;

        if (liveViewPaused) {
            ibPlay.setImageDrawable(getDrawable(R.drawable.img_video_play));
            ibPlay.setAlpha(1.0f);
        } else {
            ibPlay.setImageDrawable(getDrawable(R.drawable.img_video_pause));
            ibPlay.setAlpha(0.3f);
        }
    }

    private void initFFmpegPlayer() {
        Logs.i(TAG, "initFFmpegPlayer()______________");
        // The source must be set before playback can be prepared. The listeners below forward
        // player callbacks to the UI.
        playerSurfaceView.setSource(url);
        playerSurfaceView.setPreparedListener(new FFOnpreparedListener() {
            @Override
            public void onPrePared() {
                Logs.i(TAG, "onPrePared()______ Ready to start playing");
                // Only the progress text change is posted to the UI thread. startVideo is called
                // directly on the thread that delivered the prepared callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLoadingProgress.setVisibility(View.INVISIBLE);
                        tvLoadingProgress.setText("Loading networks... " + "0%");
                    }
                });
                playerSurfaceView.startVideo();
            }
        });
        playerSurfaceView.setmOnReleasedListener(new FFOnReleasedListener() {
            @Override
            public void onReleased(boolean bl) {
                Logs.i(TAG, "onReleased()______ released: " + bl);
            }
        });
        // Each progress report shows the text with the percent value as given, for example "5"
        // gives "Loading networks... 5%". The prepared callback and viewDidAppear hide it again.
        playerSurfaceView.setmOnLoadListener(new FFOnLoadListener() {
            @Override
            public void onLoad(String percent_s) {
                tvLoadingProgress.setVisibility(View.VISIBLE);
                tvLoadingProgress.setText("Loading networks... " + percent_s + "%");
            }
        });
        playerSurfaceView.setmOnErrorListner(new FFOnErrorListener() {
            @Override
            public void onError(final int i, final String s) {
                Logs.e(TAG, "onError()____" + i + " " + s);
                // The Thread object is only used as a Runnable here: runOnUiThread calls its run
                // method on the UI thread, and no separate thread is started. Both dialogs close
                // the screen through onBackPressed when dismissed.
                RemoteControlViewActivityFFmpeg.this.runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If the Wi-Fi adapter is still enabled, the dialog shows the player's
                        // error code and text. If the adapter is off, it shows a message saying
                        // the adapter was turned off.
                        if (wiFiManager.isWifiEnabled()) {
                            showErrorMessage(getString(R.string.live_stream_error) + "Error Code: " + String.valueOf(i) + " " + s, new CompletationHandler() {
                                @Override
                                public void onTaskCompleted(Object statusCode) {
                                    onBackPressed();
                                }
                            });
                        } else {
                            showErrorMessage(getString(R.string.wifi_adaptor_was_turned_off), new CompletationHandler() {
                                @Override
                                public void onTaskCompleted(Object statusCode) {
                                    onBackPressed();
                                }
                            });
                        }
                    }
                }));

            }
        });
        playerSurfaceView.setmOnPauseListener(new FFOnPauseListener() {
            @Override
            public void onPause() {
                Logs.d(TAG, "onPause()___: Paused");
                // Player pause and resume callbacks only switch the play button; no command is
                // sent to the device from here.
                setLiveViewPaused(true);
            }
        });
        playerSurfaceView.setmOnResumListener(new FFOnResumListener() {
            @Override
            public void onResume() {
                Logs.d(TAG, "onResume()___: Resumed");
                setLiveViewPaused(false);
            }
        });

    }

    /**
     * Writes a log line. Called from onDestroy and when the app returns to the foreground without
     * a valid Wi-Fi link.
     */
    private void uninitFFmpegPlayer() {
        Logs.i(TAG, "uninitFFmpegPlayer()______________");
    }

    /**
     * Shows the stop icon on the record button and the REC indicator; showViewPause reverses both.
     */
    private void showViewRecording() {
        ibRecStart.setImageResource(R.drawable.img_rec_stop);
        imageViewRecording.setVisibility(View.VISIBLE);
    }

    private void showViewPause() {
        ibRecStart.setImageResource(R.drawable.img_rec_start);
        imageViewRecording.setVisibility(View.INVISIBLE);
    }

    /**
     * The banner has a detailed form only when a card is present and the record-in-loop preference
     * has arrived as a non-empty value. In every other case, including a present card whose
     * preference is still missing, the red error form below is shown with text chosen from the
     * card error description.
     */
    private void showViewCardState() {

        boolean isCardIn = dashcamDevice.get().getRcCard().getDcfInfo_CardStatus();

        if (isCardIn == true && dashcamDevice.get().getRcPref().recordInLoop != null && !dashcamDevice.get().getRcPref().recordInLoop.equals("")) {


            Logs.v(TAG, "showViewCardState()_____ recordInLoop " + dashcamDevice.get().getRcPref().recordInLoop);
            Logs.v(TAG, "((DashcamDevice) dashcamDevice.get()).getRcCard(): " + dashcamDevice.get().getRcCard());
            // These counts are cached in fields; eventOccured later reads totalVideoFiles to
            // decide between "card full" and "try again" messages.
            totalVideoFiles = dashcamDevice.get().getRcCard().getDcfInfo_TotalVideoFiles();
            totalCrashFiles = dashcamDevice.get().getRcCard().getDcfInfo_TotalCrashFiles();
            totalEventFiles = dashcamDevice.get().getRcCard().getDcfInfo_TotalEventFiles();
            totalShockFiles = dashcamDevice.get().getRcCard().getDcfInfo_TotalShockFiles();
            totalImageFiles = dashcamDevice.get().getRcCard().getDcfInfo_TotalImageFiles();

            boolean cardIsFull = dashcamDevice.get().getRcCard().getDcfInfo_CardFull();
            Logs.v(TAG, "CardIsFull " + cardIsFull);
            long cardFree = dashcamDevice.get().getRcCard().getDcfInfo_CardFreeCapacity();
            long cardTotal = dashcamDevice.get().getRcCard().getDcfInfo_CardTotalCapacity();

            // Usage stays 0 when free space is not below total, which also avoids dividing by a
            // zero total.
            int usageCard = 0;
            if (cardFree < cardTotal) {

                // The used percentage is truncated to an integer. At 10% or more it is shifted
                // down by 10 and scaled by 1.1. For example, total 1000 and free 300 give 70, then
                // 60, then 66. A full card gives 100, then 90, then 99. A value of 5 stays 5.
                usageCard = (int) ((float) ((cardTotal - cardFree) * 100.0) / cardTotal);
                if (usageCard >= 10) {
                    usageCard = usageCard - 10;
                    usageCard = (int) (1.1 * usageCard);
                }
            }
            // A full card wins over every other state: a red banner with only the "SD card full"
            // text and no usage figure.
            if (dashcamDevice.get().getRcCard().getDcfInfo_CardFull()) {
                tvCardState.setBackground(getDrawable(R.color.redColor));
                tvCardState.setTextColor(getResources().getColor(R.color.whiteColor));
                tvCardState.setVisibility(View.VISIBLE);
                Logs.v(TAG, "showViewCardState 1");
                String cardState = getString(R.string.sd_card_full);
                tvCardState.setText(cardState);
            } else if (dashcamDevice.get().getRcPref().recordInLoop.equals("0")) {
                tvCardState.setVisibility(View.VISIBLE);
                if (dashcamDevice.get().getRcCard().getDcfInfo_CardAllmostFull()) {
                    Logs.v(TAG, "showViewCardState 2");
                    tvCardState.setBackground(getDrawable(R.color.redColor));
                    tvCardState.setTextColor(getResources().getColor(R.color.whiteColor));
                    String cardState = getString(R.string.sd_card_full) + "\n" + getStringResources(R.string.usage) + " " + usageCard + "%";
                    tvCardState.setText(cardState);
                } else if (dashcamDevice.get().getRcCard().getDcfInfo_CardWarning()) {
                    Logs.v(TAG, "showViewCardState 3");
                    tvCardState.setBackground(getDrawable(R.color.yellow));
                    tvCardState.setTextColor(getResources().getColor(R.color.black));
                    String cardState = getString(R.string.sd_card_ready_usage) + " " + usageCard + "%";
                    tvCardState.setText(cardState);
                } else {
                    Logs.v(TAG, "showViewCardState 4");
                    tvCardState.setBackground(getDrawable(R.color.blue));
                    tvCardState.setTextColor(getResources().getColor(R.color.whiteColor));
                    String cardState = getString(R.string.sd_card_ready_usage) + " " + usageCard + "%";
                    tvCardState.setText(cardState);
                }
            } else {
                tvCardState.setVisibility(View.VISIBLE);
                // Any other recordInLoop value selects this branch. Here red or yellow is used
                // only when totalVideoFiles is 0; with any video files present, the banner stays
                // blue whatever the almost-full or warning flags say.
                if (dashcamDevice.get().getRcCard().getDcfInfo_CardAllmostFull() && totalVideoFiles == 0) {
                    Logs.v(TAG, "showViewCardState 5");
                    tvCardState.setBackground(getDrawable(R.color.redColor));
                    tvCardState.setTextColor(getResources().getColor(R.color.whiteColor));
                    String cardState = getString(R.string.sd_card_full) + "\n" + getStringResources(R.string.usage) + " " + usageCard + "%";
                    tvCardState.setText(cardState);
                } else if (dashcamDevice.get().getRcCard().getDcfInfo_CardWarning() && totalVideoFiles == 0) {
                    Logs.v(TAG, "showViewCardState 6");
                    tvCardState.setBackground(getDrawable(R.color.yellow));
                    tvCardState.setTextColor(getResources().getColor(R.color.black));
                    String cardState = getString(R.string.sd_card_ready_usage) + " " + usageCard + "%";
                    tvCardState.setText(cardState);
                } else {
                    Logs.v(TAG, "showViewCardState 7");
                    tvCardState.setBackground(getDrawable(R.color.blue));
                    tvCardState.setTextColor(getResources().getColor(R.color.whiteColor));
                    String cardState = getString(R.string.sd_card_ready_usage) + " " + usageCard + "%";
                    tvCardState.setText(cardState);
                }
            }
        } else {
            tvCardState.setBackground(getDrawable(R.color.redColor));
            tvCardState.setTextColor(getResources().getColor(R.color.whiteColor));
            tvCardState.setVisibility(View.VISIBLE);
            // The error strings map to banner text: "error.rc_dcf.ejected" to ejected,
            // "error.rc_dcf.fs" to not formatted, "error.rc_dcf.not_ready" to initializing. A null
            // or any other value shows the generic card error.
            String error = dashcamDevice.get().getRcCard().getCardErrorDescription();
            if (error != null && error.equals("error.rc_dcf.ejected")) {
                Logs.v(TAG, "showViewCardState 8");
                tvCardState.setText(getString(R.string.sd_card_ejected));
            } else if (error != null && error.equals("error.rc_dcf.fs")) {
                tvCardState.setText(getString(R.string.sd_card_not_formatted_remotecontrolviewcontroller));
                Logs.v(TAG, "showViewCardState 9");
            } else if (error != null && error.equals("error.rc_dcf.not_ready")) {
                Logs.v(TAG, "showViewCardState 10");
                tvCardState.setText(getString(R.string.sd_card_initialize));
            } else {
                tvCardState.setText(getString(R.string.sd_card_error_remotecontrolviewcontroller));
                Logs.v(TAG, "showViewCardState 11");
            }
        }
    }

    public boolean isWriteStoragePermissionGranted() {

        // Runtime permission checks apply from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionId = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionId == PackageManager.PERMISSION_GRANTED) {
                Logs.v(TAG, "Permission is granted2");
                return true;
            } else {
                Logs.v(TAG, "Permission is revoked2");
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Logs.v(TAG, "Permission is granted2");
            return true;
        }
    }

    private void requestStoragePermission() {

        // Once the user has chosen never to be asked again, only the settings dialog can lead to
        // the permission, so no system request is made.
        if (PrefsHelper.getInstance().getStoragePermissionNeverAskAgain()) {

            showSettingsDialog();
        } else {

            // When Android says a rationale should be shown, a dialog with the rationale is shown
            // first; its button sends the request. A rationale dialog that is already open is
            // dismissed before the new one is built.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
                alertDialog = new AlertDialog.Builder(this).setTitle(R.string.storage_rationale_title)
                        .setMessage(R.string.storage_access_rationale_msg)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {

                                // Request code 126 is the value onRequestPermissionsResult
                                // switches on; both request calls must keep the same code.
                                ActivityCompat.requestPermissions(RemoteControlViewActivityFFmpeg.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        126);
                            }
                        }).show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        126);
            }
        }
    }

    private void showSettingsDialog() {
        Logs.v(TAG, "showSettingsDialog()_______________");
        // The negative button opens the app settings, and the positive button only cancels the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(RemoteControlViewActivityFFmpeg.this);

        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setNegativeButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openSettings();
            }
        });
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        builder.show();

    }

    // Opens the app's details screen in the system settings
    private void openSettings() {


        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI built from this app's package name makes the settings screen open on
        // this app's own details.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);

        // REQUEST_ACTION_APPLICATION_DETAILS_SETTINGS makes onActivityResult re-check storage access
        // on return.
        startActivityForResult(intent, Constants.REQUEST_ACTION_APPLICATION_DETAILS_SETTINGS);

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            case 126:
                Logs.i(TAG, "Received response for STORAGE permission request.");
                // Granted only when exactly one result came back and it is PERMISSION_GRANTED; an
                // empty result array, as Android returns when the request is interrupted, counts
                // as denied.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logs.i(TAG, "Storage permission has now been granted. Showing preview.");
                    initLocalDatabaseFiles(new CompletationHandler() {
                        @Override
                        public void onTaskCompleted(Object statusCode) {

                        }
                    });
                } else {
                    // A denial for which Android no longer offers a rationale is stored as
                    // never-ask-again, so the next browse click goes straight to
                    // showSettingsDialog.
                    if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        PrefsHelper.getInstance().setStoragePermissionNeverAskAgain();
                    }
                }
                // Returns here so that the permission result for code 126 is not also passed to
                // the superclass.
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initLocalDatabaseFiles(final CompletationHandler completationHandler) {
        Logs.v(TAG, "initLocalDatabaseFiles()");
        DashcamMediaFile.initializeMediaFileManager(new ProgressCallback() {
            @Override
            public void onProgress(Integer progress) {

                // Only a null progress value counts as completion. Numeric progress values are
                // ignored, and a null handler is skipped.
                if (progress == null) {
                    if (completationHandler != null) {
                        completationHandler.onTaskCompleted(null);
                    }
                }
            }
        });
    }

    private void sendEnableLiveView() {
        Logs.d(TAG, "sendEnableLiveView()_________");
        // Only sends the request; the player is started by the LIVEVIEW_SET_COMPLETE event, and a
        // failure arrives as LIVEVIEW_SET_FAILS.
        dashcamDevice.get().getRcLV().send_EnableLiveView();
    }
}
