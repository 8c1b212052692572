/*
 * Turns head-unit user commands and dashcam bus events into one serial queue of string commands,
 * each shown or spoken on the head unit after the previous one finishes. userAction and
 * eventOccured feed sendInQueue. queueItemRun matches the running command and hands the view or
 * preference screen a completion callback that calls queueItemRunNext, while a 30-second timeout
 * advances the queue if no callback arrives. setHmiLevel subscribes to the bus only at FULL, and
 * on entering FULL resumeState finds a connected dashcam and queues its status. The held
 * dashcamDevice, the running item and the init-state flags are shared by all of these paths.
 */
package ro.fentara.forddashcam.sdl_velrario;

import android.graphics.Bitmap;

import com.fo.ion.ble_library.events.Event;
import com.velrario.managers.SdlManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.conversions.DataConversion;
import ro.fentara.forddashcam.models.drivers.ble.ble_util.BleUtils;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_manager.BleDashCamManager;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.utils.time_util.Timeout;

/**
 * Receives the view's user actions through SDLViewAction, since the view is built with this
 * controller as its action target, and owns the queue that puts in order what the head unit shows
 * and says.
 */
public class SDLDashcamController implements SDLViewAction
{
    private static final String     TAG = "SDLDashcamController";
    /**
     * Debug switch; while it is true, every log call guarded by it in this class runs.
     */
    private static final boolean    D = true;

    /**
     * Head-unit display levels handled by setHmiLevel; UNKNOWN has no case in its switch, so
     * moving to it only unsubscribes from the bus.
     */
    public  enum    HMI_LEVEL{
        HMI_LEVEL_UNKNOWN,
        HMI_LEVEL_LIMITED,
        HMI_LEVEL_BACKGROUND,
        HMI_LEVEL_NONE,
        HMI_LEVEL_FULL
    };

    /**
     * Queue
     */
    private final int           QUEUE_TIMEOUT = 30000; // 30 sec
    /**
     * Items waiting behind the running one, in arrival order. userAction refuses new commands once
     * this holds more than three, but the event and resume paths add items without that cap.
     */
    private Queue<Object[]>     queue;
    /**
     * Item in progress; null means the queue is idle, so the next sendInQueue runs its item at
     * once instead of queueing it.
     */
    private Object[]            queueItem; // {cmd, userinfo, statusdata}
    /**
     * Fallback that advances the queue when the running item's completion has not come back within
     * QUEUE_TIMEOUT.
     */
    private Timeout             queueTimeout;
    private Timeout             warningTimeout;

    /**
     * Last level passed to setHmiLevel; null until the first call, so that first call always
     * counts as a change.
     */
    private HMI_LEVEL           hmiLevel;
    private SDLDashcamView      dashcamView;
    /**
     * Preference choice screens, linked to the same device as the view.
     */
    private SDLDashcamPref      dashcamPref;

    /**
     * Set while the busy message is up, so repeated over-limit commands show it once; cleared by
     * that message's completion.
     */
    private boolean             warningPending;
    private boolean             eventPending;
    /**
     * Card state snapshot taken by resumeState and read when the queued resume_state item runs,
     * not when it is queued; at most one of the four card flags is true.
     */
    private boolean             initStateFlag_CardValid;
    private boolean             initStateFlag_CardError;
    private boolean             initStateFlag_CardWarn;
    private boolean             initStateFlag_CardFull;
    /**
     * Recording state from the same snapshot, set independently of the card flags.
     */
    private boolean             initStateFlag_IsRecording;

    /**
     * Whether the next resume_state announcement is spoken; it starts true and is cleared after
     * the first run, so later resumes pass false.
     */
    private boolean             doResumeWithSpeak;
    /**
     * Dashcam the controller acts on. It is filled by resumeState, or by a link-connected event
     * when empty, and cleared by a disconnect event for the same device.
     */
    private DashcamDevice       dashcamDevice;
    /**
     * Lets the welcome item show its message once per controller; later welcome items are skipped.
     */
    private boolean             showWelcomeMessage;

    /**
     * Builds the view and preference screens on the given manager and starts with an empty, idle
     * queue. It subscribes to the event bus at once, before any HMI level is set, so link events
     * can already update dashcamDevice.
     */
    public SDLDashcamController(SdlManager manager) {
        this.dashcamView = new SDLDashcamView(manager, this);
        this.dashcamPref = new SDLDashcamPref(manager);
        this.queue = new LinkedList<>();
        this.queueItem = null;
        this.queueTimeout = new Timeout() {
            @Override
            public void timeoutExpired() {

                if (queueItem != null && queueItem.length >= 1) {
                    String cmd = (String) queueItem[0];
                }

                // Advances whether or not the running item's completion came back, so a view that
                // never calls back blocks the queue for no longer than QUEUE_TIMEOUT.
                queueItemRunNext();
            }
        };
        this.eventPending = false;
        // The first resume_state after construction is spoken.
        this.doResumeWithSpeak = true;
        this.showWelcomeMessage = true;


        this.warningTimeout = new Timeout() {
            @Override
            public void timeoutExpired() {

            }
        };

        registerEvents();
    }

