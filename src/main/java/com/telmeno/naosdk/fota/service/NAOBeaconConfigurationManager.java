/*
 * Connects a native beacon-configuration client to Android code. The constructor builds a
 * main-looper Handler, a GATT manager, a client registry and a synchro client, then copies bundled
 * assets to external storage. registerClient hands the synchro client to the native registry.
 * Through that client the native side supplies a GATT listener, supplies the command object, asks
 * for GATT actions, and reports status changes and errors. Commands are stored on arrival and used
 * to fill the beacons, missions and configs maps. Every listener notification is posted to the
 * main thread. startMission, stopMission and loadMission need setBeaconConfClient to have run
 * first, because beaconConfCommands is null until then.
 */
package com.telmeno.naosdk.fota.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.util.Log;

import com.telmeno.helpers.AssetCopier;
import com.telmeno.naosdk.api.INAOBeaconConfigSynchroClient;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconFota;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.CampaignFota;
import com.telmeno.naosdk.fota.CampaignState;
import com.telmeno.naosdk.fota.INAOBeaconConfCommands;
import com.telmeno.naosdk.fota.listeners.NAOBeaconConfListener;
import com.telmeno.naosdk.gatt.GattAction;
import com.telmeno.naosdk.gatt.GattManager;
import com.telmeno.naosdk.gatt.INAOGattListener;
import com.telmeno.naosdk.managers.NaoClientRegistry;
import com.telmeno.naosdk.managers.NaoContext;

import java.io.File;
import java.util.HashMap;

/**
 * This class handles communication between native client and java client. With it, you can launch missions and register to all callbacks.
 */
public class NAOBeaconConfigurationManager {

    /**
     * Created once in the constructor and never reassigned, so the readiness check in
     * notifyClientReady depends in practice only on beaconConfCommands.
     */
    private GattManager gattManager;
    /**
     * May be null; every posted runnable checks it before calling it.
     */
    private NAOBeaconConfListener confListener;
    private ContextWrapper context;
    /**
     * These three maps stay null until setBeaconConfClient fills them.
     */
    public HashMap<Integer, BeaconConfiguration> configs;
    public HashMap<Integer, BeaconFota> beacons;
    public HashMap<Integer, CampaignFota> missions;
    private INAOBeaconConfigSynchroClient synchroClient;
    /**
     * Null until the native side calls setBeaconConfClient; all command methods dereference it
     * directly.
     */
    private INAOBeaconConfCommands beaconConfCommands;
    private NaoClientRegistry clientRegistry;
    private NaoContext naoContext;
    private Handler handler;

    public NAOBeaconConfigurationManager(Context context, NAOSensorsListener sensorsListener, NAOBeaconConfListener confListener){
        this.context = new ContextWrapper(context);
        this.confListener = confListener;
        // Bound to the application's main looper, so every posted listener callback runs on the UI
        // thread, whichever thread the native callback arrived on.
        this.handler = new Handler(this.context.getApplicationContext().getMainLooper());
        this.gattManager = new GattManager(this.context);
        clientRegistry = new NaoClientRegistry(handler, sensorsListener, this.context);
        synchroClient = new BeaconConfSynchroClient();
        naoContext = new NaoContext(this.context);
        // Runs synchronously during construction, so creating the manager can involve file I/O on
        // the first run.
        copyAssets();
    }

    /**
     * Register to native service. When registered, callbacks will be created
     */
    public void registerClient(){
        Log.d(this.getClass().getSimpleName(), "Register to native service");
        // Registration goes through naoContext's registry with fixed "siteid"/"userid" strings.
        // The clientRegistry field is only passed as an argument, and the same synchroClient
        // instance must later be given to unregisterClient.
        naoContext.clientRegistry.registerBeaconConfSynchroClient("siteid", "userid", synchroClient, clientRegistry);
    }

    /**
     * Unregistered from native service. Callbacks will be destroyed
     */
    public void unregisterClient(){
        naoContext.clientRegistry.unregisterBeaconConfSynchroClient(synchroClient);
    }

    /**
     * Launch mission to update beacons
     * @param campaignId
     * @param startFalseWithPendingBeacons
     */
    public void startMission(int campaignId, boolean startFalseWithPendingBeacons){
        beaconConfCommands.startMission(campaignId, startFalseWithPendingBeacons);
    }

    /**
     * Stop the mission. The launch have to be run again
     */
    public void stopMission(){
        beaconConfCommands.stopMission();
    }

