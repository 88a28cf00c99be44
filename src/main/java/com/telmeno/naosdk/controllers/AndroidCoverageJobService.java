/*
 * Runs a coverage session as a JobIntentService. Each work item sets up static state shared by all
 * instances: a single-thread executor and one coverage client. If preferences hold a service class
 * name and no session runs, it starts that NAO service when absent and hands registration to
 * CoverageJobStarter on a new thread, which then queues CoverageJobRegistrar on the executor. The
 * client's enter and exit callbacks notify weakly held scan listeners and the wake-up notifier,
 * then call stopCoverage, which unregisters on the same executor. Below Android O a timeout and,
 * in exit mode, a polling thread can also end the session.
 */
package com.telmeno.naosdk.controllers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.BleScanCallback;
import com.telmeno.models.RegisterBackgroundScanReceiver;
import com.telmeno.naosdk.api.INAOCoverageClient;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.naosdk.managers.SensorRequestAdapter;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidCoverageJobService extends JobIntentService implements NAOSensorsListener {

    /**
     * Main-looper handler, created on the first work item; the sensor adapter gets it from
     * CoverageJobStarter, and the timeout task is posted on it.
     */
    Handler handler;
    private Runnable timeoutTask;
    /**
     * Delay in milliseconds for the timeout check, read only below Android O from extra_timeout;
     * the default 3600000 is one hour.
     */
    private int timeout;

    /**
     * Static, so it outlives a job instance; CoverageJobRegistrar sets it true on successful
     * registration and stopCoverageClient resets it after unregistering.
     */
    static boolean coverageServiceRunning = false;
    /**
     * One client for all instances, created in onHandleWork only when null; its anonymous
     * callbacks keep referring to the instance that created them.
     */
    static INAOCoverageClient coverageClient;
    private String logTag = this.getClass().getSimpleName();
    /**
     * Updated only by non-null actions, so a work item without an action keeps the previous mode.
     */
    static private String lastAction;
    /**
     * A single thread runs registration and unregistration in the order they are queued.
     */
    static ExecutorService executor;
    private RegisterBackgroundScanReceiver stateReceiver;
    ContextWrapper appContext;
    SensorRequestAdapter sensorRequestAdapter;

    public static boolean isCoverageServiceRunning() {
        Log.restricted("AndroidCoverageJobService", ">> isCoverageServiceRunning: " + coverageServiceRunning);
        return coverageServiceRunning;
    }

    /**
     * Returns without action when no class name is stored or a session already runs. A failing
     * Class.forName is caught and printed, so no session starts. Waiting for the NAO service
     * happens in CoverageJobStarter, on the new thread, not here.
     */
    private void startCoverageHandle() {
        String serviceName = PrefHelper.get(getApplicationContext(), "[logger]service_name", null);
        Log.restricted(this.logTag, "startCoverageHandle >> " + serviceName + " - coverageServiceRunning: " + isCoverageServiceRunning());
        if (serviceName != null && !isCoverageServiceRunning()) {
            try {
                Class<?> clazz = Class.forName(serviceName);
                if (NaoServiceManager.getService() == null)
                    NaoServiceManager.startService(AndroidCoverageJobService.this, clazz);
                new Thread(new CoverageJobStarter(this)).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregistration is queued behind any pending registration. If waiting for the NAO service
     * fails, the client and the running flag are left unchanged; a null client only logs a
     * warning.
     */
    private static void stopCoverageClient() {
        if (coverageClient != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (NaoServiceUtils.waitForNaoService()) {
                        NaoServiceManager.getService().getNaoContext().serviceManager.unregisterCoverageClient(coverageClient);
                        coverageClient = null;
                        coverageServiceRunning = false;
                    } else {
                        Log.alwaysWarn("AndroidCoverageJobService", "Can't instantiate NaoContext");
                    }
                }
            });
        } else {
            Log.alwaysWarn("AndroidCoverageJobService", "Cannot stop coverage client because not instantiated");
        }
    }

    /**
     * Polls every 10 seconds on its own thread while the device is outside the OS geofence, and
     * stops the session once the engine reports no triggered coverage. When the device is inside
     * the geofence the loop ends and the session is stopped too; after a break the second check
     * stops it again only if the device has meanwhile entered the geofence.
     */
    private void checkExitCoverage() {
        Log.restricted(this.logTag, "checkExitCoverage >> wait for exit site");
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!AndroidGeofencingJobService.isInsideOSGeofence(appContext)) {
                    if (!AndroidCoverageService.hasTriggeredCoverage()) {
                        Log.restricted(logTag, "checkExitCoverage >> onExitCoverage");
                        stopCoverage();
                        break;
                    }
                    try {
                        // An interrupt is only printed; polling goes on.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (AndroidGeofencingJobService.isInsideOSGeofence(appContext)) {
                    Log.writeToLog(logTag, ">> isInsideOSGeofence now");
                    stopCoverage();
                }
            }
        }).start();
    }

    /**
     * Called by CoverageJobRegistrar below Android O after registration. After timeout
     * milliseconds on the main looper it stops the session only if it is still running and nothing
     * was triggered; with the default that is one hour after registration.
     */
    final void startTimeOutCheck() {
        Log.writeToLog(this.logTag, ">> startTimeOutCheck with timeout: " + timeout);

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (isCoverageServiceRunning() && !AndroidCoverageService.hasTriggeredCoverage()) {
                    stopCoverage();
                }
            }
        };
        this.handler.postDelayed(timeoutTask, timeout);

    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // Rebuilt on every work item; CoverageJobStarter passes it to the sensor adapter.
        appContext = new ContextWrapper(getApplicationContext());
        // Registered once per instance for Bluetooth state changes; onStopCurrentWork unregisters
        // it.
        if (stateReceiver == null) {
            stateReceiver = new RegisterBackgroundScanReceiver();
            registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();
        if (coverageClient == null) {
            coverageClient = new INAOCoverageClient() {
                @Override
                @TargetApi(Build.VERSION_CODES.O)
                public void onBeaconCoverageEnter(String uidBeacon) {
                    Log.restricted(logTag, ">> onBeaconCoverageEnter: " + uidBeacon);
                    if (WakeUpScanController.getListeners() != null) {
                        for (WeakReference<BleScanCallback> ref : WakeUpScanController.getListeners()) {
                            // Listeners are held weakly; a collected one is skipped.
                            BleScanCallback callback = ref.get();
                            if (callback != null)
                                callback.onEnterCoverage();
                        }
                    }
                    // The notifier hears the enter only while the engine has not already reported
                    // a triggered coverage or site.
                    NAOWakeUpNotifier wakeUpNotifier = WakeUpScanController.getWakeUpNotifier(appContext);
                    if (wakeUpNotifier != null && !AndroidCoverageService.hasTriggeredCoverage()) {
                        wakeUpNotifier.onEnterBeaconArea();
                    }
                    // An enter event ends the session unless the job is waiting for an exit.
                    if (!"action_check_exit".equals(lastAction)) {
                        stopCoverage();
                    }
                }

                @TargetApi(Build.VERSION_CODES.O)
                @Override
                public void onBeaconCoverageExit() {
                    Log.restricted(logTag, ">> onBeaconCoverageExit");
                    // Evaluated as (below O and in exit mode) or (O and above): below O an exit
                    // counts only in exit-check mode, and from O on it always counts.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                            "action_check_exit".equals(lastAction) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (WakeUpScanController.getListeners() != null) {
                            for (WeakReference<BleScanCallback> ref : WakeUpScanController.getListeners()) {
                                BleScanCallback callback = ref.get();
                                if (callback != null)
                                    callback.onExitCoverage();
                            }
                        }
                        triggExitMonitoringRegion(appContext);
                    }
                }

                @Override
                public void onError(NAOERRORCODE error, String message) {
                    Log.alwaysError(logTag, "Error: " + error + " " + message);
                }

                // Ignored here, so an engine enter timeout does not change this job.
                @Override
                public void setEnterEventTimeout(int timeout) {
                }
            };
        }
        if (this.handler == null) {
            this.handler = new Handler(getApplicationContext().getMainLooper());
        }
        // From Android O the timeout field is not read from the intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            timeout = intent.getIntExtra("extra_timeout", 3600000);
        if (intent.getAction() != null)
            lastAction = intent.getAction();

        startCoverageHandle();
        // Exit polling runs only below Android O; from O the exit callback alone ends an exit
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && "action_check_exit".equals(lastAction))
            checkExitCoverage();
    }

    /**
     * Static entry point, so the client callbacks and polling threads can end the session.
     */
    static public void stopCoverage() {
        stopCoverageClient();
    }

    /**
     * Reads the trigger state before notifying. The notifier gets onExitBeaconArea only when
     * coverage was triggered, plus onExitCoverage from Android O, or below O only when outside the
     * OS geofence. The session is stopped in every case.
     */
    public void triggExitMonitoringRegion(Context appContext) {
        final boolean coverageTriggered = AndroidCoverageService.hasTriggeredCoverage();
        Log.writeToLog("AndroidCoverageJobService", "triggExitMonitoringRegion >> onBeaconCoverageExit");
        NAOWakeUpNotifier wakeUpNotifier = WakeUpScanController.getWakeUpNotifier(appContext);
        if (wakeUpNotifier != null && coverageTriggered) {
            wakeUpNotifier.onExitBeaconArea();
            if(!AndroidGeofencingJobService.isInsideOSGeofence(appContext) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                wakeUpNotifier.onExitCoverage();
            }
        }
        stopCoverage();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.restricted(this.logTag, ">> onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.restricted(this.logTag, "onStopCurrentWork >> coverageServiceRunning: " + isCoverageServiceRunning());

        if (this.stateReceiver != null)
            unregisterReceiver(this.stateReceiver);
        if (isCoverageServiceRunning())
            return true;

        return false;
    }

    @Override
    public void onDestroy() {

        Log.restricted(this.logTag, ">> onDestroy");
        super.onDestroy();
    }

    /**
     * The four sensor requests from the engine are only logged; nothing is enabled or prompted
     * here.
     */
    @Override
    public void requiresCompassCalibration() {
        Log.restricted(this.logTag, "Require compas");
    }

    @Override
    public void requiresWifiOn() {
        Log.restricted(this.logTag, "Require Wifi");
    }

    @Override
    public void requiresBLEOn() {
        Log.restricted(this.logTag, "Require BLE");
    }

    @Override
    public void requiresLocationOn() {
        Log.restricted(this.logTag, "Require location");
    }

}
