/*
 * Handles one Lollipop-style scan result on the sensor's main handler. It marks the sensor as
 * having scanned, refreshes lastEventTime and records the measurement. When shouldPublish allows,
 * it replaces any queued publish message 1 with one new message.
 */
package com.telmeno.sensors;

import android.bluetooth.le.ScanResult;
import android.os.Handler;

class ScanResultRunnable implements Runnable {
	final ScanResult result;
	final BleScanCallback owner;

	ScanResultRunnable(BleScanCallback owner, ScanResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void run()
	{
		owner.sensor.hasScanned = true;
		owner.sensor.lastEventTime = System.currentTimeMillis();
		String address = result.getDevice().getAddress();
		long timestamp = System.currentTimeMillis();
		owner.sensor.addMeasurement(address, result.getRssi(), timestamp, result.getScanRecord() == null ? null : result.getScanRecord().getBytes());

		Handler handler;
		if (owner.sensor.shouldPublish(timestamp) && (handler = BleSensor.staticHandler) != null)
		{
			handler.removeMessages(1);
			BleSensor.staticHandler.sendEmptyMessage(1);
		}
	}
}
