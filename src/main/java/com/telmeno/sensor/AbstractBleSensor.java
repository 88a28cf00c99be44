/*
 * Base for BLE sensors that run all scan control on a dedicated looper thread. The constructor
 * starts that thread, and run() fetches the adapter and builds the shared BleHandler on it. Public
 * calls such as startSensor, stopSensor, reset and requestShutdown post numbered messages, and the
 * handler turns them into startMeasurement, stopMeasurement, restartIfRunning or quitLooper.
 * Subclasses supply isSensorAvailable, which prepares the batch and launches scanning, and
 * stopMeasuring. Their results go through addMeasurement, and once a second has passed since the
 * last flush they post a flush message. The state field gates the work: 2 while measuring, 1 when
 * ready, -1 on failure.
 */
package com.telmeno.sensor;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmeno.helpers.Log;
import com.telmeno.models.BleAdvertisement;
import com.telmeno.models.BleAdvertisementBatch;
import com.telmeno.models.SensorBase;
import com.telmeno.models.SensorRecorder;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

public abstract class AbstractBleSensor extends SensorBase {

	/**
	 * Scan results accumulate here; each flush replaces it with a fresh batch, and the subclass
	 * sets it to null when scanning stops, which makes addMeasurement drop results.
	 */
	protected BleAdvertisementBatch bleMeasurement; // current measurements

    /**
     * Optional; when null, a flush only notifies the observer.
     */
    protected SensorRecorder dataSink;
    /**
     * Wall-clock millis of the last flush, or of the last scan launch in the subclass; isStale
     * measures from it.
     */
    protected long lastMeasurementTime;
    /**
     * Set in run() on the sensor thread, so it stays null until that thread has started.
     */
    protected BluetoothAdapter bluetoothAdapter;
    
    /**
     * Captured once in run() and not refreshed afterward.
     */
    protected boolean adapterEnabled = false;
    
	
	/**
	 * Called from startMeasurement once the adapter is on. It must prepare bleMeasurement and
	 * start scanning; returning false leaves state at -1.
	 */
	protected abstract boolean isSensorAvailable();

	/**
	 * Example: with the last flush at 5000 ms, a result at 6000 is not stale, while one at 6001 is
	 * and triggers a flush request.
	 */
	protected boolean isStale(long currentTime) {
		return currentTime - lastMeasurementTime > 1000;
	}
	/**
	 * Static, so every instance shares one handler; each sensor's run() assigns it on its own
	 * thread, and until then startSensor and the other senders do nothing.
	 */
	protected static BleHandler handler = null;

	/**
	 * stopMeasurement calls this on the sensor thread while holding the batch lock.
	 */
	protected abstract void stopMeasuring();

	/**
	 * Results are kept only while state is 2 and a batch exists; locking the batch orders the add
	 * against flushMeasurement, which locks the same object before replacing it.
	 */
	protected synchronized void addMeasurement(String address, int rssi,
			long currentTime, byte[] bytes) {
		if (bleMeasurement == null) {
			return;
		}
		synchronized (bleMeasurement) {
			if (this.state == 2) {
				BleAdvertisement ad = new BleAdvertisement(currentTime, address,
						bytes, rssi);
				bleMeasurement.addEntry(ad);
			}
		}
	}

	/**
	 * Runs on the sensor thread for message 1. Under the batch lock it records the batch, sends
	 * its serialized form to the observer and starts a new empty batch; outside state 2 the batch
	 * is left as it is.
	 */
	protected void flushMeasurement() {
		if (bleMeasurement == null) {
			Log.restricted(getClass().getName(),
					"BLE : pushBleData bleMeasurement null::");
			return;
		}
		synchronized (bleMeasurement) {
			if (this.state == 2) {
			

				if (dataSink != null) {
					dataSink.record(bleMeasurement);
				} 
				if (this.observer != null) {
					observer.notifyOfNewData(TSENSORTYPE.BLE,
							bleMeasurement.serialize());
				}
				// The flush time is the staleness reference for isStale.
				this.lastMeasurementTime = System.currentTimeMillis();
				bleMeasurement = new BleAdvertisementBatch();
	
			}
		}

	}
	
