/*
 * Bridges the app to the native beacon configuration service. The constructor builds a main-looper
 * Handler, a GattManager, a SensorRequestForwarder, the synchro client and a NaoContext, then
 * seeds site data from assets. registerClient hands the synchro client to the native service,
 * which calls back with a GATT listener and a commands object. The commands object fills the
 * missions, beacons and configs maps and unlocks startMission and stopMission. GATT actions from
 * native go to GattManager, while beacon status and readiness are posted to the main thread for
 * the conf listener.
 */
package com.telmeno.naosdk.fota.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.util.Log;

import com.telmeno.helpers.AssetCopier;
import com.telmeno.naosdk.api.INAOBeaconConfigSynchroClient;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconFota;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.CampaignFota;
import com.telmeno.naosdk.fota.CampaignState;
import com.telmeno.naosdk.fota.INAOBeaconConfCommands;
import com.telmeno.naosdk.fota.listeners.NAOBeaconConfListener;
import com.telmeno.naosdk.gatt.GattAction;
import com.telmeno.naosdk.gatt.GattManager;
import com.telmeno.naosdk.gatt.INAOGattListener;
import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.SensorRequestForwarder;

import java.io.File;
import java.util.HashMap;

/**
 * This class helps to manage the beacon configuration module: it registers a synchro client
 * to the native service, forwards GATT actions and exposes the mission commands.
 */
public class NAOBeaconConfigurationManager {
    /**
     * Constructor of the Beacon configuration manager for Native communication.
     */
    public NAOBeaconConfigurationManager(
            Context context,
            NAOSensorsListener listener,
            NAOBeaconConfListener confListener
    ) {
        contextWrapper = new ContextWrapper(context);
        this.confListener = confListener;
        // Callbacks to confListener are posted here, so they run on the app's main thread whatever
        // thread native calls back on.
        handler = new Handler(contextWrapper.getApplicationContext().getMainLooper());
        gattManager = new GattManager(contextWrapper);
        serviceManager = new SensorRequestForwarder(
                handler,
                listener,
                contextWrapper
        );
        synchroClient = new BeaconConfSynchroClient();
        naoContext = new NaoContext(contextWrapper);
        // Runs during construction, so site data is on disk before registerClient can be called.
        copyAssetsIfMissing();
    }

    /**
     * Filled only in setBeaconConfClient and keyed by mission id; null until native supplies the
     * commands object.
     */
    public HashMap<Integer, CampaignFota> missions;

    /**
     * Keyed by beacon id, since the service looks up beaconToProcess entries here; filled at the
     * same time as missions.
     */
    public HashMap<Integer, BeaconFota> beacons;

    /**
     * Keyed by the configuration id from BeaconFota.getConfId; filled at the same time as
     * missions.
     */
    public HashMap<Integer, BeaconConfiguration> configs;

    public void registerClient() {
        Log.d(getClass().getSimpleName(), "Register to native service");
        // The site string matches the siteid folder seeded by copyAssetsIfMissing.
        naoContext.serviceManager.registerBeaconConfSynchroClient("siteid", "userid", synchroClient, serviceManager);
    }

    public void unregisterClient() {
        // Uses the same synchroClient instance that was given at registration.
        naoContext.serviceManager.unregisterBeaconConfSynchroClient(synchroClient);
    }

    public void startMission(int missionId) {
        // beaconConfCommands is null until setBeaconConfClient has run, so this needs the native
        // commands callback first.
        beaconConfCommands.startMission(missionId);
    }

    public void stopMission() {
        // Same precondition as startMission.
        beaconConfCommands.stopMission();
    }

