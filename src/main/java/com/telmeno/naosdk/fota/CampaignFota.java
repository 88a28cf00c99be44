package com.telmeno.naosdk.fota;

import java.util.ArrayList;

/**
 * Struct that contains a campaign fota information.
 */
public final class CampaignFota {
    /**
     * Default constructor.
     */
    public CampaignFota(
            int id,
            String name,
            ArrayList<Integer> beaconToProcess,
            ArrayList<GeoPoint> polygon
    ) {
        this.id = id;
        this.name = name;
        // Both lists are stored as passed, not copied; a caller holding them can still change this
        // campaign.
        this.beaconToProcess = beaconToProcess;
        this.polygon = polygon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Beacon identifiers, used as keys into the beacon map to find each beacon's configuration.
     */
    public ArrayList<Integer> getBeaconToProcess() {
        return beaconToProcess;
    }

    public ArrayList<GeoPoint> getPolygon() {
        return polygon;
    }

    @Override
    public String toString() {
        return "CampaignFota{"
                + "id=" + id + ","
                + "name=" + name + ","
                + "beaconToProcess=" + beaconToProcess + ","
                + "polygon=" + polygon
                + "}";
    }

    /**
     * The campaign fota identifier.
     */
    final int id;

    /**
     * The campaign fota name.
     */
    final String name;

    /**
     * The campaign fota beacons to process.
     */
    final ArrayList<Integer> beaconToProcess;

    /**
     * The campaign fota polygon.
     */
    final ArrayList<GeoPoint> polygon;
}
