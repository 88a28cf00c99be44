package com.telmeno.naosdk.api;

/**
 * One vertex of a geofence polygon; x is the longitude and y the latitude, as in LocationFix.
 */
public final class CPolygonVertex {
    final double x;
    final double y;

    /**
     * Immutable; equals is not overridden, so equal coordinates do not make equal vertices.
     */
    public CPolygonVertex(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        return "CPolygonVertex{" +
                "x=" + x +
                ",y=" + y +
        "}";
    }
}
