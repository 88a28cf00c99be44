package com.telmeno.naosdk.fota;

/**
 * Enumeration that defines the campaign states.
 */
public enum CampaignState {
    /**
     * The mission has not been executed.
     */
    NON_EXECUTED,

    /**
     * A mission is in progress.
     */
    IN_PROGRESS,

    /**
     * The running mission has stopped.
     */
    STOPPED,

    /**
     * The running mission has completed.
     */
    COMPLETED,
}
