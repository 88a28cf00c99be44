/*
 * Each test starts one site service handle with the shared Recorder as both of its listeners, then
 * feeds it a location fix or a beacon scan. It then waits on one of three things: the recorder's
 * events, a file the server writes under the key's path, or the payloads an MQTT subscriber
 * receives. The site is written before every test. The reporting and analytics tests call
 * pointAtServer after starting their handle so that their uploads reach this server. The tracking
 * test rewrites the site so that it names an in-process broker.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;

import com.telmeno.MqttTestBroker;
import com.telmeno.NaoTestSupport;
import com.telmeno.naosdk.api.external.NAOAnalyticsHandle;
import com.telmeno.naosdk.api.external.NAOAnalyticsListener;
import com.telmeno.naosdk.api.external.NAOBeaconProximityHandle;
import com.telmeno.naosdk.api.external.NAOBeaconReportingHandle;
import com.telmeno.naosdk.api.external.NAOBeaconReportingListener;
import com.telmeno.naosdk.api.external.NAOGeofenceListener;
import com.telmeno.naosdk.api.external.NAOGeofencingHandle;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOTrackingHandle;
import com.telmeno.naosdk.api.external.NAOTrackingListener;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.stubs.SiteServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J4-J8: the services that work on the site data: geofencing, beacon proximity, beacon
 * reporting, analytics and tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteServicesTest extends NaoTestSupport {

    /**
     * UUID of the site's door beacon, in dashed form. The reporting test expects it without
     * dashes, and WakeUpTest reuses it as the site beacon.
     */
    static final String DOOR = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /** Records what every site service reports. */
    static class Recorder extends SensorRequestTest.ProximityRecorder
            implements NAOGeofencingListener, NAOGeofenceListener, NAOBeaconReportingListener, NAOAnalyticsListener, NAOTrackingListener {
        /**
         * Each callback appends one line to the inherited events list. An alert line holds the
         * alert's name and the type of its first rule only.
         */
        @Override public void onFireNaoAlert(NaoAlert alert) { events.add("alert " + alert.getName() + " " + alert.getRules().get(0).getType()); }
        @Override public void onEnterGeofence(int regionId, String regionName) { events.add("enter " + regionId + " " + regionName); }
        @Override public void onExitGeofence(int regionId, String regionName) { events.add("exit " + regionId + " " + regionName); }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One instance serves as both listener arguments of every handle, so all reports land in one
     * ordered list.
     */
    final Recorder recorder = new Recorder();
    SiteServer server;

    @Before
    public void startServer() throws IOException {
        server = new SiteServer(folder.getRoot());
        // The server is created on the temporary root first, and the site data is written after
        // it.
        writeSite(DataSyncTest.SITE);
    }

    @After
    public void stopServer() {
        server.close();
    }

    void pointAtServer() {
        engine();
        NAOServicesConfig.setRootURL(server.url());
    }

    @Test
    public void fixInsideAGeofenceFiresItsAlertAndEnterAndAFixOutsideFiresExit() {
        new NAOGeofencingHandle(app, AppService.class, "key", recorder, recorder).start();
        // This fix must fall inside geofence 1 "hall", since the alert and the enter are both
        // expected from it.
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522));
        waitFor("the alert and the enter", () -> recorder.events.contains("alert Welcome ENTERGEOFENCERULE")
                && recorder.events.contains("enter 1 hall"));

        // A fix east and north of the first, expected to lie outside "hall".
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8600, 2.3600));
        waitFor("the exit", () -> recorder.events.contains("exit 1 hall"));
        // Exactly three events are allowed (alert, enter, exit), so a repeated alert or a second
        // enter fails the test.
        assertEquals(recorder.events.toString(), 3, recorder.events.size());
    }

    @Test
    public void siteBeaconSightingGivesRangeAndProximityChange() {
        enableBluetooth();
        new NAOBeaconProximityHandle(app, AppService.class, "key", recorder, recorder).start();
        scanBeacon("AA:BB:CC:DD:EE:01", DOOR, -58);
        // The door beacon at -58 yields exactly two events, the range first and then the NEAR
        // proximity.
        waitFor("range and proximity", () -> recorder.events.size() == 2);
        assertEquals("range -58 door", recorder.events.get(0));
        assertEquals("NEAR door", recorder.events.get(1));

        // An unknown beacon gives nothing.
        scanBeacon("AA:BB:CC:DD:EE:02", "00112233445566778899aabbccddeeff", -40);
        // The condition never holds, so this call only passes its 300 ms time, giving the unknown
        // beacon a chance to report.
        waitFor("a while", () -> false, 300);
        assertEquals(2, recorder.events.size());
    }

    @Test
    public void beaconSightingReachesTheServer() throws IOException {
        enableBluetooth();
        new NAOBeaconReportingHandle(app, AppService.class, "key", recorder, recorder).start();
        pointAtServer();
        scanBeacon("AA:BB:CC:DD:EE:01", DOOR, -70);
        // The server stores each request under the key's path, and the report shows up as the file
        // key/beacons.
        waitFor("the report", () -> server.file("key/beacons").exists());
        String report = new String(Files.readAllBytes(server.file("key/beacons").toPath()));
        // The address is URL-encoded, so each colon becomes %3A.
        assertTrue(report.contains("address=AA%3ABB%3ACC%3ADD%3AEE%3A01"));
        // The UUID is sent with its dashes removed.
        assertTrue(report.contains("uuid=" + DOOR.replace("-", "")));
        assertTrue(report.contains("rssi=-70"));
    }

    @Test
    public void fixReachesTheAnalyticsServer() throws IOException {
        new NAOAnalyticsHandle(app, AppService.class, "key", recorder, recorder).start();
        pointAtServer();
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522));
        waitFor("the analytics post", () -> server.file("key/analytics").exists());
        String post = new String(Files.readAllBytes(server.file("key/analytics").toPath()));
        assertTrue(post.contains("lat=48.8566"));
        assertTrue(post.contains("lon=2.3522"));
        // The site value hq comes from the site data, not from the fix.
        assertTrue(post.contains("site=hq"));
    }

    @Test
    public void fixReachesAnMqttSubscriberAsMsgpack() throws Exception {
        try (MqttTestBroker broker = new MqttTestBroker()) {
            // Inserts a top-level mqtt entry after the closing bracket of the site's last array,
            // so "...}]}" becomes "...}],\"mqtt\":\"<broker url>\"}".
            writeSite(DataSyncTest.SITE.replace("}]}", "}],\"mqtt\":\"" + broker.url() + "\"}"));
            MqttClient subscriber = new MqttClient(broker.url(), "subscriber", new MemoryPersistence());
            subscriber.connect();
            List<byte[]> payloads = new CopyOnWriteArrayList<>();
            // The subscriber is connected and subscribed before the handle starts, so the first
            // tracking message cannot be missed.
            subscriber.subscribe("tracking/key", (topic, message) -> payloads.add(message.getPayload()));

            new NAOTrackingHandle(app, AppService.class, "key", recorder, recorder).start();
            // The fix is sent only after the engine's broker is connected for the key, so the
            // publish has a connection to go out on.
            waitFor("the connection", () -> engine().mqttBroker.isConnected("key"));
            simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522));
            waitFor("the tracking message", () -> !payloads.isEmpty());

            // The payload is a msgpack map whose keys are raw values, so the lookups below go
            // through key().
            Map<Value, Value> position = new MessagePack().read(payloads.get(0)).asMapValue();
            assertEquals(48.8566, position.get(key("lat")).asFloatValue().getDouble(), 1e-6);
            assertEquals(2.3522, position.get(key("lon")).asFloatValue().getDouble(), 1e-6);
            assertEquals("hq", position.get(key("site")).asRawValue().getString());
            subscriber.disconnect();
        }
    }

    /**
     * Wraps a string as a msgpack raw value so that it equals the raw-string keys of a decoded
     * map.
     */
    static Value key(String name) {
        return org.msgpack.type.ValueFactory.createRawValue(name);
    }
}
