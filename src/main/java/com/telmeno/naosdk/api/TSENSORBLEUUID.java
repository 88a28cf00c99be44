package com.telmeno.naosdk.api;

/**
 * Supported BLE sensor protocols
 */
public enum TSENSORBLEUUID {
    /**
     * Kept in step with the native enum; reordering may break the JNI mapping.
     */
    EXTERNAL,
    STATIC,
    CYCLING
}
