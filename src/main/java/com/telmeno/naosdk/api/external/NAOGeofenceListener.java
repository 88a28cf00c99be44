package com.telmeno.naosdk.api.external;

/**
 * Listener interface for the entries into and exits from geofences.
 */
public interface NAOGeofenceListener
{
    /**
     * Unlike most listeners here, no onError: it is not a NAOErrorListener.
     */
    void onEnterGeofence(int regionId, String regionName);

    void onExitGeofence(int regionId, String regionName);
}
