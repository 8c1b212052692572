/*
 * Sends Wi-Fi control requests (enable, disable, read state) to the dashcam over a SioSocket and
 * turns the replies into EventBus events. Only one request is in flight at a time: sendPacket
 * either sends at once and starts a timer or queues the packet behind the pending one. A handled
 * acknowledgement or an expired timer frees the slot and sends the next queued packet. Connecting
 * frees the slot and sends one queued packet, disconnecting drops everything, and isWIFIReady
 * keeps the last known Wi-Fi state.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import com.fo.ion.ble_library.events.Event;

import java.util.LinkedList;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.conversions.DataConversion;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocket;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocketListener;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.utils.json.NSDictionary;
import ro.fentara.forddashcam.utils.time_util.Timeout;

public class DashcamRCWifi implements SioSocketListener {

    private final static String TAG   = "DashcamRCWifi";
    private final static boolean D    = true;
    /**
     * Passed to packetTimeout.start each time a request actually goes out, so every request gets
     * its own full window and queued ones are not timed while waiting.
     */
    private final int PACKET_TIMEOUT  = 30*1000;                                                    //30 sec

    /**
     * Opcode values go in the "o" key of requests and are matched against the "o" key of replies;
     * a reply whose opcode is none of these is ignored.
     */
    private final String WIFI_OPCODE_DISABLE = "0";
    private final String WIFI_OPCODE_ENABLE   = "1";
    private final String WIFI_OPCODE_STATE    = "2";

    /**
     * Requests carry "W" in the "h" key; only replies with "w" there are processed, and only "W"
     * requests report a failure on timeout.
     */
    private final String    AMBA_RC_WIFI_REQ    = "W";
    private final String    AMBA_RC_WIFI_ACK    = "w";

    private SioSocket socket;
    private Queue<NSDictionary> queue;
    private Timeout             packetTimeout;
    /**
     * The request awaiting a reply, or null when none is pending; sendPacket queues whenever this
     * is non-null.
     */
    private NSDictionary        packetSent;
    private boolean             reqRestart, reqDisable, reqState;
    /**
     * Set true only by a successful enable ack or a state ack whose value parses as true; any
     * failure or timeout sets it false.
     */
    private boolean             isWIFIReady;




    public boolean isWIFIReady() {
        return isWIFIReady;
    }




    public DashcamRCWifi(SioSocket mSocket) {
        socket        = mSocket;
        queue         = new LinkedList<NSDictionary>();
        // On expiry the pending request is reported as failed, then the slot is freed and the next
        // queued packet, if any, is sent and starts a new timer.
        packetTimeout = new Timeout() {
            @Override
            public void timeoutExpired() {
                if(D) Logs.w(TAG,"[DashcamRCWifi] >> packet timeout");
                // Must run before packetSent is cleared because it reads the header and opcode of
                // the request that timed out.
                handlePacketTimeout();
                packetSent = null;
                NSDictionary packetInQueue = queue.poll();
                if(packetInQueue == null) {
                    if(D) Logs.v(TAG,"[DashcamRCWifi] >> queue is empty , nothing to send");
                } else {
                    sendPacket(packetInQueue);
                }
            }
        };
        packetSent = null;
        socket.registerListener(this);
    }





    /*************************************************************************************************
     ** SIOSOCKET
     *************************************************************************************************/

    @Override
    public void didReceiveData(SioSocket socket, NSDictionary dictionary) {
        handlePacketReceived(dictionary);
    }

    @Override
    public void didReceiveData(SioSocket socket, byte[] data) {}

    @Override
    public void sioSocketDidConnect(SioSocket socket) {
        // The timer is stopped and the slot freed before flushing, so the first queued packet goes
        // out at once instead of being queued again.
        packetTimeout.stop();
        packetSent = null;
        NSDictionary packetInQueue = queue.poll();
        if(packetInQueue != null) {
            sendPacket(packetInQueue);
        }
    }

    @Override
    public void sioSocketDidDisconnect(SioSocket socket) {
        // Pending and queued requests are dropped without any failure event being posted for them.
        packetSent = null;
        packetTimeout.stop();
        queue.clear();
    }

    @Override
    public void sioSocketDidAuthenticate(SioSocket socket) {}

    @Override
    public void sioSocketDidFailToAuthenticate(SioSocket socket) {}




    /*************************************************************************************************
     ** PUBLIC
     *************************************************************************************************/

    public void send_WifiRestart() {
        // Builds an enable request; if another request is pending it waits in the queue until that
        // one is answered or times out.
        sendPacket(buildPacket_WifiEnable());
    }

    public void send_WifiDisable() {
        sendPacket(buildPacket_WifiDisable());
    }

    public void send_WifiGetState() {
        sendPacket(buildPacket_WifiGetState());
    }


    /*************************************************************************************************
     ** PRIVATE
     *************************************************************************************************/

    private void sendPacket(NSDictionary packet) {
        // Only one request on the wire: a free slot sends now and arms the timer, otherwise the
        // packet goes to the queue tail in call order.
        if(packetSent == null) {
            if (D) Logs.v(TAG, "[DashcamRCWifi] >> send packet now");
            packetSent = packet;
            socket.sendPacket(packetSent);
            packetTimeout.start(PACKET_TIMEOUT);
        }else{
            if (D) Logs.v(TAG, "[DashcamRCWifi] >> packet pending , add in queue");
            queue.add(packet);
        }
    }

    private void handlePacketTimeout() {
        String h = packetSent.objectForKey("h");                        //rc request header
        String o = packetSent.objectForKey("o");                        //operation code

        // All three failure paths set isWIFIReady false, even for a state query.
        if((h != null) && h.equals(AMBA_RC_WIFI_REQ)) {
            if ((o != null) && o.equals(WIFI_OPCODE_ENABLE)) {
                if (D) Logs.v(TAG, "[DashcamRCWifi] >> enable fails (timeout)");
                isWIFIReady = false;
                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_WIFI_RESTART_FAILS, this, new Object()));
            }
            if ((o != null) && o.equals(WIFI_OPCODE_DISABLE)) {
                if (D) Logs.v(TAG, "[DashcamRCWifi] >> disable fails (timeout)");
                isWIFIReady = false;
                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_WIFI_DISABLE_FAILS));
            }
            if ((o != null) && o.equals(WIFI_OPCODE_STATE)) {
                if (D) Logs.v(TAG, "[DashcamRCWifi] >> get state fails (timeout)");
                isWIFIReady = false;
                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_WIFI_GET_STATE_FAILS, this, new Object()));
            }
        }
    }


    /**
     * A reply with a known opcode releases whatever request is pending; it is not compared with
     * the opcode of packetSent.
     */
    private void handlePacketReceived(NSDictionary data) {

        String h = data.objectForKey("h");                              //rc ack header
        String o = data.objectForKey("o");                              //operation code
        String e = data.objectForKey("e");                              //error code
        String v = data.objectForKey("v");                              //state

        boolean handled = false;

        // An error code of any value in "e" counts as failure; success is only the absence of that
        // key.
        if((h != null) && h.equals(AMBA_RC_WIFI_ACK)) {

            //ENABLE or DISABLE
            if ((o != null) && o.equals(WIFI_OPCODE_ENABLE)) {
                if(e == null) {
                    if (D) Logs.v(TAG, "[DashcamRCWifi] >> enable complete");
                    isWIFIReady = true;
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_WIFI_RESTART_COMPLETE, this, new Object()));
                }else{
                    if (D) Logs.v(TAG, "[DashcamRCWifi] >> enable fails (error = " + e);
                    isWIFIReady = false;
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_WIFI_RESTART_FAILS, this, new Object()));
                }
                handled = true;
            }
            if ((o != null) && o.equals(WIFI_OPCODE_DISABLE)) {
                if(e == null) {
                    if (D) Logs.v(TAG, "[DashcamRCWifi] >> disable complete");
                    isWIFIReady = false;
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_WIFI_DISABLE_COMPLETE));
                }else{
                    if (D) Logs.v(TAG, "[DashcamRCWifi] >> disable fails (error = " + e);
                    isWIFIReady = false;
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_WIFI_DISABLE_FAILS));
                }
                handled = true;
            }
            if ((o != null) && o.equals(WIFI_OPCODE_STATE)) {
                if(e == null) {
                    if (D) Logs.v(TAG, "[DashcamRCWifi] >> get state complete state: " + v + " (WIFI "+ (DataConversion.parseBooleanIos(v) ? "ENABLED" : "DISABLED"));
                    // The Wi-Fi state comes from the "v" value through
                    // DataConversion.parseBooleanIos and is stored as the new readiness.
                    isWIFIReady = DataConversion.parseBooleanIos(v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_WIFI_GET_STATE_COMPLETE, this, new Object()));
                }else{
                    if (D) Logs.v(TAG, "[DashcamRCWifi] >> get state fails (error = " + e);
                    isWIFIReady = false;
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_WIFI_GET_STATE_FAILS, this, new Object()));
                }
                handled = true;
            }
        }

        // Replies that were not handled leave the timer running and the pending request in place.
        if(handled) {
            packetTimeout.stop();
            packetSent = null;
            NSDictionary packetInQueue = queue.poll();
            if(packetInQueue == null) {
                if(D) Logs.v(TAG,"[DashcamRCWifi] >> queue is empty , nothing to send");
            } else {
                // packetSent was just cleared, so sendPacket transmits this packet immediately
                // rather than queuing it again.
                sendPacket(packetInQueue);
                if(D) Logs.v(TAG,"[DashcamRCWifi] >> sending packet from queue : " + packetInQueue);
            }
        }
    }




    /*************************************************************************************************
     ** BUILD PACKET
     *************************************************************************************************/

    NSDictionary buildPacket_WifiEnable() {

        // For example the enable request is a dictionary with "h" = "W" and "o" = "1"; setValue
        // takes the value first and the key second.
        NSDictionary data = new NSDictionary();
        //header
        data.setValue(AMBA_RC_WIFI_REQ,"h");
        //data
        String o = WIFI_OPCODE_ENABLE;
        data.setValue(o,"o");

        reqRestart  = true;

        return data;
    }

    NSDictionary buildPacket_WifiDisable() {

        NSDictionary data = new NSDictionary();
        //header
        data.setValue(AMBA_RC_WIFI_REQ,"h");
        //data
        String o = WIFI_OPCODE_DISABLE;
        data.setValue(o,"o");

        reqDisable  = true;

        return data;
    }

    NSDictionary buildPacket_WifiGetState() {

        NSDictionary data = new NSDictionary();
        //header
        data.setValue(AMBA_RC_WIFI_REQ,"h");
        //data
        String o = WIFI_OPCODE_STATE;
        data.setValue(o,"o");

        reqState  = true;

        return data;
    }

}
