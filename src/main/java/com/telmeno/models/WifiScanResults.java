/*
 * Collects Wi-Fi scan results as access point entries, keeps at most one entry per BSSID, and
 * orders them by BSSID in a TreeSet. It turns frequencies into channel numbers and capability
 * strings into a three-way security code. The whole set can be written as a binary record or
 * passed through a Parcel. The CREATOR and readFromParcel read the parcel fields back in the same
 * order that writeToParcel writes them.
 */
package com.telmeno.models;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class WifiScanResults extends BinaryPayload implements Parcelable {
    private long scanTime;
    private long lastUpdate;
    private TreeSet<ApEntry> entries = new TreeSet<>();
    private final static int classId = WifiScanResults.class.hashCode();
    public final static Creator<WifiScanResults> CREATOR = new Creator<WifiScanResults>() {
        @Override
        public WifiScanResults createFromParcel(Parcel source) {
            return new WifiScanResults(source);
        }

        @Override
        public WifiScanResults[] newArray(int size) {
            return new WifiScanResults[size];
        }
    };

    public WifiScanResults() {
        resetFields();
    }
    public WifiScanResults(Parcel source) {
        this();
        readFromParcel(source);
    }

    private void resetFields() {
        scanTime = 0;
        lastUpdate = 0;
        entries.clear();
    }

    /**
     * Maps a frequency in MHz to a channel number by range. For example, 2437 gives round(0.2*30)
     * = 6, 2484 gives 14, 5200 gives 36+4*1 = 40, 5745 gives 745/5 = 149, and anything above 5805
     * gives 0.
     */
    static public int channelFromFrequency(int frequency) {

        if (frequency <= 2412) {
            return 1;
        }
        if(frequency <= 2474) {
            return Math.round(0.2f*(frequency-2407));
        }
        if(frequency <= 2484) {
           return 14;
        }
        if(frequency <= 5180) {
           return 36;
        }
        if(frequency <= 5320) {
            return 36 + 4*((frequency-5180)/20);
        }
        if(frequency <= 5500) {
            return 100;
        }
        if(frequency <= 5805) {
            return (frequency-5000)/5;
        }
        return 0;
    }

    /**
     * Equality, hash and ordering all use bssid alone, so two entries with the same BSSID count as
     * the same entry in the TreeSet. This is an inner class, so each entry needs an enclosing
     * WifiScanResults instance.
     */
    public class ApEntry implements Comparable<ApEntry>{

        public int channel;
        public String ssid;
        public String bssid;
        public int rssi;
        public int security; //0 open, 1 secured, 2 unknown
        public ApEntry() {
            resetFields();
        }

        public ApEntry(ScanResult result) {
            resetFields();
            updateFrom(result);
        }

        private void resetFields() {
            channel = 0;
            ssid = "";
            bssid = "";
            rssi = 0;
            security = 2; //unknown
        }

        public void updateFrom(ScanResult result) {
            if(result!=null) {
                channel = channelFromFrequency(result.frequency);
                ssid = result.SSID;
                // Expects at least 12 characters to remain after the colons are stripped. The
                // substring call throws if fewer remain.
                bssid = result.BSSID.replaceAll(":", "").substring(0,12);
                rssi = result.level;
                // Maps a null security type to 2 (unknown), "Open" to 0, and any WEP/WPA/WPA2
                // match to 1.
                security = (securityType(result) == null)?2:((securityType(result).contains("Open"))?0:1);

            }
        }

        @Override
        public int hashCode() {
            return bssid.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ApEntry && bssid.equals(((ApEntry) obj).bssid);
        }

        @Override
        public int compareTo(ApEntry wifiScan) {
            return bssid.compareTo(wifiScan.bssid);
        }
    }

    /**
     * Checks from the end of the array, so "WPA2" is tested before "WPA". For example,
     * "[WPA2-PSK-CCMP][ESS]" yields "WPA2" instead of "WPA". Capabilities that match none of the
     * modes yield "Open".
     */
    public static String securityType(ScanResult scanResult) {
        String capabilities = scanResult.capabilities;
        if (capabilities == null)
            return null;
        final String[] securityModes = { "WEP", "WPA", "WPA2" };
        for (int i = securityModes.length - 1; i >= 0; i--)
            if (capabilities.contains(securityModes[i]))
                return securityModes[i];
        return "Open";
    }

    /**
     * Adds to the entries already held without clearing them. TreeSet.add leaves an existing entry
     * in place, so a later result for an already-seen BSSID is dropped. A null list changes
     * neither the entries nor the timestamps.
     */
    public void addScanResults(List<ScanResult> aps, long lastScanTime, long now) {
        if(aps != null) {
            int i = 0;
            for (; i<aps.size(); i++) {
                entries.add(new ApEntry(aps.get(i)));
            }
            scanTime = lastScanTime;
            lastUpdate = now;
        }
    }

    public int size() {
        return entries.size();
    }

    public Iterator<ApEntry> iterator() {
        return entries.iterator();
    }

    /**
     * The record is an 8-byte lastUpdate and a 4-byte count, then 18+X bytes per entry. The
     * 51-per-entry figure only sizes the initial buffer, which grows if needed. scanTime is not
     * written here.
     */
    public byte[] toBytes() {
        int bytesNb = 12 + ((entries!=null)?(entries.size()*51):0);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bytesNb);
        DataOutputStream dout = new DataOutputStream(bos);
        try {
            dout.writeLong(lastUpdate); //8
            if(entries!=null) {
                dout.writeInt(entries.size()); //4
                for (ApEntry entry : entries) {
                    if (entry instanceof ApEntry) {
                        dout.writeBytes(entry.bssid);//12
                        if (entry.ssid.length() > 32) {
                            // Truncating here also shortens the entry's stored ssid.
                            entry.ssid = entry.ssid.substring(0, 32);
                        }
                        dout.writeShort((short) entry.ssid.length()); //2
                        dout.writeBytes(entry.ssid);  // X
                        // writeByte keeps only the low 8 bits. Every channel that
                        // channelFromFrequency returns, up to 161, fits when read back as an
                        // unsigned byte.
                        dout.writeByte(entry.channel);//1
                        dout.writeShort((short) Math.abs(entry.rssi)); //2
                        dout.writeByte(entry.security); //1
                    }
                }
            } else {
                dout.writeInt(0);
            }
            dout.flush();
            dout.close();
        } catch (IOException e) {
            return null;
        }
        return bos.toByteArray();
    }

    public void clear() {
        resetFields();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here (scanTime, lastUpdate, count, then ssid, bssid, rssi, channel and
     * security for each entry) must stay the same as in readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(scanTime);
        dest.writeLong(lastUpdate);
        dest.writeInt(size());
        for(ApEntry e: entries) {
            dest.writeString(e.ssid);
            dest.writeString(e.bssid);
            dest.writeInt(e.rssi);
            dest.writeInt(e.channel);
            dest.writeInt(e.security);
        }
    }

    /**
     * Entries are re-added to the TreeSet, so if the parcel holds two entries with the same BSSID,
     * only the first is kept.
     */
    private void readFromParcel(Parcel src) {
        entries.clear();
        this.scanTime = src.readLong();
        this.lastUpdate = src.readLong();
        int countAp = src.readInt();
        for(int i=0; i<countAp; i++) {
            ApEntry e = new ApEntry();
            e.ssid = src.readString();
            e.bssid = src.readString();
            e.rssi = src.readInt();
            e.channel = src.readInt();
            e.security = src.readInt();
            entries.add(e);
        }
    }


    }
