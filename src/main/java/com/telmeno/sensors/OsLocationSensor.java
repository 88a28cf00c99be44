/*
 * Delivers OS location fixes from the network and GPS providers to an observer as LocationPacket
 * bytes. The constructor starts a looper thread whose run() obtains the LocationManager, moves the
 * status from 0 to 1 and creates the static handler. startHardware and stopHardware only post
 * messages to that handler, so startLocationUpdates and stopLocationUpdates run on the sensor
 * thread. Updates are requested from that thread, so the LocationListener callbacks arrive on its
 * looper. Each fix overwrites the shared locationSample under its lock and goes to the data filter
 * and the observer; updateExternalLocation feeds fixes from outside through the same packet.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmeno.helpers.Log;
import com.telmeno.models.LocationPacket;
import com.telmeno.models.SensorBase;
import com.telmeno.models.SensorListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

public class OsLocationSensor extends SensorBase implements LocationListener {
    /**
     * Static, so a second instance replaces the handler of the first, and startHardware and
     * stopHardware of any instance post to the newest thread.
     */
    protected static OsLocationHandler handler;// handler on the sensor thread's looper

    /**
     * Set in run(); it stays null until then, or when the location service is unavailable.
     */
    private LocationManager locationManager;
    /**
     * When non-null, receives each packet and each change in GPS availability.
     */
    private SensorListener dataFilter;

    /**
     * A single packet reused for every fix; both update paths lock on it while writing and
     * serializing.
     */
    private LocationPacket locationSample;

    /**
     * Last provider status passed to setGpsStatus. It starts as OUT_OF_SERVICE, so the first
     * AVAILABLE status is reported.
     */
    private int gpsStatus = LocationProvider.OUT_OF_SERVICE;
    /**
     * A value of 0, passed together with a minimum distance of 0, asks providers for updates as
     * often as they produce them.
     */
    private long minUpdateTime = 0;

    /**
     * Prevents registering the listener twice; cleared in stopLocationUpdates.
     */
    boolean updatesRequested = false;

    public OsLocationSensor(ContextWrapper ctx, ISensorObserver observer) {
        super.setObserver(observer);
        context = ctx;
        // Status 0 lasts until run() gets the LocationManager on the sensor thread and moves the
        // status to 1, so startHardware can fail before that.
        this.sensorType = 0;
        // Started last: run() reads the context and sets the status.
        thread = new Thread(this);
        thread.setName("OSLOC_Thread");
        thread.start();
    }

    /**
     * Static check that needs no instance: true when either the network or the GPS provider is
     * enabled. Any exception is logged and gives false.
     */
    public static boolean isLocationProviderEnabled(ContextWrapper ctx) {

        boolean result = false;
        LocationManager locManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        try {
            if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                return true;
            if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return true;
        } catch (Exception e) {
            Log.alwaysError("OSLocSensor", "Exception in OSLocSensor: checkLocationProviders Enabled  > " + e.getMessage());
        }

        return result;
    }

    private boolean startLocationUpdates() {

        Log.restricted(OsLocationSensor.class.getName(), "startSensorImpl mStatus >> " + sensorType + ", mLocManager != null: " + (locationManager != null));

        // Refuses before run() has set status 1 and then returns false. When already running, it
        // logs the warning but still returns true, since the result only reflects status 2.
        if (sensorType != 1 || locationManager == null) {
            Log.alwaysWarn(OsLocationSensor.class.getName(),  "Cannot start Network Listener " +
                    "because previous status = " +
                    String.valueOf(sensorType));
        }
        else {
            try {
                if (!updatesRequested) {
                    Log.restricted(getClass().getName(), "requestLocationUpdates...Network");
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minUpdateTime, 0, this);
                    Log.restricted(getClass().getName(), "requestLocationUpdates...GPS");
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minUpdateTime, 0, this);
                    updatesRequested = true;
                }

                // Reached only if both requests succeed. If either throws, the status stays 1, no
                // listener stays registered and the method returns false.
                sensorType = 2;
                state = 0;
            } catch (SecurityException e) {
                Log.alwaysError(OsLocationSensor.class.getName(),
                        "SecurityException in startSensor() > " + e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.alwaysError(OsLocationSensor.class.getName(),
                        "IllegalArgumentException in startSensor() > " + e.getMessage());
            } catch (RuntimeException e) {
                Log.alwaysError( OsLocationSensor.class.getName(), "RuntimeException in startSensor(): " + e.getMessage() );
            }
            if (sensorType != 2)
                locationManager.removeUpdates(this);
        }

        Log.restricted( OsLocationSensor.class.getName(), "startSensorImpl mStatus >> " + sensorType );

        return this.sensorType == 2;
    }

    private void stopLocationUpdates() {
        // Acts only from status 2; otherwise the stop is ignored. Clearing updatesRequested lets
        // the next start register both providers again.
        if (this.sensorType == 2 && locationManager != null) {
            locationManager.removeUpdates(this);
            updatesRequested = false;
            this.sensorType = 1;
            state = 1;
        }
    }

    /**
     * Same check as the static method, on this instance's manager. A null manager raises an
     * exception that the catch handles, so the result is false.
     */
    public boolean areProvidersEnabled() {
        boolean result = false;

        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                return true;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return true;
        } catch (Exception e) {
            Log.alwaysError(OsLocationSensor.class.getName(),
                    "Exception in OSLocSensor: checkLocationProviders Enabled " +
                            " > " + e.getMessage());
        }

        return result;
    }

    @Override
    public void run() {
        // Runs once on the sensor thread. Looper.loop() blocks until the looper is quit, and all
        // handler messages are processed inside it.
        Looper.prepare();
        looper = Looper.myLooper();
        if (context != null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Log.alwaysError(OsLocationSensor.class.getName(), "Error : Cannot initialize OS Location Service");
        }
        else{
            sensorType = 1;
            areProvidersEnabled();
        }
        // The handler is created on this thread, so messages from startHardware and stopHardware
        // run here. Until then startHardware returns false.
        handler = new OsLocationHandler(this);
        locationSample = new LocationPacket();
        state = 1;
        Looper.loop();
    }

    @Override
    protected void finalize() {}

    @Override
    public void start() {
        Log.alwaysWarn(OsLocationSensor.class.getName(), "Starting OSLoc sensors from native .....");
        dispatchStatus(0, 0);
    }

    @Override
    public void stop() {
        Log.alwaysWarn(OsLocationSensor.class.getName(), "Stoping OSLoc sensors from native .....");
        dispatchStatus(1, 0);
    }

    @Override
    public void reset() {
        boolean restartSensor = sensorType == 2;
        dispatchStatus(1, 0);
        if (restartSensor)
            dispatchStatus(0, 0);
    }

    public void pause() {
    }
    public void resume() {
    }

    public boolean isRunning() {
        return sensorType == 2;
    }
    public void setPowerMode(TSENSORPOWERMODE mode) {}
    public void setConfigParam(SensorConfigParam param) {}

    /**
     * Returns true as soon as the message is queued. The start itself happens later on the sensor
     * thread, so isRunning can still be false right after this returns. Returns false only before
     * run() has created the handler.
     */
    public boolean startHardware() {
        boolean result = true;
        if (handler != null){
            handler.sendEmptyMessage(OsLocationHandler.START_SCANNING);
        }
        else{
            result = false;
        }
        return result;
    }

    public void stopHardware()  {
        if (handler != null) {
            handler.sendEmptyMessage(OsLocationHandler.STOP_SCANNING);
        }

        // Waits, at most 10 x 20 ms, for the sensor thread to stop, so a start that follows is not
        // dropped by dispatchStatus.
        int nAttempts = 0;
        while (nAttempts < 10 && sensorType == 2) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
            ++nAttempts;
        }
    }

    public boolean isActive() {return areProvidersEnabled();}

    /**
     * Bound to the looper of the thread that creates it, which is the sensor thread in run(). It
     * holds the sensor through a WeakReference, so the static field does not keep a sensor
     * reachable, and messages for a collected sensor are dropped.
     */
    protected static class OsLocationHandler extends Handler {

        public static final int START_SCANNING = 1;
        public static final int STOP_SCANNING = 2;

        protected WeakReference<OsLocationSensor> sensorRef;

        public OsLocationHandler(OsLocationSensor sensor) {
            sensorRef = new WeakReference<OsLocationSensor>(sensor);
        }

        @Override
        public void handleMessage(Message msg) {
            OsLocationSensor sensor = sensorRef.get();

            if (msg == null || sensor == null)
                return;

            // START_SCANNING and STOP_SCANNING map to startLocationUpdates and
            // stopLocationUpdates; any other code is logged.
            switch (msg.what) {
                case START_SCANNING:
                    sensor.startLocationUpdates();
                    break;
                case STOP_SCANNING:
                    sensor.stopLocationUpdates();
                    break;
                default:
                    Log.alwaysError(OsLocationHandler.class.getName(), "Unexpected message!");
                    break;
            }
        }
    }

    /**
     * Takes a fix from outside the OS listener. Unlike onLocationChanged, it keeps the location's
     * own time, leaves the GPS status and the data filter untouched, and notifies only the
     * observer.
     */
    public void updateExternalLocation(Location location) {
        synchronized (locationSample)    {
            Log.restricted( getClass().getName(), " onExternalLocationChanged");
            locationSample.setLocation(location.getTime(), location);

            if (observer != null) {
                observer.notifyOfNewData( TSENSORTYPE.LOCOS, locationSample.toByteArray() );
            }
            return;
        }
    }

    @Override
	public void onLocationChanged(Location location) {
        // A fix that carries an accuracy value marks GPS as available before the packet is
        // updated.
        if (location.hasAccuracy())
            setGpsStatus(LocationProvider.AVAILABLE);

        synchronized (locationSample)    {
            // Stamps the packet with the local wall-clock time rather than the time of the fix.
            locationSample.setLocation(System.currentTimeMillis(), location);
            Log.restricted(getClass().getName(),
                    "OS location update; accuracy : " + location.getAccuracy() + " meters");

            if (dataFilter != null) {
                dataFilter.onLocationPacket(locationSample);
            }
            if (observer != null) {
                observer.notifyOfNewData( TSENSORTYPE.LOCOS, locationSample.toByteArray() );
            }
        }
    }

	public void onProviderDisabled(String provider) {
        Log.alwaysWarn(OsLocationSensor.class.toString(),"[" + provider + "] Provider is disabled");
	}

	public void onProviderEnabled(String provider) {
        Log.alwaysWarn(OsLocationSensor.class.toString(), "["+provider + "] Provider is enabled");
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
        // The provider status goes straight to setGpsStatus, whichever provider reported it.
        setGpsStatus(status);
	}

    /**
     * Reports changes only. AVAILABLE maps to true and every other status to false. A move from
     * OUT_OF_SERVICE to TEMPORARILY_UNAVAILABLE therefore reports false again, because the raw
     * codes differ.
     */
    public void setGpsStatus(int status) {
        if (status != gpsStatus) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    if (dataFilter != null)
                        dataFilter.onGpsStatusChanged(true);
                    break;
                default:
                    if (dataFilter != null)
                        dataFilter.onGpsStatusChanged(false);
            }

            gpsStatus = status;
        }
    }
}
