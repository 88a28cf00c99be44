/*
 * Turns sensor requests received through ISensorRequestListener into NAOSensorsListener calls run
 * on the given Handler's thread. Each request checks for a listener, then posts a Runnable that
 * checks it again and calls the matching requires...On method. BLE and Wi-Fi requests first check
 * whether the location provider is on, and if it is not, they also raise the location request.
 */
package com.telmeno.naosdk.managers;

import android.content.ContextWrapper;
import android.os.Handler;

import com.telmeno.naosdk.api.ISensorRequestListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.sensors.BleSensor;
import com.telmeno.sensors.OsLocationSensor;

public class SensorRequestAdapter extends ISensorRequestListener {
    private Handler handler;
    private NAOSensorsListener listener;
    private ContextWrapper context;

    public SensorRequestAdapter( Handler a_handler, NAOSensorsListener a_listener, ContextWrapper a_context) {
        this.handler = a_handler;
        this.listener = a_listener;
        this.context = a_context;
    }

    @Override
    public void onCompassCalibrated() {

    }

    @Override
    public void onLocationActivated() {

    }

    @Override
    public void onBleActivated() {

    }

    @Override
    public void onWifiActivated() {

    }

    @Override
    public void onRequestedBle(String a_clientId) {
        // The location check comes first and does not end the method. With location off and
        // Bluetooth off, the listener gets requiresLocationOn and then requiresBLEOn.
        if(!OsLocationSensor.isLocationProviderEnabled(this.context)){
            this.onRequestedLocation(a_clientId);
        }
        // With Bluetooth already on, nothing more is posted. So with location off and Bluetooth
        // on, only requiresLocationOn is sent.
        if(BleSensor.isBluetoothEnabled(this.context)){
            return;
        }
        if (this.listener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.requiresBLEOn();
                    }
                }
            };
            // The listener runs on the handler's thread, not on the thread that made the request.
            handler.post(r);
        }
    }

    @Override
    public void onRequestedWifi(String a_clientId) {
        if(!OsLocationSensor.isLocationProviderEnabled(this.context)){
            this.onRequestedLocation(a_clientId);
        }
        // Wi-Fi state is not consulted, so requiresWifiOn is posted whenever a listener is set.
        if (this.listener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.requiresWifiOn();
                    }
                }
            };
            handler.post(r);
        }
    }

    @Override
    public void onRequestedLocation(String a_clientId) {
        if (this.listener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.requiresLocationOn();
                    }
                }
            };
            handler.post(r);
        }
    }

    @Override
    public void onRequestedCompassCalibration(String a_clientId) {
        if (this.listener != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.requiresCompassCalibration();
                    }
                }
            };
            handler.post(r);
        }
    }
}
