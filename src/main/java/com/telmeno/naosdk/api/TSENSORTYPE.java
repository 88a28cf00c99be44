/*
 * Kinds of sensor the engine distinguishes; BleSensor tags its frames with BLE.
 */
package com.telmeno.naosdk.api;

/**
 * Sensor types
 */
public enum TSENSORTYPE {
    WIFI,
    BLE,
    MEMS,
    LOCOS,
    MEMS_MAGNETO,
    CELLID,
    CELLINFO
}
