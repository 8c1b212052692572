package ro.fentara.forddashcam.models.drivers.dashcam_device;

import com.fo.ion.ble_library.events.Event;

import java.util.LinkedList;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocket;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocketListener;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.utils.json.NSDictionary;
import ro.fentara.forddashcam.utils.time_util.Timeout;

/**
 * Drives the dashcam live view over the socket with one request in flight at a time. Further
 * requests wait in the queue. A matching ack or the timeout releases the slot and sends the next
 * queued packet.
 */
public class DashcamRCLiveView implements SioSocketListener{

    /*
     * Class constants
     */
    private final static String TAG = "DashcamRCLiveView";
    /**
     * Gates the verbose logs. Warnings in the timeout path are logged regardless.
     */
    private final static boolean D = true;

    /**
     * Wait given to Timeout.start for every request. On expiry the request is reported failed and
     * the queue advances.
     */
    private final int PACKET_TIMEOUT = 5000;

    /* Constants - packet header fields */
    private final String AMBA_RC_RTSP_REQ = "Q";
	private final String AMBA_RC_RTSP_ACK = "q";

    /* Constants - Packet opcode */
    private final String RTSP_OPCODE_SET = "s";
	private final String RTSP_OPCODE_GET = "g";

    /* Constants - Packet control */
    private final String RTSP_CTRL_START = "1";
    private final String RTSP_CTRL_STOP = "0";

    /*
     * Class members
     */
    private SioSocket socket;
    /**
     * Starts false and stays false until a GET or SET ack, or a local disable, changes it.
     */
    private boolean isLiveViewEnabled;

    private Queue<NSDictionary> queue;
    private Timeout packetTimeout;
	private NSDictionary packetSent;

    /*
     * Constructor
     */
    public DashcamRCLiveView(SioSocket socket) {
        // Save socket instance
        this.socket = socket;

        // Init packet queue
        queue = new LinkedList<NSDictionary>();

        // Init packet timeout
        packetTimeout = new Timeout() {

			@Override
			public void timeoutExpired() {
				Logs.w(TAG, "[DashcamRCLiveView] >> packet timeout");

				// Must run before packetSent is cleared, because it reads the header and opcode of
				// the packet that timed out.
				handlePacketTimeout();

				// Reset packet
				packetSent = null;

                // Dequeue the next packet if exist
                NSDictionary dequeuedPacket = queue.poll();
                // sendPacket sends right away here because packetSent was just cleared, and it
                // restarts the timer.
                if (dequeuedPacket == null) {
                    Logs.v(TAG, "[DashcamRCLiveView] >> queue is empty , nothing to send");
                }
                else{
                    // Send packet to the dashcam device
                    sendPacket(dequeuedPacket);
                }
			}
		};

        // Reset packet instance
        this.packetSent = null;

        // Register as socket listener
        socket.registerListener(this);
    }


    /*
     * Getters/Setters
     */
    public boolean isLiveViewEnabled() {
        return this.isLiveViewEnabled;
    }


    //***************************************************************//
    //--------------       SioSocketListener           --------------//
    //***************************************************************//
    @Override
    public void sioSocketDidConnect(SioSocket socket) {
        // Reset packet
        this.packetSent = null;

        // Stop a possible timeout procedure pending
        Logs.w(TAG, "packetTimeout.stop() >> sioSocketDidConnect()");
        // The timer is stopped before the state query, so a leftover timer from before the connect
        // cannot fire against the new request.
        packetTimeout.stop();

        // Request the current live view state
        send_GetLiveViewState();
    }

    @Override
    public void sioSocketDidAuthenticate(SioSocket socket) {
    }

    @Override
    public void sioSocketDidFailToAuthenticate(SioSocket socket) {
    }

    @Override
    public void sioSocketDidDisconnect(SioSocket socket) {
        // Reset packet
        this.packetSent = null;

        // Stop a possible timeout procedure pending
        Logs.w(TAG, "packetTimeout.stop() >> sioSocketDidDisconnect()");
        // Queued requests are dropped, not resent after reconnecting. The connect handler only
        // issues a fresh state query.
        packetTimeout.stop();
     
        // Clear the queue
        this.queue.clear();
    }

    @Override
    public void didReceiveData(SioSocket socket, NSDictionary data) {
        //Handle packet
        handlePacketReceived(data);
    }

    /**
     * Raw byte payloads are ignored. Only dictionary packets reach handlePacketReceived.
     */
    @Override
    public void didReceiveData(SioSocket socket, byte[] data) {
    }


