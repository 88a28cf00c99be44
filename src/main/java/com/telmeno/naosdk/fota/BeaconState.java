/*
 * States reported for a beacon, from NO_STATE and NOT_SEEN through connecting and processing to
 * ERRORED.
 */
package com.telmeno.naosdk.fota;

public enum BeaconState {
    NO_STATE,
    NOT_SEEN,
    SEEN,
    CONNECTABLE,
    CONNECTING,
    CONNECTED,
    SERVICES_DISCOVERED,
    AUTHENTICATING,
    AUTHENTICATED,
    CHECKING_VERSION,
    PROCESSING,
    FIRMWARE_UPGRADING,
    PROCESSED,
    DISCONNECTED,
    ERRORED,
    NOT_APPLICABLE;
}
