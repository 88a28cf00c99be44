/*
 * Holds one Wi-Fi access point reading taken from a WifiInfo and writes it as a big-endian binary
 * record. The defaults set by reset stand for "no access point" until update succeeds.
 */
package com.telmeno.models;

import android.net.wifi.WifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WifiAccessPoint extends BinaryPayload {
    private long timestamp;
    private byte present;
    private String ssid ;
    private String bssid ;
    private int rssi ;

    public WifiAccessPoint(){
        reset();
    }
    public void reset() {
        timestamp = 0;
        present = 0;
        ssid = "UNKNOWN";
        bssid = "000000000000";
        rssi = 0;
    }

    /**
     * The record is 8+4+12+2+X+1+2 = 29+X bytes. With the SSID capped at 32 characters, it is at
     * most 61 bytes, which matches the initial buffer size. writeBytes keeps only the low byte of
     * each character.
     */
    public byte[] toBytes(){
        ByteArrayOutputStream bos = new ByteArrayOutputStream(61);
        DataOutputStream dout = new DataOutputStream(bos);
        try {
            dout.writeLong(timestamp); //8
            dout.writeInt((present==0)?0:1); //4
            // A BSSID that is not exactly 12 characters is written as twelve zeros, so the SSID
            // length always starts at byte 24.
            if(bssid.length()==12) {
                dout.writeBytes(bssid);//12
            } else {
                dout.writeBytes("000000000000"); //12
            }
            // Truncating here also shortens the stored ssid, not just the bytes written.
            if(ssid.length()>32) {
                ssid = ssid.substring(0, 32);
            }
            dout.writeShort((short)ssid.length()); //2
            dout.writeBytes(ssid);  // X
            dout.writeByte(present); //1
            dout.writeShort((short)Math.abs(rssi)); //2
            dout.flush();
            dout.close();
        } catch (IOException e) {
            return null;
        }
        return bos.toByteArray();
    }

    /**
     * Needs a non-null WifiInfo with a non-null BSSID. Otherwise it returns false and leaves every
     * field unchanged. Colons are removed, so a colon-separated six-byte BSSID becomes 12
     * characters.
     */
    public boolean update( WifiInfo wifi) {
        if(wifi!=null && wifi.getBSSID() != null) {
            timestamp = System.currentTimeMillis();
            present = 1;
            ssid = wifi.getSSID();
            bssid = wifi.getBSSID().replace(":", "");
            rssi = wifi.getRssi();
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "{SSID : "+ssid+" }" +
                "{BSSID : "+bssid+" }" +
                "{RSSI : "+rssi +" }";
    }

}