    public HMI_LEVEL getHmiLevel() { return hmiLevel; }
    /**
     * Acts only on a real change. The subscription is switched first, then the per-level handler
     * runs, and hmiLevel is updated last, so handlers calling getHmiLevel still see the previous
     * level.
     */
    public void setHmiLevel(HMI_LEVEL hmi_level_new)
    {
        HMI_LEVEL hmi_level_current;

        Logs.v(TAG, "setHmiLevel()________: current hmiLevel: " + hmiLevel + " , new hmiLevel: " + hmi_level_new);
        hmi_level_current = hmiLevel;
        if (hmi_level_current != hmi_level_new)
        {
            // Bus events are delivered only while at FULL; every other level, including UNKNOWN,
            // unsubscribes.
            if (hmi_level_new == HMI_LEVEL.HMI_LEVEL_FULL)
                registerEvents();
            else
                unregisterEvents();

            switch (hmi_level_new)
            {
                case HMI_LEVEL_LIMITED:
                    hmiLevelLimited();
                break;
                case HMI_LEVEL_BACKGROUND:
                    hmiLevelBackground();
                break;
                case HMI_LEVEL_FULL:
                    // hmiLevelFull relies on hmiLevel not yet holding FULL at this point.
                    hmiLevelFull();
                break;

                case HMI_LEVEL_NONE:
                    hmiLevelNone();
                break;
            }

            hmiLevel = hmi_level_new;
        }
    }


    //==============================================================================================
    @Override
    public void userAction(String command, boolean isVoice)
    {
        // Cap on waiting items. With 4 already waiting the command is refused; with 3 it is
        // accepted and the queue grows to 4, plus the item that is running.
        int queue_size_max = 3;

        if (queue.size() > queue_size_max){
            // The busy message is shown once per burst, because warningPending stays true until
            // that message completes; the command itself is dropped either way.
            if (!warningPending) {
                warningPending = true;
                dashcamView.showMessage(localizedString(R.string.dashcam_is_busy), false, true, false, new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        warningPending = false;
                    }
                });
            }

