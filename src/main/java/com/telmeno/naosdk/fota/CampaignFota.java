/*
 * Pairs a mission id with the ids of the beacons it processes. The list is kept and returned as
 * given, not copied, so a change to it is seen by every holder.
 */
package com.telmeno.naosdk.fota;

import java.util.ArrayList;

public class CampaignFota {

    private final int id;
    private final ArrayList<Integer> beaconToProcess;

    public CampaignFota(int id, ArrayList<Integer> beaconToProcess) {
        this.id = id;
        this.beaconToProcess = beaconToProcess;
    }

    public int getId() {
        return id;
    }

    public ArrayList<Integer> getBeaconToProcess() {
        return beaconToProcess;
    }
}
