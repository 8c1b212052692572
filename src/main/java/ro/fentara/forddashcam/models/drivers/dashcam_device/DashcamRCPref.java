/*
 * Keeps a dashcam's preference values in step with the device over a SioSocket, sending get and
 * set requests one at a time and turning the replies and timeouts into EventBus events. Public
 * send_ methods build a request dictionary through the private buildPacket_ methods and pass it to
 * sendPacket. sendPacket transmits the request at once when nothing is in flight and queues it
 * otherwise. When handlePacketReceived handles a reply, or packetTimeout expires and
 * handlePacketTimeout runs, the in-flight slot is freed and the next queued request goes out. A
 * GET reply stores its value in the matching public field, and a SET request reads its value from
 * that same field, so callers assign the field before calling a send_SET_ method. Connecting
 * starts a full read, and disconnecting drops all pending work.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import com.fo.ion.ble_library.events.Event;

import java.util.LinkedList;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocket;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocketListener;
import ro.fentara.forddashcam.preferences.PrefsHelper;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.utils.json.NSDictionary;
import ro.fentara.forddashcam.utils.time_util.Timeout;

/**
 * Registers itself as the socket's listener in the constructor, so socket callbacks arrive here.
 * The whole request pipeline lives in this object: packetSent, queue, packetTimeout and the req
 * flags. All of that state is read and written without any locking, and the timer callback, the
 * socket callbacks and the public send_ methods all touch it.
 */
public class DashcamRCPref implements SioSocketListener{
    private static final String TAG = "DashcamRCPref";
    /**
     * Gates the send, queue and empty-queue log lines. The failure and completion logs in both
     * handlers, and the GET_ALL print, are written whatever its value.
     */
    private static final boolean D = true;

    /**
     * String codes for the image sensor format, kept next to the imageSensorFormat field. This
     * class sends whatever string that field holds and never compares it with these three codes.
     */
    private final String SENSOR_FORAMAT_30FPS   = "0";
    private final String SENSOR_FORAMAT_60FPS   = "1";
    private final String SENSOR_FORAMAT_HDR     = "2";

    /**
     * The transport this object sends through and receives callbacks from. The class only
     * registers on it and sends packets; it never opens or closes it.
     */
    private SioSocket           socket;
    /**
     * Requests waiting behind packetSent, in arrival order. poll() returns null on an empty
     * LinkedList, and both drain steps test for that null to decide whether to go idle.
     */
    private Queue <NSDictionary>queue;
    /**
     * One timer shared by whichever request is in flight. It is started on each transmit and
     * stopped on a handled reply, on disconnect and at the start of connect.
     */
    private Timeout             packetTimeout;
    /**
     * The request waiting for a reply, or null when the line is idle. sendPacket tests this null
     * alone to choose between sending now and queueing. handlePacketTimeout reads its h, o and p
     * entries to decide which failure events to post.
     */
    private NSDictionary        packetSent;

    /**
     * Passed unchanged to Timeout.start on every transmit and on the restart after a reconnect.
     */
    private final int PACKET_TIMEOUT    = 2000 ;

    /**
     * Preference names sent under key "p". Replies and timeouts are routed by exact string
     * equality against these names, so a device reply spelled differently matches no branch and
     * its request waits for the timeout. Each constant is listed in both handlers, and together
     * they cover every preference this class can request.
     */
    private final String AMBA_PREF_KEY_RECORD_IN_LOOP           = "ambaPref.recordInLoop";
    private final String AMBA_PREF_KEY_VIDEO_REC_DURATION       = "ambaPref.videoRecDuration";
    private final String AMBA_PREF_KEY_EVENT_REC_DURATION       = "ambaPref.eventRecDuration";
    private final String AMBA_PREF_KEY_VIDEO_CACHE              = "ambaPref.videoCache";
    private final String AMBA_PREF_KEY_IMAGE_SENSOR_FORMAT      = "ambaPref.imageSensorFormat";
    private final String AMBA_PREF_KEY_BLEND_GPS                = "ambaPref.blendGPS";
    private final String AMBA_PREF_KEY_BLEND_TIMESTAMP          = "ambaPref.blendTimestamp";
    private final String AMBA_PREF_KEY_BLEND_SPEED              = "ambaPref.blendSpeed";
    private final String AMBA_PREF_KEY_AUDIO_VOLUME             = "ambaPref.audioVolume";
    private final String AMBA_PREF_KEY_VIDEO_BRIGHTNESS         = "ambaPref.videoBrightness";
    private final String AMBA_PREF_KEY_VIDEO_CONTRAST           = "ambaPref.videoContrast";
    private final String AMBA_PREF_KEY_VIDEO_COLOR              = "ambaPref.videoColor";
    private final String AMBA_PREF_KEY_SHOCK_LEVEL              = "ambaPref.shockLevel";
    private final String AMBA_PREF_KEY_TILT_LEVEL               = "ambaPref.tiltLevel";
    private final String AMBA_PREF_KEY_CRASH_LEVEL              = "ambaPref.crashLevel";
    private final String AMBA_PREF_KEY_HARDWARE_ID              = "ambaPref.hardwareID";
    private final String AMBA_PREF_KEY_WIFI_SSID                = "ambaPref.wifi.SSID";
    private final String AMBA_PREF_KEY_WIFI_PASSWORD            = "ambaPref.wifi.PASSWORD";
    private final String AMBA_PREF_KEY_WIFI_CH                  = "ambaPref.wifi.CH";
    private final String AMBA_PREF_KEY_ONE_TIME_RECORD          = "ambaPref.oneTimeRecord";
    private final String AMBA_PREF_KEY_START_WITH_IGNITION      = "ambaPref.startWithIgnition";
    private final String AMBA_PREF_KEY_CLOCK                   = "ambaPref.clock";
    private final String AMBA_PREF_KEY_TEMP_SHUTDOWN           = "ambaPref.shutdownTemp";
    private final String AMBA_PREF_KEY_CONTINOUS_RECORDING      = "ambaPref.continousRecording";

    /**
     * Header values for request and reply. The builders and both handlers write and compare the
     * literals "P" and "p" directly rather than these constants, so an edit here must be repeated
     * in those places.
     */
    private final String AMBA_RC_PREF_REQ = "P";
    private final String AMBA_RC_PREF_ACK = "p";

    /**
     * Opcode values compared under key "o" in both handlers. The builders write the same letters
     * as literals.
     */
    private final String PREF_OPCODE_SET = "s";
    private final String PREF_OPCODE_GET = "g";

