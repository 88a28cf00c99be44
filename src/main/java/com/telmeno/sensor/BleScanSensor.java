/*
 * Scans for BLE advertisements and feeds each one into the base class batch. Before API 21 it uses
 * the adapter's startLeScan with itself as the callback. From API 21 it uses a BluetoothLeScanner
 * with a lazily built ScanCallback, whose results are posted onto the sensor thread's looper.
 * Scanning starts in isSensorAvailable, which the base class calls during startMeasurement, and
 * stops in stopMeasuring. Each result checks isStale and, once a second has passed without a
 * flush, posts message 1 so the base class flushes the batch.
 */
package com.telmeno.sensor;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;

import com.telmeno.helpers.Log;
import com.telmeno.models.BleAdvertisementBatch;
import com.telmeno.naosdk.api.ISensorObserver;

import java.util.ArrayList;
import java.util.List;

public class BleScanSensor extends AbstractBleSensor implements BluetoothAdapter.LeScanCallback {

	private ScanCallback scanCallback; // bluetooth api 21
	
	/**
	 * Only controls the first-result log; it is reset to false when scanning stops.
	 */
	boolean firstMeasurementReceived = false;


	/**
	 * Builds the callback once and keeps it, so stopScan receives the same object that startScan
	 * registered.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initScanCallback() {


		if (scanCallback == null) {
			scanCallback = new ScanCallback() {

	    		@Override
	    		public void onScanResult(int callbackType, final ScanResult result) {
	    			// The flag is set inside the posted task, so every result that arrives before
	    			// that task runs logs this line.
	    			if (!firstMeasurementReceived) {
	    				Log.alwaysWarn(getClass().getName(),"BLE Scan : success, first measurement received from the sensor");
	    			}

	    			// Hands the work to the sensor looper, so additions and flush requests run on
	    			// the same thread as the handler's messages.
	    			Handler looperHandler = new Handler(looper);
	    			Runnable task = new Runnable() {         
	    	            public void run() {
	    	            	firstMeasurementReceived = true;

	    	    			String address = result.getDevice().getAddress();
	    	    			int rssi = result.getRssi();
	    	    			long currentTime = System.currentTimeMillis();

	    	    			// getScanRecord() can return null; the advertisement then has no record.
	    	    			addMeasurement(address, rssi, currentTime, result.getScanRecord() == null ? null : result.getScanRecord().getBytes());

	    	    			if (isStale(currentTime)) {
	    	    				if (handler != null) {
	    	    					handler.sendEmptyMessage(1); // flush scan
	    	    				}
	    	    			}
	    	            }
	    	        };

	    			looperHandler.post(task);   			
	    		}

	    		@Override
	    		public void onBatchScanResults(List<ScanResult> results) {
	    			Log.alwaysWarn(getClass().getName(),"BLE Scan : onBatchScanResults ..........................");

	    		}

	    		@Override
	    		public void onScanFailed(int errorCode) {
	    			Log.alwaysWarn(getClass().getName(),"BLE Scan : onScanFailed with code : "+errorCode);
	    			// Only a registration failure retries the launch; other codes are just logged.
	    			if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
	    				launchScan();
	    			}
	    		}
	    	};
		}

	}



	public BleScanSensor(ContextWrapper context, ISensorObserver obs) {
		super(context, obs);

	}
	

	/**
	 * Besides checking, this resets the batch and the staleness clock and launches the scan. It
	 * returns false when there is no adapter or when every launch attempt fails.
	 */
	@Override
	protected boolean isSensorAvailable() {
		bleMeasurement = new BleAdvertisementBatch();
		lastMeasurementTime = System.currentTimeMillis();

		if (bluetoothAdapter == null) {

			Log.alwaysWarn(getClass().getName(),"BLE Sensor BluetoothAdapter.getDefaultAdapter() is null");
			return false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			initScanCallback();
		}

		if (launchScan()) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Makes up to three attempts with a 500 ms sleep after each failure, about 1.5 s at worst.
	 * Before API 21 it first stops any previous scan on this callback, so startLeScan can register
	 * it again.
	 */
	private boolean launchScan() {
    	if (bluetoothAdapter != null) {
    		boolean done = false;
    		int tries = 0;
    		while (!done && tries < 3) {
    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    				bluetoothAdapter.stopLeScan(this);
    				done = bluetoothAdapter.startLeScan(this);
    			} else {
    				done = startScanWithScanner();
    			}
    			if (!done) {
					Log.alwaysWarn(getClass().getName(),         "BLE Sensor launchScan(): didnt suceed in start scan, new try...");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
    			tries++;
			       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			       }
    		}

    		if (done) {
    			Log.alwaysWarn(getClass().getName(), "BLE Sensor launchScan(): scan launched !");
        		return true;
    		} else {
				Log.alwaysWarn(getClass().getName(), "BLE Sensor launchScan(): failed to launch scan");
    			return false;
    		}
    	} else {
    		Log.alwaysWarn(getClass().getName(), "BLE Sensor launchScan(): bluetooth is null !!");
    		return false;
    	}
	}



	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean startScanWithScanner() {
		boolean done;

    	// Low latency with report delay 0 asks for each result as soon as it is seen; the empty
    	// filter list applies no filtering.
    	ScanSettings ss = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
    	List<ScanFilter> sf = new ArrayList<ScanFilter>();     
    	// Counts as launched only once the scanner has taken the scan.
    	done = false;
    	
    	try {
		    if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
		    	Log.restricted(getClass().getName(),"BLE Sensor: startScan ("+scanCallback+")");
		    	bluetoothAdapter.getBluetoothLeScanner().startScan(sf, ss, scanCallback);
		    	done = true;
		    }
    	} catch (IllegalArgumentException e) {
    		done = false;
    	} 
    	
