/*
 * STAND-IN for Google Play services' location APIs (a host app, not to be had here): a
 * Robolectric shadow of LocationServices whose geofencing and fused-location clients follow
 * Android's LocationManager (Robolectric's ShadowLocationManager). Registered geofences fire their
 * PendingIntent with this stand-in's own extras when a location crosses them; ShadowGeofencingEvent
 * reads those extras back. Both clients are java.lang.reflect.Proxy objects that answer only the
 * methods the SDK calls.
 */
package com.telmeno.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    static final String EXTRA_TRANSITION = "com.telmeno.stubs.geofence_transition";
    static final String EXTRA_IDS = "com.telmeno.stubs.geofence_ids";
    static final String EXTRA_LOCATION = "com.telmeno.stubs.geofence_location";

    /** A geofence registered with its intent, and whether the last location was inside it. */
    static final class Registered {
        final Geofence geofence;
        final PendingIntent intent;
        boolean inside;

        Registered(Geofence geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
        }
    }

    static final Map<String, Registered> geofences = new LinkedHashMap<>();
    static final Map<LocationCallback, LocationListener> callbacks = new HashMap<>();
    static LocationListener geofenceFollower;
    static Context appContext;

    /** Each application (each test) starts with no geofences and no location requests. */
    private static void attach(Context context) {
        if (appContext != context.getApplicationContext()) {
            geofences.clear();
            callbacks.clear();
            geofenceFollower = null;
            appContext = context.getApplicationContext();
        }
    }

    private static LocationManager locationManager() {
        return (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    private static void follow(LocationListener listener, Looper looper) {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            locationManager().requestLocationUpdates(provider, 0, 0, listener, looper);
    }

    @Implementation
    protected static synchronized GeofencingClient getGeofencingClient(Context context) {
        attach(context);
        return (GeofencingClient) Proxy.newProxyInstance(GeofencingClient.class.getClassLoader(),
                new Class<?>[]{GeofencingClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addGeofences":
                            addGeofences((GeofencingRequest) args[0], (PendingIntent) args[1]);
                            return Tasks.forResult(null);
                        case "removeGeofences":
                            removeGeofences(args[0]);
                            return Tasks.forResult(null);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Only each geofence's centre, radius, request ID and transition types are used here.
     * Expiration, loitering delay and the request's initial trigger are ignored, so geofences
     * never expire and no dwell transition is ever sent, unlike Play services, which drops expired
     * geofences and sends dwell transitions.
     */
    static synchronized void addGeofences(GeofencingRequest request, PendingIntent intent) {
        for (Geofence geofence : request.getGeofences())
            geofences.put(geofence.getRequestId(), new Registered(geofence, intent));
        if (geofenceFollower == null)
            geofenceFollower = ShadowLocationServices::onLocation;
        follow(geofenceFollower, Looper.getMainLooper());
    }

    static synchronized void removeGeofences(Object what) {
        if (what instanceof PendingIntent)
            geofences.values().removeIf(registered -> registered.intent.equals(what));
        else
            geofences.keySet().removeAll((List<?>) what);
    }

    /** Fires the enter and exit transitions that the location makes. */
    static void onLocation(Location location) {
        List<Registered> crossed = new ArrayList<>();
        synchronized (ShadowLocationServices.class) {
            for (Registered registered : geofences.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        registered.geofence.getLatitude(), registered.geofence.getLongitude(), distance);
                boolean inside = distance[0] <= registered.geofence.getRadius();
                if (inside != registered.inside) {
                    registered.inside = inside;
                    crossed.add(registered);
                }
            }
        }
        for (Registered registered : crossed) {
            int transition = registered.inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((registered.geofence.getTransitionTypes() & transition) == 0)
                continue;
            Intent extras = new Intent()
                    .putExtra(EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(EXTRA_IDS, new ArrayList<>(Collections.singletonList(registered.geofence.getRequestId())))
                    .putExtra(EXTRA_LOCATION, location);
            try {
                registered.intent.send(appContext, 0, extras);
            } catch (PendingIntent.CanceledException e) {
                removeGeofences(registered.intent);
            }
        }
    }

    static synchronized Geofence registered(String id) {
        Registered registered = geofences.get(id);
        return registered == null ? null : registered.geofence;
    }

    @Implementation
    protected static synchronized FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        attach(context);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "requestLocationUpdates":
                            // The LocationRequest in args[0] is ignored, and both GPS and network
                            // are followed with no minimum time or distance. Play services instead
                            // applies the request's interval and priority.
                            requestLocationUpdates((LocationCallback) args[1], (Looper) args[2]);
                            return Tasks.forResult(null);
                        case "removeLocationUpdates":
                            removeLocationUpdates((LocationCallback) args[0]);
                            return Tasks.forResult(null);
                        // Other methods, getLastLocation among them, throw here, where Play
                        // services answers with a Task.
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    static synchronized void requestLocationUpdates(LocationCallback callback, Looper looper) {
        // A repeated callback is ignored here and keeps its first looper, whereas Play services
        // replaces that callback's earlier request.
        if (callbacks.containsKey(callback))
            return;
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        callbacks.put(callback, listener);
        follow(listener, looper);
    }

    static synchronized void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = callbacks.remove(callback);
        if (listener != null)
            locationManager().removeUpdates(listener);
    }
}
