/*
 * Serializes a batch of Bluetooth scan records into one length-prefixed binary packet. Records are
 * appended with addRecord. computeSize predicts the byte count from the same presence rules that
 * toByteArray uses when writing. toByteArray writes a header of total size and record count, then
 * each record as a timestamp, a field count and tagged, length-prefixed fields. It then compares
 * the stream size with the prediction and logs a mismatch, so a change to any field layout has to
 * be made in both methods.
 */
package com.telmeno.models;

import android.os.ParcelUuid;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.ServiceUuid;
import com.telmeno.ble.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class BeaconPacket extends BinaryPayload {
    /**
     * Incremented on each addRecord call; getRecordCount reports the list size instead, and
     * toByteArray stores the packet byte size here.
     */
    private int recordCount;
    /**
     * Timestamp of the most recently added record, not of the earliest one.
     */
    private long timestamp;
    private Vector<BleScanData> records;

    // maps a service UUID size in bytes to the matching service data field type
    public static int toUuidType(int serviceUuidSize){
        // Sizes 4 and 16 get their own type codes; 2 and any other size, including 0, fall back to
        // 0x06, so an unexpected size never fails here.
        switch (serviceUuidSize){
            case 4:
                return 0x0E;
            case 16:
                return 0x0F;
            case 2:
            default:
                return 0x06;

        }
    }

    public BeaconPacket() {
        reset();
    }

    /**
     * Replaces the list with a new empty one and zeroes both counters; the constructor relies on
     * this to initialise every field.
     */
    public void reset() {
        this.recordCount = 0;
        this.timestamp = 0;
        records = new Vector<>();
    }

    public void addRecord(BleScanData rec){
        records.add(rec);
        recordCount++;
        timestamp = rec.timestamp;
    }


    /**
     * Follows toByteArray's write order: 4 header bytes, then 14 fixed bytes per record (8
     * timestamp, 1 field count, and the 5-byte RSSI field), plus 3 tag and length bytes on top of
     * the value for each optional field. A record with only RSSI and the device name "abc" adds 14
     * + 1 + 2 + 3 = 20, so a one-record packet is 24 bytes.
     */
    public int computeSize() {
        int size = 4;
        for (BleScanData rec : records) {
            size += 8 + 1 + 1 + 2 + 2;

            // An empty device name is not written, so it is not counted.
            if (rec.deviceName != null && !rec.deviceName.equalsIgnoreCase(""))
                size += 1 + 2 + rec.deviceName.length();

            // Counted in UTF-8 bytes, as it is written, so a multibyte character adds more than
            // one.
            if (rec.localName != null && !rec.localName.equalsIgnoreCase(""))
                size += 1 + 2 + rec.localName.getBytes(StandardCharsets.UTF_8).length;

            if (rec.serviceUuids != null){
                for ( ParcelUuid uuid : rec.serviceUuids){
                    ServiceUuid serviceUuid = new ServiceUuid(uuid);
                    int uuidlen = serviceUuid.getSize();
                    if ( uuidlen > 0 )
                        size += 1 + 2 + uuidlen;
                }
            }

            // A transmit power of exactly 0 is treated as absent, both here and when writing.
            if ( rec.txPowerLevel != 0){
                size += 1 + 2 + 1;
            }


            if ( rec.manufacturerData != null){
                for ( int i = 0; i<rec.manufacturerData.size(); i++){
                    byte [] val = rec.manufacturerData.valueAt(i);

                    // Each manufacturer entry counts 2 bytes for its key ahead of the value,
                    // matching the key bytes toByteArray writes before the data.
                    size += 1 + 2 + 2 + val.length;
                }
            }

            if ( rec.serviceData != null && rec.serviceData.keySet() != null){
                for ( ParcelUuid uuid : rec.serviceData.keySet()){
                    ServiceUuid serviceUuid = new ServiceUuid(uuid);
                    int uuidlen = serviceUuid.getSize();
                    byte [] val = rec.serviceData.get(uuid);

                    // The length covers both the UUID bytes and the value; the tag byte comes from
                    // toUuidType at write time.
                    size += 1+2+
                            uuidlen + val.length;
                }
            }
        }
        return size;
    }

    /**
     * Returns null if the stream throws IOException; otherwise returns the written bytes, even
     * when the size check below finds a mismatch.
     */
    public byte[] toByteArray() {
        int size = computeSize();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // DataOutputStream keeps only the low 16 bits of each short, so the size and count
            // headers are exact only below 65536.
            dos.writeShort(size);
            dos.writeShort(getRecordCount());

            for (BleScanData bleData : records) {
                dos.writeLong(bleData.timestamp);

                // Starts at 1 for the RSSI field that every record carries. Each optional list
                // adds one per entry, so a reader knows how many tagged fields follow.
                int fieldCount = 1;
                if (bleData.deviceName != null && !bleData.deviceName.equalsIgnoreCase(""))
                    fieldCount++;
                if (bleData.localName != null && !bleData.localName.equalsIgnoreCase(""))
                    fieldCount++;
                if (bleData.serviceUuids != null)
                    fieldCount += bleData.serviceUuids.size();
                if ( bleData.txPowerLevel != 0)
                    fieldCount += 1;
                if ( bleData.serviceData != null)
                    fieldCount += bleData.serviceData.size();
                if ( bleData.manufacturerData != null)
                    fieldCount += bleData.manufacturerData.size();

                dos.writeByte(fieldCount);

                dos.writeByte(1);
                dos.writeShort(2);
                // Written without its sign, so -70 dBm goes out as 70.
                dos.writeShort(Math.abs(bleData.rssi));

                if (bleData.deviceName != null && !bleData.deviceName.equalsIgnoreCase("")) {
                    dos.writeByte(9);
                    // writeBytes emits only the low byte of each char, so the char count equals
                    // the bytes written, as computeSize assumes.
                    dos.writeShort(bleData.deviceName.length());
                    dos.writeBytes(bleData.deviceName);
                }

                if (bleData.localName != null && !bleData.localName.equalsIgnoreCase("")) {
                    dos.writeByte(2);
                    // UTF-8, the advertised encoding, so no character loses its high byte.
                    byte[] localName = bleData.localName.getBytes(StandardCharsets.UTF_8);
                    dos.writeShort(localName.length);
                    dos.write(localName);
                }

                if (bleData.serviceUuids != null) {
                    for (ParcelUuid uuid : bleData.serviceUuids) {
                        ServiceUuid serviceUuid = new ServiceUuid(uuid);
                        int serviceUuidSize = serviceUuid.getSize();

                        dos.writeByte(3);
                        dos.writeShort(serviceUuidSize);
                        dos.write(serviceUuid.getBytes());
                    }
                }

                if (bleData.txPowerLevel != 0){
                    dos.writeByte(4);
                    dos.writeShort(1);
                    // Transmit power goes out as one signed byte.
                    dos.writeByte((byte)bleData.txPowerLevel);
                }
                for ( int i = 0; bleData.manufacturerData != null && i<bleData.manufacturerData.size(); i++){
                    int type = bleData.manufacturerData.keyAt(i);
                    // The key is converted to bytes and then reversed before it is written ahead
                    // of the value; the length field counts both parts.
                    byte[] uuid = ByteUtils.toLittleEndian((short)type);
                    byte [] data = bleData.manufacturerData.valueAt(i);

                    ByteUtils.reverseBytes(uuid);


                    dos.writeByte(5);
                    dos.writeShort(uuid.length + data.length );
                    dos.write(uuid);
                    dos.write(data);
                }
                if ( bleData.serviceData != null && bleData.serviceData.keySet() != null){
                    for ( ParcelUuid uuid : bleData.serviceData.keySet()){
                        ServiceUuid serviceUuid = new ServiceUuid(uuid);
                        int sizeUuidInBytes = serviceUuid.getSize();
                        int dataLength = bleData.serviceData.get(uuid).length;

                        // The tag encodes the UUID size, so a reader can split the UUID from the
                        // data inside the combined length written next.
                        dos.writeByte(toUuidType(sizeUuidInBytes));
                        dos.writeShort(sizeUuidInBytes + dataLength);
                        dos.write(serviceUuid.getBytes());

                        dos.write(bleData.serviceData.get(uuid));
                    }
                }
            }
            // A mismatch means computeSize and this writer disagree on presence or length rules;
            // the header still carries the predicted size.
            if ( dos.size() != size )
                Log.alwaysWarn( getClass().getName() , " We only send " + dos.size() + "/" + size + " bytes, something's wrong!");
            dos.flush();
            dos.close();
        }catch (IOException e){
            return null;
        }

        this.recordCount = size;
        return baos.toByteArray();
    }

    /**
     * Counts the list itself, so the result does not depend on the recordCount field.
     */
    public int getRecordCount() {
        return records == null ? 0 : records.size();
    }

    public long getTimestamp() {
        return timestamp;
    }
}
