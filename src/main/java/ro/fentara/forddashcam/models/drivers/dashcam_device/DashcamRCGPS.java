/*
 * Controls GPS on the dashcam over an SioSocket: it turns NMEA streaming on or off, queries the
 * streaming state, and forwards raw commands, all as "G" requests. As with the clock channel, only
 * one request is in flight at a time, later requests wait in a FIFO queue, and a 2-second Timeout
 * releases a request that gets no answer. Replies with the "g" header are dispatched by opcode:
 * set and get acks update streamingState from "p", and NMEA packets are fed to the GPSManager.
 * Every outcome is posted to EventBus with this instance attached. NMEA packets arrive without
 * being requested and do not release the pending request.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import android.util.Log;

import com.fo.ion.ble_library.events.Event;

import java.util.LinkedList;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.conversions.DataConversion;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocket;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocketListener;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.utils.json.NSDictionary;
import ro.fentara.forddashcam.utils.time_util.Timeout;

public class DashcamRCGPS implements SioSocketListener {

    /**
     * The ack wait in milliseconds.
     */
    int PACKET_TIMEOUT = 2000; //milliseconds

    final String GPS_OPCODE_SET = "s";
    final String GPS_OPCODE_GET = "g";
    /**
     * The opcode the device uses for NMEA sentences it sends; none of the build methods here send
     * it.
     */
    final String GPS_OPCODE_NMEA = "r";
    final String GPS_OPCODE_CMD = "w";

    final String AMBA_RC_GPS_REQ = "G";
    final String AMBA_RC_GPS_ACK = "g";

    String TAG = "DashcamRCGPS";

    private SioSocket socket;

    private Queue<NSDictionary> queue;
    private Timeout packetTimeout;
    /**
     * The request still waiting for its ack; null means the next request can go out at once.
     */
    private NSDictionary packetSent;

    private GPSManager gpsManager;

    /**
     * This holds the state the device reports in "p" of a set or get ack, not the value that was
     * requested. It is false until the first successful reply.
     */
    private boolean streamingState;


    public DashcamRCGPS(SioSocket socket) {
        this.socket = socket;

        this.queue = new LinkedList<>();

        // On expiry, handlePacketTimeout reads packetSent before it is cleared, then the next
        // queued request is sent.
        this.packetTimeout = new Timeout() {
            @Override
            public void timeoutExpired() {
                Logs.v("[DashcamRCGPS] >> packet timeout");
                handlePacketTimeout();
                packetSent = null;
                NSDictionary packet = queue.poll();
                if (packet == null) {
                    Logs.v(TAG, " queue is empty , nothing to send");
                } else {
                    sendPacket(packet);
                }
            }
        };

        packetSent = null;

        gpsManager = new GPSManager();

        socket.registerListener(this);
    }

    public void send_Get_GPSStreaming() {
        NSDictionary packet = buildPacket_GetStreaming();
        sendPacket(packet);
    }

    /**
     * The stored streaming state changes only when the device acks the request.
     */
    public void send_Set_GPSStreaming(boolean enable) {
        System.out.println(" ~~~~~~~~~~1~~~~~~~~~~~dashcamDevice did send_Set_GPSStreaming");
        NSDictionary packet = buildPacket_SetStreaming(enable);
        sendPacket(packet);
    }

    /**
     * The command text goes in "p" unchanged, and the outcome arrives as a GPS_CMD_COMPLETE or
     * GPS_CMD_FAILS event.
     */
    public void send_Set_GPSCommand(String command) {
        NSDictionary packet = buildPacket_SendCommand(command);
        sendPacket(packet);
    }

    /**
     * The timer is restarted for a pending request; packetSent and the queue are kept, and nothing
     * is sent on connect.
     */
    @Override
    public void sioSocketDidConnect(SioSocket socket) {
        packetTimeout.stop();
        if (packetSent != null) {
            packetTimeout.start(PACKET_TIMEOUT);
        }
    }

    @Override
    public void sioSocketDidDisconnect(SioSocket socket) {
        // Dropped requests produce no failure events.
        packetSent = null;
        packetTimeout.stop();
        queue.clear();
    }

    public GPSManager getGpsManager() {
        return gpsManager;
    }

    /**
     * This passes the packet to the same reply handling that didReceiveData uses.
     */
    void sioSocket(SioSocket socket, NSDictionary packet) {
        handlePacketReceived(packet);
    }

    /**
     * If nothing is in flight, the packet is sent and the timer is started. Otherwise it is
     * appended to the queue, and it is sent when the current request is acked or times out.
     */
    void sendPacket(NSDictionary packet) {
        if (packetSent == null) {
            Log.v(TAG, " send packet now");
            packetSent = packet;
            socket.sendPacket(packet);
            packetTimeout.start(PACKET_TIMEOUT);
        } else {
            Log.v(TAG, "packet pending , add in queue");
            queue.add(packet);
        }
    }

    /**
     * The failure event is chosen from the opcode of the unanswered request: set, get or command.
     */
    void handlePacketTimeout() {
        String h = packetSent.objectForKey("h");
        String o = packetSent.objectForKey("o");
        if (h.equals(AMBA_RC_GPS_REQ)) {
            if (o.equals(GPS_OPCODE_SET)) {
                Log.v(TAG, "Set streaming fails --> timeout");
                Event event = new Event(eEVENTS_APP.DASHCAM_EVT_GPS_SET_FAILS, this);
                EventBus.getDefault().post(event);
            }

            if (o.equals(GPS_OPCODE_GET)) {
                Log.v(TAG, "streaming get fails --> timeout");
                Event event = new Event(eEVENTS_APP.DASHCAM_EVT_GPS_GET_FAILS, this);
                EventBus.getDefault().post(event);
            }
            if (o.equals(GPS_OPCODE_CMD)) {
                Log.v(TAG, "Send CMD fails --> timeout");
                Event event = new Event(eEVENTS_APP.DASHCAM_EVT_GPS_CMD_FAILS, this);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Only set, get and command acks release the slot. An NMEA packet is handled without touching
     * the pending request or its timer.
     */
    void handlePacketReceived(NSDictionary packet) {
        String h = packet.objectForKey("h");
        String o = packet.objectForKey("o");
        String e = packet.objectForKey("e");
        String p = packet.objectForKey("p");

        boolean dequeue = false;

        if (h.equals(AMBA_RC_GPS_ACK)) {
            if (o.equals(GPS_OPCODE_SET)) {
                if (e == null) {
                    Log.v(TAG, "Streaming SET complete");
                    // The state is taken from the "p" field echoed in the ack and converted by
                    // DataConversion.parseBooleanIos.
                    streamingState = DataConversion.parseBooleanIos(p);
                    Event event = new Event(eEVENTS_APP.DASHCAM_EVT_GPS_SET_COMPLETE, this);
                    EventBus.getDefault().post(event);
                } else {
                    Log.v(TAG, "Streaming SET fails --> " + e);
                    Event event = new Event(eEVENTS_APP.DASHCAM_EVT_GPS_SET_FAILS, this);
                    EventBus.getDefault().post(event);
                }
                dequeue = true;
            }
            if (o.equals(GPS_OPCODE_GET)) {
                if (e == null) {
                    Log.v(TAG, "Streaming GET complete");
                    streamingState = DataConversion.parseBooleanIos(p);
                    Event event = new Event(eEVENTS_APP.DASHCAM_EVT_GPS_GET_COMPLETE, this);
                    EventBus.getDefault().post(event);
                } else {
                    Log.v(TAG, "Streaming GET fails");
                    // The get and command failure events carry the device's "e" text; the set
                    // failure event does not.
                    Event event = new Event(eEVENTS_APP.DASHCAM_EVT_GPS_GET_FAILS, this, e);
                    EventBus.getDefault().post(event);
                }
                dequeue = true;
            }
            // The NMEA sentence in "p" updates the GPSManager and is also attached to the event
            // for listeners.
            if (o.equals(GPS_OPCODE_NMEA)) {
                Log.v(TAG, "NMEA packet : " + p);
                gpsManager.updateWithNMEA(p);
                Event event = new Event(eEVENTS_APP.DASHCAM_EVT_GPS_NMEA_COMPLETE, this, p);
                EventBus.getDefault().post(event);
            }
            if (o.equals(GPS_OPCODE_CMD)) {
                if (e == null) {
                    Log.v(TAG, "Send complete");
                    Event event = new Event(eEVENTS_APP.DASHCAM_EVT_GPS_CMD_COMPLETE, this);
                    EventBus.getDefault().post(event);
                } else {
                    Log.v(TAG, "Send fails");
                    Event event = new Event(eEVENTS_APP.DASHCAM_EVT_GPS_CMD_FAILS, this, e);
                    EventBus.getDefault().post(event);
                }
                dequeue = true;
            }
        }

        // The timer is stopped before the slot is cleared so that the answered request does not
        // also produce a timeout failure.
        if (dequeue) {
            packetTimeout.stop();
            packetSent = null;
            NSDictionary packetToSend = queue.poll();
            if (packetToSend == null) {
                Log.v(TAG, "queue is empty , nothing to send");
            } else {
                sendPacket(packetToSend);
            }
        }
    }

    /**
     * The requested state is encoded in "p" as "1" for on and "0" for off.
     */
    NSDictionary buildPacket_SetStreaming(boolean state) {
        System.out.println(" ~~~~~~~~~~2~~~~~~~~~~~dashcamDevice did send_Set_GPSStreaming");
        NSDictionary packet = new NSDictionary();
        packet.setValue(AMBA_RC_GPS_REQ, "h");
        packet.setValue(GPS_OPCODE_SET, "o");
        packet.setValue(state ? "1" : "0", "p");
        System.out.println(" ~~~~~~~~~~3~~~~~~~~~~~dashcamDevice did send_Set_GPSStreaming");
        return packet;
    }

    NSDictionary buildPacket_GetStreaming() {
        NSDictionary packet = new NSDictionary();
        packet.setValue(AMBA_RC_GPS_REQ, "h");
        packet.setValue(GPS_OPCODE_GET, "o");
        return packet;
    }

    NSDictionary buildPacket_SendCommand(String command) {
        NSDictionary packet = new NSDictionary();
        packet.setValue(AMBA_RC_GPS_REQ, "h");
        packet.setValue(GPS_OPCODE_CMD, "o");
        packet.setValue(command, "p");
        return packet;
    }

    @Override
    public void sioSocketDidAuthenticate(SioSocket socket) {

    }

    @Override
    public void sioSocketDidFailToAuthenticate(SioSocket socket) {

    }

    /**
     * Every JSON-style packet from the socket enters the reply handling here.
     */
    @Override
    public void didReceiveData(SioSocket socket, NSDictionary packet) {
        handlePacketReceived(packet);
    }

    @Override
    public void didReceiveData(SioSocket socket, byte[] data) {

    }
}
