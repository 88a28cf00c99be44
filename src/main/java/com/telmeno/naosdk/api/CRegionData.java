/*
 * Immutable pair of a region's numeric id and name set in the constructor; toString prints both,
 * as in CRegionData{id=3,name=Hall}.
 */
package com.telmeno.naosdk.api;

/**
 * Identity of the region that a geofence polygon outlines.
 */
public final class CRegionData {
    final int id;
    final String name;

    public CRegionData(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "CRegionData{" +
                "id=" + id +
                ",name=" + name +
        "}";
    }
}
