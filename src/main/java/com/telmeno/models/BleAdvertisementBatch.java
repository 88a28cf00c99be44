/*
 * Collects BleAdvertisement entries and encodes them into a length-prefixed binary frame. It can
 * also rebuild a batch from a fixed-width stream of device id, channel index and RSSI. serialize
 * first calls computeSize, which walks the entries under the same presence tests serialize uses
 * when writing. The two must change together, or the size header and the mismatch warning go out
 * of step. Each entry is written as an 8-byte id, a field count, a mandatory RSSI field, and then
 * optional type/length/value fields. addEntry is the one path that grows the list and records the
 * last device id.
 */
package com.telmeno.models;

import com.telmeno.helpers.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class BleAdvertisementBatch extends ScanPayload {

    private int serializedSize = 0;
    /**
     * Device id of the most recently added entry, or 0 until one is added.
     */
    private long lastDeviceId = 0;
    private Vector<BleAdvertisement> entries;

    public BleAdvertisementBatch() {
        this.entries = new Vector<BleAdvertisement>();
    }

    /**
     * Reads 18-byte records: an 8-byte device id, 6 bytes of channel index and 4 bytes of RSSI.
     * All other BleAdvertisement fields keep their defaults.
     */
    public BleAdvertisementBatch(byte[] data) {
        entries = new Vector<BleAdvertisement>();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // The loop bound is the initial byte count, so it can run past the last whole record.
            // The next readByte then throws EOFException, the empty catch ends parsing, and
            // records already added are kept; for 36 bytes, two records are added.
            int cnt = bais.available();
            for (int i = 0; i < cnt; i++ ) {
                BleAdvertisement record = new BleAdvertisement();
                byte[] deviceIdBytes = new byte[] {0,0,0,0,0,0,0,0};
                for (int j = 0; j < deviceIdBytes.length; j++) {
                    deviceIdBytes[j] = dis.readByte();
                }
                // little-endian 64-bit device identifier
                long deviceId =    (deviceIdBytes[0]  & 0xffL)         +
                                 ((deviceIdBytes[1] & 0xffL) << 8)  +
                                 ((deviceIdBytes[2] & 0xffL) << 16) +
                                 ((deviceIdBytes[3] & 0xffL) << 24) +
                                 ((deviceIdBytes[4] & 0xffL) << 32) +
                                 ((deviceIdBytes[5] & 0xffL) << 40) +
                                 ((deviceIdBytes[6] & 0xffL) << 48) +
                                 ((deviceIdBytes[7] & 0xffL) << 56);

                byte[] channelIndexBytes = new byte[] {0,0,0,0,0,0};
                for (int j = 0; j < channelIndexBytes.length; j++) {
                    channelIndexBytes[j] = dis.readByte();
                }
                // Only bytes 2 to 5 feed the value, big-endian with byte 5 lowest, so
                // {_,_,0,0,0,37} gives 37. Bytes 0 and 1 are read and dropped.
                int channelIndex = (channelIndexBytes[5] & 0xff) +
                                 ((channelIndexBytes[4] & 0xff) << 8) +
                                 ((channelIndexBytes[3] & 0xff) << 16) +
                                 ((channelIndexBytes[2] & 0xff) << 24);

                byte[] rssiBytes = new byte[] {0,0,0,0};
                for (int j = 0; j < rssiBytes.length; j++) {
                    rssiBytes[j] = dis.readByte();
                }
                // Little-endian 32-bit RSSI, so the bytes {0xB0,0xFF,0xFF,0xFF} give -80.
                int rssi =  (rssiBytes[0] & 0xff)        +
                          ((rssiBytes[1] & 0xff) << 8)  +
                          ((rssiBytes[2] & 0xff) << 16)  +
                          ((rssiBytes[3] & 0xff) << 24);
                record.deviceId = deviceId;
                record.rssi = rssi;
                record.channelIndex = channelIndex;
                addEntry(record);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Appends the entry and remembers its id; serializedSize is incremented here as an entry
     * count.
     */
    public void addEntry(BleAdvertisement advData) {
        entries.add(advData);
        serializedSize ++;
        lastDeviceId = advData.deviceId;
    }

    /**
     * Example: one entry with an RSSI and deviceName "ab" needs 4 header bytes, 14 fixed entry
     * bytes and 1+2+2 for the name, 23 bytes in all.
     */
    public int computeSize() {
        int size = 0;
        size += 2; // batch size header
        size += 2; // count header
        for(BleAdvertisement entry : entries) {
            size += 8;
            size += 1;//flags
            size += 1;// rssi field type
            size += 2;// rssi length
            size += 2;// rssi
            // Names are written as UTF-8, so their lengths are UTF-8 byte counts.
            if (entry.deviceName != null && !entry.deviceName.equalsIgnoreCase("")){
                size += 1;
                size += 2;// header length
                size += entry.deviceName.getBytes(StandardCharsets.UTF_8).length;
            }
            if (entry.localName != null && !entry.localName.equalsIgnoreCase("")){
                size += 1;
                size += 2;// header length
                size += entry.localName.getBytes(StandardCharsets.UTF_8).length;
            }
            if (entry.serviceUuids != null) {
                size += 1;
                size += 2;// header length
                size += entry.serviceUuids.length;
            }
            if (entry.uuids16 != null) {
                size += 1;
                size += 2;// header length
                size += entry.uuids16.length;
            }
            // A txPowerLevel of 0 counts as absent, here and in serialize.
            if (entry.txPowerLevel != 0) {
                size += 1;
                size += 2;// header length
                size += 1;
            }
            if (entry.manufacturerData != null) {
                size += 1;
                size += 2;// header length
                size += entry.manufacturerData.length;
            }
            if (entry.serviceData != null) {
                size += 1;
                size += 2;// header length
                size += entry.serviceData.length;
            }
        }
        return size;
    }

    public byte[] serialize() {
        int calculatedSize = computeSize();
        ByteArrayOutputStream encoded = new ByteArrayOutputStream(calculatedSize);
        DataOutputStream dos = new DataOutputStream(encoded);
        try {
            // writeShort keeps only the low 16 bits of both the size and the count.
            dos.writeShort(calculatedSize);
            dos.writeShort(this.getEntryCount());
            for(BleAdvertisement entry : entries) {
                dos.writeLong(entry.deviceId);// device identifier
                // flags is a count of the fields that follow: 1 for RSSI plus one per optional
                // field present, for example 2 for an entry with an RSSI and a device name.
                int flags = 1;//rssi flag will by default included
                if (entry.deviceName != null && !entry.deviceName.equalsIgnoreCase("")) {
                    flags++;
                } // DEVICE_NAME
                if (entry.localName != null && !entry.localName.equalsIgnoreCase("")) {
                    flags++;
                } //FIELD_NAME
                if (entry.serviceUuids != null) flags++; //FIELD_SERVICE_UID
                if (entry.uuids16 != null) flags++; //FIELD_SERVICE_UID_16 bit
                if (entry.txPowerLevel != 0) flags++; //FIELD_TX_POWER
                if (entry.serviceData != null) flags++;//FIELD_SERVICE_DATA
                if (entry.manufacturerData != null) flags++;//FIELD_MANUFACTURER_INFO
                dos.writeByte((byte) flags);
                dos.writeByte((char) 1); // RSSI
                dos.writeShort(2); // RSSI_Length
                // RSSI is sent as its absolute value, so -70 goes out as 70.
                dos.writeShort( Math.abs(entry.rssi));//RSSI_value
                // add other fields after rssi
                if (entry.deviceName != null && !entry.deviceName.equalsIgnoreCase("")) {
                    dos.writeByte((char) 0x09); // DEVICE_NAME
                    dos.writeShort(entry.deviceName.getBytes(StandardCharsets.UTF_8).length); // DEVICE_NAME_Length
                    dos.write(entry.deviceName.getBytes(StandardCharsets.UTF_8)); // DEVICE_NAME_value
                }
                if (entry.localName != null && !entry.localName.equalsIgnoreCase("")) {
                    dos.writeByte((char) 0x02); // FIELD_NAME
                    dos.writeShort(entry.localName.getBytes(StandardCharsets.UTF_8).length); // FIELD_NAME_Length
                    dos.write(entry.localName.getBytes(StandardCharsets.UTF_8)); // FIELD_NAME_value
                }
                if (entry.serviceUuids != null) {
                    dos.writeByte((char) 0x03); // FIELD_SERVICE_UUID
                    dos.writeShort(entry.serviceUuids.length); // FIELD_SERVICE_UUID_Length
                    dos.write(entry.serviceUuids); // FIELD_SERVICE_UUID_value
                }
                if (entry.uuids16 != null) {
                    dos.writeByte((char) 0x18); // FIELD_SERVICE_UUID_16BIT
                    dos.writeShort(entry.uuids16.length); // FIELD_SERVICE_UUID_16BIT_Length
                    dos.write(entry.uuids16); // FIELD_SERVICE_UUID_16BIT_value
                }
                if (entry.txPowerLevel != 0) {
                    dos.writeByte((char) 0x04); // FIELD_TX_POWER
                    dos.writeShort(1); // FIELD_TX_POWER_Length
                    dos.writeByte((byte) entry.txPowerLevel); // FIELD_TX_POWER_Value
                }
                if (entry.manufacturerData != null) {
                    dos.writeByte((char) 0x05); // FIELD_MANUFACTURER_INFO
                    dos.writeShort(entry.manufacturerData.length); // FIELD_MANUFACTURER_INFO_Length
                    dos.write(entry.manufacturerData); // FIELD_MANUFACTURER_INFO_value
                }
                if (entry.serviceData != null) {
                    dos.writeByte((char) 0x06); // FIELD_SERVICE_DATA
                    dos.writeShort(entry.serviceData.length); // FIELD_SERVICE_DATA_Length
                    dos.write(entry.serviceData); // FIELD_SERVICE_DATA_value
                }
            }
            // A mismatch with computeSize is only logged, and the bytes are still returned.
            if (dos.size() != calculatedSize) {
                Log.alwaysWarn(this.getClass().getName() , " We only send " + dos.size() + "/" + calculatedSize + " bytes, something's wrong!");
            }
            dos.flush();
            dos.close();
            // After a successful write, serializedSize holds the byte count rather than the entry
            // count.
            serializedSize = calculatedSize;
        } catch (IOException e) {
            // Any write failure returns null instead of a partial frame.
            return null;
        }

        return encoded.toByteArray();

    }

    public int getEntryCount() {
        return entries == null ? 0 : entries.size();
    }

    public long getLastDeviceId() {
        return lastDeviceId;
    }
}
