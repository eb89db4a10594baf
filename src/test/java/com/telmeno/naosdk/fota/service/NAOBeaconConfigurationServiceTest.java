/*
 * Checks NAOBeaconConfigurationService through its binder, as an app uses it, by comparing the
 * ordered list of events a recording observer hears. Each test starts from a freshly created
 * service with the observer attached. register links the service to the native core, sets the
 * Bluetooth adapter and drains the main looper, and tests idle again wherever posted callbacks
 * must land before asserting. Site data lives in files under the service's external .nao folder,
 * and the ShadowBeacon stub answers for the beacons.
 */
package com.telmeno.naosdk.fota.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.CampaignFota;
import com.telmeno.naosdk.fota.CampaignState;
import com.telmeno.naosdk.fota.service.NAOBeaconConfigurationService.BeaconConfServiceListener;
import com.telmeno.naosdk.fota.service.NAOBeaconConfigurationService.BeaconConfigBinder;
import com.telmeno.stubs.ShadowBeacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.telmeno.naosdk.fota.INAOBeaconConfCommands.getAttrValue;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NAOBeaconConfigurationServiceTest {

    private static final String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    private static final String TX_POWER = "00002a07-0000-1000-8000-00805f9b34fb";

    /**
     * Events are kept as strings in arrival order, so a whole sequence is checked with one
     * assertEquals.
     */
    private final Recorder observer = new Recorder();
    private ServiceController<NAOBeaconConfigurationService> controller;
    private BeaconConfigBinder binder;
    private NAOBeaconConfigurationService service;

    private static class Recorder implements BeaconConfServiceListener {
        final List<String> heard = new ArrayList<>();
        public void onConfigsMissionLoaded() { heard.add("configs loaded"); }
        public void onBeaconChanged(int beaconId, BeaconState state) { heard.add("beacon " + beaconId + " " + state); }
        public void onMissionStateChanged(int missionId, CampaignState state) { heard.add("mission " + missionId + " " + state); }
        public void onServiceReady() { heard.add("ready"); }
        public void onSensorMessage(String message) { heard.add(message); }
    }

    @Before
    public void bind() {
        // create() runs onCreate, which the first test shows leaves the site folder copied to
        // disk.
        controller = Robolectric.buildService(NAOBeaconConfigurationService.class).create();
        binder = (BeaconConfigBinder) controller.get().onBind(new Intent());
        binder.addObserver(observer);
        service = binder.getService();
    }

    private void register(boolean bluetoothOn) {
        service.registerClientToNative();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        idle();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * This is the same .nao folder that NaoContext gives the native core as its root path.
     */
    private Path siteFile(String name) {
        return service.getExternalFilesDir(".nao").toPath().resolve("siteid/" + name);
    }

    @Test
    public void siteFolderIsCopiedOnFirstCreationAndLeftAsItIsLater() throws Exception {
        // "1 1 2" is mission 1 with beacons 1 and 2, and "2 3" is mission 2 with beacon 3. After
        // the file is rewritten to "1 2" and the service is created again, mission 1 keeps only
        // beacon 2, so the copy did not overwrite the edit.
        assertEquals("1 1 2\n2 3\n", Files.readString(siteFile("missions.txt")));
        Files.writeString(siteFile("missions.txt"), "1 2\n");
        bind();
        register(false);
        assertEquals(asList(2), service.getMissionById(1).getBeaconToProcess());
    }

    @Test
    public void anUnreadableSiteIsToldToObservers() throws Exception {
        // Without beacons.txt, the observer hears only the error text naming the site folder and
        // never hears "ready".
        Files.delete(siteFile("beacons.txt"));
        register(false);
        assertEquals(asList("Cannot read the site's data in " + siteFile("")), observer.heard);
    }

    @Test
    public void registrationMakesObserversHearReadyAndFillsMissionsFromTheSite() {
        Recorder removed = new Recorder();
        binder.addObserver(removed);
        // An observer removed before registration hears nothing.
        binder.removerObserver(removed);
        register(false);
        assertEquals(asList("ready"), observer.heard);
        assertEquals(asList(), removed.heard);
        assertEquals(asList(1, 2), service.getAssignedMissions().stream().map(CampaignFota::getId).collect(toList()));
        assertEquals(asList(1, 2), service.getMissionById(1).getBeaconToProcess());
    }

    @Test
    public void configurationsOfMissionsComeOnceEachWhenBeaconsShareOne() {
        register(false);
        service.loadMission(1);
        service.loadConfigurationsByMission(1);
        // Loading mission 2's configurations as well still lists ids 1 and 2 once each, and each
        // load call is heard as one "configs loaded".
        service.loadConfigurationsByMission(2);
        idle();
        assertEquals(asList(1, 2), service.getCurrentMissionConfigs().stream().map(BeaconConfiguration::getId).collect(toList()));
        assertEquals(asList("ready", "configs loaded", "configs loaded"), observer.heard);
    }

    @Test
    public void attributeValuesAreReadable() {
        assertEquals("Beacon-Hall", getAttrValue(DEVICE_NAME, "Beacon-Hall".getBytes()));
        assertEquals("-8 dBm", getAttrValue(TX_POWER, new byte[]{-8}));
        // Other characteristics show as uppercase hex, two digits per byte in order: {1, 0xF4}
        // gives "0x01F4".
        assertEquals("0x01F4", getAttrValue("0000fff1-0000-1000-8000-00805f9b34fb", new byte[]{1, (byte) 0xF4}));
    }

    /** Configuration 2 is given a characteristic that the beacons lack. */
    @Test
    public void missionFinishesWithItsBeaconsUpdatedOrFailed() throws Exception {
        // The stub builds beacon characteristics from the configs.txt asset, which this append
        // leaves alone, so writing fff9 fails and beacon 3 ends FAILED.
        Files.writeString(siteFile("configs.txt"), "2 0000fff9-0000-1000-8000-00805f9b34fb 01\n", StandardOpenOption.APPEND);
        register(true);
        service.startMission(1, false);
        idle();
        service.startMission(2, false);
        idle();
        // Beacons run one after another in mission order, and a failed beacon still lets its
        // mission end FINISHED.
        assertEquals(asList("ready", "mission 1 RUNNING", "beacon 1 IN_PROGRESS", "beacon 1 UPDATED", "beacon 2 IN_PROGRESS",
                "beacon 2 UPDATED", "mission 1 FINISHED", "mission 2 RUNNING", "beacon 3 IN_PROGRESS", "beacon 3 FAILED",
                "mission 2 FINISHED"), observer.heard);
        // heldValue reads the stub's stored value, showing that mission 1's writes reached that
        // address.
        assertArrayEquals("Beacon-Lobby".getBytes(), ShadowBeacon.heldValue("C0:FF:EE:00:00:02", DEVICE_NAME));
        assertArrayEquals(new byte[]{-8}, ShadowBeacon.heldValue("C0:FF:EE:00:00:02", TX_POWER));
    }

    @Test
    public void stopMissionReportsStopped() {
        register(true);
        service.startMission(1, false);
        // Stopping before idle() leaves the stub's connection answer queued, so beacon 1 never
        // leaves IN_PROGRESS.
        service.stopMission();
        idle();
        assertEquals(asList("ready", "mission 1 RUNNING", "beacon 1 IN_PROGRESS", "mission 1 STOPPED"), observer.heard);
    }

    @Test
    public void bluetoothOffGivesTheSensorMessageAndNoMissionState() {
        register(false);
        service.startMission(1, false);
        idle();
        // The sensor message text is heard, and the mission is never reported as running.
        assertEquals(asList("ready", "Please turn on Bluetooth"), observer.heard);
    }

    @Test
    public void afterDestroyTheNativeCoreNoLongerReachesObservers() {
        register(true);
        service.startMission(1, false);
        // Destroying before idle() leaves the stub's queued answers to run after the service is
        // gone, and none of them reaches the observer.
        controller.destroy();
        idle();
        assertEquals(asList("ready"), observer.heard);
    }
}
