/*
 * Handles a location-provider change broadcast by starting the service named by the
 * "[logger]service_name" key through reflection, then registering geofences on a worker thread
 * with the "[logger]logs_app_key" value. Both keys are read through com.telmeno.helpers.i.a(). The
 * worker thread goes on only when com.telmeno.helpers.h.a() returns true.
 */
package com.telmeno.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.managers.NaoServiceManager;

/**
 * Same steps as the boot receiver, but only when com.telmeno.c.e.a passes for this context;
 * otherwise the wake lock is released instead.
 */
public class LocationProvidersChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final ContextWrapper contextWrapper = new ContextWrapper(context);

        // If this check fails, no service is started, no thread is spawned, and only the wake lock
        // release below runs.
        if(com.telmeno.c.e.a(contextWrapper)) {

            String serviceName = com.telmeno.helpers.i.a().a("[logger]service_name", context.getApplicationContext());
            if(serviceName != null) {
                Class<?> clazz;
                try {
                    // An unresolvable name is only printed, and the geofence thread still starts.
                    clazz = Class.forName(serviceName);

                    NaoServiceManager.startService(context.getApplicationContext(), clazz);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The thread is started without being joined, so onReceive returns before any geofence
            // registration finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(com.telmeno.helpers.h.a()) {
                        final com.telmeno.naosdk.controllers.a geofenceController = new com.telmeno.naosdk.controllers.a(context);
                        boolean isGpsGeofenceEnabled = geofenceController.b();
                        boolean isGpsGeofenceRegistered = geofenceController.a();
                        // A null service from NaoServiceManager skips registration even when both
                        // flags are true. The log line prints both flags, which shows whether a
                        // flag or the missing service caused the skip.
                        if(isGpsGeofenceEnabled && isGpsGeofenceRegistered && NaoServiceManager.getService() != null) {
                            Log.writeToLog(this.getClass().getName(), "LocationProvidersChangedReceiver >> register GPS geo-fences");
                            geofenceController.a(
                                    com.telmeno.helpers.i.a().a("[logger]logs_app_key", context)
                            );
                        } else {
                            Log.writeToLog(this.getClass().getName(), "LocationProvidersChangedReceiver >> no GPS geofence to register. GPS geofences isEnabled " + isGpsGeofenceEnabled + " isRegistered " + isGpsGeofenceRegistered);
                        }
                    }
                    else {
                        Log.alwaysWarn(this.getClass().getName(), "LocationProvidersChangedReceiver >> Can't instantiate NaoContext");
                    }

                }
            }).start();

        } else {
            NaoServiceManager.releaseWakeLock();
        }
    }
}
