/*
 * Runs Wi-Fi scanning on a dedicated looper thread and hands each batch of scan results to a
 * listener and to the sensor observer. startHardware and stopHardware post messages to
 * ScanHandler. Its startScanning registers three broadcast receivers, holds a Wi-Fi lock and
 * launches the first scan, and stopScanning undoes that setup. A scan completes only once both the
 * one-second MSG_SCAN_COMPLETE timer has fired and the scan broadcast has filled the buffer, in
 * either order; onScanComplete then dispatches, may pause scanning so the radio can move to a
 * stronger access point of the same network, and launches the next scan. sensorType goes -1
 * unavailable, 0 created, 1 ready, 2 running, while state is 0 during scanning and 1 otherwise.
 */
package com.telmeno.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.Log;
import com.telmeno.models.SensorBase;
import com.telmeno.models.SensorListener;
import com.telmeno.models.WifiScanResults;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WifiSensor extends SensorBase
{

	/**
	 * Message codes handled by ScanHandler on the sensor thread; stopScanning removes all four
	 * from the queue.
	 */
	private static final int MSG_SCAN_COMPLETE = 1;
	private static final int MSG_START = 2;
	private static final int MSG_STOP = 3;
	private static final int MSG_RESET = 4;

	/* Network reset delay after data reception */
	private final static long NETWORK_RESET_DELAY = 6000;

	/**
	 * Static, so shared by every WifiSensor instance: while a flag is set, register() of that
	 * receiver type does nothing, even for another instance's receiver.
	 */
	private static boolean scanReceiverRegistered = false;
	private static boolean supplicantReceiverRegistered = false;
	private static boolean networkReceiverRegistered = false;

	/**
	 * Static and assigned by each instance's run(), so the most recently started sensor thread
	 * owns it; it is null until the first run() creates it.
	 */
	private static ScanHandler handler;

	private IntentFilter scanFilter = null;
	private IntentFilter supplicantFilter = null;
	private IntentFilter stateFilter = null;

	private WifiManager wifiManager = null;

	/**
	 * Milliseconds since the epoch; each launchScan sets lastScanStartTime, which reset() uses to
	 * hold resets until 5 s after a scan start, and lastScanResultTime stamps the results a
	 * broadcast adds.
	 */
	private long lastScanStartTime;
	private long lastScanResultTime;
	/**
	 * Time of the last results dispatch; resetOnDataStall acts only when more than
	 * NETWORK_RESET_DELAY has passed since it, and the initial 0 lets the first call through.
	 */
	private long lastDataResetTime = 0;

	/**
	 * Created by startScanning and set to null by stopScanning; launchScan and each dispatch clear
	 * it.
	 */
	private WifiScanResults scanBuffer = null;
	private WifiManager.WifiLock wifiLock = null;

	private ScanResultReceiver scanResultReceiver = null;
	private SupplicantStateReceiver supplicantReceiver = null;
	private NetworkStateReceiver networkReceiver = null;

	/**
	 * Set when the MSG_SCAN_COMPLETE timer fires and cleared after each dispatch, so results go
	 * out only after the one-second wait.
	 */
	private boolean scanDataReady = false;
	/**
	 * True from reset() posting MSG_RESET until resetLevelOne runs or a non-empty scan broadcast
	 * cancels it; while true, reset() posts nothing.
	 */
	private boolean resetPending = false;
	private SensorListener listener = null;

	// used for the WS optimisation
	private ArrayList<WifiConfiguration> savedNetworks = null;
	/**
	 * optimizeEnabled asks for saved networks to be disabled while scanning; networksDisabled
	 * records that disableSavedNetworks ran and has not been undone, so the disable and restore
	 * steps each run once in turn.
	 */
	private boolean optimizeEnabled = false;
	private boolean networksDisabled = false;
	/**
	 * Empty after the first dispatch, then set to the connected BSSID whenever that changes, for
	 * logging.
	 */
	private String lastBssid = null;

	/**
	 * Set only while the roaming pause in onScanComplete runs; it skips the next launchScan call
	 * once and is then cleared.
	 */
	boolean roaming = false;
	/**
	 * lastRoamInterval is the time from lastRoamTime to the latest dispatch, -1 before any
	 * dispatch; shouldRoam refuses while it is under 10 s.
	 */
	private long lastRoamInterval = -1;
	private long lastRoamTime = 0;

	/**
	 * A missing WifiManager leaves sensorType at -1, so initialize returns early and the sensor
	 * never reaches ready.
	 */
	public WifiSensor(ContextWrapper cw, ISensorObserver newObserver, boolean optimEnabled)
	{
		setObserver(newObserver);
		context = cw;
		wifiManager = (WifiManager) cw.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		sensorType = 0;
		if (cw == null || wifiManager == null)
			sensorType = -1; // not available

		optimizeEnabled = optimEnabled;

		// Starts the roaming clock, so no roam happens at a dispatch within 10 s of construction.
		lastRoamTime = System.currentTimeMillis();

		// The worker thread calls initialize() and then loops, so handler stays null for a short
		// time after construction; startHardware() returns false until it is set.
		thread = new Thread(this);
		thread.setName("WS_Thread");
		thread.start();
	}

	/**
	 * Runs once on the sensor thread before the looper starts; it moves sensorType from 0 to 1 and
	 * does nothing for an unavailable sensor.
	 */
	private synchronized void initialize()
	{
		if (sensorType != 0)
			return;

		if (optimizeEnabled)
		{
			// Detects mobile data that stays down. The first DISCONNECTED report is timed, leaving
			// DISCONNECTED arms pendingReset, and a repeated DISCONNECTED report more than 6 s
			// after the drop, while armed, calls resetOnDataStall once. Example: connected,
			// disconnected at t, disconnected again at t + 7 s triggers it; a repeat at t + 4 s
			// does not.
			PhoneStateListener telListener = new PhoneStateListener()
			{
				public long lastDisconnectTime = 0;
				public int lastPhoneDataState = TelephonyManager.DATA_DISCONNECTED;
				public boolean pendingReset = false;

				@Override
				public void onDataConnectionStateChanged(int state)
				{
					String stateName;
					switch (state)
					{
					case TelephonyManager.DATA_CONNECTED:
						stateName = "DATA_CONNECTED";
						break;
					case TelephonyManager.DATA_CONNECTING:
						stateName = "DATA_CONNECTING";
						break;
					case TelephonyManager.DATA_DISCONNECTED:
						stateName = "DATA_DISCONNECTED";
						break;
					case TelephonyManager.DATA_SUSPENDED:
						stateName = "DATA_SUSPENDED";
						break;
					default:
						stateName = "UNKNOWN";
						break;
					}
					Log.restricted(getClass().getName(), "Telephony Data state --> " + stateName);

					if (state == TelephonyManager.DATA_DISCONNECTED)
					{
						if (lastPhoneDataState != TelephonyManager.DATA_DISCONNECTED)
							lastDisconnectTime = System.currentTimeMillis();
						else if (System.currentTimeMillis() - lastDisconnectTime > NETWORK_RESET_DELAY && pendingReset)
						{
							resetOnDataStall();
							pendingReset = false;
						}
					}
					else if (lastPhoneDataState == TelephonyManager.DATA_DISCONNECTED)
						pendingReset = true;

					lastPhoneDataState = state;
				}
			};

			TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			telManager.listen(telListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}

		if (wifiManager != null)
			wifiManager.isWifiEnabled();

		sensorType = 1; // ready
	}

	/**
	 * Handles MSG_RESET on the sensor thread. With Wi-Fi off or the sensor not running it returns
	 * at once; otherwise the work sits between dispatchStatus(1, 0) and dispatchStatus(0, 0), and
	 * Wi-Fi is power-cycled only when the supplicant has not reached COMPLETED.
	 */
	private void resetLevelOne()
	{
		if (wifiManager != null && !wifiManager.isWifiEnabled())
			return;

		Log.restricted(WifiSensor.class.getName(), "reset lvl1");

		int lastState = sensorType;
		if (lastState != 2)
			return; // discard reset if not running

		dispatchStatus(1, 0);
		if (wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED)
		{
			Log.restricted(WifiSensor.class.getName(), "reset lvl2");
			turnWifiOff();
			turnWifiOn();
		}

		if (lastState == 2)
			dispatchStatus(0, 0);

		resetPending = false;
	}

	/**
	 * Handles MSG_START on the sensor thread. From ready it sets up the lock, buffer, optimisation
	 * and receivers before the first scan; when already running it only drops queued MSG_START
	 * messages.
	 */
	private void startScanning()
	{
		if (wifiManager != null)
		{
			wifiManager.isWifiEnabled();
		}

		if (sensorType == 1)
		{
			// Not reference counted, so one release() frees the lock however many times acquire()
			// ran.
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.telmeno.Nao");
			wifiLock.setReferenceCounted(false);
			scanBuffer = new WifiScanResults();

			// Uses the flag as it stands; stopScanning leaves it false, so a start after a stop
			// keeps saved networks enabled unless setWsOptim(true) is called again.
			setWsOptim(optimizeEnabled);

			if (wifiLock != null && !wifiLock.isHeld())
			{
				try
				{
					wifiLock.acquire();
				}
				catch (Exception e)
				{
					Log.alwaysWarn(WifiSensor.class.getName(), "cannot acquire Wifi Lock : " + e);
				}
			}
			scanFilter = new IntentFilter();
			scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

			supplicantFilter = new IntentFilter();
			supplicantFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

			stateFilter = new IntentFilter();
			stateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

			// The filters must exist first, because register() skips registration when its filter
			// is null.
			scanResultReceiver = new ScanResultReceiver();
			supplicantReceiver = new SupplicantStateReceiver();
			networkReceiver = new NetworkStateReceiver();

			scanResultReceiver.register();
			supplicantReceiver.register();
			networkReceiver.register();

			// Up to ten attempts one second apart, so this can block the sensor thread for about 9
			// s before the sensor is marked running.
			boolean launchResult = launchScan();

			int i = 0;

			// If the scan could not be launched, we retry up to 9 more times,
			// once per second
			while (i < 9 && !launchResult)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
				launchResult = launchScan();
				i++;
			}
			// Without a launched scan, the timeout still lets the next scan broadcast deliver.
			if (!launchResult)
				handler.sendEmptyMessageDelayed(MSG_SCAN_COMPLETE, 1000);
			// Set only after the retries, so onScanComplete ignores any broadcast that arrives
			// during them.
			sensorType = 2; // running
			state = 0;
		}
		else if (sensorType == 2)
		{
			handler.removeMessages(MSG_START);
		}
		else
		{
			Log.alwaysWarn(WifiSensor.class.getName(), "cannot start Wifi scanner (not ready)");
		}

	}

	/**
	 * Handles MSG_STOP. Queued messages are dropped first even when not running; then
	 * startScanning's setup is undone, saved networks are restored and the sensor returns to ready
	 * with state 1.
	 */
	private void stopScanning()
	{
		if (handler != null)
		{
			handler.removeMessages(MSG_SCAN_COMPLETE);
			handler.removeMessages(MSG_RESET);
			handler.removeMessages(MSG_START);
			handler.removeMessages(MSG_STOP);
			scanDataReady = false;
		}

		if (sensorType == 2)
		{

			if (scanResultReceiver != null)
				scanResultReceiver.unregister();
			if (supplicantReceiver != null)
				supplicantReceiver.unregister();
			if (networkReceiver != null)
				networkReceiver.unregister();
			if (wifiLock != null)
				if (wifiLock.isHeld())
					wifiLock.release();

			// Also sets optimizeEnabled to false.
			setWsOptim(false);

			scanBuffer = null;
			scanResultReceiver = null;
			supplicantReceiver = null;
			networkReceiver = null;
			scanFilter = null;
			supplicantFilter = null;
			stateFilter = null;
			wifiLock = null;
			sensorType = 1; // ready
			state = 1;
		}
		else
		{
			Log.alwaysWarn(WifiSensor.class.getName(), "cannot stop Wifi scanner (not running)");
		}
	}

	/**
	 * Recommends a roam when the link is at or below -70 dBm and a scan result with the same SSID
	 * but another BSSID is stronger, unless the last roam was under 10 s ago. Example: RSSI -75
	 * with a sibling access point at -62 roams; RSSI -65 never does.
	 */
	private boolean shouldRoam()
	{
		boolean shouldRoam = false;
		if (wifiManager == null)
			return false;
		if (wifiManager.getConnectionInfo() == null)
			return false;
		SupplicantState ss = wifiManager.getConnectionInfo().getSupplicantState();
		if (ss == null)
			return false;

		if (ss.equals(SupplicantState.ASSOCIATED) && ss.equals(SupplicantState.COMPLETED))
			return false;

		if (wifiManager.getConnectionInfo().getRssi() > -70)
			return false;

		List<ScanResult> results = wifiManager.getScanResults();
		if (results != null)
		{
			for (int i = 0; i < results.size(); i++)
			{
				// The connection's SSID is quoted, the scan results' are not.
				if (("\"" + results.get(i).SSID + "\"").equals(wifiManager.getConnectionInfo().getSSID()))
				{
					if (!results.get(i).BSSID.equals(wifiManager.getConnectionInfo().getBSSID()))
					{
						if (results.get(i).level > wifiManager.getConnectionInfo().getRssi())
						{
							shouldRoam = true;
							break;
						}
					}
				}
			}
		}

		if (lastRoamInterval != -1)
			if (lastRoamInterval < 10000)
				return false;

		return shouldRoam;
	}

	/**
	 * Both toggles hold the WifiManager monitor, so an on and an off from different threads do not
	 * interleave.
	 */
	private boolean turnWifiOn()
	{
		boolean result = false;
		if (context == null)
		{
			Log.alwaysError(WifiSensor.class.getName(), "Error turnWifiOn : ContextWrapper is null!");
			return result;
		}
		synchronized (wifiManager)
		{
			result = ConnectivityHelper.enableWifi(context);
		}
		return result;
	}

	private boolean turnWifiOff()
	{
		boolean result = false;
		synchronized (wifiManager)
		{
			result = ConnectivityHelper.disableWifi(context);
		}
		return result;
	}

	/**
	 * Synchronized with onScanComplete. It clears the buffer, stamps the start time and starts a
	 * scan; only on success is MSG_SCAN_COMPLETE posted one second later, and the return says
	 * whether it was queued. A null handler reports failure even after startScan succeeded.
	 */
	synchronized private boolean launchScan()
	{
		// Clearing the WiFi scanner buffer
		if (scanBuffer != null)
			scanBuffer.clear();

		// Marking time of scanner start
		lastScanStartTime = System.currentTimeMillis();

		// launching the scan
		boolean result = false;
		if (wifiManager != null)
		{
			result = wifiManager.startScan();
			if (!result)
			{
				Log.restricted(WifiSensor.class.getName(), "Error in launchScan(): mWifiMng.startScan() failed!");
			}
		}
		if (handler == null)
		{
			Log.restricted(WifiSensor.class.getName(), "Error in launchScan(): mWifiCollectorHandler is null!");
			result = false;
		}

		// Sending delayed message to handler and flagging an error to launcher
		// if failure
		if (result)
		{
			try
			{
				// Sleeps on the calling thread, so the timer fires about 1.1 s after startScan.
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
			Message m = Message.obtain(handler, MSG_SCAN_COMPLETE);
			if (m == null)
				result = false;
			else
				result = handler.sendMessageDelayed(m, 1000);

		}
		if (!result)
			Log.alwaysError(WifiSensor.class.getName(), "Error: cannot start a new wifi scan!");

		return result;
	}

	/**
	 * Disconnects if a connection is up or forming, then disables each configured network whose
	 * status is not 1 (WifiConfiguration.Status.DISABLED) and remembers it, so
	 * restoreSavedNetworks re-enables only networks disabled here. networksDisabled makes repeat
	 * calls do nothing.
	 */
	private void disableSavedNetworks()
	{
		if (wifiManager == null || networksDisabled)
			return;

		if (wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED
				|| wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.ASSOCIATING
				|| wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.FOUR_WAY_HANDSHAKE
				|| wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.GROUP_HANDSHAKE)
			wifiManager.disconnect();

		savedNetworks = new ArrayList<WifiConfiguration>();
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		// getConfiguredNetworks() can return null, for example while Wi-Fi is off.
		for (WifiConfiguration wc : configs == null ? new ArrayList<WifiConfiguration>() : configs)
		{
			if (wc.status != 1)
			{
				savedNetworks.add(wc);
				Log.alwaysWarn(WifiSensor.class.getName(), "DBG: disable network :" + wc.SSID + "  id:" + wc.networkId);
				wifiManager.disableNetwork(wc.networkId);
			}
		}
		wifiManager.saveConfiguration();
		networksDisabled = true;
	}

	/**
	 * Enables the saved configurations again under their own ids. Entries without an id (a
	 * negative id) are skipped, and the device then reassociates.
	 */
	private void restoreSavedNetworks()
	{
		if (wifiManager == null || !networksDisabled)
			return;
		int networkID = -1;
		int result = -1;
		if (savedNetworks != null)
		{
			for (WifiConfiguration wc : savedNetworks)
			{
				networkID = wc.networkId;
				result = networkID;
				Log.alwaysWarn(WifiSensor.class.getName(), "DBG: enable network :" + wc.SSID + "  id:" + networkID);
				if (result >= 0)
				{
					// Passing false leaves the other networks enabled.
					wifiManager.enableNetwork(networkID, false);
				}
			}
		}

		wifiManager.saveConfiguration();
		savedNetworks = null;
		networksDisabled = false;
		wifiManager.reassociate();
	}

	/**
	 * Holds the sensor only weakly; once it has been collected, every message is ignored.
	 */
	private static class ScanHandler extends Handler
	{
		private WeakReference<WifiSensor> sensorRef;

		public ScanHandler(WifiSensor sensor)
		{
			this.sensorRef = new WeakReference<WifiSensor>(sensor);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (msg == null)
				return;
			WifiSensor sensor = sensorRef.get();
			if (sensor == null)
				return;

			switch (msg.what)
			{
			// Marks the timer as fired; if a broadcast already filled the buffer the results go
			// out now, otherwise the next broadcast dispatches them.
			case MSG_SCAN_COMPLETE:
				sensor.scanDataReady = true;
				if (sensor.scanBuffer != null && sensor.scanBuffer.size() > 0)
				{
					sensor.onScanComplete(false);
				}
				break;

			case MSG_RESET:
				sensor.resetLevelOne();
				break;

			case MSG_START:
				sensor.startScanning();
				break;

			case MSG_STOP:
				sensor.stopScanning();
				break;

			default:
				Log.alwaysError(ScanHandler.class.getName(), "Unexpected message!");
				break;
			}
		}
	}

	/**
	 * Each broadcast appends the system's current scan results and dispatches them if the timer
	 * has fired. onReceive runs on the main thread while the timer runs on the sensor thread, and
	 * both enter the synchronized onScanComplete.
	 */
	private class ScanResultReceiver extends BroadcastReceiver
	{

		final WifiSensor sensor = WifiSensor.this;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			sensor.onScanComplete(true);
		}

		public void register()
		{
			if (sensor.context != null && sensor.scanFilter != null)
			{
				if (scanReceiverRegistered)
					return;
				sensor.context.registerReceiver(this, sensor.scanFilter);
				scanReceiverRegistered = true;
			}
		}

		/**
		 * The static flag is cleared only when unregisterReceiver succeeds.
		 */
		public void unregister()
		{
			if (scanReceiverRegistered && sensor.context != null)
			{
				try
				{
					sensor.context.unregisterReceiver(this);
					scanReceiverRegistered = false;
				}
				catch (IllegalArgumentException e)
				{
					Log.alwaysError(ScanResultReceiver.class.getName(), e.toString());
				}
			}
		}
	}

	/**
	 * Requests a reset only on a direct COMPLETED to DISCONNECTED transition; the first broadcast
	 * after registration just seeds lastSupplicantState.
	 */
	private class SupplicantStateReceiver extends BroadcastReceiver
	{

		private SupplicantState lastSupplicantState = null;
		final WifiSensor sensor = WifiSensor.this;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			SupplicantState newSupplicantState = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

			if (lastSupplicantState != null)
				if (lastSupplicantState == SupplicantState.COMPLETED && newSupplicantState == SupplicantState.DISCONNECTED)
					sensor.reset();

			lastSupplicantState = newSupplicantState;
		}

		public void register()
		{
			if (sensor.context != null && sensor.supplicantFilter != null)
			{
				if (supplicantReceiverRegistered)
					return;
				sensor.context.registerReceiver(this, sensor.supplicantFilter);
				supplicantReceiverRegistered = true;
			}
		}

		public void unregister()
		{
			if (supplicantReceiverRegistered && sensor.context != null)
			{
				try
				{
					sensor.context.unregisterReceiver(this);
					supplicantReceiverRegistered = false;
				}
				catch (IllegalArgumentException e)
				{
					Log.alwaysError(SupplicantStateReceiver.class.getName(), e.toString());
				}
			}
		}
	}

	/**
	 * Only logs the network state carried by each broadcast.
	 */
	private class NetworkStateReceiver extends BroadcastReceiver
	{

		final WifiSensor sensor = WifiSensor.this;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			NetworkInfo ninfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			Log.restricted(NetworkStateReceiver.class.getName(), "Net state --> " + ninfo.getState().name());
		}

		public void register()
		{
			if (sensor.context != null && sensor.stateFilter != null)
			{
				if (networkReceiverRegistered)
					return;
				sensor.context.registerReceiver(this, sensor.stateFilter);
				networkReceiverRegistered = true;
			}
		}

		public void unregister()
		{
			if (networkReceiverRegistered)
			{
				try
				{
					sensor.context.unregisterReceiver(this);
					networkReceiverRegistered = false;
				}
				catch (IllegalArgumentException e)
				{
					Log.alwaysError(NetworkStateReceiver.class.getName(), e.toString());
				}
			}
		}
	}

	/**
	 * Body of WS_Thread: the handler is bound to this thread's looper, so every message is handled
	 * here, and initialize() runs before Looper.loop() starts processing them.
	 */
	@Override
	public void run()
	{
		Looper.prepare();
		looper = Looper.myLooper();
		handler = new ScanHandler(this);

		state = 1;
		initialize();
		Looper.loop();
	}

	@Override
	protected void finalize()
	{
		listener = null;
		context = null;
		wifiManager = null;
	}

	// Public scanner methods
	protected void resetOnDataStall()
	{
		// Rate-limited by the last dispatch: only when more than 6 s have passed since delivered
		// results does it power-cycle Wi-Fi through WifiManager, 500 ms off, and then call
		// reset(), which itself acts only while scanning.
		if (System.currentTimeMillis() - lastDataResetTime > NETWORK_RESET_DELAY)
		{
			try
			{
				if (wifiManager.isWifiEnabled())
				{
					wifiManager.setWifiEnabled(false);
					Thread.sleep(500);
					// back on, so the reset finds the radio enabled
					wifiManager.setWifiEnabled(true);
				}
			}
			catch (SecurityException e)
			{
				Log.alwaysError(WifiSensor.class.getName(), "SecurityException : " + e.toString());
			}
			catch (InterruptedException e)
			{
			}
			catch (Exception e)
			{
				Log.alwaysError(WifiSensor.class.getName(), "Exception : " + e.toString());
			}
			Log.restricted(WifiSensor.class.getName(), "dataConnectivitySuggestsReset!");
			reset();
		}
	}

	/**
	 * Returns at once while the inherited ready flag is set; otherwise sends the same status pair
	 * resetLevelOne sends after a reset.
	 */
	@Override
	public void start()
	{
		Log.alwaysWarn(WifiSensor.class.getName(), "Starting Wifi sensors from native .....");
		if (ready)
			return;
		dispatchStatus(0, 0);
	}

	@Override
	public boolean isRunning()
	{
		return sensorType == 2;
	}

	/**
	 * Returns at once while the inherited ready flag is set; otherwise sends the status pair
	 * resetLevelOne sends before a reset.
	 */
	@Override
	public void stop()
	{
		Log.alwaysWarn(WifiSensor.class.getName(), "Stoping Wifi sensors from native .....");
		if (ready)
			return;
		dispatchStatus(1, 0);
	}

	/**
	 * Ignored unless scanning (state 0) with no reset pending. MSG_RESET is held until at least 5
	 * s after the last scan start: a scan started 1200 ms ago gives a 3800 ms delay, one started 7
	 * s ago posts at once.
	 */
	@Override
	public void reset()
	{

		if (state != 0 || resetPending)
			return;

		resetPending = true;
		long delay = System.currentTimeMillis() - lastScanStartTime;
		if (delay >= 5000)
		{
			Log.restricted(WifiSensor.class.getName(), "MSG_RESET message posted");
			handler.sendEmptyMessage(MSG_RESET);
		}
		else
		{
			delay = 5000 - delay;
			Log.restricted(WifiSensor.class.getName(), "MSG_RESET message posted with a " + delay + "ms delay");
			handler.sendEmptyMessageDelayed(MSG_RESET, delay);
		}

	}

	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void setPowerMode(TSENSORPOWERMODE mode)
	{
		
	}

	@Override
	public void setConfigParam(SensorConfigParam param)
	{
	}

	/**
	 * True means only that MSG_START was queued; startScanning may still find the sensor not
	 * ready.
	 */
	@Override
	public boolean startHardware()
	{
		boolean result = true;
		if (handler != null)
			handler.sendEmptyMessage(MSG_START);
		else
			result = false;
		return result;
	}

	/**
	 * Queues MSG_STOP, then polls on the caller's thread every 20 ms, up to ten times or about 200
	 * ms, until the sensor leaves running; it returns after that, or on interruption, even if the
	 * stop has not run.
	 */
	@Override
	public void stopHardware()
	{
		if (handler != null)
			handler.sendEmptyMessage(MSG_STOP);
		int i = 0;
		while (i < 10)
		{
			try
			{
				if (sensorType == 2)
					Thread.sleep(20);
				else
					break;
			}
			catch (InterruptedException e)
			{
				break;
			}
			i++;
		}
	}

	public void setListener(SensorListener newListener)
	{
		listener = newListener;
	}

	/**
	 * Called with true from the scan broadcast and with false from the timer; both paths dispatch
	 * only once scanDataReady is set. A dispatch hands out and clears the buffer, checks for a
	 * roam and, unless a roam pause was scheduled, launches the next scan, so the cycle runs
	 * without further MSG_START messages. Ignored unless running.
	 */
	public synchronized void onScanComplete(boolean timedout)
	{
		if (sensorType != 2)
			return;

		if (timedout)
		{
			lastScanResultTime = System.currentTimeMillis();
			if (scanBuffer != null)
				scanBuffer.addScanResults(wifiManager.getScanResults(), lastScanStartTime, lastScanResultTime);

			// A non-empty result set withdraws any queued MSG_RESET and clears resetPending.
			if (resetPending && scanBuffer != null && scanBuffer.size() > 0)
			{
				if (handler != null)
					handler.removeMessages(MSG_RESET);
				resetPending = false;
				Log.restricted(WifiSensor.class.getName(), "Removing pending MSG_RESET messages from the queue");
			}
		}

		if (scanDataReady)
		{
			// Measured before shouldRoam reads it, so the 10 s rule counts from the last roam to
			// this dispatch.
			lastRoamInterval = System.currentTimeMillis() - lastRoamTime;
			// dispatch data to listening handler
			WifiScanResults scanResults = scanBuffer;

			// The listener gets the buffer object itself and the observer its toBytes() form, both
			// before the clear below.
			if (listener != null)
				listener.onWifiScanResults(scanResults);

			// Notify the sensor observer
			if (observer != null)
				observer.notifyOfNewData(TSENSORTYPE.WIFI, scanBuffer.toBytes());

			// Restarts the window that resetOnDataStall checks.
			lastDataResetTime = System.currentTimeMillis();

			// Reset the data ready flag
			scanDataReady = false;

			scanBuffer.clear();
			try
			{
				if (shouldRoam())
				{
					roaming = true;
					dispatchStatus(1, 0);
					// The scan starts again 2.5 s later, once the stop has run on the sensor
					// thread (this may be that thread), giving the radio time to roam.
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							dispatchStatus(0, 0);
						}
					}, 2500);
					lastRoamTime = System.currentTimeMillis();
				}
				// From here on, only a change of connected BSSID is logged, and only while
				// associated or completed.
				if (lastBssid == null)
				{
					lastBssid = "";
				}
				if (lastBssid != null)
				{
					if (wifiManager != null)
					{
						if (wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getSupplicantState() != null)
						{
							if (wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.ASSOCIATED) || wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED))
							{
								if (wifiManager.getConnectionInfo().getBSSID() != null)
								{
									if (!lastBssid.equalsIgnoreCase(wifiManager.getConnectionInfo().getBSSID()))
									{
										Log.alwaysWarn(getClass().getName(), lastBssid + " - [ " + wifiManager.getConnectionInfo().getBSSID() + " ]");
										lastBssid = wifiManager.getConnectionInfo().getBSSID();
									}
								}
							}
						}
					}
				}
			}
			catch (NullPointerException e)
			{
				Log.alwaysError(WifiSensor.class.getName(), e.toString());
			}

			if (!roaming)
				launchScan();
			roaming = false;
		}
	}

	/**
	 * Reports whether the Wi-Fi radio is on, whether or not scanning runs.
	 */
	@Override
	public boolean isActive()
	{
		if (wifiManager == null)
			return false;
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Always records the flag, but disables or restores saved networks only while ready or
	 * running; startScanning calls it with the current flag and stopScanning with false.
	 */
	public synchronized void setWsOptim(boolean enabled)
	{
		optimizeEnabled = enabled;

		if (sensorType == 1 || sensorType == 2)
		{
			if (optimizeEnabled)
				disableSavedNetworks();
			else
				restoreSavedNetworks();
		}
		Log.restricted(WifiSensor.class.getName(), "ws_optim=" + optimizeEnabled + " disabled=" + networksDisabled);
	}

}
