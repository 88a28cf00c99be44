/*
 * Android Service that owns a single BeaconConfClient and exposes it to bound components. A caller
 * binds, gets the service through BeaconConfigBinder, adds observers, then calls
 * resgisterNativeClient before any other operation, since every operation forwards to the client.
 * Native events come back through a BeaconConfListenerRelay, which reposts them to the main thread
 * and fans them out to the observers list shared with the task classes. Downloading, starting and
 * stopping missions run on new background threads, and all other calls run synchronously on the
 * caller's thread.
 */
package com.telmeno.naosdk.fota.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.ui.MainThreadUiHelper;
import com.telmeno.naosdk.api.ICrashLogHelper;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.fota.BLESettings;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconConfMission;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.BluespotVersion;
import com.telmeno.naosdk.fota.IBeaconConfListener;
import com.telmeno.naosdk.fota.MissionState;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NAOBeaconConfService extends Service {
    private final String TAG = getClass().getSimpleName();
    /**
     * Package-visible so the relay can post through it; it is null until onCreate runs.
     */
    Handler mainHandler;
    private BeaconConfClient beaconConfClient;
    /**
     * Guards resgisterNativeClient against a second registration and is cleared only in onDestroy.
     */
    private boolean clientRegistered = false;
    /**
     * No-op crash log helper handed to the client: every method ignores its arguments, so nothing
     * is recorded.
     */
    private ICrashLogHelper crashLogHelper = new ICrashLogHelper() {
        @Override
        public void log(String message) {
        }

        @Override
        public void setString(String key, String value) {
        }

        @Override
        public void setInt(String key, int value) {
        }

        @Override
        public void setFloat(String key, float value) {
        }

        @Override
        public void setBool(String key, boolean value) {
        }

        @Override
        public void setUserIdentifier(String value) {
        }
    };

    //----------------------------------------------------------------------------------------------
    // Implement Service :
    // -------------------
    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(getApplicationContext().getMainLooper());
    }

    @Override
    public void onDestroy() {
        // Unregisters only when a client was created; the client reference itself is kept.
        if (beaconConfClient != null) {
            beaconConfClient.unregisterClient();
            clientRegistered = false;
            Log.alwaysWarn(TAG, "Service stopped");
        }
        Log.alwaysWarn(TAG, "Service stopped");
    }

    public void resgisterNativeClient(Activity currentActivity, String clientIdentifier, String cloudToken, int siteID, String cloudUrl,NAOSensorsListener sensorListener) {
        // A repeat call only logs a warning, so the first call's identifier, token, site, URL,
        // activity and sensor listener stay in effect.
        if (clientRegistered) {
            Log.alwaysWarn(TAG, "Client already registered !");
        } else {
            // The client gets the relay as its configuration listener, which routes native events
            // back to this service's observers.
            beaconConfClient = new BeaconConfClient(this, siteID, cloudUrl, cloudToken, new MainThreadUiHelper(currentActivity), this.crashLogHelper, confListener);
            beaconConfClient.registerClient(clientIdentifier,sensorListener);
            clientRegistered = true;
        }
    }

    public boolean isClientInitialized() {
        // True as soon as a client object exists; it does not check whether that client has been
        // given its configuration service yet.
        return beaconConfClient == null ? false : true;
    }

    public void downloadMissions() {
        // Each call runs on a new thread so the caller is not blocked. Overlapping calls keep no
        // order, and a null client throws on the worker thread rather than on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                beaconConfClient.downloadMissions();
            }
        }).start();

    }

    public void startMission(final int missionId, final boolean download) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                beaconConfClient.startMission(missionId, download);
            }
        }).start();
    }

    public void stopMission() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                beaconConfClient.stopMission();
            }
        }).start();
    }

    /**
     * Unlike the three mission calls above, this method and those below run on the caller's thread
     * and throw NullPointerException if no client has been registered.
     */
    public void synchronizeConfiguration(Beacon beacon, BeaconConfiguration newBeaconConf, BLESettings bleSettings) {
        beaconConfClient.synchroConfiguration(beacon, newBeaconConf, bleSettings);
    }

    public void synchronizeEncryptConfiguration(Beacon beacon, BLESettings bleSettings) {
        beaconConfClient.synchroEncryptConfiguration(beacon, bleSettings);
    }

    public MissionState getMissionState(int missionId) {
        return beaconConfClient.getMissionState(missionId);
    }

    public void sendReports() {
        beaconConfClient.sendMissionReports();
    }

    public void setBLESettings(BLESettings bleSettings) {
        beaconConfClient.setBleSettings(bleSettings);
    }

    public BLESettings getBLESettings() {
        return beaconConfClient.getBleSettings();
    }

    public List<Beacon> getBeaconsFromMission(int missionId) {
        return beaconConfClient.getBeaconsFromMission(missionId);
    }

    public BeaconState getBeaconState(int missionID, int beaconIndex) {
        return beaconConfClient.getBeaconState(missionID, beaconIndex);
    }

    public BeaconConfiguration getConfigurationFromBeacon(int missionId, int beaconIndex) {
        // The beacon index goes first to match BeaconConfClient.getBeaconConf's confId, missionId
        // order.
        return beaconConfClient.getBeaconConf(beaconIndex, missionId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Built during construction with this instance; the relay reaches mainHandler and observers
     * through it as events arrive.
     */
    private IBeaconConfListener confListener = new BeaconConfListenerRelay(this);

    public interface BeaconConfServiceListener {
        void onMissionsFound(List<BeaconConfMission> missions);

        void onMissionStateChanged(int missionId, MissionState state);

        void onBeaconStateChanged(int beaconIndex, BeaconState state);

        void onBeaconFlashLost(int confID);

        void onBeaconVersion(int confID, BluespotVersion beaconVersions);

        void onBeaconsSeen(int beaconCount);

        void onBeaconRssiChanged(int confId, int rssi);
    }

    private final IBinder mBinder = new BeaconConfigBinder();
    /**
     * Shared with the task classes, which iterate it on the main thread. The list is not
     * synchronized, and adding or removing an observer from inside a callback breaks the running
     * loop with ConcurrentModificationException.
     */
    ArrayList<BeaconConfServiceListener> observers = new ArrayList<BeaconConfServiceListener>();

    public class BeaconConfigBinder extends Binder {
        /**
         * Lets a bound component call the service's methods directly; this works only for binds
         * within the same process.
         */
        public NAOBeaconConfService getService() {
            return NAOBeaconConfService.this;
        }

        public void addObserver(BeaconConfServiceListener listener) {
            // Duplicates are not checked, so adding the same listener twice delivers each event to
            // it twice.
            observers.add(listener);
        }

        public void removerObserver(BeaconConfServiceListener listener) {
            // ArrayList.remove drops only the first matching entry, so a listener added twice
            // still gets events once.
            observers.remove(listener);
        }
    }
}