    	return done;
	}
	

	/**
	 * Pre-API-21 callback: it records the result on the calling thread itself, with no hop to the
	 * looper, then requests a flush when the batch is stale.
	 */
	@SuppressWarnings("deprecation")
	public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {

		firstMeasurementReceived = true;
		
		String address = device.getAddress();
		long currentTime = System.currentTimeMillis();

		addMeasurement(address, rssi, currentTime, scanRecord);


		if (isStale(currentTime)) {
			if (handler != null) {
				handler.sendEmptyMessage(1); // flush scan
			}
		}
	}


	/**
	 * Called from stopMeasurement under the batch lock. Nulling the batch makes addMeasurement
	 * drop late results until isSensorAvailable creates a new one.
	 */
	@Override
	protected synchronized void stopMeasuring() {
		if (bluetoothAdapter != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				bluetoothAdapter.stopLeScan(this);
			} else {
				stopScanWithScanner();
			}
		}
		firstMeasurementReceived = false;
		bleMeasurement = null;
		return;
	}

/**
 * Needs the callback that started the scan. An IllegalArgumentException is logged and a
 * NullPointerException is ignored, so neither escapes to the caller.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
private void stopScanWithScanner() {

	  if (bluetoothAdapter != null
	        && bluetoothAdapter.getBluetoothLeScanner() != null
	        && scanCallback != null) {
	    	 try {
	    		Log.restricted(getClass().getName(),"BLE Sensor: stopScan ("+scanCallback+")");
	    	    	bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
	    	    	
	    	    } catch (IllegalArgumentException e) {
	    	    	 Log.alwaysWarn(getClass().getName(),"BLE Sensor: can't stop scan ble (bluetooth.getBluetoothLeScanner().stopScan)");
	    	    } catch (NullPointerException npe) {
	    	    }
	    	  
	    }

	

}

	@Override
	public void start() {
		Log.alwaysWarn(getClass().getName(), "Starting Ble sensors from native .....");

		this.sendCommand(0, 0);
	}

	/**
	 * True only in state 2, which startMeasurement sets after the scan has launched.
	 */
	@Override
	public boolean isRunning() {
		return state == 2;
	}

	@Override
	public void stop() {
		Log.alwaysWarn(getClass().getName(), "Stoping ble sensors from native .....");

		this.sendCommand(1, 0);

	}
}
