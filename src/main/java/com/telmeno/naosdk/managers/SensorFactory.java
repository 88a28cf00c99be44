/*
 * Builds and caches the Android sensor objects that the native layer requests through create,
 * keeping one instance per sensor type. The same instances serve a logging path: setLoggingSensors
 * creates any missing sensors with no observer and switches each one's mode, and create later
 * attaches the native observer to those existing objects. The wifi and BLE sensors report each
 * scan back here as the recorder, and onMeasurement passes the count of access points or beacons
 * to the logger. Wakelock requests are tied to whether the device is inside an OS geofence.
 */
package com.telmeno.naosdk.managers;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.models.BleAdvertisementBatch;
import com.telmeno.models.ScanPayload;
import com.telmeno.models.SensorRecorder;
import com.telmeno.models.WifiMeasurement;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.ISensorProxyFactory;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;
import com.telmeno.sensor.AbstractBleSensor;
import com.telmeno.sensor.BleScanSensor;
import com.telmeno.sensor.MagnetoSensor;
import com.telmeno.sensor.MemsSensor;
import com.telmeno.sensor.OsLocationSensor;
import com.telmeno.sensors.WifiSensor;

public class SensorFactory extends ISensorProxyFactory implements SensorRecorder {

	private ContextWrapper contextWrapper;
	private LoggerNaoLocationListener logger;
	/**
	 * Serializes onMeasurement calls, which may come from different sensors' threads, so logger
	 * notifications never interleave.
	 */
	private Object measurementLock = new Object();

	public void setLogger(LoggerNaoLocationListener logger) {
		this.logger = logger;
	}

	/**
	 * Created lazily, either by initSensors or by create, and never cleared, so later calls reuse
	 * the same instances.
	 */
	protected WifiSensor wifiSensor;
	protected MemsSensor memsSensor;
	protected MagnetoSensor memsMagnetoSensor;
	protected AbstractBleSensor bleSensor;
	protected OsLocationSensor locosSensor;

	public SensorFactory(ContextWrapper context) {
		contextWrapper = context;
	}

