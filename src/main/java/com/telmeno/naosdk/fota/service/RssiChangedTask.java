/*
 * Passes one beacon's new RSSI value, captured by the relay, to every service observer when the
 * main-thread handler runs it.
 */
package com.telmeno.naosdk.fota.service;

class RssiChangedTask implements Runnable {
    final int rssi;
    final int beaconId;

    RssiChangedTask(BeaconConfListenerRelay relay, int beaconId, int rssi) {
        this.relay = relay;
        this.beaconId = beaconId;
        this.rssi = rssi;
    }

    final BeaconConfListenerRelay relay;

    @Override
    public void run() {

        for (NAOBeaconConfService.BeaconConfServiceListener listener : relay.service.observers) {
            listener.onBeaconRssiChanged(beaconId, rssi);
        }
    }
}
