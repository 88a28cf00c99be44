/*
 * Immutable record of one reading: a long timestamp, a long bssid and an int rssi. All three are
 * fixed at construction and exposed through getters and a toString that lists them.
 */
package com.telmeno.naosdk.api;

public final class LoggerBeaconData {
    final long timestamp;
    final long bssid;
    final int rssi;

    public LoggerBeaconData(long timestamp,
                      long bssid,
                      int rssi) {
        this.timestamp = timestamp;
        this.bssid = bssid;
        this.rssi = rssi;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getBssid() {
        return bssid;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "LoggerBeaconData{" +
                "timestamp=" + timestamp +
                ",bssid=" + bssid +
                ",rssi=" + rssi +
        "}";
    }
}
