/*
 * Wraps the platform LocationManager as a sensor whose work runs on its own looper thread. The
 * constructor starts the thread, and run() fetches the location manager, sets state 1 and creates
 * the handler. startSensor and stopSensor post messages 1 and 2 to that handler, so requestUpdates
 * and removeUpdates run on the sensor thread. Each location update refreshes one shared
 * LocationFix2 and hands it to the recorder and the observer. State 0 means not initialized, 1
 * initialized and 2 running.
 */
package com.telmeno.sensor;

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
import com.telmeno.models.LocationFix2;
import com.telmeno.models.SensorBase;
import com.telmeno.models.SensorRecorder;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

public class OsLocationSensor extends SensorBase implements LocationListener {

	/**
	 * Stops the listener from being registered twice; only removeUpdates clears it.
	 */
	boolean updatesRequested = false;
	private LocationManager locationManager;
	private SensorRecorder recorder;
	private int accuracyStatus = LocationProvider.OUT_OF_SERVICE;
	private LocationFix2 fix; 
	
	/**
	 * Passed as the minimum time between updates, with a minimum distance of 0.0F, so both
	 * providers report as often as they can.
	 */
	private long updateInterval = 0;

	/**
	 * Static, so every instance shares it; it is set in run(). Until then startSensor returns
	 * false and stopSensor does nothing.
	 */
	protected static LocationHandler handler = null;

	public OsLocationSensor(ContextWrapper context, ISensorObserver observer) {
		this.setObserver(observer);
		this.context = context;
		// not initialized
		this.state = 0;
		// Started last: run() reads the context and sets the state.
		this.thread = new Thread(this);
		this.thread.setName("OSLOC_Thread");
		this.thread.start();
		
	}
	
	/**
	 * Returns true if the network or GPS provider is enabled. Any exception is logged and gives
	 * false, including the one raised when run() never obtained a location manager.
	 */
	public boolean hasEnabledProvider() 
	{
		boolean hasLocation = false;

		try
		{
			hasLocation =locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||			
					locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			
		} catch (Exception ex)
		{
			Log.alwaysError(this.getClass().getName(), "Exception in OSLocSensor: checkLocationProviders Enabled  > " + ex.getMessage());
		}

		return hasLocation;
	}
	
	/**
	 * Gets its own LocationManager from the given context, so it needs no instance and no running
	 * sensor thread.
	 */
	public static boolean isLocationEnabled(ContextWrapper ctx) {
		boolean hasLocation = false;
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		
		try
		{
			hasLocation =locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||			
					locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		} 
		catch (Exception ex) 
		{
			Log.alwaysError("OSLocSensor","Exception in OSLocSensor: checkLocationProviders Enabled  > " + ex.getMessage());
		}
		
		return hasLocation;
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		Looper.prepare();
		
		looper = Looper.myLooper();
		
		// With a null context the state stays 0, and requestUpdates will refuse to start.
		if (this.context != null) {
			locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		}
		if (locationManager == null) {
			Log.alwaysError(this.getClass().getName(), "Error : Cannot initialize OS Location Service");
		} else {
			// initialized
			this.state = 1;
			hasEnabledProvider();
		}
		
		// Created after Looper.prepare, so it is bound to this thread's looper; messages posted
		// from other threads are handled here.
		handler = new LocationHandler(this);
		
		// onLocationChanged uses this object, and updates are only requested after this line runs
		// on the same thread.
		fix = new LocationFix2();
		
		this.stopped = 1;
		
		// Process messages for this sensor thread
		Looper.loop();		
	}
	
	@Override
	protected void finalize() {

	}


	/**
	 * Sends the start command to the sensor thread.
	 */
	@Override
	public void start() {
		Log.alwaysWarn(this.getClass().getName(), "Starting OSLoc sensors from native .....");
		// start command
		sendCommand(0, 0);

	}

	@Override
	public boolean isRunning() {
		return this.state == 2;
	}

	@Override
	public void stop() {
		Log.alwaysWarn(this.getClass().getName(), "Stoping OSLoc sensors from native .....");
		// stop command
		sendCommand(1, 0);		
	}

	/**
	 * Stops the sensor and starts it again if it was running.
	 */
	@Override
	public void reset() {
		// Read before the stop command is sent, so the restart follows the state the sensor had
		// before the reset.
		int currentState = state;
		
		this.sendCommand(1, 0);
		
		if (currentState == 2) {
			this.sendCommand(0, 0);
		}
		
	}
	
