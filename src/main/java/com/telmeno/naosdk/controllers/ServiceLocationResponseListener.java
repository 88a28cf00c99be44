/*
 * Receives the location fix requested after a meta-circle exit in AndroidGeofencingService and,
 * once the SDK service is reachable, hands it to the managers named by the task's geofence ids.
 */
package com.telmeno.naosdk.controllers;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.Arrays;

class ServiceLocationResponseListener extends IOSLocationRequestListener {
    final ServiceLocationRequestTask task;

    ServiceLocationResponseListener(ServiceLocationRequestTask task) {
        this.task = task;
    }

    @Override
    public void onLocationResponse(LocationFix gpsFix, String appKey) {
        try {
            // Blocks until the SDK service is available; if it is not, the fix is discarded and an
            // error is logged.
            if (NaoServiceUtils.waitForNaoService()) {
                // Each id is checked on its own, so a task holding both meta-circle ids sends the
                // fix to both managers.
                if (Arrays.asList(task.geofenceIds).contains("sites_metacircle")) {
                    Log.writeToLog(task.service.logTag, "handleMetaCircleExit >> SITES_METACIRCLE_ID");
                    NaoServiceManager.getService().getNaoContext()
                            .serviceManager.getGeofencingOSManager()
                            .onLocationResponse(gpsFix, PrefHelper.get(task.context, "[logger]logs_app_key", null));
                }
                // PDBS forwarding also needs "auto_pdbs_synchro" to be true. That setting is read
                // with the value stored under "[logger]logs_app_key" as an extra argument and
                // defaults to false when unset.
                if (Arrays.asList(task.geofenceIds).contains("pdbs_metacircle") &&
                        PrefHelper.get(task.context, "auto_pdbs_synchro", PrefHelper.get(task.context, "[logger]logs_app_key", null), false)) {
                    Log.writeToLog(task.service.logTag, "handleMetaCircleExit >> PDBS_METACIRCLE_ID");
                    NaoServiceManager.getService().getNaoContext()
                            .serviceManager.getPdbsManager()
                            .onLocationResponse(gpsFix, PrefHelper.get(task.context, "[logger]logs_app_key", null));
                }
            } else {
                Log.alwaysError(task.service.logTag, "handleMetaCircleExit >> NAOERRORCODE.GENERIC_ERROR, Can't instantiate NaoContext");
            }
        } catch (Exception e) {
            // Any exception is caught and logged here so it does not escape the location callback.
            Log.alwaysError(task.service.logTag, "handleMetaCircleExit >> Exception :" + e);
        }
    }
}
