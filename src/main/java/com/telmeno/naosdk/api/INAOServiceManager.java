/*
 * Declares the contract of a native location and geofencing service manager, and a private proxy
 * that carries each instance call into native code through JNI. A caller gets an instance from the
 * static native createInstance, which takes a set of factories and helper objects plus an API key.
 * The other static natives need no instance. Each proxy method checks by assertion that the proxy
 * is not destroyed, then passes the stored native handle and its own arguments to a matching
 * private native method, and returns the native result unchanged. The handle is released at most
 * once, by destroy(), which finalize() calls when the proxy is garbage collected.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TPOWERMODE;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the main C++ interface to NAO-OS
 */
public abstract class INAOServiceManager {

    /**
     * Run data synchronization.
     * @param siteId          Site ID
     * @param listenerIn      asynchronous sync listener
     */
    public abstract void synchronizeData(String siteId, INAOSyncListener listenerIn);

    /**
     * Run data synchronization for multiple sites.
     * @param siteId          Site ID
     * @param listenerIn      asynchronous sync listener
     */
    public abstract void synchronizeMultiSitesData(String siteId, INAOSyncListener listenerIn, boolean terminateSyncManagerOnEndOfSync);

    /**
     * Takes the sites as a list together with an app name, where synchronizeData takes a single
     * site ID; the proxy hands the same list reference to native code without touching it on the
     * Java side.
     */
    public abstract void synchronizeDataForSites(String appName, INAOSyncListener listenerIn, ArrayList<String> sites);

    /**
     * Same parameter shape as synchronizeDataForSites (app name, listener, site list) but routed
     * to its own native entry point, so the two never share a code path on the Java side.
     */
    public abstract void synchronizePdbsForSites(String appName, INAOSyncListener listenerIn, ArrayList<String> sites);

    /**
     * Takes no arguments and returns nothing, so the caller cannot tell from the call itself
     * whether the reset took effect.
     */
    public abstract void resetServices();
    /**
     * Get SensorObserver instance
     * @return SensorObserver instance
     */
    public abstract ISensorObserver getSensorObserver();

    /**
     * Get root dir
     * @return Root dir
     */
    public abstract String getRootDir();

    /**
     * Get App local dir
     * @return App local dir
     */
    public abstract String getAppLocalDir(String appName);

    /**
     * Takes only a file name and no app name, unlike getAppLocalDir, so nothing in its arguments
     * can pick one app's directory over another's.
     */
    public abstract String getAppFilePath(String file);

    /**
     * Get Geofence data.
     *
     * @param siteId      site ID
     * @return Geofence data
     */
    public abstract NAOGeofenceData getGeofenceData(int siteId);

    /**
     * Get regions with alerts
     * @return Regions with alerts
     */
    public abstract ArrayList<NAOGeofenceData> getRegionsWithAlerts();

    /**
     * Get Polygons for Geofence.
     *
     * @param siteName       Name of the desired site.
     * @return geofence polygons for the requested site.
     */
    public abstract ArrayList<CGeofencePolygon> getGeofencePolygons(String siteName);

    /**
     * Hands a geofencing manager and an OS location requester to native code in one call; neither
     * object is stored on the Java side.
     */
    public abstract void createGPSGeofenceManager(IGPSGeofencingManager geofenceManager, IOSLocationRequester locationRequester);

    /**
     * Returns an IOSLocationRequestListener built by native code; getPdbsManager returns the same
     * type through a separate native call.
     */
    public abstract IOSLocationRequestListener getGeofencingOSManager();

    public abstract IOSLocationRequestListener getPdbsManager();

    /**
     * Client management follows one pattern per client kind: register with an app name and an
     * error listener, unregister with the same client object, and a power-mode setter. The
     * internal and beacon-configuration clients have no setter. Each method returns the boolean
     * produced by native code.
     */
    public abstract boolean registerLocationClient(INAOLocationClient client_inout, String appName, ISensorRequestListener errListener_inout);
    /**
     * Takes only the client object, so native code has to match the registration from that object
     * alone; the boolean result comes straight from native code.
     */
    public abstract boolean unregisterLocationClient(INAOLocationClient client_inout);
    /**
     * The power mode comes first and the client second, which is the reverse of the register
     * methods, where the client leads.
     */
    public abstract boolean setLocationClientPowerMode(TPOWERMODE powermode, INAOLocationClient client);

    public abstract boolean registerGeofencingClient(INAOGeofencingClient client_inout, String appName, ISensorRequestListener errListener);
    public abstract boolean unregisterGeofencingClient(INAOGeofencingClient client_inout);
    public abstract boolean setGeofencingClientPowerMode(TPOWERMODE powermode, INAOGeofencingClient client);

    /**
     * The matching power-mode setter is named setBeaconProximityClientPowerMode, so searching for
     * setProximityClientPowerMode finds nothing.
     */
    public abstract boolean registerProximityClient(INAOProximityClient client, String appName, ISensorRequestListener errListener);
    public abstract boolean unregisterProximityClient(INAOProximityClient client);
    public abstract boolean setBeaconProximityClientPowerMode(TPOWERMODE powermode, INAOProximityClient client);

