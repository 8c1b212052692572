/*
 * Converts authentication handshake bytes to and from the dictionary form that SioSocket carries,
 * where the bytes travel as an uppercase hexadecimal string under the key "v". One constructor
 * decodes an incoming packet's "v" text into bytes. The other encodes outgoing bytes as hex and
 * builds a fresh dictionary with "h" set to "B" beside it. Either way, getData and getPacket
 * expose both forms of the same content.
 */
package ro.fentara.forddashcam.models.drivers.sio_socket;

import java.nio.charset.StandardCharsets;

import ro.fentara.forddashcam.utils.json.NSDictionary;

public class SioAuthenticationPacket {

    private byte[] data;
    private NSDictionary packet;
    private final String digits = "0123456789ABCDEF";

    public SioAuthenticationPacket(NSDictionary p) {
        data = dataFromHexStringWithoutSpaces(p.objectForKey("v"));
        packet = p;
    }

    /**
     * A null or empty array encodes to null, so the "v" entry then holds null rather than an empty
     * string.
     */
    public SioAuthenticationPacket(byte[] d) {
        data = d;

        String dataInHex = hexadecimalStringWithoutSpaces(d, false);
        NSDictionary packet = new NSDictionary();
        packet.setValue("B", "h");
        packet.setValue(dataInHex, "v");

        this.packet = packet;
    }

    public NSDictionary getPacket() {
        return packet;
    }

    public byte[] getData() {
        return data;
    }

    private String hexadecimalStringWithoutSpaces(byte[] data, boolean formatWithSpace) {
        if (data == null) {
            return null;
        }
        if (data.length <= 0) {
            return null;
        }

        String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8",
                "9", "A", "B", "C", "D", "E", "F"};
        StringBuffer hexData = new StringBuffer(data.length * 2);
        int i = 0;
        while (i < data.length) {
            // The byte cast sign-extends, so for 0xA5 the unsigned shift yields 0xFA as a byte;
            // masking with 15 on the next line leaves 0xA, giving "A", and the low nibble gives
            // "5".
            byte u = (byte) ((byte) (data[i] & 240) >>> 4);
            byte l = (byte) (data[i] & 15);
            hexData.append(digits[(byte) (u & 15)]);
            hexData.append(digits[l]);
            i++;

            if (formatWithSpace) {
                if (i % 4 == 0) {
                    hexData.append(" ");
                }
            }
        }
        return new String(hexData);
    }

    private byte[] encodeUTF8(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] dataFromHexStringWithoutSpaces(String sMessage) {
        int len = sMessage.length();
        byte[] bMessage = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of characters forms one byte, high digit first: "FF" gives 255, stored as
            // -1. An odd length makes charAt run past the end and throw.
            bMessage[i / 2] = (byte) ((Character.digit(sMessage.charAt(i), 16) << 4) + Character.digit(sMessage.charAt(i + 1), 16));
        }
        return bMessage;
    }
}
