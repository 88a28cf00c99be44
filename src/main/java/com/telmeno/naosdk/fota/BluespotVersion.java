/*
 * Wraps one version string set at construction; toString prints it as
 * BluespotVersion{version=...}, with null printed as "null".
 */
package com.telmeno.naosdk.fota;

/**
 * Firmware version read from a beacon.
 */
public final class BluespotVersion {
    final String version;

    public BluespotVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "BluespotVersion{" +
        "version=" + version +
        "}";
    }
}
