package com.telmeno.naosdk.fota.listeners;

import com.telmeno.naosdk.api.external.NAOErrorListener;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.CampaignState;

/**
 * The configuration manager posts each of these callbacks through a main-looper handler, so
 * implementations run on the main thread.
 */
public interface NAOBeaconConfListener extends NAOErrorListener {

    /**
     * Notify listener that the state of a beacon has been changed during a campaign
     * @param beaconId
     * @param beaconState
     */
    void onBeaconStatusChanged(int beaconId, BeaconState beaconState);

    /**
     * Notify listener that the state of a mission has been changed
     * @param missionId
     * @param missionState
     */
    void onMissionStatusChanged(int missionId, CampaignState missionState);

    /**
     * notify when the beacon configuration client is ready to be used
     */
    void onBeaconConfClientReady();
}
