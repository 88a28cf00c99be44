/*
 * Restarts a background service after the device boots, then re-registers stored GPS geofences on
 * a separate thread. The service class name comes from preferences and is loaded by reflection.
 * Geofence registration runs only when NaoServiceUtils.waitForNaoService returns true, the
 * manifest service is declared, geofences exist and NaoServiceManager holds a service.
 */
package com.telmeno.models;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.controllers.GpsGeofencingManager;
import com.telmeno.naosdk.managers.NaoServiceManager;

public class BootCompleteReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {

		String serviceName = PrefHelper.get(context.getApplicationContext(), "[logger]service_name", null);
		if(serviceName != null) {
			try {
				// A stored name that no longer resolves to a class only prints a stack trace, so
				// the geofence step below still runs.
				Class<?> clazz = Class.forName(serviceName);

				NaoServiceManager.startService(context.getApplicationContext(), clazz);

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		// onReceive runs on the main thread, so the wait for the service and the geofence work are
		// moved off it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(NaoServiceUtils.waitForNaoService()) {
					final GpsGeofencingManager geofenceController = new GpsGeofencingManager(context);
					boolean isGpsGeofenceEnabled = geofenceController.isManifestServiceDeclared();
					boolean isGpsGeofenceRegistered = geofenceController.hasGpsGeofences();
					if(isGpsGeofenceEnabled && isGpsGeofenceRegistered && NaoServiceManager.getService() != null) {
						Log.writeToLog(this.getClass().getName(), "BootCompleteReceiver >> register GPS geo-fences");
						geofenceController.monitorGpsGeofences(
								PrefHelper.get(context, "[logger]logs_app_key", null)
						);
					} else {
						Log.writeToLog(this.getClass().getName(), "BootCompleteReceiver >> no GPS geofence to register. GPS geofences isEnabled " + isGpsGeofenceEnabled + " isRegistered " + isGpsGeofenceRegistered);
					}
				}
				else {
					Log.alwaysWarn(this.getClass().getName(), "BootCompleteReceiver >> Can't instantiate NaoContext");
				}

			}
		}).start();
	}
}
