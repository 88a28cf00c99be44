/*
 * Delivers the count of beacons seen to every service observer when the relay's main-thread
 * handler runs it.
 */
package com.telmeno.naosdk.fota.service;

class BeaconsSeenTask implements Runnable {
    final int count;
    final BeaconConfListenerRelay relay;


    BeaconsSeenTask(BeaconConfListenerRelay relay, int count) {
        this.relay = relay;
        this.count = count;
    }

    @Override
    public void run() {
        for (NAOBeaconConfService.BeaconConfServiceListener listener : relay.service.observers) {
            listener.onBeaconsSeen(count);
        }
    }
}
