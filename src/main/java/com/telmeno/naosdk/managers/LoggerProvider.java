/*
 * Gives logging tools access to the shared service. It requests the service start, then queues
 * each request on one background executor: manager start, sensor toggles, user positions, log
 * control, registration, synchronization and unregistration. Every task first waits for the
 * service context through NaoServiceUtils.waitForNaoService. If the context never appears, the
 * task reports a generic error to the LoggerNaoLocationListener. As an internal client, the
 * provider also receives translated BLE lists and errors and hands them straight to that listener
 * on the calling thread. getMonitoredSensors reports BLE but not Wi-Fi.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.naosdk.api.IMeasureLogger;
import com.telmeno.naosdk.api.INAOInternalClient;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoggerProvider extends INAOInternalClient {

    /**
     * One thread runs tasks in submission order, so a stopLogging queued after startLogging runs
     * after it. A task blocked in waitForNaoService holds up every later one.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ContextWrapper context;
    private Handler handler;
    private LoggerNaoLocationListener listener;

    private SensorRequestAdapter sensorRequestListener;
    /**
     * With these values getMonitoredSensors returns only BLE.
     */
    private boolean bleEnabled = true;
    private boolean wifiEnabled = false;

    public LoggerProvider(Context context, Class<?> serviceClass, LoggerNaoLocationListener listener, Handler handler, @NonNull NAOSensorsListener sensorsListener) {
        this.handler = handler;
        this.listener = listener;
        this.context = new ContextWrapper(context);

        // The service start is requested in the constructor, ahead of every queued task that waits
        // for it.
        NaoServiceManager.startService(context, serviceClass);

        this.sensorRequestListener = new SensorRequestAdapter(this.handler, sensorsListener, this.context) ;
    }



    /**
     * Dereferences the service context without a null check, so it is called only from tasks after
     * waitForNaoService has succeeded.
     */
    private void registerInternalClient(String apiKey) {
            NaoServiceManager.getService().getNaoContext().serviceManager.registerInternalClient(this, apiKey, sensorRequestListener);
    }

    private void unregisterInternalClient() {
       NaoServiceManager.getService().getNaoContext().serviceManager.unregisterInternalClient(this);
    }

    public void startService() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (NaoServiceUtils.waitForNaoService()) {
                    // The manager is started only when hasServiceClients("") reports false.
                    if (!NaoServiceManager.getService().getNaoContext().serviceManager.hasServiceClients("") )
                        NaoServiceManager.getService().getNaoContext().serviceManager.start();
                } else {
                    // This onError runs on the executor thread, so the listener's onError is
                    // called off the main thread.
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    public void setSensorsEnabled(final boolean wifiScan, final boolean bleScan, final boolean mems, final boolean osLocation) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (NaoServiceUtils.waitForNaoService()) {
                    NaoServiceManager.getService().getNaoContext().getSensorsManager().updateSensorsFromLogger(wifiScan,bleScan,mems,osLocation);
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    public void logUserLocation(final long time, final double latitude, final double longitude, final double altitude, final int level) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (NaoServiceUtils.waitForNaoService()) {
                    // LocationFix takes longitude before latitude, so the two are swapped relative
                    // to this method's parameters. The next two values are 0 and both flags are
                    // true.
                    NaoServiceManager.getService().getNaoContext().serviceManager.
                            getMeasureLogger().onNewUserLoc(new LocationFix(time, longitude, latitude, altitude, 0, 0, true, true), level);
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    public void startLogging(final String filename, final boolean isMemsRecording) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (NaoServiceUtils.waitForNaoService()) {
                    IMeasureLogger logger = NaoServiceManager.getService().getNaoContext().serviceManager.getMeasureLogger();
                    // The MEMS flag is set before logging starts so that it applies to the new
                    // log. The second argument to startLoggingMeasurements is always false here.
                    logger.setMemsRecording(isMemsRecording);
                    logger.startLoggingMeasurements(filename, false);
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    public void stopLogging() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (NaoServiceUtils.waitForNaoService()) {
                    NaoServiceManager.getService().getNaoContext().serviceManager.
                            getMeasureLogger().stopLoggingMeasurements();
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    @Override
    public ArrayList<TSENSORTYPE> getMonitoredSensors() {
        ArrayList<TSENSORTYPE> sensors = new ArrayList<TSENSORTYPE>();
        if (bleEnabled) sensors.add(TSENSORTYPE.BLE);
        if (wifiEnabled) sensors.add(TSENSORTYPE.WIFI);
        return sensors;
    }

    @Override
    public void onBleListTranslated(final ArrayList<LoggerBeaconData> bleList) {
        listener.onNewNativeBleListArray(bleList);
    }

    @Override
    public void onPdbFilteredBleListTranslated(final ArrayList<LoggerBeaconData> bleList) {
        listener.onNewNativePdbFilteredBleListArray(bleList);
    }

    @Override
    public void onError(final NAOERRORCODE errorCode, final String errorMessage) {
        listener.onError(errorCode, errorMessage);
    }

    /**
     * The two flags act independently. callBLEList registers this object as an internal client,
     * and registerSensors attaches loggerListener to the context. With both false, the task only
     * waits for the service.
     */
    public void registerLogger(final LoggerNaoLocationListener loggerListener, final String apiKey, final boolean registerSensors, final boolean callBLEList)
    {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (NaoServiceUtils.waitForNaoService()) {
                    if (callBLEList) {
                        registerInternalClient(apiKey);
                    }
                    if (registerSensors) {
                        NaoServiceManager.getService().getNaoContext().registerLoggerListener(loggerListener);
                    }
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    public void synchronizeData(final String apiKey, final NAOSyncListener syncListener)
    {
        // SyncTask does the waiting and reports a failure both to syncListener and to this
        // provider.
        executor.execute(new SyncTask(this, apiKey, syncListener));
    }

    /**
     * Removes this object as an internal client on the executor, after all earlier queued tasks.
     */
    public void unregisterClient()
    {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (NaoServiceUtils.waitForNaoService()) {
                    unregisterInternalClient();
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }
}
