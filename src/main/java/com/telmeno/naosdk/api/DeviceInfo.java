/*
 * Immutable record describing the device and app that run the SDK. The constructor stores six
 * values, each getter returns one of them unchanged, and toString joins them for logging.
 */
package com.telmeno.naosdk.api;

/**
 * DeviceInfo data class
 */
public final class DeviceInfo {

    /**
     * These fields are package-private and final. Classes in this package can read them directly,
     * but nothing can reassign them after construction.
     */
    final TMOBILETYPE mobileType;
    final String deviceName;
    final String deviceIMEI;
    final String httpAgent;
    final String osVersion;
    final String appName;

    /**
     * No argument is checked, so any of them may be null; toString then prints the word null in
     * that slot.
     */
    public DeviceInfo(TMOBILETYPE mobileType,
                      String deviceName,
                      String deviceIMEI,
                      String httpAgent,
                      String osVersion,
                      String appName) {
        this.mobileType = mobileType;
        this.deviceName = deviceName;
        this.deviceIMEI = deviceIMEI;
        this.httpAgent = httpAgent;
        this.osVersion = osVersion;
        this.appName = appName;
    }

    public TMOBILETYPE getMobileType() {
        return mobileType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceIMEI() {
        return deviceIMEI;
    }

    public String getHttpAgent() {
        return httpAgent;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order, comma-separated with no spaces or quotes, as in
        // DeviceInfo{mobileType=...,deviceName=...,...,appName=...}.
        return "DeviceInfo{" +
                "mobileType=" + mobileType +
                ",deviceName=" + deviceName +
                ",deviceIMEI=" + deviceIMEI +
                ",httpAgent=" + httpAgent +
                ",osVersion=" + osVersion +
                ",appName=" + appName +
                "}";
    }

}
