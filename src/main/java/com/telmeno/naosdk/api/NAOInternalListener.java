/*
 * Callbacks that NAOLoggerManager delivers on the main thread: errors, limited accuracy, changes
 * in the visible Wi-Fi and BLE counts, raw and filtered beacon lists, and replay completion.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.ArrayList;

public interface NAOInternalListener {
    void onError(NAOERRORCODE code, String message);

    void deviceHasLimitedAccuracy();

    void onWifiAPsNumberChanged(int wifiVisible);

    void onBleBeaconsNumberChanged(int bleVisible);

    void onBleListChanged(ArrayList<LoggerBeaconData> bleVisible);

    void onFilteredBleListChanged(ArrayList<LoggerBeaconData> bleVisible);

    void onReplayComplete();
}
