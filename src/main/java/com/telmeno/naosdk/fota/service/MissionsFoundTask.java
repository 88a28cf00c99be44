/*
 * Holds the missions list from the relay and gives that same list reference to each service
 * observer in turn, so a change one observer makes is seen by the next.
 */
package com.telmeno.naosdk.fota.service;

import java.util.ArrayList;

class MissionsFoundTask implements Runnable {
    final BeaconConfListenerRelay relay;
    final ArrayList missions;


    MissionsFoundTask(BeaconConfListenerRelay relay, ArrayList missions) {
        this.relay = relay;
        this.missions = missions;
    }

    @Override
    public void run() {
        for (NAOBeaconConfService.BeaconConfServiceListener listener : relay.service.observers) {
            listener.onMissionsFound(missions);
        }
    }
}
