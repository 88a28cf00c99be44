/*
 * Wraps a LoggerProvider for sensor logging and relays its callbacks to an NAOInternalListener on
 * the main thread. The constructor builds a Handler on the context's main looper and gives it,
 * this object and the sensors listener to LoggerProvider. Most public methods forward to that
 * provider. Every provider callback except onUnrecoverableError is wrapped in a Runnable, posted
 * to the handler and passed to the internal listener if one is set.
 */
package com.telmeno.naosdk.api;

import android.content.Context;
import android.os.Handler;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.managers.LoggerProvider;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;
import java.util.List;

public class NAOLoggerManager implements LoggerNaoLocationListener {

    /**
     * Every relayed callback is posted here, so the internal listener always runs on the main
     * thread.
     */
    Handler mainHandler;
    private LoggerProvider loggingCore;

    private NAOInternalListener internalListener;

    public NAOLoggerManager(Context context, Class<?> appMainActivity, NAOInternalListener
            naoListener, NAOSensorsListener sensorsListener) {
        mainHandler = new Handler(context.getMainLooper());
        loggingCore = new LoggerProvider(context, appMainActivity, this,
                mainHandler, sensorsListener);
        // Assigned only after LoggerProvider is created, so a callback arriving before this point
        // finds internalListener null and is not posted.
        this.internalListener = naoListener;
    }

    /**
     * setSensorsEnabled takes wifi, ble, ori, gnss in that order, so the call reorders this
     * method's arguments to match.
     */
    public void switchSensors(boolean oriEnabled, boolean bleEnabled,
                              boolean wifiEnabled, boolean gnssEnabled) {
        this.loggingCore.setSensorsEnabled(wifiEnabled, bleEnabled, oriEnabled, gnssEnabled);
    }

    /**
     * The coordinates are swapped on the way to logUserLocation, which receives y before x;
     * recordMarker(t, 1.0, 2.0, 5, 0) passes 2.0 and then 1.0.
     */
    public void recordMarker(long time, double x, double y, double hrz, int floor) {
        // x is the longitude and y the latitude.
        this.loggingCore.logUserLocation(time, y, x, hrz, floor);
    }

    public void synchronize(String region, NAOSyncListener syncListener) {
        this.loggingCore.synchronizeData(region, syncListener);
    }

    public void startLogging(String filename, boolean absoluteLoggingPath) {
        this.loggingCore.startLogging(filename, absoluteLoggingPath);
    }

    public void startListeningSensors(String apiKey, boolean listenWiFi, boolean listenBle) {
        // Registers this manager rather than the internal listener, so sensor callbacks reach the
        // methods below before being relayed.
        this.loggingCore.registerLogger(this, apiKey, listenWiFi, listenBle);
    }

    public void stopListening(){
        this.loggingCore.unregisterClient();
    }

    public void startMeasurementLoop() {
        this.loggingCore.startService();
    }

    public void stopLogging() {
        this.loggingCore.stopLogging();
    }

    public List<CGeofencePolygon> regionsOfAllActiveAlerts(String regionID) {
        // Bypasses loggingCore and reads geofence polygons from the service returned by
        // NaoServiceManager.getService().
        return NaoServiceManager.getService().getNaoContext().serviceManager.getGeofencePolygons(regionID);
    }

    @Override
    public void onError(final NAOERRORCODE code, final String message) {
        // The outer check skips posting when no listener is set; the inner check repeats the test
        // when the Runnable later runs on the main thread.
        if(internalListener != null) {
            Runnable errorTask = new Runnable() {
                @Override
                public void run() {
                    if(internalListener != null) {
                        internalListener.onError(code, message);
                    }
                }
            };
            mainHandler.post(errorTask);
        }
    }

    @Override
    public void onUnrecoverableError() {

    }

    @Override
    public void NotifyWifiAPsNumberUpdate(final int wifiVisibleNb) {
        if(internalListener != null) {
            Runnable wifiTask = new Runnable() {
                @Override
                public void run() {
                    if(internalListener != null) {
                        internalListener.onWifiAPsNumberChanged(wifiVisibleNb);
                    }
                }
            };
            mainHandler.post(wifiTask);
        }
    }

    @Override
    public void NotifyBleBeaconsNumberUpdate(final int bleVisibleNb) {
        if(internalListener != null) {
            Runnable bleTask = new Runnable() {
                @Override
                public void run() {
                    if(internalListener != null) {
                        internalListener.onBleBeaconsNumberChanged(bleVisibleNb);
                    }
                }
            };
            mainHandler.post(bleTask);
        }
    }

    @Override
    public void onReplayComplete() {
        if(internalListener != null) {
            Runnable replayTask = new Runnable() {
                @Override
                public void run() {
                    if(internalListener != null) {
                        internalListener.onReplayComplete();
                    }
                }
            };
            mainHandler.post(replayTask);
        }
    }

    @Override
    public void deviceHasLimitedAccuracy() {
        if(internalListener != null) {
            Runnable accuracyTask = new Runnable() {
                @Override
                public void run() {
                    if(internalListener != null) {
                        internalListener.deviceHasLimitedAccuracy();
                    }
                }
            };
            mainHandler.post(accuracyTask);
        }
    }

    @Override
    public void onNewNativeBleListArray(final ArrayList<LoggerBeaconData> bleData) {
        if(internalListener != null) {
            Runnable bleListTask = new Runnable() {
                @Override
                public void run() {
                    if (internalListener != null) {
                        internalListener.onBleListChanged(bleData);
                    }
                }
            };
            mainHandler.post(bleListTask);
        }
    }

    @Override
    public void onNewNativePdbFilteredBleListArray(final ArrayList<LoggerBeaconData> filteredBleData) {
        if(internalListener != null) {
            Runnable filteredTask = new Runnable() {
                @Override
                public void run() {
                    if (internalListener != null) {
                        internalListener.onFilteredBleListChanged(filteredBleData);
                    }
                }
            };
            mainHandler.post(filteredTask);
        }
    }


}
