package com.telmeno.ble;

import java.util.Arrays;

/**
 * Splits a BLE advertisement into its AD structures (length byte, type byte, data).
 */
public class AdParser {

    /**
     * Stops at the first zero length or at a structure that runs past the end of the data.
     */
    public static AdRecordList parse(byte[] data) {
        AdRecordList records = new AdRecordList();
        int i = 0;
        // Null data gives an empty list.
        while (data != null && i < data.length) {
            int length = data[i] & 0xFF;
            // The structure spans i to i + length; stopping once that reaches data.length keeps
            // every copy in bounds.
            if (length == 0 || i + length >= data.length) {
                break;
            }
            int type = data[i + 1] & 0xFF;
            // E.g. {2, 0x01, 0x06}: type 0x01, data {0x06}. A length of 1 gives empty data.
            records.add(new AdRecord(type, Arrays.copyOfRange(data, i + 2, i + 1 + length)));
            i += length + 1;
        }
        return records;
    }

    /**
     * The first record of the given type, or null.
     */
    public static AdRecord findRecord(AdRecordList records, int type) {
        for (AdRecord record : records) {
            if (record.getType() == type) {
                return record;
            }
        }
        return null;
    }

    public static AdRecordList findRecords(AdRecordList records, int type) {
        AdRecordList found = new AdRecordList();
        for (AdRecord record : records) {
            if (record.getType() == type) {
                found.add(record);
            }
        }
        return found;
    }
}
