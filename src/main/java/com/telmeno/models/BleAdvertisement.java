/*
 * Holds one BLE sighting. The four-argument constructor stores the raw scan record and immediately
 * parses it into typed fields. The no-arg constructor leaves every field at its default so a
 * caller can fill them in directly. Parsing looks up records in the AdvertisementSet by numeric
 * type and copies only those found. Any exception stops parsing but keeps the fields already set.
 */
package com.telmeno.models;

import android.util.Log;

import com.telmeno.advertisement.AdvertisementData;
import com.telmeno.advertisement.AdvertisementParser;
import com.telmeno.advertisement.AdvertisementSet;

public class BleAdvertisement {
    public double distance = 0;
    public long deviceId = 0;
    public String deviceName = "";
    public byte[] scanRecord = null;
    public int rssi = 0;
    public String localName;
    public byte[] serviceUuids = null;
    public byte[] uuids16 = null;
    public byte[] serviceData = null;
    public byte[] manufacturerData = null;
    public int txPowerLevel = 0;
    public int channelIndex = 0;
    public boolean hasFlag;
    public int retryCount = 0;

    /**
     * Only this constructor sets localName to an empty string. The parsing constructor leaves it
     * null when no name record is present.
     */
    public BleAdvertisement(){
        localName = "";
    }

    public BleAdvertisement(long deviceId, String deviceName, byte[] scanRecord, int rssi) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.parseScanRecord();
    }


    private void parseScanRecord() {
        try {
            AdvertisementSet advData = AdvertisementParser.parse(scanRecord);

            // complete local name, else shortened local name
            AdvertisementData localNameData = (AdvertisementData) advData.get(9);
            if (localNameData == null) {
                localNameData = (AdvertisementData) advData.get(8);
            }
            if (localNameData != null)
                this.localName = new String(localNameData.getData());
            AdvertisementData txPowerData = (AdvertisementData) advData.get(10);
            if (txPowerData != null) {
                // The first data byte is kept signed, so 0xF4 becomes -12. An empty data array
                // throws here and is caught below.
                byte txPower = txPowerData.getData()[0];
                this.txPowerLevel = txPower;
            }

            AdvertisementData manufacturerData = (AdvertisementData) advData.get(255);
            if (manufacturerData != null) {
                this.manufacturerData = manufacturerData.getData();
            }

            AdvertisementData service128Uuids = (AdvertisementData) advData.get(7);
            if (service128Uuids != null) {
                this.serviceUuids = service128Uuids.getData();
            }
            AdvertisementData service16Uuids = (AdvertisementData) advData.get(3);
            if (service16Uuids != null) {
                this.uuids16 = service16Uuids.getData();
            }


            AdvertisementData serviceData = (AdvertisementData) advData.get(22);
            if (serviceData != null) {
                this.serviceData = serviceData.getData();
            }
        } catch (Exception e) {
            // Any failure is only logged, and every field after the failing step stays at its
            // default.
            Log.w("parseBleDataFromScanRecord:", e.toString());
        }

    }

}
