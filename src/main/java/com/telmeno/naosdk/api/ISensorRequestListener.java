/*
 * Callbacks for requests to calibrate the compass or to enable BLE, Wi-Fi and location. Each
 * request has an error callback that takes a message and a success callback.
 */
package com.telmeno.naosdk.api;

public abstract class ISensorRequestListener {
    public abstract void onRequestedCompassCalibration(String errMessage);

    public abstract void onRequestedBle(String errMessage);

    public abstract void onRequestedWifi(String errMessage);

    public abstract void onRequestedLocation(String errMessage);

    public abstract void onCompassCalibrated();

    public abstract void onBleActivated();

    public abstract void onWifiActivated();

    public abstract void onLocationActivated();
}
