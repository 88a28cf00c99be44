/*
 * Drives BLE scanning for the sensor: below API 21 through BluetoothAdapter's LeScanCallback on
 * this object, from API 21 through a BluetoothLeScanner with a cached BleScanCallback. startSensor
 * launches the scan with retries, and rescan stops and restarts it. In VERY_LOW power mode the
 * flags inScanPause and inSleepPhase alternate a timeDown pause with a timeUp scanning window;
 * delayed runnables on the sensor looper and an alarm handled by TimeDownReceiver drive these
 * flags. Every result path goes through addMeasurement and, when shouldPublish allows, one
 * coalesced message 1 on staticHandler.
 */
package com.telmeno.sensors;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;

import com.telmeno.helpers.Log;
import com.telmeno.models.BleScanCallback;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.controllers.WakeUpScanController;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleSensor43 extends BleSensor
        implements BluetoothAdapter.LeScanCallback, BleScanCallback
{
	static private final char[] hexArray = "0123456789ABCDEF".toCharArray();
	private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

	/**
	 * Set once a result has been handled on the main handler, which stops the first-result log in
	 * BleScanCallback; stopSensor clears it.
	 */
	boolean hasScanned = false;
	boolean loggedBackgroundStart = false;

	private ScanCallback scanCallback;
	/**
	 * In VERY_LOW mode, true during the timeDown pause, when startBleScan reports success without
	 * scanning; setWakeupAlarm and setPendingScan also set it.
	 */
	private boolean inScanPause = false;
	/**
	 * True during the timeUp window opened by beginUpWindow; in VERY_LOW mode only this state lets
	 * startBleScan really scan.
	 */
	private boolean inSleepPhase = false;

	public BleSensor43(ContextWrapper ctxt, ISensorObserver observer)
	{
		super(ctxt, observer);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ScanCallback getScanCallback()
	{
		// save the scanCallback instance, null means it hasn't been instantiated yet
		if (scanCallback == null)
		{
			scanCallback = new com.telmeno.sensors.BleScanCallback(this);
		}
		return scanCallback;
	}


	/**
	 * Makes up to three attempts, sleeping 500 ms on the calling thread after each failure, so a
	 * total failure blocks for about 1.5 s. From API 21, success only means the scan was posted,
	 * or was skipped on purpose in VERY_LOW mode.
	 */
	final boolean launchScan()
	{
		if (bluetoothAdapter != null ) {
			boolean ret = false;
			int retries = 3;
			for (int i=0;!ret && i< retries; ++i) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					bluetoothAdapter.stopLeScan(this);
					ret = bluetoothAdapter.startLeScan(this);
				} else {
					ret = startBleScan();
				}
				if (!ret) {
					Log.alwaysWarn(BleSensor43.class.getName(), "BLE Sensor launchScan(): didnt suceed in start scan, new try...");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (ret) {
				Log.alwaysWarn(BleSensor43.class.getName(), "BLE Sensor launchScan(): scan launched !");
				return true;
			} else {
				Log.alwaysWarn(BleSensor43.class.getName(), "BLE Sensor launchScan(): failed to launch scan");
				return false;
			}
		} else {
			Log.alwaysWarn(BleSensor43.class.getName(), "BLE Sensor launchScan(): bluetooth is null !!");
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private synchronized boolean startBleScan()
	{
		ScanSettings.Builder scanSettingsBuilder;
		// VERY_LOW example: with both flags false, beginPause starts the timeDown wait and no scan
		// runs; while inScanPause stays true the call does nothing; only with inSleepPhase true
		// does it go on to scan.
		if (powerMode == PowerMode.VERY_LOW) {
			if (!inScanPause && !inSleepPhase ) {
				beginPause();
				return true;
			}
			if ( inScanPause ) {
				return true;
			}
		}

		// scan mode added in API 21
		scanSettingsBuilder = new ScanSettings.Builder();
		// do not batch results
		scanSettingsBuilder.setScanMode(scanMode);
		// With a delay of 0, results arrive one by one in onScanResult rather than in
		// onBatchScanResults.
		scanSettingsBuilder.setReportDelay(0);
		scanSettingsBuilder.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
			scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
		}
		final ScanCallback scanCallback = getScanCallback();
		try
		{
			Log.restricted(BleSensor43.this.getClass().getName(), "BLE Sensor: startScan (" + scanCallback + ")");
			// work on the looper thread of the sensor
			Handler handler = new Handler(looper);
			// Without an enabled adapter and its scanner no scan can start, so the caller may retry.
			if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || bluetoothAdapter.getBluetoothLeScanner() == null)
				return false;
			// The scan starts later on the looper thread, and exceptions there are only logged, so
			// the true returned below does not confirm a running scan. The adapter is checked
			// again because it may change before the runnable runs.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
						BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
						if (scanner != null) {
							Log.alwaysWarn("DBG", "size : "+scanFilters.size());

							try {
								scanner.startScan(scanFilters, scanSettingsBuilder.build(),
										scanCallback);
								Log.alwaysWarn("[DEBUG]", "startBleScan");
							} catch (Exception e) {
								Log.alwaysWarn(BleSensor43.class.getName(), "Enable to start Ble Sensor: " + e.toString());
							}

						}
					}
				}
			});

		}
		catch (Exception e)
		{
			Log.alwaysWarn(BleSensor43.class.getName(), "Enable to start Ble Sensor: " + e.toString());
			return false;
		}
		// Below API 24, while pendingRestart is set, each start queues a rescan after
		// scanInterval, and that rescan comes back here, which keeps the cycle going.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && pendingRestart) {
			scheduleScanRestart();
		}
		return true;
	}
    /**
     * Reads the timeDown option, in seconds, from uuidMap; it gives 0 when the map, its options or
     * the key is missing. A non-numeric value makes Long.valueOf throw NumberFormatException.
     * Example: "30" gives 30, so beginPause waits 30000 ms.
     */
    private long getTimeDown() {
        if (uuidMap != null && !uuidMap.getOptions().isEmpty()) {
            String strTimeDown = uuidMap.getOptions().get("timeDown");
            if (strTimeDown == null)
                return 0;
            else {
                return Long.valueOf(strTimeDown);
            }
        } else {
            return 0;
        }
    }

    /**
     * Same as getTimeDown, for the timeUp option that sets how long the window in beginUpWindow
     * lasts.
     */
    private long getTimeUp() {
        if (uuidMap != null && !uuidMap.getOptions().isEmpty()) {
            String strTimeUp = uuidMap.getOptions().get("timeUp");
            if (strTimeUp == null)
                return 0;
            else
                return Long.valueOf(strTimeUp);
        } else
            return 0;
    }
	/**
	 * From API 21 it only stops a scan registered with the cached callback, so nothing happens if
	 * getScanCallback was never called. Scanner exceptions are caught so that rescan and
	 * stopSensor can carry on.
	 */
	private synchronized void stopBleScan()
	{
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (bluetoothAdapter.getBluetoothLeScanner() != null) && scanCallback != null)
			{
				try
				{
					Log.restricted(BleSensor43.this.getClass().getName(), "BLE Sensor: stopScan (" + scanCallback + ")");
					bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
				} catch (IllegalArgumentException e)
				{
					Log.alwaysWarn(BleSensor43.class.getName(), "BLE Sensor: can't stop scan ble (bluetooth.getBluetoothLeScanner().stopScan)");
				} 
				catch (NullPointerException e)
				{
					// ignored silently
				} 
				catch (IllegalStateException e)
				{
					Log.alwaysWarn(BleSensor43.class.getName(), "BLE Sensor: can't stop scan ble (bluetooth.getBluetoothLeScanner().stopScan)");
				}
			}
			else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
                bluetoothAdapter.stopLeScan(this);
			}
		}
	}

	protected void scheduleScanRestart(){

		new Handler(looper).postDelayed(new Runnable(){
			public void run() {
				BleSensor43.this.rescan();
			}
		}, scanInterval);
	}

	/**
	 * Stops the scan and, if the sensor is running or paused, starts it again through
	 * startBleScan, whose result is ignored. Power-mode, pause-flag and filter changes take effect
	 * this way. Does nothing below API 21.
	 */
	public void rescan()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				stopBleScan();
			}
			catch (Exception ex)
			{
				// Android is THROWING internal exceptions !!
				Log.alwaysWarn(BleSensor43.class.getName(), "Internal Android exception scanning for beacons");
			}
			// running or paused
			if (sensorType == 2 || sensorType == 3) {
				startBleScan();
			}
		}
	}

	@Override
	protected synchronized boolean startSensor()
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ready)
        {
            new WakeUpScanController(context).addListener(this);
        }
		dataBuffer.clear();

		lastStartTime = System.currentTimeMillis();
		lastEventTime = System.currentTimeMillis();

		if (bluetoothAdapter == null)
		{
			Log.alwaysWarn(BleSensor43.class.getName(), "BLE Sensor BluetoothAdapter.getDefaultAdapter() is null");
			return false;
		}
		else
		{
			if (launchScan())
			{
				setSensorType(2);
				return true;
			}
			else
				return false;
		}

	}
 	/**
 	 * After getTimeDown seconds, if inScanPause is still set, clears it, opens the timeUp window
 	 * and, on API 24+, rescans so that startBleScan really scans. If setPendingScan(false) runs
 	 * before the delay ends, the runnable does nothing.
 	 */
 	public void beginPause() {
        long stopTime = getTimeDown()*1000;
        inScanPause = true;
        Handler handler = new Handler(BleSensor43.this.looper);
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if( inScanPause ) {
                                        inScanPause = false;
                                        beginUpWindow();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                            rescan();
                                    }
                                }
                            },
                stopTime);
    }

    /**
     * When getTimeUp seconds have passed, clears inSleepPhase and, on API 24+, rescans so that
     * startBleScan begins the next pause. Example: timeDown 20 and timeUp 5 give 20 s without
     * scanning, then 5 s of scanning, repeated.
     */
    public void beginUpWindow() {
        long upTime = getTimeUp()*1000;
        inSleepPhase = true;
        Handler handler = new Handler(BleSensor43.this.looper);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
				inSleepPhase = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    rescan();
            }
            },
                upTime);
    }

	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
	{
		// Legacy callback below API 21; the work moves to mainHandler. Unlike ScanResultRunnable,
		// it does not update lastEventTime.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				hasScanned = true;
				String address = device.getAddress();
				long timestamp = System.currentTimeMillis();

				addMeasurement(address, rssi, timestamp, scanRecord);

				if (shouldPublish(timestamp) && staticHandler != null)
				{
					// Removing the pending message first keeps at most one publish message 1
					// queued, however many results arrive.
					staticHandler.removeMessages(1);
					staticHandler.sendEmptyMessage(1);
				}
			}
		});		
	}

	@Override
	protected void stopSensor()
	{
		if (bluetoothAdapter != null)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				bluetoothAdapter.stopLeScan(this);
			}
			else
			{
				stopBleScan();
			}
		}

		hasScanned = false;

		synchronized (dataBuffer)
		{
			dataBuffer.clear();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isBackgroundEnabled() && !ready)
        {
            new WakeUpScanController(context).stopWakeUpScan(this, false);
        }
	}

	// restricts the BLE scan to the given device addresses
	@Override
	public void setScanFilters(List<String> scanFilterAddrs) {
		scanFilters.clear();
		if(scanFilters == null)
		{
			Log.alwaysWarn(BleSensor43.class.getSimpleName(),"Scan filter not initialized: unable to set filer");
			return;
		}
		// Only addresses that pass isValidAddress become filters; others, lower-case ones
		// included, are dropped silently. New filters take effect at the next startBleScan.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
         {
             for (String address : scanFilterAddrs) {
                 if (isValidAddress(address))
                     scanFilters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
             }
         }
		else
		{
			Log.alwaysWarn(BleSensor43.class.getSimpleName(),"cannot set scan filter before API 21");
		}
	}

	/**
	 * Accepts the form that ScanFilter.Builder.setDeviceAddress takes: six upper-case hex pairs
	 * separated by ':'.
	 */
	public boolean isValidAddress(String address){
		// Example: "0A:1B:2C:3D:4E:5F" matches, while "0a:1b:2c:3d:4e:5f" and "0A-1B-2C-3D-4E-5F"
		// do not. The anchors make find act as a whole-string match.
		String regex = "^([A-F0-9]{2}:){5}[A-F0-9]{2}$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(address);

		return matcher.find();
	}
	@Override
	public void start()
	{
		Log.alwaysWarn(BleSensor43.class.getName(), "Starting Ble sensors from native .....");
		if (!this.ready)
		{
			this.enabled = true;
			dispatchStatus(0, 0);
		}
	}

	@Override
	public boolean isRunning()
	{
		return sensorType == 2;
	}

	@Override
	public void stop()
	{
		Log.alwaysWarn(BleSensor43.class.getName(), "Stoping ble sensors from native .....");
		if (!this.ready)
		{
			this.enabled = false;
			dispatchStatus(1, 0);
		}
	}

	@Override
	public void setPowerMode(TSENSORPOWERMODE powerMode)
	{
		Log.alwaysWarn(BleSensor43.class.getName(), "set Power Mode from native : " + powerMode);

		// HIGH arms the timeDown alarm, which also sets inScanPause, and on API 24+ rescans; in
		// HIGH mode startBleScan ignores the pause flags.
		if (powerMode == TSENSORPOWERMODE.HIGH) {
			this.powerMode = PowerMode.HIGH;
			setWakeupAlarm();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				rescan();
			}
		} else if (powerMode == TSENSORPOWERMODE.LOW) {
            // LOW becomes VERY_LOW only when timeDown and timeUp are both positive, e.g. 20 and 5;
            // if either is 0, the mode stays plain LOW and the scan runs without pauses.
            if (getTimeDown() > 0 && getTimeUp() > 0)
                this.powerMode = PowerMode.VERY_LOW;
            else
                this.powerMode = PowerMode.LOW;
		}
		// Whenever VERY_LOW is in force, API 24+ restarts the scan so that startBleScan enters the
		// pause cycle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (this.powerMode == PowerMode.VERY_LOW)
				rescan();
        }
	}

	@Override
	public void setConfigParam(SensorConfigParam param) {

	}

	/**
	 * Built once and cached. Request code 0 with FLAG_UPDATE_CURRENT targets the same
	 * TimeDownReceiver broadcast each time, so a new alarm replaces the earlier one.
	 */
	protected PendingIntent createPendingIntent(){
		if(pendingIntent == null && context != null){
			Intent intent = new Intent(context, TimeDownReceiver.class);
			pendingIntent =  PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	protected void setWakeupAlarm(){
		if(context != null){
			inScanPause = true;
			long timeDownMillis = getTimeDown()*1000; // timeDown is given in seconds

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME_WAKEUP wakes the device; example: a timeDown of "60" fires
			// TimeDownReceiver 60000 ms from now.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,  SystemClock.elapsedRealtime()+timeDownMillis,  createPendingIntent());

			Log.writeToLog(BleSensor43.class.getName(), "Set a wakeup alarm to go off " + timeDownMillis + " : " + context.getApplicationContext());
		}

	}

	/**
	 * TimeDownReceiver passes false here to end the pause, which also makes a pending beginPause
	 * runnable do nothing.
	 */
	public void setPendingScan(boolean anAlarm) {
		inScanPause = anAlarm;
	}

	@Override
	public void onEnterMonitoringRegion() {
		Log.restricted(BleSensor43.class.getName(), " >> onEnterMonitoringRegion");
		resume();
	}

	@Override
	public void onExitMonitoringRegion() {
		Log.restricted(BleSensor43.class.getName(), " >> onExitMonitoringRegion");
	}

	@Override
	public void onEnterCoverage() {
		Log.restricted(BleSensor43.class.getName(), " >> onEnterCoverage");
	}

	@Override
	public void onExitCoverage() {
		Log.restricted(BleSensor43.class.getName(), " >> onExitCoverage");
		pause();
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
	public void onScanResult(final ScanResult result) {
			long now = System.currentTimeMillis();
            // Records a result only while running and only if the regular path has been silent for
            // over 20 s; with lastEventTime 25 s ago it records, with 10 s ago it does not. This
            // path does not update lastEventTime, so every result is recorded until
            // ScanResultRunnable refreshes it.
            if( now - lastEventTime > 20000d && sensorType == 2) {
				addMeasurement(result.getDevice().getAddress(), result.getRssi(), now, result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
				if (!loggedBackgroundStart) {
					loggedBackgroundStart = true;
					Log.writeToLog(BleSensor43.class.getName(), "onNewMeasurements >> start collecting data from Background scan");
				}
				if (shouldPublish(now) && staticHandler != null) {
					staticHandler.removeMessages(1);
					staticHandler.sendEmptyMessage(1);
				}
			}else {
                loggedBackgroundStart = false;
            }
		}

}
