package com.telmeno.naosdk.api.external;

/**
 * Availability of the location fix.
 */
public enum TNAOFIXSTATUS {
    /**
     * Two states; the example app prints each change by name.
     */
    NAO_FIX_AVAILABLE,
    NAO_FIX_UNAVAILABLE
}
