/*
 * Holds a mission's id, name and beacon list, set once in the constructor; getBeacons returns that
 * same list, so changes made through it alter the mission.
 */
package com.telmeno.naosdk.fota;

import java.util.ArrayList;

/**
 * A beacon configuration mission: the beacons to configure. The list is held by reference.
 */
public final class BeaconConfMission {
    final int id;
    final String name;
    final ArrayList<Beacon> beacons;

    public BeaconConfMission(int id, String name, ArrayList<Beacon> beacons) {
        this.id = id;
        this.name = name;
        this.beacons = beacons;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Beacon> getBeacons() {
        return beacons;
    }

    @Override
    public String toString() {
        // The beacons print through ArrayList.toString, which calls each Beacon's own toString.
        return "BeaconConfMission{" +
        "id=" + id + "," +
        "name=" + name + "," +
        "beacons=" + beacons +
        "}";
    }
}
