package com.telmeno.naosdk.api.external;

/**
 * Error codes reported to the listeners.
 */
public enum NAOERRORCODE {
    /**
     * toString gives the name, so logs print e.g. GENERIC_ERROR.
     */
    GENERIC_ERROR,
    INTERNAL_ERROR
}
