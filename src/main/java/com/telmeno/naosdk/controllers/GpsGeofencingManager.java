/*
 * Registers Android geofences with Play services from GeofenceOS lists and tracks them under
 * preference keys so they can be replaced later. Lists reach registerGeofences either directly or
 * through the monitor methods, which read them from NaoContext data under the app's external .nao
 * directory, sometimes after a single fused location fix. resetGeofences first removes the IDs
 * stored under the key. applyGeofenceList then builds Geofence objects into the geofences field or
 * pdbGeofence, and addGeofencesToClient submits them and saves their IDs on success. Outcomes for
 * geofences_provider are reported to the optional registration listener.
 */
package com.telmeno.naosdk.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.helpers.PermissionUtils;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.GeofenceTransitionReceiver;
import com.telmeno.naosdk.api.GeofenceOS;
import com.telmeno.naosdk.api.IGPSGeofencingManager;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;
import com.telmeno.naosdk.api.external.TNAOWAKEUP_REGISTER_STATUS;
import com.telmeno.naosdk.managers.NaoContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GpsGeofencingManager extends IGPSGeofencingManager {

    private final String tag = GpsGeofencingManager.class.getSimpleName();
    private Context context;
    /**
     * Geofences built for the non-PDB keys, including the sites_metacircle entry, which
     * buildGeofencingRequest sends in its own request. The list is cleared only for
     * geofences_provider.
     */
    private ArrayList<Geofence> geofences;
    /**
     * The single exit geofence for pdb_provider. Each applied PDB list replaces it, and it is null
     * until one is applied.
     */
    private Geofence pdbGeofence;
    private GeofencingClient geofencingClient;

    /**
     * Package-private and optional; notifyStatus skips it while it is null.
     */
    NAOWakeUpRegistrationListener registrationListener;

    public GpsGeofencingManager(Context context) {
        this.context = context.getApplicationContext();
        geofences = new ArrayList<>();
        pdbGeofence = null;
        geofencingClient = LocationServices.getGeofencingClient(context);
    }

    /**
     * The list must be non-null, since isEmpty is called on it. An empty list reports
     * REGISTER_ERROR only for geofences_provider and leaves whatever is already registered under
     * the key in place.
     */
    private void registerGeofences(final List<GeofenceOS> list, final String key) {
        if (list.isEmpty()) {
            String msg = "No GPS Geofences to register ...";
            if (key.equals("geofences_provider"))
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg);
            Log.restricted(GpsGeofencingManager.class.getName(), msg);
        } else
            resetGeofences(list, key);
    }

    private void resetGeofences(final List<GeofenceOS> list, final String key) {
        Log.restricted(GpsGeofencingManager.class.getSimpleName(), "resetRegisteredGeofences >> " + key + "-> size: " + (list == null ? 0 : list.size()));

        // The key's preference holds the comma-joined request IDs of the last successful
        // registration. An empty value means there is nothing to remove, so the list is applied
        // and added at once; a null list in that case does nothing.
        if (PrefHelper.get(context, key, "").isEmpty()) {
            if (list != null) {
                // Nothing is registered under the key, so what an aborted registration left goes.
                if (key.equals("geofences_provider"))
                    geofences.clear();
                applyGeofenceList(list, key);
                addGeofencesToClient(key);
            }
        } else {

            // Example: a stored value "siteA,siteB,sites_metacircle" splits into three IDs that
            // are removed in one call. The new list is applied only after the removal succeeds, so
            // the new set goes in once the old IDs are gone.
            final List<String> keys = Arrays.asList(PrefHelper.get(context, key, "").split(","));
            geofencingClient.removeGeofences(keys).addOnSuccessListener(
                    new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Clearing the preference first keeps hasGpsGeofences false until the
                            // new registration succeeds and saves its IDs again.
                            PrefHelper.put(context, key, "");
                            String msg = "Geofences removed for: " + key;
                            if (keys.contains("sites_metacircle")) {
                                msg += ", metacircle_provider";
                            }
                            if (key.equals("geofences_provider")) {
                                geofences.clear();
                                // A null or empty list means a pure removal, as from
                                // clearGpsGeofences, so UNREGISTERED is the final status.
                                if (list == null || list.isEmpty())
                                    notifyStatus(TNAOWAKEUP_REGISTER_STATUS.UNREGISTERED, msg);
                            }

                            if (list != null) {
                                applyGeofenceList(list, key);
                                addGeofencesToClient(key);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // On failure the preference keeps the old IDs and nothing new is added, so the
                    // next call retries the removal.
                    String msg = "Removing geofencesGPS failed !";
                    if (key.equals("geofences_provider")) {
                        if (list == null || list.isEmpty())
                            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.UNREGISTER_ERROR, msg);
                    }
                    Log.alwaysError(getClass().getName(), msg);
                }
            });
        }
    }

    @SuppressLint("MissingPermission")
    private void addGeofencesToClient(final String key) {
        // Permission and manifest checks run before anything reaches the client. Each of these
        // failures reports REGISTER_ERROR whatever the key.
        if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.alwaysWarn(GpsGeofencingManager.class.getName(), "Geofencing registration needs ACCESS_FINE_LOCATION permission ");
            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "Geofencing registration needs ACCESS_FINE_LOCATION permission ");
            return;
        }
        if (!isManifestServiceDeclared()) {
            Log.alwaysWarn(GpsGeofencingManager.class.getName(), "AndroidGeofencingService must be declared in the application Manifest.xml");
            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "AndroidGeofencingService must be declared in the application Manifest.xml");
            return;
        }

        // These emptiness checks rely on applyGeofenceList having filled pdbGeofence or geofences
        // for this key.
        if (key.equals("pdb_provider")) {
            if (pdbGeofence == null) {
                Log.alwaysWarn(GpsGeofencingManager.class.getName(), "No PDB Geofences to register ...");
                return;
            }
        } else if (key.equals("geofences_provider")) {
            if (geofences.isEmpty()) {
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "No GPS Geofences to register ...");
                Log.alwaysWarn(GpsGeofencingManager.class.getName(), "No GPS Geofences to register ...");
                return;
            }
        }

        geofencingClient.addGeofences(buildGeofencingRequest(key), getTransitionPendingIntent()).addOnSuccessListener(
                new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // IDs are saved only on success, and that is what lets the next
                        // resetGeofences remove exactly these geofences.
                        saveRegisteredGeofences(key);
                        String msg = key + " registered!";
                        if (key.equals("geofences_provider"))
                            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTERED, msg);
                        Log.writeToLog(getClass().getName(), msg);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                String msg = key + " registering failed: " + e.getMessage();
                if (key.equals("geofences_provider"))
                    notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg);
                Log.alwaysError(getClass().getName(), msg);
            }
        });

        // The metacircle is registered in its own request when the geofences count is overloaded
        if (PrefHelper.get(context, "geofences_number_overload",
                PrefHelper.get(context, "[logger]logs_app_key", null), false)) {
            // The overload flag is looked up with the app key stored in preferences. This second
            // request is sent right after the first, without waiting for its result, and its
            // outcome is only logged. Its ID is still saved among the geofences_provider IDs, so a
            // later removal drops it too.
            if (key.equals("geofences_provider"))
                geofencingClient.addGeofences(
                        buildGeofencingRequest("metacircle_provider"), getTransitionPendingIntent())
                        .addOnSuccessListener(
                                new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.writeToLog(getClass().getName(), "metacircle_provider registered!");
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.alwaysError(getClass().getName(), "Registering metacircle failed: " + e.getMessage());
                    }
                });
        }
    }

    private void addCircularGeofence(String name, double latitude, double longitude, float radius) {

        // The metacircle is exit-only, and its centre and radius are also saved as
        // "lat,lon,radius"; for example 48.85, 2.35 and 500f give "48.85,2.35,500.0". Every other
        // geofence triggers on both enter and exit.
        if ("sites_metacircle".equals(name)) {

            PrefHelper.put(context, "android_geofence_metacircle", latitude + "," + longitude + "," + radius);

            geofences.add(new Geofence.Builder()
                    .setRequestId(name)
                    .setCircularRegion(latitude, longitude, radius)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build());
        } else {
            geofences.add(new Geofence.Builder()
                    .setRequestId(name)
                    .setCircularRegion(latitude, longitude, radius)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build());
        }

    }

    private void setPdbGeofence(String name, double latitude, double longitude, float radius) {

        // Saved in the same "lat,lon,radius" form as the metacircle, under its own preference.
        PrefHelper.put(context, "android_pdb_metacircle", latitude + "," + longitude + "," + radius);

        pdbGeofence = new Geofence.Builder()
                .setRequestId(name)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }


    private void applyGeofenceList(final List<GeofenceOS> list, String key) {
        if (key.equals("pdb_provider")) {
            // Only the last element is used for pdb_provider. The non-empty check in
            // registerGeofences keeps get from failing on an empty list.
            GeofenceOS g = list.get(list.size() - 1);
            setPdbGeofence(g.getName(), g.getLat(), g.getLon(), g.getRadius());
        } else
            for (GeofenceOS geofence : list) {
                addCircularGeofence(geofence.getName(), geofence.getLat(),
                        geofence.getLon(), geofence.getRadius());
            }
    }

    private void notifyStatus(TNAOWAKEUP_REGISTER_STATUS status, String msg) {
        if (registrationListener != null)
            registrationListener.onStatusChanged(status, msg);
    }

    private PendingIntent getTransitionPendingIntent() {
        Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
        // Request code 0 with the same explicit intent gives one shared PendingIntent for every
        // request, so all transitions reach GeofenceTransitionReceiver as broadcasts.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private GeofencingRequest buildGeofencingRequest(String key) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        if (key.equals("geofences_provider")) {
            // An ENTER initial trigger fires at once for sites the device is already inside.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            // The metacircle is left out here; it goes with the metacircle provider
            for (Geofence g : geofences) {
                if (!g.getRequestId().equals("sites_metacircle"))
                    builder.addGeofence(g);
            }
        } else if (key.equals("metacircle_provider")) {
            for (Geofence g : geofences) {
                if (g.getRequestId().equals("sites_metacircle"))
                    builder.addGeofence(g);
            }
        } else if (key.equals("pdb_provider")) {
            builder.addGeofence(pdbGeofence);
        }

        return builder.build();
    }


    @SuppressLint("MissingPermission")
    private void monitorGeofencesFromKey(final String key) {

        Log.restricted(tag, "getAndMonitorGeofencesListFromKey");
        final List<GeofenceOS> result = new ArrayList<>();
        // Keys of two characters or fewer are ignored without any status.
        if (key != null && key.length() > 2) {
            try {
                if (context.getExternalFilesDir(".nao") != null) {

                    // Without the overload flag for this app key, the full list is read with a
                    // LocationFix of zeros. With the flag, the list is read against a fresh fused
                    // fix, so registration waits for that fix.
                    if (!PrefHelper.get(context, "geofences_number_overload", key, false)) {
                        result.addAll(NaoContext.getGeofenceGPS(context.getExternalFilesDir(".nao").getAbsolutePath(), key,
                                new LocationFix(0L, 0.0, 0.0, 0.0, 0.0, 0.0, false, false)));
                        registerGeofences(result, "geofences_provider");
                    } else
                        new FusedLocationRequester(context).requestLocation(new IOSLocationRequestListener() {
                            @Override
                            public void onLocationResponse(LocationFix location, String appKey) {
                                result.addAll(NaoContext.getGeofenceGPS(context.getExternalFilesDir(".nao").getAbsolutePath(),
                                        key,
                                        location));

                                registerGeofences(result, "geofences_provider");
                            }
                        });

                } else {
                    String msg = "No GPS geofences to add found, app.json might be missing";
                    notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg);
                    Log.alwaysWarn(this.getClass().getName(), msg);
                }
            } catch (UnsatisfiedLinkError ex) {
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, ex.toString());
                Log.alwaysWarn(GpsGeofencingManager.class.getName(), "UnsatisfiedLinkError getGeofenceGPS");
            } catch (Exception ex) {
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, ex.toString());
                Log.alwaysWarn(GpsGeofencingManager.class.getName(), ex.toString());
            }

        }

    }

    @SuppressLint("MissingPermission")
    private void monitorPdbGeofencesFromKey(final String key) {

        Log.restricted(tag, "getAndMonitorGeofencePdbListFromKey");
        final List<GeofenceOS> result = new ArrayList<>();
        if (key != null && key.length() > 2) {
            try {
                // PDB geofences load only when the pdbs size overload flag is set for this key;
                // otherwise the method does nothing and reports nothing.
                if (context.getExternalFilesDir(".nao") != null &&
                        PrefHelper.get(context, "pdbs_size_overload", key, false)) {
                    new FusedLocationRequester(context).requestLocation(new IOSLocationRequestListener() {
                        @Override
                        public void onLocationResponse(LocationFix location, String appKey) {
                            result.addAll(NaoContext.getPdbsMetaCircle(context.getExternalFilesDir(".nao").getAbsolutePath(),
                                    key, location));

                            // The fetched list takes the same removal-then-add path under
                            // pdb_provider, which registers only its last entry.
                            registerGeofences(result, "pdb_provider");
                        }
                    });

                }

            } catch (UnsatisfiedLinkError ex) {
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, ex.toString());
                Log.alwaysWarn(GpsGeofencingManager.class.getName(), "UnsatisfiedLinkError getGeofenceGPS");
            } catch (Exception ex) {
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, ex.toString());
                Log.alwaysWarn(GpsGeofencingManager.class.getName(), ex.toString());
            }

        }

    }

    private void saveRegisteredGeofences(String key) {
        if (key.equals("pdb_provider")) {
            // pdb_provider stores its single ID. Other keys store all IDs comma-joined: siteA and
            // siteB build "siteA,siteB,", and the trailing comma is cut to give "siteA,siteB".
            PrefHelper.put(context, key, pdbGeofence.getRequestId());
        } else {
            String registeredGeofences = "";
            for (Geofence g : geofences) {
                registeredGeofences += (g.getRequestId() + ",");
            }
            // This needs at least one geofence, otherwise substring gets an end index of -1. For
            // geofences_provider, addGeofencesToClient has already returned when the list was
            // empty.
            registeredGeofences = registeredGeofences.substring(0, registeredGeofences.length() - 1);
            PrefHelper.put(context, key, registeredGeofences);
        }

        Log.restricted(tag, "registering geofences: " + PrefHelper.get(context, key, ""));
    }

    @Override
    public void registerGPSGeofences(ArrayList<GeofenceOS> geofenceOSList, String provider) {
        registerGeofences(geofenceOSList, provider);
    }

    public void monitorGpsGeofences(String appkey) {
        if (appkey != null && appkey.length() > 2)
            monitorGeofencesFromKey(appkey);
    }

    public void monitorPdbGeofences(String appkey) {
        if (appkey != null && appkey.length() > 2)
            monitorPdbGeofencesFromKey(appkey);
    }

    /**
     * Passing null makes resetGeofences remove the stored IDs and report UNREGISTERED without
     * adding anything.
     */
    public void clearGpsGeofences() {
        resetGeofences(null, "geofences_provider");
    }

    public void setRegistrationListener(NAOWakeUpRegistrationListener listener) {
        registrationListener = listener;
    }


    // Whether AndroidGeofencingService is declared in the application manifest
    public boolean isManifestServiceDeclared() {
        String serviceName = "com.telmeno.naosdk.controllers.AndroidGeofencingService";
        return NaoServiceUtils.isServiceRegistered(context, serviceName);
    }

    /**
     * Based on the stored IDs, so it is true from a successful registration until a removal
     * succeeds.
     */
    public boolean hasGpsGeofences() {
        return !PrefHelper.get(context, "geofences_provider", "").isEmpty();
    }

    /**
     * Same rule, applied to the stored PDB geofence ID.
     */
    public boolean hasPdbGeofences() {
        return !PrefHelper.get(context, "pdb_provider", "").isEmpty();
    }

    /**
     * Looks the name up case-insensitively in the list read for the app key stored in preferences,
     * using a LocationFix of zeros. It returns -1 when the directory is unavailable, no name
     * matches or reading throws.
     */
    public int getGeofenceTimeout(String geofenceName) {
        if (context.getExternalFilesDir(".nao") != null) {
            try {
                List<GeofenceOS> geofenceList = NaoContext.getGeofenceGPS(context.getExternalFilesDir(".nao").getAbsolutePath(),
                        PrefHelper.get(context, "[logger]logs_app_key", null),
                        new LocationFix(0L, 0.0, 0.0, 0.0, 0.0, 0.0, false, false));
                for (GeofenceOS g : geofenceList) {
                    if (g.getName().equalsIgnoreCase(geofenceName)) {
                        return g.getLocationTimeout();
                    }
                }
            } catch (Exception ex) {
                Log.alwaysWarn(GpsGeofencingManager.class.getName(), ex.toString());
            }
        }
        return -1;
    }
}
