/*
 * STAND-IN for the native engine's beacon-configuration service (part of the "naojni" library,
 * not to be had here). EngineStandIn hands it, with its GATT listener, to a registered
 * INAOBeaconConfClient. Missions come as plain JSON from the client's cloud URL through
 * IHttpHelper.getText:
 * {"missions":[{"id":1,"name":"..","beacons":[{"id":10,"mac":"AA:BB:..","babid":1,"label":"..",
 * "number":1,"configuration":{"id":5,"name":"..","firmwareId":2,"attributes":[{"name":"..",
 * "uuid":"<characteristic uuid>","type":"INTEGER","value":"<hex>"}]}}]}]}
 * A mission walks its beacons through the GattInterface: connect, discover services, write each
 * attribute, disconnect, reporting beacon and mission states from the GATT answers.
 */
package com.telmeno.stubs;

import com.telmeno.naosdk.api.IHttpHelper;
import com.telmeno.naosdk.api.INAOBeaconConfClient;
import com.telmeno.naosdk.fota.AttributeType;
import com.telmeno.naosdk.fota.BLESettings;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.BeaconAttribute;
import com.telmeno.naosdk.fota.BeaconConfMission;
import com.telmeno.naosdk.fota.BeaconConfiguration;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.IBeaconConfListener;
import com.telmeno.naosdk.fota.IBeaconConfService;
import com.telmeno.naosdk.fota.MissionState;
import com.telmeno.naosdk.gatt.GattInterface;
import com.telmeno.naosdk.gatt.INAOGattListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BeaconConfStandIn extends IBeaconConfService {

    static final long GATT_TIMEOUT_MS = 10000;

    final INAOBeaconConfClient client;
    final IHttpHelper httpHelper;
    /** GATT answers, as "event address [detail]", in the order they come. */
    final LinkedBlockingQueue<String> gattEvents = new LinkedBlockingQueue<>();
    final INAOGattListener gattListener = new INAOGattListener() {
        @Override
        public void onConnected(String address) {
            gattEvents.add("connected " + address);
        }

        @Override
        public void onDisconnected(String address) {
            gattEvents.add("disconnected " + address);
        }

        @Override
        public void onServicesDiscovered(String address, HashSet<String> serviceUUIDs) {
            gattEvents.add("discovered " + address);
        }

        @Override
        public void onReadAttribute(String address, String charUUID, byte[] value) {
            gattEvents.add("read " + address + " " + charUUID);
        }

        @Override
        public void onWriteAttribute(String address, String charUUID) {
            gattEvents.add("written " + address + " " + charUUID.toUpperCase());
        }

        @Override
        public void onGattError(String address, int gattErrorCode) {
            gattEvents.add("error " + address + " " + gattErrorCode);
        }
    };

    final ArrayList<BeaconConfMission> missions = new ArrayList<>();
    final Map<String, BeaconConfiguration> configurations = new HashMap<>();
    final Map<Integer, MissionState> missionStates = new HashMap<>();
    final Map<String, BeaconState> beaconStates = new HashMap<>();
    GattInterface gatt;
    IBeaconConfListener listener;
    BLESettings bleSettings;
    String cloudToken;
    int siteId;
    volatile boolean stopped;

    BeaconConfStandIn(INAOBeaconConfClient client, IHttpHelper httpHelper) {
        this.client = client;
        this.httpHelper = httpHelper;
    }

    private static String key(int missionId, int beaconId) {
        return missionId + "/" + beaconId;
    }

    @Override
    public void setCloudToken(String bearer) {
        cloudToken = bearer;
    }

    @Override
    public void setSiteID(int siteId) {
        this.siteId = siteId;
    }

    @Override
    public void setGattInterface(GattInterface gattInterface) {
        gatt = gattInterface;
    }

    @Override
    public void setBeaconConfListener(IBeaconConfListener listener) {
        this.listener = listener;
    }

    @Override
    public void downloadMissions() {
        String text = httpHelper.getText(client.getCloudURL());
        ArrayList<BeaconConfMission> found = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(text == null ? "{}" : text).optJSONArray("missions");
            for (int m = 0; array != null && m < array.length(); m++) {
                JSONObject mission = array.getJSONObject(m);
                ArrayList<Beacon> beacons = new ArrayList<>();
                JSONArray beaconArray = mission.optJSONArray("beacons");
                for (int b = 0; beaconArray != null && b < beaconArray.length(); b++) {
                    JSONObject beacon = beaconArray.getJSONObject(b);
                    beacons.add(new Beacon(beacon.getInt("id"), beacon.getString("mac"), beacon.optLong("babid"),
                            beacon.optString("label"), beacon.optInt("number")));
                    configurations.put(key(mission.getInt("id"), beacon.getInt("id")), configuration(beacon.optJSONObject("configuration")));
                }
                found.add(new BeaconConfMission(mission.getInt("id"), mission.optString("name"), beacons));
                missionStates.put(mission.getInt("id"), MissionState.NON_EXECUTED);
            }
        } catch (JSONException e) {
            client.onError(com.telmeno.naosdk.api.external.NAOERRORCODE.GENERIC_ERROR, "bad missions: " + e.getMessage());
            return;
        }
        synchronized (missions) {
            missions.clear();
            missions.addAll(found);
        }
        listener.onMissionsFound(found);
    }

    private static BeaconConfiguration configuration(JSONObject json) throws JSONException {
        if (json == null)
            return null;
        ArrayList<BeaconAttribute> attributes = new ArrayList<>();
        JSONArray array = json.optJSONArray("attributes");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject attribute = array.getJSONObject(i);
            String hex = attribute.optString("value");
            byte[] value = new byte[hex.length() / 2];
            for (int v = 0; v < value.length; v++)
                value[v] = (byte) Integer.parseInt(hex.substring(2 * v, 2 * v + 2), 16);
            attributes.add(new BeaconAttribute(attribute.getString("name"), attribute.getString("uuid"),
                    AttributeType.valueOf(attribute.optString("type", "BYTES")), value));
        }
        return new BeaconConfiguration(json.getInt("id"), json.optString("name"), json.optInt("firmwareId"), attributes);
    }

    private BeaconConfMission mission(int missionId) {
        synchronized (missions) {
            for (BeaconConfMission mission : missions)
                if (mission.getId() == missionId)
                    return mission;
        }
        return null;
    }

    @Override
    public void startMission(int missionId, boolean restart) {
        BeaconConfMission mission = mission(missionId);
        if (mission == null) {
            client.onError(com.telmeno.naosdk.api.external.NAOERRORCODE.GENERIC_ERROR, "unknown mission " + missionId);
            return;
        }
        stopped = false;
        setMissionState(missionId, MissionState.IN_PROGRESS);
        int done = 0;
        for (Beacon beacon : mission.getBeacons()) {
            if (stopped)
                break;
            configure(missionId, beacon, configurations.get(key(missionId, beacon.getId())));
            done++;
            client.getUIHelper().showToast(mission.getName() + ": " + done + "/" + mission.getBeacons().size() + " beacons");
        }
        setMissionState(missionId, stopped ? MissionState.STOPPED : MissionState.COMPLETED);
    }

    private void setMissionState(int missionId, MissionState state) {
        missionStates.put(missionId, state);
        listener.onMissionStateChanged(missionId, state);
    }

    private void setBeaconState(int missionId, Beacon beacon, BeaconState state) {
        beaconStates.put(key(missionId, beacon.getId()), state);
        listener.onBeaconStateChanged(beacon.getId(), state);
    }

    /** The next GATT answer about the address that starts with what is expected, or the error. */
    private String await(String address, String expected) {
        try {
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(GATT_TIMEOUT_MS);
            while (System.nanoTime() < end) {
                String event = gattEvents.poll(50, TimeUnit.MILLISECONDS);
                if (event == null)
                    continue;
                if (event.startsWith("error " + address) || event.startsWith(expected + " " + address))
                    return event;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "error " + address + " timeout";
    }

    /** Connect, discover services, write each attribute, disconnect. */
    private void configure(int missionId, Beacon beacon, BeaconConfiguration configuration) {
        String address = beacon.getMacAddress();
        gattEvents.clear();
        setBeaconState(missionId, beacon, BeaconState.CONNECTING);
        if (!gatt.connect(address, true) || await(address, "connected").startsWith("error")) {
            fail(missionId, beacon);
            return;
        }
        setBeaconState(missionId, beacon, BeaconState.CONNECTED);
        if (!gatt.discoverServices(address) || await(address, "discovered").startsWith("error")) {
            fail(missionId, beacon);
            return;
        }
        setBeaconState(missionId, beacon, BeaconState.SERVICES_DISCOVERED);
        setBeaconState(missionId, beacon, BeaconState.PROCESSING);
        for (BeaconAttribute attribute : configuration == null ? new ArrayList<BeaconAttribute>() : configuration.getAttributeSet()) {
            if (!gatt.write(address, "", attribute.getUuid(), attribute.getValue())
                    || await(address, "written").startsWith("error")) {
                fail(missionId, beacon);
                return;
            }
        }
        gatt.disconnect(address);
        await(address, "disconnected");
        setBeaconState(missionId, beacon, BeaconState.PROCESSED);
    }

    private void fail(int missionId, Beacon beacon) {
        setBeaconState(missionId, beacon, BeaconState.ERRORED);
        gatt.disconnect(beacon.getMacAddress());
    }

    @Override
    public void stopMission() {
        stopped = true;
    }

    @Override
    public void sendMissionsReports() {
    }

    @Override
    public ArrayList<Beacon> getBeaconsFromMission(int missionId) {
        BeaconConfMission mission = mission(missionId);
        return mission == null ? new ArrayList<Beacon>() : mission.getBeacons();
    }

    @Override
    public BeaconConfiguration getBeaconConfToSynchronize(int missionId, int beaconId) {
        return configurations.get(key(missionId, beaconId));
    }

    @Override
    public MissionState getMissionState(int missionId) {
        MissionState state = missionStates.get(missionId);
        return state == null ? MissionState.NON_EXECUTED : state;
    }

    @Override
    public BeaconState getBeaconState(int missionId, int beaconId) {
        BeaconState state = beaconStates.get(key(missionId, beaconId));
        return state == null ? BeaconState.NO_STATE : state;
    }

    @Override
    public void setBLESettings(BLESettings settings) {
        bleSettings = settings;
    }

    @Override
    public BLESettings getBLESettings() {
        return bleSettings;
    }

    /** Writes the configuration to the beacon outside any mission (mission id 0). */
    @Override
    public void synchronizeBeaconWithConf(Beacon beacon, BeaconConfiguration configuration, BLESettings settings) {
        if (settings != null)
            bleSettings = settings;
        configure(0, beacon, configuration);
    }

    @Override
    public void synchronizeEncryptBeaconWithConf(Beacon beacon, BLESettings settings) {
        synchronizeBeaconWithConf(beacon, configurations.get(key(0, beacon.getId())), settings);
    }
}
