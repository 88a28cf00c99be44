package com.telmeno.naosdk.api;

/**
 * Sensor power modes
 */
public enum TSENSORPOWERMODE {
    /**
     * Same names as TPOWERMODE but a separate type; values do not mix.
     */
    HIGH,
    LOW
}
