package com.telmeno.naosdk.api.external;

/**
 * Listener interface for application components intending to listen for geofencing alerts.
 */
public interface NAOGeofencingListener extends NAOErrorListener
{
    /**
     * Invoked each time an alert is fired.
     * @param alert the alert.
     */
    void onFireNaoAlert(NaoAlert alert);
}
