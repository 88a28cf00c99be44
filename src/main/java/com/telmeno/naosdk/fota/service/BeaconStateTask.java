/*
 * Carries one beacon state change captured by the relay and, when run on the main thread, passes
 * the index and state to every registered service observer.
 */
package com.telmeno.naosdk.fota.service;

import com.telmeno.naosdk.fota.BeaconState;

class BeaconStateTask implements Runnable {
    final int beaconId;
    final BeaconState state;

    BeaconStateTask(BeaconConfListenerRelay relay, int beaconId, BeaconState state) {
        this.relay = relay;
        this.beaconId = beaconId;
        this.state = state;
    }

    final BeaconConfListenerRelay relay;

    @Override
    public void run() {
        for (NAOBeaconConfService.BeaconConfServiceListener listener : relay.service.observers) {
            listener.onBeaconStateChanged(beaconId, state);
        }
    }
}