    /**
     * One flag per preference, set as a side effect when a request for it is built. A reply or
     * timeout branch for that preference that checks the flag clears it and posts a
     * preference-specific event on top of the generic one. A preference's GET and SET share one
     * flag, so with both queued the first result consumes it and the second posts only generic
     * events. Some GET builders set a flag that only the SET branches check.
     */
    private boolean reqWIFISSID;
    private boolean reqWIFIPassword;
    private boolean reqWIFIChannel;
    private boolean reqHardwareID;
    private boolean reqOneTimeRecord;
    private boolean reqStartWithIgnition;
    private boolean reqClockSpeed;
    private boolean reqRecLoop;
    private boolean reqVideoRecTime;
    private boolean reqEventRecTime;
    private boolean reqVideoCache;
    private boolean reqImageSensorFormat;
    private boolean reqShock;
    private boolean reqCrash;
    /**
     * Marks a full read in progress. Only two things clear it: a continuousRecording GET reply,
     * which posts ALL_GET_COMPLETE, or a WIFI SSID GET failure, which posts ALL_GET_FAILS.
     * Failures of the other reads in the batch leave it set.
     */
    private boolean reqGetALL;
    private boolean reqContinuousRecording;

    /**
     * The last known value of each preference, held as strings as the device sent them. A GET
     * reply overwrites its field with whatever objectForKey returns for "v". A SET builder reads
     * its field at the moment send_SET_ is called, not when the request leaves the queue. A SET
     * reply does not touch the field.
     */
    public String audioVolume;
    public String videoContrast;
    public String videoBrightness;
    public String videoColor;
    public String shockLevel;
    public String tiltLevel;
    public String crashLevel;
    public String hardwareID;
    public String wifiSSID;
    public String wifiPassword;
    public String wifiChannel;
    public String recordInLoop;
    public String videoRecDuration;
    public String eventRecDuration;
    public String videoCache;
    public String imageSensorFormat;
    public String doGPSBlend;
    public String doTimestampBlend;
    public String doSpeedBlend;
    public String oneTimeRecord;
    public String startWithIgnition;
    public String clockSpeed;
    public String tempShutdown;
    public String continuousRecording;

    /**
     * Starts idle, with an empty queue, nothing in flight and the timer not running.
     */
    public DashcamRCPref(SioSocket socket){
        this.socket = socket;
        this.queue = new LinkedList<>();
        // On expiry the failure events are posted first, because handlePacketTimeout reads the
        // failed request from packetSent. Clearing packetSent before polling lets sendPacket
        // transmit the next request at once instead of putting it back in the queue.
        this.packetTimeout = new Timeout(){
            @Override
            public void timeoutExpired(){
                if(D)Logs.w(TAG,"[DashcamRCPref] >> packet timeout");
                handlePacketTimeout();

                packetSent = null;
                // With an empty queue the class goes idle, and the next send_ call transmits
                // directly.
                NSDictionary tmp = queue.poll();
                if(tmp == null){
                    if(D) Logs.v(TAG,"[DashcamRCPref] >> queue is empty , nothing to send");
                }else{
                    sendPacket(tmp);
                }
            }
        };
        this.packetSent = null;

        // Registering is the last step, after every field the callbacks use has been set.
        socket.registerListener(this);
    }

    @Override
    public void sioSocketDidConnect(SioSocket paramSioSocket){
        packetTimeout.stop();
        if (packetSent != null) {
            packetTimeout.start(PACKET_TIMEOUT);
        }
        this.send_GET_All();
    }

    @Override
    public void sioSocketDidDisconnect(SioSocket paramSioSocket){
        packetTimeout.stop();
        queue.clear();
        packetSent = null;
    }

    @Override
    public void sioSocketDidAuthenticate(SioSocket paramSioSocket){

    }

    @Override
    public void sioSocketDidFailToAuthenticate(SioSocket paramSioSocket){

    }

    @Override
    public void didReceiveData(SioSocket paramSioSocket, NSDictionary data){
        this.handlePacketReceived(data);
    }

    @Override
    public void didReceiveData(SioSocket paramSioSocket, byte[] arrayOfByte){

    }

    /******************* PUBLIC SEND COMMANDS **************************/
    public void send_GET_RecordInLoop(){
        // Builds the request, setting reqRecLoop as a side effect, then sends or queues it.
        // Nothing is returned; the outcome arrives later only as EventBus events.
        sendPacket(buildPacket_GET_RecordInLoop());
    }

    public void send_GET_VideoRecDuration(){
        sendPacket(buildPacket_GET_VideoRecDuration());
    }

    public void send_GET_EventRecDuration(){
        sendPacket(buildPacket_GET_EventRecDuration());
    }

    public void send_GET_VideoCache(){
        sendPacket(buildPacket_GET_VideoCache());
    }

    public void send_GET_SensorFormat(){
        sendPacket(buildPacket_GET_SensorFormat());
    }

    public void send_GET_DoGPSBlend(){
        sendPacket(buildPacket_GET_DoGPSBlend());
    }

    public void send_GET_DoTimestampBled(){
        sendPacket(buildPacket_GET_DoTimestampBled());
    }

    public void send_GET_DoSpeedBlend(){
        sendPacket(buildPacket_GET_DoSpeedBlend());
    }

    public void send_GET_VideoBrightness(){
        // Brightness, colour, contrast, audio volume and tilt are read only through their own
        // send_GET_ calls. send_GET_All does not include them.
        sendPacket(buildPacket_GET_VideoBrightness());
    }

    public void send_GET_VideoColor(){
        sendPacket(buildPacket_GET_VideoColor());
    }

    public void send_GET_VideoContrat(){
        sendPacket(buildPacket_GET_VideoContrat());
    }

    public void send_GET_AudioVolume(){
        sendPacket(buildPacket_GET_AudioVolume());
    }

    public void send_GET_ShockLevel(){
        sendPacket(buildPacket_GET_ShockLevel());
    }

    public void send_GET_TiltLevel(){
        sendPacket(buildPacket_GET_TiltLevel());
    }

    public void send_GET_CrashLevel(){
        sendPacket(buildPacket_GET_CrashLevel());
    }

    public void send_GET_WIFIChannel(){
        sendPacket(buildPacket_GET_WIFIChannel());
    }

    public void send_GET_WIFISSID(){
        sendPacket(buildPacket_GET_WIFISSID());
    }

    public void send_GET_WIFIPassword(){
        sendPacket(buildPacket_GET_WIFIPassword());
    }

