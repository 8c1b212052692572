/*
 * Tests the byte framing on the dashcam link. In the stream each frame starts with $ and ends with
 * #, and inside a frame &$, &# and && stand for a literal $, # and &. The decoder keeps state
 * between decodeData calls, because one frame can span several chunks and one chunk can hold the
 * end of one frame and the start of the next. The second test checks that SioSocket splits an
 * encoded packet into MTU-sized chunks and hands over each next chunk only after sent()
 * acknowledges the previous one.
 */
package ro.fentara.forddashcam.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ro.fentara.forddashcam.models.drivers.dashcam_decoder.DashcamDecoder;
import ro.fentara.forddashcam.models.drivers.dashcam_decoder.DashcamDecoderDelegate;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocket;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocketControlInterface;
import ro.fentara.forddashcam.utils.json.NSDictionary;

/** The link's framing: frames across and within indications, escapes, and chunked sending. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    @Test
    public void framesStraddlingAndSharingChunksDecodeWithTheirEscapedBytes() {
        final List<String> values = new ArrayList<>();
        // Records each decoded packet as h=v, or "error" on failure, so a failed decode changes
        // the count.
        DashcamDecoder decoder = new DashcamDecoder(new DashcamDecoderDelegate() {
            @Override
            public void decodePacket(NSDictionary packet) {
                values.add(packet.objectForKey("h") + "=" + packet.objectForKey("v"));
            }

            @Override
            public void failToDecode(Exception e) {
                values.add("error");
            }
        });
        String stream = "$" + "{\"h\":\"p\",\"v\":\"a&$b&#c&&d\"}" + "#$" + "{\"h\":\"s\",\"v\":\"1\"}" + "#";
        // the second chunk ends on an escape, the third holds the end of one frame and the start
        // of the next
        String[] chunks = {"${\"h\":\"p\",\"v\"", ":\"a&$b&", "#c&&d\"}#${\"h\":", "\"s\",\"v\":\"1\"}#"};
        // Guards that the chunks join into exactly the stream, so the split is the one described
        // above.
        assertEquals(stream, String.join("", chunks));
        for (String chunk : chunks) {
            // Each chunk is fed on its own; the decoder has to carry a partial frame and a pending
            // escape into the next call.
            decoder.decodeData(chunk.getBytes(StandardCharsets.UTF_8));
        }
        // Two frames and no error entry.
        assertEquals(2, values.size());
        // Escapes removed: &$ gives $, &# gives #, && gives &.
        assertEquals("p=a$b#c&d", values.get(0));
        assertEquals("s=1", values.get(1));
    }

    @Test
    public void aPacketGoesOutInChunksOfTheMtuEachAfterTheLastWasAcknowledged() {
        final List<byte[]> chunks = new ArrayList<>();
        SioSocket socket = new SioSocket(new SioSocketControlInterface() {
            @Override
            public void sendData(byte[] data) {
                chunks.add(data);
            }

            @Override
            public void connectRequest() {
            }

            @Override
            public void disconnectRequest() {
            }
        });
        socket.setMTU(20);
        socket.open();
        NSDictionary packet = new NSDictionary();
        packet.setValue("P", "h");
        packet.setValue("s", "o");
        packet.setValue("ambaPref.wifi.PASSWORD", "p");
        // The # in this value has to be escaped when framed, so the expected bytes come from
        // encodeData rather than from the raw JSON.
        packet.setValue("pass#word", "v");
        socket.sendPacket(packet);

        // Encodes the same JSON with a decoder that has no delegate, giving the bytes the socket
        // should have sent.
        byte[] framed = new DashcamDecoder(null).encodeData(packet.dataWithJSON());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // One pass per chunk: with 45 framed bytes, i runs 0, 1, 2 and the chunks are 20, 20 and 5
        // bytes long.
        for (int i = 0; i * 20 < framed.length; i++) {
            // Only i + 1 chunks exist before the i-th acknowledgement, which shows the socket
            // waits for sent().
            assertEquals(i + 1, chunks.size());
            byte[] chunk = chunks.get(i);
            assertEquals(Math.min(20, framed.length - i * 20), chunk.length);
            sent.write(chunk, 0, chunk.length);
            // Acknowledges this chunk, which releases the next one.
            socket.sent();
        }
        // Ceiling division: 45 bytes give (45 + 19) / 20 = 3 chunks, and nothing more is sent
        // after the last acknowledgement.
        assertEquals((framed.length + 19) / 20, chunks.size());
        assertArrayEquals(framed, sent.toByteArray());
    }
}
