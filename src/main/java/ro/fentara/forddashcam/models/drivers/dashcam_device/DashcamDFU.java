/*
 * Drives dashcam firmware upgrades as two event-driven state machines, one for AMBA firmware and
 * one for the low-power sensor firmware. An upgrade call checks the asset file, moves its machine
 * out of idle, registers on the default EventBus and starts the upload. From then on eventOccured
 * forwards each bus event to both handlers, and only a machine that is not idle acts. Every run
 * ends in broadcastCompleteEvent or broadcastErrorEvent, which idle both machines, stop the
 * countdown, unregister, set finishState and post a result. Only the AMBA machine uses the
 * countdown, while the link is down after its run.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import com.fo.ion.ble_library.events.Event;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.utils.asset_utils.AssetUtils;
import ro.fentara.forddashcam.utils.time_util.Timeout;

public class DashcamDFU {

    private static final boolean D = true;
    private static final String TAG = "DashcamDFU";

    /**
     * These texts become both the failure event payload and finishState; ERROR_HARDWARE is put
     * before the device's own error text.
     */
    private final String ERROR_UPLOAD_FAILS = "Error while uploading firmware";
    private final String ERROR_LINK_LOST = "Dashcam disconnected";
    private final String ERROR_RUN_ERROR = "Dashcam not responding";
    private final String ERROR_TIMEOUT = "Dashcam link return fails";
    private final String ERROR_HARDWARE = "Hardware error\n";
    /**
     * Null before any upgrade and while one runs, "OK" after success, and the error text after a
     * failure.
     */
    private String finishState = null;

    /**
     * Internal events: bus events translated by eventOccured, plus DFU_EVENT_TIMEOUT from the
     * countdown.
     */
    enum DFU_EVENT {
        DFU_EVENT_LINK_CONNECTED,
        DFU_EVENT_LINK_DISCONNECTED,

        DFU_EVENT_GET_INFO_COMPLETE,
        DFU_EVENT_GET_INFO_FAILS,

        DFU_EVENT_RUN_COMPLETE,
        DFU_EVENT_RUN_FAILS,
        DFU_EVENT_RUN_PROGRESS,

        DFU_EVENT_UPLOAD_COMPLETE,
        DFU_EVENT_UPLOAD_FAILS,
        DFU_EVENT_UPLOAD_PROGRESSS,

        DFU_EVENT_TIMEOUT
    }

    /**
     * AMBA path: upload, then run, then wait for the link to return, then read firmware info.
     */
    enum DFU_STATE_AMBA {
        AMBA_IDLE,
        WAIT_FIRMWARE_UPLOAD_AMBA,
        WAIT_UPGRADE_BEGIN_AMBA,
        WAIT_LINK_RETURN_AMBA,
        WAIT_FIRMWARE_INFO_AMBA
    }

    /**
     * Sensor path: upload, run with progress, then read firmware info, with no link-return wait
     * and no countdown.
     */
    enum DFU_STATE_SENSOR {
        SENSOR_IDLE,
        WAIT_FIRMWARE_UPLOAD_SENSOR,
        WAIT_FIRMWARE_UPGRADE_SENSOR,
        WAIT_FIRMWARE_INFO_SENSOR
    }

    /*#########################################################
    ######################    PRIVATE    ######################
    #########################################################*/
    private DashcamDevice device;
    /**
     * Both states stay idle unless an upgrade is in progress; completion, error and cancelUpgrade
     * each reset both.
     */
    private DFU_STATE_AMBA ambaState;
    private DFU_STATE_SENSOR sensorState;
    private Timeout timeout;
    /**
     * Guards EventBus registration, which throws if the same subscriber is registered twice.
     */
    private boolean eventsRegistered;
    /**
     * Countdown remainder, lowered by 1000 on each tick of timeout.
     */
    private int expectedDuration;
    /**
     * Time allowed for the link to return after the AMBA run, 70 * 1000 by default and counted
     * down in steps of 1000.
     */
    private int upgradeTimeout;

    /*#########################################################
    ######################    PUBLIC    ########################
    #########################################################*/
    public DashcamDFU(DashcamDevice device) {
        this.device = device;
        // Timeout serves as a 1000 tick: with upgradeTimeout 70000, ticks leave 69000 down to 1000
        // and post progress each time, and the 70th tick reaches 0, stops the timer and sends
        // DFU_EVENT_TIMEOUT to the AMBA handler.
        this.timeout = new Timeout() {
            @Override
            public void timeoutExpired() {
                expectedDuration = expectedDuration - 1000;
                if (expectedDuration > 0) {
                    String remaining = "Remaining " + expectedDuration + " seconds";
                    broadcastProgressEvent(remaining);
                    restart();
                } else {
                    stop();
                    ambaDfuEventHandler(DFU_EVENT.DFU_EVENT_TIMEOUT, null);
                }
            }
        };

        ambaState = DFU_STATE_AMBA.AMBA_IDLE;
        sensorState = DFU_STATE_SENSOR.SENSOR_IDLE;
        this.upgradeTimeout = 70 * 1000;
    }

    /**
     * startTimeout reads this only when the AMBA run completes, so a change takes effect if made
     * before that point.
     */
    public void setUpgradeTimeout(int upgradeTimeout) {
        this.upgradeTimeout = upgradeTimeout;
    }

    public int getUpgradeTimeout() {
        return upgradeTimeout;
    }

    public String getFinishState() {
        return finishState;
    }

    /**
     * Sends the request without changing state, so the reply only moves a machine already waiting
     * for firmware info.
     */
    public void readFirmwareInfo() {
        device.getRcDFU().send_GET_FirmwareInfo();
    }

    /**
     * Amba firmware upgrade with updates
     */
    public void upgradeAmba(String fileName) {

        upgradeAmbaWithData(fileName);
    }

    /**
     * Amba firmware upgrade with updates
     */
    public void upgradeAmbaWithData(String fileName) {
        Logs.v(TAG, "upgradeAmbaWithData()______________" + fileName);

        // A missing asset fails at once through broadcastErrorEvent, which also idles both
        // machines and stores the error in finishState.
        if (AssetUtils.isAssetExists(fileName)) {
            // The state is set and events registered before the upload starts, so its first events
            // reach a handler that is not idle.
            finishState = null;
            ambaState = DFU_STATE_AMBA.WAIT_FIRMWARE_UPLOAD_AMBA;
            registerEvents();
            device.getRcFile().uploadAmbaFirmware(fileName);

        } else {
            broadcastErrorEvent(AppHolder.getContext().getString(R.string.invalid_firmware_file));
        }
    }

    /**
     * LowPower sensor firmware upgrade
     */
    public void upgradeLowPower(String fileName) {

        upgradeLowPowerWithData(fileName);
    }

    /**
     * LowPower sensor firmware upgrade
     */
    public void upgradeLowPowerWithData(String fileName) {

        if (AssetUtils.isAssetExists(fileName)) {
            //Low power boot version must support the upgrade
            if (device.getRcDFU().getLpBootName().toLowerCase().contains("1.04")) {
                finishState = null;
                sensorState = DFU_STATE_SENSOR.WAIT_FIRMWARE_UPLOAD_SENSOR;
                registerEvents();
                device.getRcFile().uploadLowPowerFirmware(fileName);

            } else {
                broadcastErrorEvent(AppHolder.getContext().getString(R.string.this_dashcam_does_not_support_firmware_upgrade));
            }

        } else {
            broadcastErrorEvent(AppHolder.getContext().getString(R.string.invalid_firmware_file));
        }
    }

    /**
     * Stops event delivery, returns both machines to idle and stops the countdown.
     */
    public void cancelUpgrade() {
        ambaState = DFU_STATE_AMBA.AMBA_IDLE;
        sensorState = DFU_STATE_SENSOR.SENSOR_IDLE;
        timeout.stop();
        unregisterEvents();
    }

    //EVENTS
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event) {

        Logs.d(TAG, "eventOccured: " + event.toString());

        // Runs on the main thread (ThreadMode.MAIN); each event goes to both machines and the idle
        // one ignores it, while the low-power run events go only to the sensor handler.
        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_BLE_LINK_CONNECTED) {
            ambaDfuEventHandler(DFU_EVENT.DFU_EVENT_LINK_CONNECTED, null);
            sensorDfuEventHandler(DFU_EVENT.DFU_EVENT_LINK_CONNECTED, null);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_BLE_LINK_DISCONNECTED) {
            ambaDfuEventHandler(DFU_EVENT.DFU_EVENT_LINK_DISCONNECTED, null);
            sensorDfuEventHandler(DFU_EVENT.DFU_EVENT_LINK_DISCONNECTED, null);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_RUN_FAILS) {
            ambaDfuEventHandler(DFU_EVENT.DFU_EVENT_RUN_FAILS, null);
            sensorDfuEventHandler(DFU_EVENT.DFU_EVENT_RUN_FAILS, null);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_RUN_COMPLETE) {
            ambaDfuEventHandler(DFU_EVENT.DFU_EVENT_RUN_COMPLETE, null);
            sensorDfuEventHandler(DFU_EVENT.DFU_EVENT_RUN_COMPLETE, null);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_INFO_GET_FAILS) {
            ambaDfuEventHandler(DFU_EVENT.DFU_EVENT_GET_INFO_FAILS, null);
            sensorDfuEventHandler(DFU_EVENT.DFU_EVENT_GET_INFO_FAILS, null);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_INFO_GET_COMPLETE) {
            ambaDfuEventHandler(DFU_EVENT.DFU_EVENT_GET_INFO_COMPLETE, null);
            sensorDfuEventHandler(DFU_EVENT.DFU_EVENT_GET_INFO_COMPLETE, null);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_UPLOAD_COMPLETE) {
            ambaDfuEventHandler(DFU_EVENT.DFU_EVENT_UPLOAD_COMPLETE, null);
            sensorDfuEventHandler(DFU_EVENT.DFU_EVENT_UPLOAD_COMPLETE, null);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_UPLOAD_FAILS) {
            ambaDfuEventHandler(DFU_EVENT.DFU_EVENT_UPLOAD_FAILS, null);
            sensorDfuEventHandler(DFU_EVENT.DFU_EVENT_UPLOAD_FAILS, null);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_FILE_UPLOAD_PROGRESS) {
            // Only the AMBA handler gets the percentage; the sensor handler gets null, which
            // broadcastProgressEvent only logs.
            String percent = (String) event.data;
            ambaDfuEventHandler(DFU_EVENT.DFU_EVENT_UPLOAD_PROGRESSS, percent);
            sensorDfuEventHandler(DFU_EVENT.DFU_EVENT_UPLOAD_PROGRESSS, null);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_LP_RUN_FAILS) {
            sensorDfuEventHandler(DFU_EVENT.DFU_EVENT_RUN_FAILS, null);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_LP_RUN_COMPLETE) {
            sensorDfuEventHandler(DFU_EVENT.DFU_EVENT_RUN_COMPLETE, null);
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_DFU_LP_RUN_PROGRESS) {
            String percent = (String) event.data;
            sensorDfuEventHandler(DFU_EVENT.DFU_EVENT_RUN_PROGRESS, percent);
        }
    }

    /*#########################################################
    ######################    PRIVATE   ########################
    #########################################################*/
    private void registerEvents() {
        // Runs at each upgrade start; the flag makes repeated starts register only once.
        if (!eventsRegistered) {
            eventsRegistered = true;
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterEvents() {
        if (eventsRegistered) {
            eventsRegistered = false;
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Receives upgradeTimeout, so the value is in the countdown's unit; the first tick comes after
     * 1000 and the countdown ends when the remainder reaches 0.
     */
    private void startTimeout(int seconds) {
        this.expectedDuration = seconds;
        timeout.start(1000);
    }

    /**
     * Success path for both machines; state and registration are reset before posting, so a
     * handler of the posted event sees this object idle, and the posted event is the AMBA one in
     * both cases.
     */
    private void broadcastCompleteEvent() {
        ambaState = DFU_STATE_AMBA.AMBA_IDLE;
        sensorState = DFU_STATE_SENSOR.SENSOR_IDLE;
        timeout.stop();
        unregisterEvents();
        Logs.v(TAG, "#######  [DASHCAM_DFU] >> COMPLETE");
        finishState = "OK";
        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_COMPLETE));
    }

    /**
     * Failure path for both machines and for the pre-checks; the error text becomes finishState
     * and the event payload.
     */
    private void broadcastErrorEvent(String error) {
        ambaState = DFU_STATE_AMBA.AMBA_IDLE;
        sensorState = DFU_STATE_SENSOR.SENSOR_IDLE;
        timeout.stop();
        unregisterEvents();
        Logs.v(TAG, "#######  [DASHCAM_DFU] >> ERROR -> " + error);
        finishState = error;
        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_FAILS, error));
    }

    /**
     * The argument only reaches the log; the posted event always carries the localized please_wait
     * text.
     */
    private void broadcastProgressEvent(String progress) {
        Logs.v(TAG, "#######  [DASHCAM_DFU] >> PROGRESS -> " + progress);
        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_PROGRESS, AppHolder.getContext().getString(R.string.please_wait)));
    }

    private void ambaDfuEventHandler(DFU_EVENT event, Object data) {
        Logs.v(TAG, "ambaDfuEventHandler()_________ambaState: " + ambaState
                + "  event/paylod: " + event + " / " + data);

        // In AMBA_IDLE every event is dropped, which covers events meant for the sensor machine.
        switch (ambaState) {
            case AMBA_IDLE:
                break;

            case WAIT_UPGRADE_BEGIN_AMBA:

                switch (event) {

                    case DFU_EVENT_LINK_DISCONNECTED:
                        broadcastErrorEvent(ERROR_LINK_LOST);
                        break;

                    case DFU_EVENT_RUN_FAILS:
                        broadcastErrorEvent(ERROR_RUN_ERROR);
                        break;

                    // From here only a reconnect or the countdown moves the machine on; the
                    // countdown starts with the current upgradeTimeout.
                    case DFU_EVENT_RUN_COMPLETE:

                        ambaState = DFU_STATE_AMBA.WAIT_LINK_RETURN_AMBA;
                        if (D)
                            Logs.v(TAG, "#######  [DASHCAM_DFU] >> Waiting for Link return(DFU_EVENT_RUN_COMPLETE)");
                        startTimeout(upgradeTimeout);
                        break;

                    default:
                        break;
                }

                break;

            case WAIT_LINK_RETURN_AMBA:

                // A disconnect falls to default here and is ignored; only a reconnect or
                // DFU_EVENT_TIMEOUT leaves this state.
                switch (event) {

                    case DFU_EVENT_LINK_CONNECTED:
                        if (D) Logs.v(TAG, "#######  [DASHCAM_DFU] >> Link return.Get firmware info");
                        // Stopping the countdown ends its progress ticks; a timeout event in the
                        // next state would be ignored anyway.
                        timeout.stop();

                        ambaState = DFU_STATE_AMBA.WAIT_FIRMWARE_INFO_AMBA;
                        device.getRcDFU().send_GET_FirmwareInfo();
                        break;

                    case DFU_EVENT_TIMEOUT:
                        if (D) Logs.v(TAG, "#######  [DASHCAM_DFU] >> Waiting for link return timeout");
                        broadcastErrorEvent(ERROR_TIMEOUT);
                        break;

                    default:
                        break;
                }

                break;

            case WAIT_FIRMWARE_INFO_AMBA:

                switch (event) {
                    case DFU_EVENT_LINK_DISCONNECTED:
                        if (D) Logs.v(TAG, "#######  [DASHCAM_DFU] >> Waiting for firmware info.Dashcam disconnected");
                        broadcastErrorEvent(ERROR_LINK_LOST);
                        break;

                    case DFU_EVENT_GET_INFO_FAILS:
                        if (D) Logs.v(TAG, "#######  [DASHCAM_DFU] >> Waiting for firmware info.No answer");
                        broadcastErrorEvent(ERROR_RUN_ERROR);
                        break;

                    // A non-null getAmbaDFUError after the info reply means failure, e.g. error X
                    // gives "Hardware error\nX"; otherwise the upgrade is reported complete.
                    case DFU_EVENT_GET_INFO_COMPLETE:

                        //FAIL
                        if (device.getRcDFU().getAmbaDFUError() != null) {
                            if (D) {
                                Logs.v(TAG, "#######  [DASHCAM_DFU] >> Firmware upgrade error " + device.getRcDFU().getAmbaDFUError());
                            }
                            broadcastErrorEvent(ERROR_HARDWARE + device.getRcDFU().getAmbaDFUError());
                        } else {
                            //OK
                            if (D) {
                                Logs.v(TAG, "#######  [DASHCAM_DFU] >> DFU_EVENT_GET_INFO_COMPLETE Firmware upgrade complete");
                            }
                            broadcastCompleteEvent();
                        }
                        break;

                    default:
                        break;
                }

                break;

            case WAIT_FIRMWARE_UPLOAD_AMBA:

                switch (event) {

                    case DFU_EVENT_LINK_DISCONNECTED:
                        broadcastErrorEvent(ERROR_LINK_LOST);
                        break;

                    case DFU_EVENT_UPLOAD_FAILS:
                        broadcastErrorEvent(ERROR_UPLOAD_FAILS);
                        break;

                    case DFU_EVENT_UPLOAD_PROGRESSS:
                        broadcastProgressEvent((String) data);
                        break;

                    case DFU_EVENT_UPLOAD_COMPLETE:
                        // The state changes before the run command is sent, so a run result that
                        // arrives at once is handled in the new state.
                        ambaState = DFU_STATE_AMBA.WAIT_UPGRADE_BEGIN_AMBA;
                        if (D) Logs.v(TAG, "#######  [DASHCAM_DFU] >> Sending start AMBA firmware upgrade");
                        device.getRcDFU().send_RUNDFU_Amba();
                        broadcastProgressEvent("");
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    private void sensorDfuEventHandler(DFU_EVENT event, Object data) {
        Logs.v(TAG, "sensorDfuEventHandler()_________  sensorState: " + sensorState
                + "  event/paylod: " + event + " / " + data);

        // No countdown guards this machine, so a run that never reports back stays waiting until
        // another event or cancelUpgrade ends it.
        switch (sensorState) {

            case SENSOR_IDLE:
                break;

            case WAIT_FIRMWARE_UPLOAD_SENSOR:

                switch (event) {

                    case DFU_EVENT_LINK_DISCONNECTED:
                        broadcastErrorEvent(ERROR_LINK_LOST);
                        break;

                    case DFU_EVENT_UPLOAD_FAILS:
                        broadcastErrorEvent(ERROR_UPLOAD_FAILS);
                        break;

                    case DFU_EVENT_UPLOAD_PROGRESSS:
                        broadcastProgressEvent((String) data);
                        break;

                    case DFU_EVENT_UPLOAD_COMPLETE:
                        sensorState = DFU_STATE_SENSOR.WAIT_FIRMWARE_UPGRADE_SENSOR;
                        if (D) Logs.v(TAG, "#######  [DASHCAM_DFU] >> Sending start ULP firmware upgrade");
                        device.getRcDFU().send_RUNDFU_LP();
                        broadcastProgressEvent("");
                        break;

                    default:
                        break;
                }
                break;

            // RUN_PROGRESS comes only from the low-power run progress event, while RUN_FAILS and
            // RUN_COMPLETE may come from either the AMBA or the low-power run events.
            case WAIT_FIRMWARE_UPGRADE_SENSOR:

                switch (event) {

                    case DFU_EVENT_LINK_DISCONNECTED:
                        broadcastErrorEvent(ERROR_LINK_LOST);
                        break;

                    case DFU_EVENT_RUN_PROGRESS:
                        broadcastProgressEvent((String) data);
                        break;

                    case DFU_EVENT_RUN_FAILS:
                        broadcastErrorEvent(ERROR_RUN_ERROR);
                        break;

                    case DFU_EVENT_RUN_COMPLETE:
                        // After the run, firmware info is requested and its reply ends the
                        // upgrade; unlike the AMBA path, no device error is checked.
                        sensorState = DFU_STATE_SENSOR.WAIT_FIRMWARE_INFO_SENSOR;
                        device.getRcDFU().send_GET_FirmwareInfo();
                        break;

                    default:
                        break;
                }

                break;

            case WAIT_FIRMWARE_INFO_SENSOR:

                switch (event) {

                    case DFU_EVENT_LINK_DISCONNECTED:
                        broadcastErrorEvent(ERROR_LINK_LOST);
                        break;

                    case DFU_EVENT_GET_INFO_FAILS:
                        broadcastErrorEvent(ERROR_RUN_ERROR);
                        break;

                    case DFU_EVENT_GET_INFO_COMPLETE:
                        if (D) Logs.v(TAG, "#######  [DASHCAM_DFU] >> WAIT_FIRMWARE_INFO_SENSOR Firmware upgrade complete");
                        broadcastCompleteEvent();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }
}
