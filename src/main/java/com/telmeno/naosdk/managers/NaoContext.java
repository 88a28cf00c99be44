/*
 * Builds and holds the native service manager for one Android context. The constructor creates the
 * sensor, HTTP and MQTT helpers and passes them, with preference, connectivity and device-info
 * adapters, into INAOServiceManager.createInstance. It then applies any static root URL and proxy
 * settings, installs a vibration debug callback and the GPS geofence manager, and marks itself
 * started. Instance methods forward logging, the root URL, the power mode and data synchronisation
 * to that manager. shutdown stops the manager and sensors and unbinds the shared service.
 */
package com.telmeno.naosdk.managers;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Vibrator;

import com.telmeno.broker.FileSynchroBroker;
import com.telmeno.broker.MqttBroker;
import com.telmeno.broker.SyncListenerAdapter;
import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.DeviceInfoHelper;
import com.telmeno.helpers.HttpHelper;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PlatformHelper;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.GeofenceOS;
import com.telmeno.naosdk.api.IDebugCallback;
import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.controllers.FusedLocationRequester;
import com.telmeno.naosdk.controllers.GpsGeofencingManager;

import java.util.ArrayList;

public class NaoContext {
    /**
     * Holds the proxy settings that the constructor passes to setHttpProxy when
     * NaoContext.proxyConfig is set.
     */
    public static class ProxyConfig {
        String host;
        int port;
        String username;
        String password;

