/*
 * Static helpers for raw bytes: converting to and from hex and binary text, slicing, copying,
 * filling and comparing arrays, and encoding primitives in big-endian or little-endian order. The
 * bare converters read as many leading bytes as they need and throw on short input. The
 * Pointer-returning readers check the offset first and return a Pointer holding null when too few
 * bytes remain. One asset loader parses hex-text records by way of hexStringToBytes and subBytes.
 */
package ro.fentara.forddashcam.utils.byte_utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ro.fentara.forddashcam.models.drivers.ble.ble_util.Pointer;
import ro.fentara.forddashcam.utils.app_utils.Utils;

public final class Utils_Byte extends Utils {
    /**
     * Nibble-to-digit table: index 0..15 gives the uppercase hex character that bytesToHexString
     * emits.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Private so the class is never instantiated; every static helper is called through the class
     * name.
     */
    private Utils_Byte() {
    }

    /**
     * ORs the bit() value of each argument together; with no arguments the result is 0, and
     * repeating an enum changes nothing because OR is idempotent.
     */
    public static int toBits(BitwiseEnum... bE) {
        int i = 0b0;

        for (int j = 0; j < bE.length; j++) {
            i |= bE[j].bit();
        }
        return i;
    }

    /* Converting a String of Hex values to an Array of Bytes in Java */
    public static byte[] hexStringToBytes(String inString) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Consumes two characters per byte; an odd trailing character is dropped, so "0A1" gives
        // {0x0A}, and a non-hex pair throws NumberFormatException.
        for (int i = 0; i + 2 <= inString.length(); i = i + 2) {
            int b = Integer.parseInt(inString.substring(i, i + 2), 16);
            // Only the low 8 bits are kept, so a pair such as "FF" (255) becomes the byte -1.
            out.write(b);
        }

