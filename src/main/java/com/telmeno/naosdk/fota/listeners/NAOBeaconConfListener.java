package com.telmeno.naosdk.fota.listeners;

import com.telmeno.naosdk.api.external.NAOErrorListener;
import com.telmeno.naosdk.fota.BeaconState;

/**
 * Interface that defines the listener to implement to receive the callback from the beacon
 * configuration manager.
 */
public interface NAOBeaconConfListener extends NAOErrorListener {
    /**
     * The beacon configuration client is ready due to a registration callback from the core,
     * the interfaces that manage they (BLE API, beacon configuration API) are ready to be used.
     */
    void onBeaconConfClientReady();

    /**
     * Called when the status of a beacon changes.
     */
    void onBeaconStatusChanged(int beaconId, BeaconState state);
}
