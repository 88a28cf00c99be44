/*
 * Records one Wi-Fi scan snapshot. Scan results become Entry objects held in a TreeSet ordered by
 * BSSID, so each access point appears once however many results report it. The snapshot can be
 * encoded to a compact byte array or passed between components as a Parcelable, and the two
 * formats carry different fields. Static helpers map a frequency in MHz to a channel number and
 * classify a result's capabilities string as WEP, WPA, WPA2 or Open.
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

public class WifiMeasurement extends ScanPayload implements Parcelable
{
    final static int classHash = WifiMeasurement.class.hashCode();
    private long timestamp;
    private long referenceTime;
    private String label;
    /**
     * Ordering and equality use only bssid. The TreeSet keeps the first entry added for a BSSID
     * and drops later ones.
     */
    private TreeSet<Entry> entries = new TreeSet<>();

    public WifiMeasurement()
    {
        reset();
    }

    public WifiMeasurement(Parcel parcel)
    {
        this();
        readFromParcel(parcel);
    }

    private void reset()
    {
        this.timestamp = 0;
        this.referenceTime = 0;
        this.entries.clear();
        this.label = "";
    }

    /**
     * Results accumulate across calls. The timestamps are overwritten only when a non-null list is
     * passed.
     */
    public void addScanResults(List<ScanResult> scanResults, long timestamp, long referenceTime)
    {
        if (scanResults != null)
        {
            for (int i = 0; i < scanResults.size(); i++)
            {
                entries.add(new Entry(scanResults.get(i)));
            }
            this.timestamp = timestamp;
            this.referenceTime = referenceTime;
        }
    }


    public int getCount()
    {
        return entries.size();
    }

    public Iterator<Entry> getEntryIterator() {
        return entries.iterator();
    }

    /**
     * Layout: 8-byte referenceTime and 4-byte count, then per entry the BSSID, a 2-byte SSID
     * length, the SSID, a 1-byte channel, a 2-byte absolute RSSI and a 1-byte security type. The
     * timestamp is not written.
     */
    public byte[] toBytes() {
        int approxEntriesSize = 0;
        if(entries != null){
            // The per-entry figure only pre-sizes the buffer; the stream grows if it is too small.
            approxEntriesSize = entries.size() * 51;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(12 + approxEntriesSize);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeLong(referenceTime);

            if(entries != null){
                dos.writeInt(entries.size());
                Iterator<Entry> it = getEntryIterator();

                while (it.hasNext()) {
                    Entry entry = it.next();
                    if (entry instanceof Entry) {
                        dos.writeBytes(((Entry) entry).bssid);
                        // the SSID is truncated to 32 characters
                        if (entry.ssid.length() > 32) {
                            // Truncation changes the stored entry. The set's order stays intact
                            // because it depends only on bssid.
                            entry.ssid = entry.ssid.substring(0, 32);
                        }
                        dos.writeShort((short) entry.ssid.length());
                        // writeBytes emits the low byte of each char, so the length written above
                        // equals the number of bytes that follow.
                        dos.writeBytes(entry.ssid);
                        dos.writeByte(((Entry) entry).channel);
                        dos.writeShort((short) Math.abs(((Entry) entry).rssi));
                        dos.writeByte(((Entry) entry).securityType);
                    }
                }
            } else {
                dos.writeInt(0);
            }

            dos.flush();
            dos.close();
        } catch (IOException e) {
            return null;
        }

        return baos.toByteArray();
    }

    /**
     * Examples: 2437 MHz gives round(30 × 0.2) = 6, 5200 gives 36 + (20/20)×4 = 40, and 5745 gives
     * 745/5 = 149. Anything above 5805 gives 0, and frequencies between the handled ranges snap to
     * 1, 14, 36 or 100.
     */
    public static int channelFromFrequency(int frequency)
    {
        if (frequency <= 2412)
        {
            return 1;
        } else if (frequency <= 2474)
        {
            return Math.round((frequency - 2407) * 0.2f);
        } else if (frequency <= 2484)
        {
            return 14;
        } else if (frequency <= 5180)
        {
            return 36;
        } else if (frequency <= 5320)
        {
            return ((frequency - 5180) / 20 * 4) + 36;
        } else if (frequency <= 5500)
        {
            return 100;
        } else if (frequency <= 5805)
        {
            return (frequency - 5000) / 5;
        }


        return 0;
    }

    /**
     * Has the same effect as reset.
     */
    public void clear()
    {
        this.label = "";
        this.timestamp = 0;
        this.referenceTime = 0;
        this.entries.clear();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Field order here must match readFromParcel exactly; the label is not carried.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // frequency is not carried either, so an Entry rebuilt from a parcel has frequency 0.
        out.writeLong(this.timestamp);
        out.writeLong(this.referenceTime);
        out.writeInt(this.getCount());

        for (Entry entry : entries)
        {
            out.writeString(entry.ssid);
            out.writeString(entry.bssid);
            out.writeInt(entry.rssi);
            out.writeInt(entry.channel);
            out.writeInt(entry.securityType);
        }
    }

    private void readFromParcel(Parcel in)
    {
        this.entries.clear();

        this.timestamp = in.readLong();
        this.referenceTime = in.readLong();
        int size = in.readInt();

        for (int i = 0; i < size; i++)
        {
            // Entry is an inner class, so new Entry() binds to this measurement. It starts with
            // securityType 2 until overwritten.
            Entry entry = new Entry();

            entry.ssid = in.readString();
            entry.bssid = in.readString();
            entry.rssi = in.readInt();
            entry.channel = in.readInt();
            entry.securityType = in.readInt();


            entries.add(entry);
        }
    }

    public static final Parcelable.Creator<WifiMeasurement> CREATOR = new Parcelable.Creator<WifiMeasurement>()
    {

        @Override
        public WifiMeasurement createFromParcel(Parcel source)
        {
            return new WifiMeasurement(source);
        }

        @Override
        public WifiMeasurement[] newArray(int size)
        {
            return new WifiMeasurement[size];
        }
    };

    /**
     * The array is scanned from the end so that WPA2 is tested before WPA, which it contains. No
     * match gives "Open", and null capabilities give null.
     */
    public static String getSecurityType(ScanResult result) {
        if (result.capabilities == null) {
            return null;
        }
        String capabilities = result.capabilities;
        String[] securityModes = { "WEP", "WPA", "WPA2" };

        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (capabilities.contains(securityModes[i])) {
                return securityModes[i];
            }
        }

        return  "Open";
    }


    public class Entry implements Comparable{
        public int channel;
        public int frequency;
        public String ssid;
        public String bssid;
        public int rssi;
        public int securityType;

        public Entry()
        {
            reset();
        }

        public Entry(ScanResult result)
        {
            reset();
            this.setFromScanResult(result);
        }

        private void reset()
        {
            this.channel = 0;
            this.frequency = 0;
            this.ssid = "";
            this.bssid = "";
            this.rssi = 0;
            this.securityType = 2;
        }

        public void setFromScanResult(ScanResult result)
        {
            if (result != null)
            {
                this.frequency = result.frequency;
                this.channel = channelFromFrequency(result.frequency);
                this.ssid = result.SSID;
                // Colons are stripped and the first 12 characters kept, so aa:bb:cc:dd:ee:ff
                // becomes aabbccddeeff. A BSSID shorter than 12 characters after stripping makes
                // substring throw.
                this.bssid = result.BSSID.replaceAll(":", "").substring(0, 12);
                this.rssi = result.level;
                // 0 = open, 1 = secured, 2 = unknown
                if(getSecurityType(result) == null){
                    this.securityType = 2;
                }else {
                    this.securityType = getSecurityType(result).contains("Open") ? 0 : 1;
                }
            }
        }

        /**
         * Hash and equality use bssid alone, matching compareTo, so hashed and sorted collections
         * treat entries alike.
         */
        public int hashCode() {
            return this.bssid.hashCode();
        }

        public boolean equals(Object w) {
            return w instanceof Entry && this.bssid.equals(((Entry) w).bssid);
        }

        public int compareByBssid(Entry o) {
            return this.bssid.compareTo(o.bssid);
        }

        /**
         * Anything other than an Entry throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return compareByBssid((Entry) o);
        }
    }
}
