/*
 * Starts the app's service directly and inspects the engine object it builds. Each helper slot
 * must hold the platform implementation: sensor factory, threads, file and MQTT brokers, HTTP
 * requester, preferences, connectivity, GPS geofencing and the fused location requester. The
 * Android mobile type and the root directory are checked as well.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmeno.NaoTestSupport;
import com.telmeno.broker.FileSynchroBroker;
import com.telmeno.broker.MqttBroker;
import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.HttpHelper;
import com.telmeno.helpers.PlatformHelper;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.TMOBILETYPE;
import com.telmeno.naosdk.controllers.FusedLocationRequester;
import com.telmeno.naosdk.controllers.GpsGeofencingManager;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.naosdk.managers.SensorProxyManager;
import com.telmeno.stubs.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: binding the app's service builds NaoContext, which creates the engine with every helper.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest extends NaoTestSupport {

    @Test
    public void bindingTheAppServiceCreatesTheEngineWithEveryHelper() {
        NaoServiceManager.startService(app, AppService.class);
        // The assertions below read the fields of the returned engine right away, without waiting.
        EngineStandIn engine = engine();

        assertTrue(engine.sensorFactory instanceof SensorProxyManager);
        assertTrue(engine.threads instanceof PlatformHelper);
        assertTrue(engine.synchroBroker instanceof FileSynchroBroker);
        assertTrue(engine.mqttBroker instanceof MqttBroker);
        assertTrue(engine.httpHelper instanceof HttpHelper.HttpRequester);
        assertTrue(engine.prefs instanceof PrefHelper.PrefHelperAdapter);
        assertTrue(engine.connectivity instanceof ConnectivityHelper.ConnectivityHelperAdapter);
        assertEquals(TMOBILETYPE.MOBILE_ANDROID, engine.deviceInfo.getMobileType());
        // The root is the absolute path of the app's ".nao" external files directory; the other
        // tests find synced files and logs there.
        assertEquals(app.getExternalFilesDir(".nao").getAbsolutePath(), engine.rootDir);
        assertTrue(engine.gpsGeofencingManager instanceof GpsGeofencingManager);
        assertTrue(engine.locationRequester instanceof FusedLocationRequester);
    }
}
