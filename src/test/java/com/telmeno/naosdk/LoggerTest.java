/*
 * Covers NAOLoggerManager. It records measurement frames and markers to the engine's log file,
 * switches individual sensors on and off, reports Wi-Fi and BLE counts and the BLE list to an
 * NAOInternalListener, and synchronizes through its own listener. Internal records those internal
 * callbacks as text, while sensor-request callbacks go to a LocationHandleTest.Recorder. Tests
 * create the logger before calling engine(), then wait on the effect of each call, because the
 * logger acts asynchronously. logLines reads the current log file and tolerates it not existing
 * yet.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.telmeno.NaoTestSupport;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.api.NAOInternalListener;
import com.telmeno.naosdk.api.NAOLoggerManager;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.stubs.EngineStandIn;
import com.telmeno.stubs.SiteServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J11: the logger (measurement logging, sensor switches, markers, sensor counts, BLE lists,
 * sync).
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest extends NaoTestSupport {

    /**
     * A per-test folder from which the sync test serves the site; JUnit removes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what the logger reports. */
    static class Internal implements NAOInternalListener {
        /**
         * Filled from callback threads while the test thread polls, hence the copy-on-write list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void onError(NAOERRORCODE code, String message) { events.add("error " + code); }
        @Override public void deviceHasLimitedAccuracy() { events.add("limited accuracy"); }
        @Override public void onWifiAPsNumberChanged(int wifiVisible) { events.add("wifi " + wifiVisible); }
        @Override public void onBleBeaconsNumberChanged(int bleVisible) { events.add("ble " + bleVisible); }
        /**
         * Keeps only the first beacon's bssid and rssi, for example "list <bssid> -61".
         */
        @Override public void onBleListChanged(ArrayList<LoggerBeaconData> bleVisible) { events.add("list " + bleVisible.get(0).getBssid() + " " + bleVisible.get(0).getRssi()); }
        @Override public void onFilteredBleListChanged(ArrayList<LoggerBeaconData> bleVisible) { events.add("filtered"); }
        @Override public void onReplayComplete() { events.add("replay complete"); }
    }

    final Internal internal = new Internal();
    final LocationHandleTest.Recorder sensors = new LocationHandleTest.Recorder();

    @Test
    public void loggingKeepsTheFramesOfTheEnabledSensorsAndTheMarkerWithItsPosition() throws Exception {
        enableBluetooth();
        NAOLoggerManager logger = new NAOLoggerManager(app, AppService.class, internal, sensors);
        logger.startListeningSensors("key", false, true);
        EngineStandIn engine = engine();
        // Only the second flag is set, which here yields BLE frames alone. The later check that
        // every line before the marker starts with "BLE;" depends on this.
        logger.switchSensors(false, true, false, false);
        logger.startLogging("run-1", false);
        // Logging starts asynchronously, so a beacon scanned before this wait might not be logged.
        waitFor("the logging", () -> engine.getMeasureLogger().isLoggingMeasurements());
        scanBeacon("AA:BB:CC:DD:EE:01", SiteServicesTest.DOOR, -61);
        // Waiting for at least one frame ensures the marker is written after it and ends up as the
        // last line.
        waitFor("the BLE frame", () -> !logLines(engine).isEmpty());
        logger.recordMarker(1000L, 2.35, 48.85, 3.0, 2);
        waitFor("the marker", () -> logLines(engine).stream().anyMatch(line -> line.startsWith("MARKER;")));
        logger.stopLogging();

        List<String> lines = logLines(engine);
        assertTrue(lines.subList(0, lines.size() - 1).stream().allMatch(line -> line.startsWith("BLE;")));
        // The line holds the third argument, 48.85, before the second, 2.35, followed by 3.0 and
        // 2, so the stored order differs from the call order.
        assertEquals("MARKER;1000;48.85;2.35;3.0;2", lines.get(lines.size() - 1));
    }

    /**
     * Returns an empty list while the logger has no file name or the file is not yet created, so
     * it can be polled from waitFor. An IOException is rethrown unchecked, so the lambdas that
     * call this need no checked-exception handling.
     */
    static List<String> logLines(EngineStandIn engine) {
        String name = engine.getMeasureLogger().getLogFileName();
        File log = new File(engine.rootDir, name);
        try {
            return name.isEmpty() || !log.exists() ? Collections.emptyList() : Files.readAllLines(log.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void switchSensorsTurnsOnExactlyTheNamedSensors() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager lists no sensors until they are added, so both motion
        // sensors are added here for the logger to attach listeners to.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        NAOLoggerManager logger = new NAOLoggerManager(app, AppService.class, internal, sensors);
        // Called only so that the service and engine are up; the returned engine is not used.
        engine();

        logger.switchSensors(true, false, false, false);
        waitFor("the motion sensors", () -> !shadowOf(sensorManager).getListeners().isEmpty());
        // With only the first flag set, motion listeners start but no GPS request is made.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        logger.switchSensors(false, false, false, true);
        waitFor("the location updates", () -> !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // The second switch must both start GPS requests and drop the motion listeners.
        waitFor("the motion sensors to stop", () -> shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void wifiAndBleCountsAndTheBleListReachTheInternalListener() {
        enableBluetooth();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A single scan result, so the expected Wi-Fi count is 1.
        shadowOf(wifi).setScanResults(Collections.singletonList(new WifiScanResultBuilder()
                .setBssid("00:11:22:33:44:55").setSsid("\"office\"").setFrequency(2437).setRssi(-48).build()));
        NAOLoggerManager logger = new NAOLoggerManager(app, AppService.class, internal, sensors);
        logger.startListeningSensors("key", true, true);
        engine();
        logger.switchSensors(false, true, true, false);

        scanBeacon("AA:BB:CC:DD:EE:01", SiteServicesTest.DOOR, -61);
        // The BLE list reports the address AA:BB:CC:DD:EE:01 as one number, its six bytes read as
        // hex, so the expected text is built from 0xAABBCCDDEE01L.
        waitFor("the BLE count and list", () -> internal.events.contains("ble 1")
                && internal.events.contains("list " + 0xAABBCCDDEE01L + " -61"));
        waitFor("the Wi-Fi count", () -> {
            // Each poll moves the clock two seconds and sends the scan-results broadcast again, so
            // the Wi-Fi sensor reads the shadow results even if an earlier broadcast came before
            // it was listening.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return internal.events.contains("wifi 1");
        });
        // This setup must not report a filtered BLE list.
        assertFalse(internal.events.contains("filtered"));

        // The Wi-Fi sensor keeps one scan receiver per process: switching it off releases it.
        logger.switchSensors(false, false, false, false);
        // Passes once no receiver is left for the scan-results action.
        waitFor("the Wi-Fi receiver to go", () -> shadowOf(app).getReceiversForIntent(
                new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }

    @Test
    public void loggerSyncReachesItsListener() throws Exception {
        // This class starts its own server in the temporary folder. try-with-resources closes the
        // server when the block ends.
        try (SiteServer server = serveSite(folder.getRoot(), DataSyncTest.SITE)) {
            NAOLoggerManager logger = new NAOLoggerManager(app, AppService.class, internal, sensors);
            engine();
            // The root URL is set after the engine exists, and it points this sync at the local
            // server.
            NAOServicesConfig.setRootURL(server.url());
            DataSyncTest.SyncRecorder sync = new DataSyncTest.SyncRecorder();
            logger.synchronize("key", sync);
            waitFor("the sync", () -> !sync.results.isEmpty());
            assertTrue(sync.results.get(0).startsWith("success"));
        }
    }
}