	/**
	 * Posts message 7 unless one is already queued, so repeated calls quit the looper only once;
	 * before run() has created the handler nothing happens.
	 */
	@Override
	public void requestShutdown() {
		if (handler != null) {
			if (!handler.hasMessages(7)) {
				handler.sendEmptyMessage(7); // quit the looper
			}
		}
	}
	
	/**
	 * Ending the loop lets run() return, so the sensor thread finishes and queued messages are no
	 * longer handled.
	 */
	public void quitLooper() {
		if (this.looper != null) {
			Log.alwaysWarn(getClass().getName(), "BLE Sensor Looper quit");
			looper.quit();
		}
	}
	
	/**
	 * Returns true as soon as the handler exists, whether or not a start was already queued;
	 * whether the start worked shows later in state.
	 */
	@Override
	public synchronized boolean startSensor() {
		// startMeasurement runs on the sensor thread through the handler
		boolean retValue = false;
		if (handler != null) {
			retValue = true;
			if (!handler.hasMessages(2)) {
		    	handler.sendEmptyMessage(2); // start scan
			}
		}
		return retValue;
	}


	/**
	 * Runs on the sensor thread for message 2 and from restartIfRunning. In mode 1 it first powers
	 * the adapter on, then requires STATE_ON and a successful isSensorAvailable. It ends in state
	 * 2 with pendingCommand 0, or in state -1 returning false.
	 */
	public boolean startMeasurement() {

		if (mode == 1) {
			enableBluetoothWithRetries();
		}
		
		if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			state = -1;
			Log.alwaysWarn(getClass().getName(), "Cannot start BLE hardware");
		} else {
			state = 1;
		}
		
		// State was just set to -1 or 1, so this branch is taken only when the adapter is not on.
		if (state != 1) {
			Log.alwaysWarn(getClass().getName(),
					"Cannot start BLE sensor: previous state = " + state);
			return false;
		}

		if (!isSensorAvailable()) {
			state = -1;
			Log.alwaysWarn(getClass().getName(),
					"Cannot start BLE sensor: not available = " + state);
			return false;
		}
		state = 2;
		pendingCommand = 0;

