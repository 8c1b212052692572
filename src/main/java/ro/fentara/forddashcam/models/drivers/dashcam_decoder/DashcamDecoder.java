/*
 * Frames JSON packets for a byte stream and rebuilds them from it. encodeData wraps a payload in
 * '$' and '#' and puts '&' before any of those three bytes inside it. decodeData feeds each
 * received byte to a three-state machine that undoes this escaping into dataBuffer. On '#', the
 * buffer is read as UTF-8 JSON and handed to the delegate, and framing errors or a frame left open
 * too long go to failToDecode. dataBuffer, decoderState and the timeout persist between calls, so
 * one frame may span many decodeData calls.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_decoder;

import com.google.common.primitives.Bytes;

import java.util.ArrayList;

import ro.fentara.forddashcam.utils.data_util.String_uil;
import ro.fentara.forddashcam.utils.json.NSDictionary;
import ro.fentara.forddashcam.utils.time_util.Timeout;

public class DashcamDecoder {

    /**
     * Milliseconds a frame may stay open after its '$' before the decoder resets.
     */
    public static final int PARSER_TIMEOUT = 3000; //ms

    private static final boolean D = false;
    private static final String TAG = "DashcamDecoder";

    private static final char SOF_BYTE = '$';
    private static final char EOF_BYTE = '#';
    private static final char DLE_BYTE = '&';

    private Timeout timeout = null;
    private ArrayList<Byte> dataBuffer = new ArrayList<>(100);
    private DashcamDecoderDelegate delegate;
    private STATE decoderState;

    /**
     * CONSTRUCTOR
     */
    public DashcamDecoder(DashcamDecoderDelegate delegate) {
        decoderState = STATE.STATE_WAIT_FOR_SOF;
        this.delegate = delegate;
        // On expiry the partial frame is dropped and the parser waits for a new '$', so a lost '#'
        // cannot block later frames.
        this.timeout = new Timeout() {
            @Override
            public void timeoutExpired() {
                timeout.stop();
                dataBuffer.clear();
                decoderState = STATE.STATE_WAIT_FOR_SOF;
                notifyError("ParserError - Timeout expired");
            }
        };

    }
    /*###########################################################################
    ############   PUBLIC  METHODS    ############################################
    ###########################################################################*/

    public void decodeData(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps the signed byte to 0..255, e.g. byte -1 becomes 255, before
            // comparing it with the marker chars.
            decodeByte(bytes[i] & 0xFF);
        }
    }


    /**
     * Example: input {'a','#','b'} gives {'$','a','&','#','b','#'}, which is the input length plus
     * two, plus one for each escaped byte.
     */
    public byte[] encodeData(byte[] inputBuffer) {

        ArrayList<Byte> outBuffer = new ArrayList<Byte>(inputBuffer.length);
        outBuffer.add((byte) SOF_BYTE);

        for (int i = 0; i < inputBuffer.length; i++) {
            if ((inputBuffer[i] == EOF_BYTE) || (inputBuffer[i] == SOF_BYTE) || (inputBuffer[i] == DLE_BYTE)) {
                //Insert DLE byte before
                outBuffer.add((byte) 0x26);
                outBuffer.add(inputBuffer[i]);

            } else {
                outBuffer.add(inputBuffer[i]);
            }
        }
        outBuffer.add((byte) EOF_BYTE);
        return Bytes.toArray(outBuffer);
    }


    /*###########################################################################
    ############   PRIVATE  METHODS    #########################################
    ###########################################################################*/

    private void decodeByte(int value) {
        switch (decoderState) {
            case STATE_WAIT_FOR_SOF:
                stateWaitStartOfFrame(value);
                break;

            case STATE_WAIT_FOR_DATA:
                stateWaitData(value);
                break;

            case STATE_WAIT_FOR_DATA_AFTER_DLE:
                stateWaitDataAfterDLE(value);
                break;
        }
    }

    private void stateWaitStartOfFrame(int value) {
        //SOF received?
        if (value == SOF_BYTE) {
            decoderState = STATE.STATE_WAIT_FOR_DATA;
            // The timeout is not restarted for each byte, so the whole frame must end within
            // PARSER_TIMEOUT of its '$'.
            timeout.start(PARSER_TIMEOUT);
        }
    }

    private void stateWaitData(int value) {
        //EOF ?
        if (value == EOF_BYTE) {
            timeout.stop();
            // Bytes.toArray copies the buffer, so clearing it afterwards leaves the passed array
            // intact.
            notifyPacketComplete(Bytes.toArray(dataBuffer));
            decoderState = STATE.STATE_WAIT_FOR_SOF;
            dataBuffer.clear();

        } else {
            switch (value) {
                // A bare '$' inside a frame discards the bytes so far and starts a new frame with
                // a fresh timeout; e.g. "$ab$cd#" reports one error, then delivers "cd".
                case SOF_BYTE://illegal
                    timeout.stop();
                    timeout.start(PARSER_TIMEOUT);
                    dataBuffer.clear();
                    notifyError("Invalid sequence(SOF)");
                    break;

                case DLE_BYTE:
                    decoderState = STATE.STATE_WAIT_FOR_DATA_AFTER_DLE;
                    break;

                default://data
                    dataBuffer.add((byte) value);
                    break;
            }
        }
    }

    /**
     * Only the three marker bytes may follow '&', and each is stored as data, e.g. "&#" adds '#'
     * without ending the frame.
     */
    private void stateWaitDataAfterDLE(int value) {

        switch (value) {
            case EOF_BYTE:
            case SOF_BYTE:
            case DLE_BYTE:
                dataBuffer.add((byte) value);
                decoderState = STATE.STATE_WAIT_FOR_DATA;
                break;

            // Any other byte after '&' drops the frame and returns to waiting for '$'.
            default://illegal
                timeout.stop();
                dataBuffer.clear();
                notifyError("Invalid sequence(DLE)");
                decoderState = STATE.STATE_WAIT_FOR_SOF;
                break;
        }
    }

    private void notifyError(String msg) {
        Exception exception = new Exception(msg);
        if (delegate != null) {
            delegate.failToDecode(exception);
        }
    }

    private void notifyPacketComplete(byte[] data) {
        String jsonString = String_uil.decodeUTF8(data);
        jsonString = jsonString.replace("\t", "");
        jsonString = jsonString.replace("\0", "");
        NSDictionary dic = new NSDictionary(jsonString);
        // Tabs and NULs were stripped before parsing; if the dictionary reports isNull, its
        // getError is the failure, and with no delegate the result is dropped.
        if (dic.isNull()) {
            if (delegate != null) {
                delegate.failToDecode(dic.getError());
            }
        } else {
            if (delegate != null) {
                delegate.decodePacket(dic);
            }
        }
    }


    enum STATE {
        STATE_WAIT_FOR_SOF,
        STATE_WAIT_FOR_DATA,
        STATE_WAIT_FOR_DATA_AFTER_DLE
    }




}
