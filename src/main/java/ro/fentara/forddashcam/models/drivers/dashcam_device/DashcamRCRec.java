/*
 * Drives the dashcam recorder over a SioSocket with a strict one-request-at-a-time protocol. Each
 * command is built as a dictionary whose "h" key is "R" and whose "o" key is an opcode. It is sent
 * at once if nothing is in flight, and otherwise goes to a FIFO queue. The in-flight request is
 * released by a matching acknowledgement or by a 10-second timeout, and then the next queued
 * request is sent. Replies update the cached enabled and recording flags and some static
 * BaseActivity and DashcamRCSensor fields, and every outcome is published on the default EventBus
 * as an Event.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import com.fo.ion.ble_library.events.Event;

import java.util.LinkedList;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocket;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocketListener;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.ui.activities.base.BaseActivity;
import ro.fentara.forddashcam.utils.json.NSDictionary;
import ro.fentara.forddashcam.utils.time_util.Timeout;

/**
 * Implements SioSocketListener so that connect, disconnect and incoming dictionaries from the
 * socket passed in drive the request pipeline. The queue, packetSent and the timer are shared
 * between the public send methods and these callbacks.
 */
public class DashcamRCRec implements SioSocketListener {
    private static final String TAG = "DashcamRCRec";
    /**
     * D is a constant true, so every if (D) log line in this class runs.
     */
    private static final boolean D = true;

    /**
     * Opcodes go into the "o" key of outgoing requests and are matched against the "o" key of
     * replies. The same string values are reused with a different reading in status
     * acknowledgements (handle "s").
     */
    private final String REC_OPCODE_DISABLE = "0";
    private final String REC_OPCODE_ENABLE = "1";
    private final String REC_OPCODE_CRASH = "2";
    private final String REC_OPCODE_SHOCK = "3";
    private final String REC_OPCODE_START = "4";
    private final String REC_OPCODE_STOP = "5";
    private final String REC_OPCODE_EVENT = "6";
    private final String REC_OPCODE_STATE = "7";
    private final String REC_OPCODE_SNAP = "8";

    private final String REC_STATE_PAUSED = "0";
    private final String REC_STATE_RECORDING = "1";
    private final String REC_STATE_SHOCK_DONE = "2";
    private final String REC_STATE_NORMAL_DONE = "3";
    private final String REC_STATE_CRASH_DONE = "4";
    private final String REC_STATE_EVENT_DONE = "5";
    private final String REC_STATE_SNAP_DONE = "6";
    private final String REC_STATE_SCREENNAIL_DONE = "7";

    /**
     * Values of the "h" key: "R" marks an outgoing control request, "r" its acknowledgement, and
     * "s" a status message from the device.
     */
    private final String AMBA_RC_REC_CONTROL_REQ = "R";
    private final String AMBA_RC_REC_CONTROL_ACK = "r";
    private final String AMBA_RC_REC_STATUS_ACK = "s";

    /**
     * Milliseconds to wait for an acknowledgement before the in-flight request is treated as
     * failed.
     */
    private final int PACKET_TIMEOUT = 10000;