        public ProxyConfig(String host, int port, String username, String password) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
        }
    }

    static {
        // Runs once at class initialisation. A missing library is logged rather than thrown, so
        // the class still loads.
        try {
            System.loadLibrary("naojni");
        } catch (UnsatisfiedLinkError e) {
            Log.alwaysError("NaoContext", "naojni : library not found! -- " + e.toString());
        }
    }

    public INAOServiceManager serviceManager;
    private SensorProxyManager sensorsManager;
    private boolean started = false;
    /**
     * Static, so one root URL is shared by every instance. A value set before construction is
     * applied in the constructor, and setRootURL updates it for later instances too.
     */
    public static String rootUrl;
    private HttpHelper httpHelper;
    private MqttBroker mqttBroker;
    /**
     * Static and read only by the constructor. setProxy changes the helper of one instance and
     * does not touch this field.
     */
    public static  ProxyConfig proxyConfig;
    private ContextWrapper service;


    public static String getRootURL(){
        // Null and empty both fall back to the manager default, so an empty rootUrl returns
        // getDefaultRootURL().
        if(rootUrl==null || rootUrl.isEmpty())
            return INAOServiceManager.getDefaultRootURL();
        return rootUrl;
    }
    public static String getSoftwareVersion(){
        return INAOServiceManager.getSoftwareVersion();
    }

    public static ArrayList<GeofenceOS> getGeofenceGPS(String a_clientId, String a_site, LocationFix a_locationFix){
        return INAOServiceManager.getGeofenceGPS(a_clientId,a_site,a_locationFix);
    }

    public static ArrayList<GeofenceOS> getPdbsMetaCircle(String a_clientId, String a_site, LocationFix a_locationFix){
        return INAOServiceManager.getPdbsMetaCircle( a_clientId,  a_site,  a_locationFix);
    }

    public static ArrayList<String> getUuidList(String a_clientId, String a_site){
        return INAOServiceManager.getUuidList(a_clientId, a_site);
    }

    public boolean isStarted() {
        return started;
    }


    /**
     * getContext() returns the service, or the ContextWrapper an instance was built with.
     */
    public NaoContext( Service service) {
        // Service extends ContextWrapper, so the cast always succeeds and both constructors share
        // one path.
        this((ContextWrapper) service);
    }

    public NaoContext( ContextWrapper context) {
        this.service = context;
        this.sensorsManager = new SensorProxyManager(context);
        this.httpHelper = new HttpHelper(context, true);
        this.mqttBroker = new MqttBroker();
        // rootDir stays empty when getExternalFilesDir returns null or throws. The exception is
        // caught and logged, so construction continues.
        String rootDir = "";
        try {
            rootDir = context.getExternalFilesDir(".nao").getAbsolutePath();
        } catch (Exception e) {
            Log.alwaysWarn(this.getClass().getName(), "NaoContext.<init> : Attempt to invoke method  context.getExternalFilesDir(Constants.NAO_ROOT_DIRECTORY).getAbsolutePath()");
        }
        this.serviceManager = INAOServiceManager.createInstance(this.sensorsManager,
                new PlatformHelper(),
                new FileSynchroBroker(httpHelper),
                mqttBroker,
                httpHelper.new HttpRequester(),
                new PrefHelper().new PrefHelperAdapter(context),
                new ConnectivityHelper().new ConnectivityHelperAdapter(context),
                DeviceInfoHelper.getDeviceInfo(context),
                rootDir);
        // Only null is skipped here, so an empty rootUrl is still passed to the manager.
        if (rootUrl != null)
            serviceManager.setRootURL(rootUrl);
        if (proxyConfig != null) {
            httpHelper.setHttpProxy(proxyConfig.host, proxyConfig.port, proxyConfig.username, proxyConfig.password, true);
        }
        // debugCallback is set by a field initialiser, and field initialisers run before the
        // constructor body, so it is already non-null here.
        serviceManager.setDebugCallback(debugCallback);
        GpsGeofencingManager gpsGeofencingManager = new GpsGeofencingManager(context);
        FusedLocationRequester requester = new FusedLocationRequester(context);
        serviceManager.createGPSGeofenceManager(gpsGeofencingManager, requester);
        // Reached only when every earlier step returned normally. An exception above leaves no
        // instance at all.
        this.started = true;
    }

    @Override
    protected void finalize() {
    }

    public void shutdown() {
        // The native services stop before the sensors, and the static service binding is released
        // last. That unbind affects the process-wide connection held by NaoServiceManager, not
        // just this context.
        this.serviceManager.stopAndDestroyServices();
        this.sensorsManager.stopSensors();
        this.started = false;
        NaoServiceManager.stopService();
    }

    public SensorProxyManager getSensorsManager() {
        return sensorsManager;
    }

    public void registerLoggerListener(LoggerNaoLocationListener a_loggerListener) {
        sensorsManager.setLocationListener(a_loggerListener);
    }

    public ContextWrapper getContext() {
        return this.service;
    }

    private IDebugCallback debugCallback = new IDebugCallback() {
        @Override
        public void onDebugCallback(String a_debugInfo) {
            // The text before the first underscore selects a vibration length. For example,
            // "START_x" splits to START and x and vibrates for 2000 ms, MARKER gives 500 ms and
            // STOP gives 1000 ms. Any other prefix does nothing.
            String[] debugInfoArr = a_debugInfo.split("_");
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            switch (debugInfoArr[0]) {
                case "MARKER":
                    v.vibrate(500);
                    break;
                case "START":
                    v.vibrate(2000);
                    break;
                case "STOP":
                    v.vibrate(1000);
                    break;
            }
        }
    };

    public void setRootURL(String a_rootUrl) {
        rootUrl = a_rootUrl;
        this.serviceManager.setRootURL(rootUrl);
    }

    public void setProxy(String a_host, int a_port, String a_username, String a_password) {
        httpHelper.setHttpProxy(a_host, a_port, a_username, a_password, true);
    }

    public TPOWERMODE getPowerMode() {
        return this.serviceManager.getPowerMode();
    }

    /**
     * Goes to both the Android log and the native log, the latter as "tag : message".
     */
    public void writeToLog(String a_logTag, String a_logMessage) {
        Log.alwaysWarn(a_logTag, a_logMessage);
        serviceManager.writeToLog(a_logTag + " : " + a_logMessage);
    }

    /**
     * Each overload wraps the listener in a SyncListenerAdapter bound to this context and uuid.
     * They differ only in the manager call: a single sync, a sync limited to the sites in
     * a_customFilter, or a multi-site sync with the root-site flag.
     */
    public void synchronizeData(String a_uuid, NAOSyncListener a_syncListener) {
        SyncListenerAdapter syncListener = new SyncListenerAdapter(this.getContext(), a_uuid, a_syncListener);
        this.serviceManager.synchronizeData(a_uuid, syncListener);
    }

    public void synchronizeData(String a_uuid,
                                NAOSyncListener a_syncListener, ArrayList<String> a_customFilter)
    {
        SyncListenerAdapter syncListener = new SyncListenerAdapter(this.getContext(), a_uuid, a_syncListener);
        this.serviceManager.synchronizeDataForSites(a_uuid, syncListener, a_customFilter);
    }

    public void synchronizeData(String a_uuid,
                                NAOSyncListener a_syncListener, Boolean sendRootSites)
    {
        SyncListenerAdapter syncListener = new SyncListenerAdapter(this.getContext(), a_uuid, a_syncListener);
        this.serviceManager.synchronizeMultiSitesData(a_uuid, syncListener, sendRootSites);
    }

}
