/*
 * Callbacks that NAOLoggerManager implements and hands to LoggerProvider: errors, an
 * unrecoverable-error signal, counts of readable Wi-Fi routers and BLE beacons, replay completion,
 * a limited-accuracy notice, and raw and filtered LoggerBeaconData lists.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.ArrayList;

public interface LoggerNaoLocationListener {
    void onError(NAOERRORCODE code, String message);

    void onUnrecoverableError();

    void NotifyWifiAPsNumberUpdate(int numberOfReadableRouters);

    void NotifyBleBeaconsNumberUpdate(int numberOfReadableBeacons);

    void onReplayComplete();

    void deviceHasLimitedAccuracy();

    void onNewNativeBleListArray(ArrayList<LoggerBeaconData> bleData);
    void onNewNativePdbFilteredBleListArray(ArrayList<LoggerBeaconData> filteredBleData);
}
