package com.telmeno.naosdk.api.external;

/**
 * Proximity zone of the nearest beacon.
 */
public enum TBEACONSTATE {
    /**
     * Ordinals follow declaration order: NEAR 0, FAR 1, UNSEEN 2.
     */
    NEAR,
    FAR,
    UNSEEN
}