        return out.toByteArray();
    }

    /* Converting a Raw Byte Array into a Hex String */
    public static String bytesToHexString(byte[] inArray) {
        char[] hexChars = new char[inArray.length * 2];

        for (int j = 0; j < inArray.length; j++) {
            // Masking undoes sign extension: byte 0xA7 is -89, and & 0xff gives 167, whose high
            // nibble 10 and low nibble 7 produce "A7".
            int v = inArray[j] & 0xff;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0f];
        }

        return new String(hexChars);
    }

    /* Print Byte Array as Binary String */
    public static String bytesToBinaryString(byte[] inArray) {
        // A blockSize of -1 turns off the space separators in the overload below.
        return bytesToBinaryString(inArray, -1);
    }

    /* Print Byte Array as Binary String */
    public static String bytesToBinaryString(byte[] inArray, int blockSize) {
        if (inArray == null) return null;
        int count = 0;
        byte tmpByte;
        StringBuilder res = new StringBuilder();

        for (byte b : inArray) {
            tmpByte = b;

            // Emits two bits per pass, from the top pair down, with shifts of 6, 4, 2 and 0; the &
            // 0x03 mask discards the sign bits that >> copies in for negative bytes, so 0x5A
            // yields 01, 01, 10, 10.
            for (int i = 0; i < 4; i++) {
                switch ((tmpByte >> ((3 - i) * 2)) & (byte) 0x03) {
                    case 0x00:
                        res.append("00");
                        break;
                    case 0x01:
                        res.append("01");
                        break;
                    case 0x02:
                        res.append("10");
                        break;
                    case 0x03:
                        res.append("11");
                        break;
                }
            }

            count++;
            // A space follows every blockSize bytes, including after the last byte when the length
            // is a multiple of blockSize; any other blockSize of zero or below puts a space after
            // every byte.
            if (count >= blockSize && blockSize != -1) {
                res.append(' ');
                count = 0;
            }
        }

        return res.toString();
    }

    /* Parse Binary String into Byte Array */
    public static byte[] binaryStringToBytes(String inStr) throws Exception {


        ByteArrayOutputStream out = new ByteArrayOutputStream();
        char inChr;
        int buf = 0x00;
        int bitCount = 0;

        // Reads characters from right to left, so the least significant bit comes first;
        // whitespace anywhere is skipped and an empty string gives an empty array.
        for (int i = 0; i < inStr.length(); i++) {
            inChr = inStr.charAt(inStr.length() - 1 - i);

            if (inChr != '0' && inChr != '1') {
                if (Character.isWhitespace(inChr)) {
                    continue;
                } else {
                    throw new Exception("Illegal character " + inChr + " encountered while parsing binary string");
                }
            }

            buf = buf >>> 1; //unsigned right shift vs. shift right to be sure no 1-bits are shifted in instead of 0-bits!
            // '0' and '1' differ only in their lowest bit, so inChr & 1 is the bit value; it
            // enters at bit 7 and sinks to bit 0 after eight shifts, when the full byte is
            // written.
            buf = buf | ((inChr & 1) << 7);
            bitCount++;

            if (bitCount % 8 == 0) {
                out.write(buf);
            }
        }

        int restSpaces = bitCount % 8; //Calculate spare bits

        if (restSpaces > 0) {
            // Bits left over from the leftmost characters sit at the top of buf; shifting them
            // down keeps only those bits, since the earlier byte's bits fall off the bottom.
            out.write((buf) >>> (8 - restSpaces)); //...and write spare bits
        }

        // Revert bytes order
        byte[] bytes = out.toByteArray();
        byte tmp;
        // Bytes were collected least significant first, so reversing puts the leftmost characters
        // first: "1100000000" collects {0x00, 0x03} and returns {0x03, 0x00}.
        for (int j = 0; j < bytes.length / 2; j++) {
            tmp = bytes[j];
            bytes[j] = bytes[bytes.length - 1 - j];
            bytes[bytes.length - 1 - j] = tmp;
        }

        return bytes;
    }

    @Deprecated
    public static List<byte[]> fileToBinaryDataList(Context context, String fileName, int offset) {
        List<byte[]> bytesArray = new ArrayList<>();
        BufferedReader reader = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            byte[] record_bin, cur_bin;
            while ((line = reader.readLine()) != null) {
                record_bin = Utils_Byte.hexStringToBytes(line.substring(1));

                // Bytes 1 and 2 form a big-endian 16-bit address, masked so negative bytes add no
                // sign bits.
                long r_address = ((((long) record_bin[1]) << 8) & 0xFF00) + (((long) record_bin[2]) & 0xFF);
                long r_type = 0b0 & 0xFF;

                r_type |= (((long) record_bin[3]) & 0xFF);

                // Type-0 records whose address lies below offset are dropped; every other record
                // is kept.
                if (r_type == 0x00 && r_address < offset) continue;

                // The address is rebased and written back in place: 0x1234 with offset 0x1000
                // becomes 0x0234, stored as 0x02, 0x34.
                r_address -= offset;
                record_bin[1] = (byte) (((r_address & 0xFF00) >>> 8));
                record_bin[2] = (byte) (r_address & 0xFF);

                // The kept copy omits the record's final byte.
                cur_bin = subBytes(record_bin, 0, record_bin.length - 1);
                bytesArray.add(cur_bin);
            }
        } catch (IOException ex) {
            // A read failure returns null rather than a partial list; the finally block still
            // closes the reader.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Records are returned in reverse file order, last line first.
        Collections.reverse(bytesArray);
        return bytesArray;
    }

    /**
     * Copies the half-open range [start, end); end below start throws NegativeArraySizeException
     * and a range outside arr makes arraycopy throw.
     */
    public static byte[] subBytes(byte[] arr, int start, int end) {
        byte[] newarray = new byte[end - start];
        System.arraycopy(arr, start, newarray, 0, newarray.length);
        return newarray;
    }

    public static byte[] subBytes(byte[] arr, int start) {
        return subBytes(arr, start, arr.length);
    }

    /**
     * Copies count bytes forward with no bounds check, so an index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void memcpy(byte[] dest, byte[] src, int count, int destOffset, int srcOffset) {
        for (int i = 0; i < count; i++)
            dest[i + destOffset] = src[i + srcOffset];
    }


    public static void memcpy(byte[] dest, byte[] src, int count) {
        memcpy(dest, src, count, 0, 0);
    }

    public static void memset(byte[] dest, byte value, int count) {
        for (int i = 0; i < count; i++)
            dest[i] = value;
    }

    /**
     * Returns without writing when start is negative or end exceeds the array; start >= end writes
     * nothing.
     */
    public static void memset(byte[] dest, byte value, int start, int end) {
        if (start < 0 || dest.length < end) return;
        for (int i = start; i < end; i++)
            dest[i] = value;
    }


    /**
     * Compares only the first count bytes; a count of zero returns true.
     */
    public static boolean memcmp(byte[] arr1, byte[] arr2, int count) {
        for (int i = 0; i < count; i++)
            if (arr1[i] != arr2[i])
                return false;
        return true;
    }

    @Deprecated
    public static int getIntValue(byte[] values) {


        byte[] buf = new byte[4];
        memcpy(buf, values, values.length);

        ByteBuffer wrapped;

        wrapped = ByteBuffer.wrap(buf);
        return Integer.reverseBytes(wrapped.getInt());
    }


    /**
     * Swaps ends toward the middle in place; with an odd length the centre byte stays put.
     */
    public static void reverseBytes(byte[] data) {
        byte tmp;
        for (int i = 0; i < data.length / 2; i++) {
            tmp = data[i];
            data[i] = data[data.length - 1 - i];
            data[data.length - 1 - i] = tmp;
        }
    }


    /*******************************************************************************************************************
     * Short
     ******************************************************************************************************************/
    public static byte[] shortToBytes(short shortValue) {
        // Big-endian: the last index takes the low byte first, so 0x1234 gives {0x12, 0x34}.
        byte[] shortBytesBuf = new byte[2];
        for (short i = (short) (shortBytesBuf.length - 1); i >= 0; i--) {
            shortBytesBuf[i] = (byte) (shortValue & 0xFF);
            shortValue >>= 8;
        }

        return shortBytesBuf;
    }

    public static short bytesToShort(byte[] bytes) {
        short shortValue = 0b0;
        // Reads up to the first two bytes big-endian; one byte gives its unsigned value, an empty
        // array gives 0, and {0xFF, 0xFE} gives -2.
        for (short i = 0; i < Math.min(2, bytes.length); i++) {
            shortValue <<= 8;
            shortValue |= bytes[i] & 0xFF;
        }
        return shortValue;
    }

    public static Pointer<Short> bytesToShort(byte[] bytes, int offset) {
        // Needs two bytes from offset: a 5-byte array gives a value at offset 3 and a null Pointer
        // at offset 4.
        if (offset < 0 || bytes.length - offset < 2) return new Pointer<>(null);
        byte[] shortBytes = subBytes(bytes, offset, offset + 2);
        return new Pointer<>(bytesToShort(shortBytes));
    }

    public static Pointer<Boolean> byteToBool(byte[] bytes, int offset) {
        if (offset < 0 || offset >= bytes.length) return new Pointer<>(null);
        // Any nonzero byte counts as true.
        return new Pointer<>(bytes[offset] != 0b0);
    }

    /*******************************************************************************************************************
     * Int
     ******************************************************************************************************************/
    public static byte[] intToBytes(int intValue) {
        byte[] intBytesBuf = new byte[4];
        for (int i = intBytesBuf.length - 1; i >= 0; i--) {
            intBytesBuf[i] = (byte) (intValue & 0xFF);
            intValue >>= 8;
        }

        return intBytesBuf;
    }

    public static int bytesToInt(byte[] bytes) {
        int intValue = 0b0;
        // Bytes are right-aligned when fewer than four are given: {0x01, 0x02} gives 258, unlike
        // getIntValue's 513.
        for (int i = 0; i < Math.min(4, bytes.length); i++) {
            intValue <<= 8;
            intValue |= bytes[i] & 0xFF;
        }

        return intValue;
    }

    public static Pointer<Integer> bytesToInt(byte[] bytes, int offset) {
        if (offset < 0 || bytes.length - offset < 4) return new Pointer<>(null);
        byte[] _4bytes = subBytes(bytes, offset, offset + 4);
        return new Pointer<>(bytesToInt(_4bytes));
    }

    /*******************************************************************************************************************
     * Long
     ******************************************************************************************************************/
    public static byte[] longToBytes(long longValue) {
        byte[] longBytesBuf = new byte[8];
        for (int i = longBytesBuf.length - 1; i >= 0; i--) {
            longBytesBuf[i] = (byte) (longValue & 0xFF);
            longValue >>= 8;
        }

        return longBytesBuf;
    }

    public static long bytesToLong(byte[] bytes) {
        long longValue = 0b0;
        // Reads up to eight leading bytes big-endian; any bytes past the eighth are ignored.
        for (int i = 0; i < Math.min(8, bytes.length); i++) {
            longValue <<= 8;
            longValue |= bytes[i] & 0xFF;
        }

        return longValue;
    }

    public static Pointer<Long> bytesToLong(byte[] bytes, int offset) {
        if (offset < 0 || bytes.length - offset < 8) return new Pointer<>(null);
        byte[] _8bytes = subBytes(bytes, offset, offset + 8);
        return new Pointer<>(bytesToLong(_8bytes));
    }

    /*******************************************************************************************************************
     * Float
     ******************************************************************************************************************/
    public static byte[] floatToBytes(float floatValue) {
        // Stores the IEEE 754 bits big-endian: 1.0f has bits 0x3F800000 and gives {0x3F, 0x80,
        // 0x00, 0x00}.
        return intToBytes(Float.floatToIntBits(floatValue));
    }

    public static float bytesToFloat(byte[] bytes) {
        return Float.intBitsToFloat(bytesToInt(bytes));
    }

    public static Pointer<Float> bytesToFloat(byte[] bytes, int offset) {
        if (offset < 0 || bytes.length - offset < 4) return new Pointer<>(null);
        byte[] _4bytes = subBytes(bytes, offset, offset + 4);
        return new Pointer<>(bytesToFloat(_4bytes));
    }

    /*******************************************************************************************************************
     * Double
     ******************************************************************************************************************/
    public static byte[] doubleToBytes(double doubleValue) {
        // Stores the IEEE 754 bits in 8 big-endian bytes: 1.0 gives 0x3FF0000000000000.
        return longToBytes(Double.doubleToLongBits(doubleValue));
    }

    public static double bytesToDouble(byte[] bytes) {
        return Double.longBitsToDouble(bytesToLong(bytes));
    }

    public static Pointer<Double> bytesToDouble(byte[] bytes, int offset) {
        if (offset < 0 || bytes.length - offset < 8) return new Pointer<>(null);
        byte[] _8bytes = subBytes(bytes, offset, offset + 8);
        return new Pointer<>(bytesToDouble(_8bytes));
    }

    private static byte[] intToByte(int myInteger) {
        // ByteBuffer defaults to big-endian, so this yields the same bytes as intToBytes.
        return ByteBuffer.allocate(4).putInt(myInteger).array();
    }

    /**
     * Accepts exactly 4 or 2 big-endian bytes and returns 0 for any other length; bytes[0] needs
     * no mask because shifting by 24 pushes its sign bits out of the int.
     */
    public int byteArrayToInt(byte[] bytes) {
        final int size = bytes.length;
        int value = 0;
        if (size == 4) {
            value = value | (bytes[0] << 24);
            value = value | ((bytes[1] & 0xFF) << 16);
            value = value | ((bytes[2] & 0xFF) << 8);
            value = value | (bytes[3] & 0xFF);
        } else if (size == 2) {
            value = value | ((bytes[0] & 0xFF) << 8);
            value = value | (bytes[1] & 0xFF);
        } else {
            value = 0;
        }
        return value;
    }

    /**
     * Little-endian read of the first four bytes: {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
     */
    public static int byteArrayToLeInt(byte[] b) {
        int value = 0;

        value += (b[3] << 24);
        value += ((b[2] & 0xFF) << 16);
        value += ((b[1] & 0xFF) << 8);
        value += (b[0] & 0xFF);

        return value;
    }

    /**
     * ByteBuffer.getInt reads the first four bytes in little-endian order and throws
     * BufferUnderflowException when fewer remain.
     */
    public static int byteArrayToLeInt1(byte[] b) {
        final ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        return bb.getInt();
    }

    public static byte[] leIntToByteArray1(int i) {
        final ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(i);
        return bb.array();
    }

    public static long byteArrayToLeLong1(byte[] b) {
        final ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // The mask reads the 32 bits as unsigned: {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295 rather
        // than -1.
        return bb.getInt() & 0xffffffffL;
    }

    public static long byteArrayToBeLong1(byte[] b) {
        final ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.BIG_ENDIAN);

        // Needs at least eight bytes, read big-endian as a signed long.
        return bb.getLong();
    }

    public static long byteArrayToLeLong(byte[] b) {
        long value = 0;

            // The sum is built in int, so b[3] = 0x80 gives -2147483648; the mask on return turns
            // that into 2147483648.
            value += (b[3] << 24);
            value += ((b[2] & 0xFF) << 16);
            value += ((b[1] & 0xFF) << 8);
            value += (b[0] & 0xFF);


        return value & 0xffffffffL;
    }

