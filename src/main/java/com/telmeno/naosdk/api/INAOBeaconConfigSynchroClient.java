package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOErrorListener;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.CampaignState;
import com.telmeno.naosdk.fota.INAOBeaconConfCommands;
import com.telmeno.naosdk.gatt.GattAction;
import com.telmeno.naosdk.gatt.INAOGattListener;

/**
 * Java client of the native beacon configuration: the native core calls these methods.
 */
public abstract class INAOBeaconConfigSynchroClient implements NAOErrorListener {

    /**
     * Run a GATT action on a beacon; its result goes to the GATT listener.
     */
    public abstract void onActionToExecute(GattAction gattAction);

    public abstract void setGattListener(INAOGattListener gattListener);

    public abstract void setBeaconConfClient(INAOBeaconConfCommands commands);

    public abstract void onBeaconStatusChanged(int beaconId, BeaconState beaconState);

    public abstract void onMissionStatusChanged(int missionId, CampaignState campaignState);
}
