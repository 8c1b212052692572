/*
 * Frames traffic between a transport, reached through SioSocketControlInterface, and the
 * registered SioSocketListeners, optionally after an authentication handshake. Incoming bytes pass
 * through recv into DashcamDecoder, which hands each decoded dictionary back to decodePacket.
 * Packets whose "h" is "b" feed the Authenticator, and all others go to the listeners. Outgoing
 * data is encoded, queued in bufferSend and pushed one MTU-sized chunk at a time, and each next
 * chunk waits for the transport to call sent(). open must come before recv or any push takes
 * effect, and close empties the queue and marks the socket closed.
 */
package ro.fentara.forddashcam.models.drivers.sio_socket;

import com.fo.ion.ble_library.utils.ByteUtils;
import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.crypto.Authenticator;
import ro.fentara.forddashcam.models.drivers.crypto.AuthenticatorEvent;
import ro.fentara.forddashcam.models.drivers.dashcam_decoder.DashcamDecoder;
import ro.fentara.forddashcam.models.drivers.dashcam_decoder.DashcamDecoderDelegate;
import ro.fentara.forddashcam.utils.json.NSDictionary;

public class SioSocket implements DashcamDecoderDelegate, SioSocketControlInterface, AuthenticatorEvent {
    private static final String TAG = "SioSocket";
    private static final boolean D = true;

    private SioSocketControlInterface controlInterface;

    private List<Byte> bufferSend;
    /**
     * A value of 0 means no limit: sendChunk then pushes the whole queue at once.
     */
    private AtomicInteger MTU = new AtomicInteger(0);
    private DashcamDecoder decoder;
    private CopyOnWriteArrayList<SioSocketListener> listeners;
    private AtomicBoolean useAuthentication = new AtomicBoolean(false);
    private Authenticator auth;
    /**
     * True while no chunk is awaiting the transport's sent() callback. sendChunk clears it, and
     * sent() and close() set it again.
     */
    private AtomicBoolean isSent;
    /**
     * When true, bytes bypass the decoder in both directions and listeners get raw arrays.
     */
    private AtomicBoolean rowFormat;
    /**
     * True from construction, which selects the chunked queue in send over pushing each message
     * directly.
     */
    private AtomicBoolean queueData;
    /**
     * Gates recv, pushData and sent, so nothing moves before open or after close.
     */
    private AtomicBoolean isSockedOpened = new AtomicBoolean(false);

    public void setUseAuthentication(boolean useAuthentication) {
        this.useAuthentication.set(useAuthentication);
    }

    public void setMTU(int MTU) {
        this.MTU.set(MTU);
    }

    public SioSocket(SioSocketControlInterface sioControlInterface) {
        this.controlInterface = sioControlInterface;
        listeners = new CopyOnWriteArrayList<>();
        bufferSend = Collections.synchronizedList(new ArrayList<>());
        decoder = new DashcamDecoder(this);
        auth = Authenticator.createInstanceForDashcam(this);
        isSent = new AtomicBoolean(true);
        rowFormat = new AtomicBoolean(false);
        queueData = new AtomicBoolean(true);
    }

    /**
     * Called by the decoder for each decoded dictionary.
     */
    @Override
    public void decodePacket(NSDictionary packet) {
        Logs.v(TAG, " #### SIOSocket didReceivePacket : " + packet);
        String header = packet.objectForKey("h");
        // authentication packet
        if (header != null && header.equals("b")) {
            SioAuthenticationPacket p = new SioAuthenticationPacket(packet);
            auth.recvData(p.getData());
        } else {
            if (D) Logs.v(TAG,  "Sio didReceiveData packet: ____________" + packet);
            for (SioSocketListener listener : listeners) {
                listener.didReceiveData(this, packet);
            }
        }
    }

    @Override
    public void failToDecode(Exception e) {

    }

    @Override
    public void sendData(byte[] data) {

    }

    @Override
    public void connectRequest() {
        Logs.v(TAG," #### SIOSocket conect request ####");
        if(controlInterface!=null)
            controlInterface.connectRequest();
    }

    @Override
    public void disconnectRequest() {
        Logs.v(TAG," #### SIOSocket disconnect request ####");
        if(controlInterface!=null)
            controlInterface.disconnectRequest();
    }

    /**
     * Called by the Authenticator to transmit handshake bytes. They are wrapped as a hex packet
     * and take the normal send path, so MTU chunking applies.
     */
    @Override
    public void sendDataRequest(byte[] data) {
        SioAuthenticationPacket p = new SioAuthenticationPacket(data);
        sendPacket(p.getPacket());
    }

    /**
     * Listeners hear of authentication first, then of the connection, in that order.
     */
    @Override
    public void authenticationComplete() {
        Logs.i(TAG," #### SIOSocket authenticated ####");
        for (SioSocketListener listener : listeners) {
            listener.sioSocketDidAuthenticate(this);
        }

        Logs.i(TAG," #### SIOSocket connected ####");
        for (SioSocketListener listener : listeners) {
            listener.sioSocketDidConnect(this);
        }
    }