/**
 * Widens b[3] to long before shifting, so the result is unsigned with no mask; the lower terms
 * never exceed 0x00FFFFFF and stay positive in int.
 */
public static long byteArrayToLeLong11(byte[] b) {
    long value = 0;

    value += ((long)(b[3] & 0xFF)) << 24;
    value += (b[2] & 0xFF) << 16;
    value += (b[1] & 0xFF) << 8;
    value += b[0] & 0xFF;


    return value;
}

    public static long byteArrayToLeLong12(byte[] a) {
        // Each mask strips the sign extension of a shifted negative byte: a[1] = 0x80 gives
        // 0xFFFF8000, and & 0xFFFF leaves 0x8000.
        return  ((long)(0xFF & a[0]))|((long)(0xFFFF & (a[1] << 8)))|((long)(0xFFFFFF & (a[2] << 16)))|(0xFFFFFFFFL & (a[3] << 24));
    }

    /**
     * Little-endian, assembled in int and then zero-extended, matching byteArrayToLeLong.
     */
    public static long getUInt32(byte[] b) {
        int intBits = (b[0] & 0xFF) << 0 |
                (b[1] & 0xFF) << 8 |
                (b[2] & 0xFF) << 16|
                (b[3] & 0xFF) << 24
                ;
        return  intBits & 0xFFFFFFFFL;
    }

        public static final long unsignedIntToLong(byte[] b)
    {
        // Big-endian unsigned read: {0x12, 0x34, 0x56, 0x78} gives 0x12345678 and {0xFF, 0, 0, 0}
        // gives 4278190080.
        long l = 0x0000000000000000L | (b[0] & 0xFF);
        l <<= 8; l |= (b[1] & 0xFF);
        l <<= 8; l |= (b[2] & 0xFF);
        l <<= 8; l |= (b[3] & 0xFF);
        return l;
    }

    /**
     * Same masking as byteArrayToLeLong12, with the byte order reversed to big-endian.
     */
    public static long byteArrayToBeLong12(byte[] a) {
        return ((long)(0xFF & a[3]))|((long)(0xFFFF & (a[2] << 8)))|((long)(0xFFFFFF & (a[1] << 16)))|(0xFFFFFFFFL & (a[0] << 24));
    }

    /**
     * b[0] is unmasked in int arithmetic, so the result is the signed 32-bit value: {0x80, 0, 0,
     * 0} gives -2147483648.
     */
    public static long byteArrayToBeLong(byte[] b) {
        long value = 0;

        value += (b[0] << 24);
        value += ((b[1] & 0xFF) << 16);
        value += ((b[2] & 0xFF) << 8);
        value += (b[3] & 0xFF);

        return value;
    }

