/*
 * Forwards each Lollipop-style BLE scan result to the owning BleSensor43 by posting a
 * ScanResultRunnable on the sensor's mainHandler. It reacts to scan failures by relaunching,
 * restarting or resetting the sensor.
 */
package com.telmeno.sensors;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.telmeno.helpers.Log;

import java.util.List;

class BleScanCallback extends ScanCallback {
	final BleSensor43 sensor;

	BleScanCallback(BleSensor43 sensor) {
		this.sensor = sensor;
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result)
	{

		// hasScanned is only set later, when the posted runnable runs, so several results arriving
		// before then may each log this.
		if (!sensor.hasScanned) {
			Log.alwaysWarn(BleScanCallback.class.getName(), "BLE Scan : success, first measurement received from the sensor");

		}
		sensor.mainHandler.post(new ScanResultRunnable(this, result));
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		Log.alwaysWarn(BleScanCallback.class.getName(), "BLE Scan : onBatchScanResults ..........................");
	}

	@Override
	public void onScanFailed(int errorCode) {
		Log.alwaysWarn(BleScanCallback.class.getName(), "BLE Scan : onScanFailed with code : "+errorCode);
		// SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
		if (errorCode == 2) {
			// Relaunching and restarting happen only on API 24 and above; on older versions these
			// failures are just logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				sensor.launchScan();
			}
		}
		// SCAN_FAILED_ALREADY_STARTED
		if (errorCode == 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				sensor.rescan();
			}
		} else {
			// SCAN_FAILED_INTERNAL_ERROR
			if (errorCode == 3) {
				sensor.reset();
			}
		}
	}
}