	// Requests updates from the network and GPS providers
	private boolean requestUpdates() {
		
		// Only state 1 can start updates. A request while already running takes the else branch
		// and logs a warning, but the final check still returns true.
		if (this.state == 1 && this.locationManager != null) {
			try {
				// start updating if not already
				if (!updatesRequested) {
					Log.restricted(this.getClass().getName(), "requestLocationUpdates...Network");
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, this.updateInterval, 0.0F, this);
					Log.restricted(this.getClass().getName(), "requestLocationUpdates...GPS");
			        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.updateInterval, 0.0F, this);
					// Set only after both requests succeed. If the GPS request throws, the flag
					// stays false and the state stays 1.
					updatesRequested = true;
				}
				// running
				this.state = 2;
				this.stopped = 0;
			} catch (SecurityException se) {
				Log.alwaysError(this.getClass().getName(), "SecurityException in startSensor() > " + se.getMessage());
			} catch (IllegalArgumentException iae) {
				Log.alwaysError(this.getClass().getName(), "IllegalArgumentException in startSensor() > " + iae.getMessage());
			} catch (RuntimeException re) {
				Log.alwaysError(this.getClass().getName(), "RuntimeException in startSensor(): " + re.getMessage());
			}
			if (this.state != 2) {
				// a provider that failed leaves no listener registered
				locationManager.removeUpdates(this);
			}
		} else {
			Log.alwaysWarn(this.getClass().getName(), "Cannot start Network Listener because previous status = " + String.valueOf(this.state));
		}
		
		if (this.state == 2) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public boolean startSensor() {
		
		boolean ret = true;
		
		// Returns true once the message is queued, not once updates have actually started.
		if (handler != null)
		{
			// request updates
			handler.sendEmptyMessage(1);
		}
		else
		{
			ret = false;
		}
		
		return ret;
	}	

	@Override
	public void stopSensor() {
		
			if (handler != null)
			{
				// remove updates
				handler.sendEmptyMessage(2);
			}
	}

	/**
	 * Acts only in state 2; in any other state the call does nothing.
	 */
	private void removeUpdates() {

		/**
		 * Removing updates for this listener removes them
		 * for both providers.
		 */
		if (this.state == 2
					&& this.locationManager != null) {
			locationManager.removeUpdates(this);
			updatesRequested = false;
			
			// initialized
			this.state = 1;
			this.stopped = 1;
		} 
	}

	@Override
	public boolean isActive() {
		return hasEnabledProvider();
	}

	@Override
	public void onLocationChanged(Location location) {

		// Only raises the status to AVAILABLE; lowering it is left to onStatusChanged.
		if (location.hasAccuracy()) {
			this.setAccuracyStatus(LocationProvider.AVAILABLE);
		}

		// The same fix object is overwritten on every update rather than replaced.
		fix.update(System.currentTimeMillis(), location);
		Log.restricted(this.getClass().getName(), "OS location update; accuracy : " + location.getAccuracy() + " meters");
		
		if (recorder != null) {
			recorder.record(fix);
		}
		if (observer != null) {
			observer.notifyOfNewData(TSENSORTYPE.LOCOS, fix.getData());
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.alwaysWarn(this.getClass().toString(), "[" + provider + "] Provider is disabled");
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.alwaysWarn(this.getClass().toString(), "[" + provider + "] Provider is enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		this.setAccuracyStatus(status);
	}
	
	public void setAccuracyStatus(int status) {
		
		// The recorder is told only when the status changes. The field starts at OUT_OF_SERVICE,
		// so the first AVAILABLE calls setAccurate(true). Any other status, such as
		// TEMPORARILY_UNAVAILABLE, calls setAccurate(false).
		if (status != accuracyStatus) {
			switch(status) {
			case LocationProvider.AVAILABLE:
				if (recorder != null) {
					recorder.setAccurate(true);
				}
				break;
			default:
				if (recorder != null) {
					recorder.setAccurate(false);
				}
				break;
			}
			accuracyStatus = status;
		}
	}
	
	/**
	 * Runs location update requests on the sensor thread.
	 * Holds the sensor through a weak reference.
	 */
	protected static class LocationHandler extends Handler {

		protected WeakReference<OsLocationSensor> owner;

		public LocationHandler(OsLocationSensor owner) {
		    this.owner = new WeakReference<OsLocationSensor>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			
			// The weak reference is cleared once the sensor is no longer reachable; the message is
			// then dropped.
			OsLocationSensor punchingObject = this.owner.get();
			
			if (msg == null || punchingObject== null) {
				return;
			}
			
			// What 1 starts updates and 2 stops them; any other value is only logged.
			switch(msg.what) {
			case 1:
				// request updates
				punchingObject.requestUpdates();
				break;
			case 2:
				// remove updates
				punchingObject.removeUpdates();
			break;
			default:
				Log.alwaysError(this.getClass().getName(), "Unexpected message!");
			}
		}
		
	}

}