	private boolean hasBluetoothPermission(ContextWrapper context){
		int permissionCheck_bluetooth = context.getApplicationContext().checkCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH);
		int permissionCheck_bluetooth_admin = context.getApplicationContext().checkCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN);
		// BLE is only started when both BLUETOOTH and BLUETOOTH_ADMIN are granted. If either is
		// missing, initBluetooth returns false and bleSensor stays null.
		boolean success = ((permissionCheck_bluetooth == PackageManager.PERMISSION_GRANTED) && (permissionCheck_bluetooth_admin == PackageManager.PERMISSION_GRANTED));
		return success;
	}

	private boolean initBluetooth(ContextWrapper context, ISensorObserver observer) {
		if (!hasBluetoothPermission(context)){
			Log.alwaysWarn(getClass().getName(), "BLUETOOTH permission not granted to the given package ...");
			return false;
		}

		// BleScanSensor is only created on API 18 or later. On older versions this returns false,
		// so callers must treat BLE as absent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.alwaysWarn(getClass().getName(), "Device on version >= 4.3  -> Create BleSensor43");
			bleSensor = new BleScanSensor(context, observer);
			return true;
		} else {
			Log.alwaysWarn(getClass().getName(), "BlueTooth not started for this android version : " + Build.VERSION.SDK_INT);
		}
		return false;
	}

	public void setLoggingSensors(boolean recordWifi, boolean recordBle, boolean recordMems, boolean recordOsLocation) {
		// Creates any missing sensors first, so a sensor whose BLE init failed is the only kind of
		// null sensor left.
		initSensors();
		if (wifiSensor != null) {
			if (recordWifi) {
				// Each flag picks the first setMode argument, 0 when recording is on and 1 when it
				// is off. The second argument is always 1.
				wifiSensor.setMode(0, 1);
				Log.alwaysWarn(getClass().getName(), "Starting wifi sensors from logger .....");
			} else {
				wifiSensor.setMode(1, 1);
				Log.alwaysWarn(getClass().getName(), "Stoping wifi sensors from logger .....");
			}
		}
		if (bleSensor != null) {
			if (recordBle) {
				bleSensor.setMode(0, 1);
				Log.alwaysWarn(getClass().getName(), "Starting ble sensors from logger .....");
			} else {
				bleSensor.setMode(1, 1);
				Log.alwaysWarn(getClass().getName(), "Stoping ble sensors from logger .....");
			}
		}
		if (locosSensor != null) {
			if (recordOsLocation) {
				locosSensor.setMode(0, 1);
				Log.alwaysWarn(getClass().getName(), "Starting locos sensors from logger .....");
			} else {
				locosSensor.setMode(1, 1);
				Log.alwaysWarn(getClass().getName(), "Stoping locos sensors from logger .....");
			}
		}
		if (memsSensor != null) {
			if (recordMems) {
				memsSensor.setMode(0, 1);
				Log.alwaysWarn(getClass().getName(), "Starting mems sensors from logger .....");
			} else {
				memsSensor.setMode(1, 1);
				Log.alwaysWarn(getClass().getName(), "Stoping mems sensors from logger .....");
			}
		}
	}

	/**
	 * Sensors made here have null observers. The native observer is attached later when create is
	 * called for the same type.
	 */
	private void initSensors() {

		if (wifiSensor == null)
		{
			wifiSensor = new WifiSensor(contextWrapper, null, false);
			wifiSensor.setRecorder(this);
		}
		// The short-circuit calls initBluetooth only when no BLE sensor exists. If it fails,
		// bleSensor stays null and it is tried again on the next call.
		if ((bleSensor == null) && (initBluetooth(contextWrapper, null)))
		{
			bleSensor.setRecorder(this);
		}
		if (memsSensor == null)
		{
			memsSensor = new MemsSensor(contextWrapper, null);
		}
		if (locosSensor == null)
		{
			locosSensor = new OsLocationSensor(contextWrapper, null);
		}
		if (memsMagnetoSensor == null)
		{
			// memsSensor was set just above, so the magneto sensor always wraps a non-null MEMS
			// sensor here.
			memsMagnetoSensor = new MagnetoSensor(contextWrapper, memsSensor);
		}
	}

	@Override
	public void setUuidMap(UuidMap map) {

	}

	@Override
	public void requestWakelock(boolean offlinePower) {
		// Without offline power the lock is always acquired. With offline power it is acquired
		// only inside an OS geofence. For example, (true, outside) takes no lock, and (false,
		// outside) takes one.
		if (!offlinePower || AndroidGeofencingService.isInsideOSGeofence()) {
			NaoServiceManager.acquireWakeLock(contextWrapper.getApplicationContext());
		}
	}

	@Override
	public void releaseWakelock(boolean offlinePower) {
		// Releases in the mirror case: always without offline power, and with offline power only
		// when outside the geofence, so a lock kept inside the fence survives the request.
		if (!offlinePower || !AndroidGeofencingService.isInsideOSGeofence()) {
			NaoServiceManager.releaseWakeLock();
		}
	}

	@Override
	public ISensorProxy create(TSENSORTYPE sensorType, ISensorObserver observer) {
		Log.restricted(getClass().getName(), "Create ISensorProxy from native : " + sensorType);

		// Each case reuses the cached sensor and rebinds its observer, so the native layer and the
		// logging path share one sensor per type.
		switch (sensorType) {
		case WIFI:
		{
			if (wifiSensor == null) {
				wifiSensor = new WifiSensor(contextWrapper, observer, false);
			} else {
				wifiSensor.setObserver(observer);
			}
			// The recorder is set on both paths, so wifi scans always reach onMeasurement whatever
			// observer is attached.
			wifiSensor.setRecorder(this);

			return wifiSensor;
		}
			case BLE:
			{
			   if (bleSensor == null) {
                   boolean bleSensorInit = initBluetooth(contextWrapper, observer);
                   if (bleSensorInit == true)
                   {
                       bleSensor.setRecorder(this);
                       return bleSensor;
                   } else {
                       // Leaving the switch here makes create return null when BLE cannot be
                       // initialised.
                       break;
                   }
               }else {
				   bleSensor.setDataSink(observer);
                   bleSensor.setRecorder(this);
                   return bleSensor;
			   }
			}

			case MEMS:
			{
				if (memsSensor == null) {
					memsSensor = new MemsSensor(contextWrapper, observer);
				} else {
					memsSensor.setObserver(observer);
				}
				return memsSensor;
			}

			case LOCOS:
			{
				if (locosSensor == null) {
					locosSensor = new OsLocationSensor(contextWrapper, observer);
				} else {
					locosSensor.setObserver(observer);
				}
				return locosSensor;
			}

			case MEMS_MAGNETO:
			{
				if (memsMagnetoSensor == null) {
					// The first creation passes the current memsSensor rather than the observer.
					// The observer is only attached on a later create call.
					memsMagnetoSensor = new MagnetoSensor(contextWrapper, memsSensor);
				} else {
					memsMagnetoSensor.setObserver(observer);
				}
				return memsMagnetoSensor;
			}

			default: {
				// Unhandled types fall through to return null.
				Log.alwaysWarn(getClass().getName(), "sensorType problem ...");
			}
		}

		return null;
	}

	@Override
	public void onMeasurement(ScanPayload measurement) {
		synchronized (measurementLock) {
			// Compares exact classes, so a subclass of either measurement type is ignored. Counts
			// go to the logger only if one has been set.
			if (measurement.getClass() == WifiMeasurement.class){
				WifiMeasurement wifiMeasurement = (WifiMeasurement) measurement;
				int apCount = wifiMeasurement.getCount();
				if (logger != null) {
					logger.NotifyWifiAPsNumberUpdate(apCount);
				}
			} else if (measurement.getClass() == BleAdvertisementBatch.class){
 				BleAdvertisementBatch bleMeasurement = (BleAdvertisementBatch)measurement;
				int entryCount = bleMeasurement.getEntryCount();
				if (logger != null) {
					logger.NotifyBleBeaconsNumberUpdate(entryCount);
				}
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {

	}

	/**
	 * Only sensors that were created are shut down. The fields keep their references, so a later
	 * create or setLoggingSensors reuses these same objects.
	 */
	public void stopSensors() {
		if (wifiSensor != null) {
			Log.alwaysWarn(getClass().getName(), "quit wifi sensor  .....");
			wifiSensor.requestShutdown();
		}
		if (bleSensor != null) {
			Log.alwaysWarn(getClass().getName(), "quit ble sensor  .....");

			bleSensor.requestShutdown();
		}
		if (locosSensor != null) {
			Log.alwaysWarn(getClass().getName(), "quit osloc sensor  .....");
			locosSensor.requestShutdown();
		}
		if (memsSensor != null) {
			Log.alwaysWarn(getClass().getName(), "quit mems sensor  .....");
			memsSensor.requestShutdown();
		}
		if (memsMagnetoSensor != null) {
			Log.alwaysWarn(getClass().getName(), "quit mems magneto sensor  .....");
			memsMagnetoSensor.requestShutdown();
		}

	}
}
