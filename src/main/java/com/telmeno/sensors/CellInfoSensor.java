/*
 * Polls the phone's cell information every pollInterval milliseconds on a dedicated looper thread
 * and passes the collected data to the observer as bytes. Control arrives as numbered messages on
 * the static cellHandler, created once the thread runs: 2 starts polling, 5 stops, 6 resets, 1
 * notifies and 7 quits the looper. sensorType tracks the lifecycle, with 2 meaning polling, and
 * the self-rescheduling poll ends once it is no longer 2. cellInfoBuffer carries data from poll to
 * notify and is locked while read and cleared.
 */
package com.telmeno.sensors;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.telmeno.helpers.Log;
import com.telmeno.models.SensorBase;
import com.telmeno.models.CellInfoList;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

public class CellInfoSensor extends SensorBase
{
	private TelephonyManager telephonyManager;

	/**
	 * Static, so each new instance's thread replaces it and all instances share it.
	 */
	protected static CellInfoSensor.CellInfoHandler cellHandler;

	/**
	 * Milliseconds between polls; with 5000 the first poll comes 5 s after polling starts.
	 */
	protected long pollInterval = 5000;

	protected final CellInfoList cellInfoBuffer;

	/**
	 * Creates a cell-info sensor associated with specified context.
	 */
	public CellInfoSensor(ContextWrapper ctxt, ISensorObserver observer)
	{
		this.observer = observer;
		this.thread = new Thread(this);
		this.thread.setName("CELL_INFO_ID_Thread");

		// Thread is started but waits for Strt mesaage or event before starting service.
		this.thread.start();
		// The type becomes -1 without a context, otherwise 1, the value startCellPolling moves to
		// 2.
		setSensorType(0);
		if (ctxt == null)
		{
			setSensorType(-1);
		}
		else
		{
			this.context = ctxt;
			setSensorType(1);
		}
		initTelephony();

		cellInfoBuffer = new CellInfoList();
	}

	private void initTelephony()
	{
		telephonyManager =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private void notifyCellInfo()
	{
		synchronized (cellInfoBuffer)
		{
			// Outside polling the buffer is kept, not sent; while polling it is cleared after each
			// notify, even with no observer.
			if (sensorType != 2)
			{
				return;
			}
			if (observer != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					Log.restricted(getClass().getName(), cellInfoBuffer.toString());
				}
				observer.notifyOfNewData(TSENSORTYPE.CELLINFO, cellInfoBuffer.toByteArray());
			}
			cellInfoBuffer.clear();
		}
	}

	@Override
	public void start()
	{
		Log.alwaysWarn(CellInfoSensor.class.getName(), "Starting Wifi Cell-Id sensors from native .....");
		dispatchStatus(0, 0);
	}

	@Override
	public void stop()
	{
		Log.alwaysWarn(CellInfoSensor.class.getName(), "Stoping Wifi cell-id sensors from native .....");
		dispatchStatus(1, 0);
	}

	@Override
	public void reset() {
		Log.alwaysWarn(CellInfoSensor.class.getName(), "Reset Wifi Cell-d sensors from native .....");
		// Removing first keeps at most one reset queued; the reset itself runs on the handler
		// thread.
		if (cellHandler != null) {
			cellHandler.removeMessages(6);
			cellHandler.sendEmptyMessage(6);
		}
	}

	public void resetSensor()	{
		Log.restricted(CellInfoSensor.class.getName(), "reset lvl1");
		// Only a running sensor is reset: stopPolling cancels the poll and sets type 1, so
		// startCellPolling can schedule it again.
		if(sensorType != 2)  {
			return;
		}
		stopPolling();
		startCellPolling();
	}

	@Override
	public void pause() {}

	@Override
	public void resume() {}

	@Override
	public boolean isRunning()
	{
		return sensorType == 2;
	}

