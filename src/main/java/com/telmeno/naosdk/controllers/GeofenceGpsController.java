package com.telmeno.naosdk.controllers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.telmeno.helpers.AppStateUtils;
import com.telmeno.helpers.DeviceHelper;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PreferenceUtils;
import com.telmeno.models.GeofenceTransition;
import com.telmeno.naosdk.api.GeofencePDB;
import com.telmeno.naosdk.api.IGPSGeofencingManager;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;
import com.telmeno.naosdk.api.external.TNAOWAKEUP_REGISTER_STATUS;
import com.telmeno.naosdk.managers.NaoContext;

import java.util.ArrayList;
import java.util.List;

/**
 * GPS Geofencing registration/unregistration implementation
 */
public class GeofenceGpsController extends IGPSGeofencingManager {

    private GoogleApiClient googleApiClient;
    private Context context;
    /**
     * Appended to until a removal succeeds, so each register or unregister request covers every
     * geofence added since by this controller.
     */
    private List<Geofence> geofences;
    /**
     * True from connect() until onConnected or onConnectionFailed. While set, new register or
     * unregister requests are dropped. onConnectionSuspended does not clear it.
     */
    private boolean connecting = false;
    NAOWakeUpRegistrationListener registrationListener;

    public GeofenceGpsController(Context context) {
        // Keeps the application context rather than the caller's, since this object holds it for
        // its whole life.
        this.context = context.getApplicationContext();
        geofences = new ArrayList<>();
    }

    public void setRegistrationListener(NAOWakeUpRegistrationListener registrationListener) {
        this.registrationListener = registrationListener;
    }

