/*
 * STAND-IN for the static native methods of INAOServiceManager, which the native engine library
 * ("naojni", not part of this repository) implements. A Robolectric shadow, registered in
 * robolectric.properties: createInstance builds the EngineStandIn, the other statics read the
 * synced site file.
 */
package com.telmeno.stubs;

import com.telmeno.naosdk.api.DeviceInfo;
import com.telmeno.naosdk.api.GeofenceOS;
import com.telmeno.naosdk.api.IConnectivityHelper;
import com.telmeno.naosdk.api.IHttpHelper;
import com.telmeno.naosdk.api.IMqttBroker;
import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.IPlatformThreadFactory;
import com.telmeno.naosdk.api.IPrefHelper;
import com.telmeno.naosdk.api.ISensorProxyFactory;
import com.telmeno.naosdk.api.ISynchroBroker;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NaoAlert;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(INAOServiceManager.class)
public class ShadowServiceManager {

    @Implementation
    protected static INAOServiceManager createInstance(ISensorProxyFactory sensorFactory, IPlatformThreadFactory threadFactory,
                                                       ISynchroBroker synchroBroker, IMqttBroker mqttBroker, IHttpHelper httpHelper,
                                                       IPrefHelper prefHelper, IConnectivityHelper connectivityHelper,
                                                       DeviceInfo deviceInfo, String rootDir) {
        return new EngineStandIn(sensorFactory, threadFactory, synchroBroker, mqttBroker, httpHelper, prefHelper,
                connectivityHelper, deviceInfo, rootDir);
    }

    @Implementation
    protected static String getDefaultRootURL() {
        return EngineStandIn.DEFAULT_ROOT_URL;
    }

    @Implementation
    protected static String getSoftwareVersion() {
        return EngineStandIn.SOFTWARE_VERSION;
    }

    @Implementation
    protected static ArrayList<GeofenceOS> getGeofenceGPS(String osdataRootDir, String osName, LocationFix currentLoc) {
        return EngineStandIn.siteGeofences(osdataRootDir, osName, currentLoc);
    }

    /** The site file holds no pdbs meta circles. */
    @Implementation
    protected static ArrayList<GeofenceOS> getPdbsMetaCircle(String apiKey, String osName, LocationFix currentLoc) {
        return new ArrayList<>();
    }

    @Implementation
    protected static ArrayList<String> getUuidList(String osdataRootDir, String osName) {
        return EngineStandIn.beaconUuids(osdataRootDir, osName);
    }

    @Implementation
    protected static boolean needsToCopyAssets(String oldVersion, String newVersion) {
        return EngineStandIn.filesDiffer(oldVersion, newVersion);
    }

    @Implementation
    protected static ArrayList<NaoAlert> parseAlertsFromFile(String file) {
        return EngineStandIn.readAlerts(file);
    }
}
