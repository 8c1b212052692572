/*
 * Sends memory-card queries, format and reload requests to a dashcam over a SioSocket, and turns
 * the dictionary replies into cached string fields and EventBus events. All requests go through
 * sendPacket, which allows only one request in flight. Later ones wait in a FIFO queue, and the
 * next one leaves only when handlePacketReceived sees a "d" ack or packetTimeout expires and
 * handlePacketTimeout reports the failure. Unsolicited "x" status packets and "s" recording
 * packets update the same fields or trigger a status refresh without releasing the in-flight slot.
 * Getters parse the cached strings on demand, and a disconnect drops all queued work and fails any
 * pending reload callback.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import android.util.Log;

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

/**
 * One instance serves one socket. queue, packetSent, packetTimeout and reload together form the
 * single-request pipeline, and the card fields are caches that the getters read back.
 */
public class DashcamRCCard implements SioSocketListener {

    private static final String TAG = "DashcamRCCard";
    /**
     * Gates the verbose logging; because it is true, every "if (D)" log line runs.
     */
    private static final boolean D = true;

    /**
     * Passed to packetTimeout.start for each request sent, and again when a reconnect restarts the
     * timer for the request still in flight.
     */
    private final int PACKET_TIMEOUT = 10 * 1000;

    /**
     * Parameter names sent as "p" in GET value requests and matched against the "p" of value acks.
     * Some INFO keys are also read as top-level keys of state acks and "x" notifications.
     */
    private final String AMBA_DCF_KEY_CARD_MANUFACTURER_ID = "amba.dcf.card.manufacturer_id";
    private final String AMBA_DCF_KEY_CARD_APPLICATION_ID = "amba.dcf.card.application_id";
    private final String AMBA_DCF_KEY_CARD_PRODUCT_NAME = "amba.dcf.card.product_name";
    private final String AMBA_DCF_KEY_CARD_PRODUCT_REV = "amba.dcf.card.product_rev";
    private final String AMBA_DCF_KEY_CARD_PRODUCT_SN = "amba.dcf.card.product_sn";
    private final String AMBA_DCF_KEY_CARD_MANUFACTURE_YEAR = "amba.dcf.card.manufacture_year";
    private final String AMBA_DCF_KEY_CARD_MANUFACTURE_MONTH = "amba.dcf.card.manufacture_month";
    private final String AMBA_DCF_KEY_CARD_CAPACITY = "amba.dcf.card.capacity";
    private final String AMBA_DCF_KEY_CARD_MAX_SPEED = "amba.dcf.card.max_speed";
    private final String AMBA_DCF_KEY_FS_TOTAL_CLUSTERS = "amba.dcf.fs.total_clusters";
    private final String AMBA_DCF_KEY_FS_UNUSED_CLUSTERS = "amba.dcf.fs.unused_clusters";
    private final String AMBA_DCF_KEY_FS_BYTES_PER_SECTORS = "amba.dcf.fs.bytes_per_sector";
    private final String AMBA_DCF_KEY_FS_SECTORS_PER_SECTORS = "amba.dcf.fs.sectors_per_cluster";
    private final String AMBA_DCF_KEY_FS_CLUSTER_GROUP = "amba.dcf.fs.cluster_group";
    private final String AMBA_DCF_KEY_FS_UNUSED_CLUSTER_GROUP = "amba.dcf.fs.unused_cluster_group";
    private final String AMBA_DCF_KEY_INFO_CARD_STATUS = "amba.dcf.info.card_status";
    private final String AMBA_DCF_KEY_INFO_CARD_CAPACITY = "amba.dcf.info.card_capacity";
    private final String AMBA_DCF_KEY_INFO_USED_CAPACITY = "amba.dcf.info.used_capacity";
    private final String AMBA_DCF_KEY_INFO_FREE_CAPACITY = "amba.dcf.info.free_capacity";
    private final String AMBA_DCF_KEY_INFO_ONE_RECORD_SIZE = "amba.dcf.info.one_record_size";
    private final String AMBA_DCF_KEY_INFO_VIDEO_FILES = "amba.dcf.info.video_files";
    private final String AMBA_DCF_KEY_INFO_CRASH_FILES = "amba.dcf.info.crash_files";
    private final String AMBA_DCF_KEY_INFO_SHOCK_FILES = "amba.dcf.info.shock_files";
    private final String AMBA_DCF_KEY_INFO_EVENT_FILES = "amba.dcf.info.event_files";
    private final String AMBA_DCF_KEY_INFO_IMAGE_FILES = "amba.dcf.info.image_files";
    private final String AMBA_DCF_KEY_INFO_REMAINING_FILES = "amba.dcf.info.remaining_files";
    /**
     * No GET method asks for these two keys; they are only looked up in incoming state packets.
     */
    private final String AMBA_DCF_KEY_INFO_FULL_STATE = "amba.dcf.info.full_state";
    private final String AMBA_DCF_KEY_INFO_WARN_STATE = "amba.dcf.info.warn_state";

    /**
     * Values of the "o" key. The reload opcode "d" has the same letter as AMBA_RC_DCF_ACK, but the
     * two are compared under different keys, so a reload ack has both "h" and "o" equal to "d".
     */
    private final String DCF_OPCODE_GET_VALUE = "v";
    private final String DCF_OPCODE_GET_STATE = "s";
    private final String DCF_OPCODE_FORMAT = "f";
    private final String DCF_OPCODE_RELOAD = "d";


    /**
     * Values of the "h" key. Outgoing requests always carry REQ, and incoming packets are
     * dispatched on ACK or STA.
     */
    private final String AMBA_RC_DCF_REQ = "D";
    private final String AMBA_RC_DCF_ACK = "d";
    private final String AMBA_RC_DCF_STA = "x";

    /**
     * Values of "o" in "s" packets. Each of these five makes handlePacketReceived request a global
     * status refresh, and any other value is ignored.
     */
    private final String DCF_REC_STATE_SHOCK_DONE = "2";
    private final String DCF_REC_STATE_NORMAL_DONE = "3";
    private final String DCF_REC_STATE_CRASH_DONE = "4";
    private final String DCF_REC_STATE_EVENT_DONE = "5";
    private final String DCF_REC_STATE_SNAP_DONE = "6";

