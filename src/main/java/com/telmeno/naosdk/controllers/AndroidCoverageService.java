/*
 * Runs a coverage session as a started service, put in the foreground from Android O.
 * startCoverageHandle starts the stored NAO service class when needed, then CoverageServiceStarter
 * and CoverageServiceRegistrar register the static client on the single-thread executor and set
 * coverageRunning. The start action picks the mode: in an enter check the first enter, or the
 * engine's enter timeout, stops the service; with action_check_exit a polling thread and the exit
 * callback wait for the device to leave. Every stop path here goes through stopCurrentService, a
 * stopSelf delayed by one second, and onDestroy unregisters the client, the Bluetooth receiver and
 * the pre-O timeout.
 */
package com.telmeno.naosdk.controllers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.telmeno.R;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.ui.NotificationHelper;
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

public class AndroidCoverageService extends Service implements NAOSensorsListener {

  Handler handler;
  Context appContext;
  private Runnable timeoutTask;
  private int timeout;
  /**
   * Set true by CoverageServiceRegistrar after successful registration and false once
   * stopCoverageClient unregisters; isRunning and the timeout read it.
   */
  boolean coverageRunning = false;
  private Notification foregroundNotification;

  /**
   * Gates exit reporting: triggExitCoverageRegion tells the notifier only while it is true and
   * then clears it, so one enter yields at most one exit report. A reported enter and the start of
   * exit polling set it.
   */
  private boolean coverageEntered = false;

  private String logTag = this.getClass().getSimpleName();
  /**
   * Static and shared; onDestroy nulls it so the next instance builds a client bound to itself.
   */
  static INAOCoverageClient coverageClient;
  /**
   * Set on each start command, falling back to action_check_enter when the intent has no action.
   */
  static private String lastAction;

  static ExecutorService executor;
  /**
   * The service while it is created, for the static state queries.
   */
  private static AndroidCoverageService instance;

  SensorRequestAdapter sensorRequestAdapter;
  private RegisterBackgroundScanReceiver stateReceiver;

  /**
   * False when the NAO service or its context is missing; otherwise true if the engine has
   * triggered an enter coverage or an enter site.
   */
  public static boolean hasTriggeredCoverage() {
    if (NaoServiceManager.getService() != null
        && NaoServiceManager.getService().getNaoContext() != null) {
      final boolean triggeredEnterCoverage =
          NaoServiceManager.getService().getNaoContext().serviceManager.hasTriggeredEnterCoverage()
              || NaoServiceManager.getService().getNaoContext().serviceManager
              .hasTriggeredEnterSite();
      Log.restricted("AndroidCoverageService",
          ">> hasTriggeredEnterCoverage : " + triggeredEnterCoverage);
      return triggeredEnterCoverage;
    }
    Log.restricted("AndroidCoverageService", ">> hasTriggeredEnterCoverage: false");
    return false;
  }

  /**
   * True while a created coverage service has its coverage client registered.
   */
  public static boolean isRunning() {
    return instance != null && instance.coverageRunning;
  }

  /**
   * True while the coverage session runs and the engine has reported an enter.
   */
  public static boolean isInsideCoverage() {
    return isRunning() && hasTriggeredCoverage();
  }