    /**
     * Retrieves geofences GPS data from a json file and starts geofences registration
     *
     * @param jsonFile The json file includes physical and GPS geofences informations provided as a JSON String.
     */
    public void registerFromConfig(String jsonFile) {
        // A length above 2 rejects null, empty and two-character input such as "{}". Such input
        // returns silently without any status.
        if (jsonFile != null && jsonFile.length() > 2) {
            List<GeofencePDB> pdbGeofences = loadGeofences(jsonFile);
            if (!pdbGeofences.isEmpty()) {
                addGeofences(pdbGeofences);
                startRegistration();
            } else {
                String msg = "No GPS geofences to add found, app.json might be missing";
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg);
                Log.alwaysWarn(getClass().getName(), msg);
            }
        }
    }

    /**
     * Starts geofences GPS registration using geofences list.
     *
     * @param fences List of {@link GeofencePDB} filled with GPS Geofencing info
     */
    public void registerGeofences(List<GeofencePDB> fences) {
        // A null list throws. An empty list reports REGISTER_ERROR.
        if (!fences.isEmpty()) {
            addGeofences(fences);
            startRegistration();
        } else {
            String msg = "No GPS Geofences to register ...";
            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg);
            Log.alwaysWarn(getClass().getName(), msg);
        }
    }

    /**
     * Retrieves geofences GPS data from a json file and starts geofences unregistration
     *
     * @param jsonFile The json file includes physical and GPS geofences informations provided as a JSON String.
     */
    public void unregisterFromConfig(String jsonFile) {
        // Same input rules as registerFromConfig. An empty result reports UNREGISTER_ERROR.
        if (jsonFile != null && jsonFile.length() > 2) {
            List<GeofencePDB> pdbGeofences = loadGeofences(jsonFile);
            if (!pdbGeofences.isEmpty()) {
                addGeofences(pdbGeofences);
                startUnregistration();
            } else {
                String msg = "No GPS geofences to delete found , app.json might be missing";
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.UNREGISTER_ERROR, msg);
                Log.alwaysWarn(getClass().getName(), msg);
            }
        }
    }

    /**
     * Provides information on whether the GPS geofence is actually registered or not.
     *
     * @param context context used to read the stored registration flag
     * @return true if the GPS geofences are marked as registered
     */
    public boolean isGeofencingRegistered(Context context) {
        // Written only by the add and remove result callbacks. It records the last successful
        // outcome, not the live state held by Play services.
        return PreferenceUtils.getBoolean(context, "android_geofencing_registered");
    }

    /**
     * Checks if service is declared in manifest file
     *
     * @return boolean value to indicate if service is declared in {@code AndroidManifest.xml}
     */
    public boolean isServiceDeclared() {
        // This literal must match AndroidGeofencingService's fully qualified name. Renaming or
        // moving that class makes this check fail.
        return AppStateUtils.isServiceRegistered(context, "com.telmeno.naosdk.controllers.AndroidGeofencingService");
    }

    private void notifyStatus(TNAOWAKEUP_REGISTER_STATUS status, String msg) {
        if (registrationListener != null) {
            registrationListener.onStatusChanged(status, msg);
        }
    }

    private GoogleApiClient.ConnectionCallbacks registerCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle bundle) {
            // Cleared first so that a later request is accepted even if the permission check below
            // fails. Permission is checked again because it can be revoked while connecting.
            connecting = false;
            if (hasLocationPermission()) {
                PendingIntent pendingIntent = createPendingIntent();
                GeofencingRequest request = new GeofencingRequest.Builder()
                        .addGeofences(geofences)
                        .build();
                LocationServices.GeofencingApi.addGeofences(googleApiClient, request, pendingIntent)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                if (status.isSuccess()) {

                                    PreferenceUtils.putBoolean(context, "android_geofencing_registered", true);
                                    String msg = "Android geofencing registered!";
                                    notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTERED, msg);
                                    Log.alwaysWarn(getClass().getName(), msg);
                                    Log.restricted(getClass().getName(), "ApiClient -- REGISTER SUCCESSFUL");
                                } else {
                                    String msg = "Registering failed: " + status.getStatusMessage();
                                    notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg);
                                    Log.alwaysError(getClass().getName(), msg);
                                }
                                // The client is disconnected after the result in both the success
                                // and failure branches.
                                googleApiClient.disconnect();
                            }
                        });
            } else {
                String msg = "Geofencing registration needs ACCESS_FINE_LOCATION permission ";
                Log.alwaysWarn(getClass().getName(), msg);
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg);
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            String msg = "onConnectionSuspended: " + i;
            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg);
            Log.alwaysError(getClass().getName(), msg);
            Log.restricted(getClass().getName(), "ApiClient -- FAILED");
        }
    };
    private GoogleApiClient.ConnectionCallbacks unregisterCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            connecting = false;
            if (hasLocationPermission()) {
                List<String> ids = new ArrayList<>();
                for (Geofence geofence : geofences) {
                    ids.add(geofence.getRequestId());
                }
                // With no ids, nothing is sent and no status is reported; the client disconnects.
                if (ids.isEmpty()) {
                    googleApiClient.disconnect();
                } else {
                    LocationServices.GeofencingApi.removeGeofences(googleApiClient, ids)
                            .setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    if (status.isSuccess()) {
                                        PreferenceUtils.putBoolean(context, "android_geofencing_registered", false);
                                        geofences.clear();
                                        String msg = "Geofences removed";
                                        notifyStatus(TNAOWAKEUP_REGISTER_STATUS.UNREGISTERED, msg);
                                        Log.alwaysWarn(getClass().getName(), msg);
                                    } else {
                                        String msg = "Removing geofencesGPS failed !";
                                        notifyStatus(TNAOWAKEUP_REGISTER_STATUS.UNREGISTER_ERROR, msg);
                                        Log.alwaysError(getClass().getName(), msg);
                                    }
                                    googleApiClient.disconnect();
                                }
                            });
                }
            } else {
                String msg = "Geofencing registration needs ACCESS_FINE_LOCATION permission ";
                Log.alwaysWarn(getClass().getName(), msg);
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg);
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            String msg = "onConnectionSuspended: " + i;
            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.UNREGISTER_ERROR, msg);
            Log.alwaysError(getClass().getName(), msg);
            Log.restricted(getClass().getName(), "ApiClient -- FAILED");
        }
    };

    /**
     * Shared by both the registration and unregistration flows. It reports REGISTER_ERROR in both.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            connecting = false;
            notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, "GoogleApiClient -- FAILED");
            Log.restricted(getClass().getName(), "GoogleApiClient -- FAILED");
        }
    };

    /**
     * Checks run in this order: pending connection, permission, manifest declaration, then
     * non-empty list. Each failure except the first reports REGISTER_ERROR. A pending connection
     * is only logged.
     */
    private void startRegistration() {
        if (!connecting) {
            Log.alwaysWarn(getClass().getName(), "registering Geofences:\n enabled: " + isServiceDeclared());
            if (hasLocationPermission()) {
                if (isServiceDeclared()) {
                    Log.alwaysWarn(getClass().getName(), "Registering Android Geofences .....");
                    if (!geofences.isEmpty()) {
                        connect(registerCallbacks);
                    } else {
                        String msg = "No GPS Geofences to register ...";
                        notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg);
                        Log.alwaysWarn(getClass().getName(), msg);
                    }
                } else {
                    String msg = "AndroidGeofencingService must be declared in the application Manifest.xml";
                    Log.alwaysWarn(getClass().getName(), msg);
                    notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg);
                }
            } else {
                String msg = "Geofencing registration needs ACCESS_FINE_LOCATION permission ";
                Log.alwaysWarn(getClass().getName(), msg);
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, msg);
            }
        } else {
            Log.alwaysWarn(getClass().getName(), "Already trying to connect to Google API client. Abort geofences registering...");
        }
    }

    /**
     * Unlike registration, this skips the manifest and empty-list checks. An empty list is handled
     * in onConnected.
     */
    private void startUnregistration() {
        if (!connecting) {
            if (hasLocationPermission()) {
                connect(unregisterCallbacks);
            } else {
                String msg = "Geofencing unregistration needs ACCESS_FINE_LOCATION permission ";
                Log.alwaysWarn(getClass().getName(), msg);
                notifyStatus(TNAOWAKEUP_REGISTER_STATUS.UNREGISTER_ERROR, msg);
            }
        } else {
            Log.alwaysWarn(getClass().getName(), "Already trying to connect to Google API client. Abort geofences unregistering...");
        }
    }

    /**
     * Load geofences GPS data from a json file
     *
     * @param jsonFile The json file includes physical and GPS geofences informations provided as a JSON String.
     * @return list of {@link GeofencePDB} filled with GPS Geofencing info
     */
    private List<GeofencePDB> loadGeofences(String jsonFile) {
        List<GeofencePDB> list = new ArrayList<>();
        if (jsonFile != null && jsonFile.length() > 2) {
            // Parsing is delegated to NaoContext together with the app's ".nao" external files
            // directory.
            list.addAll(NaoContext.getGeofenceGPS(context.getExternalFilesDir(".nao").getAbsolutePath(), jsonFile));
        }
        return list;
    }

    /**
     * Converts {@link GeofencePDB} to {@link Geofence}
     *
     * @param pdb {@link GeofencePDB} to convert
     * @return A converted {@link Geofence} from {@link GeofencePDB}
     */
    public static Geofence toGeofence(GeofencePDB pdb) {
        // Only a positive radius yields a geofence. For example, a radius of 0 returns null and
        // addGeofences drops the entry. The request id is the PDB name, and removal matches on
        // that name, so names must be the same at registration and unregistration. Geofences never
        // expire and fire on both enter and exit.
        if (pdb.getRadius() > 0)
            return new Geofence.Builder().setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setRequestId(pdb.getName())
                    .setCircularRegion(pdb.getLat(), pdb.getLon(), pdb.getRadius())
                    .build();
        return null;
    }

    /**
     * Adds all provided geofences to local list
     *
     * @param list geofences list
     */
    private void addGeofences(List<GeofencePDB> list) {
        for (GeofencePDB pdb : list) {

            Geofence geofence = toGeofence(pdb);
            if (geofence != null)
                geofences.add(geofence);
        }
    }

    /**
     * Checks if the application have "ACCESS_FINE_LOCATION" permission
     *
     * @return boolean to indicate whether the app currently granted with "ACCESS_FINE_LOCATION" permission
     */
    private boolean hasLocationPermission() {
        return DeviceHelper.hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Create {@link PendingIntent} to trigger {@link GeofenceTransition}
     *
     * @return created PendingIntent
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(context, GeofenceTransition.class);
        // The fixed request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on
        // every registration.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Connect the controller to {@link GoogleApiClient}
     */
    private void connect(GoogleApiClient.ConnectionCallbacks callbacks) {
        // A new client is built per request, replacing the previous reference. Callbacks choose
        // between the register and unregister flows.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();

        googleApiClient.connect();
        connecting = true;
    }

    @Override
    public void registerGPSGeofences(ArrayList<GeofencePDB> geofences) {
        Log.alwaysWarn(getClass().getName(), "Registering GPS Geofence from native...");
        registerGeofences(geofences);
    }
}
