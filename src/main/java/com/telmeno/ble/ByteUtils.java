/*
 * Converts between Java shorts or ints and byte arrays through ByteBuffer, and reverses arrays in
 * place to switch a value's byte order.
 */
package com.telmeno.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Byte-order helpers for BLE advertisement data. Conversions without an order in their name are
 * big-endian.
 */
public class ByteUtils {

    /**
     * Reads the first two bytes, high byte first: {0x01, 0x02} gives 258; extra bytes are ignored,
     * and fewer than two throw BufferUnderflowException.
     */
    public static short bytesToShort(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getShort();
    }

    public static int bytesToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    public static byte[] shortToBytes(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] toLittleEndian(short value) {
        // The same 258 comes out as {0x02, 0x01}.
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    /**
     * Reverses the array in place.
     */
    public static void reverse(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    public static void reverseBytes(byte[] bytes) {
        reverse(bytes);
    }
}
