/*
 * Callbacks for region enter and exit, coverage changes, and each BLE scan result.
 */
package com.telmeno.models;

import android.bluetooth.le.ScanResult;

public interface BleScanCallback {
    void onEnterMonitoringRegion();
    void onExitCoverage();
    void onExitMonitoringRegion();
    void onEnterCoverage();
    void onScanResult(ScanResult scanResult);
}
