/*
 * Turns the engine's sensor requests into NAOSensorsListener calls posted to the given Handler, so
 * the app's callbacks run on that handler's thread. BLE and Wi-Fi requests first check whether OS
 * location is enabled and, if not, also raise a location request. Activation notifications produce
 * no callback at all.
 */
package com.telmeno.naosdk.managers;

import android.content.ContextWrapper;
import android.os.Handler;

import com.telmeno.naosdk.api.ISensorRequestListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.sensor.AbstractBleSensor;
import com.telmeno.sensor.OsLocationSensor;

public class SensorRequestForwarder extends ISensorRequestListener {

    private Handler handler;
    private NAOSensorsListener sensorsListener;
    private ContextWrapper contextWrapper;

    public SensorRequestForwarder(Handler handler, NAOSensorsListener sensorsListener, ContextWrapper contextWrapper) {
        this.handler = handler;
        this.sensorsListener = sensorsListener;
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void onRequestedBle(String locServiceName) {
        // request location if it is disabled
        if (!OsLocationSensor.isLocationEnabled(contextWrapper)) {
            // Posted before the BLE request below, so when both apply the listener sees
            // requiresLocationOn first.
            onRequestedLocation(locServiceName);
        }

        // if ble is not ready
        if (!AbstractBleSensor.isBluetoothReady(contextWrapper)) {
            // if we can tell back the caller
            if (sensorsListener != null) {
                Runnable callback = new Runnable() {
                    public void run() {
                        // The listener is checked again when the posted task runs, which is later
                        // than the outer check.
                        if (sensorsListener != null) sensorsListener.requiresBLEOn();
                    }
                };
                handler.post(callback);
            }
        }
    }

    @Override
    public void onRequestedWifi(String locServiceName) {
        // request location if it is disabled
        if (!OsLocationSensor.isLocationEnabled(contextWrapper)) {
            onRequestedLocation(locServiceName);
        }

        // Tell the caller to turn on wifi
        if (sensorsListener != null) {
            Runnable callback = new Runnable() {
                public void run() {
                    if (sensorsListener != null) sensorsListener.requiresWifiOn();
                }
            };
            handler.post(callback);
        }
    }

    @Override
    public void onRequestedLocation(String locServiceName) {
        // if we can tell back the caller
        if (sensorsListener != null) {
            Runnable callback = new Runnable() {
                public void run() {
                    if (sensorsListener != null) sensorsListener.requiresLocationOn();
                }
            };
            handler.post(callback);
        }
    }

    @Override
    public void onRequestedCompassCalibration(String ignored) {
        // if we can tell back the caller
        if (sensorsListener != null) {
            // The service name argument is not needed; every calibration request maps to the same
            // requiresCompassCalibration call.
            Runnable callback = new Runnable() {
                public void run() {
                    if (sensorsListener != null) sensorsListener.requiresCompassCalibration();
                }
            };
            handler.post(callback);
        }
    }

    @Override
    public void onBleActivated() {
    }

    @Override
    public void onWifiActivated() {
    }

    @Override
    public void onLocationActivated() {
    }

    @Override
    public void onCompassCalibrated() {
    }
}