    public void send_GET_HardwareID(){
        sendPacket(buildPacket_GET_HardwareID());
    }

    public void send_GET_StartWithIgnition(){
        sendPacket(buildPacket_GET_StartWithIgnition());
    }

    public void send_GET_OneTimeRecord(){
        sendPacket(buildPacket_GET_OneTimeRecord());
    }

    public void send_GET_ClockSpeed(){
        sendPacket(buildPacket_GET_ClockSpeed());
    }

    public void send_GET_TempShutdown(){
        sendPacket(buildPacket_GET_TempShutdown());
    }

    public void send_GET_ContinuousRecording(){
        sendPacket(buildPacket_GET__ContinuousRecording());
    }

    public void send_GET_All(){
        // Queues 19 GETs in this order. Only the first is transmitted now, and only if the line is
        // idle; each later one follows when a reply or timeout frees the slot. The batch completes
        // through the continuousRecording reply handler, so moving that call earlier would report
        // completion while later reads are still queued. The WIFI SSID read is the one whose
        // failure ends the batch.
        send_GET_RecordInLoop();
        send_GET_VideoRecDuration();
        send_GET_VideoCache();
        send_GET_EventRecDuration();
        send_GET_SensorFormat();
        send_GET_DoGPSBlend();
        send_GET_DoTimestampBled();
        send_GET_DoSpeedBlend();
        send_GET_ShockLevel();
        send_GET_CrashLevel();
        send_GET_WIFIChannel();
        send_GET_HardwareID();
        send_GET_StartWithIgnition();
        send_GET_ClockSpeed();
        send_GET_TempShutdown();
        send_GET_OneTimeRecord();
        send_GET_WIFIPassword();
        send_GET_WIFISSID();
        send_GET_ContinuousRecording();

        // Set only after all 19 requests have been sent or queued. The batch's outcome branches
        // read it when the continuousRecording GET reply, or a WIFI SSID GET failure, is
        // processed.
        reqGetALL = true;
        System.out.println("[DashcamRCPref] >> GET_ALL");
    }



    public void send_GET_All_outdated(){
        // Sets reqGetALL before queuing the same reads as send_GET_All, minus the
        // continuousRecording GET. Because ALL_GET_COMPLETE is posted only from a
        // continuousRecording GET reply, this batch reports completion only when that read is
        // requested separately. A WIFI SSID GET failure still posts ALL_GET_FAILS.
        reqGetALL = true;

        send_GET_RecordInLoop();
        send_GET_VideoRecDuration();
        send_GET_VideoCache();
        send_GET_EventRecDuration();
        send_GET_SensorFormat();
        send_GET_DoGPSBlend();
        send_GET_DoTimestampBled();
        send_GET_DoSpeedBlend();
        send_GET_ShockLevel();
        send_GET_CrashLevel();
        send_GET_WIFIChannel();
        send_GET_HardwareID();
        send_GET_StartWithIgnition();
        send_GET_ClockSpeed();
        send_GET_TempShutdown();
        send_GET_OneTimeRecord();
        send_GET_WIFIPassword();
        send_GET_WIFISSID();
    }

    public void send_SET_RecordInLoop(){
        // Sends the current value of the public recordInLoop field. Assign the field first: the
        // builder reads it now, and a queued request keeps that value even if the field changes
        // before the request is transmitted.
        sendPacket(buildPacket_SET_RecordInLoop());
    }

    public void send_SET_VideoRecDuration(){
        sendPacket(buildPacket_SET_VideoRecDuration());
    }

    public void send_SET_EventRecDuration(){
        sendPacket(buildPacket_SET_EventRecDuration());
    }

    public void send_SET_VideoCache(){
        sendPacket(buildPacket_SET_VideoCache());
    }

    public void send_SET_SensorFormat(){
        sendPacket(buildPacket_SET_SensorFormat());
    }

    public void send_SET_DoGPSBlend(){
        // This SET has no req flag, so its reply or timeout posts only the generic SET event. The
        // same holds for the timestamp, speed, brightness, colour, contrast, audio and tilt SETs.
        sendPacket(buildPacket_SET_DoGPSBlend());
    }

    public void send_SET_DoTimestampBled(){
        sendPacket(buildPacket_SET_DoTimestampBled());
    }

    public void send_SET_DoSpeedBlend(){
        sendPacket(buildPacket_SET_DoSpeedBlend());
    }

    public void send_SET_VideoBrightness(){
        sendPacket(buildPacket_SET_VideoBrightness());
    }

    public void send_SET_VideoColor(){
        sendPacket(buildPacket_SET_VideoColor());
    }

    public void send_SET_VideoContrat(){
        sendPacket(buildPacket_SET_VideoContrat());
    }

    public void send_SET_AudioVolume(){
        sendPacket(buildPacket_SET_AudioVolume());
    }

    public void send_SET_ShockLevel(){
        // The reply posts only SHOCK_SENSOR_SET_COMPLETE, with no generic SET_COMPLETE. A timeout
        // posts both PREF_SET_FAILS and SHOCK_SENSOR_SET_FAILS.
        sendPacket(buildPacket_SET_ShockLevel());
    }

    public void send_SET_TiltLevel(){
        sendPacket(buildPacket_SET_TiltLevel());
    }

    public void send_SET_CrashLevel(){
        sendPacket(buildPacket_SET_CrashLevel());
    }

    public void send_SET_WIFIChannel(){
        sendPacket(buildPacket_SET_WIFIChannel());
    }

    public void send_SET_WIFISSID(){
        sendPacket(buildPacket_SET_WIFISSID());
    }

    public void send_SET_WIFIPassword(){
        sendPacket(buildPacket_SET_WIFIPassword());
    }

    public void send_SET_HardwareID(){
        sendPacket(buildPacket_SET_HardwareID());
    }

    public void send_SET_StartWithIgnition(){
        sendPacket(buildPacket_SET_StartWithIgnition());
    }

    public void send_SET_OneTimeRecord(){
        sendPacket(buildPacket_SET_OneTimeRecord());
    }

    public void send_SET_ContinuousRecording(){
        // Success posts only CONTINUOUS_RECORDING_SET_COMPLETE. A timeout posts GET_FAILS_V5 and,
        // with the flag set, CONTINUOUS_RECORDING_SET_FAILED.
        sendPacket(buildPacket_SET__ContinuousRecording());
    }

    /**
     * Clears only requests still waiting. The request in flight keeps its timer and still ends in
     * a reply or a timeout, and req flags set when the dropped requests were built stay set.
     */
    public void cancelALL(){
        queue.clear();
    }

