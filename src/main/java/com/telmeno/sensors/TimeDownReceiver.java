/*
 * Receives the wake-up alarm set by BleSensor43.setWakeupAlarm and ends the BLE scan pause. It
 * fetches the BLE sensor from the service manager, clears inScanPause, opens the timeUp window and
 * restarts the scan.
 */
package com.telmeno.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.managers.NaoServiceManager;

public class TimeDownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.alwaysWarn(TimeDownReceiver.class.getName(), "TimeDownBroadcastReceiver::onReceive ... " +context.getApplicationContext());

        // Returns early below API 18, the minimum required by BleSensor43.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        BleSensor43 sensor = (BleSensor43) NaoServiceManager.getService().getNaoContext().getSensorsManager().getBleSensor();
        // With no BLE sensor the broadcast is ignored.
        if (sensor == null) {
            return;
        }

        // leave the scan pause
        sensor.setPendingScan(false);

        sensor.beginUpWindow();

        sensor.rescan();
    }
}
