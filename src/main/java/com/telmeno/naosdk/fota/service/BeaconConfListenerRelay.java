/*
 * Wraps each callback from the native engine in a small Runnable holding its arguments and posts
 * it to the service's main-thread handler. Observers are therefore notified on the main thread,
 * whichever thread raised the event.
 */
package com.telmeno.naosdk.fota.service;

import com.telmeno.naosdk.fota.BeaconConfMission;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.BluespotVersion;
import com.telmeno.naosdk.fota.IBeaconConfListener;
import com.telmeno.naosdk.fota.MissionState;

import java.util.ArrayList;

// Forwards native beacon configuration events to the service observers on the main thread
class BeaconConfListenerRelay extends IBeaconConfListener {
    /**
     * mainHandler is read through this reference when each event arrives, not at construction; it
     * is only set in the service's onCreate.
     */
    final NAOBeaconConfService service;

    BeaconConfListenerRelay(NAOBeaconConfService service) {

        this.service = service;
    }

    @Override
    public void onMissionStateChanged(int missionId, MissionState state) {
        // Posting only queues the task, so observers run after this callback has returned, in the
        // order the events were posted to the handler.
        service.mainHandler.post(new MissionStateTask(this, missionId, state));
    }


    @Override
    public void onBeaconStateChanged(int beaconIndex, BeaconState state) {
        service.mainHandler.post(new BeaconStateTask(this, beaconIndex, state));
    }


    @Override
    public void onBeaconFlashLostDetected(int beaconIndex) {
        service.mainHandler.post(new FlashLostTask(this, beaconIndex));
    }


    @Override
    public void onBeaconsSeen(int mBeaconSeen) {
        service.mainHandler.post(new BeaconsSeenTask(this, mBeaconSeen));
    }

    @Override
    public void onBeaconVersionFound(int beaconIndex, BluespotVersion beaconVersion) {
        service.mainHandler.post(new BeaconVersionTask(this, beaconIndex, beaconVersion));
    }

    @Override
    public void onBeaconRSSIChanged(int beaconIndex, int rssi) {

        service.mainHandler.post(new RssiChangedTask(this, beaconIndex, rssi));

    }

    @Override
    public void onMissionsFound(ArrayList<BeaconConfMission> missions) {
        service.mainHandler.post(new MissionsFoundTask(this, missions));
    }
}
