/*
 * Runs beacon configuration missions end to end. Before each test a local SiteServer serves a
 * missions file and the engine service is started. NAOBeaconConfService is then bound with an
 * observer, the client registered and the missions downloaded. Each beacon is a Robolectric
 * Bluetooth device whose GATT connection either fails or exposes writable characteristics. Tests
 * then check beacon and mission states, written bytes and the progress toast.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telmeno.NaoTestSupport;
import com.telmeno.naosdk.fota.BeaconConfMission;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.BluespotVersion;
import com.telmeno.naosdk.fota.MissionState;
import com.telmeno.naosdk.fota.service.NAOBeaconConfService;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.stubs.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J13: beacon configuration through NAOBeaconConfService, on a beacon played by Robolectric's
 * Bluetooth GATT shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconConfigurationTest extends NaoTestSupport {

    /**
     * These are the UUIDs of the two characteristics the simulated beacon exposes, and the
     * mission's attributes target them by these values.
     */
    static final String TX_POWER = "0000fff1-0000-1000-8000-00805f9b34fb";
    static final String INTERVAL = "0000fff2-0000-1000-8000-00805f9b34fb";
    /**
     * One mission, id 3 named hall, with beacon 10 (door, two attributes) and beacon 11 (desk,
     * none). Attribute values are hex text, so "0190" ends up written as the bytes 0x01 0x90.
     */
    static final String MISSIONS = "{\"missions\":[{\"id\":3,\"name\":\"hall\",\"beacons\":["
            + "{\"id\":10,\"mac\":\"AA:BB:CC:DD:EE:10\",\"babid\":1,\"label\":\"door\",\"number\":1,\"configuration\":"
            + "{\"id\":50,\"name\":\"door-conf\",\"firmwareId\":2,\"attributes\":["
            + "{\"name\":\"txPower\",\"uuid\":\"" + TX_POWER + "\",\"type\":\"INTEGER\",\"value\":\"04\"},"
            + "{\"name\":\"interval\",\"uuid\":\"" + INTERVAL + "\",\"type\":\"INTEGER\",\"value\":\"0190\"}]}},"
            + "{\"id\":11,\"mac\":\"AA:BB:CC:DD:EE:11\",\"babid\":2,\"label\":\"desk\",\"number\":2,\"configuration\":"
            + "{\"id\":51,\"name\":\"desk-conf\",\"firmwareId\":2,\"attributes\":[]}}]}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The app's observer of the service. */
    static class Observer implements NAOBeaconConfService.BeaconConfServiceListener {
        /**
         * Copy-on-write lists let waitFor read them while the service's callbacks add to them.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<BeaconConfMission> missions = new CopyOnWriteArrayList<>();

        @Override public void onMissionsFound(List<BeaconConfMission> found) { missions.addAll(found); }
        @Override public void onMissionStateChanged(int missionId, MissionState state) { events.add("mission " + missionId + " " + state); }
        @Override public void onBeaconStateChanged(int beaconIndex, BeaconState state) { events.add("beacon " + beaconIndex + " " + state); }
        @Override public void onBeaconFlashLost(int confID) { events.add("flash lost " + confID); }
        @Override public void onBeaconVersion(int confID, BluespotVersion beaconVersions) { events.add("version " + confID); }
        @Override public void onBeaconsSeen(int beaconCount) { events.add("seen " + beaconCount); }
        @Override public void onBeaconRssiChanged(int confId, int rssi) { events.add("rssi " + confId); }
    }

    SiteServer server;
    NAOBeaconConfService service;
    final Observer observer = new Observer();
    /**
     * Each GATT that got connected, in connection order; tests read the bytes last written to the
     * first one.
     */
    final List<BluetoothGatt> beaconGatts = new CopyOnWriteArrayList<>();

    @Before
    public void bindAndRegister() throws Exception {
        // BLUETOOTH_CONNECT is granted on top of the base permissions, for the GATT connections
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        enableBluetooth();
        server = new SiteServer(folder.getRoot());
        // The missions file sits at the server's root and is reached later as server.url() +
        // "missions.json".
        Files.write(server.file("missions.json").toPath(), MISSIONS.getBytes(StandardCharsets.UTF_8));
        NaoServiceManager.startService(app, AppService.class);
        // engine() blocks until the SDK's service is up, so the registration below runs against a
        // live engine.
        engine();

        Intent intent = new Intent(app, NAOBeaconConfService.class);
        // The service is created by hand and its binder registered with the shadow, so bindService
        // below connects to this instance.
        NAOBeaconConfService created = Robolectric.buildService(NAOBeaconConfService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, NAOBeaconConfService.class), created.onBind(intent));
        // The observer is added through the binder before the service field is set, and waitFor
        // below polls that field.
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((NAOBeaconConfService.BeaconConfigBinder) binder).addObserver(observer);
                service = ((NAOBeaconConfService.BeaconConfigBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        waitFor("the bound service", () -> service != null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers the client with the missions URL on the local server and a
        // LocationHandleTest.Recorder. The activity gives the client a UI, which is where the
        // progress toast shows.
        service.resgisterNativeClient(activity, "installer", "token", 7, server.url() + "missions.json", new LocationHandleTest.Recorder());
        service.downloadMissions();
        // Missions arrive through onMissionsFound, and each test starts only once they are in.
        waitFor("the missions", () -> !observer.missions.isEmpty());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The beacon: it accepts connections and has its writable configuration characteristics. */
    BluetoothDevice beacon(String address, boolean failsToConnect) {
        BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
        // The interceptor runs when a GATT connection is made to this device, deciding whether it
        // fails or succeeds.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            if (failsToConnect) {
                // A failing beacon reports a disconnection with status 133 and exposes no
                // services.
                shadowOf(device).simulateGattConnectionChange(133, BluetoothGatt.STATE_DISCONNECTED);
                return;
            }
            // This service and its two write-only characteristics are what the mission writes to.
            // addDiscoverableService makes them appear on service discovery.
            BluetoothGattService configuration = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String uuid : new String[]{TX_POWER, INTERVAL})
                configuration.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(configuration);
            // The GATT is recorded before the connection is announced, so beaconGatts already
            // holds it when the service reacts.
            beaconGatts.add(gatt);
            shadowOf(gatt).notifyConnection(address);
        });
        return device;
    }

    @Test
    public void missionWritesTheConfiguredAttributesAndCompletes() {
        // Mission 3 and its two beacons came from MISSIONS during setup.
        assertEquals(3, observer.missions.get(0).getId());
        assertEquals(2, observer.missions.get(0).getBeacons().size());
        beacon("AA:BB:CC:DD:EE:10", false);
        beacon("AA:BB:CC:DD:EE:11", false);

        service.startMission(3, false);
        waitFor("the end of the mission", () -> observer.events.contains("mission 3 COMPLETED"));
        // getBeaconState takes the mission id, then the beacon id: 3 and 10 here.
        assertEquals(BeaconState.PROCESSED, service.getBeaconState(3, 10));
        assertEquals(MissionState.COMPLETED, service.getMissionState(3));
        // The first connected beacon's txPower "04" is written before its interval "0190", so the
        // latest bytes are the interval, {0x01, 0x90}.
        assertArrayEquals(new byte[]{0x01, (byte) 0x90}, shadowOf(beaconGatts.get(0)).getLatestWrittenBytes());
        // Progress shows through the client's UI helper.
        waitFor("the progress toast", () -> "hall: 2/2 beacons".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void gattErrorLeavesTheBeaconErrored() {
        // The door beacon fails to connect while the desk beacon works, so one mission holds both
        // outcomes.
        beacon("AA:BB:CC:DD:EE:10", true);
        beacon("AA:BB:CC:DD:EE:11", false);
        service.startMission(3, false);
        // An errored beacon does not keep the mission from completing.
        waitFor("the end of the mission", () -> observer.events.contains("mission 3 COMPLETED"));
        assertEquals(BeaconState.ERRORED, service.getBeaconState(3, 10));
        assertEquals(BeaconState.PROCESSED, service.getBeaconState(3, 11));
    }

    @Test
    public void configurationFromBeaconIsTheOneOfTheAskedBeacon() {
        // Configurations are looked up by mission id and beacon id. This needs only the downloaded
        // missions, with no beacon connected.
        BeaconConfiguration door = service.getConfigurationFromBeacon(3, 10);
        assertEquals("door-conf", door.getName());
        assertEquals(2, door.getAttributeSet().size());
        assertEquals("desk-conf", service.getConfigurationFromBeacon(3, 11).getName());
    }
}
