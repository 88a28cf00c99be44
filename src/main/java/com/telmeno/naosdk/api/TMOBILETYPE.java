package com.telmeno.naosdk.api;

/**
 * Mobile platform types
 */
public enum TMOBILETYPE {
    /**
     * Sole constant; platforms appended after it keep its ordinal 0.
     */
    MOBILE_ANDROID
}