    public abstract boolean registerAnalyticsClient(INAOAnalyticsClient client_inout, String appName, ISensorRequestListener errListener);
    public abstract boolean unregisterAnalyticsClient(INAOAnalyticsClient client_inout);
    public abstract boolean setAnalyticsClientPowerMode(TPOWERMODE powermode, INAOAnalyticsClient client);


    public abstract boolean registerCoverageClient(INAOCoverageClient client, String appName, ISensorRequestListener errListener);
    public abstract boolean unregisterCoverageClient(INAOCoverageClient client);
    public abstract boolean setCoverageClientPowerMode(TPOWERMODE powermode, INAOCoverageClient client);

    public abstract boolean registerBeaconReportingClient(INAOBeaconReportingClient client, String appName, ISensorRequestListener errListener);
    public abstract boolean unregisterBeaconReportingClient(INAOBeaconReportingClient client);
    public abstract boolean setBeaconReportingClientPowerMode(TPOWERMODE powermode, INAOBeaconReportingClient client);
    public abstract boolean registerTrackingClient(INAOTrackingClient client, String appName, ISensorRequestListener errListener);
    public abstract boolean unregisterTrackingClient(INAOTrackingClient client);
    public abstract boolean setTrackingClientPowerMode(TPOWERMODE powermode, INAOTrackingClient client);
    /**
     * Internal clients can be registered and unregistered, but this contract has no power-mode
     * setter for them.
     */
    public abstract boolean registerInternalClient(INAOInternalClient client, String appName, ISensorRequestListener errListener);
    public abstract boolean unregisterInternalClient(INAOInternalClient client);

    /**
     * Argument order differs from every other register method: the app name comes first and the
     * client second, and the proxy keeps this order when it calls native code.
     */
    public abstract boolean registerBeaconConfSynchroClient(String appName, INAOBeaconConfClient client_inout, ISensorRequestListener errListener_inout);
    public abstract boolean unregisterBeaconConfSynchroClient(INAOBeaconConfClient client_inout);

    /**
     * Takes no arguments and returns nothing; isRunning is the separate native query for the
     * running state.
     */
    public abstract void start();
    public abstract void stop();

    /**
     * Takes the same three arguments as registerLocationClient and returns a native boolean rather
     * than throwing on failure.
     */
    public abstract boolean restartLocationService(INAOLocationClient client, String appName, ISensorRequestListener errorListener);



    /**
     * The interval is a Java long passed through with no range check or conversion, so zero or
     * negative values reach native code unchanged.
     */
    public abstract void sleepServices(long sleepInterval);
    public abstract void wakeServices();
    /**
     * Takes a site name as a String, whereas getGeofenceData takes an int site ID, so callers must
     * hold the right form of identifier for each call.
     */
    public abstract boolean isBeaconOnSite(String siteName);




    public abstract boolean isRunning();
    /**
     * This is a native call separate from stop(). It does not set this proxy's destroyed flag, so
     * later calls still pass the assertion and reach native code with the same handle.
     */
    public abstract void stopAndDestroyServices();


    /**
     * The file path, an int offset, a float scale and a callback are forwarded together;
     * stopReplay and isInReplay take no arguments.
     */
    public abstract void startReplay(String file, int offset, float scale, ICallback callback);
    public abstract void stopReplay();
    public abstract boolean isInReplay();


    public abstract void setAutoStartStop(boolean autoStartStop);
    /**
     * The proxy names this parameter clientId, while this declaration calls it appName; only the
     * name differs, and the string is forwarded unchanged.
     */
    public abstract boolean hasServiceClients(String appName);
    public abstract String getClientServiceStatus();

    public abstract void stopServiceLog();

    /**
     * The interval is an int, so the largest value that can be set is Integer.MAX_VALUE; it is
     * forwarded without checks.
     */
    public abstract void setMainLoopSleepIntervalMs(int interval);
    public abstract IMeasureLogger getMeasureLogger();
    public abstract TPOWERMODE getPowerMode();
    public abstract String getDatabaseVersions();
    /**
     * setRootURL and getRootURL each make their own native call. The static getDefaultRootURL
     * gives a value without an instance.
     */
    public abstract void setRootURL(String url);
    public abstract String getRootURL();
    public abstract void writeToLog(String text);
    public abstract void uploadNAOLogInfo(String logPath);
    /**
     * Takes a root path, a subdirectory name and an ICallback, while uploadNAOLogInfo takes one
     * path and no callback.
     */
    public abstract void uploadNAOLogDirectory(String logRoot, String dateDir, ICallback callback);

    /**
     * Check if the Triggered Geofence FIX acquisition mode was activated at least once.
     * @return <code style="margin:0;padding:0">TRUE</code> if the Triggered Geofence mode was activated<br>
     *         <code style="margin:0;padding:0">FALSE</code> otherwise
     */
    public abstract boolean hasTriggeredEnterSite();

