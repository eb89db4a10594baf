/*
 * Holds one configuration id, set once at construction.
 */
package com.telmeno.naosdk.fota;

public class BeaconFota {

    private final int confId;

    public BeaconFota(int confId) {
        this.confId = confId;
    }

    public int getConfId() {
        return confId;
    }
}
