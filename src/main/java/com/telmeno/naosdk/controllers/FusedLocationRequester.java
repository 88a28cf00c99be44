/*
 * Turns Google Play fused location updates into single LocationFix deliveries for callers of
 * requestLocation. requestLocation checks fine-location permission, adds the listener to a static
 * list shared by every instance, and starts updates once per instance. The callback then hands the
 * first location of each result to every listener. When no location receivers are registered, that
 * first result also stops updates and clears the listener list, so a request normally yields one
 * fix.
 */
package com.telmeno.naosdk.controllers;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PermissionUtils;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.IOSLocationRequester;
import com.telmeno.naosdk.api.LocationFix;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationRequester extends IOSLocationRequester {

    private final String tag = FusedLocationRequester.class.getSimpleName();
    private final Context context;
    private final LocationCallback locationCallback;
    private final FusedLocationProviderClient locationClient;
    /**
     * Guards against a second requestLocationUpdates for the same callback. It is per instance
     * while the lists below are static, so a new instance starts its own updates even while
     * another instance is running.
     */
    private boolean requesting = false;
    /**
     * Static, so a listener added through one instance is notified by whichever instance's
     * callback receives a result, and it is cleared by any instance's stop.
     */
    private static List<IOSLocationRequestListener> listeners = new ArrayList<>();
    private static List<LocationReceiver> geofencingManagers = new ArrayList<>();
    private static List<LocationReceiver> pendingManagers = new ArrayList<>();


    public FusedLocationRequester(Context context) {
        this.context = context;
        locationClient = LocationServices.getFusedLocationProviderClient(context);


        locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    Log.restricted(tag, "requestLocationUpdates>> LocationResult == null");
                    return;
                }
                // Only the first location of the batch is forwarded. The callback runs on the main
                // looper, as passed in startLocationUpdates.
                Location location = locationResult.getLocations().get(0);
                // x is the longitude and y the latitude, as everywhere a LocationFix is read.
                for (IOSLocationRequestListener listener : listeners) {
                    // The app key sent with each fix is read from preferences at delivery time and
                    // is null when unset.
                    listener.onLocationResponse(
                            new LocationFix(location.getTime(), location.getLongitude(), location.getLatitude(),0.0,0.0,0.0,false,false),
                            PrefHelper.get(context, "[logger]logs_app_key", null));
                }

                // With no receivers, updates stop right after the first delivery. That stop also
                // empties listeners, so a later requestLocation starts from a fresh list.
                if (geofencingManagers.isEmpty()) {
                    stopLocationUpdates();
                    return;
                }
                for (LocationReceiver receiver : geofencingManagers) receiver.onLocation(location);
            }
        };
    }

    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return true;
            }
        }
        return false;
    }


    private void startLocationUpdates() {

        Log.restricted(tag, "startLocationRequester");

        if (requesting) return;
        requesting = true;

        LocationRequest locationRequest = new LocationRequest();
        // Updates are requested every second at balanced power accuracy. When no receivers are
        // present, only the first update is used.
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        locationClient.requestLocationUpdates(locationRequest,
                locationCallback, Looper.getMainLooper());

    }

    private void stopLocationUpdates() {
        Log.restricted(tag, "stopFusedLocationRequester");
        requesting = false;
        listeners.clear();
        geofencingManagers.clear();
        locationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public void requestLocation(IOSLocationRequestListener listener) {
        // Without the permission the listener is dropped and never called back, so the caller gets
        // no error signal.
        if (!hasLocationPermission()) {
            Log.restricted(tag, "ACCESS_FINE_LOCATION permission not granted");
            return;
        }
        listeners.add(listener);
        startLocationUpdates();
    }

    public interface LocationReceiver {
        void onLocation(Location location);
    }

}
