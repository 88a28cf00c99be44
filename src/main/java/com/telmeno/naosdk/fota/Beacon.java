/*
 * Immutable record of one beacon: a numeric id, MAC address string, factory babid, label and
 * number, set once in the constructor and exposed through getters and toString.
 */
package com.telmeno.naosdk.fota;

public final class Beacon {
    final int id;
    final String macAddress;
    final long factoryBabid;
    final String label;
    final int number;

    public Beacon(int id, String macAddress, long factoryBabid, String label, int number) {
        this.id = id;
        this.macAddress = macAddress;
        this.factoryBabid = factoryBabid;
        this.label = label;
        this.number = number;
    }

    public int getId() {
        return id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * This babid is a long, while BeaconFota stores its babid as an int, so values beyond the int
     * range fit only here.
     */
    public long getFactoryBabid() {
        return factoryBabid;
    }

    public String getLabel() {
        return label;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return "Beacon{" +
        "id=" + id + "," +
        "macAddress=" + macAddress + "," +
        "factoryBabid=" + factoryBabid + "," +
        "label=" + label + "," +
        "number=" + number +
        "}";
    }
}
