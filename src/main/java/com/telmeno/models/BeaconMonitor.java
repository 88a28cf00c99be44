/*
 * Reads batches of Bluetooth LE scan results, pulls an iBeacon UUID out of each raw advertisement
 * record, and turns those sightings into region enter and exit events. Matching results are passed
 * to the weakly held listeners that WakeUpScanController keeps. Each sighting is recorded in
 * RegionMonitor, which is backed by PrefsBeaconStore. On an enter event the code stores a
 * preference flag, starts coverage if needed, notifies the listeners and starts the
 * ExitCheckScheduler; an exit event sets the flag to false and restarts coverage. init must run
 * before onScanResults, because it creates the context, tracker and scheduler fields that the
 * handlers use.
 */
package com.telmeno.models;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.controllers.AndroidCoverageService;
import com.telmeno.naosdk.controllers.WakeUpScanController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@RequiresApi(api = Build.VERSION_CODES.O)
public class BeaconMonitor {
    private RegionMonitor stateTracker;
    private Context context;

    private ExitCheckScheduler scheduler;

    /**
     * Sets the inside flag to true and starts coverage with a false argument, but only if the
     * coverage service is not already running. It then tells every live listener, and finally arms
     * the exit-check scheduler with the period stored by RegionMonitor.
     */
    private void handleEnterMonitoringRegion() {
        Log.writeToLog(BeaconMonitor.class.getSimpleName(), ">> handleEnterMonitoringRegion");
        PrefHelper.put(context, "inside_beacon_region", true);
        if(!AndroidCoverageService.isRunning()) {
            Log.restricted(BeaconMonitor.class.getSimpleName(), "handleEnterMonitoringRegion >> startAndroidCoverageService");
            WakeUpScanController.startCoverage(context, false);
        }
        if(WakeUpScanController.getListeners() != null) {
            for(WeakReference<BleScanCallback> listener: WakeUpScanController.getListeners()) {
                // Each listener is read through a weak reference; a collected one is skipped.
                BleScanCallback callback = listener.get();
                if (callback != null)
                    callback.onEnterMonitoringRegion();
            }
        }
        int period;
        // A period of -1 or lower keeps the scheduler's current period before scheduling starts.
        if((period = stateTracker.getExitCheckPeriod()) > -1) {
            scheduler.setPeriodSeconds(period);
        }
        scheduler.startScheduling();
    }

    /**
     * Static, so it can be called with only a Context. Unlike the enter path, it starts coverage
     * with a true argument even when the service is running, and it does not touch the scheduler.
     */
    public static void handleExitMonitoringRegion(Context context) {
        Log.writeToLog("WakeUpControllerReceiver", ">> handleExitMonitoringregion");
        PrefHelper.put(context, "inside_beacon_region", false);
        Log.restricted("WakeUpControllerReceiver", "handleEnterMonitoringRegion >> startAndroidCoverageService");
        WakeUpScanController.startCoverage(context, true);
        if(WakeUpScanController.getListeners() != null) {
            for(WeakReference<BleScanCallback> listener: WakeUpScanController.getListeners()) {
                BleScanCallback callback = listener.get();
                if (callback != null)
                    callback.onExitMonitoringRegion();
            }
        }

    }

    /**
     * Passes the raw advertisement bytes to parseIBeaconUuid, so a null return means no iBeacon
     * frame was found in them.
     */
    private String extractUuid(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        return parseIBeaconUuid(record.getBytes());
    }

    static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Writes each byte as two uppercase hex digits, high nibble first. For example, byte -1 masks
     * to 255 and becomes "FF", and 0x3A becomes "3A", so a 16-byte input gives 32 characters.
     */
    private static String toHex(byte[] buffer) {
        char[] chars = new char[2 * buffer.length];
        for (int i = 0; i < buffer.length; ++i) {
            int hex = 0xFF & buffer[i];
            chars[2 * i] = HEX_DIGITS[(hex >>> 4)];
            chars[2 * i + 1] = HEX_DIGITS[(hex & 0x0F)];
        }
        return new String(chars);
    }

    /**
     * PrefsBeaconStore works from the application context. Calling init again replaces the tracker
     * and scheduler with new instances.
     */
    public void init(Context context) {
        this.context = context;
        stateTracker = new RegionMonitor(new PrefsBeaconStore(context));
        scheduler = new ExitCheckScheduler(context);
    }

    public void onScanResults(int callbackType, ArrayList<ScanResult> results) {
        for(ScanResult result: results) {
            String uuid = extractUuid(result);
            // This leaves the loop entirely, so once one result in a batch has no iBeacon UUID,
            // the results after it in the same list are not examined.
            if (uuid == null)
                break;
            // Only batches of the all-matches callback type get listener and region handling.
            // Other callback types are parsed but otherwise ignored.
            if(callbackType ==  ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                if(WakeUpScanController.getListeners() != null) {
                    for(WeakReference<BleScanCallback> listener: WakeUpScanController.getListeners()) {
                        BleScanCallback callback = listener.get();
                        if (callback != null)
                            callback.onScanResult(result);
                    }
                }
                // A true return from recordEnter takes the enter path. Otherwise an exit fires
                // only when checkExitEvents and then shouldTriggerExit both return true.
                boolean ret = stateTracker.recordEnter(uuid, System.currentTimeMillis());
                if(ret == true) {//inside beacon boundary detection
                    handleEnterMonitoringRegion();
                } else if(stateTracker.checkExitEvents()){
                    if (stateTracker.shouldTriggerExit() == true) {
                        handleExitMonitoringRegion(context);
                    }
                }
            }
        }

    } //onScanResults

    public String parseIBeaconUuid(byte[] bytes) {
        String uuid = null;
        boolean detected = false;
        int offset;
        if (bytes == null) {
            return uuid;
        }
        // Tries offsets 2 through 5 and needs offset+23 to be a valid index, because the UUID,
        // major and minor fields reach that far. For example, a 27-byte record allows only offsets
        // 2 and 3.
        for (  offset = 2; offset <= 5 && offset + 23 < bytes.length; offset++) {
            int type = bytes[offset + 2] & 0xff; //== 0x02
            int length = bytes[offset + 3] & 0xff; //== 0x15

            if (type == 0x02 && length == 0x15) {
                detected = true;
                break;
            }
        }
        if (detected) {
            byte[] uuidBytes = new byte[16];
            // The 16 UUID bytes start 4 after the matched offset. With offset 5, record bytes 9 to
            // 24 are copied, and the 32-character hex string is used whole.
            System.arraycopy(bytes, offset + 4, uuidBytes, 0, 16);
            String hexString = toHex(uuidBytes);
            uuid = hexString.substring(0, 32);
            int major = (bytes[offset + 20] & 0xff) * 0x100 + (bytes[offset + 21] & 0xff);
            int minor = (bytes[offset + 22] & 0xff) * 0x100 + (bytes[offset + 23] & 0xff);
        }

        return uuid;
    }
    }
