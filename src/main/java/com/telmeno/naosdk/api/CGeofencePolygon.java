/*
 * Pairs a region's data with the list of vertices outlining its polygon, and exposes both through
 * getters and a one-line text form.
 */
package com.telmeno.naosdk.api;

import java.util.ArrayList;

public final class CGeofencePolygon {
    final CRegionData regionData;
    final ArrayList<CPolygonVertex> vertices;

    public CGeofencePolygon(
            CRegionData regionData,
            ArrayList<CPolygonVertex> vertices) {
        this.regionData = regionData;
        this.vertices = vertices;
    }

    public CRegionData getRegionData() {
        return this.regionData;
    }

    /**
     * Returns the list the constructor stored, not a copy, so a caller's changes to it show in
     * this object.
     */
    public ArrayList<CPolygonVertex> getVertices() {
        return this.vertices;
    }

    @Override
    public String toString() {
        return "CGeofencePolygon{" +
                "regionData=" + regionData +
                "," +
                "vertices=" + vertices +
                "}";
    }
}
