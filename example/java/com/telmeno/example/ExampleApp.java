/*
 * Runs the SDK end to end inside a Robolectric test. It sets up a simulated Android host, binds
 * ExampleService, and starts a NAOLocationHandle whose listeners print every callback. The test
 * then alternates between feeding input and idleUntil, which pumps the main looper until the
 * shared received list grows. Three GPS fixes are simulated through the shadow LocationManager,
 * and one location is handed straight to the handle. Fixes are simulated only after a GPS location
 * request has been registered, and the handle is stopped before the service's context is shut
 * down.
 */
package com.telmeno.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.managers.NaoServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * An app that embeds the SDK, on Robolectric as its Android host: it declares its service, starts
 * a location handle, feeds OS locations and one external location, and prints what it receives.
 * Run: mvn -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The app's positioning service. */
    public static class ExampleService extends NaoServiceManager {
    }

    /**
     * Written by onLocationChanged and read through size() by the wait conditions; a copy-on-write
     * list lets the add and the reads happen on different threads without locking.
     */
    final List<Location> received = new CopyOnWriteArrayList<>();

    final NAOLocationListener locationListener = new NAOLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            received.add(location);
            // Five decimals, so a fix at 48.8566 prints as 48.85660.
            System.out.printf("location: lat %.5f, lon %.5f (%s)%n", location.getLatitude(), location.getLongitude(),
                    location.getProvider());
        }

        @Override
        public void onLocationStatusChanged(TNAOFIXSTATUS status) {
            System.out.println("fix status: " + status);
        }

        @Override
        public void onEnterSite(String siteCode) {
            System.out.println("enter site: " + siteCode);
        }

        @Override
        public void onExitSite(String siteCode) {
            System.out.println("exit site: " + siteCode);
        }

        @Override
        public void onError(NAOERRORCODE errCode, String message) {
            System.out.println("error: " + errCode + " " + message);
        }
    };

    final NAOSensorsListener sensorsListener = new NAOSensorsListener() {
        @Override
        public void requiresCompassCalibration() {
            System.out.println("requires compass calibration");
        }

        @Override
        public void requiresWifiOn() {
            System.out.println("requires Wi-Fi on");
        }

        @Override
        public void requiresBLEOn() {
            System.out.println("requires Bluetooth on");
        }

        @Override
        public void requiresLocationOn() {
            System.out.println("requires location on");
        }
    };

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The host: permissions, device id, location providers, and the binding of the service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        // A fixed device id, so code reading ANDROID_ID gets a value instead of none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0e1a2b3c4d5e6f70");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Intent intent = new Intent(app, ExampleService.class);
        ExampleService service = Robolectric.buildService(ExampleService.class, intent).create().get();
        // Makes bindService with this intent connect to the already created service and return its
        // onBind binder, since Robolectric does not bind services by itself.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ExampleService.class), service.onBind(intent));

        NAOLocationHandle handle = new NAOLocationHandle(app, ExampleService.class, "example-key", locationListener, sensorsListener);
        handle.start();
        System.out.println("location handle started");

        // The SDK's location sensor asks the OS for updates once the engine has the client.
        idleUntil(() -> !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        double[][] walk = {{48.85660, 2.35220}, {48.85672, 2.35241}, {48.85685, 2.35263}};
        for (final double[] point : walk) {
            // Taken before each simulated fix, so the wait below ends as soon as at least one new
            // location arrives; after five seconds the loop moves on even if none came.
            final int count = received.size();
            shadowOf(locationManager).simulateLocation(location(LocationManager.GPS_PROVIDER, point[0], point[1]));
            idleUntil(() -> received.size() > count);
        }

        final int before = received.size();
        System.out.println("external location: lat 48.85700, lon 2.35300");
        // This location comes through the handle, not the location manager, so the wait again
        // counts only new callbacks.
        handle.setExternaLocation(location("fused", 48.857, 2.353));
        idleUntil(() -> received.size() > before);

        handle.stop();
        // The condition never holds, so this always pumps the looper for the full five seconds,
        // letting work queued by stop run.
        idleUntil(() -> false);
        System.out.println("location handle stopped");
        service.getNaoContext().shutdown();
    }

    static Location location(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy of 3 metres and the current time are attached, so every fix carries these two
        // values in addition to its coordinates.
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Runs the app's main looper until the condition holds, or for five seconds. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Runs every task queued on the main looper, then checks the condition; the 20 ms
            // sleep gives work posted from other threads time to reach the queue.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, as if the deadline had passed.
                return;
            }
        }
    }
}