    /**
     * Compared against "h", unlike DCF_OPCODE_GET_STATE, which has the same letter but is compared
     * against "o".
     */
    private final String AMBA_RC_DCF_REC_STATUS_ACK = "s";

    /**
     * Fixed at construction; it is both where requests are written and where callbacks come from.
     */
    private SioSocket socket;
    /**
     * Requests waiting while packetSent is non-null, sent in FIFO order as each in-flight request
     * ends. It is cleared on disconnect and by cancelALL.
     */
    private Queue<NSDictionary> queue;
    /**
     * Runs only while a request is in flight; its callback fails that request and sends the next
     * queued one.
     */
    private Timeout packetTimeout;
    /**
     * The request awaiting its answer, or null when the slot is free. sendPacket sets it, the
     * release step and the timer callback clear it, and handlePacketTimeout reads it.
     */
    private NSDictionary packetSent;

    //HW -----------------------------------------
    private String hwInfo_ManufacturerID;
    /**
     * Like the field above, these card identity strings hold "v" exactly as the last value ack
     * delivered it. They are written only by handlePacketReceived and never reset, so they keep
     * their values across a disconnect.
     */
    private String hwInfo_ApplicationID;
    private String hwInfo_ProductName;
    private String hwInfo_ProductRev;
    private String hwInfo_ProductSN;
    private String hwInfo_ManufactureYear;
    private String hwInfo_ManufactureMonth;
    private String hwInfo_CardCapacity;
    private String hwInfo_MaxSpeed;

    //FS INFO------------------------------------
    private String fsInfo_TotalClusters;
    /**
     * File-system figures kept as the raw strings from value acks; nothing in this class parses or
     * combines them.
     */
    private String fsInfo_UnusedClusters;
    private String fsInfo_BytesPerSector;
    private String fsInfo_SectorsPerCluster;
    private String fsInfo_ClusterGroup;
    private String fsInfo_UnusedClusterGroup;

    //DCF INFO -----------------------------------
    private String dcfInfo_CardStatus;
    /**
     * CardStatus, the three capacities and remaining files come from value acks as well as from
     * state packets. CardFull comes only from state packets, while Warning, AllmostFull and
     * UsegePercent are computed from capacity in handlePacketReceived.
     */
    private String dcfInfo_OneRecordSize;
    private String dcfInfo_TotalVideoFiles;
    private String dcfInfo_TotalCrashFiles;
    private String dcfInfo_TotalShockFiles;
    private String dcfInfo_TotalEventFiles;
    private String dcfInfo_TotalImageFiles;
    private String dcfInfo_TotalRemaingFiles;
    private String dcfInfo_CardTotalCapacity;
    private String dcfInfo_CardUsedCapacity;
    private String dcfInfo_CardFreeCapacity;
    private String dcfInfo_CardWarning;
    private String dcfInfo_CardFull;
    private String dcfInfo_CardAllmostFull;
    /**
     * The same figures give different text here: a state ack stores "55" because that path uses an
     * int, and an "x" notification stores "55.0" because that path uses a float.
     */
    private String dcfInfo_CardUsegePercent;

    /**
     * The "e" text from the last state ack, format ack or changed "x" notification. Null means
     * none of these reported an error. A disconnect clears it.
     */
    private String cardErrorDescription;

    //Handler
    Reload_Handler reload;

    /**
     * Raw byte packets are ignored; only the NSDictionary overload reaches handlePacketReceived.
     */
    @Override
    public void didReceiveData(SioSocket socket, byte[] packet) {
    }

    /**
     * Starts with an empty queue and nothing in flight. Registering as listener comes after the
     * fields are set up, so no callback can see them uninitialised.
     */
    public DashcamRCCard(SioSocket socket) {
        this.socket = socket;
        queue = new LinkedList<>();
        // On expiry the failed request is reported first, because handlePacketTimeout reads
        // packetSent. Only then is the slot cleared and the next queued request passed to
        // sendPacket, which restarts the timer.
        packetTimeout = new Timeout() {
            @Override
            public void timeoutExpired() {
                Logs.w(TAG, "[DashcamRCCard] >> packet timeout>>> queue.size: " + queue.size() + " ,packetSent: " + packetSent);
                handlePacketTimeout();
                packetSent = null;
                // On an empty queue poll returns null and the slot stays free, so the next
                // sendPacket call sends at once.
                NSDictionary nextPacket = queue.poll();
                if (nextPacket == null)
                    Logs.v(TAG, "[DashcamRCCard] >> queue is empty , nothing to send");
                else
                    sendPacket(nextPacket);
            }
        };
        packetSent = null;
        socket.registerListener(this);
    }

    //   ----------------------------------------------------------------------//
    //                                 PUBLIC API GETTERS
    //   ----------------------------------------------------------------------//
    public boolean getDcfInfo_CardStatus() {
        // Interprets the raw status string through DataConversion.parseBooleanIos; the string
        // comes from a value ack, a state ack or an "x" notification, whichever came last.
        return DataConversion.parseBooleanIos(dcfInfo_CardStatus);
    }

    /**
     * Null when no error was reported, or after a disconnect.
     */
    public String getCardErrorDescription() {
        return cardErrorDescription;
    }

    /**
     * CardFull is only set from state acks and "x" notifications; no value GET writes it.
     */
    public boolean getDcfInfo_CardFull() {
        return DataConversion.parseBooleanIos(dcfInfo_CardFull);
    }

