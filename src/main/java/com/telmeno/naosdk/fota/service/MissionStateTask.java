/*
 * Carries a mission id and its new MissionState from the relay and, when run on the main thread,
 * notifies each service observer in registration order.
 */
package com.telmeno.naosdk.fota.service;

import com.telmeno.naosdk.fota.MissionState;

class MissionStateTask implements Runnable {
    final int missionId;
    final MissionState state;
    final BeaconConfListenerRelay relay;


    MissionStateTask(BeaconConfListenerRelay relay, int missionId, MissionState state) {
        this.relay = relay;
        this.missionId = missionId;
        this.state = state;
    }

    @Override
    public void run() {
        for (NAOBeaconConfService.BeaconConfServiceListener listener : relay.service.observers) {
            listener.onMissionStateChanged(missionId, state);
        }
    }
}
