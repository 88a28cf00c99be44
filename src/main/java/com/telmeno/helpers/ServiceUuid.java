/*
 * Represents a Bluetooth service UUID and, when it is built on the Bluetooth base UUID, its short
 * 16- or 32-bit alias. The constructor derives the alias once into shortValue, with -1 meaning
 * none. The size, byte and string methods all branch on that value.
 */
package com.telmeno.helpers;

import android.os.ParcelUuid;

import com.telmeno.ble.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class ServiceUuid {
  ParcelUuid uuid;
  Long shortValue;

  public ServiceUuid(ParcelUuid uuid) {
    this.uuid = uuid;
    shortValue = extractShortValue(uuid);
  }

  /**
   * Writes the most significant half first, in ByteBuffer's default big-endian order, giving 16
   * bytes.
   */
  static public byte[] uuidToBytes(ParcelUuid uuid) {
    ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
    bb.putLong(uuid.getUuid().getMostSignificantBits());
    bb.putLong(uuid.getUuid().getLeastSignificantBits());
    return bb.array();
  }

  static public ParcelUuid bytesToUuid(byte[] bytes) {
    UUID uuid;
    if (bytes == null) {
      return null;
    }
    switch(bytes.length) {
      case 2:
        // Two bytes become the first group, zero-padded to eight uppercase hex digits and followed
        // by the base UUID tail.
        return ParcelUuid.fromString(String.format("0000%04X", ByteUtils.bytesToShort(bytes)) + "-0000-1000-8000-00805f9b34fb");
      case 4:
        return ParcelUuid.fromString(String.format("%04x", ByteUtils.bytesToInt(bytes)) + "-0000-1000-8000-00805f9b34fb");
      case 16:
      default:
        // full 128-bit UUID from its most and least significant halves
        long msb = ByteBuffer.wrap(bytes).getLong();
        long lsb = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 8, 16)).getLong();
        uuid = new UUID(msb, lsb);
        return  new ParcelUuid(uuid);
    }
  }

  // Returns the leading 32 bits of a UUID built on the Bluetooth base UUID, or -1 otherwise
  private static Long extractShortValue(ParcelUuid uuid) {
    Long partialUuid = -1L;
    // Compares everything after the first eight characters; e.g.
    // 00001234-0000-1000-8000-00805f9b34fb parses to 4660, while
    // 12345678-0000-1000-8000-00805f9b34fb gives 305419896.
    if (uuid.toString().substring(8).equalsIgnoreCase("-0000-1000-8000-00805f9b34fb")) {
      partialUuid = Long.parseLong(uuid.toString().substring(0, 8), 16);
    }
    return partialUuid;
  }

  public boolean isAlias() {
    return shortValue != -1;
  }

  public boolean is16Bit() {
    // Aliases below 65536 are 16-bit: 4660 qualifies, while 305419896 does not and counts as
    // 32-bit.
    return isAlias() && shortValue < Math.pow(2, 16);
  }

  public boolean is32Bit() {
    return isAlias() && !is16Bit();
  }

  public int getSize() {
    if (is16Bit()) {
      return 2;
    } else if ( is32Bit()) {
      return 4;
    } else {
      return 16; // full 128-bit
    }
  }

  public byte[] getBytes() {
    byte[] bytes ;
    if (is16Bit()) {
      bytes = ByteUtils.shortToBytes(shortValue.shortValue());
    } else if(is32Bit()) {
      bytes = ByteUtils.intToBytes(shortValue.intValue());
    } else {
      bytes = uuidToBytes(uuid);
    }
    // Whichever of the three branches produced the bytes, they pass through ByteUtils.reverse
    // before being returned.
    ByteUtils.reverse(bytes);
    return bytes;
  }

  @Override
  public String toString() {
    if (!isAlias()) {
      return uuid.toString();
    } else  if (is16Bit()){
      // Formatted to at least four lowercase hex digits, e.g. 4660 gives "1234"; 32-bit aliases
      // use eight.
      return String.format("%04x", shortValue);
    } else {
      return String.format("%08x", shortValue);
    }
  }
}
