/*
 * Holds one BLE advertisement sighting. The four-argument constructor parses the raw advertising
 * payload with AdParser into a local name, TX power, manufacturer data keyed by company id,
 * service UUIDs, and service data keyed by UUID. Records are picked by their advertising type
 * number. The no-argument constructor only sets empty defaults.
 */
package com.telmeno.models;

import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import com.telmeno.ble.AdParser;
import com.telmeno.ble.AdRecord;
import com.telmeno.ble.AdRecordList;
import com.telmeno.ble.ByteUtils;
import com.telmeno.helpers.ServiceUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleScanData {
    public long timestamp;
    public String deviceName;
    public byte[] rawData;
    public int rssi;
    public String localName;
    public SparseArray<byte[]> manufacturerData;
    public Map<ParcelUuid, byte[]> serviceData;
    public List<ParcelUuid> serviceUuids;
    public int txPowerLevel;

    public BleScanData() {
        timestamp = 0;
        deviceName = "";
        rawData = null;
        rssi = 0;
        localName = "";
        manufacturerData = new SparseArray<>();
        serviceData = new HashMap<>();
        serviceUuids = new ArrayList<>();
        txPowerLevel = 0;
    }

    /**
     * In this constructor localName is not preset, so it stays null when no name record exists,
     * and txPowerLevel stays 0 without a TX power record.
     */
    public BleScanData(long timestamp, String deviceName, byte[] rawData, int rssi) {
        this.timestamp = timestamp;
        this.deviceName = deviceName;
        this.rawData = rawData;
        this.rssi = rssi;

        manufacturerData = new SparseArray<>();
        serviceData = new HashMap<>();
        serviceUuids = new ArrayList<>();

        parseBleData(rawData);
    }

    private void parseBleData(byte[] data) {
        try {
            // parse data
            AdRecordList parsedData = AdParser.parse(data);

            // get local name (complete, else shortened)
            AdRecord name = AdParser.findRecord(parsedData, 9);
            if (name != null) {
                // new String uses the platform default charset for the name bytes.
                this.localName = new String(name.getData());
            } else {
                name = AdParser.findRecord(parsedData, 8);
                if (name != null) {
                    this.localName = new String(name.getData());
                }
            }

            // get tx power
            name = AdParser.findRecord(parsedData, 10);
            if (name != null) {
                // The byte is kept signed, so 0xF4 gives -12.
                txPowerLevel = name.getData()[0];
            }

            // get manufacturer specific data
            AdRecordList dataList = new AdRecordList();
            dataList.addAll(AdParser.findRecords(parsedData, 255));

            for (AdRecord manufacturerData : dataList) {
                byte[] manufacturerIds = manufacturerData.getData().clone();
                // Records without two id bytes are skipped; a record of exactly two bytes stores
                // an empty payload.
                if (manufacturerIds.length <= 1) continue;
                // little-endian company identifier
                int manufacturerId = (manufacturerIds[0] & 0xFF) + ((manufacturerIds[1] & 0xFF) << 8);
                // For example, bytes 4C 00 give id 76. If two records share an id,
                // SparseArray.append replaces the first payload with the later one.
                this.manufacturerData.append(manufacturerId, Arrays.copyOfRange(manufacturerIds, 2, manufacturerIds.length));
            }

            // get service uuids (16, 32 and 128 bit lists)
            dataList = new AdRecordList();
            // Types 3 and 2 are the complete and incomplete 16-bit lists, 5 and 4 the 32-bit
            // lists, and 7 and 6 the 128-bit lists. This add order sets the order of serviceUuids.
            dataList.addAll(AdParser.findRecords(parsedData, 3));
            dataList.addAll(AdParser.findRecords(parsedData, 2));
            dataList.addAll(AdParser.findRecords(parsedData, 5));
            dataList.addAll(AdParser.findRecords(parsedData, 4));
            dataList.addAll(AdParser.findRecords(parsedData, 7));
            dataList.addAll(AdParser.findRecords(parsedData, 6));
            for (AdRecord serviceUuid : dataList) {
                // A list record holds one UUID after the other.
                int uuidLength = AdRecord.getUuidLength(serviceUuid.getType());
                // Trailing bytes too few for a whole UUID are dropped. For example, with a
                // two-byte length, five data bytes give two UUIDs.
                for (int offset = 0; offset + uuidLength <= serviceUuid.getData().length; offset += uuidLength) {
                    byte[] uuid = Arrays.copyOfRange(serviceUuid.getData(), offset, offset + uuidLength);
                    // Advertised UUID bytes are little-endian and are reversed in place before
                    // conversion.
                    ByteUtils.reverse(uuid);
                    this.serviceUuids.add(ServiceUuid.bytesToUuid(uuid));
                }
            }

            // get service data (16, 32 and 128 bit uuids)
            dataList = new AdRecordList();
            // Types 22, 32 and 33 are service data led by a 16-, 32- or 128-bit UUID.
            dataList.addAll(AdParser.findRecords(parsedData, 22));
            dataList.addAll(AdParser.findRecords(parsedData, 32));
            dataList.addAll(AdParser.findRecords(parsedData, 33));
            for (AdRecord serviceUuid : dataList) {
                // A record no longer than its UUID size carries no payload and is skipped.
                if (serviceUuid.getLength() > AdRecord.getUuidLength(serviceUuid.getType())) {
                    byte[] uuid = Arrays.copyOfRange(serviceUuid.getData(), 0, AdRecord.getUuidLength(serviceUuid.getType()));
                    ByteUtils.reverse(uuid);

                    // A repeated UUID replaces the earlier payload in the map.
                    this.serviceData.put(ServiceUuid.bytesToUuid(uuid), Arrays.copyOfRange(serviceUuid.getData(), AdRecord.getUuidLength(serviceUuid.getType()), serviceUuid.getData().length));
                }
            }
        } catch (Exception e) {
            // Any exception ends parsing, but the fields already filled are kept.
            Log.w("parseBleDataFromArray:", e.toString());
        }
    }


}
