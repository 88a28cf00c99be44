/*
 * Carries the BluespotVersion found for one beacon and, when the relay's handler runs it, passes
 * index and version to each service observer in list order.
 */
package com.telmeno.naosdk.fota.service;

import com.telmeno.naosdk.fota.BluespotVersion;

class BeaconVersionTask implements Runnable {
    final int beaconId;
    final BluespotVersion version;
    final BeaconConfListenerRelay relay;


    BeaconVersionTask(BeaconConfListenerRelay relay, int beaconId, BluespotVersion version) {
        this.relay = relay;
        this.beaconId = beaconId;
        this.version = version;
    }

    @Override
    public void run() {
        for (NAOBeaconConfService.BeaconConfServiceListener listener : relay.service.observers) {
            listener.onBeaconVersion(beaconId, version);
        }
    }
}
