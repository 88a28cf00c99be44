/*
 * Logs each broadcast it receives and, from API 18 onward, gets the BLE sensor object from the
 * service's sensors manager and calls three of its methods in order.
 */
package com.telmeno.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.managers.NaoServiceManager;

public class BleSensorTimeDownBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.alwaysWarn(this.getClass().getName(), "TimeDownBroadcastReceiver::onReceive ... " + context.getApplicationContext());
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) return; // no need to do anything if we cannot use ble sensors
        NaoServiceManager naoServiceManager = NaoServiceManager.getService();
        // The cast throws ClassCastException if a_3() returns an object that is not a b.
        b bleSensor = (b) naoServiceManager.getNaoContext().getSensorsManager().a_3();
        // Without a sensor, the receiver does nothing beyond the warning log.
        if (bleSensor != null){
            bleSensor.a(false);
            bleSensor.k();
            bleSensor.i();
        }
    }
}
