package com.telmeno.models;

import android.bluetooth.le.ScanResult;

/**
 * Callbacks for a BLE scan session's lifecycle and per-device results.
 */
public interface BleScanCallback {
    void onScanStarted();
    void onScanFailed();
    void onScanStopped();
    void onBatchComplete();
    void onScanResult(ScanResult scanResult);
}
