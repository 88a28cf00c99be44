/*
 * Abstract contract to switch Wi-Fi and BLE on or off, query them and check online status, each
 * returning a boolean.
 */
package com.telmeno.naosdk.api;

public abstract class IConnectivityHelper {
    public abstract boolean turnWiFiON();
    public abstract boolean turnWifiOFF();
    public abstract boolean isWifiON();
    public abstract boolean turnBleON();
    public abstract boolean turnBleOff();
    public abstract boolean isBleON();
    public abstract boolean isOnline();
}
