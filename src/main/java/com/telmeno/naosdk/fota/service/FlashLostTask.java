/*
 * Tells every service observer, on the main thread, that flash loss was detected for the given
 * beacon index.
 */
package com.telmeno.naosdk.fota.service;

class FlashLostTask implements Runnable {
    final int beaconId;
    final BeaconConfListenerRelay relay;


    FlashLostTask(BeaconConfListenerRelay relay, int beaconId) {
        this.relay = relay;
        this.beaconId = beaconId;
    }

    @Override
    public void run() {
        for (NAOBeaconConfService.BeaconConfServiceListener listener : relay.service.observers) {
            listener.onBeaconFlashLost(beaconId);
        }
    }
}
