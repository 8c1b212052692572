package com.fo.ion.ble_library.utils;

public class ByteUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Uppercase hex with no separators, e.g. {0x0A, (byte) 0xFF} gives "0AFF". Null gives null.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[v >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Unsigned little-endian value of any length up to 8 bytes: {0x01, 0x00} gives 1 and
     * {0x01, 0x02, 0x03, 0x04} gives 0x04030201. Bytes past the eighth are ignored.
     */
    public static long byteArrayToLeLong(byte[] bytes) {
        long value = 0;
        for (int i = Math.min(8, bytes.length) - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
