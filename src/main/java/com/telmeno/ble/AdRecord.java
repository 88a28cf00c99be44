package com.telmeno.ble;

/**
 * One AD structure of a BLE advertisement: its type and its data, without the length and type
 * bytes.
 */
public class AdRecord {
    private final int type;
    private final byte[] data;

    public AdRecord(int type, byte[] data) {
        this.type = type;
        // Held as given, not copied.
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        // Data only, so one less than the AD length byte.
        return data.length;
    }

    /**
     * Size in bytes of the UUIDs that a record of the given type carries: 16-bit lists and
     * service data (2, 3, 0x16), 32-bit (4, 5, 0x20), 128-bit (6, 7, 0x21).
     */
    public static int getUuidLength(int type) {
        switch (type) {
            case 2:
            case 3:
            case 0x16:
                return 2;
            case 4:
            case 5:
            case 0x20:
                return 4;
            case 6:
            case 7:
            case 0x21:
                return 16;
            default:
                // 0 for types that carry no UUIDs.
                return 0;
        }
    }
}
