/*
 * Checks two paths from the engine outward. A BLE request made while Bluetooth is off reaches the
 * app's sensors listener as "ble". The duty-cycle alarm scheduled for the BLE sensor is delivered
 * to TimeDownReceiver, after which the sensor scans again. Both tests drive a
 * NAOBeaconProximityHandle and inspect Robolectric's Bluetooth and AlarmManager shadows.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.telmeno.NaoTestSupport;
import com.telmeno.naosdk.api.external.NAOBeaconProximityHandle;
import com.telmeno.naosdk.api.external.NAOBeaconProximityListener;
import com.telmeno.naosdk.api.external.TBEACONSTATE;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.sensors.BleSensor43;
import com.telmeno.sensors.TimeDownReceiver;
import com.telmeno.stubs.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;


/**
 * J14: the engine's sensor requests reach the app, and the BLE duty-cycle alarm reaches the BLE
 * sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorRequestTest extends NaoTestSupport {

    /** Records what the proximity service reports. */
    static class ProximityRecorder extends LocationHandleTest.Recorder implements NAOBeaconProximityListener {
        /**
         * Because this extends Recorder, proximity events land in the same events list as sensor
         * requests such as "ble".
         */
        @Override public void onProximityChange(TBEACONSTATE state, String regionCode) { events.add(state + " " + regionCode); }
        @Override public void onBeaconRange(int state, String beaconRegionCode) { events.add("range " + state + " " + beaconRegionCode); }
    }

    BluetoothManager bluetooth() {
        // Declares BLE support in the shadow package manager before the Bluetooth service is
        // fetched.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @Test
    public void bleRequestedWhileBluetoothIsOffAsksTheAppToTurnItOn() {
        shadowOf(bluetooth().getAdapter()).setEnabled(false);
        ProximityRecorder recorder = new ProximityRecorder();
        new NAOBeaconProximityHandle(app, AppService.class, "key", recorder, recorder).start();
        waitFor("the BLE request", () -> recorder.events.contains("ble"));
        // Only Bluetooth must be requested, not location services.
        assertTrue(!recorder.events.contains("location"));
    }

    @Test
    public void dutyCycleAlarmEndsTheDownWindowOfTheBleSensor() throws Exception {
        BluetoothManager bluetooth = bluetooth();
        shadowOf(bluetooth.getAdapter()).setEnabled(true);
        ProximityRecorder recorder = new ProximityRecorder();
        NAOBeaconProximityHandle handle = new NAOBeaconProximityHandle(app, AppService.class, "key", recorder, recorder);
        handle.start();
        EngineStandIn engine = engine();
        // The wait makes sure the BLE scan is active before the power mode changes and the alarm
        // is looked for.
        waitFor("the BLE scan", () -> !shadowOf(bluetooth.getAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // After switching to HIGH power mode, the test expects a wake-up alarm aimed at
        // TimeDownReceiver.
        handle.setPowerMode(TPOWERMODE.HIGH);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor("the wake-up alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(TimeDownReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Reaches into the running service for its BLE sensor; the cast requires it to be a
        // BleSensor43.
        BleSensor43 sensor = (BleSensor43) NaoServiceManager.getService().getNaoContext().getSensorsManager().getBleSensor();
        // The sensor is marked as having a scan pending before the alarm fires. The test then
        // expects it to be running with a scan callback registered.
        sensor.setPendingScan(true);
        // Sends the alarm's PendingIntent directly instead of advancing the clock to its trigger
        // time.
        alarm.operation.send();
        // The receiver's run is detected through a log entry tagged with its class name.
        waitFor("the receiver", () -> !ShadowLog.getLogsForTag(TimeDownReceiver.class.getName()).isEmpty());
        waitFor("the scan to run again", () -> sensor.isRunning()
                && !shadowOf(bluetooth.getAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
