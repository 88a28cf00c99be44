package com.telmeno.models;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.ServiceHelper;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;

import java.util.ArrayList;

/**
 * Service to listen geofencing service transitions (enter, exit, stay
 * in). Override methods are called every time there is a new event.
 *
 */
public class GeofenceTransition extends IntentService {

    /**
     * Set on every intent before onEnter or onExit use it to build their service intents.
     */
    private Context context;

    /**
     * Instantiates a new Geofence transitions service.
     */
    public GeofenceTransition() {
        super("ReceiveGeofenceTransitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.writeToLog(getClass().getName(), "GeofenceTransition >> onHandleIntent");
        context = getApplicationContext();
        // fromIntent may return null for an intent that carries no geofencing data, which is
        // logged below.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                onError(geofencingEvent.getErrorCode());
            } else {
                int geofenceTransition = geofencingEvent.getGeofenceTransition();
                // Only enter, exit and dwell are forwarded; any other transition value ends
                // handling here.
                if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER
                        && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT
                        && geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL) {
                    Log.writeToLog(getClass().getName(), "GeofenceTransition >> onHandleIntent unsupported geofence type");
                    return;
                }
                // Request ids are copied into an ArrayList so they can be put into the service
                // intent as a serializable extra.
                ArrayList<String> geofences = new ArrayList<String>();
                for (int i = 0; i < geofencingEvent.getTriggeringGeofences().size(); i++) {
                    geofences.add(geofencingEvent.getTriggeringGeofences().get(i).getRequestId());
                }

                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ) {
                    // Only the first "sites_metacircle" entry is removed; other ids in the same
                    // event are still delivered.
                    geofences.remove("sites_metacircle"); // if a metacircle has trigged skip the event

                    // An event made up only of the metacircle produces no enter.
                    if (geofences.isEmpty()){
                        return;
                    }

                    onEnter(geofences);
                }

                else if ( geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) { // dwell is handled like an enter
                    geofences.remove("sites_metacircle"); // if a metacircle has trigged skip the event

                    if (geofences.isEmpty()){
                        return;
                    }

                    // Dwell goes to the same enter path, so the service sees "enter" for both
                    // transitions.
                    onEnter(geofences);
                }

                else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // Exit keeps every id, metacircle included, and is sent even when the list
                    // would otherwise be filtered.
                    onExit(geofences);
                }
            }
        } else {
            Log.writeToLog(getClass().getName(), "GeofenceTransition >> onHandleIntent without event");
        }
    }

    /**
     * Called every time the mobile crosses a registered geofencing
     *
     * @param geofences List of geofences to trigger.
     */
    protected void onEnter(ArrayList<String> geofences) {
        Log.alwaysWarn(getClass().getName(),"GeofenceTransition >> onEnter");
        // The service reads the "event" and "geofences" extras, so both key names must match what
        // it expects.
        Intent intent = new Intent(context, AndroidGeofencingService.class);
        intent.putExtra("event","enter");
        intent.putExtra("geofences", geofences);
        // The helper picks the start method appropriate to the running SDK version.
        ServiceHelper.startServiceWithSdkVersion(context, intent);
    }

    /**
     * Called every time the user goes outside the geofencing area
     *
     * @param geofences List of geofences to trigger.
     */
    protected void onExit(ArrayList<String> geofences) {
        Log.alwaysWarn(getClass().getName(),"GeofenceTransition >> onExit");
        Intent intent = new Intent(context, AndroidGeofencingService.class);
        intent.putExtra("event","exit");
        intent.putExtra("geofences", geofences);
        ServiceHelper.startServiceWithSdkVersion(context, intent);
    }

    /**
     * Called when occurs any error.
     *
     * @param geofencingEventCode Error code.
     */
    protected void onError(int geofencingEventCode) {
        Log.alwaysError(getClass().getName(),"Error: " + geofencingEventCode);
    }

}