    private SioSocket socket;
    /**
     * Requests waiting while another is in flight. They are sent in insertion order.
     */
    private Queue<NSDictionary> queue;
    private Timeout packetTimeout;
    /**
     * The single in-flight request, or null when the pipeline is idle. sendPacket uses null as the
     * signal to send immediately instead of queueing.
     */
    private NSDictionary packetSent;
    /**
     * Cached device state, updated only from acknowledgements. Both start as false, so the first
     * start, event or snapshot request also queues an enable.
     */
    private boolean isRecorderEnabled;
    private boolean isRecorderRecording;
    /*---------------------------------------------------------------------------------------------------------------*/
    public DashcamRCRec(SioSocket socket) {
        this.socket = socket;
        queue = new LinkedList<>();
        // Timer callback for a request that got no acknowledgement in time.
        packetTimeout = new Timeout() {
            @Override
            public void timeoutExpired() {
                if (D) Logs.w(TAG, "[" + TAG + "] >> packet timeout");

                // Must run before packetSent is cleared, because handlePacketTimeout reads the
                // opcode of the request that expired.
                handlePacketTimeout();

                // Clearing the slot first lets the sendPacket call below transmit the next request
                // at once rather than putting it back into the queue.
                packetSent = null;

                // After a timeout the pipeline moves on to the next request, so one lost reply
                // does not stall later commands.
                NSDictionary packet = queue.poll();

                if (packet == null) {
                    if (D) Logs.v(TAG, "[" + TAG + "] >> queue is empty , nothing to send");
                    return;
                }

                sendPacket(packet);
            }
        };
        packetSent = null;
        // Registration makes this object receive the socket's connect, disconnect and data
        // callbacks from here on.
        socket.registerListener(this);

    }
    /*---------------------------------------------------------------------------------------------------------------*/
    public boolean isRecorderEnabled() {
        return isRecorderEnabled;
    }

    public boolean isRecorderRecording() {
        return isRecorderRecording;
    }
    /*---------------------------------------------------------------------------------------------------------------*/
    @Override
    public void sioSocketDidConnect(SioSocket socket) {
        // The in-flight request is sent again with a fresh timer. packetSent and the queue are kept,
        // so anything set while disconnected stays pending.
        packetTimeout.stop();
        // Because sioSocketDidDisconnect clears packetSent and the queue, this resend only happens
        // when a connect arrives without a disconnect before it.
        if (packetSent != null) {
            socket.sendPacket(packetSent);
            packetTimeout.start(PACKET_TIMEOUT);
        }
    }

    @Override
    public void sioSocketDidAuthenticate(SioSocket socket) {

    }

    @Override
    public void sioSocketDidFailToAuthenticate(SioSocket socket) {

    }

    @Override
    public void sioSocketDidDisconnect(SioSocket socket) {
        // A disconnect drops the in-flight request and every queued one without posting any
        // failure event, and it stops the timer so no timeout fires for them.
        packetSent = null;
        packetTimeout.stop();
        queue.clear();
    }

    @Override
    public void didReceiveData(SioSocket socket, NSDictionary packet) {
        // Dictionary replies drive all state changes. Raw byte payloads, handled by the overload
        // below, are ignored.
        handlePacketReceived(packet);
    }

    @Override
    public void didReceiveData(SioSocket socket, byte[] bytes) {

    }

    /**
     * Like the other send_ methods, this only builds a request and passes it to sendPacket. The
     * result arrives later as an EventBus event from handlePacketReceived or handlePacketTimeout.
     */
    public void send_DoRecorderEnable() {
        NSDictionary packet = buildPacket_RecorderControl(this.REC_OPCODE_ENABLE);
        sendPacket(packet);
    }

    public void send_DoRecorderDisable() {
        NSDictionary packet = buildPacket_RecorderControl(this.REC_OPCODE_DISABLE);
        sendPacket(packet);
    }

    /**
     * The device answers with a status message whose "o" is "0" (not recording) or "1"
     * (recording). Either one releases this request.
     */
    public void send_GetRecorderState() {
        NSDictionary packet = buildPacket_RecorderControl(this.REC_OPCODE_STATE);
        sendPacket(packet);
    }

    public void send_DoStopRecording() {
        NSDictionary packet = buildPacket_RecorderControl(this.REC_OPCODE_STOP);
        sendPacket(packet);
    }

    public void send_DoStartRecording() {
        // Sets the static BaseActivity.videoCommandType to 0 here and to 1 for event recording. It
        // is set before anything is sent.
        BaseActivity.videoCommandType = 0;
        // If the recorder is not yet known to be enabled, an enable request is queued ahead of the
        // start request. Example: with an idle pipeline, enable goes out now and start waits in
        // the queue; the "r"/"1" ack sets isRecorderEnabled and then start is sent. Start is
        // queued even if the enable later fails or times out.
        if (!isRecorderEnabled) {
            send_DoRecorderEnable();
        }
        NSDictionary packet = buildPacket_RecorderControl(this.REC_OPCODE_START);
        sendPacket(packet);
    }

