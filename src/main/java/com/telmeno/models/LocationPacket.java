/*
 * Serializes one timestamped location fix into a compact binary record of fixed-point numbers.
 * setLocation copies a fix into the packet's own Location object. toByteArray then writes the
 * timestamp, the provider name, and the scaled coordinates, accuracy, speed and bearing.
 */
package com.telmeno.models;

import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LocationPacket extends BinaryPayload {
    private long timestamp;
    private Location location = new Location("network");

    public static String MOVING_SITE_TYPE = "MOVINGSITE";

    public byte[] toByteArray() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4*6);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Timestamp is 0 when the last setLocation call passed no location.
            dos.writeLong(timestamp);
            if ( location != null ){
                if ( location.getProvider() == null)
                    return null;

                dos.writeShort((short)location.getProvider().length()); // 2
                dos.writeBytes(location.getProvider()); // N
                // Degrees are scaled by a million and rounded, so latitude 48.8566 is written as
                // 48856600; altitude is scaled by a thousand.
                dos.writeInt((int)Math.round(location.getLatitude() * 1E6)); // 4
                dos.writeInt((int)Math.round(location.getLongitude() * 1E6));// 8
                dos.writeInt((int)Math.round(location.getAltitude() * 1E3)); // 12
                // Accuracy is truncated to quarter metres, so 12.5 m becomes 50. Speed and bearing
                // use hundredths, so 3.5 m/s becomes 350, and 0xffff marks a missing value.
                dos.writeShort((int)(location.getAccuracy() * 4) );// 14
                dos.writeShort(( int) ( 0.0f * 4 )); // 16
                dos.writeShort( (int) (location.hasSpeed() ? location.getSpeed() * 100 : 0xffff ));// 18
                dos.writeShort((int) (location.hasBearing() ? location.getBearing() * 100 : 0xffff ));// 20
            }else{
                dos.writeShort(0);
                dos.writeInt(0);
                dos.writeInt(0);
                dos.writeInt(0);
                dos.writeShort(0);
                dos.writeShort(0);
            }

            dos.flush();
            dos.close();
        }catch (IOException e){
            return null;
        }
        return baos.toByteArray();
    }

    /**
     * Copies the fix instead of keeping the caller's object; a null location leaves the packet
     * reset with timestamp 0.
     */
    public void setLocation(long timestamp, Location location) {
        this.location.reset();
        this.timestamp = 0;
        if ( location != null ){
            this.location.set(location);
            this.timestamp = timestamp;
        }
    }
}
