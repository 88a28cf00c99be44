/*
 * Immutable description of one circular GPS geofence: a site id, name, code, float centre
 * coordinates, radius and location timeout, all fixed at construction and read back through
 * getters. Lists of these are what IGPSGeofencingManager.registerGPSGeofences takes.
 */
package com.telmeno.naosdk.api;

/**
 * Data class for representation of a GPS geofence.
 */
public final class GeofenceOS {

    final int siteId;
    final String name;
    final String code;
    /**
     * As a float, a coordinate keeps only about seven significant digits, so a value such as
     * 48.8566132 may be stored as a nearby float.
     */
    final float lat;
    final float lon;
    final int radius;
    final int locationTimeout;

    /**
     * No range checks are made, so negative radii or out-of-range coordinates are stored exactly
     * as given.
     */
    public GeofenceOS(int siteId,
                      String name,
                      String code,
                      float lat,
                      float lon,
                      int radius,
                      int locationTimeout) {
        this.siteId = siteId;
        this.name = name;
        this.code = code;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        this.locationTimeout = locationTimeout;
    }

    public int getSiteId() {
        return siteId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    public int getRadius() {
        return radius;
    }

    public int getLocationTimeout() {
        return locationTimeout;
    }

    @Override
    public String toString() {
        return "GeofenceOS{" +
                "siteId=" + siteId +
                ",name=" + name +
                ",code=" + code +
                ",lat=" + lat +
                ",lon=" + lon +
                ",radius=" + radius +
                ",locationTimeout=" + locationTimeout +
                "}";
    }

}
