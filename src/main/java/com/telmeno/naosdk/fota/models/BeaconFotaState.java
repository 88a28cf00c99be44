/*
 * Holds one beacon together with its current state and a pending flag, which always starts false.
 */
package com.telmeno.naosdk.fota.models;

import com.telmeno.naosdk.fota.BeaconFota;
import com.telmeno.naosdk.fota.BeaconState;

public class BeaconFotaState {
    public final BeaconFota mBeacon;
    public BeaconState state;
    public boolean pending;

    public BeaconFotaState(BeaconFota mBeacon, BeaconState state){
        this.mBeacon = mBeacon;
        this.state = state;
        this.pending = false;
    }

}