  /**
   * Same start path as the job variant, but gated on this instance's coverageRunning. A failing
   * class lookup is caught and printed, so no session starts.
   */
  private void startCoverageHandle() {
    String serviceName = PrefHelper.get(getApplicationContext(), "[logger]service_name", null);
    Log.restricted(this.logTag,
        "startCoverageHandle >> " + serviceName + " - coverageServiceRunning: "
            + coverageRunning);
    if (serviceName != null && !coverageRunning) {
      try {
        Class<?> clazz = Class.forName(serviceName);
        if (NaoServiceManager.getService() == null) {
          NaoServiceManager.startService(appContext, clazz);
        }
        new Thread(new CoverageServiceStarter(this)).start();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Marks coverage as entered so a later exit can be reported, then polls every 10 seconds while
   * the device is outside the region: the OS geofence below O, the beacon region from O. If the
   * engine stops reporting a trigger, the exit is reported and the service stops. If the device is
   * inside the region, the service stops without an exit report.
   */
  private void checkExitCoverage() {
    Log.restricted(this.logTag, "checkExitCoverage >> wait for exit site");
    new Thread(new Runnable() {
      @Override
      public void run() {
        coverageEntered = true;
        while ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            && !AndroidGeofencingService.isInsideOSGeofence(appContext)) ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !WakeUpScanController.isInsideBeaconRegion(appContext)) {
          if (!hasTriggeredCoverage()) {
            Log.restricted(logTag, "checkExitCoverage >> onExitCoverage");
            triggExitCoverageRegion(appContext);
            stopCurrentService();
            break;
          }
          try {
            Thread.sleep(10000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
            AndroidGeofencingService.isInsideOSGeofence(appContext) ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                WakeUpScanController.isInsideBeaconRegion(appContext)) {
          Log.writeToLog(logTag, ">> isInsideOSGeofence now");
          stopCurrentService();
        }
      }
    }).start();
  }

  /**
   * Started by CoverageServiceRegistrar below Android O only. After timeout milliseconds it stops
   * the service if the client is registered and nothing was triggered; the default is one hour.
   */
  final void startTimeOutCheck() {
    Log.writeToLog(this.logTag, ">> startTimeOutCheck with timeout: " + timeout);
    timeoutTask = new Runnable() {
      @Override
      public void run() {
        if (coverageRunning && !hasTriggeredCoverage()) {
          stopCurrentService();
        }
      }
    };
    this.handler.postDelayed(timeoutTask, timeout);
  }

  private void cancelTimeOutCheck() {
    this.handler.removeCallbacks(timeoutTask);
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // From Android O it enters the foreground with id 1000, using the notifier's notification or,
    // when that is null, a default built from the app's notification name. With no notifier,
    // startForeground is not called.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NAOWakeUpNotifier wakeUpNotifier = WakeUpScanController.getWakeUpNotifier(getApplicationContext());
      if (wakeUpNotifier != null) {
        foregroundNotification = wakeUpNotifier.wakeUpNotification();
        if (foregroundNotification != null)
          startForeground(1000, foregroundNotification);
        else {
          // appContext is only set in onStartCommand, which runs after onCreate
          Context context = getApplicationContext();
          startForeground(1000, NotificationHelper.buildNotification(context,
                  context.getString(R.string.pst_notification_name),
                  context.getString(R.string.pst_notification_name),
                  android.R.drawable.ic_dialog_info,
                  NotificationHelper.createNotificationChannel(context), false, false, false, null, null));
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    appContext = this.getBaseContext();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The Bluetooth state receiver is registered only from Android O, once per instance.
      if (stateReceiver == null) {
        stateReceiver = new RegisterBackgroundScanReceiver();
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      }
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
              BleScanCallback callback = ref.get();
              if (callback != null)
                callback.onEnterCoverage();
            }
          }
          NAOWakeUpNotifier wakeUpNotifier = WakeUpScanController.getWakeUpNotifier(appContext);
          // In exit mode the enter is neither reported nor allowed to stop the service.
          if (wakeUpNotifier != null && !"action_check_exit".equals(lastAction)) {
            coverageEntered = true;
            wakeUpNotifier.onEnterBeaconArea();
          }
          if (!"action_check_exit".equals(lastAction))
            stopCurrentService();
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public void onBeaconCoverageExit() {
          Log.restricted(logTag, ">> onBeaconCoverageExit");
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
              "action_check_exit".equals(lastAction) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              triggExitCoverageRegion(appContext);
          }
        }

        @Override
        public void onError(NAOERRORCODE error, String message) {
          Log.alwaysError(logTag, "Error: " + error + " " + message);
        }

        // An engine enter timeout ends an enter check just as an enter does; in exit mode it is
        // ignored, and the value is unused.
        @Override
        public void setEnterEventTimeout(int timeout) {
          Log.restricted(logTag, ">> setEnterEventTimeout");
          if (!"action_check_exit".equals(lastAction))
            stopCurrentService();
        }
      };
    }
    if (this.handler == null) {
      // Main-looper handler; delayed stops and the timeout task run on it.
      this.handler = new Handler(appContext.getApplicationContext().getMainLooper());
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      timeout = intent.getIntExtra("extra_timeout", 3600000);
    if (intent.getAction() != null)
      lastAction = intent.getAction();
    else lastAction = "action_check_enter";
    Log.restricted(this.logTag, ">> mLastAction: " + lastAction);
    startCoverageHandle();
    // Unlike the job variant, exit polling starts here on every API level.
    if ("action_check_exit".equals(lastAction))
      checkExitCoverage();
    return START_NOT_STICKY;
  }

  /**
   * Unregisters on the executor once the NAO service is ready. The static client is cleared only
   * if it still holds the client captured here, so a newer instance's client survives; this
   * instance's coverageRunning becomes false. If the wait fails, nothing changes.
   */
  public void stopCoverageClient() {
    if (coverageClient != null) {
      // This instance's client, even once a new service instance has made its own.
      final INAOCoverageClient client = coverageClient;
      executor.execute(new Runnable() {
        @Override
        public void run() {
          if (NaoServiceUtils.waitForNaoService()) {
            Log.alwaysWarn(logTag, ">> unregisterCoverageClient");
            NaoServiceManager.getService().getNaoContext().serviceManager.unregisterCoverageClient(client);
            if (coverageClient == client)
              coverageClient = null;
            coverageRunning = false;
          } else {
            Log.alwaysWarn(logTag, "Can't instantiate NaoContext");
          }
        }
      });
    } else {
      Log.alwaysWarn(logTag, "Cannot stop coverage client because not instantiated");
    }
  }

  /**
   * Scan listeners hear every exit, but the notifier only after an enter was recorded.
   * onExitCoverage follows onExitBeaconArea only when the device is outside the region (OS
   * geofence below O, beacon region from O). The service then stops in every case.
   */
  public void triggExitCoverageRegion(Context appContext) {
    Log.writeToLog(this.logTag, "triggExitCoverageRegion >> onBeaconCoverageExit");
    if (WakeUpScanController.getListeners() != null) {
      for (WeakReference<BleScanCallback> ref : WakeUpScanController.getListeners()) {
        BleScanCallback callback = ref.get();
        if (callback != null)
          callback.onExitCoverage();
      }
    }
    NAOWakeUpNotifier wakeUpNotifier = WakeUpScanController.getWakeUpNotifier(appContext);
    if (wakeUpNotifier != null && coverageEntered) {
      coverageEntered = false;
      wakeUpNotifier.onExitBeaconArea();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
              !AndroidGeofencingService.isInsideOSGeofence(appContext) ||
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                      !WakeUpScanController.isInsideBeaconRegion(appContext)) {
        wakeUpNotifier.onExitCoverage();
      }
    }
    stopCurrentService();
  }

  /**
   * stopSelf runs one second later on the main looper, and onDestroy's cleanup follows it.
   */
  public void stopCurrentService() {
    Log.restricted(this.logTag, " >> stopCurrentService");
    this.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        stopSelf();

      }
    }, 1000);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Log.restricted(this.logTag, ">> onTaskRemoved");
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {

    Log.restricted(this.logTag, ">> onDestroy");
    // The timeout task is posted only below Android O, so it is removed only there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      cancelTimeOutCheck();
    // Unregisters only when registration had succeeded.
    if (coverageRunning)
      stopCoverageClient();
    if (this.stateReceiver != null)
      unregisterReceiver(this.stateReceiver);
    // The client calls back into this instance, so the next instance makes its own.
    coverageClient = null;
    instance = null;
    super.onDestroy();
  }

  /**
   * The four sensor requests from the engine are only logged; nothing is enabled or prompted here.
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
