/*
 * Adapts the native beacon-configuration engine for an Android caller. It keeps the site, cloud
 * and helper settings given at construction and registers itself with the NaoServiceManager's
 * service manager. Once it is handed an IBeaconConfService, it pushes those settings into that
 * service. Most public methods are one-line delegations to that service, so they only work after
 * setBeaconConfService has run. The GattManager built by setBeaconConfGattListener is the one
 * setBeaconConfService passes on, so the GATT listener must be set first for the service to
 * receive a non-null manager.
 */
package com.telmeno.naosdk.fota.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.RequiresApi;

import com.telmeno.naosdk.api.ICrashLogHelper;
import com.telmeno.naosdk.api.INAOBeaconConfClient;
import com.telmeno.naosdk.api.IUIHelper;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.fota.BLESettings;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.IBeaconConfListener;
import com.telmeno.naosdk.fota.IBeaconConfService;
import com.telmeno.naosdk.fota.MissionState;
import com.telmeno.naosdk.gatt.GattManager;
import com.telmeno.naosdk.gatt.INAOGattListener;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.naosdk.managers.SensorRequestAdapter;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BeaconConfClient extends INAOBeaconConfClient  {
    private int siteId;
    private String cloudToken;
    private String cloudUrl;
    private GattManager gattManager;
    private IBeaconConfService beaconConfService;
    private ContextWrapper contextWrapper;
    private IUIHelper uiHelper;
    private ICrashLogHelper crashLogHelper;
    private IBeaconConfListener beaconConfListener;
    /**
     * Handler on the application's main looper, later given to the SensorRequestAdapter created in
     * registerClient.
     */
    private Handler mainHandler;
    private SensorRequestAdapter sensorsAdapter;

    public BeaconConfClient(Context context, int siteId, String cloudUrl, String cloudToken, IUIHelper uiHelper, ICrashLogHelper crashLogHelper, IBeaconConfListener beaconConfListener) {
        this.contextWrapper = new ContextWrapper(context);
        this.siteId = siteId;
        this.cloudToken = cloudToken;
        this.cloudUrl = cloudUrl;
        this.uiHelper = uiHelper;
        this.crashLogHelper = crashLogHelper;
        this.beaconConfListener = beaconConfListener;

        // The main looper is passed explicitly, so the handler is valid even when the constructor
        // runs on a thread that has no Looper of its own.
        mainHandler = new Handler(contextWrapper.getApplicationContext().getMainLooper());
    }

    public void registerClient(String clientIdentifer, NAOSensorsListener sensorsListener){
        // Each call builds a new adapter around the caller's sensors listener and this handler,
        // replacing any earlier adapter.
        this.sensorsAdapter = new SensorRequestAdapter(mainHandler,sensorsListener,contextWrapper);
        // Registration is keyed by the given identifier, while unregisterClient removes the client
        // by this instance alone.
        NaoServiceManager.getService().getNaoContext().serviceManager.registerBeaconConfSynchroClient(clientIdentifer, this,this.sensorsAdapter);
    }

    public void unregisterClient(){
        NaoServiceManager.getService().getNaoContext().serviceManager.unregisterBeaconConfSynchroClient(this);
    }

    /**
     * This delegation and those below dereference beaconConfService, which stays null until
     * setBeaconConfService is called, so calling them earlier throws NullPointerException.
     */
    public void downloadMissions(){
        beaconConfService.downloadMissions();
    }

    public void startMission(int missionId, boolean automaticDownLoad){
        beaconConfService.startMission(missionId,automaticDownLoad);
    }

    public void stopMission(){
        beaconConfService.stopMission();
    }

    public List<Beacon> getBeaconsFromMission(int missionId){
        return beaconConfService.getBeaconsFromMission(missionId);
    }

    public BeaconConfiguration getBeaconConf(int confId,int missionId){
        // The order is swapped here: callers pass confId first, but the service takes missionId
        // first.
        return beaconConfService.getBeaconConfToSynchronize(missionId,confId);
    }

    public void sendMissionReports(){
        beaconConfService.sendMissionsReports();
    }

    public MissionState getMissionState(int missionId){
        return beaconConfService.getMissionState(missionId);
    }

    public BeaconState getBeaconState(int beaconIndex, int missionId){
        return beaconConfService.getBeaconState(beaconIndex,missionId);
    }

    public void setBleSettings(BLESettings bleSettings){
        beaconConfService.setBLESettings(bleSettings);
    }

    public BLESettings getBleSettings(){
        return beaconConfService.getBLESettings();
    }

    public void synchroConfiguration(Beacon beacon, BeaconConfiguration newConf, BLESettings bleSettings){
        beaconConfService.synchronizeBeaconWithConf(beacon,newConf,bleSettings);
    }

    public void synchroEncryptConfiguration(Beacon beacon, BLESettings bleSettings){
        beaconConfService.synchronizeEncryptBeaconWithConf(beacon, bleSettings);
    }

    @Override
    public void setBeaconConfGattListener(INAOGattListener gattListener) {
        // Each call builds a fresh GattManager. A service that is already set keeps the manager it
        // was given, because only setBeaconConfService forwards it.
        this.gattManager = new GattManager(this.contextWrapper,gattListener);
    }

    @Override
    public void onError(NAOERRORCODE error, String message) {

    }

    @Override
    public void setBeaconConfService(IBeaconConfService beaconConfService) {
        this.beaconConfService = beaconConfService;
        // Pushes the constructor's settings into the new service. The GATT interface is whatever
        // the last setBeaconConfGattListener call produced, or null if none came first.
        this.beaconConfService.setBeaconConfListener(beaconConfListener);
        this.beaconConfService.setGattInterface(gattManager);
        this.beaconConfService.setCloudToken(cloudToken);
        this.beaconConfService.setSiteID(siteId);
    }

    @Override
    public String getCloudURL() {
        return cloudUrl;
    }

    @Override
    public IUIHelper getUIHelper() {
        return uiHelper;
    }

    @Override
    public ICrashLogHelper getCrashLogHelper() {
        return crashLogHelper;
    }
}
