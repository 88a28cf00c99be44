package com.telmeno.sensors;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.BeaconPacket;
import com.telmeno.models.BleScanData;
import com.telmeno.models.SensorBase;
import com.telmeno.models.SensorListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the BLE sensors. Scan results are collected by addMeasurement; message 1 on
 * staticHandler publishes them as one BeaconPacket, to the observer as a TSENSORTYPE.BLE frame
 * and to the listener. sensorType is 1 when stopped, 2 when scanning and 3 when paused.
 */
public abstract class BleSensor extends SensorBase {

    public enum PowerMode {
        HIGH,
        LOW,
        VERY_LOW
    }

    /**
     * Handler of the sensor thread. Static, so it belongs to the BLE sensor created last.
     */
    static Handler staticHandler;

    /**
     * Least time between two publications of the collected results, in ms.
     */
    protected static final long PUBLISH_INTERVAL = 1000;

    protected BluetoothAdapter bluetoothAdapter;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final List<BleScanData> dataBuffer = new ArrayList<>();
    protected final List<ScanFilter> scanFilters = new ArrayList<>();
    protected PowerMode powerMode = PowerMode.HIGH;
    protected UuidMap uuidMap;
    protected PendingIntent pendingIntent;
    protected boolean enabled = false;
    protected boolean resetEnabled = false;
    /**
     * Below API 24 a running scan is restarted every scanInterval ms while this is set.
     */
    protected boolean pendingRestart = false;
    /**
     * 10000 ms, i.e. 10 s.
     */
    protected long scanInterval = 10000;
    protected long lastStartTime;
    protected long lastEventTime;
    protected long lastPublishTime;
    private SensorListener listener;

    public BleSensor(ContextWrapper ctxt, ISensorObserver observer) {
        this.observer = observer;
        this.context = ctxt;
        if (ctxt != null) {
            BluetoothManager manager = (BluetoothManager) ctxt.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = manager == null ? null : manager.getAdapter();
        }
        thread = new Thread(this);
        thread.setName("BLE_Thread");
        thread.start();
        // The scan calls post to the sensor's looper, so it must exist before any start.
        synchronized (this) {
            // A loop, not a single wait, because wait can return before the looper is set.
            while (looper == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and construction goes on, with looper
                    // possibly still null.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // -1 marks a sensor without context; 1 is stopped.
        sensorType = ctxt == null ? -1 : 1;
    }

    @Override
    public void run() {
        // prepare must come before myLooper, which is null on a thread without a looper.
        Looper.prepare();
        synchronized (this) {
            looper = Looper.myLooper();
            // Set under the lock the constructor waits on, so looper and handler are visible
            // together.
            staticHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        publish();
                    }
                }
            };
            // Wakes the constructor's wait.
            notifyAll();
        }
        // Blocks; the thread lives until the looper quits.
        Looper.loop();
    }

    protected abstract boolean startSensor();

    protected abstract void stopSensor();

    public abstract void setScanFilters(List<String> scanFilterAddrs);

    @Override
    public boolean startHardware() {
        if (!startSensor()) {
            return false;
        }
        // On failure state is left as it was.
        state = 0;
        return true;
    }

    @Override
    public void stopHardware() {
        stopSensor();
        // Set even when paused, so a later resume does nothing.
        setSensorType(1);
        state = 1;
    }

    /**
     * Stops scanning but keeps the sensor started; resume() scans again.
     */
    @Override
    public void pause() {
        // Only a scanning sensor pauses; in other states this does nothing.
        if (sensorType == 2) {
            stopSensor();
            setSensorType(3);
        }
    }

    @Override
    public void resume() {
        if (sensorType == 3) {
            // No type is set here; sensorType stays 3 unless startSensor changes it.
            startSensor();
        }
    }

    /**
     * Restarts a running scan, when the engine allows resets (bleResetEnabled).
     */
    @Override
    public void reset() {
        // Otherwise a no-op, including while paused.
        if (resetEnabled && sensorType == 2) {
            stopSensor();
            startSensor();
        }
    }

    @Override
    public boolean isActive() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean isBleSupported() {
        return bluetoothAdapter != null && context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The on-site wake-up keeps its background scan while an app's notifier is registered.
     */
    protected boolean isBackgroundEnabled() {
        // The cast picks the String overload of PrefHelper.get.
        return context != null && PrefHelper.get(context, PrefHelper.PREF_WAKE_UP_NOTIFIER_NAME, (String) null) != null;
    }

    public void setListener(SensorListener listener) {
        this.listener = listener;
    }

    public void setUuidMap(UuidMap map) {
        this.uuidMap = map;
    }

    public void setResetEnabled(boolean enabled) {
        this.resetEnabled = enabled;
    }

    public void addMeasurement(String address, int rssi, long timestamp, byte[] scanRecord) {
        // Locked because publish reads and empties the same list.
        synchronized (dataBuffer) {
            dataBuffer.add(new BleScanData(timestamp, address, scanRecord, rssi));
        }
    }

    /**
     * True once PUBLISH_INTERVAL has passed since the last publication.
     */
    public boolean shouldPublish(long timestamp) {
        // timestamp must be in ms, like System.currentTimeMillis. E.g. last publication at 5000:
        // 5999 gives false, 6000 true.
        return timestamp - lastPublishTime >= PUBLISH_INTERVAL;
    }

    protected void publish() {
        BeaconPacket packet = new BeaconPacket();
        synchronized (dataBuffer) {
            // Nothing is sent and lastPublishTime keeps its value.
            if (dataBuffer.isEmpty()) {
                return;
            }
            for (BleScanData record : dataBuffer) {
                packet.addRecord(record);
            }
            // Cleared under the lock, so a record added meanwhile is neither lost nor sent twice.
            dataBuffer.clear();
        }
        lastPublishTime = System.currentTimeMillis();
        Log.restricted(getClass().getName(), "BLE publish : " + packet.getRecordCount() + " records");
        // The listener gets the packet before the observer gets its bytes.
        if (listener != null) {
            listener.onModelUpdated(packet);
        }
        if (observer != null) {
            observer.notifyOfNewData(TSENSORTYPE.BLE, packet.toByteArray());
        }
    }
}