    /**
     * Returns -1 when the count is unset or not an integer, because Integer.valueOf throws
     * NumberFormatException for null or non-numeric text; the other count getters return 0 in that
     * case.
     */
    public int getDcfInfo_TotalVideoFiles() {
        Logs.v(TAG, "getDcfInfo_TotalVideoFiles()______ >>> dcfInfo_TotalCrashFiles: " + dcfInfo_TotalVideoFiles);
        try {
            return Integer.valueOf(dcfInfo_TotalVideoFiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns 0 both for a real zero and for a missing or non-numeric value, so a caller cannot
     * tell the two apart.
     */
    public int getDcfInfo_TotalCrashFiles() {
        Logs.v(TAG, "getDcfInfo_TotalCrashFiles()______ >>> dcfInfo_TotalCrashFiles: " + dcfInfo_TotalCrashFiles);
        try {
            return Integer.valueOf(dcfInfo_TotalCrashFiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same parse-or-0 pattern; this count is only filled by a value ack, never by a state packet.
     */
    public int getDcfInfo_TotalShockFiles() {
        Logs.v(TAG, "getDcfInfo_TotalShockFiles()______ >>> dcfInfo_TotalCrashFiles: " + dcfInfo_TotalShockFiles);
        try {
            return Integer.valueOf(dcfInfo_TotalShockFiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getDcfInfo_TotalEventFiles() {
        Logs.v(TAG, "getDcfInfo_TotalEventFiles()______ >>> dcfInfo_TotalCrashFiles: " + dcfInfo_TotalEventFiles);
        try {
            return Integer.valueOf(dcfInfo_TotalEventFiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getDcfInfo_TotalImageFiles() {
        Logs.v(TAG, "getDcfInfo_TotalImageFiles()______ >>> dcfInfo_TotalCrashFiles: " + dcfInfo_TotalImageFiles);
        try {
            return Integer.valueOf(dcfInfo_TotalImageFiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Free capacity is refreshed by state acks and notifications as well as by value GETs. A
     * missing value makes Long.valueOf throw, and the method returns 0.
     */
    public long getDcfInfo_CardFreeCapacity() {
        Logs.v(TAG, "getDcfInfo_CardFreeCapacity()______ >>> dcfInfo_TotalCrashFiles: " + dcfInfo_CardFreeCapacity);
        try {
            return Long.valueOf(dcfInfo_CardFreeCapacity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Like free capacity, this is filled by both value acks and state packets, and it is 0 when
     * unset.
     */
    public long getDcfInfo_CardTotalCapacity() {
        Logs.v(TAG, "getDcfInfo_CardTotalCapacity()______ >>> dcfInfo_TotalCrashFiles: " + dcfInfo_CardTotalCapacity);
        try {
            return Long.valueOf(dcfInfo_CardTotalCapacity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The last writer wins. A state packet stores total minus free, while a USED_CAPACITY value
     * ack stores the device's own figure.
     */
    public long getDcfInfo_CardUsedCapacity() {
        Logs.v(TAG, "getDcfInfo_CardUsedCapacity()______ >>> dcfInfo_TotalCrashFiles: " + dcfInfo_CardUsedCapacity);
        try {
            return Long.valueOf(dcfInfo_CardUsedCapacity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Warning is "1" only when the rescaled usage lies between 60 and 89, so it reads false once
     * the card is almost full.
     */
    public boolean getDcfInfo_CardWarning() {
        Logs.v(TAG, "getDcfInfo_CardWarning()______ >>> dcfInfo_TotalCrashFiles: " + dcfInfo_CardWarning);
        return DataConversion.parseBooleanIos(dcfInfo_CardWarning);
    }

    /**
     * Only a rescaled usage of 90 or more sets this flag to "1"; until the first error-free state
     * packet it is unset.
     */
    public boolean getDcfInfo_CardAllmostFull() {
        Logs.v(TAG, "getDcfInfo_CardAllmostFull()______ >>> dcfInfo_TotalCrashFiles: " + dcfInfo_CardAllmostFull);
        return DataConversion.parseBooleanIos(dcfInfo_CardAllmostFull);
    }

    //   ----------------------------------------------------------------------//
    //                                 SOCKET CALLBACKS
    //   ----------------------------------------------------------------------//
    @Override
    public void sioSocketDidConnect(SioSocket socket) {
        // The timer is restarted for a request already in flight, so it ends with an ack or a
        // timeout. packetSent and queue are kept.
        packetTimeout.stop();
        if (packetSent != null) {
            packetTimeout.start(PACKET_TIMEOUT);
        }
    }

    /**
     * Queued and in-flight requests are dropped without their failure events; only a pending
     * reload callback is told it failed. Cached card values other than the error text are kept.
     */
    @Override
    public void sioSocketDidDisconnect(SioSocket socket) {
        packetTimeout.stop();
        queue.clear();
        cardErrorDescription = null;
        packetSent = null;
        Reload_Handler handler = reload;
        reload = null;
        if (handler != null)
            handler.onResult("Fail to reload SDCard");
    }

    /**
     * Authentication results do not change any request or card state here.
     */
    @Override
    public void sioSocketDidAuthenticate(SioSocket socket) {
    }

    @Override
    public void sioSocketDidFailToAuthenticate(SioSocket socket) {
    }


    /**
     * Every dictionary packet goes to one dispatcher, whether it is an ack, a status notification
     * or a recording update.
     */
    @Override
    public void didReceiveData(SioSocket socket, NSDictionary packet) {
        handlePacketReceived(packet);
    }
    //   ----------------------------------------------------------------------//
    //                                 PUBLIC API SEND GET COMMAND
    //   ----------------------------------------------------------------------//

    public void send_GET_hwInfo_ManufacturerID() {
        // Each GET builds a fresh REQ packet with opcode "v" that names one parameter. sendPacket
        // either sends it or queues it, and the value ack later lands in the matching field.
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_CARD_MANUFACTURER_ID);
        sendPacket(packetGet);
    }

    public void send_GET_hwInfo_ApplicationID() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_CARD_APPLICATION_ID);
        sendPacket(packetGet);
    }

    public void send_GET_hwInfo_PrductName() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_CARD_PRODUCT_NAME);
        sendPacket(packetGet);
    }

    public void send_GET_hwInfo_ProductRev() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_CARD_PRODUCT_REV);
        sendPacket(packetGet);
    }


    public void send_GET_hwInfo_ProductSN() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_CARD_PRODUCT_SN);
        sendPacket(packetGet);
    }


    public void send_GET_hwInfo_ManufactureYear() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_CARD_MANUFACTURE_YEAR);
        sendPacket(packetGet);
    }

    public void send_GET_hwInfo_ManufactureMonth() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_CARD_MANUFACTURE_MONTH);
        sendPacket(packetGet);
    }

    public void send_GET_hwInfo_CardCapacity() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_CARD_CAPACITY);
        sendPacket(packetGet);
    }

    public void send_GET_hwInfo_MaxSpeed() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_CARD_MAX_SPEED);
        sendPacket(packetGet);
    }


    /**
     * Cluster and sector figures are only stored as strings; no size is computed from them in this
     * class.
     */
    public void send_GET_fsInfo_TotalClusters() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_FS_TOTAL_CLUSTERS);
        sendPacket(packetGet);
    }

    public void send_GET_fsInfo_UnusedClusters() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_FS_UNUSED_CLUSTERS);
        sendPacket(packetGet);
    }

    public void send_GET_fsInfo_BytesPerSector() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_FS_BYTES_PER_SECTORS);
        sendPacket(packetGet);
    }

    public void send_GET_fsInfo_SectorsPerCluster() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_FS_SECTORS_PER_SECTORS);
        sendPacket(packetGet);
    }

    public void send_GET_fsInfo_ClusterGroup() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_FS_CLUSTER_GROUP);
        sendPacket(packetGet);
    }

    public void send_GET_fsInfo_UnusedClusterGroup() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_FS_UNUSED_CLUSTER_GROUP);
        sendPacket(packetGet);
    }


    /**
     * A status value GET sets only dcfInfo_CardStatus. send_GET_GlobalStatus also refreshes
     * capacities and posts a card-state event.
     */
    public void send_GET_dcfInfo_CardStatus() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_INFO_CARD_STATUS);
        sendPacket(packetGet);
    }

    /**
     * Capacity value acks only store the string; the usage percent and the warning flags are
     * recomputed only by state packets.
     */
    public void send_GET_dcfInfo_CardTotalCapacity() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_INFO_CARD_CAPACITY);
        sendPacket(packetGet);
    }

    public void send_GET_dcfInfo_CardUsedCapacity() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_INFO_USED_CAPACITY);
        sendPacket(packetGet);
    }

    public void send_GET_dcfInfo_CardFreeCapacity() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_INFO_FREE_CAPACITY);
        sendPacket(packetGet);
    }

    public void send_GET_dcfInfo_OneRecordSize() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_INFO_ONE_RECORD_SIZE);
        sendPacket(packetGet);
    }

    public void send_GET_dcfInfo_TotalVideoFiles() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_INFO_VIDEO_FILES);
        sendPacket(packetGet);
    }

    public void send_GET_dcfInfo_TotalCrashFiles() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_INFO_CRASH_FILES);
        sendPacket(packetGet);
    }

    public void send_GET_dcfInfo_TotalShockFiles() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_INFO_SHOCK_FILES);
        sendPacket(packetGet);
    }

    public void send_GET_dcfInfo_TotalEventFiles() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_INFO_EVENT_FILES);
        sendPacket(packetGet);
    }

    public void send_GET_dcfInfo_TotalImageFiles() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_INFO_IMAGE_FILES);
        sendPacket(packetGet);
    }

    public void send_GET_dcfInfo_TotalRemaingFiles() {
        NSDictionary packetGet = buildPacket_GET_ParamValue(AMBA_DCF_KEY_INFO_REMAINING_FILES);
        sendPacket(packetGet);
    }

    /**
     * Queues two requests: the video-file count first, then the state request, so the count is
     * answered before the state ack and its events. Nothing checks for a status request already
     * queued, so each call adds two more.
     */
    public void send_GET_GlobalStatus() {
        send_GET_dcfInfo_TotalVideoFiles();
        NSDictionary packetGet = buildPacket_GET_GlobalStatus();
        sendPacket(packetGet);
    }

    /**
     * The result arrives as a format ack, COMPLETE or FAILS depending on whether "e" is present,
     * or as FAILS from the timeout; there is no callback.
     */
    public void send_REQ_CardFormat() {
        if (D) Logs.v(TAG, "[DashcamRCCard] >> Card FORMAT request");

        NSDictionary packet = buildPacket_REQ_CardFormat();
        sendPacket(packet);
    }


    /**
     * Queues 26 value requests. At most the first goes out at once, and the rest follow one per
     * ack or timeout, so a silent device holds the pipeline for up to 26 times PACKET_TIMEOUT.
     */
    public void send_GET_All() {
        send_GET_hwInfo_ManufacturerID();
        send_GET_hwInfo_ApplicationID();
        send_GET_hwInfo_PrductName();
        send_GET_hwInfo_ProductRev();
        send_GET_hwInfo_ProductSN();
        send_GET_hwInfo_ManufactureYear();
        send_GET_hwInfo_ManufactureMonth();
        send_GET_hwInfo_CardCapacity();
        send_GET_hwInfo_MaxSpeed();

        send_GET_fsInfo_TotalClusters();
        send_GET_fsInfo_UnusedClusters();
        send_GET_fsInfo_BytesPerSector();
        send_GET_fsInfo_SectorsPerCluster();
        send_GET_fsInfo_ClusterGroup();
        send_GET_fsInfo_UnusedClusterGroup();

        send_GET_dcfInfo_CardStatus();
        send_GET_dcfInfo_CardTotalCapacity();
        send_GET_dcfInfo_CardUsedCapacity();
        send_GET_dcfInfo_CardFreeCapacity();
        send_GET_dcfInfo_OneRecordSize();
        send_GET_dcfInfo_TotalVideoFiles();
        send_GET_dcfInfo_TotalCrashFiles();
        send_GET_dcfInfo_TotalShockFiles();
        send_GET_dcfInfo_TotalEventFiles();
        send_GET_dcfInfo_TotalImageFiles();
        send_GET_dcfInfo_TotalRemaingFiles();
    }


    /**
     * Only one reload may be pending. A second call fails its own handler at once with "Fail to
     * reload SDCard" and sends nothing. The stored handler later gets the ack's "e" value, the
     * timeout message, or the failure message on disconnect or cancelALL.
     */
    public void send_REQ_CardReload(Reload_Handler handler) {
        if (reload != null) {
            handler.onResult("Fail to reload SDCard");
            return;
        }
        reload = handler;

        NSDictionary packet = buildPacket_REQ_CardReload();
        sendPacket(packet);
    }


    //   ----------------------------------------------------------------------//
    //                                 PACKET QUEUE
    //   ----------------------------------------------------------------------//

    public void cancelALL() {
        // Only queued requests are dropped; packetSent stays in flight and still ends with its ack
        // or its timeout. The reload handler is failed only when the reload was still queued,
        // because an in-flight reload is resolved by its ack or timeout.
        boolean reloadQueued = false;
        for (NSDictionary queued : queue)
            if (DCF_OPCODE_RELOAD.equals(queued.objectForKey("o")))
                reloadQueued = true;
        queue.clear();
        if (reloadQueued) {
            Reload_Handler handler = reload;
            reload = null;
            if (handler != null)
                handler.onResult("Fail to reload SDCard");
        }
    }

    /**
     * This is the only path for outgoing requests. When the slot is free, the packet becomes
     * packetSent, is written to the socket and is timed; otherwise it waits in the queue. Queue
     * order is send order, so a format or reload waits behind every GET queued before it.
     */
    private void sendPacket(NSDictionary packet) {
        Logs.v(TAG, "sendPacket()_____>>> packet: " + packet);
        if (packetSent == null) {
            if (D) Logs.v(TAG, "[DashcamRCCard] >> send packet now");
            packetSent = packet;
            socket.sendPacket(packet);
            packetTimeout.start(PACKET_TIMEOUT);
        } else {
            if (D) Logs.v(TAG, "[DashcamRCCard] >> packet pending , add in queue!!! >>> packetSent: " + packetSent);
            queue.add(packet);
        }
    }

    /**
     * Runs from the timer callback before packetSent is cleared. Only REQ packets are reported,
     * with one event per opcode. The GET-value failure event carries no parameter name, so
     * listeners cannot tell which value failed.
     */
    private void handlePacketTimeout() {
        String h = packetSent.objectForKey("h");
        String o = packetSent.objectForKey("o");
        String p = packetSent.objectForKey("p");

        if (h != null && h.equals(AMBA_RC_DCF_REQ)) {
            if (o != null && o.equals(DCF_OPCODE_GET_VALUE)) {
                if (D) Logs.v(TAG, "[DashcamRCCard  >> GET Value " + p + "fails");
                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_FAILS));
            }

            if (o != null && o.equals(DCF_OPCODE_GET_STATE)) {
                if (D) Logs.v(TAG, "[DashcamRCCard] >> GET State fails");
                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_STATE_GET_FAILS));
            }

            if (o != null && o.equals(DCF_OPCODE_FORMAT)) {
                if (D) Logs.v(TAG, "[DashcamRCCard] >> Card format fails");
                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_FORMAT_FAILS));
            }
            // The reload callback gets a message that differs from the disconnect and
            // duplicate-request text, so the handler can tell a timeout apart.
            if (o != null && o.equals(DCF_OPCODE_RELOAD)) {
                if (D) Logs.v(TAG, "[DashcamRCCard] >> SDCard reload fails");
                Reload_Handler handler = reload;
                reload = null;
                if (handler != null) {
                    handler.onResult("Fail to reload SDCard(Timeout)");
                }
            }
        }
    }

    /**
     * Dispatches on "h". "d" acks store results and release the in-flight slot, "x" notifications
     * update the card state, and "s" packets trigger a status refresh. The ack is not matched
     * against packetSent, so any recognised ack releases the slot.
     */
    private void handlePacketReceived(NSDictionary packet) {
        String h = packet.objectForKey("h");
        String o = packet.objectForKey("o");
        String p = packet.objectForKey("p");
        String v = packet.objectForKey("v");

        // Stays false for packets that answer no request. It also stays false for a value ack
        // whose "p" matches none of the keys below, so that request ends only at its timeout.
        Boolean resend = false;

        if (h != null && h.equals(AMBA_RC_DCF_ACK)) {
            //DCF DEVICE RELOAD
            if (o != null && o.equals(DCF_OPCODE_RELOAD)) {
                // The ack's "e" value goes to the handler unchanged, null when absent. A reload
                // ack with no pending handler still releases the slot.
                resend = true;
                String reloadError = packet.objectForKey("e");
                Reload_Handler hand = reload;
                reload = null;
                if (hand != null)
                    hand.onResult(reloadError);
            }

            //DCF GET Value
            if (o != null && o.equals(DCF_OPCODE_GET_VALUE)) {

                //HW INFO PARAMETERS
                if (p != null && p.equals(AMBA_DCF_KEY_CARD_MANUFACTURER_ID)) {
                    // Each matching branch stores "v" as received and posts the same
                    // PARAM_GET_COMPLETE event without a parameter name, so the event alone does
                    // not say which value changed.
                    resend = true;
                    hwInfo_ManufacturerID = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET hwInfo_ManufacturerID complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_CARD_APPLICATION_ID)) {
                    resend = true;
                    hwInfo_ApplicationID = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET hwInfo_ApplicationID complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_CARD_PRODUCT_NAME)) {
                    resend = true;
                    hwInfo_ProductName = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET hwInfo_ProductName complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_CARD_PRODUCT_REV)) {
                    resend = true;
                    hwInfo_ProductRev = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET hwInfo_ProductRev complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_CARD_PRODUCT_SN)) {
                    resend = true;
                    hwInfo_ProductSN = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET hwInfo_ProductSN complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_CARD_MANUFACTURE_YEAR)) {
                    resend = true;
                    hwInfo_ManufactureYear = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET hwInfo_ManufactureYear complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_CARD_MANUFACTURE_MONTH)) {
                    resend = true;
                    hwInfo_ManufactureMonth = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET hwInfo_ManufactureMonth complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_CARD_CAPACITY)) {
                    resend = true;
                    hwInfo_CardCapacity = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET hwInfo_CardCapacity complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_CARD_MAX_SPEED)) {
                    resend = true;
                    hwInfo_MaxSpeed = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET hwInfo_MaxSpeed complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }

                //FS INFO PARAMETERS
                if (p != null && p.equals(AMBA_DCF_KEY_FS_TOTAL_CLUSTERS)) {
                    resend = true;
                    fsInfo_TotalClusters = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET fsInfo_TotalClusters complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_FS_UNUSED_CLUSTERS)) {
                    resend = true;
                    fsInfo_UnusedClusters = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET fsInfo_UnusedClusters complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_FS_BYTES_PER_SECTORS)) {
                    resend = true;
                    fsInfo_BytesPerSector = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET fsInfo_BytesPerSector complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_FS_SECTORS_PER_SECTORS)) {
                    resend = true;
                    fsInfo_SectorsPerCluster = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET fsInfo_SectorsPerCluster complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_FS_CLUSTER_GROUP)) {
                    resend = true;
                    fsInfo_ClusterGroup = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET fsInfo_ClusterGroup complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_FS_UNUSED_CLUSTER_GROUP)) {
                    resend = true;
                    fsInfo_UnusedClusterGroup = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET fsInfo_UnusedClusterGroup complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }

                //DCF INFO PARAMETERS
                if (p != null && p.equals(AMBA_DCF_KEY_INFO_CARD_STATUS)) {
                    resend = true;
                    dcfInfo_CardStatus = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET dcfInfo_CardStatus complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_INFO_CARD_CAPACITY)) {
                    resend = true;
                    dcfInfo_CardTotalCapacity = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET dcfInfo_CardTotalCapacity complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_INFO_USED_CAPACITY)) {
                    resend = true;
                    dcfInfo_CardUsedCapacity = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET dcfInfo_CardUsedCapacity complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_INFO_FREE_CAPACITY)) {
                    resend = true;
                    dcfInfo_CardFreeCapacity = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET _dcfInfo_CardFreeCapacity complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_INFO_ONE_RECORD_SIZE)) {
                    resend = true;
                    dcfInfo_OneRecordSize = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET dcfInfo_OneRecordSize complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                // This branch also answers the GET that send_GET_GlobalStatus sends ahead of each
                // state request.
                if (p != null && p.equals(AMBA_DCF_KEY_INFO_VIDEO_FILES)) {
                    resend = true;
                    dcfInfo_TotalVideoFiles = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET dcfInfo_TotalVideoFiles complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_INFO_CRASH_FILES)) {
                    resend = true;
                    dcfInfo_TotalCrashFiles = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET dcfInfo_TotalCrashFiles complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_INFO_SHOCK_FILES)) {
                    resend = true;
                    dcfInfo_TotalShockFiles = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET dcfInfo_TotalShockFiles complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_INFO_EVENT_FILES)) {
                    resend = true;
                    dcfInfo_TotalEventFiles = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET dcfInfo_TotalEventFiles complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_INFO_IMAGE_FILES)) {
                    resend = true;
                    dcfInfo_TotalImageFiles = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET dcfInfo_TotalImageFiles complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
                if (p != null && p.equals(AMBA_DCF_KEY_INFO_REMAINING_FILES)) {
                    resend = true;
                    dcfInfo_TotalRemaingFiles = v;
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> GET dcfInfo_TotalRemaingFiles complete--> " + v);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_PARAM_GET_COMPLETE));
                }
            }

            //DCF Global Status
            if (o != null && o.equals(DCF_OPCODE_GET_STATE)) {

                // Unlike a value ack, a state ack releases the slot whatever it contains.
                resend = true;

                if (D) Logs.v(TAG, "[DashcamRCCard] >> GET globalState ACK complete");

                // Status and error come from top-level keys of the ack, not from "p" and "v". The
                // "e" value alone decides whether capacities are read.
                dcfInfo_CardStatus = packet.objectForKey(AMBA_DCF_KEY_INFO_CARD_STATUS);
                cardErrorDescription = packet.objectForKey("e");

                if (D)
                    Logs.v(TAG, "[DashcamRCCard] >> GET globalState dcfInfo_CardStatus--> " + dcfInfo_CardStatus);

                // Capacities and flags are read only when there is no error, so after an error the
                // previous figures stay cached.
                if (cardErrorDescription == null) {
                    dcfInfo_CardTotalCapacity = packet.objectForKey(AMBA_DCF_KEY_INFO_CARD_CAPACITY);
                    dcfInfo_CardFreeCapacity = packet.objectForKey(AMBA_DCF_KEY_INFO_FREE_CAPACITY);
                    dcfInfo_TotalRemaingFiles = packet.objectForKey(AMBA_DCF_KEY_INFO_REMAINING_FILES);
                    dcfInfo_CardFull = packet.objectForKey(AMBA_DCF_KEY_INFO_FULL_STATE);
                    // Long.valueOf here and Long.parseLong below throw for absent or non-numeric
                    // total or free, and nothing catches it, so the device must send both numbers
                    // whenever "e" is absent.
                    dcfInfo_CardUsedCapacity = String.valueOf(Long.valueOf(dcfInfo_CardTotalCapacity) - Long.valueOf(dcfInfo_CardFreeCapacity));
                    Logs.v(TAG, "[DashcamRCCard] >> GET globalState _dcfInfo_CardTotalCapacity --> " + dcfInfo_CardTotalCapacity);
                    Logs.v(TAG, "[DashcamRCCard] >> GET globalState _dcfInfo_CardFreeCapacity  --> " + dcfInfo_CardFreeCapacity);
                    Logs.v(TAG, "[DashcamRCCard] >> GET globalState _dcfInfo_TotalRemaingFiles --> " + dcfInfo_TotalRemaingFiles);
                    Logs.v(TAG, "[DashcamRCCard] >> GET globalState _dcfInfo_TotalRemaingFiles --> " + dcfInfo_CardFull);

                    // Example: total 1000 and free 400 give 60000 / 1000 = 60, rescaled to (60 -
                    // 10) * 1.1 = 55 after truncation. A raw value under 10 is kept, so 9 stays 9
                    // while 10 becomes 0; free at or above total leaves 0.
                    int capacityUsed = 0;
                    long dcfinfo_CardFreeCapacity = Long.parseLong(dcfInfo_CardFreeCapacity);
                    long dcfInfo_CardTotalCapacity2 = Long.parseLong(dcfInfo_CardTotalCapacity);

                    // used percentage, rescaled so the lowest 10% count as empty
                    if (dcfinfo_CardFreeCapacity < dcfInfo_CardTotalCapacity2) {
                        capacityUsed = (int) ((float) ((dcfInfo_CardTotalCapacity2 - dcfinfo_CardFreeCapacity) * 100.0) / dcfInfo_CardTotalCapacity2);
                        if (capacityUsed >= 10)
                            capacityUsed = (int) ((capacityUsed - 10) * 1.1);
                    }

                    dcfInfo_CardUsegePercent = String.valueOf(capacityUsed);

                    // Bands on the rescaled value: 90 and up sets almost-full, 60 to 89 sets
                    // warning, and below 60 clears both, so the two flags are never "1" together.
                    // Free 0 of 1000 gives 99 and lands in almost-full.
                    if (capacityUsed >= 90) {
                        dcfInfo_CardWarning = "0";
                        dcfInfo_CardAllmostFull = "1";
                    } else if (capacityUsed >= 60) {
                        dcfInfo_CardWarning = "1";
                        dcfInfo_CardAllmostFull = "0";
                    } else {
                        dcfInfo_CardWarning = "0";
                        dcfInfo_CardAllmostFull = "0";
                    }

                    // The device's own full flag outranks the computed bands, and only the first
                    // matching state is posted. These events carry this object as payload, unlike
                    // the events on the "x" notification path.
                    if (DataConversion.parseBooleanIos(dcfInfo_CardFull)) {
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_FULL, this));
                        Log.d(TAG, "[DashcamRCCard] >> CARD FULL");
                    } else if (DataConversion.parseBooleanIos(dcfInfo_CardAllmostFull)) {
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_ALLMOST_FULL, this));
                        Log.d(TAG, "[DashcamRCCard] >> CARD ALLMOST FULL");
                    } else if (DataConversion.parseBooleanIos(dcfInfo_CardWarning)) {
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_WARNING, this));
                        Log.d(TAG, "[DashcamRCCard] >> CARD WARNING");
                    } else {
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_VALID, this));
                        Log.d(TAG, "[DashcamRCCard] >> CARD VALID");
                    }
                } else {
                    if (D)
                        Logs.v(TAG, "[DashcamRCCard] >> GET globalState _cardErrorDescription --> " + cardErrorDescription);
                }

                // Posted after the card-state event, or on its own when "e" was set.
                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_STATE_GET_COMPLETE));
            }

            //FORMAT
            if (o != null && o.equals(DCF_OPCODE_FORMAT)) {

                // A format ack overwrites cardErrorDescription, so a successful format clears an
                // earlier card error.
                resend = true;
                cardErrorDescription = packet.objectForKey("e");

                if (cardErrorDescription == null) {
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> CardFormat complete");
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_FORMAT_COMPLETE));
                } else {
                    if (D)
                        Logs.v(TAG, "[DashcamRCCard] >> CardFormat fails -->  " + cardErrorDescription);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_FORMAT_FAILS));
                }
            }
        }

        // Status notifications never set resend, so a request in flight keeps waiting for its own
        // ack or timeout.
        if (h != null && h.equals(AMBA_RC_DCF_STA)) {
            // With a status key the notification carries the same full state as a state ack;
            // without one, only the full flag is looked at.
            if (packet.objectForKey(AMBA_DCF_KEY_INFO_CARD_STATUS) != null) {
                String iCardState = packet.objectForKey(AMBA_DCF_KEY_INFO_CARD_STATUS);
                String cardErrorsDus = packet.objectForKey("e");
                dcfInfo_CardStatus = iCardState;
                // The error event fires only when "e" changes to a new non-null text, so repeated
                // notifications with the same error post once. A notification without "e" clears
                // the stored error without an event.
                if (cardErrorsDus == null || !cardErrorsDus.equals(cardErrorDescription)) {
                    cardErrorDescription = cardErrorsDus;
                    if (cardErrorDescription != null) {
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_ERROR));
                        Logs.e(TAG, "[DashcamRCCard] >> CARD ERROR");
                    }
                }

                if (dcfInfo_CardStatus != null) {
                    if (D) Logs.v(TAG, "[DashcamRCCard] >> globalState notification complete");
                    if (D)
                        Logs.v(TAG, "[DashcamRCCard] >> globalState notification dcfInfo_CardStatus--> " + dcfInfo_CardStatus);

                    // As on the ack path, capacities and flags are recomputed only when there is
                    // no error.
                    if (cardErrorDescription == null) {
                        dcfInfo_CardTotalCapacity = packet.objectForKey(AMBA_DCF_KEY_INFO_CARD_CAPACITY);
                        dcfInfo_CardFreeCapacity = packet.objectForKey(AMBA_DCF_KEY_INFO_FREE_CAPACITY);
                        dcfInfo_TotalRemaingFiles = packet.objectForKey(AMBA_DCF_KEY_INFO_REMAINING_FILES);
                        dcfInfo_CardFull = packet.objectForKey(AMBA_DCF_KEY_INFO_FULL_STATE);
                        // Used capacity is total minus free, as on the GET_STATE ack: 1000 - 400
                        // gives "600". Long.valueOf throws if either value is missing or not
                        // numeric.
                        dcfInfo_CardUsedCapacity = String.valueOf(Long.valueOf(dcfInfo_CardTotalCapacity) - Long.valueOf(dcfInfo_CardFreeCapacity));

                        // Here the percentage stays a float, so 1000 and 400 store "55.0" rather
                        // than the "55" stored by the ack path.
                        float capacityUsed = 0.0F;
                        long dcfinfo_CardFreeCapacity = Long.parseLong(dcfInfo_CardFreeCapacity);
                        long dcfInfo_CardTotalCapacity2 = Long.parseLong(dcfInfo_CardTotalCapacity);

                        // used percentage, rescaled so the lowest 10% count as empty
                        if (dcfinfo_CardFreeCapacity < dcfInfo_CardTotalCapacity2) {
                            // The float keeps fractions that the ack path drops. With total 1000
                            // and free 354, raw use is 64.6: the ack path truncates to 64 and gets
                            // 59 (no warning), while this path gets 54.6 * 1.1, about 60.06, which
                            // is a warning.
                            capacityUsed = (float) ((dcfInfo_CardTotalCapacity2 - dcfinfo_CardFreeCapacity) * 100.0 / dcfInfo_CardTotalCapacity2);
                            if (capacityUsed >= 10)
                                capacityUsed = (float) ((capacityUsed - 10) * 1.1);
                        }

                        dcfInfo_CardUsegePercent = String.valueOf(capacityUsed);

                        if (capacityUsed >= 90) {
                            dcfInfo_CardWarning = "0";
                            dcfInfo_CardAllmostFull = "1";
                        } else if (capacityUsed >= 60) {
                            dcfInfo_CardWarning = "1";
                            dcfInfo_CardAllmostFull = "0";
                        } else {
                            dcfInfo_CardWarning = "0";
                            dcfInfo_CardAllmostFull = "0";
                        }

                        if (D) {
                            Logs.v(TAG, "[DashcamRCCard] >>  globalState notification _dcfInfo_CardUsedCapacity  --> " + dcfInfo_CardUsedCapacity);
                            Logs.v(TAG, "[DashcamRCCard] >>  globalState notification _dcfInfo_CardTotalCapacity --> " + dcfInfo_CardTotalCapacity);
                            Logs.v(TAG, "[DashcamRCCard] >>  globalState notification _dcfInfo_CardFreeCapacity  --> " + dcfInfo_CardFreeCapacity);
                            Logs.v(TAG, "[DashcamRCCard] >>  globalState notification _dcfInfo_TotalRemaingFiles --> " + dcfInfo_TotalRemaingFiles);
                            Logs.v(TAG, "[DashcamRCCard] >>  globalState notification _dcfInfo_CardWarning       --> " + dcfInfo_CardWarning);
                            Logs.v(TAG, "[DashcamRCCard] >>  globalState notification _dcfInfo_CardFull          --> " + dcfInfo_CardFull);
                            Logs.v(TAG, "[DashcamRCCard] >>  globalState notification _dcfInfo_CardAllmostFull   --> " + dcfInfo_CardAllmostFull);
                        }

                        // getDcfInfo_CardWarning reads the flag just set above and also writes a
                        // verbose log line; the events posted here carry no payload.
                        if (DataConversion.parseBooleanIos(dcfInfo_CardFull)) {
                            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_FULL));
                            if (D) Logs.v(TAG, "[DashcamRCCard] >> CARD FULL");
                        } else if (DataConversion.parseBooleanIos(dcfInfo_CardAllmostFull)) {
                            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_ALLMOST_FULL));
                            if (D) Logs.v(TAG, "[DashcamRCCard] >> CARD ALLMOST FULL");
                        } else if (getDcfInfo_CardWarning()) {
                            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_WARNING));
                            if (D) Logs.v(TAG, "[DashcamRCCard] >> CARD WARNING");
                        } else {
                            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_VALID));
                            if (D) Logs.v(TAG, "[DashcamRCCard] >> CARD VALID");
                        }
                    } else {
                        if (D) Logs.v(TAG, "[DashcamRCCard  >>  globalState notification _cardErrorDescription --> " + cardErrorDescription);
                    }

                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_STATE_GET_COMPLETE));
                }
            } else {
                packet.objectForKey(AMBA_DCF_KEY_INFO_WARN_STATE);

                // Without a status key only the full flag matters. A true flag updates the field
                // and posts FULL, while a false flag updates the field with no event.
                String cardFullState = packet.objectForKey(AMBA_DCF_KEY_INFO_FULL_STATE);
                if (cardFullState != null) {
                    dcfInfo_CardFull = cardFullState;
                    if (DataConversion.parseBooleanIos(dcfInfo_CardFull)) {
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DCF_CARD_STATE_FULL));
                        if (D) Logs.v(TAG, "[DashcamRCCard] >> CARD FULL");
                    }
                }
            }
        }

        // Recording-state packets only trigger a refresh: each of the five done codes calls
        // send_GET_GlobalStatus, which queues two requests.
        if (h != null && h.equals(AMBA_RC_DCF_REC_STATUS_ACK)) {
            if (o != null && o.equals(DCF_REC_STATE_NORMAL_DONE)) {
                send_GET_GlobalStatus();
            }
            if (o != null && o.equals(DCF_REC_STATE_SHOCK_DONE)) {
                send_GET_GlobalStatus();
            }
            if (o != null && o.equals(DCF_REC_STATE_CRASH_DONE)) {
                send_GET_GlobalStatus();
            }
            if (o != null && o.equals(DCF_REC_STATE_EVENT_DONE)) {
                send_GET_GlobalStatus();
            }
            if (o != null && o.equals(DCF_REC_STATE_SNAP_DONE)) {
                send_GET_GlobalStatus();
            }
        }

        // Release step: stop the timer before clearing packetSent, then hand the next queued
        // request to sendPacket, which finds the slot free, sends it and restarts the timer.
        if (resend) {
            packetTimeout.stop();
            packetSent = null;
            NSDictionary nextPacket = queue.poll();
            if (nextPacket == null) {
                if (D) Logs.v(TAG, "[DashcamRCCard] >> queue is empty , nothing to send");
            } else
                sendPacket(nextPacket);
        }
    }


    //   ----------------------------------------------------------------------//
    //                                 PRIVATE API BUILD PACKETS
    //   ----------------------------------------------------------------------//

    private NSDictionary buildPacket_GET_GlobalStatus() {
        // setValue takes the value first and the key second, so this puts REQ under "h" and the
        // opcode under "o"; the state request has no "p".
        NSDictionary packet = new NSDictionary();
        packet.setValue(AMBA_RC_DCF_REQ, "h");
        packet.setValue(DCF_OPCODE_GET_STATE, "o");
        return packet;
    }


    /**
     * The key becomes "p", the name that handlePacketReceived later compares with the ack's "p" to
     * pick the field to fill.
     */
    private NSDictionary buildPacket_GET_ParamValue(String key) {
        NSDictionary packet = new NSDictionary();
        packet.setValue(AMBA_RC_DCF_REQ, "h");
        packet.setValue(DCF_OPCODE_GET_VALUE, "o");
        packet.setValue(key, "p");
        return packet;
    }

    /**
     * Format and reload requests have the same shape as the state request and differ only in the
     * opcode.
     */
    private NSDictionary buildPacket_REQ_CardFormat() {
        NSDictionary packet = new NSDictionary();
        packet.setValue(AMBA_RC_DCF_REQ, "h");
        packet.setValue(DCF_OPCODE_FORMAT, "o");
        return packet;
    }

    private NSDictionary buildPacket_REQ_CardReload() {
        NSDictionary packet = new NSDictionary();
        packet.setValue(AMBA_RC_DCF_REQ, "h");
        packet.setValue(DCF_OPCODE_RELOAD, "o");
        return packet;
    }
}