            return;
        }

        Logs.v(TAG, "[SDLDashcamController] userAction : " + command + " isVoice : " + isVoice);

        // A voice command with no connected dashcam gets a spoken refusal and nothing more; touch
        // commands still go on and report a missing device themselves.
        if((dashcamDevice == null || !dashcamDevice.isBLELinkConnected()) && isVoice){
            dashcamView.sendVoice(localizedString(R.string.dashcam_is_disconnected_voice_commands_will_not_work));
        } else {
            // Set by the first command that matches. The recording commands below check it so that
            // only the first of them acts, while the settings commands set it without checking.
            boolean userActionFlag = false;

            if(command != null && command.toLowerCase().equals(localizedString(R.string.continuous_recording_sdl).toLowerCase()))
            {
                boolean firmwareSupported = false;
                // Continuous recording is queued only when the current firmware text is known and
                // lacks the character 5. Example: with a device whose firmware is null, support is
                // false, reportIfNoDevice returns false and the update message is shown; with no
                // device, the disconnected notice is queued instead.
                if(dashcamDevice != null && dashcamDevice.getRcDFU().getCurrentFirmware() != null &&  !dashcamDevice.getRcDFU().getCurrentFirmware().toString().contains("5")){
                    firmwareSupported = true;
                }
                userActionFlag = true;
                if(firmwareSupported){
                    sendInQueue(command,null);
                } else if (!reportIfNoDevice()) {
                    dashcamView.showUpdateMessage(null);
                }
            }

            // Settings commands are queued by their own text; queueItemRun matches the same
            // localized string when the item runs and opens the matching choice screen.
            if(command != null && command.toLowerCase().equals(localizedString(R.string.sd_card_settings_sdldashcamview).toLowerCase()))
            {
                userActionFlag = true;
                sendInQueue(command,null);
            }

            if(command != null && command.toLowerCase().equals(localizedString(R.string.video_record_time_sdldashcampref).toLowerCase()))
            {
                userActionFlag = true;
                sendInQueue(command,null);
            }

            if(command != null && command.toLowerCase().equals(localizedString(R.string.event_record_time_sdldashcampref).toLowerCase()))
            {
                userActionFlag = true;
                sendInQueue(command,null);
            }

            if(command != null && command.toLowerCase().equals(localizedString(R.string.crash_sensor_sdldashcamcontroller_2).toLowerCase()))
            {
                userActionFlag = true;
                sendInQueue(command,null);
            }

            if(command != null && command.toLowerCase().equals(localizedString(R.string.park_mode_sdldashcampref).toLowerCase()))
            {
                userActionFlag = true;
                sendInQueue(command,null);
            }

            if(command != null && command.toLowerCase().equals(localizedString(R.string.format_sd_card_sdldashcamview).toLowerCase()))
            {
                userActionFlag = true;
                sendInQueue(command,null);
            }

            // Recording commands go straight to the device and bypass the queue; when no device is
            // held, reportIfNoDevice queues the disconnected notice and the request is skipped.
            if(command != null && command.toLowerCase().equals(localizedString(R.string.pause_sdldashcamcontroller).toLowerCase()))
            {
                if (!userActionFlag) {
                    userActionFlag = true;
                    if (!reportIfNoDevice()) dashcamDevice.getRcRec().send_DoStopRecording();
                }
            }

            // Stop sends the same stop request as pause.
            if(command != null && command.toLowerCase().equals(localizedString(R.string.stop_sdldashcamcontroller).toLowerCase()))
            {
                if (!userActionFlag) {
                    userActionFlag = true;
                    if (!reportIfNoDevice()) dashcamDevice.getRcRec().send_DoStopRecording();
                }
            }

            // Start, video and record all send the same start request.
            if(command != null && command.toLowerCase().equals(localizedString(R.string.start_sdldashcamcontroller).toLowerCase()))
            {
                if (!userActionFlag) {
                    userActionFlag = true;
                    if (!reportIfNoDevice()) dashcamDevice.getRcRec().send_DoStartRecording();
                }
            }

            if(command != null && command.toLowerCase().equals(localizedString(R.string.video_sdldashcamcontroller).toLowerCase()))
            {
                if (!userActionFlag) {
                    userActionFlag = true;
                    if (!reportIfNoDevice()) dashcamDevice.getRcRec().send_DoStartRecording();
                }
            }

            if(command != null && command.toLowerCase().equals(localizedString(R.string.record_sdldashcamcontroller).toLowerCase()))
            {
                if (!userActionFlag) {
                    userActionFlag = true;
                    if (!reportIfNoDevice()) dashcamDevice.getRcRec().send_DoStartRecording();
                }
            }

            if(command != null && command.toLowerCase().equals(localizedString(R.string.event_sdldashcamview).toLowerCase()))
            {
                if (!userActionFlag) {
                    userActionFlag = true;
                    // eventPending is raised before the request, even when no device is held and
                    // the request is skipped.
                    eventPending = true;
                    if (!reportIfNoDevice()) dashcamDevice.getRcRec().send_DoEventRecording();
                }
            }

            if(command != null && command.toLowerCase().equals(localizedString(R.string.incident_sdldashcamcontroller).toLowerCase()))
            {
                if (!userActionFlag) {
                    userActionFlag = true;
                    eventPending = true;
                    if (!reportIfNoDevice()) dashcamDevice.getRcRec().send_DoEventRecording();
                }
            }

            if(command != null && command.toLowerCase().equals(localizedString(R.string.occurrence_sdldashcamcontroller).toLowerCase()))
            {
                if (!userActionFlag) {
                    userActionFlag = true;
                    eventPending = true;
                    if (!reportIfNoDevice()) dashcamDevice.getRcRec().send_DoEventRecording();
                }
            }

            // Snapshot, photo and picture all request a still image.
            if(command != null && command.toLowerCase().equals(localizedString(R.string.snapshot_sdldashcamcontroller).toLowerCase()))
            {
                if (!userActionFlag) {
                    userActionFlag = true;
                    if (!reportIfNoDevice()) dashcamDevice.getRcRec().send_DoImageRecording();
                }
            }

            if(command != null && command.toLowerCase().equals(localizedString(R.string.photo_sdldashcamcontroller).toLowerCase()))
            {
                if (!userActionFlag) {
                    userActionFlag = true;
                    if (!reportIfNoDevice()) dashcamDevice.getRcRec().send_DoImageRecording();
                }
            }

            if(command != null && command.toLowerCase().equals(localizedString(R.string.picture_sdldashcamcontroller).toLowerCase()))
            {
                if (!userActionFlag) {
                    userActionFlag = true;
                    if (!reportIfNoDevice()) dashcamDevice.getRcRec().send_DoImageRecording();
                }
            }

            // Nothing matched, which includes a null command, so the command text is spoken back
            // with the not-supported phrase.
            if(!userActionFlag)
            {
                dashcamView.sendVoice(command + " " + localizedString(R.string.not_supported_yet));
            }
        }
    }

    //==============================================================================================
    public void uninitController()
    {
        // Stops bus delivery and the fallback timeout; queued items are left as they are.
        unregisterEvents();
        queueTimeout.stop();
    }

    /**
     * Returns false when a device is held so the caller may use it. Otherwise it queues the
     * disconnected notice and returns true, which is why callers test !reportIfNoDevice() before
     * touching dashcamDevice.
     */
    private boolean reportIfNoDevice()
    {
        if (dashcamDevice != null)
            return false;
        sendInQueue(eEVENTS_APP.DASHCAM_EVT_BLE_LINK_DISCONNECTED.toString());
        return true;
    }

    private void hmiLevelBackground()
    {

    }

    private void hmiLevelLimited()
    {

    }

    /**
     * Choices are preloaded only when coming from NONE; the first FULL after construction comes
     * from null and skips the preload. The state is then rebuilt by resumeState.
     */
    private void hmiLevelFull()
    {
        if (getHmiLevel() == HMI_LEVEL.HMI_LEVEL_NONE) {
            dashcamPref.preloadChoices();
        }

        resumeState();
    }

    /**
     * Entering NONE resets the view, so the next FULL starts its display over.
     */
    private void hmiLevelNone()
    {
        dashcamView.resetState();
    }

    //----------------------------------------------------------------------------------------------
    enum STATE_HMI {
        STATE_HMI_ON_BLE_OFF,
        STATE_HMI_ON_BLE_ON,
        STATE_HMI_OFF_BLE_OFF,
        STATE_HMI_OFF_BLE_ON
    }


    /**
     * Queues the welcome item first, then at most one status outcome: Bluetooth off, nothing
     * paired, no connected dashcam, or the card and recording snapshot as resume_state. Each early
     * return leaves the init flags as they were.
     */
    private void resumeState()
    {
        sendInQueue(localizedString(R.string.welcome_to_dashcam_sdldashcamcontroller));

        // status 3: Bluetooth is off
        if(BleUtils.getBleStatus(AppHolder.getContext()) == 3)
        {
            sendInQueue("BLE_EVT_BLUETOOTH_OFF");
            return;
        }
        // Empty paired list: the link-fails item shows the no-dashcam-paired screen.
        if(BleDashCamManager.getInstance().pairedDashcams().isEmpty())
        {
            sendInQueue("DASHCAM_EVT_BLE_LINK_FAILS");
            return;
        }

        // Takes the first connected paired peripheral; when none is connected, dashcamDevice keeps
        // whatever it already held, which may be null.
        for(BleDashcamPeripheral blePeripheralDashcam : (ArrayList<BleDashcamPeripheral>) BleDashCamManager.getInstance().pairedDashcams())
        {
            if(blePeripheralDashcam.isConnected())
            {
                dashcamDevice = blePeripheralDashcam.getDashcam();
                break;
            }
        }

        // Still no device, so only the disconnected notice is queued and nothing is linked.
        if(dashcamDevice == null)
        {
            sendInQueue(eEVENTS_APP.DASHCAM_EVT_BLE_LINK_DISCONNECTED.toString());
            return;
        }

        // View and preferences are pointed at the device before the link check, so they stay
        // linked even when that check returns early.
        dashcamView.linkWithDashcam(dashcamDevice);
        dashcamPref.linkWithDashcam(dashcamDevice);

        // A connected peripheral's device can still report its BLE link as down; then only the
        // disconnected notice is queued.
        if(dashcamDevice == null || !dashcamDevice.isBLELinkConnected())
        {
            sendInQueue(eEVENTS_APP.DASHCAM_EVT_BLE_LINK_DISCONNECTED.toString());
            return;
        }

        // Cleared so that exactly one card flag ends true below.
        initStateFlag_CardValid = false;
        initStateFlag_CardError = false;
        initStateFlag_CardWarn = false;
        initStateFlag_CardFull = false;
        initStateFlag_IsRecording = false;

        // Precedence is error description, then full, then warning, and valid is set only when
        // none apply. Example: a full card that is also in warning sets only
        // initStateFlag_CardFull.
        if(dashcamDevice != null && dashcamDevice.getRcCard().getCardErrorDescription() != null) {
            initStateFlag_CardError = true;
        } else {
            if(dashcamDevice != null && dashcamDevice.getRcCard().getDcfInfo_CardFull()) {
                initStateFlag_CardFull = true;
            } else {
                if(dashcamDevice != null && dashcamDevice.getRcCard().getDcfInfo_CardWarning()) {
                    initStateFlag_CardWarn = true;
                } else {
                    initStateFlag_CardValid = true;
                }
            }
        }
        if(dashcamDevice != null && dashcamDevice.getRcRec().isRecorderRecording())
            initStateFlag_IsRecording = true;

        // The snapshot is read when this item runs, so a later resumeState that runs before then
        // overwrites what it shows.
        sendInQueue("resume_state");
    }

    //==============================================================================================
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event e)
    {
        // Runs on the main thread because of the subscription mode. Link events update
        // dashcamDevice at any level; the event is then queued by its type's string form, which
        // the literal cases in queueItemRun compare against, but only at FULL or BACKGROUND.
        if (D) Logs.d(TAG, "eventOccured: " + e.toString());

        Object obj = e.data;

        if (e.eventType == eEVENTS_APP.DASHCAM_EVT_BLE_LINK_CONNECTED)
        {
            // A connect adopts a device only when none is held; the event data is cast to
            // DashcamDevice.
            if(dashcamDevice == null)
            {
                dashcamDevice = (DashcamDevice) obj;
                dashcamView.linkWithDashcam(dashcamDevice);
                dashcamPref.linkWithDashcam(dashcamDevice);
            }
        }

        if (e.eventType == eEVENTS_APP.DASHCAM_EVT_BLE_LINK_DISCONNECTED)
        {
            // A disconnect clears the device only when it is the one held, so another dashcam
            // dropping its link leaves it in place.
            if(dashcamDevice != null && dashcamDevice.equals(obj))
            {
                dashcamDevice = null;
            }
        }

        // The event data rides along as userinfo; a Bitmap in it also becomes statusdata for the
        // thumbnail case.
        if (hmiLevel == HMI_LEVEL.HMI_LEVEL_FULL || hmiLevel == HMI_LEVEL.HMI_LEVEL_BACKGROUND)
            sendInQueue(e.eventType.toString(), e.data);
    }



    //==============================================================================================
    private void sendInQueue(String cmd)
    {
        sendInQueue(cmd, null);
    }

    private void sendInQueue(String cmd, Object userinfo)
    {
        if (D) Logs.v(TAG, "SDLDashcamController : SendInQueue: " + cmd);
        // Item layout {cmd, userinfo, statusdata}; a bitmap handed in (a downloaded screennail)
        // also goes to the statusdata slot.
        Bitmap statusdata = userinfo instanceof Bitmap ? (Bitmap) userinfo : null;
        Object[] item = new Object[] {cmd, userinfo, statusdata};

        // When idle, the item runs at once, inside this call and on the caller's thread; otherwise
        // it waits at the tail.
        if (queueItem == null) {
            queueItem = item;
            queueItemRun();
        }
        else {
            queue.add(item);
        }
    }

    private void queueItemRunNext()
    {
        // poll returns null on an empty queue, which also marks the controller idle; the timeout
        // is then stopped so it does not fire with nothing running.
        queueItem = queue.poll();

        if (queueItem != null)
            queueItemRun();
        else
            queueTimeout.stop();
    }

    /**
     * Tests the running item's command against every case in turn. A handled case hands over a
     * completion that advances the queue and sets allWorked, which arms the fallback timeout at
     * the end; an unmatched command is dropped by running the next item at once.
     */
    private void queueItemRun() {

        boolean allWorked;
        String cmd = null;
        Bitmap statusData = null;

        // A wrong type in either slot is swallowed, leaving cmd or statusData null; the literal
        // cases below test cmd for null.
        try {
            cmd = (String) queueItem[0];
            statusData = (Bitmap) queueItem[2];
        } catch (Exception e){

        }
        if (D) Logs.v(TAG, "SDLDashcamController --> cmd = " + cmd);

        allWorked = false;


        if (cmd != null && cmd.equals("resume_state")){
            if (D) Logs.v(TAG, "SDLDashcamController , resume with speak " + (doResumeWithSpeak ? "YES" : "NO"));
            dashcamView.showInitState(initStateFlag_CardValid, initStateFlag_CardError, initStateFlag_CardWarn, initStateFlag_CardFull, initStateFlag_IsRecording, doResumeWithSpeak, new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    if (D) Logs.v(TAG, "SDLDashcamController , resume with speak complete");
                    queueItemRunNext();
                }
            });
            doResumeWithSpeak = false; // set to false, next resume_state will not speak
            allWorked = true;
        }

        // ----------------------------------------------------------------------------------------
        // dc con
        // ----------------------------------------------------------------------------------------

        if (cmd != null && cmd.equals("DASHCAM_EVT_BLE_LINK_FAILS")){
            dashcamView.showNoDashcamPaired(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("BLE_EVT_BLUETOOTH_OFF")){
            dashcamView.showBluetoothOff(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("BLE_EVT_BLUETOOTH_ON")){
            dashcamView.showBluetoothOn(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_BLE_LINK_CONNECTED")){
            dashcamView.showConnected(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_BLE_LINK_DISCONNECTED")){
            dashcamView.showDisconnected(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        // Finishing the read of all preferences is announced the same way as a new connection.
        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_ALL_GET_COMPLETE")){


            dashcamView.showConnected(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        // ----------------------------------------------------------------------------------------
        // dc pref
        // ----------------------------------------------------------------------------------------

        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_CONTINUOUS_RECORDING_SET_COMPLETE")){
            // The announcement reads the device's stored value after the set, not the requested
            // one; with no device the disabled text is used.
            if(dashcamDevice != null && DataConversion.parseBooleanIos(dashcamDevice.getRcPref().continuousRecording)) {
                dashcamView.showPrefChangeComplete(localizedString(R.string.continuous_recording_enabled_sdl), new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            } else {
                dashcamView.showPrefChangeComplete(localizedString(R.string.continuous_recording_disabled_sdl), new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            allWorked = true;
        }




        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_CONTINUOUS_RECORDING_SET_FAILED")){
            dashcamView.showPrefChangeFails(localizedString(R.string.fail_to_configure_continuous_recording_setting), new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }





        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_REC_LOOP_SET_COMPLETE")){
            // Loop recording on gives the overwrite-oldest text; off, or no device, gives the
            // stop-when-full text.
            if(dashcamDevice != null && DataConversion.parseBooleanIos(dashcamDevice.getRcPref().recordInLoop)) {
                dashcamView.showPrefChangeComplete(localizedString(R.string.overwrite_oldest_files_when_the_card_is_full), new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            } else {
                dashcamView.showPrefChangeComplete(localizedString(R.string.stop_recording_when_the_card_is_full), new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_REC_LOOP_SET_FAILS")){
            dashcamView.showPrefChangeFails(localizedString(R.string.fail_to_configure_sd_card_setting), new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }





        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_VIDEO_REC_TIME_SET_COMPLETE")){
            int value = 0;
            if(dashcamDevice != null)
                value = DataConversion.parseIntegerIos(dashcamDevice.getRcPref().videoRecDuration);
            // Durations other than 60, 180, 300 and 600 are announced as the value plus
            // the seconds label. A missing device gives 0 and the same form.
            String valueStr = value + localizedString(R.string.seconds);
            // Example: 180 replaces the default with the three-minute phrase, while 45 keeps 45
            // followed by the seconds label.
            switch (value)
            {
                case 60:
                    valueStr = localizedString(R.string.one_minute_sdldashcamcontroller);
                break;
                case 180:
                    valueStr = localizedString(R.string.three_minutes_sdldashcamcontroller);
                break;
                case 300:
                    valueStr = localizedString(R.string.five_minutes_sdldashcamcontroller);
                break;
                case 600:
                    valueStr = localizedString(R.string.ten_minutes_settingsviewcontroller);
                break;
            }
            String str = localizedString(R.string.video_recording_duration_is_now) + " " + valueStr;
            dashcamView.showPrefChangeComplete(str, new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_EVENT_REC_TIME_SET_COMPLETE")){
            // With video cache on, 60 is added to the stored event duration before the spoken
            // phrase is chosen, but the fallback text uses the stored duration alone. Examples:
            // cache on with 120 gives 180 and the three-minute phrase; cache off with 45 gives 45
            // seconds; cache on with 45 gives 105, which has no case, so 45 seconds is spoken.
            int cache = 0;
            if( dashcamDevice!= null && DataConversion.parseBooleanIos(dashcamDevice.getRcPref().videoCache))
                cache = 60;
            int event = 0;
            if(dashcamDevice != null)
                event = DataConversion.parseIntegerIos(dashcamDevice.getRcPref().eventRecDuration);
            int value = cache + event;

            String valueStr = event + localizedString(R.string.seconds);
            switch (value)
            {
                case 60:
                    valueStr = localizedString(R.string.one_minute_sdldashcamcontroller);
                break;
                case 120:
                    valueStr = localizedString(R.string.two_minutes);
                break;
                case 180:
                    valueStr = localizedString(R.string.three_minutes_sdldashcamcontroller);
                break;
                case 240:
                    valueStr = localizedString(R.string.four_minutes);
                break;
                case 300:
                    valueStr = localizedString(R.string.five_minutes_sdldashcamcontroller);
                break;
                case 360:
                    valueStr = localizedString(R.string.six_minutes);
                break;
                case 600:
                    valueStr = localizedString(R.string.ten_minutes_settingsviewcontroller);
                break;
                case 660:
                    valueStr = localizedString(R.string.eleven_minutes);
                break;
            }
            String str = localizedString(R.string.event_recording_duration_is_now) + " " + valueStr;
            dashcamView.showPrefChangeComplete(str, new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_VIDEO_REC_TIME_SET_FAILS")){
            dashcamView.showPrefChangeFails(localizedString(R.string.fail_to_configure_video_record_time_1), new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_EVENT_REC_TIME_SET_FAILS")){
            dashcamView.showPrefChangeFails(localizedString(R.string.fail_to_configure_event_record_time_2), new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }





        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_SHOCK_SENSOR_SET_COMPLETE")){
            // Any nonzero shock level counts as park mode on; zero, or no device, counts as off.
            if(dashcamDevice!=null && DataConversion.parseIntegerIos(dashcamDevice.getRcPref().shockLevel) != 0) {
                dashcamView.showPrefChangeComplete(localizedString(R.string.park_mode_enabled_2), new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            } else {
                dashcamView.showPrefChangeComplete(localizedString(R.string.park_mode_disabled), new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_SHOCK_SENSOR_SET_FAILS")){
            dashcamView.showPrefChangeFails(localizedString(R.string.fail_to_configure_park_mode), new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }





        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_CRASH_SENSOR_SET_COMPLETE")){
            // Any nonzero crash level counts as the crash sensor on; zero, or no device, counts as
            // off.
            if(dashcamDevice!=null && DataConversion.parseIntegerIos(dashcamDevice.getRcPref().crashLevel) != 0) {
                dashcamView.showPrefChangeComplete(localizedString(R.string.crash_sensor_enabled_new_configuration), new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            } else {
                dashcamView.showPrefChangeComplete(localizedString(R.string.crash_sensor_disabled), new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_PREF_CRASH_SENSOR_SET_FAILS")){
            dashcamView.showPrefChangeFails(localizedString(R.string.fail_to_configure_crash_sensor), new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }


        // ----------------------------------------------------------------------------------------
        // dc rec
        // ----------------------------------------------------------------------------------------

        if (cmd != null && cmd.equals("DASHCAM_EVT_REC_START_COMPLETE")){
            dashcamView.showStartComplete(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_REC_START_FAILS")){
            dashcamView.showStartFails(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_REC_STOP_COMPLETE")){
            dashcamView.showPauseComplete(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_REC_STOP_FAILS")){
            dashcamView.showPauseFails(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }




        if (cmd != null && cmd.equals("DASHCAM_EVT_REC_IMAGE_COMPLETE")){
            dashcamView.showSnapshotComplete(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_REC_IMAGE_FAILS")){
            dashcamView.showSnapshotFails(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }






        if (cmd != null && cmd.equals("DASHCAM_EVT_REC_EVENT_COMPLETE")){
            dashcamView.showEventComplete(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        // allWorked stays false here, so after the request the queue moves on at once through the
        // unmatched path at the end.
        if (cmd != null && cmd.equals("DASHCAM_EVT_REC_THUMB_SAVED")){
            // The snapshot's screennail is fetched; it comes back as THUMB_DOWNLOAD_COMPLETE.
            dashcamDevice.getRcFile().fileManager_DownloadScreennailImage();
        }

        // statusData is the Bitmap carried in the event data; when none was carried it is null and
        // is passed on as is.
        if (cmd != null && cmd.equals("DASHCAM_EVT_REC_THUMB_DOWNLOAD_COMPLETE")){
            final Bitmap bmp = statusData;
            dashcamView.showThumbnail(bmp, new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });

            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_REC_EVENT_FAILS")){
            dashcamView.showEventFails(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }




        // Reads the recorder's state at the moment the item runs, not any state carried by the
        // event.
        if (cmd != null && cmd.equals("DASHCAM_EVT_REC_STATE_COMPLETE")) {
            if(dashcamDevice != null && dashcamDevice.getRcRec().isRecorderRecording()) {
                dashcamView.showStateRecord(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            } else {
                dashcamView.showStatePaused(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            allWorked = true;
        }


        // ----------------------------------------------------------------------------------------
        // dc dcf
        // ----------------------------------------------------------------------------------------

        if (cmd != null && cmd.equals("DASHCAM_EVT_DCF_CARD_STATE_WARNING")){
            dashcamView.showCardWarning(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_DCF_CARD_STATE_ERROR")){
            dashcamView.showCardError(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_DCF_CARD_STATE_FULL")){
            dashcamView.showCardFull(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }


        // A valid card replaces a warning, full or error picture; the queue moves on once it is shown.
        if (cmd != null && cmd.equals("DASHCAM_EVT_DCF_CARD_STATE_VALID")){
            // The same handling as the other card states: show the screen, then advance.
            dashcamView.showCardValid(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }


        if (cmd != null && cmd.equals("DASHCAM_EVT_DCF_CARD_FORMAT_COMPLETE")){
            dashcamView.showCardFormatSuccess(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }

        if (cmd != null && cmd.equals("DASHCAM_EVT_DCF_CARD_FORMAT_FAILS")){
            dashcamView.showCardFormatFails(new SDLCompletation() {
                @Override
                public void onComplete(boolean b) {
                    queueItemRunNext();
                }
            });
            allWorked = true;
        }







        // From here on, commands come from userAction by their localized text and are matched with
        // the same lookup used there.
        if(cmd.toLowerCase().equals(localizedString(R.string.continuous_recording_sdl_2).toLowerCase()))
        {
            // Settings screens need a device with a valid BLE link and loaded preferences;
            // otherwise the busy phrase or the dashcam error is shown, and in each branch the
            // queue advances on completion.
            if(dashcamDevice != null && dashcamDevice.isBLELinkValid())
            {
                if(dashcamPref.prefReady())
                {
                    dashcamPref.showContinuousRecordingMonitor(new SDLCompletation() {
                        @Override
                        public void onComplete(boolean b) {
                            queueItemRunNext();
                        }
                    });
                }
                else
                {
                    dashcamView.speak(localizedString(R.string.dashcam_is_busy_try_again_later_1), new SDLCompletation() {
                        @Override
                        public void onComplete(boolean b) {
                            queueItemRunNext();;
                        }
                    });

                }
            }
            else
            {
                dashcamView.showDashcamError(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            // allWorked is set in every branch, so the 30-second fallback covers a screen that
            // never completes.
            allWorked = true;
        }

        // SD card settings opens the record-in-loop choice under the same device and readiness
        // checks.
        if(cmd.toLowerCase().equals(localizedString(R.string.sd_card_settings_sdldashcamview).toLowerCase()))
        {
            if(dashcamDevice != null && dashcamDevice.isBLELinkValid())
            {
                if(dashcamPref.prefReady())
                {
                    dashcamPref.showRecordInLoop(new SDLCompletation() {
                        @Override
                        public void onComplete(boolean b) {
                            queueItemRunNext();
                        }
                    });
                }
                else
                {
                    dashcamView.speak(localizedString(R.string.dashcam_is_busy_try_again_later_1), new SDLCompletation() {
                        @Override
                        public void onComplete(boolean b) {
                            queueItemRunNext();
                        }
                    });
                }
            }
            else
            {
                dashcamView.showDashcamError(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            allWorked = true;
        }

        // Video record time opens its choice screen under the same checks.
        if(cmd.toLowerCase().equals(localizedString(R.string.video_record_time_sdldashcampref).toLowerCase()))
        {
            if(dashcamDevice != null && dashcamDevice.isBLELinkValid())
            {
                if(dashcamPref.prefReady())
                {
                    dashcamPref.showVideoRecordTime(new SDLCompletation() {
                        @Override
                        public void onComplete(boolean b) {
                            queueItemRunNext();
                        }
                    });
                }
                else
                {
                    dashcamView.speak(localizedString(R.string.dashcam_is_busy_try_again_later_1), new SDLCompletation() {
                        @Override
                        public void onComplete(boolean b) {
                            queueItemRunNext();
                        }
                    });
                }
            }
            else
            {
                dashcamView.showDashcamError(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            allWorked = true;
        }

        // Event record time opens its choice screen under the same checks.
        if(cmd.toLowerCase().equals(localizedString(R.string.event_record_time_sdldashcampref).toLowerCase()))
        {
            if(dashcamDevice != null && dashcamDevice.isBLELinkValid())
            {
                if(dashcamPref.prefReady())
                {
                    dashcamPref.showEventRecordTime(new SDLCompletation() {
                        @Override
                        public void onComplete(boolean b) {
                            queueItemRunNext();
                        }
                    });
                }
                else
                {
                    dashcamView.speak(localizedString(R.string.dashcam_is_busy_try_again_later_1), new SDLCompletation() {
                        @Override
                        public void onComplete(boolean b) {
                            queueItemRunNext();
                        }
                    });
                }
            }
            else
            {
                dashcamView.showDashcamError(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            allWorked = true;
        }

        // Crash sensor opens the crash monitor choice under the same checks.
        if(cmd.toLowerCase().equals(localizedString(R.string.crash_sensor_sdldashcamcontroller_2).toLowerCase()))
        {
            if(dashcamDevice != null && dashcamDevice.isBLELinkValid())
            {
                if(dashcamPref.prefReady())
                {
                    dashcamPref.showCrashMonitor(new SDLCompletation() {
                        @Override
                        public void onComplete(boolean b) {
                            queueItemRunNext();
                        }
                    });
                }
                else
                {
                    dashcamView.speak(localizedString(R.string.dashcam_is_busy_try_again_later_1), new SDLCompletation() {
                        @Override
                        public void onComplete(boolean b) {
                            queueItemRunNext();
                        }
                    });
                }
            }
            else
            {
                dashcamView.showDashcamError(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            allWorked = true;
        }

        // Park mode opens the parking monitor choice under the same checks.
        if(cmd.toLowerCase().equals(localizedString(R.string.park_mode_sdldashcampref).toLowerCase()))
        {
            if(dashcamDevice != null && dashcamDevice.isBLELinkValid())
            {
                if(dashcamPref.prefReady())
                {
                    dashcamPref.showParkingMonitor(new SDLCompletation() {
                        @Override
                        public void onComplete(boolean b) {
                            queueItemRunNext();
                        }
                    });
                }
                else
                {
                    dashcamView.speak(localizedString(R.string.dashcam_is_busy_try_again_later_1), new SDLCompletation() {
                        @Override
                        public void onComplete(boolean b) {
                            queueItemRunNext();
                        }
                    });
                }
            }
            else
            {
                dashcamView.showDashcamError(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            allWorked = true;
        }

        // Formatting needs only a valid link, not loaded preferences.
        if(cmd.toLowerCase().equals(localizedString(R.string.format_sd_card_sdldashcamview).toLowerCase()))
        {
            if(dashcamDevice != null && dashcamDevice.isBLELinkValid())
            {
                // The first completion releases the queue before it sends the format request, so
                // the format result event can run as a later item; the second completion only
                // releases the queue and sends nothing.
                dashcamView.showCardFormatInfo(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                        if(dashcamDevice != null) {
                            dashcamDevice.getRcCard().send_REQ_CardFormat();
                        }
                    }
                }, new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            else
            {
                dashcamView.showDashcamError(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean b) {
                        queueItemRunNext();
                    }
                });
            }
            allWorked = true;
        }

        // Every resumeState queues this welcome item, but the message shows only on the first run;
        // later runs advance straight away.
        if (cmd.toLowerCase().equals(localizedString(R.string.welcome_to_dashcam_sdldashcamcontroller).toLowerCase())) {

            if(showWelcomeMessage) {
                showWelcomeMessage = false;
                dashcamView.showWelcomeMessage(new SDLCompletation() {
                    @Override
                    public void onComplete(boolean condition) {
                        queueItemRunNext();
                    }
                });
            } else {
                // Advancing here runs the next item inside this call, before the timeout code
                // below runs for this one.
                queueItemRunNext();
            }

            allWorked = true;
        }

        // ----------------------------------------------------------------------------------------
        queueTimeout.stop();
        // Any earlier timer has just been cancelled. A handled item re-arms the 30-second
        // fallback, counted from dispatch, and an unhandled one is skipped by running the next
        // item at once.
        if (allWorked) {
            queueTimeout.start(QUEUE_TIMEOUT);
        }
        else {
            queueItemRunNext();
        }
    }



    //==============================================================================================
    private String localizedString(int id)
    {
        // Looks up the SDL text for a resource id through the Language singleton; command matching
        // in userAction and queueItemRun both compare against these lookups.
        return  Language.getInstance().sdlStringForKey(id);
    }

    //==============================================================================================
    protected void registerEvents()
    {
        // The isRegistered check makes repeat calls do nothing, since EventBus throws when an
        // object registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    protected void unregisterEvents()
    {
        // Likewise skips unregistering when not subscribed, since the HMI changes and
        // uninitController can call this more than once.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }
}
