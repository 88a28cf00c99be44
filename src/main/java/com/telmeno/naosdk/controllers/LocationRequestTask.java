/*
 * Runnable that, on the thread AndroidGeofencingJobService starts, asks FusedLocationRequester for
 * a location fix and hands the answer to a LocationResponseListener holding this task's service,
 * context and geofence ids.
 */
package com.telmeno.naosdk.controllers;

import android.content.Context;

class LocationRequestTask implements Runnable {
    final AndroidGeofencingJobService service;
    final Context context;
    final String[] geofenceIds;

    LocationRequestTask(AndroidGeofencingJobService service, Context context, String[] geofenceIds) {
        this.service = service;
        this.context = context;
        this.geofenceIds = geofenceIds;
    }

    @Override
    public void run() {
        FusedLocationRequester fusedLocationRequester = new FusedLocationRequester(context);
        fusedLocationRequester.requestLocation(new LocationResponseListener(this));

    }
}
