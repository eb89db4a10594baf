/*
 * Android Service that owns one configuration manager and spreads its events to in-process
 * observers registered through the binder. onCreate builds the manager with the service itself as
 * both sensors listener and configuration listener. Every status, readiness, sensor and error
 * callback is then relayed to each BeaconConfServiceListener in the list. Mission commands are
 * posted to a main-looper Handler and return before they run. loadConfigurationsByMission collects
 * the distinct configurations used by a mission's beacons into a list that persists across calls.
 */
package com.telmeno.naosdk.fota.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.CampaignFota;
import com.telmeno.naosdk.fota.CampaignState;
import com.telmeno.naosdk.fota.listeners.NAOBeaconConfListener;

import java.util.ArrayList;
import java.util.List;

public class NAOBeaconConfigurationService extends Service implements NAOSensorsListener, NAOBeaconConfListener {

    private final IBinder mBinder = new BeaconConfigBinder();
    public NAOBeaconConfigurationManager manager;
    private Handler handler;
    /**
     * Plain list: adding the same observer twice means it receives each event twice.
     * removerObserver removes only the first matching entry.
     */
    private ArrayList<BeaconConfServiceListener> listeners = new ArrayList<BeaconConfServiceListener>();
    /**
     * Only ever appended to in the code shown, so calls for several missions accumulate their
     * configurations here.
     */
    private List<BeaconConfiguration> currentMissionConfigs = new ArrayList<>();

    public interface BeaconConfServiceListener{
        void onConfigsMissionLoaded();
        void onBeaconChanged(int beaconId, BeaconState beaconState);
        void onMissionStateChanged(int campaignId, CampaignState campaignState);
        void onServiceReady();
        void onSensorMessage(String message);
    }

    public List<BeaconConfiguration> getCurrentMissionConfigs(){
        return currentMissionConfigs;
    }

    public CampaignFota getMissionById(int id){
        // Returns null for an unknown id. manager.missions must already be filled, or this throws.
        return manager.missions.get(id);
    }

    public List<CampaignFota> getAssignedMissions(){
        // Returns a new list, so callers may modify it without touching the manager's map.
        return new ArrayList<CampaignFota>(manager.missions.values());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new NAOBeaconConfigurationManager(getApplicationContext(), this, this);
        handler = new Handler(getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it. Clients must bind again and
        // call registerClientToNative.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if(null != manager){
            manager.unregisterClient();
            Log.alwaysWarn(this.getClass().getSimpleName(), "Service stopped");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class BeaconConfigBinder extends Binder {

        public NAOBeaconConfigurationService getService() {
            return NAOBeaconConfigurationService.this;
        }

        public void addObserver(BeaconConfServiceListener serviceListener){
            listeners.add(serviceListener);
        }

        public void removerObserver(BeaconConfServiceListener serviceListener){
            listeners.remove(serviceListener);
        }
    }

    public void registerClientToNative(){
        manager.registerClient();
    }

    /**
     * Launch the mission on the main thread
     *
     * @param startFalseWithPendingBeacons
     */
    public void startMission(final int campaignId, final boolean startFalseWithPendingBeacons){
        Runnable runnableLaunchMission = new Runnable() {
            @Override
            public void run() {
                manager.startMission(campaignId, startFalseWithPendingBeacons);
            }
        };
        // Only queues the work: the mission has not started when this method returns.
        handler.post(runnableLaunchMission);
    }

    /**
     * Stop the launched mission on the main thread
     */
    public void stopMission(){
        Runnable runnableStopMission = new Runnable() {
            @Override
            public void run() {
                manager.stopMission();
            }
        };
        handler.post(runnableStopMission);
    }

    /**
     * Load a mission from the native library on the main thread
     */
    public void loadMission(final int campaignId){
        Runnable runnableLoadMission = new Runnable() {
            @Override
            public void run() {
                manager.loadMission(campaignId);
            }
        };
        handler.post(runnableLoadMission);
    }

    public void loadConfigurationsByMission(int campaignId){

        // Resolved immediately on the calling thread, before posting. An unknown campaignId throws
        // here, because the mission is dereferenced directly.
        final ArrayList<Integer> beaconIds = getMissionById(campaignId).getBeaconToProcess();

        Runnable runnableLoadMissionConfigs = new Runnable() {
            @Override
            public void run() {
                // Deduplicates by configuration id. For example, if beacons 1 and 2 both use
                // configuration 7, the first adds it and the second finds it through
                // containsConfig and skips it.
                for(Integer beaconId : beaconIds){
                    Integer confId = manager.beacons.get(beaconId).getConfId();
                    if(!containsConfig(confId)){
                        currentMissionConfigs.add(manager.configs.get(confId));
                    }
                }
                // Observers are told only after the whole loop has finished on the main thread, so
                // they see the complete list.
                notifyConfigsLoaded();
            }
        };

        handler.post(runnableLoadMissionConfigs);
    }

    private boolean containsConfig(Integer confId){
        for(BeaconConfiguration beaconConfiguration : currentMissionConfigs){
            // Compares with intValue, not Integer references, so equal ids above the Integer cache
            // range still match.
            if(beaconConfiguration.getId() == confId.intValue()){
                return true;
            }
        }
        return false;
    }

    private void notifyConfigsLoaded(){
        for(BeaconConfServiceListener serviceListener : listeners){
            serviceListener.onConfigsMissionLoaded();
        }
    }

    @Override
    public void onBeaconConfClientReady() {
        for(BeaconConfServiceListener serviceListener : listeners){
            serviceListener.onServiceReady();
        }
    }

    @Override
    public void onBeaconStatusChanged(int beaconId, BeaconState beaconState) {
        for(BeaconConfServiceListener serviceListener : listeners){
            serviceListener.onBeaconChanged(beaconId, beaconState);
        }
    }

    @Override
    public void onMissionStatusChanged(int campaignId, CampaignState campaignState) {
        for(BeaconConfServiceListener serviceListener : listeners){
            serviceListener.onMissionStateChanged(campaignId, campaignState);
        }
    }

    @Override
    public void requiresCompassCalibration() {
        for(BeaconConfServiceListener serviceListener : listeners){
            serviceListener.onSensorMessage("Please calibrate compass ");
        }
    }

    @Override
    public void requiresWifiOn() {
        for(BeaconConfServiceListener serviceListener : listeners){
            serviceListener.onSensorMessage("Please turn on Wifi");
        }
    }

    @Override
    public void requiresBLEOn() {
        for(BeaconConfServiceListener serviceListener : listeners){
            serviceListener.onSensorMessage("Please turn on Bluetooth");
        }
    }

    @Override
    public void requiresLocationOn() {
        for(BeaconConfServiceListener serviceListener : listeners){
            serviceListener.onSensorMessage("Please turn on Location");
        }
    }

    @Override
    public void onError(NAOERRORCODE naoerrorcode, String s) {
        // Only the message text reaches observers; the error code is dropped.
        for(BeaconConfServiceListener serviceListener : listeners){
            serviceListener.onSensorMessage(s);
        }
    }
}
