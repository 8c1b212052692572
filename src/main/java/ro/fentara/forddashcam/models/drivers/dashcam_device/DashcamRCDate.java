/*
 * Reads and sets the dashcam's real-time clock over an SioSocket, with only one request
 * outstanding at a time. A request is sent at once when the slot is free and is queued in FIFO
 * order otherwise. The slot is released either by a matching ack or by a 2-second timeout, and
 * that release sends the next queued request. Acks are matched on the "t" header and the "s"/"g"
 * opcode, and each outcome is posted to EventBus as a complete or fail event; a successful get
 * reply also updates the stored date. On connect, the phone's current time is pushed to the device
 * after a 2-second delay; on disconnect, all pending work is dropped.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import android.os.Handler;
import android.os.Looper;

import com.fo.ion.ble_library.events.Event;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocket;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocketListener;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.utils.json.NSDictionary;
import ro.fentara.forddashcam.utils.time_util.Timeout;

public class DashcamRCDate implements SioSocketListener {

    private static final String TAG = "DashcamRCDate";
    private static final boolean D = true;

    /**
     * The ack wait in milliseconds, and also the delay before the clock is pushed after a connect.
     */
    private final int PACKET_TIMEOUT = 2000; //milliseconds

    private final String RTC_OPCODE_SET = "s";
    private final String RTC_OPCODE_GET = "g";

    private final String AMBA_RC_RTC_REQ = "T";
    private final String AMBA_RC_RTC_ACK = "t";

    private SioSocket socket;

    /**
     * Requests made while packetSent is occupied wait here and go out one at a time in arrival
     * order.
     */
    private Queue<NSDictionary> queue;
    private Timeout packetTimeout;
    /**
     * The request still waiting for its ack; null means the next request can go out at once.
     */
    private NSDictionary packetSent;

    /**
     * Null until the first successful get reply has been parsed.
     */
    private Date date;

    public DashcamRCDate(SioSocket socket) {
        this.socket = socket;

        queue = new LinkedList<>();

        // On expiry, the failure event for the unanswered request is posted, then the slot is
        // freed and the next queued request is sent.
        packetTimeout = new Timeout() {
            @Override
            public void timeoutExpired() {
                Logs.w(TAG, "[DashcamRCDate] >> packet timeout");
                handlePacketTimeout();
                // This is cleared only after handlePacketTimeout, because that method reads
                // packetSent to choose which failure event to post.
                packetSent = null;
                NSDictionary packet = queue.poll();
                if (packet == null) {
                    Logs.v(TAG, "[DashcamRCDate] >> queue is empty , nothing to send");
                } else {
                    sendPacket(packet);
                }
            }
        };

        packetSent = null;
        socket.registerListener(this);
    }

    public Date getDate() {
        return date;
    }

    public void send_GetDate() {
        NSDictionary packet = buildPacket_DateGet();
        sendPacket(packet);
    }

    /**
     * The date is sent as local-time calendar fields, and the outcome arrives later as a
     * DATE_SET_COMPLETE or DATE_SET_FAILS event.
     */
    public void send_SetDate(Date date) {
        NSDictionary packet = buildPacket_DateSet(date);
        sendPacket(packet);
    }

    public void send_SetDateNow() {
        Date date = new Date();
        send_SetDate(date);
    }

    /**
     * If nothing is in flight, the packet is sent and the timer is started. Otherwise it is
     * appended to the queue. For example, a get followed at once by a set sends the get and queues
     * the set until the get is acked or times out.
     */
    private void sendPacket(NSDictionary packet) {
        if (packetSent == null) {
            if (D) Logs.v(TAG, "[DashcamRCDate] >> send packet now");
            this.packetSent = packet;
            socket.sendPacket(packet);
            packetTimeout.start(PACKET_TIMEOUT);
        } else {
            if (D) Logs.v(TAG, "[DashcamRCDate] >> packet pending , add in queue");
            queue.add(packet);
        }
    }

    /**
     * Only a pending "T" request with opcode "s" or "g" produces a failure event; any other packet
     * is released silently.
     */
    private void handlePacketTimeout() {
        if (packetSent == null) return;

        String h = packetSent.objectForKey("h");
        String o = packetSent.objectForKey("o");

        if (h != null && h.equals(AMBA_RC_RTC_REQ)) {
            if (o != null && o.equals(RTC_OPCODE_SET)) {
                if (D) Logs.w(TAG, "[DashcamRCDate] >> Date set fails --> timeout");
                Event event = new Event(eEVENTS_APP.DASHCAM_EVT_DATE_SET_FAILS);
                EventBus.getDefault().post(event);
            }

            if (o != null && o.equals(RTC_OPCODE_GET)) {
                if (D) Logs.w(TAG, "[[DashcamRCDate] >> Date get fails --> timeout");
                Event event = new Event(eEVENTS_APP.DASHCAM_EVT_DATE_GET_FAILS);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Only a "t" ack with opcode "s" or "g" frees the slot. Any other packet is ignored and leaves
     * the timer running. A missing "e" field means success; otherwise "e" is attached to the
     * failure event.
     */
    private void handlePacketReceived(NSDictionary packet) {
        String h = packet.objectForKey("h");
        String o = packet.objectForKey("o");
        String e = packet.objectForKey("e");

        boolean dequeue = false;

        if (h != null && h.equals(AMBA_RC_RTC_ACK)) {

            if (o != null && o.equals(RTC_OPCODE_SET)) {
                if (e == null) {
                    if (D) Logs.v(TAG, "[DashcamRCDate] >> Date set complete");
                    Event event = new Event(eEVENTS_APP.DASHCAM_EVT_DATE_SET_COMPLETE);
                    EventBus.getDefault().post(event);
                } else {
                    if (D) Logs.v(TAG, "[DashcamRCDate] >> Date set fails -->  " + e);
                    Event event = new Event(eEVENTS_APP.DASHCAM_EVT_DATE_SET_FAILS, e);
                    EventBus.getDefault().post(event);
                }
                dequeue = true;
            }

            if (o != null && o.equals(RTC_OPCODE_GET)) {
                if (e == null) {
                    String year = packet.objectForKey("year");
                    String month = packet.objectForKey("month");
                    String day = packet.objectForKey("day");
                    String hour = packet.objectForKey("hour");
                    String minutes = packet.objectForKey("min");
                    String seconds = packet.objectForKey("sec");
                    // The calendar starts at the current local time, so a field missing from the
                    // reply keeps its current value; for example, with no "sec" field, the seconds
                    // come from the current time. Integer.valueOf throws NumberFormatException if
                    // a field is not numeric.
                    Calendar cal = Calendar.getInstance();
                    if (year != null) cal.set(Calendar.YEAR, Integer.valueOf(year));
                    // the device counts months from 1
                    if (month != null) cal.set(Calendar.MONTH, Integer.valueOf(month) - 1);
                    if (day != null) cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day));
                    if (hour != null) cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
                    if (minutes != null) cal.set(Calendar.MINUTE, Integer.valueOf(minutes));
                    if (seconds != null) cal.set(Calendar.SECOND, Integer.valueOf(seconds));
                    date = cal.getTime();
                    if (D) Logs.v(TAG, "[DashcamRCDate] >> Date get complete --> " + date);
                    Event event = new Event(eEVENTS_APP.DASHCAM_EVT_DATE_GET_COMPLETE);
                    EventBus.getDefault().post(event);
                } else {
                    if (D) Logs.w(TAG, "[DashcamRCDate] >> Date Get fails -->  " + e);
                    Event event = new Event(eEVENTS_APP.DASHCAM_EVT_DATE_GET_FAILS, e);
                    EventBus.getDefault().post(event);
                }
                dequeue = true;
            }
        }

        // The timer is stopped before the slot is cleared so that the already-answered request
        // does not later produce a timeout failure.
        if (dequeue) {
            packetTimeout.stop();
            packetSent = null;
            NSDictionary packetToSend = queue.poll();
            if (packetToSend == null) {
                Logs.v(TAG, "[DashcamRCDate] >> queue is empty , nothing to send");
            } else {
                sendPacket(packetToSend);
            }
        }
    }

    /**
     * Fields are written as unpadded decimal strings in the default time zone, and the month is
     * shifted to count from 1; for example, 5 March gives MONTH 2, which is sent as "3", and the
     * day is sent as "5".
     */
    private NSDictionary buildPacket_DateSet(Date date) {
        NSDictionary packet = new NSDictionary();
        packet.setValue(AMBA_RC_RTC_REQ, "h");
        packet.setValue(RTC_OPCODE_SET, "o");
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        String minutes = String.valueOf(calendar.get(Calendar.MINUTE));
        String seconds = String.valueOf(calendar.get(Calendar.SECOND));
        packet.setValue(year, "year");
        packet.setValue(month, "month");
        packet.setValue(day, "day");
        packet.setValue(hour, "hour");
        packet.setValue(minutes, "min");
        packet.setValue(seconds, "sec");
        return packet;
    }

    /**
     * The get request carries only the header and the opcode, and the device answers with the date
     * fields.
     */
    private NSDictionary buildPacket_DateGet() {
        NSDictionary packet = new NSDictionary();
        packet.setValue(AMBA_RC_RTC_REQ, "h");
        packet.setValue(RTC_OPCODE_GET, "o");
        return packet;
    }

    @Override
    public void sioSocketDidConnect(SioSocket socket) {
        // After a reconnect, a still-pending request gets a fresh, full timeout window.
        packetTimeout.stop();
        if (packetSent != null) {
            packetTimeout.start(PACKET_TIMEOUT);
        }

        // The push runs on the main looper after PACKET_TIMEOUT and goes through sendPacket, so it
        // waits in the queue if a request is still pending.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                send_SetDateNow();
            }
        }, PACKET_TIMEOUT);
    }

    @Override
    public void sioSocketDidDisconnect(SioSocket socket) {
        // Dropped requests produce no failure events.
        packetTimeout.stop();
        packetSent = null;
        queue.clear();
    }

    @Override
    public void sioSocketDidFailToAuthenticate(SioSocket socket) {

    }

    @Override
    public void didReceiveData(SioSocket socket, NSDictionary packet) {
        handlePacketReceived(packet);
    }

    @Override
    public void didReceiveData(SioSocket socket, byte[] data) {

    }

    @Override
    public void sioSocketDidAuthenticate(SioSocket socket) {

    }
}
