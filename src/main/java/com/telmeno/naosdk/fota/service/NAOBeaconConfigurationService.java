/*
 * Android bound service that owns one beacon configuration manager, acts as its sensor and
 * configuration listener, and relays its events to observers added through the binder. A client
 * binds, adds a BeaconConfServiceListener, then calls registerClientToNative; readiness from
 * native arrives as onServiceReady. Mission start, mission stop and configuration loading run as
 * tasks on the main-thread handler, and each ends by notifying every observer. missionConfigs
 * holds the configurations of the last mission loaded.
 */
package com.telmeno.naosdk.fota.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.CampaignFota;
import com.telmeno.naosdk.fota.listeners.NAOBeaconConfListener;

import java.util.ArrayList;
import java.util.List;

public class NAOBeaconConfigurationService extends Service implements NAOSensorsListener, NAOBeaconConfListener {

    private final IBinder mBinder = new BeaconConfigBinder();

    public NAOBeaconConfigurationManager manager;
    private Handler handler;
    /**
     * A plain list that every notify loop reads; observers are added and removed only through
     * BeaconConfigBinder.
     */
    private ArrayList<BeaconConfServiceListener> listeners = new ArrayList<>();
    private List<BeaconConfiguration> missionConfigs = new ArrayList<>();

    public List<BeaconConfiguration> getCurrentMissionConfigs() {
        return missionConfigs;
    }

    public CampaignFota getMissionById(int missionId) {
        // manager.missions stays null until native has supplied its commands, so call this only
        // after onServiceReady; an unknown id returns null.
        return manager.missions.get(missionId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new NAOBeaconConfigurationManager(getApplicationContext(), this, this);
        // Tasks posted here run on the main thread, the same thread the manager posts its listener
        // callbacks to.
        handler = new Handler(getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android will not restart this service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (null != manager) {
            manager.unregisterClient();
            Log.alwaysWarn(getClass().getSimpleName(), "Service stopped");
        }
    }

    @Override
    public void onError(NAOERRORCODE error, String message) {

    }

    @Override
    public void requiresCompassCalibration() {

    }

    @Override
    public void requiresWifiOn() {

    }

    @Override
    public void requiresBLEOn() {

    }

    @Override
    public void requiresLocationOn() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerClientToNative() {
        manager.registerClient();
    }

    public void startMission(int missionId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                manager.startMission(missionId);
                // Observers get true once the native call returns, without the mission state being
                // checked; stopMission reports false the same way.
                notifyMissionState(true);
            }
        };
        handler.post(task);
    }

    public void stopMission() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                manager.stopMission();
                notifyMissionState(false);
            }
        };
        handler.post(task);
    }

    /**
     * Reads the mission's beacon ids at once on the calling thread, so the mission must already be
     * in manager.missions; missionConfigs is rebuilt later on the main thread.
     */
    public void loadConfigurationsByMission(int missionId) {
        // load configurations of mission
        final ArrayList<Integer> beaconIds = getMissionById(missionId).getBeaconToProcess();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Only this mission's configurations.
                missionConfigs.clear();
                // Each beacon is mapped to its configuration id, and that config is added only if
                // it is not in the list yet, so shared configs appear once: beacons with conf ids
                // 7, 7 and 9 give two entries, configs 7 and 9.
                for (Integer beaconId : beaconIds) {
                    Integer confId = manager.beacons.get(beaconId).getConfId();
                    if (!isConfigLoaded(confId)) {
                        missionConfigs.add(manager.configs.get(confId));
                    }
                }
                notifyConfigsLoaded();
            }
        };
        handler.post(task);
    }

    /**
     * A linear scan of missionConfigs, run once for each beacon processed.
     */
    private boolean isConfigLoaded(Integer id) {
        for (BeaconConfiguration config : missionConfigs) {
            if (config.getId() == id) return true;
        }
        return false;
    }

    private void notifyMissionState(boolean started) {
        for (BeaconConfServiceListener l : listeners) {
            l.onMissionStateChanged(started);
        }
    }

    private void notifyConfigsLoaded() {
        for (BeaconConfServiceListener l : listeners) {
            l.onConfigsMissionLoaded();
        }
    }

    public class BeaconConfigBinder extends Binder {
        /**
         * Hands the bound client the service instance itself, giving it direct access to manager
         * and the mission methods.
         */
        public NAOBeaconConfigurationService getService() {
            return NAOBeaconConfigurationService.this;
        }

        public void addObserver(BeaconConfServiceListener listener) {
            listeners.add(listener);
        }

        public void removerObserver(BeaconConfServiceListener listener) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onBeaconConfClientReady() {
        for (BeaconConfServiceListener l : listeners) {
            l.onServiceReady();
        }
    }


    @Override
    public void onBeaconStatusChanged(int i, BeaconState beaconState) {
        for (BeaconConfServiceListener l : listeners) {
            l.onBeaconChanged(i,beaconState);
        }
    }

    public interface BeaconConfServiceListener {
        void onMissionStateChanged(boolean b);
        void onConfigsMissionLoaded();
        void onBeaconChanged(int beaconId, BeaconState beaconState);
        void onServiceReady();
    }
}
