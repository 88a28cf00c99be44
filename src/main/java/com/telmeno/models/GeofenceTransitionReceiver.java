package com.telmeno.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.ServiceHelper;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;

import java.util.ArrayList;

/**
 * Receiver to listen geofencing service transitions (enter, exit, stay
 * in). Override methods are called every time there is a new event.
 *
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    /**
     * Holds the context of the current onReceive call; onEnter and onExit depend on it being set
     * first.
     */
    private Context context;

    /**
     * Instantiates a new Geofence transitions receiver.
     */
    public GeofenceTransitionReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.writeToLog(getClass().getName(), "GeofenceTransitionReceiver >> onReceive");
        this.context = context;
        // fromIntent may return null for an intent without geofencing data; that case is only
        // logged.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                onError(geofencingEvent.getErrorCode());
            } else {
                int geofenceTransition = geofencingEvent.getGeofenceTransition();
                // Transitions other than enter, exit and dwell are logged and dropped.
                if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER
                        && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT
                        && geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL) {
                    Log.writeToLog(getClass().getName(), "GeofenceTransitionReceiver >> onHandleIntent unsupported geofence type");
                    return;
                }
                // The ids are copied into an ArrayList so the list can travel as a serializable
                // intent extra.
                ArrayList<String> geofences = new ArrayList<String>();
                for (int i = 0; i < geofencingEvent.getTriggeringGeofences().size(); i++) {
                    geofences.add(geofencingEvent.getTriggeringGeofences().get(i).getRequestId());
                }

                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ) {
                    // Removes the metacircle id once, so an enter caused only by it yields an
                    // empty list and no event.
                    geofences.remove("sites_metacircle"); // if a metacircle has trigged skip the event

                    if (geofences.isEmpty()){
                        return;
                    }

                    onEnter(geofences);
                }

                else if ( geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) { // dwell is handled like an enter
                    // Dwell is filtered exactly like enter and then reported as an enter.
                    geofences.remove("sites_metacircle"); // if a metacircle has trigged skip the event

                    if (geofences.isEmpty()){
                        return;
                    }

                    onEnter(geofences);
                }

                else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // Exit events are forwarded with every triggering id, metacircle included.
                    onExit(geofences);
                }
            }
        } else {
            Log.writeToLog(getClass().getName(), "GeofenceTransitionReceiver >> onHandleIntent without event");
        }
    }

    /**
     * Called every time the mobile crosses a registered geofencing
     *
     * @param geofences List of geofences to trigger.
     */
    protected void onEnter(ArrayList<String> geofences) {
        Log.alwaysWarn(getClass().getName(),"GeofenceTransitionReceiver >> onEnter");
        // "event" and "geofences" are the extra keys the service reads.
        Intent intent = new Intent(context, AndroidGeofencingService.class);
        intent.putExtra("event","enter");
        intent.putExtra("geofences", geofences);
        // The start call is chosen by the helper according to the device SDK level.
        ServiceHelper.startServiceWithSdkVersion(context, intent);
    }

    /**
     * Called every time the user goes outside the geofencing area
     *
     * @param geofences List of geofences to trigger.
     */
    protected void onExit(ArrayList<String> geofences) {
        Log.alwaysWarn(getClass().getName(),"GeofenceTransitionReceiver >> onExit");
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
