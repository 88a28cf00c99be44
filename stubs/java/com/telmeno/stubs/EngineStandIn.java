/*
 * STAND-IN for the native positioning engine (the "naojni" library), which is not part of this
 * repository and cannot be had. It is plain: it calls the project's code the way the engine does,
 * with values computed from its input (sensor frames, the synced site file), and has no
 * positioning algorithm. ShadowServiceManager creates it from INAOServiceManager.createInstance.
 */
package com.telmeno.stubs;

import com.telmeno.naosdk.api.CGeofencePolygon;
import com.telmeno.naosdk.api.CPolygonVertex;
import com.telmeno.naosdk.api.CRegionData;
import com.telmeno.naosdk.api.DeviceInfo;
import com.telmeno.naosdk.api.GeofenceOS;
import com.telmeno.naosdk.api.ICallback;
import com.telmeno.naosdk.api.IConnectivityHelper;
import com.telmeno.naosdk.api.IDebugCallback;
import com.telmeno.naosdk.api.IGPSGeofencingManager;
import com.telmeno.naosdk.api.IHttpHelper;
import com.telmeno.naosdk.api.IMeasureLogger;
import com.telmeno.naosdk.api.IMqttBroker;
import com.telmeno.naosdk.api.IMqttCallback;
import com.telmeno.naosdk.api.INAOAnalyticsClient;
import com.telmeno.naosdk.api.INAOBeaconConfClient;
import com.telmeno.naosdk.api.INAOBeaconReportingClient;
import com.telmeno.naosdk.api.INAOCoverageClient;
import com.telmeno.naosdk.api.INAOGeofencingClient;
import com.telmeno.naosdk.api.INAOInternalClient;
import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.INAOProximityClient;
import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.INAOSyncListener;
import com.telmeno.naosdk.api.INAOTrackingClient;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.IOSLocationRequester;
import com.telmeno.naosdk.api.IPlatformThreadFactory;
import com.telmeno.naosdk.api.IPrefHelper;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.ISensorProxyFactory;
import com.telmeno.naosdk.api.ISensorRequestListener;
import com.telmeno.naosdk.api.ISynchroBroker;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.ThreadFunc;
import com.telmeno.naosdk.api.external.NAOAlertRule;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TALERTRULE;
import com.telmeno.naosdk.api.external.TBEACONSTATE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.TPOWERMODE;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class EngineStandIn extends INAOServiceManager {

    static final String DEFAULT_ROOT_URL = "http://localhost/";
    static final String SOFTWARE_VERSION = "stand-in-1.0";
    static final String SITE_FILE = "site.json";
    static final String LOG_FILE = "naoServices.naolog";
    /** RSSI (dBm) at and above which a beacon is NEAR; below it, FAR. */
    static final int NEAR_RSSI = -65;
    static final long COVERAGE_TIMEOUT_MS = 60000;

    public final ISensorProxyFactory sensorFactory;
    public final IPlatformThreadFactory threads;
    public final ISynchroBroker synchroBroker;
    public final IMqttBroker mqttBroker;
    public final IHttpHelper httpHelper;
    public final IPrefHelper prefs;
    public final IConnectivityHelper connectivity;
    public final DeviceInfo deviceInfo;
    public final String rootDir;

    public final List<INAOLocationClient> locationClients = new CopyOnWriteArrayList<>();
    final List<INAOGeofencingClient> geofencingClients = new CopyOnWriteArrayList<>();
    final List<INAOProximityClient> proximityClients = new CopyOnWriteArrayList<>();
    final List<INAOAnalyticsClient> analyticsClients = new CopyOnWriteArrayList<>();
    final List<INAOCoverageClient> coverageClients = new CopyOnWriteArrayList<>();
    final List<INAOBeaconReportingClient> reportingClients = new CopyOnWriteArrayList<>();
    final List<INAOTrackingClient> trackingClients = new CopyOnWriteArrayList<>();
    final List<INAOInternalClient> internalClients = new CopyOnWriteArrayList<>();

    final Map<TSENSORTYPE, ISensorProxy> sensors = new EnumMap<>(TSENSORTYPE.class);
    final Set<TSENSORTYPE> bypassed = EnumSet.noneOf(TSENSORTYPE.class);
    final Map<TSENSORTYPE, TPOWERMODE> sensorModes = new EnumMap<>(TSENSORTYPE.class);
    final Map<Object, ISensorRequestListener> requestListeners = new HashMap<>();
    final Map<INAOBeaconConfClient, BeaconConfStandIn> beaconConfClients = new HashMap<>();
    final Observer observer = new Observer();
    final MeasureLogger measureLogger = new MeasureLogger();
    final Object syncLock = new Object();

    String appKey = "";
    String rootUrl;
    String instanceId = "";
    TPOWERMODE powerMode = TPOWERMODE.HIGH;
    boolean running = false;
    IDebugCallback debugCallback;
    public IGPSGeofencingManager gpsGeofencingManager;
    public IOSLocationRequester locationRequester;

    LocationFix lastFix;
    boolean fixAvailable = false;
    String currentSiteId = "";
    final Set<Integer> insideGeofences = new HashSet<>();
    final Map<String, TBEACONSTATE> beaconZones = new HashMap<>();
    boolean inCoverage = false;
    long lastSiteBeaconSeen;
    boolean triggeredEnterSite = false;
    boolean triggeredEnterCoverage = false;

    public EngineStandIn(ISensorProxyFactory sensorFactory, IPlatformThreadFactory threads, ISynchroBroker synchroBroker,
                         IMqttBroker mqttBroker, IHttpHelper httpHelper, IPrefHelper prefs, IConnectivityHelper connectivity,
                         DeviceInfo deviceInfo, String rootDir) {
        this.sensorFactory = sensorFactory;
        this.threads = threads;
        this.synchroBroker = synchroBroker;
        this.mqttBroker = mqttBroker;
        this.httpHelper = httpHelper;
        this.prefs = prefs;
        this.connectivity = connectivity;
        this.deviceInfo = deviceInfo;
        this.rootDir = rootDir;
        this.rootUrl = DEFAULT_ROOT_URL;
    }

    // ---------------------------------------------------------------- clients and sensors

    private static TSENSORPOWERMODE sensorMode(TPOWERMODE mode) {
        return mode == TPOWERMODE.LOW ? TSENSORPOWERMODE.LOW : TSENSORPOWERMODE.HIGH;
    }

    /** The sensors that the registered clients need, as the engine would ask for them. */
    synchronized Set<TSENSORTYPE> neededSensors() {
        Set<TSENSORTYPE> needed = EnumSet.noneOf(TSENSORTYPE.class);
        if (!locationClients.isEmpty() || !geofencingClients.isEmpty() || !analyticsClients.isEmpty() || !trackingClients.isEmpty())
            needed.add(TSENSORTYPE.LOCOS);
        if (!proximityClients.isEmpty() || !reportingClients.isEmpty() || !coverageClients.isEmpty())
            needed.add(TSENSORTYPE.BLE);
        for (INAOInternalClient client : internalClients)
            needed.addAll(client.getMonitoredSensors());
        needed.removeAll(bypassed);
        return needed;
    }

    /** Starts through the sensor factory what is needed and stops what no client needs. */
    synchronized void updateSensors() {
        Set<TSENSORTYPE> needed = neededSensors();
        for (TSENSORTYPE type : TSENSORTYPE.values()) {
            ISensorProxy sensor = sensors.get(type);
            if (needed.contains(type)) {
                if (sensor == null) {
                    sensor = sensorFactory.create(type, observer);
                    if (sensor == null) {
                        requestSensor(type);
                        continue;
                    }
                    sensors.put(type, sensor);
                }
                TPOWERMODE mode = sensorModes.get(type);
                if (mode != null)
                    sensor.setPowerMode(sensorMode(mode));
                startSensor(type, sensor);
            } else if (sensor != null) {
                // Paused sensors too: a sensor that stays started would drop its next start.
                sensor.stop();
            }
        }
    }

    /** Asks the clients' apps to turn on what an inactive sensor needs. */
    private synchronized void requestSensor(TSENSORTYPE type) {
        for (ISensorRequestListener listener : requestListeners.values()) {
            if (type == TSENSORTYPE.BLE)
                listener.onRequestedBle(appKey);
            else if (type == TSENSORTYPE.WIFI)
                listener.onRequestedWifi(appKey);
            else if (type == TSENSORTYPE.LOCOS)
                listener.onRequestedLocation(appKey);
        }
    }

    /**
     * A sensor starts on its own thread; the start is asked again until it runs, or until it is
     * seen not active. A sensor that is still not active then makes the engine ask the app to
     * turn it on.
     */
    private void startSensor(final TSENSORTYPE type, final ISensorProxy sensor) {
        if (sensor.isRunning())
            return;
        sensor.start();
        threads.createThread("standin-sensor-start", new ThreadFunc() {
            @Override
            public void run() {
                for (int i = 0; i < 20 && !sensor.isRunning() && (i == 0 || sensor.isActive()); i++) {
                    sleep(50);
                    synchronized (EngineStandIn.this) {
                        if (!sensor.isRunning() && sensors.containsValue(sensor))
                            sensor.start();
                    }
                }
                if (!sensor.isActive())
                    requestSensor(type);
            }
        });
    }

    private synchronized boolean register(List<?> list, Object client, String appName, ISensorRequestListener errListener) {
        if (client == null)
            return false;
        if (errListener != null)
            requestListeners.put(client, errListener);
        if (appName != null && !appName.isEmpty())
            appKey = appName;
        @SuppressWarnings("unchecked") List<Object> clients = (List<Object>) list;
        if (!clients.contains(client))
            clients.add(client);
        running = true;
        updateSensors();
        return true;
    }

    private synchronized boolean unregister(List<?> list, Object client) {
        boolean removed = list.remove(client);
        requestListeners.remove(client);
        updateSensors();
        return removed;
    }

    private synchronized boolean setMode(TPOWERMODE mode, TSENSORTYPE... types) {
        powerMode = mode;
        for (TSENSORTYPE type : types) {
            sensorModes.put(type, mode);
            ISensorProxy sensor = sensors.get(type);
            if (sensor != null)
                sensor.setPowerMode(sensorMode(mode));
        }
        return true;
    }

    @Override
    public boolean registerLocationClient(INAOLocationClient client, String appName, ISensorRequestListener errListener) {
        return register(locationClients, client, appName, errListener);
    }

    @Override
    public boolean unregisterLocationClient(INAOLocationClient client) {
        boolean removed = unregister(locationClients, client);
        if (removed && locationClients.isEmpty() && fixAvailable) {
            fixAvailable = false;
            client.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_UNAVAILABLE);
        }
        return removed;
    }

    @Override
    public boolean setLocationClientPowerMode(TPOWERMODE powermode, INAOLocationClient client) {
        return setMode(powermode, TSENSORTYPE.LOCOS);
    }

    @Override
    public boolean restartLocationService(INAOLocationClient client, String appName, ISensorRequestListener errorListener) {
        unregisterLocationClient(client);
        return registerLocationClient(client, appName, errorListener);
    }

    @Override
    public boolean registerGeofencingClient(INAOGeofencingClient client, String appName, ISensorRequestListener errListener) {
        return register(geofencingClients, client, appName, errListener);
    }

    @Override
    public boolean unregisterGeofencingClient(INAOGeofencingClient client) {
        return unregister(geofencingClients, client);
    }

    @Override
    public boolean setGeofencingClientPowerMode(TPOWERMODE powermode, INAOGeofencingClient client) {
        return setMode(powermode, TSENSORTYPE.LOCOS);
    }

    @Override
    public boolean registerProximityClient(INAOProximityClient client, String appName, ISensorRequestListener errListener) {
        return register(proximityClients, client, appName, errListener);
    }

    @Override
    public boolean unregisterProximityClient(INAOProximityClient client) {
        return unregister(proximityClients, client);
    }

    @Override
    public boolean setBeaconProximityClientPowerMode(TPOWERMODE powermode, INAOProximityClient client) {
        return setMode(powermode, TSENSORTYPE.BLE);
    }

    @Override
    public boolean registerAnalyticsClient(INAOAnalyticsClient client, String appName, ISensorRequestListener errListener) {
        return register(analyticsClients, client, appName, errListener);
    }

    @Override
    public boolean unregisterAnalyticsClient(INAOAnalyticsClient client) {
        return unregister(analyticsClients, client);
    }

    @Override
    public boolean setAnalyticsClientPowerMode(TPOWERMODE powermode, INAOAnalyticsClient client) {
        return setMode(powermode, TSENSORTYPE.LOCOS);
    }

    /**
     * A coverage session: a client hears onBeaconCoverageEnter when a beacon of the site file is
     * seen, setEnterEventTimeout when none is seen within COVERAGE_TIMEOUT_MS of registering, and
     * onBeaconCoverageExit when none has been seen for that long after an enter.
     */
    @Override
    public boolean registerCoverageClient(final INAOCoverageClient client, String appName, ISensorRequestListener errListener) {
        final long registeredAt = System.currentTimeMillis();
        boolean registered = register(coverageClients, client, appName, errListener);
        threads.createThread("standin-coverage", new ThreadFunc() {
            @Override
            public void run() {
                boolean timedOut = false;
                while (coverageClients.contains(client)) {
                    sleep(1000);
                    long now = System.currentTimeMillis();
                    if (!triggeredEnterCoverage && !timedOut && now - registeredAt > COVERAGE_TIMEOUT_MS) {
                        timedOut = true;
                        client.setEnterEventTimeout((int) (COVERAGE_TIMEOUT_MS / 1000));
                    } else if (inCoverage && now - lastSiteBeaconSeen > COVERAGE_TIMEOUT_MS) {
                        inCoverage = false;
                        client.onBeaconCoverageExit();
                    }
                }
            }
        });
        return registered;
    }

    /** The session ends with its last client; the next one starts with no enter. */
    @Override
    public synchronized boolean unregisterCoverageClient(INAOCoverageClient client) {
        boolean removed = unregister(coverageClients, client);
        if (coverageClients.isEmpty()) {
            inCoverage = false;
            triggeredEnterCoverage = false;
        }
        return removed;
    }

    @Override
    public boolean setCoverageClientPowerMode(TPOWERMODE powermode, INAOCoverageClient client) {
        return setMode(powermode, TSENSORTYPE.BLE);
    }

    @Override
    public boolean registerBeaconReportingClient(INAOBeaconReportingClient client, String appName, ISensorRequestListener errListener) {
        return register(reportingClients, client, appName, errListener);
    }

    @Override
    public boolean unregisterBeaconReportingClient(INAOBeaconReportingClient client) {
        return unregister(reportingClients, client);
    }

    @Override
    public boolean setBeaconReportingClientPowerMode(TPOWERMODE powermode, INAOBeaconReportingClient client) {
        return setMode(powermode, TSENSORTYPE.BLE);
    }

    /** Tracking connects the MQTT broker to the site file's "mqtt" URL. */
    @Override
    public boolean registerTrackingClient(INAOTrackingClient client, String appName, ISensorRequestListener errListener) {
        boolean registered = register(trackingClients, client, appName, errListener);
        JSONObject site = readSite(rootDir, appKey);
        if (registered && site != null && !mqttBroker.isConnected(appKey)) {
            mqttBroker.setCallback(new IMqttCallback() {
                @Override
                public void onConnectionChanged(String status) {
                    writeToLog("tracking connection : " + status);
                }

                @Override
                public void onMessageArrived(String message) {
                    writeToLog("tracking message : " + message);
                }
            });
            mqttBroker.connect(site.optString("mqtt"), "", "");
        }
        return registered;
    }

    @Override
    public boolean unregisterTrackingClient(INAOTrackingClient client) {
        boolean removed = unregister(trackingClients, client);
        if (trackingClients.isEmpty())
            mqttBroker.disconnect(appKey);
        return removed;
    }

    @Override
    public boolean setTrackingClientPowerMode(TPOWERMODE powermode, INAOTrackingClient client) {
        return setMode(powermode, TSENSORTYPE.LOCOS);
    }

    @Override
    public boolean registerInternalClient(INAOInternalClient client, String appName, ISensorRequestListener errListener) {
        return register(internalClients, client, appName, errListener);
    }

    @Override
    public boolean unregisterInternalClient(INAOInternalClient client) {
        return unregister(internalClients, client);
    }

    /** The client gets its GATT listener, then the beacon-configuration service. */
    @Override
    public synchronized boolean registerBeaconConfSynchroClient(String appName, INAOBeaconConfClient client, ISensorRequestListener errListener) {
        if (client == null || beaconConfClients.containsKey(client))
            return false;
        BeaconConfStandIn service = new BeaconConfStandIn(client, httpHelper);
        beaconConfClients.put(client, service);
        client.setBeaconConfGattListener(service.gattListener);
        client.setBeaconConfService(service);
        return true;
    }

    @Override
    public synchronized boolean unregisterBeaconConfSynchroClient(INAOBeaconConfClient client) {
        BeaconConfStandIn service = beaconConfClients.remove(client);
        if (service != null)
            service.stopMission();
        return service != null;
    }

    @Override
    public synchronized boolean hasServiceClients(String appName) {
        return !(locationClients.isEmpty() && geofencingClients.isEmpty() && proximityClients.isEmpty()
                && analyticsClients.isEmpty() && coverageClients.isEmpty() && reportingClients.isEmpty()
                && trackingClients.isEmpty() && internalClients.isEmpty());
    }

    @Override
    public synchronized void setSensorBypass(TSENSORTYPE sensor, boolean disableOrEnable) {
        if (disableOrEnable)
            bypassed.add(sensor);
        else
            bypassed.remove(sensor);
        updateSensors();
    }

    @Override
    public void start() {
        running = true;
        updateSensors();
    }

    @Override
    public synchronized void stop() {
        running = false;
        for (ISensorProxy sensor : sensors.values())
            sensor.stop();
    }

    @Override
    public synchronized void stopAndDestroyServices() {
        stop();
        locationClients.clear();
        geofencingClients.clear();
        proximityClients.clear();
        analyticsClients.clear();
        coverageClients.clear();
        reportingClients.clear();
        trackingClients.clear();
        internalClients.clear();
        sensors.clear();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public ISensorObserver getSensorObserver() {
        return observer;
    }

    // ---------------------------------------------------------------- sensor frames

    /** Decodes the frames that the project's payload classes write. */
    class Observer extends ISensorObserver {
        @Override
        public void notifyOfNewData(TSENSORTYPE sensorType, byte[] data) {
            if (data == null)
                return;
            measureLogger.append(sensorType, data);
            try {
                if (sensorType == TSENSORTYPE.LOCOS)
                    onLocationFrame(data);
                else if (sensorType == TSENSORTYPE.BLE)
                    onBleFrame(data);
            } catch (IOException e) {
                for (INAOInternalClient client : internalClients)
                    client.onError(NAOERRORCODE.INTERNAL_ERROR, "bad " + sensorType + " frame: " + e);
            }
        }
    }

    /** LocationPacket layout: time, provider, lat and lon x 1e6, altitude x 1e3, accuracy x 4, ... bearing x 100. */
    static LocationFix decodeLocation(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        long time = in.readLong();
        byte[] provider = new byte[in.readShort()];
        in.readFully(provider);
        double lat = in.readInt() / 1E6;
        double lon = in.readInt() / 1E6;
        double alt = in.readInt() / 1E3;
        double accuracy = in.readShort() / 4.0;
        in.readShort();
        in.readShort();
        int bearing = in.readShort() & 0xFFFF;
        return new LocationFix(time, lon, lat, alt, accuracy, bearing == 0xFFFF ? 0 : bearing / 100.0, false, false);
    }

    void onLocationFrame(byte[] data) throws IOException {
        LocationFix fix = decodeLocation(data);
        JSONObject site = readSite(rootDir, appKey);
        boolean onSite = site != null && distance(fix.getY(), fix.getX(), site.optDouble("lat"), site.optDouble("lon")) <= site.optDouble("radius");
        fix = new LocationFix(fix.getTime(), fix.getX(), fix.getY(), fix.getZ(), fix.getHrzAccuracy(), fix.getHeading(), onSite, onSite);
        lastFix = fix;
        if (!fixAvailable && !locationClients.isEmpty()) {
            fixAvailable = true;
            for (INAOLocationClient client : locationClients)
                client.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_AVAILABLE);
        }
        for (INAOLocationClient client : locationClients)
            client.onNewLocation(fix);
        if (site != null)
            checkSite(site, fix, onSite);
        if (!analyticsClients.isEmpty()) {
            HashMap<String, String> values = new HashMap<>();
            values.put("time", Long.toString(fix.getTime()));
            values.put("lat", Double.toString(fix.getY()));
            values.put("lon", Double.toString(fix.getX()));
            values.put("site", currentSiteId);
            httpHelper.postText(rootUrl + appKey + "/analytics", values);
        }
        if (!trackingClients.isEmpty())
            publishTracking(fix);
    }


    void publishTracking(LocationFix fix) throws IOException {
        Map<String, Object> position = new HashMap<>();
        position.put("time", fix.getTime());
        position.put("lat", fix.getY());
        position.put("lon", fix.getX());
        position.put("alt", fix.getZ());
        position.put("site", currentSiteId);
        mqttBroker.send(appKey, "tracking/" + appKey, new MessagePack().write(position));
    }

    /** Site enter and exit for location clients, geofence enter and exit and alerts for geofencing clients. */
    void checkSite(JSONObject site, LocationFix fix, boolean onSite) {
        String siteId = site.optString("site");
        if (onSite && currentSiteId.isEmpty()) {
            currentSiteId = siteId;
            triggeredEnterSite = true;
            for (INAOLocationClient client : locationClients)
                client.onEnterSite(siteId);
        } else if (!onSite && !currentSiteId.isEmpty()) {
            currentSiteId = "";
            for (INAOLocationClient client : locationClients)
                client.onExitSite(siteId);
        }
        JSONArray geofences = site.optJSONArray("geofences");
        for (int i = 0; geofences != null && i < geofences.length(); i++) {
            JSONObject geofence = geofences.optJSONObject(i);
            int id = geofence.optInt("id");
            boolean inside = distance(fix.getY(), fix.getX(), geofence.optDouble("lat"), geofence.optDouble("lon")) <= geofence.optDouble("radius");
            if (inside == insideGeofences.contains(id))
                continue;
            TALERTRULE rule = inside ? TALERTRULE.ENTERGEOFENCERULE : TALERTRULE.EXITGEOFENCERULE;
            if (inside)
                insideGeofences.add(id);
            else
                insideGeofences.remove(id);
            for (INAOGeofencingClient client : geofencingClients) {
                client.onGeofenceStatusChange(rule, id, geofence.optString("name"));
                if (inside && !geofence.optString("alert").isEmpty()) {
                    ArrayList<NAOAlertRule> rules = new ArrayList<>();
                    rules.add(new NAOAlertRule(id, rule, id));
                    client.onFireNaoAlert(new NaoAlert(geofence.optString("alert"), rules), rule);
                }
            }
        }
    }

    /** One record of a BeaconPacket frame. */
    static final class Sighting {
        long time;
        String address = "";
        String uuid = "";
        int rssi;
    }

    /** BeaconPacket layout: size, count, then per record time, field count and type/length/value fields. */
    static List<Sighting> decodeBeacons(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readShort();
        int count = in.readShort();
        List<Sighting> sightings = new ArrayList<>();
        for (int r = 0; r < count; r++) {
            Sighting sighting = new Sighting();
            sighting.time = in.readLong();
            int fields = in.readByte();
            for (int f = 0; f < fields; f++) {
                int type = in.readByte() & 0xFF;
                byte[] value = new byte[in.readShort()];
                in.readFully(value);
                if (type == 1)
                    sighting.rssi = -(((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
                else if (type == 9)
                    sighting.address = new String(value, StandardCharsets.US_ASCII);
                else if (type == 5 && value.length >= 22 && value[0] == 0x00 && value[1] == 0x4C && value[2] == 0x02)
                    sighting.uuid = hex(Arrays.copyOfRange(value, 4, 20));
            }
            sightings.add(sighting);
        }
        return sightings;
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
            builder.append(String.format("%02x", b));
        return builder.toString();
    }

    /** The site file's name of the beacon with this iBeacon UUID, or null. */
    static String siteBeaconName(JSONObject site, String uuid) {
        JSONArray beacons = site == null ? null : site.optJSONArray("beacons");
        for (int i = 0; beacons != null && i < beacons.length() && !uuid.isEmpty(); i++) {
            if (beacons.optJSONObject(i).optString("uuid").replace("-", "").equalsIgnoreCase(uuid))
                return beacons.optJSONObject(i).optString("name");
        }
        return null;
    }

    void onBleFrame(byte[] data) throws IOException {
        List<Sighting> sightings = decodeBeacons(data);
        JSONObject site = readSite(rootDir, appKey);
        boolean siteBeaconSeen = false;
        ArrayList<LoggerBeaconData> bleList = new ArrayList<>();
        for (Sighting sighting : sightings) {
            bleList.add(new LoggerBeaconData(sighting.time, parseMac(sighting.address), sighting.rssi));
            if (!reportingClients.isEmpty()) {
                HashMap<String, String> values = new HashMap<>();
                values.put("time", Long.toString(sighting.time));
                values.put("address", sighting.address);
                values.put("uuid", sighting.uuid);
                values.put("rssi", Integer.toString(sighting.rssi));
                httpHelper.postText(rootUrl + appKey + "/beacons", values);
            }
            String name = siteBeaconName(site, sighting.uuid);
            if (name == null)
                continue;
            siteBeaconSeen = true;
            lastSiteBeaconSeen = System.currentTimeMillis();
            TBEACONSTATE zone = sighting.rssi >= NEAR_RSSI ? TBEACONSTATE.NEAR : TBEACONSTATE.FAR;
            TBEACONSTATE before = beaconZones.put(name, zone);
            for (INAOProximityClient client : proximityClients) {
                client.onBeaconRange(sighting.rssi, name);
                if (before != zone)
                    client.onProximityChange(zone, name);
            }
        }
        for (INAOInternalClient client : internalClients)
            client.onBleListTranslated(bleList);
        if (siteBeaconSeen && !inCoverage && !coverageClients.isEmpty()) {
            inCoverage = true;
            triggeredEnterCoverage = true;
            for (INAOCoverageClient client : coverageClients)
                client.onBeaconCoverageEnter(site.optString("site"));
        }
    }

    static long parseMac(String address) {
        try {
            return Long.parseLong(address.replace(":", ""), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- site file and sync

    static File siteFile(String rootDir, String apiKey) {
        return new File(rootDir + File.separator + apiKey, SITE_FILE);
    }

    /** The synced site file of the API key, or null. */
    static JSONObject readSite(String rootDir, String apiKey) {
        File file = siteFile(rootDir, apiKey);
        if (!file.isFile())
            return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    /** Fetches <rootURL><apiKey>/site.json into <rootDir>/<apiKey>/ on an engine thread. */
    void sync(final String apiKey, final INAOSyncListener listener) {
        if (apiKey != null && !apiKey.isEmpty())
            appKey = apiKey;
        threads.createThread("standin-sync", new ThreadFunc() {
            @Override
            public void run() {
                synchronized (syncLock) {
                    syncNow(apiKey, listener);
                }
            }
        });
    }

    private void syncNow(String apiKey, INAOSyncListener listener) {
        if (!connectivity.isOnline()) {
            listener.onSyncFailure(NAOERRORCODE.GENERIC_ERROR, "No network connection");
            return;
        }
        File file = siteFile(rootDir, apiKey);
        String since = file.isFile() ? httpDate(file.lastModified()) : "";
        int code = synchroBroker.getFileIfModified(rootUrl + apiKey + "/" + SITE_FILE, file.getPath(), since);
        JSONObject site = readSite(rootDir, apiKey);
        if ((code == 200 || code == 304) && site != null) {
            prefs.setPreferenceString("site_version_" + apiKey, site.optString("version"));
            uploadMeasureLogs(apiKey);
            if (gpsGeofencingManager != null)
                gpsGeofencingManager.registerGPSGeofences(siteGeofences(rootDir, apiKey, lastFix), "geofences_provider");
            listener.onSyncSuccess();
        } else {
            listener.onSyncFailure(NAOERRORCODE.GENERIC_ERROR, "Synchronization failed, HTTP status " + code);
        }
    }

    /** Sends the finished measurement logs up; the broker deletes each one it sent. */
    void uploadMeasureLogs(String apiKey) {
        File[] logs = new File(rootDir).listFiles();
        for (int i = 0; logs != null && i < logs.length; i++) {
            String name = logs[i].getName();
            if (name.startsWith("measures_") && !(measureLogger.isLoggingMeasurements() && name.equals(measureLogger.getLogFileName()))) {
                HashMap<String, String> metadata = new HashMap<>();
                metadata.put("apiKey", apiKey);
                synchroBroker.sendFile(rootUrl + apiKey + "/measures/" + name, logs[i].getPath(), metadata);
            }
        }
    }

    @Override
    public void synchronizeData(String siteId, INAOSyncListener listenerIn) {
        sync(siteId, listenerIn);
    }

    @Override
    public void synchronizeMultiSitesData(String siteId, INAOSyncListener listenerIn, boolean terminateSyncManagerOnEndOfSync) {
        sync(siteId, listenerIn);
    }

    @Override
    public void synchronizeDataForSites(String appName, INAOSyncListener listenerIn, ArrayList<String> sites) {
        sync(appName, listenerIn);
    }

    @Override
    public void synchronizePdbsForSites(String appName, INAOSyncListener listenerIn, ArrayList<String> sites) {
        sync(appName, listenerIn);
    }

    @Override
    public String getDatabaseVersions() {
        return prefs.getPreferenceString("site_version_" + appKey, "");
    }

    @Override
    public String getRootDir() {
        return rootDir;
    }

    @Override
    public String getAppLocalDir(String appName) {
        return rootDir + File.separator + appName;
    }

    @Override
    public String getAppFilePath(String file) {
        return getAppLocalDir(file) + File.separator + "app.json";
    }

    @Override
    public NAOGeofenceData getGeofenceData(int regionId) {
        JSONObject site = readSite(rootDir, appKey);
        JSONArray geofences = site == null ? null : site.optJSONArray("geofences");
        for (int i = 0; geofences != null && i < geofences.length(); i++) {
            JSONObject geofence = geofences.optJSONObject(i);
            if (geofence.optInt("id") == regionId)
                return new NAOGeofenceData(regionId, geofence.optString("name"), 0, 0, geofence.optString("name"), "geofence");
        }
        return null;
    }

    @Override
    public ArrayList<NAOGeofenceData> getRegionsWithAlerts() {
        ArrayList<NAOGeofenceData> regions = new ArrayList<>();
        JSONObject site = readSite(rootDir, appKey);
        JSONArray geofences = site == null ? null : site.optJSONArray("geofences");
        for (int i = 0; geofences != null && i < geofences.length(); i++) {
            if (!geofences.optJSONObject(i).optString("alert").isEmpty())
                regions.add(getGeofenceData(geofences.optJSONObject(i).optInt("id")));
        }
        return regions;
    }

    /** Each circular geofence of the site file as a 16-vertex polygon. */
    @Override
    public ArrayList<CGeofencePolygon> getGeofencePolygons(String siteName) {
        ArrayList<CGeofencePolygon> polygons = new ArrayList<>();
        JSONObject site = readSite(rootDir, appKey);
        JSONArray geofences = site == null ? null : site.optJSONArray("geofences");
        for (int i = 0; geofences != null && i < geofences.length(); i++) {
            JSONObject geofence = geofences.optJSONObject(i);
            ArrayList<CPolygonVertex> vertices = new ArrayList<>();
            double lat = geofence.optDouble("lat");
            double lon = geofence.optDouble("lon");
            double radius = geofence.optDouble("radius");
            for (int v = 0; v < 16; v++) {
                double angle = 2 * Math.PI * v / 16;
                double dLat = radius * Math.cos(angle) / 111320.0;
                double dLon = radius * Math.sin(angle) / (111320.0 * Math.cos(Math.toRadians(lat)));
                vertices.add(new CPolygonVertex(lon + dLon, lat + dLat));
            }
            polygons.add(new CGeofencePolygon(new CRegionData(geofence.optInt("id"), geofence.optString("name")), vertices));
        }
        return polygons;
    }

    @Override
    public boolean isBeaconOnSite(String siteName) {
        JSONObject site = readSite(rootDir, appKey);
        return site != null && site.optString("site").equals(siteName) && site.optJSONArray("beacons") != null
                && site.optJSONArray("beacons").length() > 0;
    }

    // ---------------------------------------------------------------- OS geofencing

    @Override
    public void createGPSGeofenceManager(IGPSGeofencingManager geofenceManager, IOSLocationRequester locationRequester) {
        this.gpsGeofencingManager = geofenceManager;
        this.locationRequester = locationRequester;
    }

    /** Given an OS fix, registers the site circle again through the kept geofencing manager. */
    class OsLocationListener extends IOSLocationRequestListener {
        final String provider;

        OsLocationListener(String provider) {
            this.provider = provider;
        }

        @Override
        public void onLocationResponse(LocationFix location, String info) {
            if (location != null)
                lastFix = location;
            String key = info == null || info.isEmpty() ? appKey : info;
            if (gpsGeofencingManager != null)
                gpsGeofencingManager.registerGPSGeofences(siteGeofences(rootDir, key, location), provider);
        }
    }

    @Override
    public IOSLocationRequestListener getGeofencingOSManager() {
        return new OsLocationListener("geofences_provider");
    }

    @Override
    public IOSLocationRequestListener getPdbsManager() {
        return new OsLocationListener("pdb_provider");
    }

    @Override
    public boolean hasTriggeredEnterSite() {
        return triggeredEnterSite;
    }

    @Override
    public boolean hasTriggeredEnterCoverage() {
        return triggeredEnterCoverage;
    }

    // ---------------------------------------------------------------- logs

    /** Appends every frame (type, time, bytes) to its file while logging; markers go in too. */
    class MeasureLogger extends IMeasureLogger {
        String fileName = "";
        boolean logging = false;
        boolean mems = false;

        synchronized void append(TSENSORTYPE type, byte[] data) {
            if (logging && (mems || type != TSENSORTYPE.MEMS))
                write(type + ";" + System.currentTimeMillis() + ";" + hex(data));
        }

        private void write(String line) {
            try (Writer out = new FileWriter(new File(rootDir, fileName), true)) {
                out.write(line + "\n");
            } catch (IOException e) {
                writeToLog("measure log: " + e);
            }
        }

        @Override
        public synchronized void startLoggingMeasurements(String filePath, boolean logMems) {
            fileName = makeLogFileName();
            mems = mems || logMems;
            logging = true;
        }

        @Override
        public synchronized boolean isLoggingMeasurements() {
            return logging;
        }

        @Override
        public synchronized void stopLoggingMeasurements() {
            logging = false;
        }

        @Override
        public String makeLogFileName() {
            return "measures_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".log";
        }

        @Override
        public synchronized String getLogFileName() {
            return fileName;
        }

        @Override
        public synchronized void setMemsRecording(boolean isGyroRequested) {
            mems = isGyroRequested;
        }

        @Override
        public synchronized void onNewUserLoc(LocationFix userLoc, int matchingTime) {
            if (logging)
                write("MARKER;" + userLoc.getTime() + ";" + userLoc.getY() + ";" + userLoc.getX() + ";" + userLoc.getZ() + ";" + matchingTime);
        }
    }

    @Override
    public IMeasureLogger getMeasureLogger() {
        return measureLogger;
    }

    @Override
    public synchronized void writeToLog(String text) {
        try (Writer out = new FileWriter(new File(rootDir, LOG_FILE), true)) {
            out.write(text + "\n");
        } catch (IOException e) {
            // The log is best effort, as in the engine.
        }
    }

    @Override
    public void uploadNAOLogInfo(final String logPath) {
        threads.createThread("standin-log-upload", new ThreadFunc() {
            @Override
            public void run() {
                if (logPath != null && !logPath.isEmpty())
                    writeToLog("extra infos : " + logPath);
                httpHelper.sendFile(rootDir + File.separator + LOG_FILE, rootUrl + appKey + "/logs/" + LOG_FILE);
            }
        });
    }

    @Override
    public void uploadNAOLogDirectory(final String logRoot, final String dateDir, final ICallback callback) {
        threads.createThread("standin-log-upload", new ThreadFunc() {
            @Override
            public void run() {
                writeToLog(logRoot + " " + dateDir);
                ArrayList<String> files = new ArrayList<>();
                File[] logs = new File(rootDir).listFiles();
                for (int i = 0; logs != null && i < logs.length; i++) {
                    if (logs[i].isFile() && (logs[i].getName().endsWith(".naolog") || logs[i].getName().endsWith(".log")))
                        files.add(logs[i].getPath());
                }
                String key = appKey.isEmpty() ? prefs.getPreferenceString("[logger]logs_app_key", "") : appKey;
                String zip = rootDir + File.separator + "logs.zip";
                if (httpHelper.zipAndUploadFiles(files, zip, rootUrl + key + "/logs/logs.zip", key, new ArrayList<String>()))
                    callback.onSuccess("Logs uploaded");
                else
                    callback.onFailure("Log upload failed");
            }
        });
    }

    @Override
    public void stopServiceLog() {
    }

    // ---------------------------------------------------------------- settings and state

    @Override
    public void setRootURL(String url) {
        rootUrl = url == null || url.isEmpty() ? DEFAULT_ROOT_URL : url;
    }

    @Override
    public String getRootURL() {
        return rootUrl;
    }

    @Override
    public void setInstanceID(String instanceID) {
        this.instanceId = instanceID;
    }

    @Override
    public String getInstanceID() {
        return instanceId;
    }

    @Override
    public void setDebugCallback(IDebugCallback callback) {
        this.debugCallback = callback;
    }

    @Override
    public LocationFix getLastKnownLocation() {
        return lastFix;
    }

    @Override
    public String getCurrentSiteId() {
        return currentSiteId;
    }

    @Override
    public TPOWERMODE getPowerMode() {
        return powerMode;
    }

    @Override
    public String getClientServiceStatus() {
        return hasServiceClients("") ? "running" : "idle";
    }

    @Override
    public String getServiceState() {
        return running ? "running" : "stopped";
    }

    // Methods that nothing in the project calls keep their type's default.

    @Override
    public void resetServices() {
    }

    @Override
    public void sleepServices(long sleepInterval) {
    }

    @Override
    public void wakeServices() {
    }

    @Override
    public void startReplay(String file, int offset, float scale, ICallback callback) {
    }

    @Override
    public void stopReplay() {
    }

    @Override
    public boolean isInReplay() {
        return false;
    }

    @Override
    public void setAutoStartStop(boolean autoStartStop) {
    }

    @Override
    public void setMainLoopSleepIntervalMs(int interval) {
    }

    @Override
    public void setMinTimeBetweenSyncs(int minTime) {
    }

    @Override
    public int getMinTimeBetweenSyncs() {
        return 0;
    }

    @Override
    public boolean isEncryptionEnabled() {
        return false;
    }

    @Override
    public boolean isLoggingAllowed() {
        return true;
    }

    // ---------------------------------------------------------------- static natives

    /** The site circle of the synced site file, as the one OS geofence. */
    static ArrayList<GeofenceOS> siteGeofences(String rootDir, String apiKey, LocationFix currentLoc) {
        ArrayList<GeofenceOS> geofences = new ArrayList<>();
        JSONObject site = readSite(rootDir, apiKey);
        if (site != null)
            geofences.add(new GeofenceOS(0, site.optString("site"), site.optString("site"), (float) site.optDouble("lat"),
                    (float) site.optDouble("lon"), site.optInt("radius"), site.optInt("timeout", 60000)));
        return geofences;
    }

    static ArrayList<String> beaconUuids(String rootDir, String apiKey) {
        ArrayList<String> uuids = new ArrayList<>();
        JSONObject site = readSite(rootDir, apiKey);
        JSONArray beacons = site == null ? null : site.optJSONArray("beacons");
        for (int i = 0; beacons != null && i < beacons.length(); i++)
            uuids.add(beacons.optJSONObject(i).optString("uuid").replace("-", ""));
        return uuids;
    }

    /** Assets are copied again when the old file is missing or differs from the new one. */
    static boolean filesDiffer(String oldVersion, String newVersion) {
        try {
            File oldFile = new File(oldVersion);
            return !oldFile.isFile() || !Arrays.equals(Files.readAllBytes(oldFile.toPath()), Files.readAllBytes(new File(newVersion).toPath()));
        } catch (IOException e) {
            return true;
        }
    }

    /** alerts_emulator.json: [{"name": "...", "rules": [{"id": 1, "type": "ENTERGEOFENCERULE", "regionId": 1}]}]. */
    static ArrayList<NaoAlert> readAlerts(String file) {
        ArrayList<NaoAlert> alerts = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject alert = array.getJSONObject(i);
                ArrayList<NAOAlertRule> rules = new ArrayList<>();
                JSONArray ruleArray = alert.optJSONArray("rules");
                for (int r = 0; ruleArray != null && r < ruleArray.length(); r++) {
                    JSONObject rule = ruleArray.getJSONObject(r);
                    rules.add(new NAOAlertRule(rule.optInt("id"), TALERTRULE.valueOf(rule.optString("type")), rule.optInt("regionId")));
                }
                alerts.add(new NaoAlert(alert.getString("name"), rules));
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return alerts;
        }
        return alerts;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
