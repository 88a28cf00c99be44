/*
 * Runnable run on the thread AndroidGeofencingService starts: it requests a location fix through
 * FusedLocationRequester and delivers it to a ServiceLocationResponseListener holding this task's
 * service, context and geofence ids.
 */
package com.telmeno.naosdk.controllers;

import android.content.Context;

class ServiceLocationRequestTask implements Runnable {
    final AndroidGeofencingService service;
    final Context context;
    final String[] geofenceIds;

    ServiceLocationRequestTask(AndroidGeofencingService service, Context context, String[] geofenceIds) {
        this.service = service;
        this.context = context;
        this.geofenceIds = geofenceIds;
    }

    @Override
    public void run() {
        FusedLocationRequester fusedLocationRequester = new FusedLocationRequester(context);
        fusedLocationRequester.requestLocation(new ServiceLocationResponseListener(this));
    }
}
