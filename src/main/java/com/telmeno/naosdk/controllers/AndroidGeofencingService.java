/*
 * Runs the same kind of geofence enter/exit handling as a started Service, driven by
 * onStartCommand with the "event" and "geofences" extras. onCreate first records the application
 * context. On Android O and later it also moves the service to the foreground, using the wake-up
 * notifier's notification or a default one. It reads and writes the same "inside_geofence_area"
 * preference key as AndroidGeofencingJobService, so only the first enter, and the first exit after
 * it, notify the wake-up notifier and, below Android O, start or stop coverage. Exits that include
 * a meta-circle id start a ServiceLocationRequestTask thread, whose
 * ServiceLocationResponseListener sends the location fix to the SDK service.
 */
package com.telmeno.naosdk.controllers;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.telmeno.R;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.ui.NotificationHelper;
import com.telmeno.models.BleScanCallback;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;

/**
 * this is geofencing service. Incoming events are used to launch sniffing part
 * Will do only enter/exit transitions.
 */
public class AndroidGeofencingService extends Service {

    /**
     * Read by ServiceLocationResponseListener so its messages are logged under this service's
     * class name.
     */
    String logTag = getClass().getSimpleName();
    /**
     * Supplied by the wake-up notifier; stays null when there is no notifier or the notifier
     * returns none.
     */
    private Notification foregroundNotification;
    /**
     * Set in onCreate, which runs before any onStartCommand call, so the handlers can rely on it.
     */
    private Context appContext;

    public AndroidGeofencingService() {
    }

    /**
     * Reads the shared preference flag, which is false until it is first written.
     */
    public static boolean isInsideOSGeofence(Context context){
    Log.restricted("AndroidGeofencingService", ">> isInsideOSGeofence: "+PrefHelper.get(context, "inside_geofence_area", false));
    return PrefHelper.get(context, "inside_geofence_area", false);
}
    /**
     * Starts the SDK service named under "[logger]service_name". With no stored name it does
     * nothing, and an unknown class is only printed as a stack trace.
     */
    private void createNaoContext() {
        String serviceName = PrefHelper.get(getApplicationContext(), "[logger]service_name", null);
        Log.restricted(logTag, " >> createNaoContext ");
        if (serviceName != null) {
            try {
                Class<?> serviceClass = Class.forName(serviceName);
                NaoServiceManager.startService(appContext, serviceClass);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        NAOWakeUpNotifier wakeUpNotifier = WakeUpScanController.getWakeUpNotifier(getApplicationContext());

        // On Android O and later, both branches put the service in the foreground with
        // notification id 1000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (wakeUpNotifier != null) {
                foregroundNotification = wakeUpNotifier.wakeUpNotification();
            }
            if (foregroundNotification != null) {
                startForeground(1000, foregroundNotification);
            } else {
                // Fall back to a default notification.
                Notification notification = NotificationHelper.buildNotification(appContext,
                        appContext.getString(R.string.pst_notification_name),
                        appContext.getString(R.string.pst_notification_name),
                        android.R.drawable.ic_dialog_info,
                        NotificationHelper.createNotificationChannel(appContext),
                        false, false, false, null, null);
                startForeground(1000, notification);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.restricted(logTag, " >> onDestroy");
    }

    protected void handleEnterGeofences(ArrayList<String> geofences){
        boolean isInsideOSGeofence = isInsideOSGeofence(appContext);
        Log.restricted(logTag, " >> handleEnterGeofences" +
                ", geofences: "+geofences +
                " isInsideOSGeofence: "+isInsideOSGeofence);
        // Acts only on the first enter since the last exit; repeats skip to the Android O check
        // below.
        if(!isInsideOSGeofence) {
            PrefHelper.put(appContext, "inside_geofence_area", true);

            NAOWakeUpNotifier wakeUpNotifier = WakeUpScanController.getWakeUpNotifier(appContext);
            if(wakeUpNotifier != null) {
                // Requires a non-empty list; only the first id's timeout is looked up.
                String geofenceId =  geofences.get(0);///first geo id

                int locationTimeout = -1;
                wakeUpNotifier.onEnterGPSArea();
                //start scan
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    locationTimeout = new GpsGeofencingManager(appContext).getGeofenceTimeout(geofenceId);
                    Log.restricted(getClass().getSimpleName(), "handleEnterGeofences >> startAndroidCoverageService -> location timeout: "+(locationTimeout==-1? 60*60*1000 : locationTimeout));
                    // A value of -1 means no timeout was found for that id, so coverage runs
                    // 60*60*1000 = 3,600,000 ms (one hour); a stored 900000, for example, is used
                    // as is.
                    WakeUpScanController.startCoverageWithTimeout(getApplicationContext(), false, locationTimeout == -1 ? 60 * 60 * 1000 : locationTimeout);
                }
            }
        }
        WakeUpScanController wakeUpScanController;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wakeUpScanController = new WakeUpScanController(appContext);
            // Checked on every enter on Android O and later, even repeated ones; a null listener
            // is added only while wake-up scanning is active.
            if (wakeUpScanController.isWakeUpActive()) {
                wakeUpScanController.addListener((BleScanCallback) null);
            }
        }
        // The service stops itself after each event; the exit handler also calls stopSelf on every
        // path.
        stopSelf();
    }

