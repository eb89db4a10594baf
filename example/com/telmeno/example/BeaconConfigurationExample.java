/*
 * Runs the beacon configuration service the way an app would and prints what its observer hears.
 * It builds and binds the service under Robolectric and registers it with the native core. It then
 * lists the site's missions and mission 1's configurations, runs mission 1 with Bluetooth off and
 * then on, and stops mission 2 early. Posted main-looper tasks run at each idle() call, so events
 * print after the step that queued them.
 */
package com.telmeno.example;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.CampaignFota;
import com.telmeno.naosdk.fota.CampaignState;
import com.telmeno.naosdk.fota.service.NAOBeaconConfigurationService;
import com.telmeno.naosdk.fota.service.NAOBeaconConfigurationService.BeaconConfServiceListener;
import com.telmeno.naosdk.fota.service.NAOBeaconConfigurationService.BeaconConfigBinder;
import com.telmeno.stubs.ShadowBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static android.os.Looper.getMainLooper;
import static com.telmeno.naosdk.fota.INAOBeaconConfCommands.getAttrValue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An app that binds the service and uses it, with Robolectric as host: mvn -q test -Dtest=BeaconConfigurationExample
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconConfigurationExample {

    /**
     * Standard Bluetooth UUIDs of the Device Name (0x2A00) and Tx Power Level (0x2A07)
     * characteristics, which getAttrValue turns into text.
     */
    private static final String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    private static final String TX_POWER = "00002a07-0000-1000-8000-00805f9b34fb";

    private static void say(Object line) {
        System.out.println(line);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void run() {
        ServiceController<NAOBeaconConfigurationService> controller =
                Robolectric.buildService(NAOBeaconConfigurationService.class).create();
        // onBind is called on the created service directly instead of through bindService, and the
        // cast expects the returned binder to be a BeaconConfigBinder.
        BeaconConfigBinder binder = (BeaconConfigBinder) controller.get().onBind(new Intent());
        NAOBeaconConfigurationService service = binder.getService();
        binder.addObserver(new BeaconConfServiceListener() {
            public void onConfigsMissionLoaded() { say("onConfigsMissionLoaded"); }
            public void onBeaconChanged(int beaconId, BeaconState state) { say("onBeaconChanged " + beaconId + " " + state); }
            public void onMissionStateChanged(int missionId, CampaignState state) { say("onMissionStateChanged " + missionId + " " + state); }
            public void onServiceReady() { say("onServiceReady"); }
            public void onSensorMessage(String message) { say("onSensorMessage " + message); }
        });

        service.registerClientToNative();
        idle();
        for (CampaignFota mission : service.getAssignedMissions()) {
            say("mission " + mission.getId() + ", beacons " + mission.getBeaconToProcess());
        }
        // The site's missions.txt line "2 3" gives mission 2 one beacon, so this prints [3].
        say("getMissionById(2): beacons " + service.getMissionById(2).getBeaconToProcess());
        service.loadMission(1);
        service.loadConfigurationsByMission(1);
        idle();
        for (BeaconConfiguration configuration : service.getCurrentMissionConfigs()) {
            say("configuration of mission 1: " + configuration.getId());
        }
        // Device Name bytes print as text and the Tx Power byte -8 as "-8 dBm", as the tests
        // expect.
        say("Device Name: " + getAttrValue(DEVICE_NAME, "Beacon-Lobby".getBytes()));
        say("Tx Power Level: " + getAttrValue(TX_POWER, new byte[]{-8}));

        say("-- mission 1, Bluetooth off");
        // With the adapter disabled, the tests expect a "Please turn on Bluetooth" sensor message
        // and no mission state.
        service.startMission(1, false);
        idle();
        say("-- mission 1, Bluetooth on");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The same mission again, now expected to run beacons 1 and 2 to UPDATED and finish.
        service.startMission(1, false);
        idle();
        for (String address : new String[]{"C0:FF:EE:00:00:01", "C0:FF:EE:00:00:02"}) {
            // heldValue reads the stub's stored characteristic directly, not over GATT, so it
            // shows what mission 1 wrote.
            say("beacon " + address + " holds " + getAttrValue(DEVICE_NAME, ShadowBeacon.heldValue(address, DEVICE_NAME))
                    + ", " + getAttrValue(TX_POWER, ShadowBeacon.heldValue(address, TX_POWER)));
        }
        say("-- mission 2, stopped before its beacon answers");
        service.startMission(2, false);
        // Stopping before idle() leaves the stub's connection answer queued, so the observer hears
        // the mission stopped while its beacon is still in progress.
        service.stopMission();
        idle();
        // Once destroyed, the native core no longer reaches the observer.
        controller.destroy();
    }
}