    /**
     * Check if the Entered Coverage Geofence mode was activated at least once.
     * @return <code style="margin:0;padding:0">TRUE</code> if the Entered Coverage Geofence mode was activated<br>
     *         <code style="margin:0;padding:0">FALSE</code> otherwise
     */
    public abstract boolean hasTriggeredEnterCoverage();

    /**
     * Set the Minimum time between consecutive synchronizations with the NAO server.
     * @param minTime Minimum time between consecutive synchronizations with the server
     */
    public abstract void setMinTimeBetweenSyncs(int minTime);

    /**
     * Get the Minimum time between consecutive synchronization with the NAO server.
     * @return Minimum time between consecutive synchronizations with the NAO server
     */
    public abstract int getMinTimeBetweenSyncs();
    public abstract String getServiceState();

    /**
     * Disable a specific sensor in the NAO-OS SDK.
     * @param sensor          The type of sensor to disable
     * @param disableOrEnable set to True to disable the sensor or False to enable it.
     */
    public abstract void setSensorBypass(TSENSORTYPE sensor, boolean disableOrEnable);
    /**
     * The setter and getter each make their own native call; the proxy keeps no Java copy of the
     * ID.
     */
    public abstract void setInstanceID(String instanceID);
    public abstract String getInstanceID();
    /**
     * Set a {@link IDebugCallback} instance in order to send or display debugging informations
     * @param callback Debug callback
     */
    public abstract void setDebugCallback(IDebugCallback callback);
    /**
     * Returns a LocationFix from native code; the static getGeofenceGPS and getPdbsMetaCircle take
     * the same type as their current-location argument.
     */
    public abstract LocationFix getLastKnownLocation();
    /**
     * Get the name of the current site
     * @return site name
     */
    public abstract String getCurrentSiteId();
    public abstract boolean isEncryptionEnabled();
    /**
     * Each of these two queries is a separate native call; writeToLog does not consult
     * isLoggingAllowed on the Java side.
     */
    public abstract boolean isLoggingAllowed();

    /**
     * Create Main service
     * @return INAOServiceManager instance
     */
    public static native INAOServiceManager createInstance(ISensorProxyFactory sensorFactory, IPlatformThreadFactory threadFactory, ISynchroBroker synchroBroker, IMqttBroker mqttBroker, IHttpHelper httpHelper, IPrefHelper prefHelper, IConnectivityHelper connectivityHelper, DeviceInfo deviceInfo, String aApiKey);
    /**
     * Static native methods need no instance and so can be called before createInstance. As with
     * any native method, the library that implements them must be loaded first, otherwise the JVM
     * throws UnsatisfiedLinkError.
     */
    public static native String getDefaultRootURL();
    /**
     * Derives a directory string from the API key alone, with no service instance involved.
     */
    public static native String getAPIKeyRelDirectory(String apiKey);
    /**
     * Takes the data root directory as an argument, since a static method has no instance to read
     * getRootDir() from.
     */
    public static native ArrayList<GeofenceOS> getGeofenceGPS(String osdataRootDir, String osName, LocationFix currentLoc);
    /**
     * Takes the API key where getGeofenceGPS takes a root directory; both return a native-built
     * list of GeofenceOS for the given site name and location.
     */
    public static native ArrayList<GeofenceOS> getPdbsMetaCircle(String apiKey, String osName, LocationFix currentLoc);
    /**
     * Both version strings go to native code, which decides the result; the Java side does no
     * parsing or comparison.
     */
    public static native boolean needsToCopyAssets(String oldVersion, String newVersion);

    /**
     * Parsing happens wholly in native code from the given path; the Java side only receives the
     * resulting list of NaoAlert.
     */
    public static native ArrayList<NaoAlert> parseAlertsFromFile(String file);

    /**
     * Get the list of Beacon Unique Identifiers (UUIDs) for all Beacons mapped at the specified OS (site).
     * @param osName OS (site) name
     * @return Mapped Beacon UUIDs
     */
    public static native ArrayList<String> getUuidList(String osdataRootDir, String osName);
    /**
     * Get the software version of the NAO-OS engine
     * @return Software version
     */
    public static native String getSoftwareVersion();

