/*
 * Carries Bluetooth Low Energy connection tuning values as one immutable object, with a preference
 * key string and a default constant for each of its thirteen settings. The constructor copies
 * every argument into a final field. It reads neither the key constants nor the defaults, so a
 * caller that wants defaults must pass them in explicitly. The getters return the fields
 * unchanged, and toString prints all thirteen in declaration order. IBeaconConfService accepts
 * instances in setBLESettings and in both synchronize methods, and returns one from
 * getBLESettings.
 */
package com.telmeno.naosdk.fota;

public final class BLESettings {
    /**
     * The fields are package-private and final. Classes in the same package can read them directly
     * without the getters, but no code can change them after construction.
     */
    final int readWriteTimeOut;
    final int connectionTimeOut;
    final int servicesDiscoveringTimeOut;
    final int maxConnectionsTries;
    final boolean isAutoConnect;
    final boolean isExecutedOnMainThread;
    final int maxSimultaneousConnections;
    final boolean stopScanOnConnection;
    final int timeToWaitAfterConn;
    final int timeToWaitAfterAuth;
    final int timeToWaitBetweenActions;
    final int timeToWaitAfterGattConnectionError;
    /**
     * Its default of -80 is the only negative default here; every other int default is positive.
     */
    final int connectionRssiThreshold;

    /**
     * Each setting has a key sharing the same bracketed prefix, paired with a default. No code in
     * this class references these constants, including the constructor.
     */
    public static final String AUTO_CONNECT_PREF_KEY = "[beaconconf]auto_connect";
    public static final boolean AUTO_CONNECT_DEFAULT = true;

    public static final String OPS_MAINTHREAD_PREF_KEY = "[beaconconf]ops_mainthread";
    public static final boolean OPS_MAINTHREAD_DEFAULT = false;

    public static final String READ_WRITE_TIMEOUT_PREF_KEY = "[beaconconf]rw_timeout";
    public static final int READ_WRITE_TIMEOUT_DEFAULT = 2000;

    public static final String CONNECTION_PREF_KEY = "[beaconconf]connection_timeout";
    /**
     * At 35000 this is the largest default, above the 30000 wait after a GATT connection error and
     * the 8000 service discovery timeout.
     */
    public static final int CONNECTION_DEFAULT = 35000;

    public static final String SERVICES_TIMEOUT_PREF_KEY = "[beaconconf]services_timeout";
    public static final int SERVICES_TIMEOUT_DEFAULT = 8000;

    public static final String MAX_CONNECTIONS_TRIES_PREF_KEY = "[beaconconf]max_conn_tries";
    public static final int MAX_CONNECTIONS_TRIES_DEFAULT = 5;

    public static final String NB_SIMULTANEOUS_CONNECTIONS_PREF_KEY = "[beaconconf]nb_simultaneous_connections";
    public static final int NB_SIMULTANEOUS_CONNECTIONS_DEFAULT = 4;

    public static final String STOP_SCAN_ON_CONNECTION_PREF_KEY = "[beaconconf]stop_scan_on_connection";
    public static final boolean STOP_SCAN_ON_CONNECTION_DEFAULT = false;

    public static final String TTW_AFTER_CONN_PREF_KEY = "[beaconconf]ttw_after_conn";
    public static final int TTW_AFTER_CONN_DEFAULT = 2000;

    public static final String TTW_AFTER_AUTH_PREF_KEY = "[beaconconf]ttw_after_auth";
    public static final int TTW_AFTER_AUTH_DEFAULT = 500;

    public static final String TTW_BETWEEN_ACTIONS_PREF_KEY = "[beaconconf]ttw_between_actions";
    public static final int TTW_BETWEEN_ACTIONS_DEFAULT = 50;

    public static final String TTW_AFTER_GATT_CONNECTION_ERROR_PREF_KEY = "[beaconconf]ttw_after_gatt_connection_error";
    public static final int TTW_AFTER_GATT_CONNECTION_ERROR_DEFAULT = 30000;

