package com.telmeno.naosdk.api.external;

/**
 * Power modes of the services.
 */
public enum TPOWERMODE {
    /**
     * A separate type from TSENSORPOWERMODE, despite the same two names.
     */
    HIGH,
    LOW
}