		return true;
	}
	/**
	 * Makes up to three enableBluetooth attempts, sleeping 100 ms after each failure. Each attempt
	 * can wait about 3.2 s, so the worst case is close to 9.9 s. The result is not returned,
	 * because startMeasurement checks the adapter state itself.
	 */
	private void enableBluetoothWithRetries() {
		boolean done = false;
		int tries = 0;
		while (!done && tries < 3) {
			done = enableBluetooth();
			if (!done) {
				Log.alwaysWarn(getClass().getName(),          "startSensor(): didnt suceed in start hardware, new try...");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			tries++;
		}
	}

	@Override
	public synchronized void stopSensor() {
		// stopMeasurement runs on the sensor thread through the handler
		if (handler != null) {
			if (!handler.hasMessages(3)) {
				handler.sendEmptyMessage(3); // stop scan
			}
		}
		

		// wait briefly for the sensor thread to handle the message
		try {
			// Polls up to ten times at 20 ms intervals, so the caller waits at most about 200 ms
			// for state to leave 2; an interrupt ends the wait early.
			int i = 0;
			while (i < 10 && state == 2) {

				Thread.sleep(20);
				i++;
			}
		} catch (InterruptedException e) {
		}
		
	}

	/**
	 * Drops queued flush, restart and stop messages first, so none of them runs against a stopped
	 * scan. If not measuring, it only powers the adapter off in mode 1. Otherwise it stops the
	 * subclass scan under the batch lock, powers off in mode 1, and leaves state 1 with
	 * pendingCommand 1.
	 */
	public void stopMeasurement() {
		if (handler != null) {
			handler.removeMessages(1);
			handler.removeMessages(4);
			handler.removeMessages(3);
		}
		
		if (state != 2) {
			Log.alwaysWarn(getClass().getName(),
					"Cannot stop BLE sensor: previous state = " + state);
			if (mode == 1) {
				disableBluetooth();
			}
			return;
		}
		synchronized (bleMeasurement) {				
			stopMeasuring();
		}
    
    	if (mode == 1) {
    		disableBluetooth();
    	}
    	
    	pendingCommand = 1;
    	state = 1;
	}
	/**
	 * Returns true at once when the adapter is neither on nor turning on. Otherwise it calls
	 * disable() and polls every 200 ms while the counter is at most 3000, which is up to 16 sleeps
	 * or about 3.2 s. It returns whether STATE_OFF was reached.
	 */
	private boolean disableBluetooth() {

		boolean done = false;
    	if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON
    			|| bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
    		Log.alwaysWarn(getClass().getName(), "bluetooth.disable()");
    		bluetoothAdapter.disable();
    	} else {
    		Log.alwaysWarn(getClass().getName(), "Bluetooth hardware already stopped !");
    		return true;
    	}
    	
		Log.alwaysWarn(getClass().getName(), "Waiting for bluetooth hardware to get stopped...");
		int count = 0;
		while (bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF
				&& count <= 3000) {
			try {
				Thread.sleep(200);
				count += 200;
				Log.alwaysWarn(getClass().getName(), "Waiting for bluetooth hardware to get stopped...");

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
			done = true;
			Log.alwaysWarn(getClass().getName(), "Bluetooth hardware stopped !");

		} else {
			Log.alwaysWarn(getClass().getName(), "Failed to stop bluetooth hardware !");
		}
		return done;
		
	}
	/**
	 * Mirrors disableBluetooth: returns true at once if the adapter is on or turning on; otherwise
	 * it calls enable() and uses the same 3.2 s poll, waiting for STATE_ON.
	 */
	private boolean enableBluetooth() {
		
		boolean done = false;
    	if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON
    			&& bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON) {
    		Log.alwaysWarn(getClass().getName(), "bluetooth.enable()");
    		bluetoothAdapter.enable();
    	} else {
    		Log.alwaysWarn(getClass().getName(), "Bluetooth hardware already started !");
    		return true;
    	}
    	
		Log.alwaysWarn(getClass().getName(), "Waiting for bluetooth hardware to get started...");
		int count = 0;
		while (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON
				&& count <= 3000) {
			try {
				Thread.sleep(200);
				count += 200;
				Log.alwaysWarn(getClass().getName(), "Waiting for bluetooth hardware to get started...");

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			done = true;
			Log.alwaysWarn(getClass().getName(), "Bluetooth hardware started !");

		} else {
			Log.alwaysWarn(getClass().getName(), "Failed to start bluetooth hardware !");
		}
		return done;
	}
	

	/**
	 * Unlike the other senders, this posts message 4 even when one is already queued.
	 */
	@Override
	public void reset() {
		Log.alwaysWarn(getClass().getName(), "Reset Ble sensors from native .....");
		if (handler != null) {
			handler.sendEmptyMessage(4); // restart scan
		}
	}

	/**
	 * Acts only on a running scan with no pending command and the adapter on. It calls
	 * stopMeasurement and then startMeasurement directly on the current thread; in mode 1 this
	 * also cycles the adapter power.
	 */
	public void restartIfRunning() {
		if (state == 2
				&& pendingCommand == 0
				&& bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			stopMeasurement();
			startMeasurement();
		}
	}

	public void setDataSink(SensorRecorder dataSink) {
		this.dataSink = dataSink;
	}
	

	/**
	 * True only when the LE feature exists and the adapter is enabled, plus, from API 23 (M), when
	 * OsLocationSensor.isLocationEnabled returns true; below API 23 location is not checked.
	 */
	@Override
	public boolean isActive() {
		boolean locationEnabled = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			locationEnabled = OsLocationSensor.isLocationEnabled(context);
		}
		
		return hasBluetoothLeFeature() && bluetoothAdapter != null && bluetoothAdapter.isEnabled() && locationEnabled;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean hasBluetoothLeFeature() {
		if (context.getSystemService(Context.BLUETOOTH_SERVICE) == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	protected void finalize() {
		state = 0;
		context = null;
	}

	/**
	 * Static, so it can be used without a sensor instance; it checks the default adapter rather
	 * than the one fetched in run().
	 */
	public static boolean  isBluetoothReady(ContextWrapper context) {
		boolean bleFeature = false;
		boolean bluetoothOk = false;
    	if (context.getSystemService(Context.BLUETOOTH_SERVICE) == null
    			|| !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
    		bleFeature = false;
    	} else {
    		bleFeature = true;
    	}
    	
    	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
           bluetoothOk = true;
        }
        
        return bleFeature && bluetoothOk;
	}
	/**
	 * Handles messages on the looper of the thread that created it, which is the sensor thread
	 * because run() builds it after Looper.prepare().
	 */
	protected static class BleHandler extends Handler {

		/**
		 * Weak, so queued messages do not keep the sensor alive; messages arriving after the
		 * sensor is collected are ignored.
		 */
		protected WeakReference<AbstractBleSensor> owner;

		public BleHandler(AbstractBleSensor owner) {
			super();
			this.owner = new WeakReference<AbstractBleSensor>(owner);
		}

		public void handleMessage(Message msg) {
			AbstractBleSensor theOwner = owner.get();
			if (msg == null || theOwner == null) {
				return;
			}
			switch (msg.what) {
			case 3: // stop scan
				theOwner.stopMeasurement();
				break;
			case 2: // start scan
				theOwner.startMeasurement();
				break;
			case 4: // restart scan
				theOwner.restartIfRunning();
				break;
			case 1: // flush scan
				if (theOwner.bleMeasurement != null && theOwner.bleMeasurement.getEntryCount() > 0)
					theOwner.flushMeasurement();  // do not flush empty measurements
				break;
			case 7: // shutdown
				theOwner.quitLooper();
				break;
			case 5: // disable bluetooth
				theOwner.disableBluetooth();
				break;
			case 6: // enable bluetooth
				theOwner.enableBluetooth();
				break;
			default:
				Log.alwaysError(this.getClass().getName(), "Unexpected message!");
			}

		}

	
	}
	
	/**
	 * Leaves state 1 when a context is given and -1 when it is not.
	 */
	public AbstractBleSensor(ContextWrapper context, ISensorObserver observer) {
		super();
		this.observer = observer;
		state = 0;
        if (context == null) {
        	state = -1;
        } else {
        	this.context = context;
        	state = 1;
        }
		// Started last: run() reads the context.
		thread = new Thread(this);
		thread.setName("BL_Thread");
		thread.start();
	}

	@Override
	public void run() {

		// The looper must exist before the handler is created, since BleHandler binds to the
		// current thread's looper.
		Looper.prepare();

		this.looper = Looper.myLooper();

		Log.restricted(getClass().getName(), "BLE Looper.prepare() ");

		this.handler = new BleHandler(this);

		// Marks that no start or stop has run yet; startMeasurement later sets 0 and
		// stopMeasurement sets 1.
		pendingCommand = -1;
		
    	// Fetched here on the sensor thread, so bluetoothAdapter is null until this line runs.
    	bluetoothAdapter = ((BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    	
    	if (bluetoothAdapter != null) {
    		this.adapterEnabled = bluetoothAdapter.isEnabled();
    	}
		// Blocks handling messages until quitLooper is called.
		Looper.loop();
	}

}
