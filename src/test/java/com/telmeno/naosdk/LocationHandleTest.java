/*
 * Follows OS location fixes from Robolectric's location shadow to NAOLocationListener through the
 * SDK's service, engine and provider. It also covers site enter and exit, external locations,
 * restart, power mode, and the error raised when no service binds. startHandle creates and starts
 * a handle with the shared Recorder, then takes the engine and waits until the engine has a
 * location client, which every later simulated fix depends on. Handle calls are queued and run in
 * order, so awaitQueuedCalls uses a power mode change as a marker that the earlier calls have
 * finished. Other test classes reuse Recorder to collect listener and sensor callbacks.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;

import com.telmeno.NaoTestSupport;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.stubs.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J2: OS fixes reach NAOLocationListener through the sensor layer, the engine and the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHandleTest extends NaoTestSupport {

    /** Records what the SDK reports to the app. */
    public static class Recorder implements NAOLocationListener, NAOSensorsListener {
        /**
         * These lists are appended from SDK callback threads while the test thread polls them,
         * hence the copy-on-write lists.
         */
        public final List<Location> locations = new CopyOnWriteArrayList<>();
        public final List<TNAOFIXSTATUS> statuses = new CopyOnWriteArrayList<>();
        /**
         * Site, error and sensor-request callbacks share one list as short text, such as "enter
         * hq" or "error GENERIC_ERROR", which keeps their relative order.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void onLocationChanged(Location location) { locations.add(location); }
        @Override public void onLocationStatusChanged(TNAOFIXSTATUS status) { statuses.add(status); }
        @Override public void onEnterSite(String siteCode) { events.add("enter " + siteCode); }
        @Override public void onExitSite(String siteCode) { events.add("exit " + siteCode); }
        @Override public void onError(NAOERRORCODE errCode, String message) { events.add("error " + errCode); }
        @Override public void requiresCompassCalibration() { events.add("compass"); }
        @Override public void requiresWifiOn() { events.add("wifi"); }
        @Override public void requiresBLEOn() { events.add("ble"); }
        @Override public void requiresLocationOn() { events.add("location"); }
    }

    /**
     * JUnit 4 creates a new test instance for each test method, so each test starts with an empty
     * Recorder.
     */
    final Recorder recorder = new Recorder();
    /**
     * Set only by startHandle, so tests that read it must call startHandle first.
     */
    EngineStandIn engine;

    /** A started location handle of the app, once the engine has its client. */
    NAOLocationHandle startHandle() {
        NAOLocationHandle handle = new NAOLocationHandle(app, AppService.class, "key", recorder, recorder);
        handle.start();
        // engine() is taken after start, and the wait below makes sure the handle has registered
        // with it before any fix is simulated.
        engine = engine();
        waitFor("the location client", () -> !engine.locationClients.isEmpty());
        return handle;
    }

    @Test
    public void osFixReachesTheListenerWithLatitudeAndLongitudeInPlace() {
        NAOLocationHandle handle = startHandle();

        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522));
        waitFor("a location", () -> !recorder.locations.isEmpty());
        Location received = recorder.locations.get(0);
        assertEquals(48.8566, received.getLatitude(), 1e-6);
        assertEquals(2.3522, received.getLongitude(), 1e-6);
        // The first status must be an available fix, reported along with the first location.
        assertEquals(TNAOFIXSTATUS.NAO_FIX_AVAILABLE, recorder.statuses.get(0));

        // Stopped and started at once, the OS sensor runs again.
        handle.stop();
        handle.start();
        // Without this wait, the next simulated fix could be sent before the queued stop and start
        // have run, and would be missed.
        awaitQueuedCalls(handle);
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8570, 2.3530));
        waitFor("a location after stop and start", () -> recorder.locations.size() == 2);
    }

    /** The handle runs its calls in order: once a power mode set after them shows, they have run. */
    void awaitQueuedCalls(NAOLocationHandle handle) {
        handle.setPowerMode(TPOWERMODE.LOW);
        // If the engine is already in LOW mode, this returns at once and proves nothing, so
        // callers must not have set LOW earlier in the test.
        waitFor("the queued calls", () -> engine.getPowerMode() == TPOWERMODE.LOW);
    }

    @Test
    public void siteEnterAndExitReachTheListener() throws Exception {
        // The site circle in SITE must exist locally before start, so that a fix near its center
        // at 48.8566, 2.3522 can trigger the enter event.
        writeSite(DataSyncTest.SITE);
        startHandle();
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8567, 2.3523));
        waitFor("the site enter", () -> recorder.events.contains("enter hq"));
        assertEquals("hq", NAOServicesConfig.getCurrentSiteId());
        // A point well away from the site center, so the exit event follows.
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.87, 2.38));
        waitFor("the site exit", () -> recorder.events.contains("exit hq"));
        // After the exit, the current site id is the empty string, not null.
        assertEquals("", NAOServicesConfig.getCurrentSiteId());
    }

    @Test
    public void externalLocationRestartAndLastKnownLocation() {
        NAOLocationHandle handle = startHandle();

        // An external location with provider "fused" goes through the same listener path as OS
        // fixes, and also becomes the last known location.
        handle.setExternaLocation(fix("fused", 43.6047, 1.4442));
        waitFor("the external location", () -> !recorder.locations.isEmpty());
        assertEquals(43.6047, recorder.locations.get(0).getLatitude(), 1e-6);
        assertEquals(1.4442, recorder.locations.get(0).getLongitude(), 1e-6);
        assertEquals(43.6047, handle.getLastKnownLocation().getLatitude(), 1e-6);
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.6050, 1.4450));
        waitFor("an OS location", () -> recorder.locations.size() == 2);

        handle.restart();
        awaitQueuedCalls(handle);
        // Restart must leave a single client on the engine rather than add a second one.
        assertEquals(1, engine.locationClients.size());
        simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 45.764, 4.8357));
        waitFor("a location after the restart", () -> recorder.locations.size() == 3);
        assertEquals(45.764, recorder.locations.get(2).getLatitude(), 1e-6);
    }

    @Test
    public void powerModeReachesTheEngine() {
        NAOLocationHandle handle = startHandle();

        handle.setPowerMode(TPOWERMODE.LOW);
        waitFor("the low power mode", () -> engine.getPowerMode() == TPOWERMODE.LOW);
        assertEquals(TPOWERMODE.LOW, handle.getPowerMode());
        // The mode must be readable both from the handle and from the global services config.
        assertEquals(TPOWERMODE.LOW, NAOServicesConfig.getPowerMode());
    }

    @Test
    public void noServiceWithinTheWaitReportsAGenericError() {
        // Robolectric refuses bindings to this component, so the handle never gets a service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UnboundService.class));
        new NAOLocationHandle(app, UnboundService.class, "key", recorder, recorder).start();
        waitFor("the error", () -> {
            // Each poll advances the Robolectric clock by one second, so the handle's wait for the
            // service can run out and report the error.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return recorder.events.contains("error " + NAOERRORCODE.GENERIC_ERROR);
        });
    }

    /** A service class that no binding serves. */
    public static class UnboundService extends NaoServiceManager {
    }
}