    /**
     * Check if the site folder .nao/siteid already exists, if not copy the site data from the
     * assets into it.
     */
    private void copyAssetsIfMissing() {
        AssetCopier assetCopier = new AssetCopier(contextWrapper);
        String sourcePath = contextWrapper.getExternalFilesDir(".nao").getAbsolutePath();
        // Resolves to .nao/siteid/ under the app's external files directory; getName then yields
        // just siteid, which is the asset folder copied into .nao.
        File missionPath = new File(contextWrapper.getExternalFilesDir(".nao").getAbsolutePath() + "/siteid/");
        // Only the folder's existence decides; the contents of an existing folder are not checked.
        if (!missionPath.exists()) {
            assetCopier.copyAssetDirectory(missionPath.getName(), sourcePath, true);
        }
    }

    /**
     * Receives the native callbacks and reads and writes the outer manager's fields directly.
     */
    private class BeaconConfSynchroClient extends INAOBeaconConfigSynchroClient {
        /**
         * Notify the status of a beacon configuration mission.
         */
        @Override
        public void onMissionStatusChanged(int missionId, CampaignState state) {
        }

        /**
         * Forward the beacon status change to the listener on the main thread.
         */
        @Override
        public void onBeaconStatusChanged(int beaconId, BeaconState state) {
            // beaconId and state are captured by the task; confListener is checked for null when
            // the task runs, not when it is posted.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (confListener != null)
                        confListener.onBeaconStatusChanged(beaconId, state);
                }
            };
            handler.post(task);
        }

        /**
         * Trigger an action for the BLE system.
         */
        @Override
        public void onActionToExecute(GattAction action) {
            Log.d(getClass().getSimpleName(), "onActionToExecute: " + action.toString());
            // CONNECT and DISCONNECT use only the device id, READ adds the characteristic UUID,
            // and WRITE also adds the value; any other type is ignored.
            switch (action.getType()) {
                case CONNECT:
                    gattManager.connectDevice(action.getDeviceId());
                    break;
                case READ:
                    gattManager.readAttribute(action.getDeviceId(), action.getCharacteristicUUID());
                    break;
                case WRITE:
                    gattManager.writeAttribute(action.getDeviceId(), action.getCharacteristicUUID(), action.getValue());
                    break;
                case DISCONNECT:
                    gattManager.disconnectDevice(action.getDeviceId());
                    break;
                default:
                    break;
            }
        }

        /**
         * Notify an error from the beacon configuration module.
         */
        @Override
        public void onError(NAOERRORCODE code, String message) {
        }

        /**
         * Set the Gatt listener from the native part.
         */
        @Override
        public void setGattListener(INAOGattListener listener) {
            Log.d(getClass().getSimpleName(), "Gatt listener set from native.");
            gattManager.setNaoGattListener(listener);
            // Either setter may arrive first, so both ask notifyClientReady to check readiness.
            notifyClientReady();
        }

        /**
         * Set the beacon configuration commands from the native part.
         */
        @Override
        public void setBeaconConfClient(INAOBeaconConfCommands beaconManager) {
            Log.d(getClass().getSimpleName(), "BeaconConfCommands set from native.");
            beaconConfCommands = beaconManager;
            // The maps are fetched before readiness is posted, so observers can read them from
            // onBeaconConfClientReady onward.
            beacons = beaconConfCommands.getBeacons();
            missions = beaconConfCommands.getMissions();
            configs = beaconConfCommands.getConfigs();
            notifyClientReady();
        }
    }

    private void notifyClientReady() {
        // gattManager is always set by the constructor, so only beaconConfCommands gates the post;
        // if commands arrive before the GATT listener, both setters post and readiness is reported
        // twice.
        if (null != gattManager && null != beaconConfCommands) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (confListener != null)
                        confListener.onBeaconConfClientReady();
                }
            };
            handler.post(task);
        }
    }

    private GattManager gattManager;
    private NaoContext naoContext;
    private NAOBeaconConfListener confListener;
    private INAOBeaconConfCommands beaconConfCommands;
    private Handler handler;
    private ContextWrapper contextWrapper;
    private SensorRequestForwarder serviceManager;
    private INAOBeaconConfigSynchroClient synchroClient;
}
