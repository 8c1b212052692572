package com.fo.ion.ble_library.drivers.ble.ble_utils;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * Reads a raw BLE advertisement (advertising data plus scan response): a run of AD structures,
 * each one length byte, then a type byte and length - 1 data bytes. A length of 0 ends the run,
 * as in the zero-padded records Android hands over.
 */
public class ScanRecordLollipop {

    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * Manufacturer data by 16-bit company ID, without the ID bytes.
     */
    private final SparseArray<byte[]> manufacturerSpecificData;

    private ScanRecordLollipop(SparseArray<byte[]> manufacturerSpecificData) {
        this.manufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * The bytes after the company ID in the manufacturer data advertised under that ID, or null
     * when there is none.
     */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerSpecificData.get(manufacturerId);
    }

    /**
     * Null when the record is null or malformed: a structure running past the end, or manufacturer
     * data too short to hold its company ID.
     */
    public static ScanRecordLollipop parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        int position = 0;
        while (position < scanRecord.length) {
            int length = scanRecord[position++] & 0xFF;
            if (length == 0) {
                break;
            }
            if (position + length > scanRecord.length) {
                return null;
            }
            int type = scanRecord[position] & 0xFF;
            if (type == DATA_TYPE_MANUFACTURER_SPECIFIC_DATA) {
                if (length < 3) {
                    return null;
                }
                // The company ID is the first two data bytes, little-endian.
                int manufacturerId = ((scanRecord[position + 2] & 0xFF) << 8) | (scanRecord[position + 1] & 0xFF);
                manufacturerData.put(manufacturerId,
                        Arrays.copyOfRange(scanRecord, position + 3, position + length));
            }
            position += length;
        }
        return new ScanRecordLollipop(manufacturerData);
    }
}
