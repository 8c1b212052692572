/*
 * Runs the dashcam's remote firmware-update exchange over a SioSocket: it builds request
 * dictionaries, keeps at most one request in flight, and turns the replies into EventBus events
 * and cached firmware details. Every request goes through sendPacket, which sends at once when
 * nothing is pending and otherwise queues it. A reply that handlePacketReceived accepts, or an
 * expiring Timeout, clears the pending request and sends the next queued one. The run flags set
 * when a packet is built decide which success, progress or failure events a reply or timeout
 * posts. A successful info reply decodes five base64 partition records into the values the getters
 * return, and disconnecting drops the pending request and the queue.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import android.util.Base64;

import com.fo.ion.ble_library.events.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocket;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocketListener;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.utils.byte_utils.Utils_Byte;
import ro.fentara.forddashcam.utils.json.NSDictionary;
import ro.fentara.forddashcam.utils.time_util.Timeout;

// =====================================================================================================================
public class DashcamRCDFU implements SioSocketListener {
// =====================================================================================================================

    // -----------------------------------------------------------------------------------------------------------------
    // constants
    // -----------------------------------------------------------------------------------------------------------------
    private static final String TAG = DashcamRCDFU.class.getSimpleName();    // A TAG that is prepended to log entries.
    private static final boolean D = true;                                  // enable/disable logging

    // -----------------------------------------------------------------------------------------------------------------
    // constants
    // -----------------------------------------------------------------------------------------------------------------
    private final int PACKET_TIMEOUT = 5000;

    /**
     * Values carried under key "o": the GET opcode asks for firmware info and the RUN opcode
     * starts an upgrade; replies echo the same opcode.
     */
    private final String DFU_OPCODE_GET = "0";
    private final String DFU_OPCODE_RUN = "1";

    /**
     * Values carried under key "h": requests are sent with the upper-case form, and only replies
     * with the lower-case form are processed in handlePacketReceived.
     */
    private final String AMBA_RC_DFU_REQ = "K";
    private final String AMBA_RC_DFU_ACK = "k";

    // -----------------------------------------------------------------------------------------------------------------
    // variables
    // -----------------------------------------------------------------------------------------------------------------
    private SioSocket socket;
    /**
     * Requests waiting while another one is pending, in FIFO order; they are sent one at a time as
     * each earlier request is answered or times out.
     */
    private Queue<NSDictionary> queue;

    /**
     * Armed for PACKET_TIMEOUT milliseconds whenever a request goes out, and stopped when a reply
     * is accepted or the socket disconnects.
     */
    private Timeout packetTimeout;
    /**
     * The one request awaiting a reply, or null when none is pending; sendPacket queues instead of
     * sending while this is set.
     */
    private NSDictionary packetSent;
    /**
     * Set when an AMBA run packet is built, even if it only gets queued; cleared by the first RUN
     * ack, an error ack or a RUN timeout.
     */
    private boolean reqRUNAmba;
    /**
     * Set when an LP run packet is built; stays set across the start ack and progress acks until a
     * completion ack, an error ack or a RUN timeout clears it.
     */
    private boolean reqRUNLP;
    /**
     * Counts LP start acks without progress: 0 means the start has not been confirmed yet, and the
     * next progress-free ack after that counts as completion.
     */
    private int lpAckCount;


    /**
     * Built from the app names in the last successful info reply; null until such a reply arrives.
     */
    private DashcamFirmware currentFirmware;
    /**
     * Created empty in the constructor and never replaced here, so callers always get the same
     * instance.
     */
    private DashcamFirmware upgradeFirmware;


    /**
     * Names and error text copied as received from the last successful info reply; all stay null
     * until one arrives.
     */
    private String ambaAppFirmwareName;
    private String lpAppName;
    private String lpBootName;
    private String ambaDFUError;
    private String lpDFUError;

    /**
     * Formatted partition details from decodePartitionInfo: CRC as eight hex digits, size in
     * decimal, date as yyyy/MM/dd and version as four dotted numbers; each group of four is
     * refreshed together on every successful info reply.
     */
    private String ambaSystemFirmwareCRC;
    private String ambaSystemFirmwareDate;
    private String ambaSystemFirmwareSize;
    private String ambaSystemFirmwareVersion;

    private String ambaDSPFirmwareCRC;
    private String ambaDSPFirmwareDate;
    private String ambaDSPFirmwareSize;
    private String ambaDSPFirmwareVersion;

    private String ambaROMFirmwareCRC;
    private String ambaROMFirmwareDate;
    private String ambaROMFirmwareSize;
    private String ambaROMFirmwareVersion;

    private String ambaLinuxKernelFirmwareCRC;
    private String ambaLinuxKernelFirmwareDate;
    private String ambaLinuxKernelFirmwareSize;
    private String ambaLinuxKernelFirmwareVersion;

    private String ambaLinuxRootFSFirmwareCRC;
    private String ambaLinuxRootFSFirmwareDate;
    private String ambaLinuxRootFSFirmwareSize;
    private String ambaLinuxRootFSFirmwareVersion;


    // -----------------------------------------------------------------------------------------------------------------
    // constructor
    // -----------------------------------------------------------------------------------------------------------------
    public DashcamRCDFU(final SioSocket socket) {

        this.socket = socket;
        // LinkedList gives the FIFO poll used to pick the next request; poll returns null when it
        // is empty.
        queue = new LinkedList<NSDictionary>();

        // On expiry the pending request counts as failed and the queue moves on, so one unanswered
        // request cannot stall the ones behind it.
        packetTimeout = new Timeout() {
            @Override
            public void timeoutExpired() {
                Logs.v("[" + TAG + "] >> packet timeout");
                // Must run before packetSent is cleared, because it reads the header and opcode of
                // the request that timed out.
                handlePacketTimeout();
                // Clearing first lets sendPacket send the polled packet at once instead of putting
                // it back in the queue.
                packetSent = null;

                // check for packets to send in queue
                NSDictionary pack = queue.poll();
                if (pack == null) {
                    Logs.v("[" + TAG + "] >> queue is empty , nothing to send");
                } else {
                    sendPacket(pack);
                }
            }
        };
        packetSent = null;

        // The socket delivers replies and connection changes through the callbacks below once this
        // listener is registered.
        upgradeFirmware = new DashcamFirmware();

        // register for socket events
        socket.registerListener(this);

    }

    // -----------------------------------------------------------------------------------------------------------------
    // exposed interface
    // -----------------------------------------------------------------------------------------------------------------
    public String getAmbaAppFirmwareName() {
        return ambaAppFirmwareName;
    }

    public String getLpAppName() {
        return lpAppName;
    }

    public String getLpBootName() {
        return lpBootName;
    }

    public String getAmbaDFUError() {
        return ambaDFUError;
    }

    public String getLpDFUError() {
        return lpDFUError;
    }


    public String getAmbaSystemFirmwareCRC() {
        return ambaSystemFirmwareCRC;
    }

    public String getAmbaSystemFirmwareDate() {
        return ambaSystemFirmwareDate;
    }

    public String getAmbaSystemFirmwareSize() {
        return ambaSystemFirmwareSize;
    }

    public String getAmbaSystemFirmwareVersion() {
        return ambaSystemFirmwareVersion;
    }

    public String getAmbaDSPFirmwareCRC() {
        return ambaDSPFirmwareCRC;
    }

    public String getAmbaDSPFirmwareDate() {
        return ambaDSPFirmwareDate;
    }

    public String getAmbaDSPFirmwareSize() {
        return ambaDSPFirmwareSize;
    }

    public String getAmbaDSPFirmwareVersion() {
        return ambaDSPFirmwareVersion;
    }

    public String getAmbaROMFirmwareCRC() {
        return ambaROMFirmwareCRC;
    }

    public String getAmbaROMFirmwareDate() {
        return ambaROMFirmwareDate;
    }

    public String getAmbaROMFirmwareSize() {
        return ambaROMFirmwareSize;
    }

    public String getAmbaROMFirmwareVersion() {
        return ambaROMFirmwareVersion;
    }

    public String getAmbaLinuxKernelFirmwareCRC() {
        return ambaLinuxKernelFirmwareCRC;
    }

    public String getAmbaLinuxKernelFirmwareDate() {
        return ambaLinuxKernelFirmwareDate;
    }

    public String getAmbaLinuxKernelFirmwareSize() {
        return ambaLinuxKernelFirmwareSize;
    }

    public String getAmbaLinuxKernelFirmwareVersion() {
        return ambaLinuxKernelFirmwareVersion;
    }

    public String getAmbaLinuxRootFSFirmwareCRC() {
        return ambaLinuxRootFSFirmwareCRC;
    }

    public String getAmbaLinuxRootFSFirmwareDate() {
        return ambaLinuxRootFSFirmwareDate;
    }

    public String getAmbaLinuxRootFSFirmwareSize() {
        return ambaLinuxRootFSFirmwareSize;
    }

    public String getAmbaLinuxRootFSFirmwareVersion() {
        return ambaLinuxRootFSFirmwareVersion;
    }

    /**
     * Returns null until a successful info reply has been handled.
     */
    public DashcamFirmware getCurrentFirmware() {
        return currentFirmware;
    }

    public DashcamFirmware getUpgradeFirmware() {
        return upgradeFirmware;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // EVENTS
    // -----------------------------------------------------------------------------------------------------------------
    // triggered when socket is okay , connection is established
    @Override
    public void sioSocketDidConnect(SioSocket socket) {
        // a request sent before the connection gets a fresh timeout
        packetTimeout.stop();
        // Only a pending request gets a timer; with nothing pending the timer stays stopped.
        if (packetSent != null) {
            packetTimeout.start(PACKET_TIMEOUT);
        }
    }

    // triggered when socket has disconnected
    @Override
    public void sioSocketDidDisconnect(SioSocket socket) {
        // stop timer if active
        packetSent = null;
        // The pending request is dropped without any failure event, and the run flags keep their
        // values.
        packetTimeout.stop();
        // Queued requests are discarded rather than sent on the next connection.
        queue.clear();
    }

    // triggered each time we receive data
    @Override
    public void didReceiveData(SioSocket socket, NSDictionary data) {
        handlePacketReceived(data);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // internal commands
    // -----------------------------------------------------------------------------------------------------------------
    public void send_GET_FirmwareInfo() {
        // Requests firmware info; the reply posts DASHCAM_EVT_DFU_INFO_GET_COMPLETE or
        // DASHCAM_EVT_DFU_INFO_GET_FAILS, and a timeout also posts the fail event.
        sendPacket(buildPacket_FirmwareInfo());
    }

    /**
     * Sets reqRUNAmba while building, so the flag is set even when the packet waits in the queue
     * behind another request.
     */
    public void send_RUNDFU_Amba() {
        sendPacket(buildPacket_RunAmbaUpgrade());
    }

    /**
     * Sets reqRUNLP and resets lpAckCount to 0 while building, so each LP run starts its
     * start/complete sequence afresh.
     */
    public void send_RUNDFU_LP() {
        sendPacket(buildPacket_RunLPUpgrade());
    }

    // -----------------------------------------------------------------------------------------------------------------
    // internal functions
    // -----------------------------------------------------------------------------------------------------------------
    private void sendPacket(NSDictionary pack) {
        // A request is sent only when none is pending; the reply or timeout of the current one
        // later pulls this one from the queue.
        if (packetSent == null) {
            Logs.v("[" + TAG + "] >> send packet now");
            packetSent = pack;
            socket.sendPacket(pack);
            packetTimeout.start(PACKET_TIMEOUT);
        } else {
            Logs.v("[" + TAG + "] >> packet pending , add in queue");
            // Queued packets get no timer until they are actually sent.
            queue.add(pack);
        }
    }

    /**
     * Posts failure events for the request in packetSent that got no reply. A RUN timeout clears
     * and reports both run flags if both are set, since either flag may belong to a packet still
     * in the queue; a GET timeout posts only the info failure. Headers other than the request
     * header post nothing.
     */
    private void handlePacketTimeout() {
        // get request type and packet type
        String req = packetSent.objectForKey("h");
        String op = packetSent.objectForKey("o");

        // Null checks come first because a request built elsewhere may lack either key.
        if (req != null && req.equals(AMBA_RC_DFU_REQ)) {
            if (op != null && op.equals(DFU_OPCODE_RUN)) {

                if (reqRUNLP) {
                    reqRUNLP = false;
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_LP_RUN_FAILS));
                }

                if (reqRUNAmba) {
                    reqRUNAmba = false;
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_RUN_FAILS));
                }
            }

            if (op != null && op.equals(DFU_OPCODE_GET)) {
                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_INFO_GET_FAILS));
            }
        }
    }

    /**
     * Processes replies with the ack header. RUN and GET acks normally count as answers to the
     * pending request; LP progress and LP completion acks are the exceptions, and these leave the
     * pending request and its timer untouched. Any other header, or an unknown opcode, is ignored
     * and the timeout keeps running.
     */
    private void handlePacketReceived(NSDictionary packRec) {

        // extract values
        String h = packRec.objectForKey("h");
        String o = packRec.objectForKey("o");
        String e = packRec.objectForKey("e");
        String p = packRec.objectForKey("p");

        // Decides at the end whether this reply releases the pending request and lets the next
        // queued packet go.
        boolean packetHandled = false;

        // switch on request card
        if (h != null && h.equals(AMBA_RC_DFU_ACK)) {

            // handle RUN_DFU packets
            if (o != null && o.equals(DFU_OPCODE_RUN)) {
                packetHandled = true;
                if (e == null)   // no error
                {
                    // LP handling starts only with an ack that arrives while the LP packet itself
                    // is pending (checked by its "upgrade" value). After the first start ack,
                    // lpAckCount > 0 lets later acks through whatever request is pending. For
                    // example, ack 1 without "p" sets lpAckCount to 1 and releases the LP request;
                    // acks carrying "p" report progress; the next ack without "p" reports
                    // completion.
                    if (reqRUNLP && (lpAckCount > 0 || (packetSent != null && "lp".equals(packetSent.objectForKey("upgrade"))))) {
                        // check for progress
                        if (p == null) {
                            // first ack without progress is the start confirmation, the next one means complete
                            if (lpAckCount == 0) {
                                // This first ack stays handled, so the LP request is released and
                                // the next queued packet is sent.
                                lpAckCount++;
                            } else {
                                // lpAckCount is not reset here; building the next LP run packet
                                // resets it.
                                reqRUNLP = false;
                                // the LP request itself is no longer pending, keep the current one
                                packetHandled = false;
                                Logs.v("[" + TAG + "] >> LP firmware upgrade complete");
                                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_LP_RUN_COMPLETE));
                            }
                        } else {
                            // report progress
                            // the LP request itself is no longer pending, keep the current one
                            packetHandled = false;
                            Logs.v("[" + TAG + "] >> LP firmware progress : " + p);
                            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_LP_RUN_PROGRESS, p));
                        }
                    }
                    // Any error-free RUN ack while this flag is set finishes the AMBA request,
                    // including an ack that also went through the LP branch above.
                    if (reqRUNAmba) {
                        reqRUNAmba = false;
                        Logs.v("[" + TAG + "] >> Starting AMBA firmware upgrade");
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_RUN_COMPLETE));
                    }
                } else // report error
                {
                    // An error ack reports failure for every run flag that is set and clears it,
                    // so a pending LP and a queued AMBA run can both fail on one ack.
                    if (reqRUNLP) {
                        reqRUNLP = false;
                        Logs.v("[" + TAG + "] >> LP start fails --> " + e);
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_LP_RUN_FAILS));
                    }
                    if (reqRUNAmba) {
                        reqRUNAmba = false;
                        Logs.v("[" + TAG + "] >> AMBA start fails --> " + e);
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_AMBA_RUN_FAILS));
                    }
                }
            }

            // handle firmware get info
            if (o != null && o.equals(DFU_OPCODE_GET)) {
                // A GET ack always releases the pending request, whether it carries an error or
                // not.
                packetHandled = true;

                // check for error code
                if (e == null) {
                    String amba_app = packRec.objectForKey("amba_app");
                    String lp_app = packRec.objectForKey("lp_app");
                    String lp_boot = packRec.objectForKey("lp_boot");
                    String amba_sys = packRec.objectForKey("amba_sys");
                    String amba_dsp = packRec.objectForKey("amba_dsp");
                    String amba_rom = packRec.objectForKey("amba_rom");
                    String amba_lnxk = packRec.objectForKey("amba_lnxk");
                    String amba_lnxr = packRec.objectForKey("amba_lnxr");
                    String err = packRec.objectForKey("dfu_err");

                    Logs.v("[" + TAG + "] >> Firmware info get complete");
                    Logs.v("[" + TAG + "] >>amba_app  = " + amba_app);
                    Logs.v("[" + TAG + "] >>lp_boot   = " + lp_boot);
                    Logs.v("[" + TAG + "] >>lp_app    = " + lp_app);
                    Logs.v("[" + TAG + "] >>amba_sys  = " + amba_sys);
                    Logs.v("[" + TAG + "] >>amba_dsp  = " + amba_dsp);
                    Logs.v("[" + TAG + "] >>amba_rom  = " + amba_rom);
                    Logs.v("[" + TAG + "] >>amba_lnxk = " + amba_lnxk);
                    Logs.v("[" + TAG + "] >>amba_lnxr = " + amba_lnxr);
                    Logs.v("[" + TAG + "] >>dfu_err   = " + err);

                    // Each partition entry is decoded on its own into CRC, size, date and version
                    // strings, which overwrite the previous values for that partition.
                    NSDictionary amba_partition;
                    amba_partition = decodePartitionInfo(amba_sys);
                    ambaSystemFirmwareCRC = amba_partition.objectForKey("CRC32");
                    ambaSystemFirmwareSize = amba_partition.objectForKey("ImgLen");
                    ambaSystemFirmwareDate = amba_partition.objectForKey("VerDate");
                    ambaSystemFirmwareVersion = amba_partition.objectForKey("VerNum");

                    amba_partition = decodePartitionInfo(amba_dsp);
                    ambaDSPFirmwareCRC = amba_partition.objectForKey("CRC32");
                    ambaDSPFirmwareSize = amba_partition.objectForKey("ImgLen");
                    ambaDSPFirmwareDate = amba_partition.objectForKey("VerDate");
                    ambaDSPFirmwareVersion = amba_partition.objectForKey("VerNum");

                    amba_partition = decodePartitionInfo(amba_rom);
                    ambaROMFirmwareCRC = amba_partition.objectForKey("CRC32");
                    ambaROMFirmwareSize = amba_partition.objectForKey("ImgLen");
                    ambaROMFirmwareDate = amba_partition.objectForKey("VerDate");
                    ambaROMFirmwareVersion = amba_partition.objectForKey("VerNum");

                    amba_partition = decodePartitionInfo(amba_lnxk);
                    ambaLinuxKernelFirmwareCRC = amba_partition.objectForKey("CRC32");
                    ambaLinuxKernelFirmwareSize = amba_partition.objectForKey("ImgLen");
                    ambaLinuxKernelFirmwareDate = amba_partition.objectForKey("VerDate");
                    ambaLinuxKernelFirmwareVersion = amba_partition.objectForKey("VerNum");

                    amba_partition = decodePartitionInfo(amba_lnxr);
                    ambaLinuxRootFSFirmwareCRC = amba_partition.objectForKey("CRC32");
                    ambaLinuxRootFSFirmwareSize = amba_partition.objectForKey("ImgLen");
                    ambaLinuxRootFSFirmwareDate = amba_partition.objectForKey("VerDate");
                    ambaLinuxRootFSFirmwareVersion = amba_partition.objectForKey("VerNum");

                    // The dfu_err value is stored as received; it is separate from the "e" key,
                    // which decides success or failure of the reply.
                    ambaDFUError = err;
                    ambaAppFirmwareName = amba_app;
                    lpAppName = lp_app;
                    lpBootName = lp_boot;

                    // Replaced on every successful info reply, so callers holding the old instance
                    // keep the earlier names.
                    currentFirmware = new DashcamFirmware(amba_app, lp_app);


                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_INFO_GET_COMPLETE));
                } else {
                    Logs.v("[" + TAG + "] >> Get firmware info fails --> " + e);
                    EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_DFU_INFO_GET_FAILS));
                }
            }
        }

        // Stopping the timer before clearing packetSent keeps a late expiry from reporting this
        // answered request as failed.
        if (packetHandled == true) {
            // in case this is a response to a known command
            // we can process it , stop timeout and send the next queued packet if any
            packetTimeout.stop();
            packetSent = null;

            // check for packets to send in queue
            NSDictionary pack = queue.poll();
            if (pack == null) {
                Logs.v("[" + TAG + "] >> queue is empty , nothing to send");
            } else {
                sendPacket(pack);
            }
        }

    }

    /**
     * Info request: only the request header and the GET opcode, with no other parameters.
     */
    private NSDictionary buildPacket_FirmwareInfo() {
        NSDictionary pack = new NSDictionary();
        // setValue takes the value first and the key second, as the matching objectForKey reads
        // show.
        pack.setValue(AMBA_RC_DFU_REQ, "h");
        pack.setValue(DFU_OPCODE_GET, "o");

        return pack;
    }

    /**
     * AMBA run request: names the upgrade target and the image path on the device.
     */
    private NSDictionary buildPacket_RunAmbaUpgrade() {
        NSDictionary pack = new NSDictionary();
        pack.setValue(AMBA_RC_DFU_REQ, "h");
        pack.setValue(DFU_OPCODE_RUN, "o");
        pack.setValue("amba", "upgrade");
        pack.setValue("C:/OTA/amba.bin", "file");
        // The flag is set here rather than on send, so it already holds while the packet is still
        // queued.
        reqRUNAmba = true;

        return pack;
    }

    /**
     * LP run request: same layout as the AMBA one, with the LP target and image path; the
     * "upgrade" value is what handlePacketReceived checks to recognise the first LP ack.
     */
    private NSDictionary buildPacket_RunLPUpgrade() {
        NSDictionary pack = new NSDictionary();
        pack.setValue(AMBA_RC_DFU_REQ, "h");
        pack.setValue(DFU_OPCODE_RUN, "o");
        pack.setValue("lp", "upgrade");
        pack.setValue("C:/OTA/lp.bin", "file");
        reqRUNLP = true;
        // Resetting here means a new LP run always expects a fresh start ack before completion can
        // be reported.
        lpAckCount = 0;

        return pack;
    }


    /**
     * Base64-decodes one partition record, reads its numeric fields through AMBA_NAND_PART and
     * returns them as display strings under the keys CRC32, VerNum, VerDate, ImgLen, MemAddr,
     * Magic and Flag.
     */
    private NSDictionary decodePartitionInfo(String base64Code) {
        NSDictionary data = new NSDictionary();

        // decode the partition info to byte array
        byte[] ampPartInBA = Base64.decode(base64Code, 0);

        // transform the byte array into values
        AMBA_NAND_PART ampPartition = new AMBA_NAND_PART(ampPartInBA);

        // show values
        String mCRC32 = String.format("0x%08X", ampPartition.Crc32);

        // convert LE number to BE
        byte[] nbr = Utils_Byte.leLongToByteArray1(ampPartition.VerNum);
        // The four bytes are printed from index 3 down to 0 as major.minor.patch(build); for
        // example, the bytes {4, 3, 2, 1} at indexes 0 to 3 give "1.2.3(4)".
        String stb1 = String.format(Locale.US, "%d.%d.%d(%d)",
                nbr[3],
                nbr[2],
                nbr[1],
                nbr[0]
        );
        String mVerNum = stb1;

        // Size is kept as a plain decimal string, not in hex like the other numeric fields.
        String mImgLen = String.valueOf(ampPartition.ImgLen);

        String mMemAddr = String.format("0x%08X", ampPartition.MemAddr);

        // Only the low byte of Flag is shown; for example, 0x1234 becomes "0x00000034".
        String mFlags = String.format("0x%08X", ampPartition.Flag & 0xff);

        String mMagic = String.format("0x%08X", ampPartition.Magic);

        // VerDate is taken as milliseconds since the epoch, and the pattern keeps only the
        // calendar day.
        Date nd = new Date(ampPartition.VerDate);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        String mVerDate = format.format(nd);


        Logs.v("[" + TAG + "] >> CRC32   " + mCRC32);
        Logs.v("[" + TAG + "] >> VerNum  " + mVerNum);
        Logs.v("[" + TAG + "] >> ImgLen  " + mImgLen);
        Logs.v("[" + TAG + "] >> MemAddr " + mMemAddr);
        Logs.v("[" + TAG + "] >> Flag    " + mFlags);
        Logs.v("[" + TAG + "] >> Magic   " + mMagic);
        Logs.v("[" + TAG + "] >> VerDate " + mVerDate);

        // fill in return object
        data.setValue(mCRC32, "CRC32");
        // These keys are the ones handlePacketReceived reads back for CRC, size, date and version.
        data.setValue(mVerNum, "VerNum");
        data.setValue(mVerDate, "VerDate");
        data.setValue(mImgLen, "ImgLen");
        data.setValue(mMemAddr, "MemAddr");
        data.setValue(mMagic, "Magic");
        data.setValue(mFlags, "Flag");

        return data;
    }


    // -----------------------------------------------------------------------------------------------------------------
    // unused functions
    // -----------------------------------------------------------------------------------------------------------------
    // triggered when socket has authenticated
    @Override
    public void sioSocketDidAuthenticate(SioSocket socket) {

    }

    @Override
    public void sioSocketDidFailToAuthenticate(SioSocket socket) {

    }

    @Override
    public void didReceiveData(SioSocket socket, byte[] data) {

    }

    /**
     * Holds the numeric fields of one partition record, which decodePartitionInfo formats into
     * strings.
     */
    private class AMBA_NAND_PART {
        long Crc32;
        long VerNum;
        long ImgLen;
        long MemAddr;
        long VerDate;
        long Magic;
        long Flag;

        public AMBA_NAND_PART(byte[] encoded) {
        }
    }
}