    //***************************************************************//
    //--------------       Public methods                --------------//
    //***************************************************************//
    /**
     * Send packet "Live view - enable" to socket
     */
    public void send_EnableLiveView() {
        // Send packet
        if (D) { Logs.v(TAG, "[DashcamRCLiveView] >> send ENABLE"); }
        // The result arrives later as a SET_COMPLETE or SET_FAILS event, from the ack or the
        // timeout. It is queued if another request is pending.
        sendPacket(buildPacket_LievViewStateSet(RTSP_CTRL_START));
    }

    /**
     * Mark live view as disabled locally and notify listeners (no packet is sent)
     */
    public void send_DisableLiveView() {
        // No packet goes to the device and the queue is not touched. Only the local flag changes,
        // so the device may still be streaming.
        isLiveViewEnabled = false;
        if (D) { Logs.v(TAG, "[DashcamRCLiveView] >> Live view set to Disable"); }
        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_SET_COMPLETE));
    }
    
    /**
     * Send packet "Get live view state" to socket
     */
    public void send_GetLiveViewState() {
        // Send packet
        sendPacket(buildPacket_LievViewStateGet());
    }

    //***************************************************************//
    //--------------       Private methods               --------------//
    //***************************************************************//
    /**
     * Send packet to the instance socket channel. If a previous packet is
	 * pending, queue the packet for future deliver.
     * @param packetToBeSent
     */
    private void sendPacket(NSDictionary packetToBeSent) {
		// Check if a packet is already pending
		if (packetSent == null) {
            // If there is NO packet pending
            if (D) { Logs.v(TAG, "[DashcamRCLiveView] >> send packet now"); }

            // Save sent packet instance
            this.packetSent = packetToBeSent;

            // Send packet to the dashcam device
            socket.sendPacket(packetToBeSent);

			// Starts the packet timeout procedure
			packetTimeout.start(PACKET_TIMEOUT);
		} else {
            // If there is a packet pending
            if (D) { Logs.v(TAG, "[DashcamRCLiveView] >> packet pending , add in queue"); }

			// Queue packet
			queue.add(packetToBeSent);
		}
    }


    /**
     * Process response timeout for the packet sent
     */
    private void handlePacketTimeout() {
        // packetSent is non-null here because the timer is started only in sendPacket, right after
        // packetSent is set.
        String packetHeader = packetSent.objectForKey("h");
		String packetOpcode = packetSent.objectForKey("o");

		if (packetHeader != null && packetHeader.equals(AMBA_RC_RTSP_REQ)) {
            // Timeout -> Set liveview state fails
            if (packetOpcode != null && packetOpcode.equals(RTSP_OPCODE_SET)) {
                // A timed-out SET posts a failure but leaves isLiveViewEnabled as it was.
                if (D) { Logs.w(TAG, "[DashcamRCLiveView] >> Fail to set live view state --> timeout"); }
                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_SET_FAILS));
			}
            // Timeout -> Get liveview state fails 
            if (packetOpcode != null && packetOpcode.equals(RTSP_OPCODE_GET)) {
                if (D) { Logs.w(TAG, "[DashcamRCLiveView] >> Fail to get live view state --> timeout"); }
                EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_GET_FAILS));
            }
		}
    }

    /**
     * Process response or new data received
     * @param packet
     */
    private void handlePacketReceived(NSDictionary packet) {
        //Declarations
        String packetHeader;
        String packetOpcode;
        String packetError;
        String packetControl;

        // Validity depends only on the header and opcode. An ack with an error, or with a ctrl
        // other than "1" or "0", still frees the slot, even if it posts no event.
        boolean packetValid = false;

        // Read packet fields
        packetHeader = packet.objectForKey("h");
        packetOpcode = packet.objectForKey("o");
        packetError = packet.objectForKey("e");
        packetControl = packet.objectForKey("ctrl");

        // Validate header, then process the packet content
        if (packetHeader != null && packetHeader.equals(AMBA_RC_RTSP_ACK)) {

            // Process response liveview set
            if (packetOpcode != null && packetOpcode.equals(RTSP_OPCODE_SET)) {

                // Set valid packet
                packetValid = true;

                // No error
                if (packetError == null) {
                    // Enable liveview set OK
                    if (packetControl != null && packetControl.equals(RTSP_CTRL_START)) {
                        isLiveViewEnabled = true;
                        if (D) { Logs.v(TAG, "[DashcamRCLiveView] >> Live view set to Enabled"); }
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_SET_COMPLETE));
                    }
                    // Disable liveview set OK
                    if (packetControl != null && packetControl.equals(RTSP_CTRL_STOP)) {
                        isLiveViewEnabled = false;
                        if (D) { Logs.v(TAG, "[DashcamRCLiveView] >> Live view set to Disable"); }
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_SET_COMPLETE));
                    }
                }
                // With error
                else{
                    // Enable liveview set fails
                    if (packetControl != null && packetControl.equals(RTSP_CTRL_START)) {

                        // Invalid state means live view is already enabled
                        if(packetError.equals("error.rc_rtc.invalid_state")) {
                            // The device reports "invalid_state" when live view is already in the
                            // requested state, so this counts as success.
                            isLiveViewEnabled = true;
                            if (D) { Logs.v(TAG, "[DashcamRCLiveView] >> Live view set to Enabled"); }
                            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_SET_COMPLETE));
                        }
                        else{
                            if (D) { Logs.v(TAG, "[DashcamRCLiveView] >> Live view fail to SET to Enabled --> " + packetError); }
                            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_SET_FAILS));
                        }
                    }
                    // Disable liveview set fails
                    if (packetControl != null && packetControl.equals(RTSP_CTRL_STOP)) {

                        // Invalid state means live view is already disabled
                        if(packetError != null && packetError.equals("error.rc_rtc.invalid_state")) {
                            // Same rule for disable: "invalid_state" means live view is already
                            // off.
                            isLiveViewEnabled = false;
                            if (D) { Logs.v(TAG, "[DashcamRCLiveView] >> Live view set to Disabled"); }
                            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_SET_COMPLETE));
                        }
                        else{
                            if (D) { Logs.v(TAG, "[DashcamRCLiveView] >> Live view fail to SET to Disable -->  " + packetError); }
                            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_SET_FAILS));
                        }
                    }
                }
            }

            // Process response liveview get
            if (packetOpcode != null && packetOpcode.equals(RTSP_OPCODE_GET)) {

                // Set valid packet
                packetValid = true;

                // No error
                if (packetError == null) {
                    // Liveview get -> enabled
                    if (packetControl != null && packetControl.equals(RTSP_CTRL_START)) {
                        // A GET ack with an error posts no event and keeps the previous flag. Only
                        // the slot is released.
                        isLiveViewEnabled = true;
                        if (D) { Logs.v(TAG, "[DashcamRCLiveView] >> Live view get --> Enabled"); }
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_GET_COMPLETE));
                    }
                    // Liveview get -> disabled
                    if (packetControl != null && packetControl.equals(RTSP_CTRL_STOP)) {
                        isLiveViewEnabled = false;
                        if (D) { Logs.v(TAG, "[DashcamRCLiveView] >> Live view get --> Disabled"); }
                        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_LIVEVIEW_GET_COMPLETE));
                    }
                }
            }
        }


        // The slot is released only for an ack with opcode "s" or "g". Any other incoming packet
        // leaves the pending request and its timer running.
        if (packetValid) {
        	// Cancel the response timeout timer
            if (D) { Logs.i(TAG, "packetTimeout.stop() >> packetValid -> opcode: " + packetOpcode); }
        	packetTimeout.stop();
        	
        	// Reset packet instance
            this.packetSent = null;

            // Dequeue the next packet if exist
            NSDictionary dequeuedPacket = queue.poll();
            // Same hand-off as in the timeout path. packetSent is already null, so the dequeued
            // packet goes out at once.
            if (dequeuedPacket == null) {
                Logs.v(TAG, "[DashcamRCLiveView] >> queue is empty , nothing to send");
            }
            else{
            	// Send packet to the dashcam device
            	sendPacket(dequeuedPacket);
            }
        }

    }

    /**
     * Build "Live view - Set value" packet
     * @param value
     * @return NSDictionary object
     */
    private NSDictionary buildPacket_LievViewStateSet(String value) {
        // Create empty packet instance
        NSDictionary packet = new NSDictionary();

        //Build packet
        packet.setValue(AMBA_RC_RTSP_REQ, "h");
        packet.setValue(RTSP_OPCODE_SET, "o");
        // The device echoes ctrl in its ack. "1" and "0" decide which state the ack confirms.
        packet.setValue(value, "ctrl");
        
        // A new dictionary is built per call, so each queue entry is its own object.
        return packet;
    }
    
    /**
     * Build "Get live view state" packet
     * @return NSDictionary object
     */
    private NSDictionary buildPacket_LievViewStateGet() {
        // Create empty packet instance
        NSDictionary packet = new NSDictionary();

        //Build packet
        packet.setValue(AMBA_RC_RTSP_REQ, "h");
        packet.setValue(RTSP_OPCODE_GET, "o");

        return packet;
    }
}