	@Override
	public boolean isActive()
	{
		return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	@Override
	public boolean startHardware()
	{
		// Returns false until run has created cellHandler; polling then starts on the sensor
		// thread through message 2.
		if (cellHandler != null)
		{
			cellHandler.sendEmptyMessage(2);
			return true;
		} else {
			return false;
		}
	}

	public boolean startCellPolling()	{
		// Starts up the sensor and data collection.
		if(sensorType == 2)  {
			return true;
		}
		// Checks that the type really became 1 before polling; any other value is logged and
		// refused.
		setSensorType(1);
		if(sensorType != 1)  {
			Log.alwaysWarn(CellInfoSensor.class.getName(), "Cannot start cell-info sensor: previous state = "+sensorType);
			return false;
		}
		scheduleCellPoll();
		setSensorType(2);
		state = 0;
		return true;
	}

	/**
	 * Reschedules itself only while running. A missing coarse-location permission or API below 17
	 * ends the polling chain. The poll is posted with the sensor as token, so stopPolling cancels it.
	 */
	protected void scheduleCellPoll(){
		cellHandler.postAtTime(new Runnable(){
			@Override
			public void run() {
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// The observer is notified only when addCellInfos returns true.
					if (cellInfoBuffer.addCellInfos(telephonyManager.getAllCellInfo())) {
						notifyCellInfo();
					}
					if (sensorType == 2){
						scheduleCellPoll();
					}
				}
			}
		}, this, SystemClock.uptimeMillis() + pollInterval);
	}

	@Override
	public void stopHardware()  {
		if (cellHandler != null  &&  !cellHandler.hasMessages(5)) {
			cellHandler.sendEmptyMessage(5);
		}

		// wait while the sensor is still running or paused
		int nAttempts = 0;
		// Waits at most 10 × 20 ms = 200 ms for the handler thread to leave running or paused,
		// then returns even if the sensor still runs; an interrupt ends the wait at once.
		while (nAttempts < 10 && (sensorType == 2 || sensorType == 3)) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex)
			{
				break;
			}
			++nAttempts;
		}
	}

	public void stopPolling()	{
		if (cellHandler != null) {
			//If handlers had other messages posted, remove them
			cellHandler.removeMessages(1);
			cellHandler.removeMessages(4);
			cellHandler.removeMessages(3);
			cellHandler.removeMessages(6);
			cellHandler.removeMessages(5);
			// Using the sensor as token removes the queued poll runnables from scheduleCellPoll.
			cellHandler.removeCallbacksAndMessages(this);
		}
		state = 1;
		setSensorType(1);
	}

	@Override
	public void run(){
		// Bear in mind this is running in the sensor's thread.
		Looper.prepare();
		looper = Looper.myLooper();
		Log.restricted(CellInfoSensor.class.getName(), "Wifi Cell-id Looper.prepare() ");
		// Until this has run on the new thread, startHardware, reset and stopHardware find
		// cellHandler null and do nothing.
		cellHandler = new CellInfoHandler(this);
		state = -1;
		Looper.loop();
	}

	@Override
	public void quitLooper(){
		if( this.looper != null ) {
			Log.alwaysWarn(CellInfoSensor.class.getName(), "Wifi Cell-id Sensor Looper quit");
			this.looper.quit();
		}
	}

	/**
	 * Holds the sensor only weakly, so the static handler does not keep it alive, and messages
	 * after it is collected are ignored. Codes 3 and 4 are accepted and ignored; other unknown
	 * codes are logged as errors.
	 */
	protected static class CellInfoHandler extends Handler {
		protected WeakReference<CellInfoSensor>ownerRef;
		public CellInfoHandler(CellInfoSensor owner) {
			super();
			ownerRef = new WeakReference<CellInfoSensor>(owner);
		}

		public void handleMessage(Message inMessage){
			CellInfoSensor owner = ownerRef.get();
			if (inMessage == null || owner == null) {
				return;
			}

			switch(inMessage.what){
				case 2: {
					owner.startCellPolling();
					break;
				}

				case 1:
				{
					synchronized (owner.cellInfoBuffer) {
						owner.notifyCellInfo();
					}
					break;
				}

				case 5: {
					owner.stopPolling();
					break;
				}

				case 6: {
					owner.resetSensor();
					break;
				}

				case 3:
				case 4:
				{
					break;
				}

				case 7: {
					owner.quitLooper();
					break;
				}

				default:{
					Log.alwaysError(CellInfoHandler.class.getName(), "Unexpected message!");
				}
			}
		}
	}

	/**
	 * Type 0 marks the sensor as gone, and the context and telephony references are dropped.
	 */
	@Override
	protected void finalize() {
		setSensorType(0);
		this.context = null;
		telephonyManager = null;
	}
}
