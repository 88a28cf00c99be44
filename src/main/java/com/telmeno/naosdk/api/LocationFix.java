/*
 * Immutable value holding one position fix: a time, x, y and z coordinates, horizontal accuracy,
 * heading, and flags for being on a graph and being indoors. The constructor sets every value
 * once, and getters read them.
 */
package com.telmeno.naosdk.api;

public final class LocationFix {
    /**
     * Fields are package-private and final, so code in this package can read them directly but
     * nothing can reassign them after construction.
     */
    final long time;
    final double x;
    final double y;
    final double z;
    final double hrzAccuracy;
    final double heading;
    final boolean isOnGraph;
    final boolean isIndoor;

    public LocationFix(long time,
                       double x,
                       double y,
                       double z,
                       double hrzAccuracy,
                       double heading,
                       boolean isOnGraph,
                       boolean isIndoor) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.z = z;
        this.hrzAccuracy = hrzAccuracy;
        this.heading = heading;
        this.isOnGraph = isOnGraph;
        this.isIndoor = isIndoor;
    }

    public long getTime() {
        return time;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getHrzAccuracy() {
        return hrzAccuracy;
    }

    public double getHeading() {
        return heading;
    }

    public boolean getIsOnGraph() {
        return isOnGraph;
    }

    public boolean getIsIndoor() {
        return isIndoor;
    }

    @Override
    public String toString() {
        // Builds a single-line summary listing every field in declaration order, for logging or
        // debugging.
        return "LocationFix{" +
                "time=" + time +
                ",x=" + x +
                ",y=" + y +
                ",z=" + z +
                ",hrzAccuracy=" + hrzAccuracy +
                ",heading=" + heading +
                ",isOnGraph=" + isOnGraph +
                ",isIndoor=" + isIndoor +
        "}";
    }
}