/**
 * Unsigned big-endian: widening b[0] before the shift keeps {0x80, 0, 0, 0} at 2147483648.
 */
public static long byteArrayToBeLong11(byte[] b) {
    long value = 0;

    value += ((long) (b[0] & 0xFF)) << 24;
    value += ((b[1] & 0xFF) << 16);
    value += ((b[2] & 0xFF) << 8);
    value += (b[3] & 0xFF);

    return value;
}

    /**
     * Writes all eight bytes of x in little-endian order.
     */
    public static byte[] leLongToByteArray1(long x) {
        final ByteBuffer bb = ByteBuffer.allocate(Long.SIZE / 8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(x);
        return bb.array();
    }

    /**
     * Encodes true as 1 and false as 0; byteToBool reads any nonzero byte as true.
     */
    public static byte boolToByte(boolean b) {
        byte byteRepresentationOfThis;
        if (b)
            byteRepresentationOfThis = 1;
        else
            byteRepresentationOfThis = 0;
        return byteRepresentationOfThis;
    }

    public static boolean byteToBool(byte b) {
        return b != 0;
    }

    /**
     * Little-endian by shifts; each cast keeps the low 8 bits, so 0x12345678 gives {0x78, 0x56,
     * 0x34, 0x12}, the same as leIntToByteArray1.
     */
    public static byte[] leIntToByteArray(int a) {
        final byte[] ret = new byte[4];
        ret[3] = (byte) (a >> 24);
        ret[2] = (byte) (a >> 16);
        ret[1] = (byte) (a >> 8);
        ret[0] = (byte) (a >> 0);


        return ret;
    }

    /**
     * Unsigned byte to short ℤ/(256)ℤ -> ℤ/(65536)ℤ mod 256
     */
    public static short unsignedByte(byte b) {
        // The byte 0xFF (-1) gives 255 and 0x80 gives 128.
        return (short) (b & 0xFF);
    }

}