    public void send_DoEventRecording() {
        BaseActivity.videoCommandType = 1;
        if (!isRecorderEnabled) {
            send_DoRecorderEnable();
        }
        NSDictionary packet = buildPacket_RecorderControl(this.REC_OPCODE_EVENT);
        sendPacket(packet);
    }

    /**
     * Same enable-then-send sequence as starting a recording, with opcode "8", but
     * videoCommandType is left unchanged.
     */
    public void send_DoImageRecording() {

        if (!isRecorderEnabled) {
            send_DoRecorderEnable();
        }
        NSDictionary packet = buildPacket_RecorderControl(this.REC_OPCODE_SNAP);
        sendPacket(packet);
    }
    /*---------------------------------------------------------------------------------------------------------------*/
    private void sendPacket(NSDictionary packet) {
        if (D) Logs.v(TAG, "sendPacket()_____>>> packet: " + packet);

        // Only one request may be in flight, because replies are not tied to a particular request
        // and the release logic assumes a single pending one.
        if (packetSent == null) {
            if (D) Logs.v(TAG, "[" + TAG + "] >> send packet now");

            packetSent = packet;

            socket.sendPacket(packet);
            // Each transmitted request restarts the 10-second timer. Waiting time in the queue
            // does not count against it.
            packetTimeout.start(PACKET_TIMEOUT);
        } else {
            if (D)
                Logs.v(TAG, "[" + TAG + "] >> packet pending , add in queue >>> packetSent: " + packetSent);

            queue.add(packet);
        }
    }