    /**
     * Holds the native handle and implements every abstract method by forwarding to a private
     * native method. The class is private, so outside code sees only the INAOServiceManager type.
     */
    private static final class CppProxy extends INAOServiceManager
    {
        /**
         * Opaque handle to the native object. It is final, set once in the constructor, and passed
         * as the first argument of every native call below.
         */
        private final long nativeRef;
        /**
         * Becomes true the first time destroy() runs and never goes back to false; every
         * overridden method asserts that it is still false before using nativeRef.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * No Java code in this file calls this private constructor; JNI can construct the object
         * from native code despite the private access.
         */
        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected at once, so every proxy that exists holds a non-zero
            // nativeRef, and no native call made from here receives zero.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * Releases the native object for the given handle; this must happen at most once per
         * handle, which destroy() enforces.
         */
        private native void nativeDestroy(long nativeRef);
        /**
         * Public but not declared on INAOServiceManager, so code holding the abstract type cannot
         * call it; within this file its only caller is finalize().
         */
        public void destroy()
        {
            // getAndSet is atomic, so if two threads call destroy(), or destroy() and finalize()
            // overlap, exactly one of them reads false. For example, the first call reads false
            // and writes true, and the second reads true. The local variable shadows the field of
            // the same name.
            boolean destroyed = this.destroyed.getAndSet(true);
            // Only the caller that read false releases the native object, so nativeDestroy runs at
            // most once per proxy.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Runs when the garbage collector finalizes the proxy, releasing the native object if
         * destroy() had not already done so.
         */
        protected void finalize() throws Throwable
        {
            // The native release comes before super.finalize(); after an earlier destroy() the
            // flag makes this call do nothing.
            destroy();
            super.finalize();
        }

        @Override
        public void synchronizeData(String siteId, INAOSyncListener listener)
        {
            // Assertions run only when the JVM enables them, for example with -ea; otherwise this
            // check is skipped and the call goes straight to native code with nativeRef. The same
            // guard opens every method below.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The method returns void, so any result of the synchronization has to come back
            // through the listener passed to native code.
            native_synchronizeData(this.nativeRef, siteId, listener);
        }
        private native void native_synchronizeData(long _nativeRef, String siteId, INAOSyncListener listener);

        @Override
        public void synchronizeMultiSitesData(String siteId, INAOSyncListener listener, boolean terminateSyncManagerOnEndOfSync){
            assert !destroyed.get() : "trying to use a destroyed object";
            // All three arguments follow the handle in their declared order, including the
            // terminate flag as the last one.
            native_synchronizeMultiSitesData(this.nativeRef, siteId, listener, terminateSyncManagerOnEndOfSync);
        }
        private native void native_synchronizeMultiSitesData(long _nativeRef, String siteId, INAOSyncListener listener, boolean terminateSyncManagerOnEndOfSync);

        @Override
        public void synchronizeDataForSites(String appName, INAOSyncListener listener, ArrayList<String> sites){
            assert !destroyed.get() : "trying to use a destroyed object";
            native_synchronizeDataForSites(this.nativeRef, appName, listener, sites);
        }
        private native void native_synchronizeDataForSites(long _nativeRef, String appName, INAOSyncListener listener, ArrayList<String> sites);

        @Override
        public void synchronizePdbsForSites(String appName, INAOSyncListener listener, ArrayList<String> sites){
            assert !destroyed.get() : "trying to use a destroyed object";
            native_synchronizePdbsForSites(this.nativeRef, appName, listener, sites);
        }
        /**
         * This native method names its handle parameter nativeRef rather than _nativeRef; only the
         * name differs, and the same handle value is passed.
         */
        private native void native_synchronizePdbsForSites(long nativeRef, String appName, INAOSyncListener listener, ArrayList<String> sites);

        @Override
        public void resetServices(){
            assert !destroyed.get() : "trying to use a destroyed object";
            // Takes only the handle; the proxy's destroyed flag and nativeRef are unchanged
            // afterwards.
            native_resetServices(this.nativeRef);
        }
        private native void native_resetServices(long nativeRef);

        @Override
        public ISensorObserver getSensorObserver()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns whatever object native code hands back; nothing is cached, so each call
            // crosses into native code again.
            return native_getSensorObserver(this.nativeRef);
        }
        private native ISensorObserver native_getSensorObserver(long _nativeRef);

        @Override
        public String getRootDir()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // No Java-side caching, so repeated calls each ask native code for the directory.
            return native_getRootDir(this.nativeRef);
        }
        private native String native_getRootDir(long _nativeRef);

