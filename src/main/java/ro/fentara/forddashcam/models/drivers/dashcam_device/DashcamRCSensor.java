/*
 * Drives the sensor side of a dashcam over a SioSocket: public send_ methods build request
 * dictionaries, and replies are turned into EventBus events. Only one request is in flight at a
 * time, held in packetSent. Later requests wait in a FIFO queue until the in-flight one is
 * released, either by a handled reply in handlePacketReceived or by the packetTimeout callback.
 * Each builder sets a req flag when it builds its packet. A reply or timeout is then credited to a
 * request only when that flag is set and the in-flight packet carries the matching key and value.
 * Values read from the device are cached in fields, and the set builders send those same fields
 * back.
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

public class DashcamRCSensor implements SioSocketListener {
    private static final boolean D = true;
    private static final String TAG = "DashcamRCSensor";

    /**
     * Passed to Timeout.start each time a packet goes out, and again when the socket reconnects
     * while a packet is still in flight.
     */
    private final int PACKET_TIMEOUT = 2000;
    private SioSocket socket;
    /**
     * FIFO of packets that were built while another packet was in flight; it is polled once after
     * each handled reply and once after each timeout.
     */
    private Queue<NSDictionary> queue;

    /**
     * One timer shared by every request. sendPacket starts it, and a handled reply, a disconnect
     * or a reconnect stops it. On expiry it reports the failure and moves on to the next queued
     * packet.
     */
    private Timeout packetTimeout = null;
    /**
     * The single in-flight request, or null when the slot is free. sentHas reads it, so replies
     * and timeouts are credited only to the packet that was actually sent last.
     */
    private NSDictionary packetSent = null;

    /**
     * Only handlePacketTimeout checks this header; none of the builders in this class produce a
     * packet with it.
     */
    private final String AMBA_RC_DFU_REQ = "K";
    private final String DFU_OPCODE_GET = "0";
    private final String DFU_OPCODE_RUN = "1";

    /**
     * Crash, shock and test-mode control packets all use opcode "0". They are told apart only by
     * their extra key: crash, a_crash, shock, a_shock or test_mode.
     */
    private final String SENSOR_OPCODE_CONTROL = "0";
    private final String SENSOR_OPCODE_SHOCK_STATE = "1";
    private final String SENSOR_OPCODE_CRASH_STATE = "2";
    private final String SENSOR_OPCODE_SET_CRASH_PARAM = "3";
    private final String SENSOR_OPCODE_SET_SHOCK_PARAM = "4";
    private final String SENSOR_OPCODE_GET_CRASH_PARAM = "5";
    private final String SENSOR_OPCODE_GET_SHOCK_PARAM = "6";
    private final String SENSOR_OPCODE_GET_SYSTEM_STATE = "7";
    private final String AMBA_RC_SENSOR_REQ = "X";
    /**
     * Has the same value as the literal "x" that handlePacketReceived compares reply headers
     * against.
     */
    private final String AMBA_RC_SENSOR_ACK = "x";

    /**
     * These two flags are only tested and cleared in handlePacketTimeout, for a K packet with
     * opcode "1". Each one that is set posts its own failure event.
     */
    private boolean reqRUNLP;
    private boolean reqRUNAmba;

    /**
     * Set by the builders when the packet is created, not when it is sent, so a queued packet's
     * flag is already true. Cleared by the matching success, error or timeout handling.
     */
    private boolean reqShockArm;
    private boolean reqShockDisarm;
    private boolean reqShockApply;

    private boolean reqCrashArm;
    private boolean reqCrashDisarm;
    private boolean reqCrashApply;

    private boolean reqEnterTest;
    private boolean reqLeaveTest;
    private boolean reqGetTest;
    /**
     * Holds "1" after an enter ack and "2" after a leave ack. After a get ack it holds whatever
     * test_mode value the device sent back.
     */
    private String _testModeState;

    // [1]--- CRASH detection parameters // sent to AMBA
    private String crash_THSHX;
    private String crash_THSLX;
    private String crash_THSHY;
    private String crash_THSLY;
    private String crash_THSHZ;
    private String crash_THSLZ;
    private String crash_WXH;
    private String crash_WXL;
    private String crash_WYH;
    private String crash_WYL;
    private String crash_WZH;
    private String crash_WZL;
    private String crash_REFX;
    private String crash_REFY;
    private String crash_REFZ;
    private String crash_MEDXH;
    private String crash_MEDXL;
    private String crash_MEDYH;
    private String crash_MEDZH;
    private String crash_CT;

    /**
     * reqCrashRead is set by the get builder and cleared by any GET-crash ack. reqCrashWrite is
     * set only by the part-2 set builder.
     */
    private boolean reqCrashRead;
    private boolean reqCrashWrite;

    // [2]--- SHOCK detection parameters // sent to AMBA
    private String shock_DUR;
    private String shock_TSW;
    private String shock_TSD;
    private String shock_CT;

    /**
     * reqShockRead is cleared by any GET-shock ack, whether it succeeded or failed. reqShockWrite
     * is cleared by the SET-shock ack.
     */
    private boolean reqShockRead;
    private boolean reqShockWrite;


    // [3]--- read system state X-Y-Z Temp IGN  //received from AMBA
    private String _sensorX;
    private String _sensorY;
    private String _sensorZ;
    private String _temp;
    private String _ignition;
    private String _push_OK;
    private String _push_S1;
    private String _push_S2;
    private String _sensorIRQ;
    private String _videoTemp;

    /**
     * Static, so every instance shares it. Within this class it is only ever set to true, and only
     * by a CRASH state reply whose state is "valid".
     */
    static boolean isCrashRecording;

    public DashcamRCSensor(SioSocket socket) {
        this.socket = socket;
        this.queue = new LinkedList<NSDictionary>();
        // Timeout path: report the failure for packetSent first, then free the slot, then send the
        // next queued packet. handlePacketTimeout reads packetSent, so it must run before
        // packetSent is cleared.
        this.packetTimeout = new Timeout() {
            @Override
            public void timeoutExpired() {
                Logs.w(TAG,"[DashcamRCSensor] >> packet timeout");

                handlePacketTimeout();

                packetSent = null;
                // If a packet is waiting, sending it goes straight out (the slot was just freed)
                // and restarts this same timer.
                NSDictionary next = queue.poll();
                if(next == null)
                    Logs.v(TAG,"[DashcamRCSensor] >> queue is empty , nothing to send");
                else
                    sendPacket(next);
            }
        };
        this.packetSent = null;
        // Registered last, so socket callbacks never see a null queue or timer.
        this.socket.registerListener( this);

    }
    //--------------------------------------
    // handlePacketTimeout
    //-------------------------------------
    private void handlePacketTimeout(){
        // The timer is only started while packetSent is set, and every path that frees the slot
        // stops or restarts it, so packetSent is read here as non-null.
        String h = packetSent.objectForKey("h");
        String o = packetSent.objectForKey("o");

        // On timeout, failure events are posted for DFU requests (header "K") and sensor control
        // requests. For other sensor requests ("X") nothing is posted here and their req flags
        // keep their value.
        if(h!=null && h.equals(AMBA_RC_DFU_REQ)) {
            // DFU run: both flags can be set at once, and then both failure events are posted.
            if(o!=null && o.equals(DFU_OPCODE_RUN)) {
                if(reqRUNLP){
                    reqRUNLP = false;
                    EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_DFU_LP_RUN_FAILS) );
                }
                if(reqRUNAmba){
                    reqRUNAmba = false;
                    EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_RUN_FAILS) );
                }
            }
            if(o!=null && o.equals(DFU_OPCODE_GET)){
                EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_DFU_INFO_GET_FAILS) );
            }
        }
        if(h!=null && h.equals(AMBA_RC_SENSOR_REQ) && o!=null && o.equals(SENSOR_OPCODE_CONTROL)) {
            // Example: the in-flight packet is {h:X, o:0, crash:1} and reqCrashArm is true, so
            // CRASH_CONTROL_FAIL is posted. clearSentControlFlags then resets only reqCrashArm. A
            // queued disarm keeps reqCrashDisarm because its crash value is "0".
            if((reqCrashArm && sentHas("crash","1")) || (reqCrashDisarm && sentHas("crash","0")) || (reqCrashApply && sentHas("a_crash","1")))
                EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_CRASH_CONTROL_FAIL) );
            if((reqShockArm && sentHas("shock","1")) || (reqShockDisarm && sentHas("shock","0")) || (reqShockApply && sentHas("a_shock","1")))
                EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_SHOCK_CONTROL_FAIL) );
            if(reqGetTest && sentHas("test_mode","2"))
                EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_TEST_MODE_GET_FAILS) );
            if(reqEnterTest && sentHas("test_mode","0"))
                EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_TEST_MODE_ENTER_FAILS) );
            if(reqLeaveTest && sentHas("test_mode","1"))
                EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_TEST_MODE_LEAVE_FAILS) );
            clearSentControlFlags();
        }
    }

    /**
     * Returns false when no packet is in flight, so a control reply that arrives with an empty
     * slot matches none of the success or failure branches.
     */
    private boolean sentHas(String key, String value){
        if(packetSent == null)
            return false;
        String v = packetSent.objectForKey(key);
        return v != null && v.equals(value);
    }

    /**
     * Clears only the flags whose key and value appear in the in-flight packet. Example: in-flight
     * {test_mode:2} clears reqGetTest but leaves reqEnterTest set for an enter packet still
     * waiting in the queue.
     */
    private void clearSentControlFlags(){
        if(sentHas("crash","1")) reqCrashArm = false;
        if(sentHas("crash","0")) reqCrashDisarm = false;
        if(sentHas("a_crash","1")) reqCrashApply = false;
        if(sentHas("shock","1")) reqShockArm = false;
        if(sentHas("shock","0")) reqShockDisarm = false;
        if(sentHas("a_shock","1")) reqShockApply = false;
        if(sentHas("test_mode","2")) reqGetTest = false;
        if(sentHas("test_mode","0")) reqEnterTest = false;
        if(sentHas("test_mode","1")) reqLeaveTest = false;
    }

    /**
     * Instance getter over the shared static flag.
     */
    public boolean isCrashRecording() {
    	return isCrashRecording;
    }
    //--------------------------------------
    // SioSocket Listener
    //------------------------------------
    @Override
    public void sioSocketDidConnect(SioSocket socket) {
        // Reconnect does not resend the in-flight packet. It only gives that packet a fresh full
        // timeout window, and the timer stays stopped when nothing is pending.
        packetTimeout.stop();
        if (packetSent != null) {
            packetTimeout.start(PACKET_TIMEOUT);
        }
    }

    @Override
    public void sioSocketDidDisconnect(SioSocket socket) {
        // Drops the in-flight packet and everything queued, and posts no failure events. The req
        // flags keep whatever values they had.
        packetSent = null;
        packetTimeout.stop();
        queue.clear();
    }

    @Override
    public void didReceiveData(SioSocket socket, NSDictionary packet) {handlePacketReceived(packet);}

    @Override
    public void didReceiveData(SioSocket socket, byte[] data) {}

    @Override
    public void sioSocketDidAuthenticate(SioSocket socket) {}

    @Override
    public void sioSocketDidFailToAuthenticate(SioSocket socket) {}
   
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // APIs & HADNLERS
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //========================================
    // read/write CRASH params
    //========================================
    public void send_GetCrashParam(){sendPacket( buildPacket_GetCrashSensorParam());}
    /**
     * Sends two packets in order. Part 1 goes out (or is queued) first and part 2 is queued behind
     * it. Only part 2 sets reqCrashWrite, and the SET ack handler reports completion only when the
     * in-flight packet carries rx, which only part 2 does.
     */
    public void send_SetCrashParam(){
    	sendPacket( buildPacket_SetCrashSensorParamPart1());
    	sendPacket( buildPacket_SetCrashSensorParamPart2());
    	}
    /**
     * Each send_ method builds its packet, which sets the matching req flag, and then either sends
     * it at once or queues it.
     */
    public void send_APPLYCrashParam(){sendPacket( buildPacket_ApplyCrashSensorParam());}
    public void send_ARMCrashSensor(){sendPacket( buildPacket_ArmCrashSensor());}
    public void send_DISARMCrashSensor(){sendPacket( buildPacket_DisarmCrashSensor());}

    //========================================
    // read/write SHOCK params
    //========================================
    public void send_GetShockParam(){sendPacket( buildPacket_GetShockSensorParam());}
    public void send_SetShockParam(){sendPacket( buildPacket_SetShockSensorParam());}
    public void send_APPLYShockParam(){sendPacket( buildPacket_ApplyShockSensorParam());}
    public void send_ARMShockSensor(){sendPacket( buildPacket_ArmShockSensor());}
    public void send_DISARMShockSensor(){sendPacket( buildPacket_DisarmShockSensor());}


    //========================================
    // read SENSOR system state
    //========================================
    public void send_GetSystemState()
    { sendPacket( buildPacket_GetSystemState()); }

    //========================================
    // imu -- enter/leave/get test mode
    //=======================================
    public void send_EnterTestMode(){ sendPacket( buildPacket_EnterTestMode());}
    public void send_LeaveTestMode(){ sendPacket( buildPacket_LeaveTestMode());}
    public void send_GetTestModeState(){sendPacket( buildPacket_GetTestMode());}

    //=======================================
    // CANCEL ALL PENDING PACKET
    //=======================================
    public void cancelALL(){
        // Only the waiting packets are dropped. The in-flight packet, its timer, and the req flags
        // already set by the dropped packets' builders all stay as they are.
        queue.clear();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // SEND & RECEIVE PACKET
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void sendPacket(NSDictionary dict){

        // Single-slot rule: a packet goes out only when nothing is in flight. Otherwise it waits
        // its turn in FIFO order.
        if(packetSent == null){
            Logs.v(TAG,"[DashcamRCPref] >> send packet now");
            packetSent = dict;
            socket.sendPacket( dict);
            // The timer starts only after the send, so its window covers this packet's reply.
            packetTimeout.start(PACKET_TIMEOUT);
        }
        else {
            Logs.v(TAG,"[DashcamRCPref] >> packet pending , add in queue");
            // A queued packet already has its req flag set by its builder.
            queue.add(dict);
        }
    }
    private void handlePacketReceived(NSDictionary payload){

        boolean handled = false;

        // Reply fields: h is the header, o the opcode, and e is present only when the device
        // reports an error. An absent e means success.
        String h = payload.objectForKey("h");
        String o = payload.objectForKey("o");
        String e = payload.objectForKey("e");;

        //-----------------------------------
        // serial.h = 'x'
        //---------------------------------
        if(h.equals("x")){

            // card status messages are not handled here
            String card_status = payload.objectForKey("amba.dcf.info.card_status");
            // Returning here skips the release at the end, so the slot and timer are left
            // untouched.
            if(card_status != null)
                return;
            //----------------------------------------
            // handle CONTROL command
            //----------------------------------------
            if(o!=null && o.equals(SENSOR_OPCODE_CONTROL) ){
            	// A control reply frees the slot whether or not any flag matches.
            	handled = true;

                if(e==null) {
                    Logs.v(TAG,"[DashcamRCSensor] >> Control complete");

                    //---[1]-- control CRASH armed event: reqCrashArm = true
                    if(reqCrashArm && sentHas("crash","1")){
                        reqCrashArm = false;
                        Logs.v(TAG,"[DashcamRCSensor] >> CRASH sensor ARM");
                        EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_CRASH_CONTROL_ARM) );
                    }
                    //---[1]--control CRASH disarmed event: reqCrashDisArm = true;
                    if(reqCrashDisarm && sentHas("crash","0")){
                        reqCrashDisarm = false;
                        Logs.v(TAG,"[DashcamRCSensor] >> CRASH sensor DISARM");
                        EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_CRASH_CONTROL_DISARM) );
                    }
                    //---[1]-- control CRASH apply event: reqCrashApply = true
                    if(reqCrashApply && sentHas("a_crash","1")){
                        reqCrashApply = false;
                        Logs.v(TAG,"[DashcamRCSensor] >> CRASH sensor APPLY");
                        EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_CRASH_CONTROL_APPLY) );
                    }
                    //---[2]-- control SHOCK armed event: reqShockArm = true
                    if(reqShockArm && sentHas("shock","1")){
                        reqShockArm = false;
                        Logs.v(TAG,"[DashcamRCSensor] >> SHOCK sensor ARM");
                        EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_SHOCK_CONTROL_ARM) );
                    }
                    //---[2]--control SHOCK disarmed event: reqShockDisArm = true;
                    if(reqShockDisarm && sentHas("shock","0")){
                        reqShockDisarm = false;
                        Logs.v(TAG,"[DashcamRCSensor] >> SHOCK sensor DISARM");
                        EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_SHOCK_CONTROL_DISARM) );
                    }
                    //---[2]-- control SHOCK apply event: reqShockApply = true
                    if(reqShockApply && sentHas("a_shock","1")){
                        reqShockApply = false;
                        Logs.v(TAG,"[DashcamRCSensor] >> SHOCK sensor APPLY");
                        EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_SHOCK_CONTROL_APPLY) );
                    }
                    //---[3]-- get TEST state event: reqGetTest = True
                    if(reqGetTest && sentHas("test_mode","2")){
                        reqGetTest = false;
                        // Unlike enter and leave, get reads the state from the reply itself. A
                        // reply without test_mode turns into a GET failure.
                        String testMode = 	payload.objectForKey("test_mode");
                        if(testMode!=null){

                        	Logs.v(TAG,"DASHCAM_EVT_SENSOR_TEST_MODE_GET_COMPLETE" + testMode);
                        	_testModeState = testMode;
                            EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_TEST_MODE_GET_COMPLETE) );
                        }
                        else
                            EventBus.getDefault().post( new Event( eEVENTS_APP.DASHCAM_EVT_SENSOR_TEST_MODE_GET_FAILS,"Invalid payload" ) );
                    }
                    //---[3]-- enter TEST event: reqEnterTest = True
                    if(reqEnterTest && sentHas("test_mode","0")){
                        reqEnterTest = false;
                        // The cached state is set locally here rather than taken from the reply.
                        _testModeState = "1";
                        Logs.v(TAG,"[DashcamRCSensor] >> enter TEST complete");
                        EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_TEST_MODE_ENTER_COMPLETE) );
                    }
                    //---[3]-- leave TEST event: reqLeaveTest = True
                    if(reqLeaveTest && sentHas("test_mode","1")){
                        reqLeaveTest = false;
                        Logs.v(TAG,"[DashcamRCSensor] >> leave TEST complete");
                        _testModeState = "2";
                        EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_TEST_MODE_LEAVE_COMPLETE) );
                    }
                }
                else {
                    Logs.v(TAG,"[DashcamRCSensor] >> Control fails --> error %@" +e);

                    //---CRASH---
                    if((reqCrashArm && sentHas("crash","1")) || (reqCrashDisarm && sentHas("crash","0")) || (reqCrashApply && sentHas("a_crash","1"))){
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_CRASH_CONTROL_FAIL,e));

                        clearSentControlFlags();
                    }
                    //---SHOCK---
                    if((reqShockArm && sentHas("shock","1")) || (reqShockDisarm && sentHas("shock","0")) || (reqShockApply && sentHas("a_shock","1"))){
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_SHOCK_CONTROL_FAIL,e));

                        clearSentControlFlags();
                    }
                    //---TEST---
                    if(reqGetTest && sentHas("test_mode","2")){
                        reqGetTest = false;
                        Logs.v(TAG,"[DashcamRCSensor] >> get TEST fails --> error %@" +e);
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_TEST_MODE_GET_FAILS,e));
                    }
                    if(reqEnterTest && sentHas("test_mode","0")){
                        reqEnterTest = false;
                        Logs.v(TAG,"[DashcamRCSensor] >> enter TEST fails --> error %@" +e);
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_TEST_MODE_ENTER_FAILS,e));
                    }
                    if(reqLeaveTest && sentHas("test_mode","1")){
                        reqLeaveTest = false;
                        Logs.v(TAG,"[DashcamRCSensor] >> leave TEST fails --> error %@" +e);
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_TEST_MODE_LEAVE_FAILS,e));
                    }

                }
            }
            //----------------------------------------
            // handle SHOCK state
            //----------------------------------------
            if(o!=null && o.equals(SENSOR_OPCODE_SHOCK_STATE) ){
                // Shock state replies do not set handled, so they neither free the slot nor stop
                // the timer.
                String state = payload.objectForKey("state");
                Logs.v(TAG,"[DashcamRCSensor] >> SHOCK state received : %@" +state);
                EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_SHOCK_STATE_UPDATE,state));
            }
            //----------------------------------------
            // handle CRASH (COLLISION) state
            //----------------------------------------
            if(o!=null && o.equals(SENSOR_OPCODE_CRASH_STATE) ){
                String state = payload.objectForKey("state");
                Logs.v(TAG,"[DashcamRCSensor] >> CRASH state received : %@" +state);
                // Only "valid" has any effect beyond the log line. Like shock state, this branch
                // never sets handled.
                if(state.equals("valid")){
                	// Static on BaseActivity, so every screen that reads it sees the change.
                	BaseActivity.videoType = 2;
                    isCrashRecording = true;
                    EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_CRASH_STATE_UPDATE,state) );
                }
            }
            //----------------------------------------
            // handle SET-CRASH-CONFIG ACK
            //----------------------------------------
            if(o!=null && o.equals(SENSOR_OPCODE_SET_CRASH_PARAM)){
                Logs.v(TAG,"[DashcamRCSensor] >> SET crash params ACK received");
                handled = true;
                if(e==null){
                    // During a two-part set, reqCrashWrite is already true while part 1 is in
                    // flight. The rx check means part 1's ack only frees the slot so part 2 goes
                    // out, and completion fires on part 2's ack.
                    if(reqCrashWrite && packetSent != null && packetSent.objectForKey("rx") != null){
                        reqCrashWrite = false;
                        EventBus.getDefault().post(new Event( eEVENTS_APP.DASHCAM_EVT_SENSOR_CRASH_WRITE_CFG_COMPLETE));
                    }
                }
                else{
                    // An error on either part posts the failure and clears the flag. Part 2 is
                    // still sent if it was queued, and its ack then posts nothing because the flag
                    // is already false.
                    if(reqCrashWrite){
                        reqCrashWrite = false;
                        EventBus.getDefault().post(new Event( eEVENTS_APP.DASHCAM_EVT_SENSOR_CRASH_WRITE_CFG_FAILS, e));
                    }
                }
            }
            //----------------------------------------
            // handle GET-CRASH-CONFIG ACK
            //----------------------------------------
            if(o!=null && o.equals(SENSOR_OPCODE_GET_CRASH_PARAM) ){
                Logs.v(TAG,"[DashcamRCSensor] >> GET crash params ACK received");
                handled = true;
                // Cleared on every GET ack, success or error.
                reqCrashRead = false;
                if(e!=null){
                    EventBus.getDefault().post(new Event( eEVENTS_APP.DASHCAM_EVT_SENSOR_CRASH_READ_CFG_FAILS, e));
                }
                else{
                    // The reply keys map to the fields stored below. A key missing from the reply
                    // is stored as null, and the next set sends "0" in its place.
                    String thshx = payload.objectForKey("thx");
                    String thslx = payload.objectForKey("tlx");
                    String thshy = payload.objectForKey("thy");
                    String thsly = payload.objectForKey("tly");
                    String thshz = payload.objectForKey("thz");
                    String thslz = payload.objectForKey("tlz");
                    String wxh = payload.objectForKey("wxh");
                    String wxl = payload.objectForKey("wxl");
                    String wyh = payload.objectForKey("wyh");
                    String wyl = payload.objectForKey("wyl");
                    String wzh = payload.objectForKey("wzh");
                    String wzl = payload.objectForKey("wzl");
                    String refx = payload.objectForKey("rx");
                    String refy = payload.objectForKey("ry");
                    String refz = payload.objectForKey("rz");
                    String medxh = payload.objectForKey("mxh");
                    String medxl = payload.objectForKey("mxl");
                    String medyh = payload.objectForKey("myh");
                    String medzh = payload.objectForKey("mzh");
                    String ct = payload.objectForKey("ct");
                    Logs.v(TAG,"[DashcamRCSensor] >> -- thshx = %@" + thshx);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- thslx = %@" + thslx);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- thshy = %@" + thshy);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- thsly = %@" + thsly);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- thshz = %@" + thshz);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- thslz = %@" + thslz);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- wxh   = %@" + wxh);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- wxl   = %@" + wxl);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- wyh   = %@" + wyh);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- wyl   = %@" + wyl);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- wzh   = %@" + wzh);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- wzl   = %@" + wzl);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- refx  = %@" + refx);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- refy  = %@" + refy);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- refz  = %@" + refz);

                    Logs.v(TAG,"[DashcamRCSensor] >> -- medxh = %@" + medxh);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- medxl = %@" + medxl);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- medyh = %@" + medyh);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- medzh = %@" + medzh);
                    Logs.v(TAG,"[DashcamRCSensor] >> -- CT   = %@" + ct);

                    // Caching these lets a read followed by a set send back the device's own
                    // values, apart from any fields changed in between.
                    crash_THSHX = thshx;
                    crash_THSLX = thslx;
                    crash_THSHY = thshy;
                    crash_THSLY = thsly;
                    crash_THSHZ = thshz;
                    crash_THSLZ = thslz;
                    crash_WXH = wxh;
                    crash_WXL = wxl;
                    crash_WYH = wyh;
                    crash_WYL = wyl;
                    crash_WZH = wzh;
                    crash_WZL = wzl;
                    crash_REFX = refx;
                    crash_REFY = refy;
                    crash_REFZ = refz;
                    crash_MEDXH = medxh;
                    crash_MEDXL = medxl;
                    crash_MEDYH = medyh;
                    crash_MEDZH = medzh;
                    crash_CT = ct;

                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_CRASH_READ_CFG_COMPLETE));
                }
            }
            //----------------------------------------
            // handle SET-SHOCK-CONFIG ACK
            //----------------------------------------
            if(o!=null && o.equals(SENSOR_OPCODE_SET_SHOCK_PARAM)){
                Logs.v(TAG,"[DashcamRCSensor] >> SET shock params ACK received");
                handled = true;

                if(e==null){
                    // A shock set is a single packet, so the first successful ack completes it.
                    if(reqShockWrite){
                        reqShockWrite = false;
                        EventBus.getDefault().post(new Event( eEVENTS_APP.DASHCAM_EVT_SENSOR_SHOCK_WRITE_CFG_COMPLETE));
                    }
                }
                else{
                    if(reqShockWrite){
                        reqShockWrite = false;
                        // Unlike the crash write failure, this event carries no error text.
                        EventBus.getDefault().post(new Event( eEVENTS_APP.DASHCAM_EVT_SENSOR_SHOCK_WRITE_CFG_FAILS));
                    }
                }
            }
            //----------------------------------------
            // handle GET-SHOCK-CONFIG ACK
            //----------------------------------------
            if(o!=null && o.equals(SENSOR_OPCODE_GET_SHOCK_PARAM) ){
                Logs.v(TAG,"[DashcamRCSensor] >> GET shock params ACK received");
                handled = true;
                // Cleared before the error check, so both outcomes reset it.
                reqShockRead = false;
                if(e!=null){
                    EventBus.getDefault().post(new Event( eEVENTS_APP.DASHCAM_EVT_SENSOR_SHOCK_READ_CFG_FAILS));
                }
                else{
                    String TSW = payload.objectForKey("tsw");
                    String TSD = payload.objectForKey("tsd");
                    String DUR = payload.objectForKey("dur");
                    String CT = payload.objectForKey("ct");

                    Logs.v(TAG," -- TSW = %@" + TSW);
                    Logs.v(TAG," -- TSD = %@" + TSD);
                    Logs.v(TAG," -- DUR = %@" + DUR);
                    Logs.v(TAG," -- CT  = %@" + CT);

                    shock_TSW = TSW;
                    shock_TSD = TSD;
                    shock_DUR = DUR;
                    shock_CT = CT;

                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_SHOCK_READ_CFG_COMPLETE));
                }
            }
            //----------------------------------------
            // handle GET-SYSTEM-STATE
            //----------------------------------------
            if(o!=null && o.equals(SENSOR_OPCODE_GET_SYSTEM_STATE) ) {
                Logs.v(TAG,"[DashcamRCSensor] >> Get system received");
                // No req flag guards this reply: any system-state ack posts COMPLETE or FAILS and
                // frees the slot.
                handled = true;
                if(e!=null){
                    EventBus.getDefault().post(new Event( eEVENTS_APP.DASHCAM_EVT_SENSOR_GET_SYSTEM_STATE_FAILS, e));
                }
                else{
                    String GX = payload.objectForKey("gx");
                    String GY = payload.objectForKey("gy");
                    String GZ = payload.objectForKey("gz");
                    String TEMP = payload.objectForKey("temp");
                    String IGN = payload.objectForKey("ign");
                    String PUSH_OK = payload.objectForKey("push_ok");
                    String PUSH_S1 = payload.objectForKey("push_s1");
                    String PUSH_S2 = payload.objectForKey("push_s2");
                    String IRQ = payload.objectForKey("irq");
                    String STEMP = payload.objectForKey("stemp");

                    Logs.v(TAG," -- GX       = %@" + GX);
                    Logs.v(TAG," -- GY       = %@" + GY);
                    Logs.v(TAG," -- GZ       = %@" + GZ);
                    Logs.v(TAG," -- TEMP     = %@" + TEMP);
                    Logs.v(TAG," -- IGN      = %@" + IGN);
                    Logs.v(TAG," -- PUSH_OK  = %@" + PUSH_OK);
                    Logs.v(TAG," -- PUSH_S1  = %@" + PUSH_S1);
                    Logs.v(TAG," -- PUSH_S1  = %@" + PUSH_S2);
                    Logs.v(TAG," -- IRQ      = %@" + IRQ);
                    Logs.v(TAG," -- VIDEO T  = %@" + STEMP);

                    // Overwritten in full on each successful reply, so a key the reply lacks
                    // becomes null.
                    _sensorX = GX;
                    _sensorY = GY;
                    _sensorZ = GZ;
                    _temp = TEMP;
                    _ignition = IGN;
                    _push_OK = PUSH_OK;
                    _push_S1 = PUSH_S1;
                    _push_S2 = PUSH_S2;
                    _sensorIRQ = IRQ;
                    _videoTemp = STEMP;

                    EventBus.getDefault().post( new Event(eEVENTS_APP.DASHCAM_EVT_SENSOR_GET_SYSTEM_STATE_COMPLETE) );
                }
            }
        }


        // Only the control, set/get crash, set/get shock and system-state opcodes free the slot.
        // Every other reply leaves the packet in flight for its own reply or the timeout.
        if(handled)
        {
            packetTimeout.stop();
            packetSent = null;
            // Sending the next packet here restarts the timer through sendPacket.
            NSDictionary next = queue.poll();
            if(next == null)
                Logs.v(TAG,"[DashcamRCSensor] >> queue is empty , nothing to send");
            else
                sendPacket(next);
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // BUILD PACKETS
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //======================
    // [1]--- SHOCK CONTROL
    //======================
    private NSDictionary buildPacket_ArmShockSensor(){
        // Control packet {h:X, o:0, shock:1}. The disarm builder below sends shock:0, and the
        // apply builder sends a_shock:1.
        NSDictionary dict = new NSDictionary();
        dict.setValue(AMBA_RC_SENSOR_REQ,"h");
        dict.setValue(SENSOR_OPCODE_CONTROL, "o");
        dict.setValue("1","shock");
        //----
        reqShockArm = true;
        return dict;
    }
    private NSDictionary buildPacket_DisarmShockSensor(){
        NSDictionary dict = new NSDictionary();
        dict.setValue(AMBA_RC_SENSOR_REQ,"h");
        dict.setValue(SENSOR_OPCODE_CONTROL, "o");
        dict.setValue("0","shock");
        //---
        reqShockDisarm = true;
        return dict;
    }
    private NSDictionary buildPacket_ApplyShockSensorParam(){
        NSDictionary dict = new NSDictionary();
        dict.setValue(AMBA_RC_SENSOR_REQ,"h");
        dict.setValue(SENSOR_OPCODE_CONTROL, "o");
        dict.setValue("1","a_shock");
        //---
        reqShockApply = true;
        return dict;
    }
    //======================
    // [2]--- SHOCK PARAM RW
    //======================
    private NSDictionary buildPacket_GetShockSensorParam(){
        NSDictionary dict = new NSDictionary();
        dict.setValue(AMBA_RC_SENSOR_REQ,"h");
        dict.setValue(SENSOR_OPCODE_GET_SHOCK_PARAM,"o");
        //---
        reqShockRead = true;
        return dict;
    }
    private NSDictionary buildPacket_SetShockSensorParam(){
        NSDictionary dict = new NSDictionary();
        dict.setValue(AMBA_RC_SENSOR_REQ,"h");
        // Writes the cached shock fields, normally filled by an earlier GET-shock reply.
        dict.setValue(SENSOR_OPCODE_SET_SHOCK_PARAM,"o");
        // Each empty or unread value is replaced with "0" in the field itself, so later sends of
        // the same field also see "0".
        if(shock_CT == null || shock_CT.isEmpty())
            shock_CT = "0";
        if(shock_TSW == null || shock_TSW.isEmpty())
            shock_TSW = "0";
        if(shock_DUR == null || shock_DUR.isEmpty())
            shock_DUR= "0";
        if(shock_TSD == null || shock_TSD.isEmpty())
            shock_TSD = "0";

        // Uses the same keys the GET-shock reply is read from, so the read and write round trip
        // maps field to key one-to-one.
        dict.setValue(shock_TSW,"tsw");
        dict.setValue(shock_TSD,"tsd");
        dict.setValue(shock_DUR,"dur");
        dict.setValue(shock_CT,"ct");
        //---
        reqShockWrite = true;
        return dict;
    }
    //======================
    // [3]--- CRASH CONTROL
    //======================
    private NSDictionary buildPacket_ArmCrashSensor(){
        NSDictionary dict = new NSDictionary();
        // Crash control follows the shock pattern: crash:1 arms, crash:0 disarms, a_crash:1
        // applies, and each sets its own flag.
        dict.setValue(AMBA_RC_SENSOR_REQ,"h");
        dict.setValue(SENSOR_OPCODE_CONTROL,"o");
        dict.setValue("1","crash");
        reqCrashArm = true;
        return dict;
    }
    private NSDictionary buildPacket_DisarmCrashSensor(){
        NSDictionary dict = new NSDictionary();
        dict.setValue(AMBA_RC_SENSOR_REQ,"h");
        dict.setValue(SENSOR_OPCODE_CONTROL,"o");
        dict.setValue("0","crash");
        reqCrashDisarm = true;
        return dict;
    }
    private NSDictionary buildPacket_ApplyCrashSensorParam(){
        NSDictionary dict = new NSDictionary();
        dict.setValue(AMBA_RC_SENSOR_REQ,"h");
        dict.setValue(SENSOR_OPCODE_CONTROL,"o");
        dict.setValue("1","a_crash");
        reqCrashApply = true;
        return dict;
    }
    //=========================
    // [4]--- CRASH CONFIG R/W
    //=========================
    private NSDictionary buildPacket_GetCrashSensorParam(){
        NSDictionary dict = new NSDictionary();
        dict.setValue(AMBA_RC_SENSOR_REQ,"h");
        dict.setValue(SENSOR_OPCODE_GET_CRASH_PARAM,"o");
        // Set at build time. Cleared by the GET-crash ack, not by a timeout.
        reqCrashRead = true;
        return dict;
    }
    private NSDictionary buildPacket_SetCrashSensorParamPart1(){
        NSDictionary dict = new NSDictionary();
        dict.setValue(AMBA_RC_SENSOR_REQ,"h");
        dict.setValue(SENSOR_OPCODE_SET_CRASH_PARAM,"o");
        // Same rule as for shock: each empty or unread field becomes "0" in place before it is
        // sent. Part 1 carries the thx..wzl keys; part 2 carries rx..mzh and ct.
        if(crash_THSHX == null || crash_THSHX.isEmpty())
        	crash_THSHX = "0";
        if(crash_THSLX == null || crash_THSLX.isEmpty())
        	crash_THSLX = "0";
        if(crash_THSHY == null || crash_THSHY.isEmpty())
        	crash_THSHY = "0";
        if(crash_THSLY == null || crash_THSLY.isEmpty())
        	crash_THSLY = "0";
        if(crash_THSHZ == null || crash_THSHZ.isEmpty())
        	crash_THSHZ = "0";
        if(crash_THSLZ == null || crash_THSLZ.isEmpty())
        	crash_THSLZ = "0";
        if(crash_WXH == null || crash_WXH.isEmpty())
        	crash_WXH = "0";
        if(crash_WXL == null || crash_WXL.isEmpty())
        	crash_WXL = "0";
        if(crash_WYH == null || crash_WYH.isEmpty())
        	crash_WYH = "0";
        if(crash_WYL == null || crash_WYL.isEmpty())
        	crash_WYL = "0";
        if(crash_WZH == null || crash_WZH.isEmpty())
        	crash_WZH = "0";
        if(crash_WZL == null || crash_WZL.isEmpty())
        	crash_WZL = "0";

        // Part 1 sets no req flag, so its ack alone never reports completion.
        dict.setValue(crash_THSHX,"thx");
        dict.setValue(crash_THSLX,"tlx");
        dict.setValue(crash_THSHY,"thy");
        dict.setValue(crash_THSLY,"tly");
        dict.setValue(crash_THSHZ,"thz");
        dict.setValue(crash_THSLZ,"tlz");
        dict.setValue(crash_WXH,"wxh");
        dict.setValue(crash_WXL,"wxl");
        dict.setValue(crash_WYH,"wyh");
        dict.setValue(crash_WYL,"wyl");
        dict.setValue(crash_WZH,"wzh");
        dict.setValue(crash_WZL,"wzl");
        return dict;
    }
    
    private NSDictionary buildPacket_SetCrashSensorParamPart2(){
        NSDictionary dict = new NSDictionary();
        dict.setValue(AMBA_RC_SENSOR_REQ,"h");
        dict.setValue(SENSOR_OPCODE_SET_CRASH_PARAM,"o");
        
        
        // Same "0" substitution as part 1, here for the rx..mzh and ct fields.
        if(crash_REFX == null || crash_REFX.isEmpty())
        	crash_REFX = "0";
        if(crash_REFY == null || crash_REFY.isEmpty())
        	crash_REFY = "0";
        if(crash_REFZ == null || crash_REFZ.isEmpty())
        	crash_REFZ = "0";
        if(crash_MEDXH == null || crash_MEDXH.isEmpty())
        	crash_MEDXH = "0";
        if(crash_MEDXL == null || crash_MEDXL.isEmpty())
        	crash_MEDXL = "0";
        if(crash_MEDYH == null || crash_MEDYH.isEmpty())
        	crash_MEDYH = "0";
        if(crash_MEDZH == null || crash_MEDZH.isEmpty())
        	crash_MEDZH = "0";
        if(crash_CT == null || crash_CT.isEmpty())
        	crash_CT = "0";

        // The rx key sent here is what the SET-crash ack handler checks to tell part 2 from part
        // 1.
        dict.setValue(crash_REFX,"rx");
        dict.setValue(crash_REFY,"ry");
        dict.setValue(crash_REFZ,"rz");

        dict.setValue(crash_MEDXH,"mxh");
        dict.setValue(crash_MEDXL,"mxl");
        dict.setValue(crash_MEDYH,"myh");
        dict.setValue(crash_MEDZH,"mzh");
        dict.setValue(crash_CT,"ct");
        // Set only here, when part 2 is built. send_SetCrashParam builds part 1 first, so the flag
        // is already set while part 1 is in flight.
        reqCrashWrite = true;
        return dict;
    }
    //=======================
    // [5]--- get system state
    //=======================
    private NSDictionary buildPacket_GetSystemState(){
        NSDictionary dict = new NSDictionary();
        dict.setValue(AMBA_RC_SENSOR_REQ,"h");
        // Sets no flag. The system-state reply handler does not need one.
        dict.setValue(SENSOR_OPCODE_GET_SYSTEM_STATE,"o");
        return dict;
    }
    //=======================
    // [6]--- test mode
    //=======================
    private NSDictionary buildPacket_EnterTestMode(){
    	NSDictionary dict = new NSDictionary();
    	dict.setValue(AMBA_RC_SENSOR_REQ,"h");
    	dict.setValue(SENSOR_OPCODE_CONTROL,"o");
    	// test_mode values used by these builders: "0" enter, "1" leave, "2" get. The control
    	// reply and timeout handlers check those same values through sentHas.
    	dict.setValue("0","test_mode");
    	reqEnterTest = true;
    	return dict;
    }
    private NSDictionary buildPacket_LeaveTestMode(){
    	NSDictionary dict = new NSDictionary();
    	dict.setValue(AMBA_RC_SENSOR_REQ,"h");
    	dict.setValue(SENSOR_OPCODE_CONTROL,"o");
    	dict.setValue("1","test_mode");
    	reqLeaveTest = true;
    	return dict;
    }
    private NSDictionary buildPacket_GetTestMode(){
    	NSDictionary dict = new NSDictionary();
    	dict.setValue(AMBA_RC_SENSOR_REQ,"h");
    	dict.setValue(SENSOR_OPCODE_CONTROL,"o");
    	dict.setValue("2","test_mode");
    	// Its reply is the only test-mode reply whose own test_mode value is read and stored.
    	reqGetTest = true;
    	return dict;
    }
}
