/*
 * Holds four advertisement bytes and their little-endian value as an unsigned 32-bit number.
 * Either constructor fills the fields only when given at least four entries; otherwise each byte
 * field and data stay -1 and byte_data stays a fresh four-zero array.
 */
package com.fo.ion.ble_library.drivers.ble;

import android.util.SparseArray;

public class ManufacturerData {
    private long data = -1;
    private byte[] byte_data = new byte[4];
    private byte lsb = -1;
    private byte mid0 = -1;
    private byte mid1 = -1;
    private byte msb = -1;

    public ManufacturerData(byte[] byte_data) {
        if (byte_data == null) return;
        if (byte_data.length < 4) return;
        // Keeps the caller's array itself, so later writes to it show through getByte_data, while
        // data is computed once here.
        this.byte_data = byte_data;
        lsb = byte_data[0];
        mid0 = byte_data[1];
        mid1 = byte_data[2];
        msb = byte_data[3];
        this.data = byteArrayToLeLong(this.byte_data);
    }

    /**
     *  Takes the first four keys of the array as the data bytes.
     * */
    public ManufacturerData(SparseArray<byte[]> sparseArray) {
        if (sparseArray == null) return;
        if (sparseArray.size() < 4) return;
        for (int i = 0; i < 4; i++) {
            // The cast keeps only the low eight bits of each key; the values stored under the keys
            // are never read.
            byte_data[i] = (byte) sparseArray.keyAt(i);
        }
        lsb = (byte) sparseArray.keyAt(0);
        mid0 = (byte) sparseArray.keyAt(1);
        mid1 = (byte) sparseArray.keyAt(2);
        msb = (byte) sparseArray.keyAt(3);
        this.data = byteArrayToLeLong(this.byte_data);
    }

    /**
     * Needs at least four elements. The loop starts from b[3] with its sign and ends with a mask
     * to 32 bits, so results lie in 0..4294967295: {0x01,0x02,0x03,0x84} gives 0x84030201 =
     * 2214789633.
     */
    public long byteArrayToLeLong(byte[] b) {
        final int start = 0;
        long result = b[start + 3];
        result = (result << 8) | (b[start + 2] & 0xFF);
        result = (result << 8) | (b[start + 1] & 0xFF);
        result = (result << 8) | (b[start + 0] & 0xFF);
        result = result & 0x0FFFFFFFFL;
        return result;
    }

    public byte[] getByte_data() {
        return byte_data;
    }

    public byte getLsb() {
        return lsb;
    }

    public byte getMid0() {
        return mid0;
    }

    public byte getMid1() {
        return mid1;
    }

    public byte getMsb() {
        return msb;
    }

    public long getData() {
        return data;
    }
}
