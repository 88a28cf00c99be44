package com.telmeno.naosdk.api.external;

/**
 * Listener interface for receiving status callbacks on the status of the registration of the
 * geofence to the OS.
 */
public interface NAOOSGeofenceRegistrationListener {

    /** This method is called when the status of the registration process changes.
      * @param status a status constant indicating the status of the registration.
      * @param message message accompanying the status.
     */
    void onStatusChanged(TNAO_OSGEOFENCE_REGISTER_STATUS status, String message);
}