    /******************* PRIVATE SEND COMMANDS **************************************/
    private void sendPacket(NSDictionary data){
        //sendPacketNOW
        if(packetSent == null){
            if(D) Logs.v(TAG,"[DashcamRCPref] >> send packet now");
            // Taking the slot here makes every later send_ call queue until a reply or timeout
            // sets packetSent back to null.
            packetSent = data;
            socket.sendPacket(data);
            // The timer covers this one request. If it expires before a handled reply,
            // handlePacketTimeout reports the failure and the queue moves on.
            packetTimeout.start(PACKET_TIMEOUT);
        }
        //packet pending , queue packet
        else{
            if(D) Logs.v(TAG,"[DashcamRCPref] >> packet pending , add in queue");
            // Requests are not merged, so two calls for the same preference cost two round trips
            // and produce two sets of events.
            queue.add(data);
        }
    }

    /**
     * Posts the failure events for whatever packetSent holds, so packetSent must be non-null when
     * this is called. It neither clears packetSent nor advances the queue; both callers, the timer
     * and the error path in handlePacketReceived, do that afterwards. A failed GET posts the
     * generic PREF_GET_FAILS and a failed SET posts PREF_SET_FAILS, except continuousRecording.
     * Where the preference's req flag is set, a specific event follows.
     */
    private void handlePacketTimeout(){
        String h = packetSent.objectForKey("h");
        String o = packetSent.objectForKey("o");
        String p = packetSent.objectForKey("p");

        // A request without "h" posts nothing, and the caller still frees the slot.
        if(h == null) return;

        // The builders write "P" under "h", so every request built here reaches these checks. Each
        // "p" test matches a distinct key, so one timeout posts events for exactly one preference.
        if(h.equals("P")){
            // A GET failure posts only the generic event, because the GET builder sets no flag. A
            // SET failure adds ONE_TIME_REC_SET_FAILS when reqOneTimeRecord is set.
            if(p!=null && p.equals(AMBA_PREF_KEY_ONE_TIME_RECORD)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET oneTimeRecord fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET oneTimeRecord fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqOneTimeRecord) {
                        reqOneTimeRecord = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_ONE_TIME_REC_SET_FAILS));
                    }
                }
            }

            // Same pattern as one-time record: reqStartWithIgnition is set only by the SET
            // builder, so only a SET failure can post START_WITH_IGN_SET_FAILS.
            if(p!=null && p.equals(AMBA_PREF_KEY_START_WITH_IGNITION)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET startWithIgnition fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET startWithIgnition fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqStartWithIgnition) {
                        reqStartWithIgnition = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_START_WITH_IGN_SET_FAILS));
                    }
                }
            }

            // The GET builder also sets reqRecLoop, but only the SET branch checks it. A GET
            // failure therefore leaves the flag true for the next SET result to consume.
            if(p!=null && p.equals(AMBA_PREF_KEY_RECORD_IN_LOOP)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET recordInLoop fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && (o.equals(PREF_OPCODE_SET))){
                    Logs.v(TAG, "[DashcamRCPref] >> SET recordInLoop fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqRecLoop) {
                        reqRecLoop = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_REC_LOOP_SET_FAILS));
                    }
                }
            }

            // As with record-in-loop, reqVideoRecTime is set by both builders and checked only on
            // SET failure.
            if(p!=null && p.equals(AMBA_PREF_KEY_VIDEO_REC_DURATION)){
                if(o!=null && o.equals(PREF_OPCODE_GET)){
                    Logs.v(TAG, "[DashcamRCPref] >> GET videoRecDuration fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG, "[DashcamRCPref] >> SET videoRecDuration fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqVideoRecTime) {
                        reqVideoRecTime = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_VIDEO_REC_TIME_SET_FAILS));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_EVENT_REC_DURATION)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET eventRecDuration fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET eventRecDuration fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqEventRecTime) {
                        reqEventRecTime = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_EVENT_REC_TIME_SET_FAILS));
                    }

                }

            }

            // The GET failure posts PREF_GET_FAILS even though a successful videoCache GET posts
            // no generic completion event.
            if(p!=null && p.equals(AMBA_PREF_KEY_VIDEO_CACHE)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET videoCache fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET videoCache fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqVideoCache) {
                        reqVideoCache = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_VIDEO_CACHE_SET_FAILS));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_IMAGE_SENSOR_FORMAT)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET imageSensorFormat fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET imageSensorFormat fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqImageSensorFormat) {
                        reqImageSensorFormat = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SENSOR_FORMAT_SET_FAILS));
                    }
                }
            }

            // GPS blend has no req flag, so both failures post only the generic events. The same
            // applies below to timestamp, tempShutdown, speed, audio, contrast, brightness, colour
            // and tilt.
            if(p!=null && p.equals(AMBA_PREF_KEY_BLEND_GPS)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET doBlendGPS fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET doBlendGPS fails");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));
                }
            }

            // continuous recording failures are reported with GET_FAILS_V5
            if(p!=null && p.equals(AMBA_PREF_KEY_CONTINOUS_RECORDING)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET Continuous Recording fails " + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS_V5));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET Continuous Recording fails " + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS_V5));

                    // This flag is set only by the SET builder, so only a SET failure can post
                    // CONTINUOUS_RECORDING_SET_FAILED.
                    if(reqContinuousRecording) {
                        reqContinuousRecording = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_CONTINUOUS_RECORDING_SET_FAILED));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_BLEND_TIMESTAMP)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET doBlendTimestamp fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET doBlendTimestamp fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_TEMP_SHUTDOWN)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET tempShutdown fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));

                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET tempShutdown fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_BLEND_SPEED)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref) >> GET doBlendSpeed fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET doBlendSpeed fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_AUDIO_VOLUME)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET audioVolume fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET audioVolume fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_VIDEO_CONTRAST)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET videoContrast fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET videoContrast fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_VIDEO_BRIGHTNESS)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET videoBrightness fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET videoBrightness fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_VIDEO_COLOR)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET videoColor fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET videoColor fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));
                }
            }

            // reqShock is set by both shock builders but is checked here only when a SET fails.
            if(p!=null && p.equals(AMBA_PREF_KEY_SHOCK_LEVEL)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET shockLevel fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET shockLevel fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqShock) {
                        reqShock = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SHOCK_SENSOR_SET_FAILS));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_TILT_LEVEL)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET tiltLevel fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET tiltLevel fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_CRASH_LEVEL)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET crashLevel fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET crashLevel fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    // reqCrash follows the same rule as reqShock: both builders set it, and only a
                    // SET failure consumes it here.
                    if(reqCrash) {
                        reqCrash = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_CRASH_SENSOR_SET_FAILS));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_CLOCK)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET CLOCK SPEED fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    // Logged at error level, unlike the other failures in this method.
                    Logs.e(TAG,"[DashcamRCPref] >> SET CLOCK SPEED fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqClockSpeed) {
                        reqClockSpeed = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_CLOCK_SPEED_SET_FAILS));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_WIFI_CH)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET WIFI channel fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));

                    // Both builders set reqWIFIChannel, and both the GET and SET failure branches
                    // consume it. Whichever channel request fails first posts its specific event.
                    if(reqWIFIChannel) {
                        reqWIFIChannel = false;
                        //practic acuma doua evenimente distincte cu DASHCAM_EVT_PREF_GET_FAILS
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_CH_GET_FAILS));
                    }
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET WIFI channel fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqWIFIChannel) {
                        reqWIFIChannel = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_CH_SET_FAILS));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_WIFI_SSID)){
                // A full read's failure is reported here. send_GET_All queues this read second to
                // last, and if it fails, ALL_GET_FAILS is posted and reqGetALL cleared. Failures
                // of the other batch reads leave the batch pending.
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET WIFI SSID fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));

                    if(reqWIFISSID) {
                        reqWIFISSID = false;
                        // This event, and the WIFI password events, pass this object and a fresh
                        // Object to the Event constructor, unlike the others.
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_SSID_GET_FAILS,this,new Object()));
                    }

                    // The queue still moves on after this failure, so the final
                    // continuousRecording read can succeed. By then reqGetALL is false, so no
                    // ALL_GET_COMPLETE follows the ALL_GET_FAILS.
                    if(reqGetALL) {
                        reqGetALL = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_ALL_GET_FAILS));
                    }
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET WIFI SSID fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqWIFISSID) {
                        reqWIFISSID = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_SSID_SET_FAILS));
                    }
                }
            }

            // Both password builders set reqWIFIPassword, and whichever password request fails
            // first consumes it.
            if(p!=null && p.equals(AMBA_PREF_KEY_WIFI_PASSWORD)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET WIFI Password fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));

                    if(reqWIFIPassword) {
                        reqWIFIPassword = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_PASS_GET_FAILS,this,new Object()));
                    }
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET WIFI Password fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqWIFIPassword) {
                        reqWIFIPassword = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_PASS_SET_FAILS,this,new Object()));
                    }
                }
            }

            // Hardware ID follows the WIFI channel pattern: the flag is set by both builders and
            // consumed by the first GET or SET failure.
            if(p!=null && p.equals(AMBA_PREF_KEY_HARDWARE_ID)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    Logs.v(TAG, "[DashcamRCPref] >> GET Hardware ID fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_FAILS));

                    if(reqHardwareID) {
                        reqHardwareID = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_HARDWARE_ID_GET_FAILS));
                    }
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    Logs.v(TAG,"[DashcamRCPref] >> SET Hardware ID fails" + o);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS));

                    if(reqHardwareID) {
                        reqHardwareID = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_HARDWARE_ID_SET_FAILS));
                    }
                }
            }
        }
    }

    /**
     * Routes one incoming dictionary by its "h", "o" and "p" values, stores GET values, posts
     * events and, if any branch handled it, frees the in-flight slot and sends the next request. A
     * success reply is not compared with packetSent, so any handled reply releases whatever is in
     * flight. A reply that matches no branch leaves the request waiting for its timeout.
     */
    private void handlePacketReceived(NSDictionary data){
        String h = data.objectForKey("h");
        String o = data.objectForKey("o");
        String p = data.objectForKey("p");
        String v = data.objectForKey("v");
        String e = data.objectForKey("e");

        // Becomes true only when some branch consumed the packet, and it alone decides whether the
        // timer stops and the queue advances.
        Boolean processingOK = false;

        // a SET error fails the packet that was sent, as its timeout would, and the queue moves on
        if(e!=null){
            // Example: SET videoCache is in flight and the reply carries e "error.rc_pref.set"
            // with p "ambaPref.videoCache". The timeout handler posts PREF_SET_FAILS and, if
            // reqVideoCache is set, VIDEO_CACHE_SET_FAILS; the slot is then freed below. If p
            // names another preference, or nothing is in flight, only h is blanked and the request
            // waits for its own timeout.
            if(e.equals("error.rc_pref.set")){
                if(packetSent != null && (p == null || p.equals(packetSent.objectForKey("p")))){
                    handlePacketTimeout();
                    processingOK = true;
                }
                // Blanking h keeps an error packet out of the success branches even if it also
                // carries "h" = "p". Error strings other than this one leave h untouched and are
                // processed normally.
                h = "";
            }
        }

        // Packets without "h" are dropped, and the in-flight request keeps waiting.
        if(h == null)
            return;

        // Only replies with header "p" reach the branches. As in the timeout handler, each "p"
        // value matches a single block.
        if(h.equals("p")){
            if(p!=null && p.equals(AMBA_PREF_KEY_ONE_TIME_RECORD)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    // Stored before the events are posted, so a subscriber can read the new value
                    // from the public field.
                    oneTimeRecord = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET oneTimeRecord complete -->  " + oneTimeRecord);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref) >> SET oneTimeRecord complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));

                    // Only the SET builder sets reqOneTimeRecord, so ONE_TIME_REC_SET_COMPLETE can
                    // follow only a SET.
                    if(reqOneTimeRecord){
                        reqOneTimeRecord = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_ONE_TIME_REC_SET_COMPLETE));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_START_WITH_IGNITION)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    startWithIgnition = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET startWithIgnition complete -->  " + startWithIgnition);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET startWithIgnition complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));

                    if (reqStartWithIgnition){
                        reqStartWithIgnition = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_START_WITH_IGN_SET_COMPLETE));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_RECORD_IN_LOOP)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    // This GET branch does not check reqRecLoop, so the flag set by the GET
                    // builder stays true until a SET result consumes it.
                    recordInLoop = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET recordInLoop complete -->  " + recordInLoop);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref) >> SET recordInLoop complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));

                    if(reqRecLoop){
                        reqRecLoop = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_REC_LOOP_SET_COMPLETE));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_VIDEO_REC_DURATION)) {
                if(o!=null && o.equals(PREF_OPCODE_GET)){
                    processingOK = true;
                    videoRecDuration = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET videoRecDuration complete -->  " + videoRecDuration);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG, "[DashcamRCPref] >> SET videoRecDuration complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));

                    if(reqVideoRecTime) {
                        reqVideoRecTime = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_VIDEO_REC_TIME_SET_COMPLETE));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_EVENT_REC_DURATION)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    eventRecDuration = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET eventRecDuration complete -->  " + eventRecDuration);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET eventRecDuration complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));

                    if(reqEventRecTime) {
                        reqEventRecTime = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_EVENT_REC_TIME_SET_COMPLETE));
                    }
                }
            }

            // Neither branch here posts the generic GET_COMPLETE or SET_COMPLETE. A GET reply only
            // updates videoCache, and a SET reply posts VIDEO_CACHE_SET_COMPLETE only when
            // reqVideoCache is set.
            if(p!=null && p.equals(AMBA_PREF_KEY_VIDEO_CACHE)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    videoCache = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET videocache complete -->  " + videoCache);
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET videocache complete");

                    if(reqVideoCache) {
                        reqVideoCache = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_VIDEO_CACHE_SET_COMPLETE));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_IMAGE_SENSOR_FORMAT)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    imageSensorFormat = v;
                    Logs.v(TAG, "[DashcamRCPref) >> GET imageSensorFormat complete -->  " + imageSensorFormat);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                // A SET success posts only the specific event, with no generic SET_COMPLETE. The
                // shock, crash, clock, WIFI channel and continuousRecording SET successes behave
                // the same way.
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG, "[DashcamRCPref] >> SET imageSensorFormat complete");

                    if(reqImageSensorFormat) {
                        reqImageSensorFormat = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SENSOR_FORMAT_SET_COMPLETE));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_BLEND_GPS)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    // GPS blend has no flag, so the generic events are the only signals for both
                    // operations.
                    doGPSBlend = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET doGPSBlend complete -->  " + doGPSBlend);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET doGPSBlend complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));
                }
            }

            // continuous recording is the last GET of send_GET_All
            if(p!=null && p.equals(AMBA_PREF_KEY_CONTINOUS_RECORDING)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    continuousRecording = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET continuousRecording complete -->  " + continuousRecording);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));

                    // The full read completes only here. A continuousRecording GET requested on
                    // its own while reqGetALL is still set also posts ALL_GET_COMPLETE.
                    if(reqGetALL){
                        reqGetALL = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_ALL_GET_COMPLETE));
                    }
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET continuousRecording complete -->");

                    if(reqContinuousRecording){
                        reqContinuousRecording = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_CONTINUOUS_RECORDING_SET_COMPLETE));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_BLEND_TIMESTAMP)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    doTimestampBlend = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET doTimestampBlend complete -->  " + doTimestampBlend);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET doTimestampBlend complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_BLEND_SPEED)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    doSpeedBlend = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET doSpeedBlend complete -->  " + doSpeedBlend);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET doSpeedBlend complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_AUDIO_VOLUME)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    audioVolume = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET audioVolume complete -->  " + audioVolume);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET audioVolume complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_VIDEO_CONTRAST)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    videoContrast = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET videoContrast complete -->  " + videoContrast);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET videoContrast complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_TEMP_SHUTDOWN)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    tempShutdown = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET tempShutdown complete -->   " + tempShutdown);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET tempShutdown complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_VIDEO_BRIGHTNESS)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    videoBrightness = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET videoBrightness complete -->  " + videoBrightness);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref) >> SET videoBrightness complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_VIDEO_COLOR)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    videoColor = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET videoColor complete -->  " + videoColor);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET videoColor complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_SHOCK_LEVEL)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    // reqShock is set by the GET builder, but only the SET branch below checks it.
                    shockLevel = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET shockLevel complete -->  " + shockLevel);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET shockLevel complete");

                    if(reqShock) {
                        reqShock = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SHOCK_SENSOR_SET_COMPLETE));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_TILT_LEVEL)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    tiltLevel = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET tiltLevel complete -->  " + tiltLevel);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET tiltLevel complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_CRASH_LEVEL)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    crashLevel = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET crashLevel complete -->  " + crashLevel);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET crashLevel complete");

                    if(reqCrash) {
                        reqCrash = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_CRASH_SENSOR_SET_COMPLETE));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_CLOCK)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    clockSpeed = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET CLOCK SPEED complete -->  " + clockSpeed);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));
                }

                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET CLOCK SPEED complete");

                    if(reqClockSpeed) {
                        reqClockSpeed = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_CLOCK_SPEED_SET_COMPLETE));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_WIFI_CH)){
                // This GET branch consumes reqWIFIChannel. For example, send_GET_All sets the flag
                // when it builds the channel read, so that reply posts both GET_COMPLETE and
                // WIFI_CH_GET_COMPLETE.
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    wifiChannel = v;
                    Logs.v(TAG, "[DashcamRCPref] >> GET WIFI channel complete -->  " + wifiChannel);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));

                    if(reqWIFIChannel) {
                        reqWIFIChannel = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_CH_GET_COMPLETE));
                    }
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET WIFI channel complete");

                    if(reqWIFIChannel) {
                        reqWIFIChannel = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_CH_SET_COMPLETE));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_WIFI_SSID)){
                if(o!=null && o.equals(PREF_OPCODE_GET)){
                    processingOK = true;
                    // Stored before the events are posted. The password reply that comes earlier
                    // in send_GET_All's order logs the SSID field as it stood before this reply.
                    wifiSSID = v;
                    Logs.v(TAG,"[DashcamRCPref] >> GET WIFI SSID complete -->  " + wifiSSID);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));

                    if(reqWIFISSID) {
                        reqWIFISSID = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_SSID_GET_COMPLETE,this,new Object()));
                    }
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET WIFI SSID complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));

                    if(reqWIFISSID) {
                        reqWIFISSID = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_SSID_SET_COMPLETE));

                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_WIFI_PASSWORD)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    processingOK = true;
                    wifiPassword = v;
                    // The password read from the device is also handed to PrefsHelper. The log
                    // line below prints the SSID held at this moment, which in send_GET_All order
                    // is still the earlier value, because the password is read before the SSID.
                    PrefsHelper.getInstance().addWiFiPassword(wifiPassword);
                    Logs.v(TAG,"[DashcamRCPref] >> GET WIFI Password complete --> for SSID: "+ this.wifiSSID);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));

                    if(reqWIFIPassword) {
                        reqWIFIPassword = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_PASS_GET_COMPLETE,this,new Object()));
                    }
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)) {
                    processingOK = true;
                    Logs.v(TAG, "[DashcamRCPref] >> SET WIFI Password complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));

                    if(reqWIFIPassword) {
                        reqWIFIPassword = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_PASS_SET_COMPLETE,this,new Object()));
                    }
                }
            }

            if(p!=null && p.equals(AMBA_PREF_KEY_HARDWARE_ID)){
                if(o!=null && o.equals(PREF_OPCODE_GET)) {
                    // As with the WIFI values, both hardware ID branches consume reqHardwareID and
                    // post their specific event only when it is set.
                    hardwareID = v;
                    processingOK = true;
                    Logs.v(TAG, "[DashcamRCPref] >> GET Hardware ID complete " + hardwareID);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_GET_COMPLETE));

                    if(reqHardwareID) {
                        reqHardwareID = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_HARDWARE_ID_GET_COMPLETE));
                    }
                }
                if(o!=null && o.equals(PREF_OPCODE_SET)){
                    processingOK = true;
                    Logs.v(TAG,"[DashcamRCPref] >> SET Hardware ID complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE));

                    if(reqHardwareID) {
                        reqHardwareID = false;
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_PREF_HARDWARE_ID_SET_COMPLETE));
                    }
                }
            }

        }

        // Runs for successes and for matched SET errors alike. The timer stops, the slot is freed,
        // and the next request goes out; sendPacket transmits it immediately because packetSent is
        // now null.
        if(processingOK){
            packetTimeout.stop();
            packetSent = null;
            NSDictionary tmp = queue.poll();
            // With nothing queued the line goes idle until the next send_ call.
            if(tmp == null){
                if(D)Logs.v(TAG,"[DashcamRCPref] >> queue is empty , nothing to send");
            }else{
                this.sendPacket(tmp);
            }
        }
    }

    /************************************************ PREF GET CMDS **********************************************/
    private NSDictionary buildPacket_GET_RecordInLoop(){
        NSDictionary data = new NSDictionary();
        // Every GET builder writes "P" under "h", "g" under "o" and the preference key under "p".
        // setValue takes the value first and the key second.
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_RECORD_IN_LOOP ,"p");
        // Setting the flag at build time means it is already set while the request sits in the
        // queue, not only once it is transmitted.
        this.reqRecLoop = true;

        return data;
    }

    private NSDictionary buildPacket_GET_VideoRecDuration(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_VIDEO_REC_DURATION ,"p");
        this.reqVideoRecTime = true;

        return data;
    }

    private NSDictionary buildPacket_GET_EventRecDuration(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_EVENT_REC_DURATION ,"p");
        this.reqEventRecTime = true;

        return data;
    }

    private NSDictionary buildPacket_GET_VideoCache(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_VIDEO_CACHE ,"p");
        this.reqVideoCache = true;

        return data;
    }

    private NSDictionary buildPacket_GET_SensorFormat(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_IMAGE_SENSOR_FORMAT ,"p");
        this.reqImageSensorFormat = true;

        return data;
    }

    private NSDictionary buildPacket_GET_DoGPSBlend(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        // No flag is set for this GET, so its reply posts only GET_COMPLETE and its timeout only
        // PREF_GET_FAILS.
        data.setValue(AMBA_PREF_KEY_BLEND_GPS ,"p");

        return data;
    }

    private NSDictionary buildPacket_GET_DoTimestampBled(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_BLEND_TIMESTAMP ,"p");

        return data;
    }

    private NSDictionary buildPacket_GET_DoSpeedBlend(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_BLEND_SPEED ,"p");

        return data;
    }

    private NSDictionary buildPacket_GET_VideoBrightness(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_VIDEO_BRIGHTNESS ,"p");

        return data;
    }

    private NSDictionary buildPacket_GET_VideoColor(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_VIDEO_COLOR ,"p");

        return data;
    }

    private NSDictionary buildPacket_GET_VideoContrat(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_VIDEO_CONTRAST ,"p");

        return data;
    }

    private NSDictionary buildPacket_GET_AudioVolume(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_AUDIO_VOLUME ,"p");

        return data;
    }

    private NSDictionary buildPacket_GET_ShockLevel(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_SHOCK_LEVEL ,"p");
        // reqShock is set here, but neither GET handler checks it, so it stays true for the next
        // shock SET result.
        this.reqShock = true;

        return data;
    }

    private NSDictionary buildPacket_GET_TiltLevel(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_TILT_LEVEL ,"p");

        return data;
    }

    private NSDictionary buildPacket_GET_CrashLevel(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_CRASH_LEVEL ,"p");
        this.reqCrash = true;

        return data;
    }

    private NSDictionary buildPacket_GET_WIFIChannel(){
        NSDictionary  data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g", "o");
        data.setValue(AMBA_PREF_KEY_WIFI_CH, "p");
        // Both WIFI channel builders set this flag, and both the GET and SET result branches
        // consume it.
        this.reqWIFIChannel = true;

        return data;
    }

    private NSDictionary buildPacket_GET_WIFISSID(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_WIFI_SSID ,"p");
        // Consumed by a GET SSID success or failure, which posts WIFI_SSID_GET_COMPLETE or
        // WIFI_SSID_GET_FAILS.
        this.reqWIFISSID = true;

        return data;
    }

    private NSDictionary buildPacket_GET_WIFIPassword(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_WIFI_PASSWORD ,"p");
        // Consumed by a GET password success or failure. The success also stores the value through
        // PrefsHelper.
        this.reqWIFIPassword = true;

        return data;
    }

    private NSDictionary buildPacket_GET_HardwareID(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_HARDWARE_ID ,"p");
        this.reqHardwareID = true;

        return data;
    }

    private NSDictionary buildPacket_GET_OneTimeRecord(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        // No flag is set here; the one-time-record specific events are tied to SET only.
        data.setValue(AMBA_PREF_KEY_ONE_TIME_RECORD ,"p");

        return data;
    }

    private NSDictionary buildPacket_GET_StartWithIgnition(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_START_WITH_IGNITION ,"p");

        return data;
    }

    private NSDictionary buildPacket_GET_ClockSpeed(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_CLOCK ,"p");

        return data;
    }

    private NSDictionary buildPacket_GET_TempShutdown(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        data.setValue(AMBA_PREF_KEY_TEMP_SHUTDOWN ,"p");

        return data;
    }

    private NSDictionary buildPacket_GET__ContinuousRecording(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("g","o");
        // No flag is set on this GET. The reply handler posts the batch-complete event based on
        // reqGetALL instead.
        data.setValue(AMBA_PREF_KEY_CONTINOUS_RECORDING ,"p");

        return data;
    }

    /**************************************************** PREF SET CMDS ********************************************************/
    private NSDictionary buildPacket_SET_RecordInLoop(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        // Every SET builder writes the same "h" and "p" entries as the GETs, with "s" as the
        // opcode, and adds the field's current value under "v".
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_RECORD_IN_LOOP, "p");
        // A value just read by send_GET_RecordInLoop is sent back unchanged if the caller has not
        // replaced the field.
        data.setValue(this.recordInLoop , "v");
        this.reqRecLoop = true;

        return data;
    }

    private NSDictionary buildPacket_SET_VideoRecDuration(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_VIDEO_REC_DURATION ,"p");
        data.setValue(this.videoRecDuration , "v");
        this.reqVideoRecTime= true;

        return data;
    }

    private NSDictionary buildPacket_SET_EventRecDuration(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_EVENT_REC_DURATION ,"p");
        data.setValue(this.eventRecDuration , "v");
        this.reqEventRecTime = true;

        return data;
    }

    private NSDictionary buildPacket_SET_VideoCache(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_VIDEO_CACHE ,"p");
        data.setValue(this.videoCache , "v");
        this.reqVideoCache = true;

        return data;
    }

    private NSDictionary buildPacket_SET_SensorFormat(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_IMAGE_SENSOR_FORMAT ,"p");
        data.setValue(this.imageSensorFormat , "v");
        this.reqImageSensorFormat = true;

        return data;
    }

    private NSDictionary buildPacket_SET_DoGPSBlend(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_BLEND_GPS ,"p");
        // No flag is set, so a reply or timeout for this SET posts only the generic SET events.
        data.setValue(this.doGPSBlend , "v");

        return data;
    }

    private NSDictionary buildPacket_SET_DoTimestampBled(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_BLEND_TIMESTAMP ,"p");
        data.setValue(this.doTimestampBlend , "v");

        return data;
    }

    private NSDictionary buildPacket_SET_DoSpeedBlend(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_BLEND_SPEED ,"p");
        data.setValue(this.doSpeedBlend , "v");

        return data;
    }

    private NSDictionary buildPacket_SET_VideoBrightness(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_VIDEO_BRIGHTNESS ,"p");
        data.setValue(this.videoBrightness , "v");

        return data;
    }

    private NSDictionary buildPacket_SET_VideoColor(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_VIDEO_COLOR ,"p");
        data.setValue(this.videoColor , "v");

        return data;
    }

    private NSDictionary buildPacket_SET_VideoContrat(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_VIDEO_CONTRAST ,"p");
        data.setValue(this.videoContrast , "v");

        return data;
    }

    private NSDictionary buildPacket_SET_AudioVolume(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_AUDIO_VOLUME ,"p");
        data.setValue(this.audioVolume , "v");

        return data;
    }

    private NSDictionary buildPacket_SET_ShockLevel(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_SHOCK_LEVEL ,"p");
        data.setValue(this.shockLevel , "v");
        this.reqShock = true;

        return data;
    }

    private NSDictionary buildPacket_SET_TiltLevel(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_TILT_LEVEL ,"p");
        // Tilt sets no flag, so only the generic SET events report its result.
        data.setValue(this.tiltLevel , "v");

        return data;
    }

    private NSDictionary buildPacket_SET_CrashLevel(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_CRASH_LEVEL ,"p");
        data.setValue(this.crashLevel , "v");
        this.reqCrash = true;

        return data;
    }

    private  NSDictionary buildPacket_SET_WIFIChannel(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_WIFI_CH, "p");
        data.setValue(this.wifiChannel , "v");
        // Shares reqWIFIChannel with the GET builder. If a GET channel request is still queued
        // ahead of this one, its result consumes the flag first.
        this.reqWIFIChannel = true;

        return data;
    }

    private NSDictionary buildPacket_SET_WIFISSID(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_WIFI_SSID ,"p");
        data.setValue(this.wifiSSID , "v");
        this.reqWIFISSID = true;

        return data;
    }

    private NSDictionary buildPacket_SET_WIFIPassword(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_WIFI_PASSWORD ,"p");
        data.setValue(this.wifiPassword , "v");
        // The SET success branch posts events only. Unlike the GET path, it does not pass the
        // value to PrefsHelper.
        this.reqWIFIPassword = true;

        return data;
    }

    private NSDictionary buildPacket_SET_HardwareID(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_HARDWARE_ID ,"p");
        data.setValue(this.hardwareID , "v");
        this.reqHardwareID = true;

        return data;
    }

    private NSDictionary buildPacket_SET_OneTimeRecord(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_ONE_TIME_RECORD ,"p");
        data.setValue(this.oneTimeRecord , "v");
        // Only SET requests set reqOneTimeRecord, so ONE_TIME_REC_SET_COMPLETE or
        // ONE_TIME_REC_SET_FAILS follows only a SET.
        this.reqOneTimeRecord = true;

        return data;
    }

    private NSDictionary buildPacket_SET_StartWithIgnition(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_START_WITH_IGNITION ,"p");
        data.setValue(this.startWithIgnition , "v");
        this.reqStartWithIgnition = true;

        return data;
    }

    private NSDictionary buildPacket_SET_ClockSpeed(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_CLOCK,"p");
        data.setValue(this.clockSpeed , "v");
        // Consumed by the clock SET success or failure branch. The GET clock builder sets no flag.
        this.reqClockSpeed = true;

        return data;
    }

    private NSDictionary buildPacket_SET_TempShutdown(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_TEMP_SHUTDOWN,"p");
        data.setValue(this.tempShutdown , "v");
        this.reqClockSpeed = true;

        return data;
    }

    private NSDictionary buildPacket_SET__ContinuousRecording(){
        NSDictionary data = new NSDictionary();
        data.setValue("P","h");
        data.setValue("s","o");
        data.setValue(AMBA_PREF_KEY_CONTINOUS_RECORDING,"p");
        data.setValue(this.continuousRecording , "v");
        // Consumed by the continuousRecording SET branches, which post
        // CONTINUOUS_RECORDING_SET_COMPLETE or CONTINUOUS_RECORDING_SET_FAILED.
        this.reqContinuousRecording = true;

        return data;
    }
}
