package com.telmeno.naosdk.fota;

/**
 * Enumeration that defines the mission states.
 */
public enum MissionState {
    /**
     * Ordinals run NON_EXECUTED 0 to COMPLETED 3, in declaration order.
     */
    NON_EXECUTED,
    IN_PROGRESS,
    STOPPED,
    COMPLETED
}
