/*
 * Immutable record of a beacon together with a configuration id: MAC address, babid, label, number
 * and confId, all fixed at construction.
 */
package com.telmeno.naosdk.fota;

public final class BeaconFota {
    final int id;
    final String macAddress;
    /**
     * Stored as an int, unlike Beacon's long factoryBabid, so converting a Beacon value into this
     * field can lose the high bits.
     */
    final int babid;
    final String label;
    final int number;
    final int confId;

    public BeaconFota(int id, String macAddress, int babid, String label, int number, int confId) {
        this.id = id;
        this.macAddress = macAddress;
        this.babid = babid;
        this.label = label;
        this.number = number;
        this.confId = confId;
    }

    public int getId() {
        return id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getBabid() {
        return babid;
    }

    public String getLabel() {
        return label;
    }

    public int getNumber() {
        return number;
    }

    public int getConfId() {
        return confId;
    }

    @Override
    public String toString() {
        return "BeaconFota{" +
        "id=" + id + "," +
        "macAddress=" + macAddress + "," +
        "babid=" + babid + "," +
        "label=" + label + "," +
        "number=" + number + "," +
        "confId=" + confId +
        "}";
    }
}
