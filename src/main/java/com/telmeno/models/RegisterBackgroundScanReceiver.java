/*
 * Reacts to Bluetooth adapter state broadcasts while wake-up scanning is active. When the adapter
 * turns on, it registers the wake-up scan again through addListener(null). When the adapter starts
 * turning off, it stops that scan. Both actions need Android O or later. Other actions and states
 * do nothing.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.WakeUpScanController;

public class RegisterBackgroundScanReceiver extends BroadcastReceiver {

        public RegisterBackgroundScanReceiver() {
                super();
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();
                // ERROR is the default, so a missing state extra matches no case below.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                Log.restricted(getClass().getSimpleName(), "Action: " + action + ", State: " + state);

                if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                        // A new controller is built for each broadcast from the given context.
                        WakeUpScanController wakeUpScanController = new WakeUpScanController(context);

                        switch (state) {
                                case BluetoothAdapter.STATE_ON:

                                        // @TargetApi only silences lint, so the runtime SDK check
                                        // is what keeps older devices out.
                                        if (wakeUpScanController.isWakeUpActive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                wakeUpScanController.addListener(null);
                                        }

                                        break;

                                case BluetoothAdapter.STATE_TURNING_OFF:

                                        if (wakeUpScanController.isWakeUpActive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                wakeUpScanController.stopWakeUpScan(null, true);
                                        }

                                        break;
                        }
                }
        }

}
