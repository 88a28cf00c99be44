package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.telmeno.NaoTestSupport;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.BackgroundScanReceiver;
import com.telmeno.models.BeaconCheckLostAlarmReceiver;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.TNAOWAKEUP_REGISTER_STATUS;
import com.telmeno.naosdk.controllers.WakeUpScanController;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.stubs.EngineStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J10: the on-site wake-up, from the registration through the background scan, the coverage
 * service, the OS geofences and the receivers to the app's NAOWakeUpNotifier.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeUpTest extends NaoTestSupport {

    /**
     * Static because the wake-up gets the notifier as a class, so whichever instance it makes must
     * reach the same list. It is cleared before each test.
     */
    static final List<String> notified = new CopyOnWriteArrayList<>();

    /** The app's notifier. */
    public static class Notifier extends NAOWakeUpNotifier {
        @Override public void onEnterBeaconArea() { notified.add("enter beacon area"); }
        @Override public void onExitBeaconArea() { notified.add("exit beacon area"); }
        @Override public void onEnterGPSArea() { notified.add("enter GPS area"); }
        @Override public void onExitGPSArea() { notified.add("exit GPS area"); }
        @Override public void onExitCoverage() { notified.add("exit coverage"); }
    }

    /**
     * Statuses in the order they arrive; the tests read them by index.
     */
    final List<TNAOWAKEUP_REGISTER_STATUS> statuses = new CopyOnWriteArrayList<>();
    BluetoothManager bluetooth;

    @Before
    public void siteAndService() throws Exception {
        // The static list outlives a test, so it is cleared before each test to keep earlier
        // notifications from satisfying the next test's waits.
        notified.clear();
        writeSite(DataSyncTest.SITE);
        // The key that the app's handles stored when they started.
        PrefHelper.put(app, PrefHelper.PREF_APP_KEY, "key");
        bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        enableBluetooth();
        // The service is started before the engine is obtained.
        NaoServiceManager.startService(app, AppService.class);
        engine();
    }

    void enable() {
        // Every status reported by the registration is appended to statuses.
        NAOServicesConfig.enableOnSiteWakeUp(app, "key", Notifier.class, (status, message) -> statuses.add(status));
    }

    @Test
    public void enableReportsRegisteredOrGeofencesOnlyWhileBluetoothIsOffAndDisableUnregisters() {
        enable();
        waitFor("the registration", () -> !statuses.isEmpty());
        // With Bluetooth on, the first registration reports REGISTERED.
        assertEquals(TNAOWAKEUP_REGISTER_STATUS.REGISTERED, statuses.get(0));

        NAOServicesConfig.disableOnSiteWakeUp(app, "key", (status, message) -> statuses.add(status));
        waitFor("the unregistration", () -> statuses.size() == 2);
        assertEquals(TNAOWAKEUP_REGISTER_STATUS.UNREGISTERED, statuses.get(1));

        // With the adapter off, the same registration falls back to REGISTERED_GEOFENCES_EVENTS.
        shadowOf(bluetooth.getAdapter()).setEnabled(false);
        enable();
        waitFor("the registration without Bluetooth", () -> statuses.size() == 3);
        assertEquals(TNAOWAKEUP_REGISTER_STATUS.REGISTERED_GEOFENCES_EVENTS, statuses.get(2));
    }

    @Test
    public void backgroundScanOfASiteBeaconEntersTheBeaconAreaAndTheExitCheckLeavesIt() throws Exception {
        enable();
        waitFor("the registration", () -> !statuses.isEmpty());
        ShadowBluetoothLeScanner scanner = shadowOf(bluetooth.getAdapter().getBluetoothLeScanner());
        // After registration, the background scan is the first active scan on the shadow scanner.
        ShadowBluetoothLeScanner.ScanParams background = scanner.getActiveScans().get(0);
        // The scan filter takes the whole proximity UUID: a beacon whose UUID differs in the high
        // bits of each byte does not match.
        ScanFilter filter = background.scanFilters().get(0);
        assertTrue(filter.matches(sighting(SiteServicesTest.DOOR)));
        assertFalse(filter.matches(sighting("07729d56-bf52-be68-70d4-4cab811079ce")));

        // A listener of the wake-up that is already collected is passed over.
        collectedListener();
        // Sending the scan's pending intent with a door-beacon delivery stands in for the OS
        // waking the app with a background match.
        background.pendingIntent().send(app, 0, siteBeaconSighting());
        EngineStandIn engine = engine();
        // The coverage client has started once the engine's client status leaves "idle".
        hostUntil("the coverage client", () -> !engine.getClientServiceStatus().equals("idle"));
        // A cleared listener is added again before the foreground scan, so that step also meets
        // one.
        collectedListener();
        scanBeacon("AA:BB:CC:DD:EE:01", SiteServicesTest.DOOR, -60);
        hostUntil("the beacon area", () -> notified.contains("enter beacon area"));
        // The session is over once the status returns to "idle".
        hostUntil("the end of the coverage session", () -> engine.getClientServiceStatus().equals("idle"));

        // The beacon stays unseen for longer than the scan interval: the exit check finds it lost.
        new WakeUpScanController(app).setScanInterval(0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm must be the lost-beacon check. Sending its operation directly
        // stands in for the alarm going off.
        ShadowAlarmManager.ScheduledAlarm check = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(BeaconCheckLostAlarmReceiver.class.getName(),
                shadowOf(check.operation).getSavedIntent().getComponent().getClassName());
        collectedListener();
        check.operation.send();
        hostUntil("the exit", () -> notified.contains("exit beacon area"));

        // Bluetooth goes off and on while the exit check's service still hears it, which restarts
        // the background scan; a site beacon seen then opens a second beacon session.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        // The main looper is run after each broadcast so the registered receivers handle the state
        // change before the adapter is flipped.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(bluetooth.getAdapter()).setEnabled(false);
        shadowOf(bluetooth.getAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        hostUntil("the end of the exit check", () -> engine.getClientServiceStatus().equals("idle"));
        List<ShadowBluetoothLeScanner.ScanParams> scans = scanner.getActiveScans();
        // The newest active scan is the one restarted after Bluetooth came back, and it receives
        // the second wake-up delivery.
        scans.get(scans.size() - 1).pendingIntent().send(app, 0, siteBeaconSighting());
        hostUntil("the second coverage client", () -> !engine.getClientServiceStatus().equals("idle"));
        // The foreground sighting is repeated on each poll until an enter comes after the first
        // exit. For example, with [enter, exit, enter], lastIndexOf(enter) is 2 and indexOf(exit)
        // is 1, so the condition holds.
        hostUntil("the second beacon area", () -> {
            scanBeacon("AA:BB:CC:DD:EE:01", SiteServicesTest.DOOR, -60);
            return notified.lastIndexOf("enter beacon area") > notified.indexOf("exit beacon area");
        });

        // Disabled, the wake-up leaves no background scan and no exit check, and a site beacon
        // seen later starts nothing.
        NAOServicesConfig.disableOnSiteWakeUp(app, "key", (status, message) -> statuses.add(status));
        hostUntil("the unregistration", () -> statuses.contains(TNAOWAKEUP_REGISTER_STATUS.UNREGISTERED));
        // Every active scan left has no pending intent, so no background scan remains.
        assertTrue(scanner.getActiveScans().stream().allMatch(scan -> scan.pendingIntent() == null));
        // No scheduled alarm targets BeaconCheckLostAlarmReceiver. Alarms without an operation are
        // skipped before their saved intent is read.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().noneMatch(alarm -> alarm.operation != null
                && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(BeaconCheckLostAlarmReceiver.class.getName())));
        // The receiver is called directly with a site beacon delivery, and it must start no
        // service.
        new BackgroundScanReceiver().onReceive(app, siteBeaconSighting());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /**
     * Appends a weak reference whose referent is null to the controller's static listener list, so
     * the next step runs with a cleared entry in it.
     */
    static void collectedListener() {
        WakeUpScanController.getListeners().add(new WeakReference<>(null));
    }

    /**
     * A scan result for the fixed address, carrying an iBeacon advertisement for the given UUID at
     * -60 with timestamp 0.
     */
    ScanResult sighting(String uuid) {
        return new ScanResult(bluetooth.getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"),
                ScanRecord.parseFromBytes(iBeacon(uuid)), -60, 0);
    }

    /** A background scan's delivery of the site's door beacon. */
    Intent siteBeaconSighting() {
        ArrayList<ScanResult> results = new ArrayList<>();
        results.add(sighting(SiteServicesTest.DOOR));
        // These are the extras that BluetoothLeScanner uses when it delivers scan results through
        // a PendingIntent: EXTRA_CALLBACK_TYPE and EXTRA_LIST_SCAN_RESULT.
        return new Intent().putExtra("android.bluetooth.le.extra.CALLBACK_TYPE", ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .putParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT", results);
    }

    @Test
    public void osGeofenceTransitionsReachTheNotifier() {
        enable();
        waitFor("the registration", () -> !statuses.isEmpty());
        // This fix must lie inside the site's GPS area, since the enter notification is expected
        // from it.
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522));
        hostUntil("the GPS area", () -> notified.contains("enter GPS area"));
        // The point 48.87, 2.38 must lie outside that area, since the exit notification is
        // expected from it.
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.87, 2.38));
        hostUntil("the exit of the GPS area", () -> notified.contains("exit GPS area"));
    }

    @Test
    public void bootReceiverRestartsTheServiceAndRegistersTheGeofencesAgain() {
        enable();
        waitFor("the registration", () -> !statuses.isEmpty());
        // Shutting the context down removes the running service; the next wait confirms it is
        // gone.
        NaoServiceManager.getService().getNaoContext().shutdown();
        waitFor("the service to go", () -> NaoServiceManager.getService() == null);
        // The device restarts: the OS forgets the geofences.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Every location listener is removed, so a later enter can only come from what the boot
        // path registers again.
        for (android.location.LocationListener listener : shadowOf(manager).getLocationUpdateListeners())
            manager.removeUpdates(listener);

        // The boot broadcast is limited to the app's package, as the system would deliver it to
        // the app's receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        waitFor("the service", () -> NaoServiceManager.getService() != null);
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522));
        hostUntil("the GPS area after the boot", () -> notified.contains("enter GPS area"));
    }

    @Test
    public void engineLocationRequestIsAnsweredThroughTheFusedProvider() {
        List<LocationFix> fixes = new CopyOnWriteArrayList<>();
        // The request goes through the engine's location requester, and its answer is expected
        // from the simulated fix.
        engine().locationRequester.requestLocation(new IOSLocationRequestListener() {
            @Override
            public void onLocationResponse(LocationFix location, String info) {
                fixes.add(location);
            }
        });
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522));
        waitFor("the fix", () -> !fixes.isEmpty());
        // Longitude comes back as X and latitude as Y.
        assertEquals(2.3522, fixes.get(0).getX(), 1e-6);
        assertEquals(48.8566, fixes.get(0).getY(), 1e-6);
    }
}
