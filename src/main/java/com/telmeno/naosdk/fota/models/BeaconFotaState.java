package com.telmeno.naosdk.fota.models;

import com.telmeno.naosdk.fota.BeaconFota;
import com.telmeno.naosdk.fota.BeaconState;

/**
 * Pairs a beacon with its state. The beacon reference is fixed, while the state can be replaced.
 */
public class BeaconFotaState {

    final public BeaconFota mBeacon;

    public BeaconState state;

    /**
     * Constructs a fota beacon state
     *
     * @param mBeacon
     * @param mState
     */
    public BeaconFotaState(BeaconFota mBeacon, BeaconState mState) {
        this.mBeacon = mBeacon;
        this.state = mState;
    }
}