    /**
     * Copy assets from assets folder into the device
     */
    private void copyAssets(){
        AssetCopier assetCopier = new AssetCopier(context);
        String path = context.getExternalFilesDir(".nao").getAbsolutePath();
        // Copying happens only when <external files>/.nao/siteid/ is missing. Once that folder
        // exists from an earlier run, its contents are never refreshed.
        File destFolder = new File(context.getExternalFilesDir(".nao").getAbsolutePath()+"/siteid/");
        if(!destFolder.exists()){
            // The folder name "siteid" serves as the asset directory to copy, and the .nao path as
            // the destination.
            assetCopier.copyAssetDirectory(destFolder.getName(), path, true);
        }
    }

    /**
     * Request a mission from the native layer
     * @param campaignId
     */
    public void loadMission(int campaignId){
        // A null result leaves missions unchanged. Otherwise the entry under campaignId is added
        // or replaced. missions must already have been set by setBeaconConfClient.
        CampaignFota mission = beaconConfCommands.getMission(campaignId);
        if(mission != null){
            missions.put(campaignId, mission);
        }
    }

    /**
     * Notifies the listener once both the GATT manager and the native commands are available
     */
    private void notifyClientReady() {
        // This is called from both setGattListener and setBeaconConfClient. If commands arrive
        // first and the GATT listener second, both calls pass this check and the listener is told
        // it is ready twice.
        if(null != gattManager && null != beaconConfCommands){
            Runnable runnableReady = new Runnable() {
                @Override
                public void run() {
                    if(confListener!=null){
                        confListener.onBeaconConfClientReady();
                    }
                }
            };
            // Posting keeps the readiness callback on the main thread, in the same order as the
            // status and error callbacks.
            handler.post(runnableReady);
        }
    }

    /**
     * Definition of synchroClient. With this class, you can get all callbacks from native layer and communicate with it.
     */
    private class BeaconConfSynchroClient extends INAOBeaconConfigSynchroClient {

        @Override
        public void onActionToExecute(GattAction gattAction) {
            // Each action type maps to one GattManager call using the action's device id. Action
            // types not listed are silently ignored.
            switch (gattAction.getType()) {
                case CONNECT:
                    gattManager.connectDevice(gattAction.getDeviceId());
                    break;
                case DISCONNECT:
                    gattManager.disconnectDevice(gattAction.getDeviceId());
                    break;
                case READ:
                    gattManager.readAttribute(gattAction.getDeviceId(),gattAction.getCharacteristicUUID());
                    break;
                case WRITE:
                    gattManager.writeAttribute(gattAction.getDeviceId(),
                            gattAction.getCharacteristicUUID(), gattAction.getValue());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void setGattListener(INAOGattListener gattListener) {
            Log.d(this.getClass().getSimpleName(), "Gatt listener set from native.");
            // The listener is installed before the readiness check, so GATT callbacks are wired by
            // the time clients are told the manager is ready.
            gattManager.setNaoGattListener(gattListener);
            notifyClientReady();
        }

        @Override
        public void setBeaconConfClient(INAOBeaconConfCommands commands) {
            Log.d(this.getClass().getSimpleName(), "BeaconConfCommands set from native.");
            beaconConfCommands = commands;
            // Each call replaces all three maps with fresh results from the new commands object,
            // discarding any missions added earlier through loadMission.
            beacons = beaconConfCommands.getBeacons();
            missions = beaconConfCommands.getMissions();
            configs = beaconConfCommands.getConfigs();
            notifyClientReady();
        }

        @Override
        public void onError(final NAOERRORCODE naoerrorcode, final String s) {
            Runnable runnableError = new Runnable() {
                @Override
                public void run() {
                    if(confListener!=null){
                        confListener.onError(naoerrorcode, s);
                    }
                }
            };
            handler.post(runnableError);
        }

        @Override
        public void onBeaconStatusChanged(final int beaconId, final BeaconState beaconState) {
            Runnable runnableStatusChanged = new Runnable() {
                @Override
                public void run() {
                    if(confListener!=null){
                        confListener.onBeaconStatusChanged(beaconId, beaconState);
                    }
                }
            };
            handler.post(runnableStatusChanged);
        }

        @Override
        public void onMissionStatusChanged(final int missionId, final CampaignState campaignState) {
            Runnable runnableStatusChanged = new Runnable() {
                @Override
                public void run() {
                    if(confListener!=null){
                        confListener.onMissionStatusChanged(missionId, campaignState);
                    }
                }
            };
            handler.post(runnableStatusChanged);
        }
    }
}