        @Override
        public String getAppLocalDir(String appName)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The app name is the only argument besides the handle, so results for different apps
            // differ only through this string.
            return native_getAppLocalDir(this.nativeRef,appName);
        }
        private native String native_getAppLocalDir(long _nativeRef, String appName);

        @Override
        public String getAppFilePath(String file){
          assert !this.destroyed.get() : "trying to use a destroyed object";
          // Uses a two-space indent unlike its neighbours, but follows the same
          // assert-then-forward pattern.
          return native_getAppFilePath(this.nativeRef, file);
        }
        private native String native_getAppFilePath(long _nativeRef, String file);

        @Override
        public NAOGeofenceData getGeofenceData(int siteId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // siteId is an int here, while getCurrentSiteId returns a String; any conversion
            // between the two forms happens outside this proxy.
            return native_getGeofenceData(this.nativeRef, siteId);
        }
        private native NAOGeofenceData native_getGeofenceData(long _nativeRef, int siteId);

        @Override
        public ArrayList<NAOGeofenceData> getRegionsWithAlerts(){
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns the native-built list directly; the Java side adds no filtering or sorting.
            return native_getRegionsWithAlerts(this.nativeRef);
        }
        private native ArrayList<NAOGeofenceData> native_getRegionsWithAlerts(long nativeRef);

        @Override
        public ArrayList<CGeofencePolygon> getGeofencePolygons(String siteName)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getGeofencePolygons(this.nativeRef, siteName);
        }
        private native ArrayList<CGeofencePolygon> native_getGeofencePolygons(long _nativeRef, String siteName);

        @Override
        public void createGPSGeofenceManager(IGPSGeofencingManager geofenceManager, IOSLocationRequester locationRequester)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Both objects are handed over in one native call; the proxy keeps no reference to
            // either, so what holds them afterwards is decided outside this class.
            native_createGPSGeofenceManager(this.nativeRef, geofenceManager, locationRequester);
        }
        private native void native_createGPSGeofenceManager(long _nativeRef, IGPSGeofencingManager geofenceManager, IOSLocationRequester locationRequester);

        @Override
        public IOSLocationRequestListener getGeofencingOSManager()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getGeofencingOSManager(this.nativeRef);
        }
        private native IOSLocationRequestListener native_getGeofencingOSManager(long _nativeRef);

        @Override
        public IOSLocationRequestListener getPdbsManager()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getPdbsManager(this.nativeRef);
        }
        private native IOSLocationRequestListener native_getPdbsManager(long _nativeRef);

        @Override
        public boolean registerLocationClient(INAOLocationClient client, String appName, ISensorRequestListener errListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The abstract declaration names these parameters client_inout and errListener_inout;
            // Java lets an override rename parameters, and the objects are forwarded unchanged.
            return native_registerLocationClient(this.nativeRef, client, appName, errListener);
        }
        private native boolean native_registerLocationClient(long _nativeRef, INAOLocationClient client, String appName, ISensorRequestListener errListener);

        @Override
        public boolean unregisterLocationClient(INAOLocationClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterLocationClient(this.nativeRef, client);
        }
        private native boolean native_unregisterLocationClient(long _nativeRef, INAOLocationClient client);

        @Override
        public boolean setLocationClientPowerMode(TPOWERMODE powermode, INAOLocationClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setLocationClientPowerMode(this.nativeRef, powermode, client);
        }
        private native boolean native_setLocationClientPowerMode(long _nativeRef, TPOWERMODE powermode, INAOLocationClient client);

        @Override
        public boolean registerGeofencingClient(INAOGeofencingClient client, String appName, ISensorRequestListener errListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The native boolean is returned as is; the proxy throws nothing and retries nothing
            // when it is false.
            return native_registerGeofencingClient(this.nativeRef, client, appName, errListener);
        }
        private native boolean native_registerGeofencingClient(long _nativeRef, INAOGeofencingClient client, String appName, ISensorRequestListener errListener);

        @Override
        public boolean unregisterGeofencingClient(INAOGeofencingClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterGeofencingClient(this.nativeRef, client);
        }
        private native boolean native_unregisterGeofencingClient(long _nativeRef, INAOGeofencingClient client);

        @Override
        public boolean setGeofencingClientPowerMode(TPOWERMODE powermode, INAOGeofencingClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setGeofencingClientPowerMode(this.nativeRef, powermode, client);
        }
        private native boolean native_setGeofencingClientPowerMode(long _nativeRef, TPOWERMODE powermode, INAOGeofencingClient client);

        @Override
        public boolean registerProximityClient(INAOProximityClient client, String appName, ISensorRequestListener errListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Same forwarding order as the other register calls: handle, client, app name,
            // listener.
            return native_registerProximityClient(this.nativeRef, client, appName, errListener);
        }
        private native boolean native_registerProximityClient(long _nativeRef, INAOProximityClient client, String appName, ISensorRequestListener errListener);

        @Override
        public boolean unregisterProximityClient(INAOProximityClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterProximityClient(this.nativeRef, client);
        }
        private native boolean native_unregisterProximityClient(long _nativeRef, INAOProximityClient client);

        @Override
        public boolean setBeaconProximityClientPowerMode(TPOWERMODE powermode, INAOProximityClient client)
        {
            assert !this.destroyed.get(): "trying to use a destroyed object";
            // The power mode is forwarded before the client, matching the abstract declaration's
            // order.
            return native_setBeaconProximityClientPowerMode(this.nativeRef, powermode, client);
        }
        private native boolean native_setBeaconProximityClientPowerMode(long _nativeRef, TPOWERMODE powermode, INAOProximityClient client);

        @Override
        public boolean registerAnalyticsClient(INAOAnalyticsClient client, String appName, ISensorRequestListener errListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_registerAnalyticsClient(this.nativeRef, client, appName, errListener);
        }
        private native boolean native_registerAnalyticsClient(long _nativeRef, INAOAnalyticsClient client, String appName, ISensorRequestListener errListener);

        @Override
        public boolean unregisterAnalyticsClient(INAOAnalyticsClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterAnalyticsClient(this.nativeRef, client);
        }
        private native boolean native_unregisterAnalyticsClient(long _nativeRef, INAOAnalyticsClient client);

        @Override
        public boolean setAnalyticsClientPowerMode(TPOWERMODE powermode, INAOAnalyticsClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setAnalyticsClientPowerMode(this.nativeRef, powermode, client);
        }
        private native boolean native_setAnalyticsClientPowerMode(long _nativeRef, TPOWERMODE powermode, INAOAnalyticsClient client);

        @Override
        public boolean registerCoverageClient(INAOCoverageClient client, String appName, ISensorRequestListener errListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The register result is not recorded on the Java side, so the proxy cannot tell later
            // whether this client is registered.
            return native_registerCoverageClient(this.nativeRef, client, appName, errListener);
        }
        private native boolean native_registerCoverageClient(long _nativeRef, INAOCoverageClient client, String appName, ISensorRequestListener errListener);

        @Override
        public boolean unregisterCoverageClient(INAOCoverageClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterCoverageClient(this.nativeRef, client);
        }
        private native boolean native_unregisterCoverageClient(long _nativeRef, INAOCoverageClient client);

        @Override
        public boolean setCoverageClientPowerMode(TPOWERMODE powermode, INAOCoverageClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setCoverageClientPowerMode(this.nativeRef, powermode, client);
        }
        private native boolean native_setCoverageClientPowerMode(long _nativeRef, TPOWERMODE powermode, INAOCoverageClient client);

        @Override
        public boolean registerBeaconReportingClient(INAOBeaconReportingClient client, String appName, ISensorRequestListener errListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_registerBeaconReportingClient(this.nativeRef, client, appName, errListener);
        }
        private native boolean native_registerBeaconReportingClient(long _nativeRef, INAOBeaconReportingClient client, String appName, ISensorRequestListener errListener);

        @Override
        public boolean unregisterBeaconReportingClient(INAOBeaconReportingClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterBeaconReportingClient(this.nativeRef, client);
        }
        private native boolean native_unregisterBeaconReportingClient(long _nativeRef, INAOBeaconReportingClient client);

        @Override
        public boolean setBeaconReportingClientPowerMode(TPOWERMODE powermode, INAOBeaconReportingClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setBeaconReportingClientPowerMode(this.nativeRef, powermode, client);
        }
        private native boolean native_setBeaconReportingClientPowerMode(long _nativeRef, TPOWERMODE powermode, INAOBeaconReportingClient client);

        @Override
        public boolean registerTrackingClient(INAOTrackingClient client, String appName, ISensorRequestListener errListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_registerTrackingClient(this.nativeRef, client, appName, errListener);
        }
        private native boolean native_registerTrackingClient(long _nativeRef, INAOTrackingClient client, String appName, ISensorRequestListener errListener);

        @Override
        public boolean unregisterTrackingClient(INAOTrackingClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterTrackingClient(this.nativeRef, client);
        }
        private native boolean native_unregisterTrackingClient(long _nativeRef, INAOTrackingClient client);

        @Override
        public boolean setTrackingClientPowerMode(TPOWERMODE powermode, INAOTrackingClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setTrackingClientPowerMode(this.nativeRef, powermode, client);
        }
        private native boolean native_setTrackingClientPowerMode(long _nativeRef, TPOWERMODE powermode, INAOTrackingClient client);

        @Override
        public boolean registerInternalClient(INAOInternalClient client, String appName, ISensorRequestListener errListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Internal clients are registered through the same native pattern but have no matching
            // power-mode native method in this proxy.
            return native_registerInternalClient(this.nativeRef, client, appName, errListener);
        }
        private native boolean native_registerInternalClient(long _nativeRef, INAOInternalClient client, String appName, ISensorRequestListener errListener);

        @Override
        public boolean unregisterInternalClient(INAOInternalClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterInternalClient(this.nativeRef, client);
        }
        private native boolean native_unregisterInternalClient(long _nativeRef, INAOInternalClient client);

        @Override
        public boolean registerBeaconConfSynchroClient(String appName, INAOBeaconConfClient client, ISensorRequestListener errListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Arguments reach native code in the declared order of handle, app name, client,
            // listener, which keeps the app-name-first order of the abstract method.
            return native_registerBeaconConfSynchroClient(this.nativeRef, appName, client, errListener);
        }
        private native boolean native_registerBeaconConfSynchroClient(long _nativeRef, String appName, INAOBeaconConfClient client, ISensorRequestListener errListener);

        @Override
        public boolean unregisterBeaconConfSynchroClient(INAOBeaconConfClient client)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_unregisterBeaconConfSynchroClient(this.nativeRef, client);
        }
        private native boolean native_unregisterBeaconConfSynchroClient(long _nativeRef, INAOBeaconConfClient client);

        @Override
        public void start()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // start() and stop() never touch the destroyed flag, so as far as the Java side goes
            // the proxy can be started again after a stop.
            native_start(this.nativeRef);
        }
        private native void native_start(long _nativeRef);

        @Override
        public void stop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stop(this.nativeRef);
        }
        private native void native_stop(long _nativeRef);

        @Override
        public boolean restartLocationService(INAOLocationClient client, String appName, ISensorRequestListener errorListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns the native boolean unchanged; the client and listener passed here are not
            // stored by the proxy.
            return native_restartLocationService(this.nativeRef, client, appName, errorListener);
        }
        private native boolean native_restartLocationService(long _nativeRef, INAOLocationClient client, String appName, ISensorRequestListener errorListener);

        @Override
        public void sleepServices(long sleepInterval)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // sleepInterval passes through as a 64-bit long with no conversion, and zero or
            // negative values are not rejected here.
            native_sleepServices(this.nativeRef, sleepInterval);
        }
        private native void native_sleepServices(long _nativeRef, long sleepInterval);

        @Override
        public void wakeServices()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_wakeServices(this.nativeRef);
        }
        private native void native_wakeServices(long _nativeRef);

        @Override
        public boolean isBeaconOnSite(String siteName)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isBeaconOnSite(this.nativeRef, siteName);
        }
        private native boolean native_isBeaconOnSite(long _nativeRef, String siteName);

        @Override
        public boolean isRunning()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The running state lives in native code; the proxy has no field of its own for it.
            return native_isRunning(this.nativeRef);
        }
        private native boolean native_isRunning(long _nativeRef);

        @Override
        public void stopAndDestroyServices()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // After this call destroyed stays false and nativeRef stays valid on the Java side;
            // only destroy() releases the handle.
            native_stopAndDestroyServices(this.nativeRef);
        }
        private native void native_stopAndDestroyServices(long _nativeRef);

        @Override
        public void startReplay(String file, int offset, float scale, ICallback callback)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // offset and scale are forwarded as they are, and the Java side checks neither the
            // file path, the sign of the offset nor the scale.
            native_startReplay(this.nativeRef, file, offset, scale, callback);
        }
        private native void native_startReplay(long _nativeRef, String file, int offset, float scale, ICallback callback);

        @Override
        public void setAutoStartStop(boolean autoStartStop){
            assert !destroyed.get() : "trying to use a destroyed object";
            // The flag is forwarded unchanged; the proxy does not start or stop anything itself in
            // response to it.
            native_setAutoStartStop(this.nativeRef, autoStartStop);
        }
        private native void native_setAutoStartStop(long _nativeRef, boolean autoStartStop);

        @Override
        public boolean hasServiceClients(String clientId){
            assert !destroyed.get(): "trying to use a destroyed object";
            return native_hasServiceClients(this.nativeRef, clientId);
        }
        private native boolean native_hasServiceClients(long _nativeRef, String clientId);

        @Override
        public String getClientServiceStatus(){
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_getClientServiceStatus(this.nativeRef);
        }
        private native String native_getClientServiceStatus(long nativeRef);

        @Override
        public void stopServiceLog() {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_stopServiceLog(this.nativeRef);
        }
        private native void native_stopServiceLog(long _nativeRef);

        @Override
        public void setMainLoopSleepIntervalMs(int interval){
            assert !destroyed.get() : "trying to use a destroyed object";
            // interval is an int forwarded as it is; a zero or negative value is not rejected on
            // the Java side.
            native_setMainLoopSleepIntervalMs(this.nativeRef, interval);
        }
        private native void native_setMainLoopSleepIntervalMs(long _nativeRef, int interval);

        @Override
        public IMeasureLogger getMeasureLogger(){
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_getMeasureLogger(this.nativeRef);
        }
        private native IMeasureLogger native_getMeasureLogger(long nativeRef);

        @Override
        public void stopReplay(){
          assert !destroyed.get() : "trying to use a destroyed object";
          native_stopReplay(this.nativeRef);
        }
        private native void native_stopReplay(long _nativeRef);


        @Override
        public boolean isInReplay(){
          assert !destroyed.get() : "trying to use a destroyed object";
          // The replay state is read from native code on every call rather than tracked by the
          // proxy.
          return native_isInReplay(this.nativeRef);
        }
        private native boolean native_isInReplay(long _nativeRef);



        @Override
        public TPOWERMODE getPowerMode(){
            assert !destroyed.get() : "trying to use a destroyed object";
            // Takes no client argument, so the result covers the manager as a whole rather than
            // one of the per-client power-mode settings.
            return native_getPowerMode(this.nativeRef);
        }
        private native TPOWERMODE native_getPowerMode(long nativeRef);



        @Override
        public String getDatabaseVersions(){
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_getDatabaseVersions(this.nativeRef);

        }
        private native String native_getDatabaseVersions(long nativeRef);


        @Override
        public void setRootURL(String url){
            assert !destroyed.get() : "trying to use a destroyed object";
            // The URL string is forwarded without Java-side validation; getRootURL reads it back
            // through its own native call.
            native_setRootURL(this.nativeRef, url);

        }
        private native void native_setRootURL(long nativeRef, String url);

        @Override
        public String getRootURL(){
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_getRootURL(this.nativeRef);

        }
        private native String native_getRootURL(long nativeRef);

        @Override
        public void writeToLog(String text){
            assert !destroyed.get() : "trying to use a destroyed object";
            // Text goes to native code unchanged; this method does not consult isLoggingAllowed
            // first.
            native_writeToLog(this.nativeRef, text);
        }
        private native void native_writeToLog(long nativeRef, String text);

        @Override
        public void uploadNAOLogInfo(String logPath){
            assert !destroyed.get() : "trying to use a destroyed object";
            native_uploadNAOLogInfo(this.nativeRef, logPath);
        }
        private native void native_uploadNAOLogInfo(long nativeRef, String logPath);

        @Override
        public void uploadNAOLogDirectory(String logRoot, String dateDir, ICallback callback){
            assert !destroyed.get() : "trying to use a destroyed object";
            // The callback is handed to native code together with both path strings; the proxy
            // keeps no reference to it.
            native_uploadNAOLogDirectory(this.nativeRef, logRoot, dateDir, callback);
        }
        private native void native_uploadNAOLogDirectory(long nativeRef, String logRoot, String dateDir, ICallback callback);

        @Override
        public boolean hasTriggeredEnterSite(){
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_hasTriggeredEnterSite(this.nativeRef);
        }
        private native boolean native_hasTriggeredEnterSite(long nativeRef);

        @Override
        public boolean hasTriggeredEnterCoverage(){
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_hasTriggeredEnterCoverage(this.nativeRef);
        }
        private native boolean native_hasTriggeredEnterCoverage(long nativeRef);

        @Override
        public void setMinTimeBetweenSyncs(int minTime){
            assert !destroyed.get() : "trying to use a destroyed object";
            // minTime is an int with no unit conversion or range check here;
            // getMinTimeBetweenSyncs returns the native value as an int.
            native_setMinTimeBetweenSyncs(this.nativeRef, minTime);
        }
        private native void native_setMinTimeBetweenSyncs(long nativeRef, int minTime);

        @Override
        public int getMinTimeBetweenSyncs(){
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_getMinTimeBetweenSyncs(this.nativeRef);
        }
        private native int native_getMinTimeBetweenSyncs(long nativeRef);

        @Override
        public String getServiceState(){
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_getServiceState(this.nativeRef);
        }
        private native String native_getServiceState(long nativeRef);

        @Override
        public void setSensorBypass(TSENSORTYPE sensor, boolean disableOrEnable){
            assert !destroyed.get() : "trying to use a destroyed object";
            // The boolean is forwarded unchanged with the sensor type; the proxy keeps no record
            // of which sensors are bypassed.
            native_setSensorBypass(this.nativeRef, sensor, disableOrEnable);
        }
        private native void native_setSensorBypass(long nativeRef, TSENSORTYPE sensor, boolean disableOrEnable);

        @Override
        public void setInstanceID(String instanceID){
            assert !destroyed.get() : "trying to use a destroyed object";
            // The ID is not stored in a Java field, so getInstanceID always asks native code.
            native_setInstanceID(this.nativeRef, instanceID);
        }
        private native void native_setInstanceID(long nativeRef, String instanceID);

        @Override
        public String getInstanceID(){
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_getInstanceID(this.nativeRef);
        }
        private native String native_getInstanceID(long nativeRef);

        @Override
        public void setDebugCallback(IDebugCallback callback){
            assert !destroyed.get() : "trying to use a destroyed object";
            // The callback object goes to native code, and the proxy holds no reference to it
            // after the call returns.
            native_setDebugCallback(this.nativeRef, callback);
        }
        private native void native_setDebugCallback(long nativeRef, IDebugCallback callback);

        @Override
        public LocationFix getLastKnownLocation(){
            assert !destroyed.get() : "trying to use a destroyed object";
            // Nothing is cached, so each call asks native code again for the last known
            // LocationFix.
            return native_getLastKnownLocation(this.nativeRef);
        }
        private native LocationFix native_getLastKnownLocation(long nativeRef);

        @Override
        public String getCurrentSiteId(){
            assert !destroyed.get() : "trying to use a destroyed object";
            // Returns the site as a String, whereas getGeofenceData takes an int site ID.
            return native_getCurrentSiteId(this.nativeRef);
        }
        private native String native_getCurrentSiteId(long nativeRef);

        @Override
        public boolean isEncryptionEnabled(){
            assert !destroyed.get() : "trying to use a destroyed object";
            // Read from native code on each call; the proxy keeps no Java copy of the setting.
            return native_isEncryptionEnabled(this.nativeRef);
        }
        private native boolean native_isEncryptionEnabled(long nativeRef);

        @Override
        public boolean isLoggingAllowed(){
            assert !destroyed.get() : "trying to use a destroyed object";
            // Last of the forwarding methods; like the others, it returns the native boolean
            // without caching it.
            return native_isLoggingAllowed(this.nativeRef);
        }
        private native boolean native_isLoggingAllowed(long nativeRef);
    }
}
