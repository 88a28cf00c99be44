package com.telmeno;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.stubs.EngineStandIn;
import com.telmeno.stubs.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the app: its NaoServiceManager subclass, bound the way Android binds it, with the
 * permissions and providers that the SDK needs.
 */
public abstract class NaoTestSupport {

    /** The app's service. */
    public static class AppService extends NaoServiceManager {
    }

    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.WAKE_LOCK);
        // A device always has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e7a1d0c9b2f4e61");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Intent intent = new Intent(app, AppService.class);
        // Robolectric does not create a service for bindService. Registering the binder of a
        // service built here lets a bind with this intent connect to it.
        AppService service = Robolectric.buildService(AppService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AppService.class), service.onBind(intent));
    }

    @After
    public void tearDownApp() {
        // The SDK's statics outlive a test in the same JVM. So the context is shut down, the
        // service is stopped, and rootUrl and proxyConfig are reset before the next test.
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null)
            NaoServiceManager.getService().getNaoContext().shutdown();
        NaoServiceManager.stopService();
        NaoContext.rootUrl = null;
        NaoContext.proxyConfig = null;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        if (!waitFor(what, condition, 10_000))
            fail("timed out waiting for " + what);
    }

    /** Runs the main looper until the condition holds or the time (ms) is over. */
    public static boolean waitFor(String what, BooleanSupplier condition, long millis) {
        // The deadline uses nanoTime, so wall-clock changes do not affect it. For example, 10_000
        // ms gives 10_000_000_000 ns. idle() runs only tasks already due and does not advance the
        // looper's clock.
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, so later sleeps throw at once and the loop keeps
                // polling without pausing until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** The engine behind the bound service, once it is connected. */
    public static EngineStandIn engine() {
        waitFor("the service", () -> NaoServiceManager.getService() != null);
        return (EngineStandIn) NaoServiceManager.getService().getNaoContext().serviceManager;
    }

    /** Feeds an OS fix once the SDK's location sensor listens to its provider. */
    public void simulateLocation(Location location) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Waits for a registered request, because simulateLocation reaches only the listeners
        // present at that moment.
        waitFor("location updates", () -> !shadowOf(manager).getLocationRequests(location.getProvider()).isEmpty());
        shadowOf(manager).simulateLocation(location);
    }

    public static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The positioning server, serving the site file of the API key "key". */
    public static SiteServer serveSite(File root, String json) throws IOException {
        SiteServer server = new SiteServer(root);
        server.file("key").mkdirs();
        // The file ends up at key/site.json under the server root, in a directory named after the
        // API key.
        Files.write(server.file("key/site.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        return server;
    }

    /** The site file as a sync leaves it, for the API key "key". */
    public void writeSite(String json) throws IOException {
        File dir = new File(app.getExternalFilesDir(".nao"), "key");
        dir.mkdirs();
        Files.write(new File(dir, "site.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Delivers one iBeacon advertisement to the SDK's BLE scan once it runs. */
    public void scanBeacon(String address, String uuid, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Waits for the SDK to register a callback. The result, with timestamp 0, then goes
        // directly to every registered callback on the calling thread.
        waitFor("the BLE scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(iBeacon(uuid)), rssi, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** An iBeacon advertisement (flags, then Apple's manufacturer data with the UUID). */
    public static byte[] iBeacon(String uuid) {
        // The array is 30 bytes, with the 16 UUID bytes at offsets 9 to 24 and every unset byte
        // left zero. The UUID needs 32 hex digits once '-' is removed. Fewer digits throw
        // StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
        byte[] advertisement = new byte[30];
        advertisement[0] = 2;
        advertisement[1] = 1;
        advertisement[2] = 6;
        advertisement[3] = 26;
        advertisement[4] = (byte) 0xFF;
        advertisement[5] = 0x4C;
        advertisement[7] = 0x02;
        advertisement[8] = 0x15;
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++)
            advertisement[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return advertisement;
    }

    /** BLE on a device that has it. */
    public void enableBluetooth() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Both steps are needed, because startBleScan returns false while the adapter is disabled.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /**
     * The host's part in services: creates and starts each service the SDK started, and destroys
     * those that stopped themselves, running the main looper a second at a time meanwhile.
     */
    public void hostUntil(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            Intent intent;
            // Drains every queued start, creating each service and giving it one start command
            // with flags 0 and start id 1. An intent without a component throws
            // NullPointerException.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Iterates over a copy, so removing from services inside the loop is allowed.
            for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    services.remove(service);
                    service.destroy();
                }
            }
            // Each round advances the main looper's clock by 500 ms so that delayed posts fall
            // due, while waitFor still caps the real time at 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }
}