    @Override
    public void authenticationFails() {
        Logs.e(TAG," #### SIOSocket fail to authenticate ####");
        for (SioSocketListener listener : listeners) {
            listener.sioSocketDidFailToAuthenticate(this);
        }
    }

    public void registerListener(SioSocketListener l) {
        listeners.add(l);
    }

    public void unregisterListener(SioSocketListener l) {
        listeners.remove(l);
    }

    /**
     * Returns false and drops the data when the socket is not open.
     */
    public boolean recv(byte[] data) {
        if (!isSockedOpened.get()) {
            Logs.e(TAG, "recv()_______ FAIL!!!, Socket is not Opened! " + ByteUtils.byteArrayToHexString(data));
            return false;
        }
        if (D) Logs.v(TAG, "recv()_____: data: " + ByteUtils.byteArrayToHexString(data));
        if (rowFormat.get())
            for (SioSocketListener listener : listeners)
                listener.didReceiveData(this, data);
        else
            decoder.decodeData(data);

        return true;
    }

    /**
     * Example with MTU 20 and 50 encoded bytes: the first chunk pushes 20 and clears isSent. Each
     * later sent() pushes the next 20, then the last 10. Once the queue is empty, sendChunk pushes
     * nothing and isSent stays true.
     */
    public synchronized void send(byte[] data) {
        if (D) Logs.v(TAG, "send()_______ >> queueData.get(): " + queueData.get() + " ,isSent.get(): " + isSent.get());
        if (queueData.get()) {
            if (rowFormat.get()) {
                bufferSend.addAll(Bytes.asList(data));
            } else {
                bufferSend.addAll(Bytes.asList(decoder.encodeData(data)));
            }
            // Only starts a transfer when nothing is outstanding; otherwise sent() continues
            // draining the queue.
            if (isSent.get())
                sendChunk();
        } else {
            if (rowFormat.get())
                pushData(data);
            else {
                byte[] decoded = decoder.encodeData(data);
                pushData(decoded);
            }
        }
    }

    public synchronized void sendPacket(NSDictionary packet) {
        if (D) Logs.v(TAG, "sendPacket()_______ packet" + packet);
        if (!packet.isNull()){
            byte[] packet_data = packet.dataWithJSON();
            send(packet_data);
        }
    }

    /**
     * The transport's acknowledgement that the last chunk went out, which releases the next chunk.
     */
    public synchronized void sent() {
        Logs.i(TAG, " sent()________ isSockedOpened.get(): " + isSockedOpened.get() + " ,queueData.get(): " + queueData.get());
        if (isSockedOpened.get() && queueData.get()) {
            isSent.set(true);
            sendChunk();
        } else
            Logs.e(TAG,"Sent Callback is not trigered!!!!!!!!");
    }

    public synchronized  void open() {
        if (D) Logs.v(TAG, " #### open() ####");
        // Marked open before auth.start, so that handshake bytes sent from it pass the gate in
        // pushData.
        isSockedOpened.set(true);
        if (useAuthentication.get()) {
            auth.start();
        } else {
            // authentication is deactivated and socket is active
            if (D)
                Logs.v(TAG, " #### SIOSocket connected in open ####");
            for (SioSocketListener listener : listeners) {
                listener.sioSocketDidConnect(this);
            }
        }
    }

    public synchronized void close() {
        if (D) Logs.v(TAG, " #### close()____ SIOSocket disconnected ####");
        for (SioSocketListener listener : listeners) {
            listener.sioSocketDidDisconnect(this);
        }
        // Resetting isSent lets the first send after the next open go out at once instead of
        // waiting for a sent() that will not come.
        isSent.set(true);
        bufferSend.clear();
        isSockedOpened.set(false);
    }

    /**
     * Leaves the open flag as it is and only restarts the handshake when authentication is on.
     */
    public void reopen() {
        if (D) Logs.v(TAG, " #### SIOSocket reopen ####");
        if (useAuthentication.get()) {
            auth.start();
        }
    }

    /**
     * Silently drops the data when the socket is closed or no transport is set.
     */
    private synchronized void pushData(byte[] data) {
        if (D) Logs.v(TAG, "pushData()___");
        if(isSockedOpened.get() && controlInterface!=null)
            controlInterface.sendData(data);
    }

    private synchronized void sendChunk() {
        if (D) Logs.v(TAG, "sendChunk()___");
        // Takes the smaller of MTU and the queue length: with MTU 20 and 50 queued bytes, 20 are
        // taken, then 20, then 10.
        int bytesToCopy = Math.min(MTU.get(), bufferSend.size());
        if (MTU.get() == 0)
            bytesToCopy = bufferSend.size();
        if (bytesToCopy > 0) {
            byte[] chunk = Bytes.toArray(bufferSend.subList(0, bytesToCopy));
            // Clearing the subList view removes the copied bytes from the front of bufferSend
            // itself.
            bufferSend.subList(0, bytesToCopy).clear();
            pushData(chunk);
            isSent.set(false);
        }
    }

}
