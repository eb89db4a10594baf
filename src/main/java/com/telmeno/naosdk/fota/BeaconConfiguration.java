/*
 * Holds the id of one beacon configuration, fixed at construction.
 */
package com.telmeno.naosdk.fota;

public class BeaconConfiguration {

    private final int id;

    public BeaconConfiguration(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
