/*
 * On each broadcast, resets the inside-geofence flag and stops the wake-up scan. If a location
 * provider is enabled, it restores geofencing: it turns on-site wake-up back on from the notifier
 * class name and app key stored in preferences, and registers PDB geofences again. Without a
 * location provider it releases the NaoServiceManager wake lock instead.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.controllers.GpsGeofencingManager;
import com.telmeno.naosdk.controllers.WakeUpScanController;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.sensors.OsLocationSensor;

public class RegisterGeofenceGPSReceiver extends BroadcastReceiver {

        public RegisterGeofenceGPSReceiver() {
                super();
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public void onReceive(Context context, Intent intent) {
                ContextWrapper cw = new ContextWrapper(context);

                // Written before anything else, so readers of this flag see the device as outside
                // until it is set again.
                PrefHelper.put(context, "inside_geofence_area", false);

                WakeUpScanController wakeUpScanController = new WakeUpScanController(context);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Stopped whatever the location state, so the scan is only running again
                        // if the branch below re-enables it.
                        wakeUpScanController.stopWakeUpScan(null, true);
                }

                if (OsLocationSensor.isLocationProviderEnabled(cw)){
                        GpsGeofencingManager manager = new GpsGeofencingManager(context);
                        boolean isManifestDeclared = manager.isManifestServiceDeclared();
                        // Only logged; it plays no part in the decision below.
                        boolean hasSites = manager.hasGpsGeofences();
                        boolean hasPdbGeofences = manager.hasPdbGeofences();
                        // The manifest service is required. For example, wake-up active with no
                        // PDB geofences only re-enables wake-up, and PDB geofences without wake-up
                        // are only monitored.
                        if (isManifestDeclared && (hasPdbGeofences || wakeUpScanController.isWakeUpActive())) {
                                Log.restricted(getClass().getSimpleName(), "geofencing enabled, siteGeofences : " + hasSites + " - pdbGeofence : " + hasPdbGeofences);
                                if (wakeUpScanController.isWakeUpActive()) {
                                        try {
                                                String wakeUpNotifier = PrefHelper.get(context,"[logger]wake_up_notifier", null);
                                                if(wakeUpNotifier != null) {
                                                        // A class name that cannot be found is printed and
                                                        // skipped, and PDB geofence registration below still
                                                        // runs.
                                                        Class<? extends NAOWakeUpNotifier> clazz = Class.forName(wakeUpNotifier).asSubclass(NAOWakeUpNotifier.class);
                                                        NAOServicesConfig.enableOnSiteWakeUp(context,  PrefHelper.get(context,"[logger]logs_app_key", null), clazz, null);
                                                }
                                        } catch (ClassNotFoundException e) {
                                                e.printStackTrace();
                                        }
                                }

                                if (hasPdbGeofences) {
                                        manager.monitorPdbGeofences(PrefHelper.get(context,"[logger]logs_app_key", null));
                                }
                        }
                } else {
                        // Reached only when no location provider is enabled.
                        NaoServiceManager.releaseWakeLock();
                }
        }

}