    /**
     * Posts the failure event for the opcode of the expired request. Only requests with handle "R"
     * and opcodes 0, 1, 4, 5, 6, 7 or 8 produce an event. The enable and snapshot failures carry
     * an Exception, and the others carry no payload.
     */
    private void handlePacketTimeout() {
        if (packetSent == null) {
            return;
        }

        String handle = packetSent.objectForKey("h");
        String opcode = packetSent.objectForKey("o");

        if (handle != null && handle.equals(this.AMBA_RC_REC_CONTROL_REQ)) {

            if (opcode != null && opcode.equals(this.REC_OPCODE_DISABLE)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> recorderDisable fails");

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_DISABLE_FAILS, this));
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_ENABLE)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> recorderEnable fails");

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_ENABLE_FAILS, this, new Exception("[" + TAG + "] >> recorderEnable fails")));
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_START)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> startRecording fails");

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_START_FAILS, this));
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_STOP)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> stopRecording fails");

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_STOP_FAILS, this));
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_EVENT)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> eventRecording fails");

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_EVENT_FAILS, this));
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_SNAP)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> imageRecording fails");

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_IMAGE_FAILS, this, new Exception("[" + TAG + "] >> imageRecording fails")));
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_STATE)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> get recording state fails");

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_STATE_FAILS, this));
            }
        }
    }

    /**
     * Interprets one reply from the device. responseHandled becomes true only for control acks
     * ("r") with opcodes 0, 1, 4, 5, 6 or 8, and for status messages ("s") with opcodes 0 or 1.
     * Only then is the in-flight request released. A reply is not compared with packetSent, so any
     * such message frees whatever request is pending.
     */
    private void handlePacketReceived(NSDictionary packet) {
        boolean responseHandled = false;
        boolean recordingBegins = false;
        boolean recordingEnds = false;

        String handle = packet.objectForKey("h");
        String opcode = packet.objectForKey("o");
        // A non-null "e" key marks the acknowledged command as failed. Its text is passed along in
        // the failure event.
        String error = packet.objectForKey("e");

        if (handle != null && handle.equals(this.AMBA_RC_REC_CONTROL_ACK)) {

            if (opcode != null && opcode.equals(this.REC_OPCODE_DISABLE)) {
                if (error != null) {
                    if (D)
                        Logs.v(TAG, "[" + TAG + "] >> recorderDisable fails --> " + error);

                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_DISABLE_FAILS, this, error));
                } else {
                    if (D)
                        Logs.v(TAG, "[" + TAG + "] >> recorderDisable complete");

                    // A successful disable clears both flags, because a disabled recorder cannot
                    // be recording. Enable, below, leaves isRecorderRecording unchanged.
                    isRecorderEnabled = false;
                    isRecorderRecording = false;
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_STATE_COMPLETE, this));
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_DISABLE_COMPLETE, this));
                }

                responseHandled = true;
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_ENABLE)) {
                if (error != null) {
                    if (D)
                        Logs.v(TAG, "[" + TAG + "] >> recorderEnable fails --> " + error);

                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_ENABLE_FAILS, this, new Exception(error)));
                } else {
                    if (D)
                        Logs.v(TAG, "[" + TAG + "] >> recorderEnable complete");

                    isRecorderEnabled = true;

                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_STATE_COMPLETE, this));
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_ENABLE_COMPLETE, this));
                }

                responseHandled = true;
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_START)) {

                if (error != null) {
                    if (D)
                        Logs.v(TAG, "[" + TAG + "] >> recorderStart fails --> " + error);

                    // Any error on start sets cardIsFull. Stop, event and snapshot set it only
                    // when the error string equals "error.rc_rec.card_is_full", and clear it for
                    // any other error.
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_START_FAILS, this, new Exception(error)));
                    BaseActivity.cardIsFull = true;
                } else {
                    BaseActivity.cardIsFull = false;
                    if (D)
                        Logs.v(TAG, "[" + TAG + "] >> recorderStart complete");

                    // recordingBegins records an actual transition, so STATE_COMPLETE is posted
                    // only when the cached flag changed from false to true. A repeated start ack
                    // posts only START_COMPLETE.
                    if (!isRecorderRecording) {
                        isRecorderRecording = true;
                        recordingBegins = true;
                    }
                    BaseActivity.videoType = 1;

                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_START_COMPLETE, this));

                    if (recordingBegins) {
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_STATE_COMPLETE, this));
                    }
                }
                responseHandled = true;
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_STOP)) {

                if (error != null) {
                    if (D)
                        Logs.v(TAG, "[" + TAG + "] >> recorderStop fails --> " + error);

                    if (error.equals("error.rc_rec.card_is_full"))
                        BaseActivity.cardIsFull = true;
                    else
                        BaseActivity.cardIsFull = false;
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_STOP_FAILS, this, error));
                } else {
                    if (D)
                        Logs.v(TAG, "[" + TAG + "] >> recorderStop complete");

                    // Mirrors the start branch: STATE_COMPLETE follows STOP_COMPLETE only if the
                    // recorder had been cached as recording.
                    if (isRecorderRecording) {
                        isRecorderRecording = false;
                        recordingEnds = true;
                    }

                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_STOP_COMPLETE, this));

                    if (recordingEnds) {
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_STATE_COMPLETE, this));
                    }
                }

                responseHandled = true;
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_EVENT)) {
                if (error != null) {
                    if (D)
                        Logs.v(TAG, "[" + TAG + "] >> recording event fails --> " + error);
                    if (error.equals("error.rc_rec.card_is_full"))
                        BaseActivity.cardIsFull = true;
                    else
                        BaseActivity.cardIsFull = false;
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_EVENT_FAILS, this, error));
                } else {
                    if (D)
                        Logs.v(TAG, "[" + TAG + "] >> recording event complete");

                    // A successful event recording marks the recorder as recording and always
                    // posts STATE_COMPLETE, whatever the previous state was.
                    isRecorderRecording = true;

                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_STATE_COMPLETE, this));
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_EVENT_COMPLETE, this));
                }

                responseHandled = true;
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_SNAP)) {
                if (error != null) {
                    if (D)
                        Logs.v(TAG, "[" + TAG + "] >> recording image fails --> " + error);
                    if (error.equals("error.rc_rec.card_is_full"))
                        BaseActivity.cardIsFull = true;
                    else
                        BaseActivity.cardIsFull = false;
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_IMAGE_FAILS, this, new Exception(error)));
                } else {
                    if (D)
                        Logs.v(TAG, "[" + TAG + "] >> recording image complete");

                    // A snapshot changes neither cached flag. It only reports completion.
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_IMAGE_COMPLETE, this));
                }

                responseHandled = true;
            }
        }

        // Status messages. Here "0" and "1" answer a state query and set the recording flag. The
        // other values arrive unrequested and only post a saved notification, for example "3"
        // posts DASHCAM_EVT_REC_VIDEO_SAVED. Those other values leave responseHandled false, so
        // they never release a pending request.
        if (handle != null && handle.equals(this.AMBA_RC_REC_STATUS_ACK)) {

            if (opcode != null && opcode.equals(this.REC_OPCODE_DISABLE)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> GET recording state complete --> recorder paused");

                isRecorderRecording = false;

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_STATE_COMPLETE, this));

                responseHandled = true;
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_ENABLE)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> GET recording state complete --> recorder running");

                isRecorderRecording = true;

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_STATE_COMPLETE, this));

                responseHandled = true;

            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_SHOCK)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> Recorder State Update --> video records complete");

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_VIDEO_SAVED, this));
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_CRASH)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> Recorder State Update --> shock records complete");

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_SHOCK_SAVED, this));
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_START)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> Recorder State Update --> crash records complete");
                // Clears the static crash-recording flag on DashcamRCSensor before announcing the
                // saved crash clip.
                DashcamRCSensor.isCrashRecording = false;
                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_CRASH_SAVED, this));
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_STOP)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> Recorder State Update --> event record complete");

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_EVENT_SAVED, this));
                // Queues a fresh state query after this notification. It is sent now only if
                // nothing is in flight. Otherwise it waits behind the pending request.
                send_GetRecorderState();
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_EVENT)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> Recorder State Update --> image record complete");

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_IMAGE_SAVED, this));
            }

            if (opcode != null && opcode.equals(this.REC_OPCODE_STATE)) {
                if (D)
                    Logs.v(TAG, "[" + TAG + "] >> Recorder State Update --> screennail available for download");

                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_REC_THUMB_SAVED, this));
            }
        }

        // Release order matters: the timer is stopped first so it cannot fire for a request that
        // was already answered, and packetSent is cleared so sendPacket transmits the next request
        // instead of re-queueing it.
        if (responseHandled) {
            packetTimeout.stop();

            packetSent = null;

            NSDictionary nextPacket = queue.poll();

            if (nextPacket == null) {
                if (D) Logs.v(TAG, "[" + TAG + "] >> queue is empty , nothing to send");
                return;
            }

            // The pipeline advances one request per handled reply. Requests queued during a burst
            // go out one after another, each with its own timeout.
            sendPacket(nextPacket);
        }
    }

    /*
     * opcode:
     *
     *  typedef NS_ENUM(NSUInteger, DashcamRecOpCode) {
     *  DashcamRecDisable = 0,
     *  DashcamRecEnable = 1,
     *  DashcamRecCrash = 2,
     *  DashcamRecShock = 3
     *  DashcamRecStart = 4,
     *  DashcamRecStop = 5,
     *  DashcamRecEvent = 6,
     *  DashcamRecDidGetState = 7
     *  DashcamRecSnapshot = 8
     *  };
     *  */
    NSDictionary buildPacket_RecorderControl(String opcode) {
        // Builds a control request with only the handle and opcode keys. For example, opcode "4"
        // gives {"h": "R", "o": "4"}. The same shape is read back by handlePacketTimeout. The
        // method is package-private, so code in this package can build packets without sending
        // them.
        NSDictionary packetBuilt = new NSDictionary();

        packetBuilt.setValue(this.AMBA_RC_REC_CONTROL_REQ, "h");
        packetBuilt.setValue(opcode, "o");

        return packetBuilt;
    }

}
