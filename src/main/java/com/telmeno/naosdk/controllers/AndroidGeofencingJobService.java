/*
 * Handles geofence enter and exit transitions that arrive as queued work. onHandleWork reads the
 * "event" extra ("enter" or "exit", in any case) and the "geofences" id list, and routes them to
 * the two handlers. The "inside_geofence_area" preference flag records whether the device is
 * inside the OS geofence set. Because of that flag, only the first enter, and the first exit after
 * it, notify the wake-up notifier and, below Android O, start or stop coverage scanning. Exits
 * that include a meta-circle id also start a LocationRequestTask thread, which asks for a location
 * fix and passes it to the SDK service through LocationResponseListener.
 */
package com.telmeno.naosdk.controllers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.BleScanCallback;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;

public class AndroidGeofencingJobService extends JobIntentService {

    /**
     * Holds the simple class name; LocationResponseListener reads this package-private field so
     * its messages are logged under this service's tag.
     */
    String logTag = getClass().getSimpleName();
    private Context appContext;

    /**
     * Reads the stored flag, which is false when it has never been written, and logs it before
     * returning it.
     */
    public static boolean isInsideOSGeofence(Context context){
        Log.restricted("AndroidGeofencingJobService", ">> isInsideOSGeofence: "+PrefHelper.get(context, "inside_geofence_area", false));
        return PrefHelper.get(context, "inside_geofence_area", false);
    }
    /**
     * Starts the SDK service from the class name saved under "[logger]service_name". It does
     * nothing when no name is stored, and an unknown class name is only printed as a stack trace.
     */
    private void createNaoContext() {
        String serviceName = PrefHelper.get(getApplicationContext(), "[logger]service_name", null);
        Log.restricted(logTag, " >> createNaoContext ");
        if (serviceName != null) {
            try {
                Class<?> serviceClass = Class.forName(serviceName);
                NaoServiceManager.startService(this, serviceClass);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Set on each work item before the handlers run, because they and
        // requestLocationForMetaCircles all read it.
        appContext = getApplicationContext();
        if (intent.hasExtra("event")) {
            String uiEvent = intent.getStringExtra("event");
            if (uiEvent != null) {
                ArrayList<String> geofences = intent.getStringArrayListExtra("geofences");
                if (uiEvent.equalsIgnoreCase("enter")) {
                    handleEnterGeofences(geofences);
                }else if(uiEvent.equalsIgnoreCase("exit")){
                    handleExitGeofences(geofences);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected void handleEnterGeofences(ArrayList<String> geofences){
        boolean isInsideOSGeofence = isInsideOSGeofence(appContext);
        Log.restricted(logTag, " >> handleEnterSiteGeofences" +
                ", geofences: "+geofences +
                " isInsideOSGeofence: "+isInsideOSGeofence);
        // Only the first enter since the last exit acts here; repeated enters while the flag is
        // true skip straight to the Android O scan check below.
        if(!isInsideOSGeofence) {
            PrefHelper.put(appContext, "inside_geofence_area", true);

            NAOWakeUpNotifier wakeUpNotifier = WakeUpScanController.getWakeUpNotifier(appContext);
            if(wakeUpNotifier != null) {
                // Expects a non-empty list; only the first id's timeout is looked up.
                String geofenceId =  geofences.get(0);///first geo id

                int locationTimeout=-1;
                wakeUpNotifier.onEnterGPSArea();
                //start scan
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    locationTimeout = new GpsGeofencingManager(appContext).getGeofenceTimeout(geofenceId);
                    Log.restricted(getClass().getSimpleName(), "handleEnterSiteGeofences >> startAndroidCoverageService -> isInside = "+isInsideOSGeofence);
                    // A timeout of -1 means none was found for the id, so coverage runs for
                    // 60*60*1000 = 3,600,000 ms, one hour; any other value is passed through
                    // unchanged.
                    WakeUpScanController.startCoverageWithTimeout(getApplicationContext(),false, locationTimeout==-1? 60*60*1000: locationTimeout );
                }
            }
        }
        WakeUpScanController wakeUpScanController;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wakeUpScanController = new WakeUpScanController(appContext);
            // On Android O and later this runs on every enter, new or repeated, and adds a null
            // listener only while wake-up scanning is active.
            if (wakeUpScanController.isWakeUpActive()) {
                wakeUpScanController.addListener((BleScanCallback) null);
            }
        }
        stopSelf();
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected void handleExitGeofences(ArrayList<String> geofences){
        boolean isInsideOSGeofence = isInsideOSGeofence(appContext);
        Log.writeToLog(logTag, " >> handleExitSiteGeofences" +
                ", geofences: "+geofences +
                " isInsideOSGeofence: "+isInsideOSGeofence);

        // Meta-circle exits: request a location fix and forward it on a worker thread.
        if (geofences.contains("sites_metacircle") || geofences.contains("pdbs_metacircle")) {
            // Copied before the removals below, so the worker thread still sees the meta-circle
            // ids.
            String[] geofenceIds = geofences.toArray(new String[geofences.size()]);
            requestLocationForMetaCircles(geofenceIds);

            geofences.remove("sites_metacircle");
            geofences.remove("pdbs_metacircle");

            // Example: ["sites_metacircle", "site_7"] leaves ["site_7"] and goes on to the exit
            // logic, while ["pdbs_metacircle"] alone leaves an empty list and returns here without
            // touching the inside flag.
            if(geofences.isEmpty()){
                stopSelf();
                return;
            }
        }
        // Only the first exit after an enter clears the flag and notifies. Below O, coverage is
        // restarted in exit-check mode if it is still running, and stopped otherwise.
        if (isInsideOSGeofence) {
            PrefHelper.put(appContext, "inside_geofence_area", false);
            NAOWakeUpNotifier wakeUpNotifier = WakeUpScanController.getWakeUpNotifier(appContext);
            if(wakeUpNotifier != null) {
                wakeUpNotifier.onExitGPSArea();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (AndroidCoverageService.isRunning()) {
                        WakeUpScanController.startCoverage(getApplicationContext(), true);
                    } else {
                        WakeUpScanController.stopCoverage(getApplicationContext());
                    }

                }
            }
        }
        stopSelf();
    }

    protected void requestLocationForMetaCircles(String[] geofenceIds){
        // When no SDK service exists yet, tries to start one; the listener later waits for it
        // before forwarding the fix.
        if(NaoServiceManager.getService() == null){
            createNaoContext();
        }
        Thread requestThread = new Thread(new LocationRequestTask(this, appContext, geofenceIds));
        requestThread.start();
    }



    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.restricted(logTag, " >> onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.restricted(logTag, " >> onStopCurrentWork");
        // Returning false tells JobIntentService not to reschedule the work if it is stopped.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.restricted(logTag, " >> onDestroy");
    }
}
