/*
 * An abstract Android bound service that hosts one NaoContext, with static helpers for binding to
 * it and for a partial wake lock. startService binds the application context with BIND_AUTO_CREATE
 * through one static ServiceConnection. When the connection arrives, the service instance is
 * stored for getService, and onBind creates the NaoContext returned by getNaoContext. stopService
 * unbinds and clears that instance. The wake-lock helpers share one lazily created lock and act
 * only when the WAKE_LOCK permission is granted and the geofencing service is registered.
 */
package com.telmeno.naosdk.managers;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.helpers.PermissionUtils;
import com.telmeno.helpers.PrefHelper;

public abstract class NaoServiceManager extends Service {

    private static String logTag = NaoServiceManager.class.getName();
    private NaoContext naoContext;
    /**
     * Null until onServiceConnected runs, and cleared again by stopService.
     */
    private static NaoServiceManager instance;
    private static boolean bound = false;
    protected final IBinder binder = new ServiceBinder();
    private static Context appContext;
    /**
     * One static connection object is used for every bind and unbind, so unbindService matches the
     * earlier bindService.
     */
    private static ServiceConnection serviceConnection =  new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.alwaysWarn(getClass().getName(), "onServiceConnected --> "+name.getPackageName()+" : "+name.getShortClassName());
            // The cast holds because onBind returns this class's ServiceBinder.
            instance = ((NaoServiceManager.ServiceBinder) binder).getServiceInstance();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.alwaysWarn(getClass().getName(), "onServiceDisconnected --> "+name.getPackageName()+" : "+name.getShortClassName());
            // Only the flag is cleared here. instance keeps pointing at the old service until
            // stopService runs.
            bound = false;
        }
    };

    private static PowerManager.WakeLock wakeLock;

    public class ServiceBinder extends Binder {
        final NaoServiceManager service = NaoServiceManager.this;
        public NaoServiceManager getServiceInstance() {
            return service;
        }
    }

    public static NaoServiceManager getService() {
        return instance;
    }



    public static void startService(Context context, Class<?> service) {
        // The application context is used so the binding does not depend on the lifetime of the
        // caller's context.
        appContext = context.getApplicationContext();
        Intent intent = new Intent(context, service);
        // Binding is asynchronous, so getService returns null until onServiceConnected has run.
        appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void stopService() {
        // Without an earlier connection this does nothing. An IllegalArgumentException from
        // unbinding is logged, and the fields are still reset.
        if (appContext != null && bound) {
            try{
                appContext.unbindService(serviceConnection);
            }catch (IllegalArgumentException e){
                Log.alwaysWarn(logTag, "can't unbind nao service : "+e.toString());
            }

            instance = null;
            bound = false;
        }
    }


    public static void acquireWakeLock(Context context) {
        if (!isWakeLockEnabledForBackground(context)) {
            return;
        }

        // The lock is created on the first call and reused by every later acquire and release.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"NAO_SDK_PARTIAL_WAKE_LOCK");
        }
        // Wake locks count acquisitions by default. Acquiring only when the lock is not held keeps
        // the count at one, so a single releaseWakeLock frees it.
        if (wakeLock != null && !wakeLock.isHeld()) {
            Log.writeToLog(logTag, "acquireWakeLock");
            wakeLock.acquire();
            if (!wakeLock.isHeld()) {
                Log.writeToLog(logTag, "Unable to hold wakeLock.");
            }
        }
    }

    public static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.writeToLog(logTag, "releaseWakeLock");
            wakeLock.release();
            if (wakeLock.isHeld()) {
                Log.writeToLog(logTag, "Unable to release wakeLock.");
            }
        }
    }

    public static boolean isWakeLockEnabledForBackground(Context context) {
        return PermissionUtils.hasPermission(context, "android.permission.WAKE_LOCK") &&
                NaoServiceUtils.isServiceRegistered(context, "com.telmeno.naosdk.controllers.AndroidGeofencingService");
    }

    public NaoContext getNaoContext() {
        return naoContext;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.alwaysWarn(NaoServiceManager.this.getClass().getName(), "onBind service ............. ");
        // A new NaoContext is built each time onBind runs, which creates the native manager for
        // this service.
        naoContext = new NaoContext(this);
        PrefHelper.put(this.getApplicationContext(), "[logger]service_name", this.getClass().getName());
        return binder;
    }

    public boolean onUnbind(Intent intent) {
        // Returning false tells the system not to call onRebind when clients bind again.
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.alwaysWarn(NaoServiceManager.this.getClass().getName(), "onCreate service ............. ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.alwaysWarn(NaoServiceManager.this.getClass().getName(), "onStartCommand service ............. START_STICKY");
        PrefHelper.put(this.getApplicationContext(), "[logger]service_name", this.getClass().getName());
        // START_STICKY asks the system to recreate the service after it is killed, if it had been
        // started.
        return START_STICKY;
    }
}
