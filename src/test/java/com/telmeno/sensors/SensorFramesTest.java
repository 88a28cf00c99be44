/*
 * Creates each kind of sensor through SensorProxyManager and drives the matching shadowed Android
 * service: location, Wi-Fi scans and connection, BLE scans, motion sensors and telephony cells.
 * Each test then decodes the first frame the observer kept, using DataInputStream (big-endian),
 * and checks the values the device was given. startUntilRunning retries start until the sensor
 * reports running. Other tests check that the Wi-Fi receiver is released on stop, that BLE and
 * magnetometer starts fail without the hardware, and that two resets leave one polling loop. The
 * factory is rebuilt before each test and stops its sensors after it.
 */
package com.telmeno.sensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import com.telmeno.NaoTestSupport;
import com.telmeno.models.WifiScanResults;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.managers.SensorProxyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J14: each sensor, created through the engine's sensor factory, sends its frames to the
 * engine's observer; the frames decode to what the device measured.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorFramesTest extends NaoTestSupport {

    /** The engine's side: every frame it receives. */
    static class Frames extends ISensorObserver {
        /**
         * Thread-safe list because frames come from the sensors' threads while the test thread
         * reads them.
         */
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        final TSENSORTYPE type;

        Frames(TSENSORTYPE type) {
            this.type = type;
        }

        @Override
        public void notifyOfNewData(TSENSORTYPE sensorType, byte[] data) {
            // Frames of other types are dropped. This lets the MEMS observer also serve the
            // MEMS_MAGNETO sensor and still hold only MEMS frames.
            if (sensorType == type)
                frames.add(data);
        }

        DataInputStream first() {
            // Reads the first frame only; it throws if none has arrived, so callers wait for a
            // frame first.
            return new DataInputStream(new ByteArrayInputStream(frames.get(0)));
        }
    }

    SensorProxyManager factory;

    @Before
    public void createFactory() {
        // The factory gets a ContextWrapper around the test application.
        factory = new SensorProxyManager(new ContextWrapper(app));
    }

    @After
    public void stopSensors() {
        // Stops every sensor the factory made, so no sensor thread or receiver outlives its test.
        factory.stopSensors();
    }

    /** Starts the sensor (its thread may still be coming up) until it runs. */
    static void startUntilRunning(ISensorProxy sensor) {
        // start() is called again on each poll while the sensor is not running, since an earlier
        // call may have found its thread not yet up.
        waitFor("the sensor to run", () -> {
            if (!sensor.isRunning())
                sensor.start();
            return sensor.isRunning();
        });
    }

    @Test
    public void locosFrameCarriesTheOsFix() throws IOException {
        Frames observer = new Frames(TSENSORTYPE.LOCOS);
        ISensorProxy sensor = factory.create(TSENSORTYPE.LOCOS, observer);
        startUntilRunning(sensor);
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522));
        waitFor("a LOCOS frame", () -> !observer.frames.isEmpty());

        DataInputStream in = observer.first();
        // A leading long is skipped unchecked.
        in.readLong();
        // The provider name is prefixed by its length as a short.
        byte[] provider = new byte[in.readShort()];
        in.readFully(provider);
        assertEquals("gps", new String(provider));
        // Latitude is an int scaled by 10^6: 48.8566 × 1,000,000 = 48,856,600, and longitude
        // 2.3522 gives 2,352,200.
        assertEquals(48856600, in.readInt());
        assertEquals(2352200, in.readInt());
    }

    /** An access point of the network "office", as a scan lists it. */
    static android.net.wifi.ScanResult office(String bssid, int frequency, int rssi) {
        // The SSID is given in quotes, as scans report it; the frame carries it unquoted.
        return new WifiScanResultBuilder().setBssid(bssid).setSsid("\"office\"").setFrequency(frequency).setRssi(rssi)
                .setCapabilities("[WPA2-PSK-CCMP]").build();
    }

    /** The device connects to the access point 00:11:22:33:44:55 of the network "office". */
    void connectToOffice(int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setSSID("office");
        shadowOf(info).setRssi(rssi);
        // The shadow Wi-Fi manager reports this as its connection info.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void wifiFrameListsTheScannedAccessPoints() throws IOException {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(office("00:11:22:33:44:55", 5745, -48)));
        Frames observer = new Frames(TSENSORTYPE.WIFI);
        ISensorProxy sensor = factory.create(TSENSORTYPE.WIFI, observer);
        startUntilRunning(sensor);

        waitFor("a WIFI frame", () -> {
            // Each poll moves the device clock on 2 s before broadcasting new results, until a
            // frame arrives.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return !observer.frames.isEmpty();
        });
        DataInputStream in = observer.first();
        in.readLong();
        // The frame's access point count, here 1.
        assertEquals(1, in.readInt());
        // The BSSID is 12 ASCII hex characters with the colons removed.
        byte[] bssid = new byte[12];
        in.readFully(bssid);
        assertEquals("001122334455", new String(bssid));
        byte[] ssid = new byte[in.readShort()];
        in.readFully(ssid);
        assertEquals("office", new String(ssid));
        // The frequency is carried as a channel: (5745 − 5000) / 5 = 149.
        assertEquals(149, in.readUnsignedByte());
        // RSSI -48 is stored as positive 48.
        assertEquals(48, in.readShort());
        assertEquals(1, in.readByte());

        // The Wi-Fi sensor keeps one scan receiver per process: stopping it releases it.
        sensor.stop();
        waitFor("the Wi-Fi receiver to go", () -> shadowOf(app).getReceiversForIntent(
                new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }

    @Test
    public void wifiScanResultsCrossAParcelWholeAndCarryNoFileDescriptor() {
        WifiScanResults results = new WifiScanResults();
        results.addScanResults(Collections.singletonList(office("00:11:22:33:44:55", 2437, -48)), 1000, 2000);
        // The extra must not need a file descriptor to cross an Intent.
        assertFalse(new Intent().putExtra("scan", results).hasFileDescriptors());
        Parcel parcel = Parcel.obtain();
        results.writeToParcel(parcel, 0);
        // The position is rewound so that reading starts at the data just written.
        parcel.setDataPosition(0);
        // The round trip through the parcel must keep every byte of toBytes().
        assertArrayEquals(results.toBytes(), WifiScanResults.CREATOR.createFromParcel(parcel).toBytes());
        parcel.recycle();
    }

    @Test
    public void wifiScansGoOnAfterRoamingToAStrongerAccessPoint() {
        // Connected to ...:55 at -80 while the scan lists ...:66 on the same network at -50, a
        // stronger access point.
        connectToOffice(-80);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(office("00:11:22:33:44:66", 2437, -50)));
        Frames observer = new Frames(TSENSORTYPE.WIFI);
        ISensorProxy sensor = factory.create(TSENSORTYPE.WIFI, observer);
        startUntilRunning(sensor);

        // The first scan delivered 10 s (of the device's own clock) after the start has the sensor
        // roam; the scans go on after it.
        BooleanSupplier scan = () -> {
            // Each call moves the clock on 6 s and broadcasts. It always returns false, so waitFor
            // runs it until its 11,000 ms time is up.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return false;
        };
        waitFor("the roam", scan, 11_000);
        int framesSoFar = observer.frames.size();
        assertTrue(framesSoFar > 0);
        // scan always returns false, so this waits on the frame count alone while scans keep
        // coming.
        waitFor("a WIFI frame after the roam", () -> scan.getAsBoolean() || observer.frames.size() > framesSoFar);
        sensor.stop();
        waitFor("the Wi-Fi receiver to go", () -> shadowOf(app).getReceiversForIntent(
                new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }

    /** Starts the BLE sensor, with the engine's address filter when there is one, until it scans. */
    BluetoothAdapter startBleScan(Frames observer, String... filter) {
        // The BLE feature is declared and the adapter enabled; without them the sensor does not
        // run, as bleStartFailsWhileBluetoothIsOff checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ISensorProxy sensor = factory.create(TSENSORTYPE.BLE, observer);
        // The address filter is set only when addresses are given, after creation and before the
        // start.
        if (filter.length > 0)
            factory.setBLEDevicesScanFilter(new ArrayList<>(Arrays.asList(filter)));
        startUntilRunning(sensor);
        // The scan has begun once the shadow scanner holds a callback.
        waitFor("the BLE scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        return adapter;
    }

    static void deliver(BluetoothAdapter adapter, ScanResult result) {
        // Calls onScanResult on every registered callback, with callback type 1.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettingsCallbackType.ALL_MATCHES, result);
    }

    @Test
    public void bleFrameCarriesTheScannedBeacon() throws IOException {
        Frames observer = new Frames(TSENSORTYPE.BLE);
        BluetoothAdapter adapter = startBleScan(observer);

        // Flags, the complete local name "BEACON", then a list of two 16-bit service UUIDs.
        byte[] advertisement = {2, 1, 6, 7, 9, 'B', 'E', 'A', 'C', 'O', 'N', 5, 3, 0x0F, 0x18, 0x0A, 0x18};
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        deliver(adapter, new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -71, 0));
        waitFor("a BLE frame", () -> !observer.frames.isEmpty());

        DataInputStream in = observer.first();
        // A leading short is skipped unchecked.
        in.readShort();
        // A count of 1, then a long that is skipped unchecked.
        assertEquals(1, in.readShort());
        in.readLong();
        assertEquals(5, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals(2, in.readShort());
        // RSSI -71 is stored as positive 71.
        assertEquals(71, in.readShort());
        // After the header, each item is a tag byte, a short length and the bytes. Tag 9 precedes
        // the address.
        assertEquals(9, in.readByte());
        byte[] address = new byte[in.readShort()];
        in.readFully(address);
        assertEquals("AA:BB:CC:DD:EE:FF", new String(address));
        // Tag 2 precedes the local name.
        assertEquals(2, in.readByte());
        byte[] name = new byte[in.readShort()];
        in.readFully(name);
        assertEquals("BEACON", new String(name));
        for (int uuid : new int[] {0x180F, 0x180A}) {
            assertEquals(3, in.readByte());
            assertEquals(2, in.readShort());
            // Each 16-bit UUID is written in advertisement byte order, so reversing the short's
            // bytes turns 0F 18 back into 0x180F.
            assertEquals(uuid, Short.reverseBytes(in.readShort()));
        }
    }

    @Test
    public void bleScanKeepsToTheEngineAddressesAndTakesResultsWithoutScanRecord() throws IOException {
        Frames observer = new Frames(TSENSORTYPE.BLE);
        // Two addresses are given, the second in dashed form, but the scan ends up with only one
        // filter, for the colon form.
        BluetoothAdapter adapter = startBleScan(observer, "AA:BB:CC:DD:EE:FF", "AA-BB-CC-DD-EE-01");
        List<ScanFilter> filters = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters();
        assertEquals(1, filters.size());
        assertEquals("AA:BB:CC:DD:EE:FF", filters.get(0).getDeviceAddress());

        // A result with a null scan record must still produce a frame.
        deliver(adapter, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), null, -65, 0));
        waitFor("a BLE frame", () -> !observer.frames.isEmpty());
        DataInputStream in = observer.first();
        in.readShort();
        assertEquals(1, in.readShort());
        in.readLong();
        // Four bytes are skipped to reach the RSSI, with -65 stored as 65.
        in.skipBytes(4);
        assertEquals(65, in.readShort());
    }

    @Test
    public void bleStartFailsWhileBluetoothIsOff() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The adapter is never enabled here, so the start must leave the sensor not running.
        ISensorProxy sensor = factory.create(TSENSORTYPE.BLE, new Frames(TSENSORTYPE.BLE));
        sensor.start();
        assertFalse(sensor.isRunning());
    }

    /** ScanSettings.CALLBACK_TYPE_ALL_MATCHES. */
    interface ScanSettingsCallbackType {
        /**
         * deliver passes this value as the callback type.
         */
        int ALL_MATCHES = 1;
    }

    @Test
    public void memsFrameCarriesAccelerationInGAndTheMagneticHeading() throws IOException {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        Frames observer = new Frames(TSENSORTYPE.MEMS);
        ISensorProxy sensor = factory.create(TSENSORTYPE.MEMS, observer);
        startUntilRunning(sensor);
        startUntilRunning(factory.create(TSENSORTYPE.MEMS_MAGNETO, observer));
        // The MEMS sensor itself is the magnetometer's listener, so the check casts the sensor to
        // SensorEventListener.
        waitFor("the magnetometer listener", () -> shadowOf(sensors).hasListener((SensorEventListener) sensor, magnetometer));

        // Gravity lies along z only, and the field has x and z parts so the azimuth is not zero.
        float[] gravity = {0f, 0f, SensorManager.GRAVITY_EARTH};
        float[] field = {20f, 0f, -40f};
        // Three accelerometer and magnetometer pairs, 0.6 s apart.
        for (long t = 1; t <= 3; t++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(gravity).setTimestamp(t * 600_000_000L).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnetometer).setValues(field).setTimestamp(t * 600_000_000L).build());
        }
        waitFor("a MEMS frame", () -> !observer.frames.isEmpty());

        DataInputStream in = observer.first();
        in.readByte();
        // The header short must be at least 1, then a long is skipped unchecked.
        assertTrue(in.readShort() >= 1);
        in.readLong();
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        // Acceleration is in g scaled by 10^7: x and y are 0, and z is GRAVITY_EARTH, which is 1
        // g, stored as -10,000,000 within 1.
        assertEquals(-10_000_000, in.readInt(), 1);
        // Skips 12 ints and 4 shorts to reach the heading.
        in.skipBytes(12 * 4 + 4 * 2);

        float[] rotation = new float[9];
        float[] orientation = new float[3];
        // The expected azimuth is computed from the same vectors with SensorManager, in degrees ×
        // 100, truncated to a short.
        assertTrue(SensorManager.getRotationMatrix(rotation, null, gravity, field));
        SensorManager.getOrientation(rotation, orientation);
        short azimuth = (short) (((float) Math.toDegrees(orientation[0])) * 100.0);
        // A non-zero azimuth keeps the match from passing by default.
        assertTrue(azimuth != 0);
        assertEquals(azimuth, in.readShort());
    }

    @Test
    public void magnetometerDoesNotStartOnADeviceWithoutOne() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Only an accelerometer is added, so there is no magnetometer sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Frames observer = new Frames(TSENSORTYPE.MEMS);
        startUntilRunning(factory.create(TSENSORTYPE.MEMS, observer));
        ISensorProxy magnetometer = factory.create(TSENSORTYPE.MEMS_MAGNETO, observer);
        magnetometer.start();
        assertFalse(magnetometer.isRunning());
    }

    /** The frames that one poll interval (ms) of a polling sensor brings. */
    static int framesInOnePoll(Frames observer, long interval) {
        // Lets the sensor thread settle, then counts the frames added by one clock advance of the
        // given interval.
        waitFor("the sensor thread", () -> false, 300);
        int before = observer.frames.size();
        ShadowSystemClock.advanceBy(Duration.ofMillis(interval));
        waitFor("the poll", () -> false, 300);
        return observer.frames.size() - before;
    }

    @Test
    public void cellInfoFrameCarriesTheServingCell() throws IOException {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A single registered LTE cell with CI 4242, PCI 17 and EARFCN 6300.
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(4242).setPci(17).setEarfcn(6300)
                        .setMcc("208").setMnc("01").build()).build()));
        Frames observer = new Frames(TSENSORTYPE.CELLINFO);
        ISensorProxy sensor = factory.create(TSENSORTYPE.CELLINFO, observer);
        startUntilRunning(sensor);
        waitFor("a CELLINFO frame", () -> {
            // Each poll moves the clock on 5 s until the first frame arrives.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            return !observer.frames.isEmpty();
        });

        DataInputStream in = observer.first();
        in.readShort();
        assertEquals(1, in.readShort());
        in.readLong();
        assertEquals(1, in.readByte());
        in.readByte();
        in.readByte();
        in.readShort();
        in.readShort();
        // Each field is a tag byte and a short, then an int: tag 3 holds the CI, 4 the PCI and 5
        // the EARFCN.
        assertEquals(3, in.readByte());
        in.readShort();
        assertEquals(4242, in.readInt());
        assertEquals(4, in.readByte());
        in.readShort();
        assertEquals(17, in.readInt());
        assertEquals(5, in.readByte());
        in.readShort();
        assertEquals(6300, in.readInt());

        // A reset restarts the polling; it does not add a second one.
        sensor.reset();
        sensor.reset();
        // After two resets, one 5000 ms interval must bring exactly one frame, so a second polling
        // loop would fail this.
        assertEquals(1, framesInOnePoll(observer, 5000));
    }

    @Test
    public void cellIdFrameCarriesTheConnectedAccessPoint() throws IOException {
        Frames observer = new Frames(TSENSORTYPE.CELLID);
        ISensorProxy sensor = factory.create(TSENSORTYPE.CELLID, observer);
        startUntilRunning(sensor);
        // Polls without an access point, then the device connects.
        assertEquals(0, framesInOnePoll(observer, 1100));
        connectToOffice(-52);
        waitFor("a CELLID frame", () -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            return !observer.frames.isEmpty();
        });
        // The connected BSSID appears in the frame without its colons.
        assertTrue(new String(observer.frames.get(0)).contains("001122334455"));

        sensor.reset();
        sensor.reset();
        // As with the cell info sensor, two resets must leave one poll per interval.
        assertEquals(1, framesInOnePoll(observer, 1100));
    }
}