    protected void handleExitGeofences(ArrayList<String> geofences){
        boolean isInsideOSGeofence = isInsideOSGeofence(appContext);
        Log.writeToLog(logTag, " >> handleExitGeofences" +
                ", geofences: "+geofences +
                " isInsideOSGeofence: "+isInsideOSGeofence);

        // Meta-circle exits: request a location fix and forward it on a worker thread.
        if (geofences.contains("sites_metacircle") || geofences.contains("pdbs_metacircle")) {
            // Copied before the removals, so the location task still sees which meta-circle ids
            // were present.
            String[] geofenceIds = geofences.toArray(new String[geofences.size()]);
            requestLocationForMetaCircles(geofenceIds);

            geofences.remove("sites_metacircle");
            geofences.remove("pdbs_metacircle");

            // Example: ["pdbs_metacircle"] empties the list and returns here, leaving the inside
            // flag untouched, while ["sites_metacircle", "site_3"] continues with ["site_3"].
            if(geofences.isEmpty()){
                stopSelf();
                return;
            }
        }
        if (isInsideOSGeofence) {
            //out from the set of geofences
            PrefHelper.put(appContext, "inside_geofence_area", false);
            NAOWakeUpNotifier wakeUpNotifier = WakeUpScanController.getWakeUpNotifier(appContext);
            if(wakeUpNotifier != null) {
                wakeUpNotifier.onExitGPSArea();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    //we need to check if we have to continue search
                    if (AndroidCoverageService.isRunning()) {
                        Log.restricted(getClass().getSimpleName(), "handleExitGeofences >> startAndroidCoverageService -> checkExit");
                        // While coverage is still running, it is restarted in exit-check mode
                        // (true) instead of being stopped.
                        WakeUpScanController.startCoverage(getApplicationContext(), true);
                    } else {
                        //send the exit coverage
                        wakeUpNotifier.onExitCoverage();
                        WakeUpScanController.stopCoverage(getApplicationContext());
                    }
                }
            }
        }
        stopSelf();
    }

    protected void requestLocationForMetaCircles(String[] geofenceIds){

        // Starts the SDK service if none exists; the response listener waits for it before using
        // it.
        if(NaoServiceManager.getService() == null){
            createNaoContext();
        }
        Thread requestThread = new Thread(new ServiceLocationRequestTask(this, appContext, geofenceIds));
        // Runs on its own thread so the location request does not block onStartCommand, which runs
        // on the main thread.
        requestThread.start();
    }
}
