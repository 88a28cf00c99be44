/*
 * Polls the WifiManager connection info at a fixed interval and sends each completed
 * WifiAccessPoint measurement to the observer. The sensor thread's run() creates the static
 * handler. startHardware, stopHardware and reset post START_SCANNING, STOP_SCANNING and RESET to
 * it, so startScanning, cancelPendingScans and softReset run on that thread. startScanning
 * schedules a delayed poll: a poll for which update returns true publishes the measurement, resets
 * it and schedules the next poll, while any other poll just reschedules. Publishing and the UPDATE
 * message both lock on cellIdMeasurement.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.telmeno.helpers.Log;
import com.telmeno.models.SensorBase;
import com.telmeno.models.WifiAccessPoint;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

public class WifiCellIdSensor extends SensorBase {

    /**
     * Static and replaced by the sensor thread of each new instance, so messages from any instance
     * go to the newest handler.
     */
    protected static WifiCellIdHandler handler;
    /**
     * Filled by update() on each poll and cleared by reset() after each publish.
     */
    final protected WifiAccessPoint cellIdMeasurement;

    private WifiManager wifiManager = null;

    /**
     * Delay between polls, in uptime milliseconds.
     */
    protected long scanIntervalMs = 1100;

    /**
     * The thread starts before the status and the WifiManager are set. The WifiManager is taken
     * from the application context of ctx.
     */
    public WifiCellIdSensor(ContextWrapper ctx, ISensorObserver wifiCellIdListener) {
        observer = wifiCellIdListener;
        thread = new Thread(this);
        thread.setName("WIFI_CELL_ID_Thread");
        thread.start();

        setSensorType(0);
        if (ctx == null ) {
            setSensorType(-1);
        }
        else{
            context = ctx;
            setSensorType(1);
        }
        initWifiManager();

        cellIdMeasurement = new WifiAccessPoint();
    }

    private void initWifiManager() {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Publishes only in status 2 and then reschedules, so the polling chain ends once
     * cancelPendingScans sets status 1.
     */
    private void publishCellIdMeasurement() {
        synchronized(cellIdMeasurement) {
            if (sensorType == 2) {
                if (observer != null) {
                    Log.restricted(getClass().getName(),
                            "Wifi Cell id Meas : " + cellIdMeasurement.toString());

                    observer.notifyOfNewData(TSENSORTYPE.CELLID, cellIdMeasurement.toBytes());
                }
                cellIdMeasurement.reset();
                if (sensorType == 2) {
                    scheduleScan();
                }
            }
        }
    }

    public void start()    {
        Log.alwaysWarn(WifiCellIdSensor.class.getName(), "Starting Wifi Cell-Id sensors from native .....");
        dispatchStatus(0, 0);
    }

    public void stop()    {
        Log.alwaysWarn(WifiCellIdSensor.class.getName(), "Stoping Wifi cell-id sensors from native .....");
        dispatchStatus(1, 0);
    }

    /**
     * Any RESET already queued is removed first, so repeated calls leave at most one soft reset
     * pending.
     */
    public void reset()    {
        Log.alwaysWarn(WifiCellIdSensor.class.getName(), "Reset Wifi Cell-d sensors from native .....");
        if( handler != null) {
            handler.removeMessages(WifiCellIdHandler.RESET);
            handler.sendEmptyMessage(WifiCellIdHandler.RESET);
        }
    }

    /**
     * Acts only in status 2. It drops pending polls and messages, which sets status 1, then starts
     * a new polling chain from scratch.
     */
    public void softReset(){
        Log.restricted(WifiCellIdSensor.class.getName(), "reset lvl1");
        if (sensorType != 2)
            return;

        cancelPendingScans();
        startScanning();
    }

    public void pause()    {}
    public void resume()    {}
    public boolean isRunning()    {return sensorType == 2;}

    public boolean isActive() {return wifiManager.isWifiEnabled();}

    public void setConfigParam(SensorConfigParam param) {

    }

    /**
     * Returns true once the message is queued; scanning starts later on the sensor thread. Returns
     * false only before run() has created the handler.
     */
    public boolean startHardware() {
        boolean result = true;
        if (handler != null) {
            handler.sendEmptyMessage(WifiCellIdHandler.START_SCANNING);
        }
        else{
            result = false;
        }
        return result;
    }

    /**
     * Returns true without scheduling when already running, so repeated starts do not add a second
     * polling chain.
     */
    public boolean startScanning() {
        if (sensorType == 2) {
            return true;
        }

        setSensorType(1);

        if (sensorType != 1) {
            Log.alwaysWarn(WifiCellIdSensor.class.getName(),  "Cannot start Wifi cell-id sensor: " +
                    "previous state = " + sensorType);
            return false;
        }

        // When called on the sensor thread, the first poll cannot run before status 2 is set
        // below, because the runnable executes only after this method returns.
        scheduleScan();
        setSensorType(2);
        state = 0;

        return true;
    }

    /**
     * Schedules one poll at the current uptime plus scanIntervalMs; called at an uptime of 50,000
     * ms, it runs at about 51,100 ms.
     */
    protected void scheduleScan() {
        // The delayed runnable is posted with the sensor as token, so cancelPendingScans cancels
        // it. A poll that finds no access point schedules the next one itself.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (cellIdMeasurement.update(wifiManager.getConnectionInfo())) {
                    publishCellIdMeasurement();
                } else if (sensorType == 2) {
                    scheduleScan();
                }
            }
        }, this, SystemClock.uptimeMillis() + scanIntervalMs);
    }

    /**
     * Posts STOP_SCANNING only if none is queued, then checks the status up to 10 times at 20 ms
     * intervals and returns early once it is neither 2 nor 3.
     */
    public void stopHardware() {
        if (handler != null && !handler.hasMessages(WifiCellIdHandler.STOP_SCANNING))
            handler.sendEmptyMessage(WifiCellIdHandler.STOP_SCANNING);

        // wait briefly for the sensor thread to stop scanning
        int counter = 0;
        while (counter < 10) {
            try {
                if(sensorType == 2 || sensorType == 3) {
                    counter++;
                    Thread.sleep(20);
                }
                else{
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * removeCallbacksAndMessages(this) drops the poll runnables, which were posted with this as
     * their token; the removals above it clear queued message codes. The status becomes 1 even
     * when the sensor was not running.
     */
    public void cancelPendingScans() {
        if (handler != null){
            handler.removeMessages(WifiCellIdHandler.UPDATE);
            handler.removeMessages(WifiCellIdHandler.RELEASE);
            handler.removeMessages(3);
            handler.removeMessages(WifiCellIdHandler.RESET);
            handler.removeMessages(WifiCellIdHandler.STOP_SCANNING);
            handler.removeCallbacksAndMessages(this);
        }
        state = 1;
        setSensorType(1);
    }

    @Override
    public void run()
    {
        Looper.prepare();
        looper = Looper.myLooper();

        Log.restricted(WifiCellIdSensor.class.getName(), "Wifi Cell-id Looper.prepare() ");
        handler = new WifiCellIdHandler(this);
        // -1 marks the looper as ready; startScanning later sets 0 and cancelPendingScans sets 1.
        state = -1;
        Looper.loop();
    }

    @Override
    public void quitLooper() {
        if (looper != null) {
            Log.alwaysWarn(WifiCellIdSensor.class.getName(),"Wifi Cell-id Sensor Looper quit");
            looper.quit();
        }
    }

    @Override
    protected void finalize() {
        setSensorType(0);
        context = null;
        wifiManager = null;
    }

    /**
     * Holds the sensor through a WeakReference and runs each code on the sensor thread. Codes 3
     * and RELEASE are accepted and ignored, and unknown codes are logged.
     */
    protected static class WifiCellIdHandler extends Handler {
        public static final int UPDATE = 1;
        public static final int START_SCANNING = 2;
        public static final int RELEASE = 4;
        public static final int STOP_SCANNING = 5;
        public static final int RESET = 6;
        public static final int QUIT_LOOPER = 7;

        protected WeakReference<WifiCellIdSensor> sensorRef;

        public WifiCellIdHandler(WifiCellIdSensor sensor) {
            sensorRef = new WeakReference<WifiCellIdSensor>(sensor);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiCellIdSensor sensor = sensorRef.get();

            if (msg == null || sensor == null)
                return;

            switch (msg.what) {
                case UPDATE:
                    // publishCellIdMeasurement locks the same object again; this works because the
                    // lock is reentrant for the same thread.
                    synchronized (sensor.cellIdMeasurement) {
                        sensor.publishCellIdMeasurement();
                    }
                    break;
                case START_SCANNING:
                    sensor.startScanning();
                    break;

                case 3:
                case RELEASE:
                    break;

                case STOP_SCANNING:
                    sensor.cancelPendingScans();
                    break;

                case RESET:
                    sensor.softReset();

                    break;

                case QUIT_LOOPER:
                    sensor.quitLooper();
                    break;

                default:
                    Log.alwaysError(WifiCellIdHandler.class.getName(), "Unexpected message!");
                    break;
            }
        }
    }
}
