/*
 * Receives broadcasts from background BLE scanning and forwards the batch of scan results to a
 * BeaconMonitor. The monitor's class name is read from preferences under
 * "background_scan_receiver". The class is created by reflection and initialised with the
 * application context on every broadcast, so no monitor state is kept here between deliveries.
 * Broadcasts without a callback type, without a stored class name, or whose class cannot be
 * created are dropped.
 */
package com.telmeno.models;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.telmeno.helpers.PrefHelper;

public class BackgroundScanReceiver extends BroadcastReceiver {

    public BackgroundScanReceiver() {
        super();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private BeaconMonitor createBeaconMonitor(String className, Context context) {
        try {
            Class<?> clazz = Class.forName(className);
            // newInstance needs an accessible no-argument constructor; otherwise the catches below
            // end in a null return.
            BeaconMonitor monitor = (BeaconMonitor) clazz.newInstance();
            monitor.init(context.getApplicationContext());
            return monitor;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        // Reached after any caught failure; onReceive treats null as nothing to deliver.
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onReceive(Context context, Intent intent) {

        int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);

        // -1 is the default passed to getIntExtra, so it marks an intent that came without a scan
        // callback type.
        if (callbackType != -1) {
            String receiverClass = PrefHelper.get(context,"background_scan_receiver", null);

            if (receiverClass != null) {
                BeaconMonitor monitor = createBeaconMonitor(receiverClass, context);

                if (monitor != null) {
                    monitor.onScanResults(callbackType, intent.getParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT"));
                }
            }
        }
    }

}
