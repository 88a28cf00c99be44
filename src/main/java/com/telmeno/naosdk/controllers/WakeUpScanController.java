/*
 * Runs a background Bluetooth LE scan on API 26 and later that hands results to
 * BackgroundScanReceiver through a broadcast PendingIntent, with one manufacturer-data filter per
 * proximity UUID read from the ".nao" files. Wake-up counts as active while a notifier class name
 * is stored in preferences or the static listener list is non-empty. registerWakeUp starts GPS
 * geofencing and, when its status arrives, tries to start the scan, then reports one combined
 * status. Stopping clears listeners, stops and cancels the scan's PendingIntent, stops exit checks
 * and marks the device outside the beacon region. The listener list and preference keys are shared
 * by every instance.
 */
package com.telmeno.naosdk.controllers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.ServiceHelper;
import com.telmeno.models.BackgroundScanReceiver;
import com.telmeno.models.BeaconMonitor;
import com.telmeno.models.BleScanCallback;
import com.telmeno.models.ExitCheckScheduler;
import com.telmeno.models.PrefsBeaconStore;
import com.telmeno.models.RegionMonitor;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;
import com.telmeno.naosdk.api.external.TNAOWAKEUP_REGISTER_STATUS;
import com.telmeno.naosdk.managers.NaoContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WakeUpScanController {
    private final String tag = WakeUpScanController.class.getSimpleName();
    private Context context;
    private RegionMonitor registrar;
    private PrefsBeaconStore config;
    /**
     * Reasons for a failed start are appended here; it is reset only at the start of
     * registerWakeUp.
     */
    private String statusLog = "";
    /**
     * Static, so every controller instance shares it. Weak references let a collected callback
     * drop out; addListener and stopWakeUpScan prune cleared entries. While any entry remains,
     * isWakeUpActive stays true.
     */
    public static List<WeakReference<BleScanCallback>> listeners = new ArrayList<WeakReference<BleScanCallback>>();

    public WakeUpScanController(Context context){
        // The application context is kept for PendingIntents and preferences, while
        // PrefsBeaconStore receives the context as passed in.
        this.context = context.getApplicationContext();
        config = new PrefsBeaconStore(context);
        registrar = new RegionMonitor(config);
    }

    /**
     * Same component, action and request code 3 as in isBackgroundScanRunning, so these
     * PendingIntents match. That match is how stopScan and cancel reach the scan that startBleScan
     * started.
     */
    private PendingIntent createScanResultIntent() {
        Intent intent = new Intent(context, BackgroundScanReceiver.class);
        intent.setAction("event_new_scan_result");
        return PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so its existence stands
     * for a running scan.
     */
    private boolean isBackgroundScanRunning() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (!adapter.isEnabled()) {
            Log.alwaysWarn(WakeUpScanController.class.getSimpleName(), "enableBackgroundDetection: BLE disabled");
            statusLog+= " - BLE disabled";
            // Cancelling while Bluetooth is off makes later checks report no scan, so a fresh scan
            // is started once Bluetooth is back.
            final PendingIntent pendingIntent = createScanResultIntent();
            pendingIntent.cancel();
            return false;
        }
        Intent intent = new Intent(context, BackgroundScanReceiver.class);
        intent.setAction("event_new_scan_result");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_NO_CREATE);
        Log.restricted(WakeUpScanController.class.getName(), ">> background scan is running: "+(pendingIntent != null));
        return pendingIntent != null;
    }

    public static boolean isInsideBeaconRegion(Context context){
        return PrefHelper.get(context, "inside_beacon_region", false);
    }

    public static List<WeakReference<BleScanCallback>> getListeners() {
        return listeners;
    }

    public static void startCoverage(Context context, boolean checkExit){
        startCoverageWithTimeout(context, checkExit, 0);
    }

    /**
     * Starts the coverage service only when a notifier is configured and NaoServiceUtils reports
     * the geofencing service as registered. A timeout of -1 becomes 3600000; any other value,
     * including 0 from startCoverage, is passed unchanged.
     */
    public static void startCoverageWithTimeout(Context context, boolean checkExit, int timeout){

        if (getWakeUpNotifier(context) != null &&
                NaoServiceUtils.isServiceRegistered(context, "com.telmeno.naosdk.controllers.AndroidGeofencingService")) {
            Intent intent = new Intent(context, AndroidCoverageService.class);
            intent.putExtra("extra_timeout", timeout == -1 ? 3600000 : timeout);
            if (checkExit)
                intent.setAction("action_check_exit");

            ServiceHelper.startServiceWithSdkVersion(context, intent, true);
        }
    }

    public static void stopCoverage(Context context){
        Intent intent = new Intent(context, AndroidCoverageService.class);
        context.stopService(intent);
    }

    /**
     * Builds a new notifier by reflection on each call, so the stored class needs a no-argument
     * constructor it can reach. Load or instantiation failures are printed and give null.
     */
    public static NAOWakeUpNotifier getWakeUpNotifier(Context context){
        try {
            String className = PrefHelper.get(context, "[logger]wake_up_notifier", null);
            if (className == null)
                return null;
            NAOWakeUpNotifier notifier = (NAOWakeUpNotifier) Class.forName(className).newInstance();
            notifier.setContext(context);
            return notifier;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first. Example "0A1B": i=0 gives
     * (0<<4)+10=0x0A; i=2 gives (1<<4)+11=27=0x1B. An odd length reads past the end and throws
     * StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes( final String hex ) {
        final int l = hex.length() ;
        final byte[] data = new byte[ l / 2 ] ;
        for( int i = 0 ; i < l ; i += 2 ) {
            data[ i / 2 ] = ( byte ) ( ( Character.digit( hex.charAt( i ) , 16 ) << 4 ) + Character.digit( hex.charAt( i + 1 ) , 16 ) ) ;
        }
        return data ;
    }

    public void registerWakeUp(@NonNull String appKey, final NAOWakeUpRegistrationListener callback) {

        statusLog = "";
        NAOWakeUpRegistrationListener registrationListener = new NAOWakeUpRegistrationListener() {

            @Override
            public void onStatusChanged(TNAOWAKEUP_REGISTER_STATUS status, String message) {
                // Outcome example: geofences registered but Bluetooth off gives isScan false, so
                // REGISTERED_GEOFENCES_EVENTS is reported. Not registered with a running scan
                // gives REGISTERED_SITES_EVENTS. When not registered, msgResult already holds the
                // message and a newline, and the message is appended again.
                boolean isWakeUp = status == TNAOWAKEUP_REGISTER_STATUS.REGISTERED;
                String msgResult = "";
                if (!isWakeUp) {
                    msgResult+= message + "\n";
                }
                // The scan is attempted on every status change, even when no callback was given.
                boolean isScan = enableBackgroundDetection();
                if(callback != null) {

                    if (isWakeUp && isScan) {
                        callback.onStatusChanged(TNAOWAKEUP_REGISTER_STATUS.REGISTERED, msgResult + message);

                    } else if (!isWakeUp && !isScan) {
                        callback.onStatusChanged(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR,
                                msgResult + message);
                    } else if(isScan){
                        callback.onStatusChanged(TNAOWAKEUP_REGISTER_STATUS.REGISTERED_SITES_EVENTS,
                                msgResult+ message + "\n"+"- Only Sites events will be send");
                    } else {
                        callback.onStatusChanged(TNAOWAKEUP_REGISTER_STATUS.REGISTERED_GEOFENCES_EVENTS,
                                msgResult+ message + "\n" +
                                        "Site events registration issue, try turning on bluetooth on your device " + "\n" +
                                        "- Only Geofences events will be send");
                    }

                    // Two notifier instances are built here, and only the second receives
                    // onEnterBeaconArea.
                    if(isScan && AndroidCoverageService.isInsideCoverage() && getWakeUpNotifier(context) != null){
                        getWakeUpNotifier(context).onEnterBeaconArea();
                    }
                }
            }
        };

        GpsGeofencingManager wakeUpRegistrar = new GpsGeofencingManager(context);
        wakeUpRegistrar.setRegistrationListener(registrationListener);
        wakeUpRegistrar.monitorGpsGeofences(appKey);
    }

    /**
     * Duplicates are found by reference identity and are not added again. A null callback is never
     * stored but still triggers enableBackgroundDetection, whose result is returned.
     */
    public boolean addListener(BleScanCallback callback){
        Log.restricted(tag ,"startWakeUpBackgroundScan >> new listener: "+callback);

        boolean found = false;

        for (Iterator<WeakReference<BleScanCallback>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            WeakReference<BleScanCallback> ref = iterator.next();
            if (ref.get() != null && ref.get() == callback)
                found = true;
            else if (ref.get() == null)
                iterator.remove();

        }
        if (!found && callback != null)
            listeners.add(new WeakReference<>(callback));

        return enableBackgroundDetection();
    }

    /**
     * Returns true when a scan was started or is already running, and false below API 26 (the
     * PendingIntent scan) or when wake-up is not active. It also returns false when no UUIDs could be loaded.
     */
    protected boolean enableBackgroundDetection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (!isBackgroundScanRunning() && isWakeUpActive()) {

                ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();

                // Values go to registrar.setExitCheckPeriod(90) and setExitAreaTime(30) before any
                // filter is built.
                setScanDuration(90);
                setScanInterval(30);

                List<String> uuidList = null;

                // Needs both the external ".nao" directory and a stored app key. Any exception
                // from loading is logged and leaves uuidList null, which ends in the empty-list
                // branch below.
                try {
                    if (context.getExternalFilesDir(".nao") != null
                            && PrefHelper.get(context, "[logger]logs_app_key", null) != null) {
                        uuidList = NaoContext.getUuidList(context.getExternalFilesDir(".nao").getAbsolutePath(), PrefHelper.get(context, "[logger]logs_app_key", null));
                    }
                } catch (Exception e) {
                    Log.alwaysWarn(WakeUpScanController.class.getName(), e.toString());
                }

                if (uuidList != null && !uuidList.isEmpty()) {
                    for (String uuidString : uuidList) {
                        Log.restricted(WakeUpScanController.class.getName(), ">>  " + uuidString);

                        // Apple (76) manufacturer data filter matching the 16-byte proximity UUID at offset 2
                        byte[] data = new byte[23];

                        byte[] mask = new byte[23];
                        // Bytes 2 to 17 must match exactly. Bytes 0, 1 and 18 to 22 are ignored,
                        // and data and mask keep the same length of 23.
                        mask[2] = (byte) 0xFF;
                        mask[3] = (byte) 0xFF;
                        mask[4] = (byte) 0xFF;
                        mask[5] = (byte) 0xFF;
                        mask[6] = (byte) 0xFF;
                        mask[7] = (byte) 0xFF;
                        mask[8] = (byte) 0xFF;
                        mask[9] = (byte) 0xFF;
                        mask[10] = (byte) 0xFF;
                        mask[11] = (byte) 0xFF;
                        mask[12] = (byte) 0xFF;
                        mask[13] = (byte) 0xFF;
                        mask[14] = (byte) 0xFF;
                        mask[15] = (byte) 0xFF;
                        mask[16] = (byte) 0xFF;
                        mask[17] = (byte) 0xFF;

                        // arraycopy needs at least 16 bytes here, so each string needs at least 32
                        // hex digits. Its exceptions are not caught.
                        byte[] beaconUuid = hexToBytes(uuidString);
                        System.arraycopy(beaconUuid, 0, data, 2, 16);
                        filters.add(new ScanFilter.Builder().setManufacturerData(76, data, mask).build());
                    }
                } else {
                    statusLog += " - UUID list is empty";
                    return false;
                }
                return startBleScan(filters);
            } else if (isBackgroundScanRunning() && isWakeUpActive()) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected boolean startBleScan(List<ScanFilter> filters) {
        boolean result = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Checks if Bluetooth is enabled.
        if (!adapter.isEnabled()) {
            Log.alwaysWarn(WakeUpScanController.class.getSimpleName(), "enableBackgroundDetection: BLE disabled");
            statusLog+= " - BLE disabled";
            return false;
        }

        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

        // Without fine location permission no scan is attempted and the result stays false.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            PendingIntent pendingIntent = createScanResultIntent();
            // In this overload of startScan, 0 means the scan started.
            result = (adapter.getBluetoothLeScanner().startScan(filters, builder.build(), pendingIntent) == 0);
        }

        Log.writeToLog(tag , "startBackground: "+result);
        if (result)
            PrefHelper.put(context, "background_scan_receiver", BeaconMonitor.class.getName());

        return result;
    }

    public void stopMonitoring(){
        Log.restricted(WakeUpScanController.class.getName() , ">> stopMonitoringForOnSiteWakeUp");


        stopCoverage(context);

        // Below O, only coverage is stopped and the listener list and scan are left untouched.
        // Forced: a started BLE sensor stays a listener while the wake-up is on, and would keep
        // the scan alive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopWakeUpScan(null, true);
    }


    /**
     * Removes the given callback and any cleared references, or every entry when forced. A null
     * callback without force only prunes cleared entries. Example: with two listeners, removing
     * one leaves wake-up active, so the scan keeps running.
     */
    public void stopWakeUpScan(BleScanCallback callback, boolean force){
        Log.restricted(WakeUpScanController.class.getName() , "stopWakeUpBackgroundScan >> "+callback);

        for (Iterator<WeakReference<BleScanCallback>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            WeakReference<BleScanCallback> ref = iterator.next();
            if ((ref.get() != null && ref.get() == callback) || ref.get() == null || force)
                iterator.remove();
        }

        // Runs when no notifier is configured and no listeners remain, or when forced. It stops
        // exit checks, clears the region flag and signals region exit.
        if(!isWakeUpActive() || force) {
            stopBackgroundScan();
            new ExitCheckScheduler(context).stopScheduling();
            PrefHelper.put(context, "inside_beacon_region", false);
            registrar.triggerExitRegion();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected void stopBackgroundScan(){
        Log.writeToLog(tag , ">> stopBackgroundScan");

        // Cleared first so it is reset even when Bluetooth is off.
        PrefHelper.put(context, "background_scan_receiver", null);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            Log.writeToLog(WakeUpScanController.class.getSimpleName(), ">> stopBackgroundScan: BLE disabled");
        } else {
            // The scanner can be null, so stopScan is called only when one is returned.
            if (adapter.getBluetoothLeScanner() != null) {
                adapter.getBluetoothLeScanner().stopScan(createScanResultIntent());
            }
        }

        // Cancelled in every case, so isBackgroundScanRunning reports false afterwards and the
        // next enable starts a new scan.
        PendingIntent pendingIntent = createScanResultIntent();
        pendingIntent.cancel();
    }

    public boolean isWakeUpActive(){

        Object wakeUpNotifier = PrefHelper.get(context, "[logger]wake_up_notifier", null);
        return (wakeUpNotifier != null) || (!listeners.isEmpty());
    }

    public void setScanInterval(int seconds){
        // Forwards to the region monitor's exit-area time, not to the scan itself.
        registrar.setExitAreaTime(seconds);
    }

    public void setScanDuration(int seconds){
        // Forwards to the region monitor's exit-check period.
        registrar.setExitCheckPeriod(seconds);
    }
}
