package com.telmeno.naosdk.api.external;

/**
 * Status of the on-site wake-up registration.
 */
public enum TNAOWAKEUP_REGISTER_STATUS {
    REGISTERED,
    REGISTERED_SITES_EVENTS,
    REGISTERED_GEOFENCES_EVENTS,
    /**
     * Failures have two constants; test both REGISTER_ERROR and UNREGISTER_ERROR.
     */
    REGISTER_ERROR,
    UNREGISTERED,
    UNREGISTER_ERROR
}
