/*
 * Sensors listener that only logs the request to turn BLE on; compass calibration, Wi-Fi and
 * location requests produce no reaction.
 */
package com.telmeno.naosdk.gatt;

import android.util.Log;

import com.telmeno.naosdk.api.external.NAOSensorsListener;

public class GattSensorListener implements NAOSensorsListener {
    @Override
    public void requiresCompassCalibration() {

    }

    @Override
    public void requiresWifiOn() {

    }

    @Override
    public void requiresBLEOn() {
        Log.d(this.getClass().getSimpleName(), "Require BLE on");
    }

    @Override
    public void requiresLocationOn() {

    }
}
