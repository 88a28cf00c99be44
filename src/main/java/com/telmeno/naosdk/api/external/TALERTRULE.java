package com.telmeno.naosdk.api.external;

/**
 * Types of alert rules.
 */
public enum TALERTRULE {
    /**
     * Declaration order sets ordinals: enter is 0, exit is 1.
     */
    ENTERGEOFENCERULE,
    EXITGEOFENCERULE
}