    public static final String CONNECTION_RSSI_THRESHOLD_PREF_KEY = "[beaconconf]connection_rssi_threshold";
    public static final int CONNECTION_RSSI_THRESHOLD_DEFAULT = -80;

    /**
     * The parameters mix ten ints with three booleans, so swapping two adjacent ints, such as the
     * waits after connection and after authentication, still compiles. No value is range-checked,
     * so zero or negative numbers are stored exactly as given.
     */
    public BLESettings(int readWriteTimeOut, int connectionTimeOut, int servicesDiscoveringTimeOut, int maxConnectionsTries, boolean isAutoConnect, boolean isExecutedOnMainThread, int maxSimultaneousConnections, boolean stopScanOnConnection, int timeToWaitAfterConn, int timeToWaitAfterAuth, int timeToWaitBetweenActions, int timeToWaitAfterGattConnectionError, int connectionRssiThreshold) {
        this.readWriteTimeOut = readWriteTimeOut;
        this.connectionTimeOut = connectionTimeOut;
        this.servicesDiscoveringTimeOut = servicesDiscoveringTimeOut;
        this.maxConnectionsTries = maxConnectionsTries;
        this.isAutoConnect = isAutoConnect;
        this.isExecutedOnMainThread = isExecutedOnMainThread;
        this.maxSimultaneousConnections = maxSimultaneousConnections;
        this.stopScanOnConnection = stopScanOnConnection;
        this.timeToWaitAfterConn = timeToWaitAfterConn;
        this.timeToWaitAfterAuth = timeToWaitAfterAuth;
        this.timeToWaitBetweenActions = timeToWaitBetweenActions;
        this.timeToWaitAfterGattConnectionError = timeToWaitAfterGattConnectionError;
        this.connectionRssiThreshold = connectionRssiThreshold;
    }

    public int getReadWriteTimeOut() {
        return readWriteTimeOut;
    }

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public int getServicesDiscoveringTimeOut() {
        return servicesDiscoveringTimeOut;
    }

    public int getMaxConnectionsTries() {
        return maxConnectionsTries;
    }

    public boolean getIsAutoConnect() {
        return isAutoConnect;
    }

    public boolean getIsExecutedOnMainThread() {
        return isExecutedOnMainThread;
    }

    public int getMaxSimultaneousConnections() {
        return maxSimultaneousConnections;
    }

    public boolean getStopScanOnConnection() {
        return stopScanOnConnection;
    }

    public int getTimeToWaitAfterConn() {
        return timeToWaitAfterConn;
    }

    public int getTimeToWaitAfterAuth() {
        return timeToWaitAfterAuth;
    }

    public int getTimeToWaitBetweenActions() {
        return timeToWaitBetweenActions;
    }

    public int getTimeToWaitAfterGattConnectionError() {
        return timeToWaitAfterGattConnectionError;
    }

    public int getConnectionRssiThreshold() {
        return connectionRssiThreshold;
    }

    @Override
    public String toString() {
        // Fields are separated by commas with no spaces, the same layout the other value classes
        // in this package use.
        return "BLESettings{" +
        "readWriteTimeOut=" + readWriteTimeOut + "," +
        "connectionTimeOut=" + connectionTimeOut + "," +
        "servicesDiscoveringTimeOut=" + servicesDiscoveringTimeOut + "," +
        "maxConnectionsTries=" + maxConnectionsTries + "," +
        "isAutoConnect=" + isAutoConnect + "," +
        "isExecutedOnMainThread=" + isExecutedOnMainThread + "," +
        "maxSimultaneousConnections=" + maxSimultaneousConnections + "," +
        "stopScanOnConnection=" + stopScanOnConnection + "," +
        "timeToWaitAfterConn=" + timeToWaitAfterConn + "," +
        "timeToWaitAfterAuth=" + timeToWaitAfterAuth + "," +
        "timeToWaitBetweenActions=" + timeToWaitBetweenActions + "," +
        "timeToWaitAfterGattConnectionError=" + timeToWaitAfterGattConnectionError + "," +
        "connectionRssiThreshold=" + connectionRssiThreshold +
        "}";
    }
}
