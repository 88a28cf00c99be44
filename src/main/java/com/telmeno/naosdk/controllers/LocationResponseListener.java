/*
 * Receives the location fix requested for a geofence exit and, once the SDK service is available,
 * forwards it to the managers that match the meta-circle ids stored in the owning
 * LocationRequestTask.
 */
package com.telmeno.naosdk.controllers;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.Arrays;

class LocationResponseListener extends IOSLocationRequestListener {

    final LocationRequestTask task;

    LocationResponseListener(LocationRequestTask task) {
        this.task = task;
    }

    @Override
    public void onLocationResponse(LocationFix gpsFix, String appKey) {
        try {
            // Waits for the SDK service; if it does not become available, the fix is dropped and
            // an error is logged.
            if (NaoServiceUtils.waitForNaoService()) {
                // The two checks are independent, so a task holding both meta-circle ids feeds the
                // same fix to both managers.
                if (Arrays.asList(task.geofenceIds).contains("sites_metacircle")) {
                    Log.writeToLog(task.service.logTag, "handleExitGeofences >> SITES_METACIRCLE_ID");
                    NaoServiceManager.getService().getNaoContext()
                            .serviceManager.getGeofencingOSManager()
                            .onLocationResponse(gpsFix, PrefHelper.get(task.context, "[logger]logs_app_key", null));
                }
                // The PDBS manager gets the fix only when "auto_pdbs_synchro" is true. That
                // setting is read with the value stored under "[logger]logs_app_key" as an extra
                // argument and defaults to false.
                if (Arrays.asList(task.geofenceIds).contains("pdbs_metacircle") &&
                        PrefHelper.get(task.context, "auto_pdbs_synchro", PrefHelper.get(task.context, "[logger]logs_app_key", null), false)) {
                    Log.writeToLog(task.service.logTag, "handleExitGeofences >> PDBS_METACIRCLE_ID");
                    NaoServiceManager.getService().getNaoContext()
                            .serviceManager.getPdbsManager()
                            .onLocationResponse(gpsFix, PrefHelper.get(task.context, "[logger]logs_app_key", null));
                }
            } else {
                Log.alwaysError(task.service.logTag, "handleExitGeofences >> NAOERRORCODE.GENERIC_ERROR, Can't instantiate NaoContext");
            }
        } catch (Exception e) {
            // Any exception is caught and logged so it does not escape the callback.
            Log.alwaysError(task.service.logTag, "handleExitGeofences >> Exception :" + e);
        }
    }
}
