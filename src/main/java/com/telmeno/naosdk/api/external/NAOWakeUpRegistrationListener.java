package com.telmeno.naosdk.api.external;

/**
 * Listener interface for receiving status callbacks on the registration of the on-site wake-up.
 */
public interface NAOWakeUpRegistrationListener {

    /** This method is called when the status of the registration process changes.
      * @param status a status constant indicating the status of the registration.
      * @param message message accompanying the status.
     */
    void onStatusChanged(TNAOWAKEUP_REGISTER_STATUS status, String message);
}
