/*
 * Holds the latest position fix with its time and a distance value, and measures how far another
 * point lies from that fix.
 */
package com.branotix.ilib.service;

import android.location.Location;

class LocationFix {
    public long timestamp = 0;
    public double latitude = 0.0d;
    public double longitude = 0.0d;
    public long distance = 0;

    LocationFix() {
    }

    void update(long timestamp, double lat, double lng, long distance) {
        this.timestamp = timestamp;
        this.latitude = lat;
        this.longitude = lng;
        this.distance = distance;
    }

    /**
     * Returns metres from Location.distanceBetween, widened from float; the stored distance field
     * plays no part.
     */
    double distanceTo(double lat, double lng) {
        float[] results = new float[1];
        Location.distanceBetween(this.latitude, this.longitude, lat, lng, results);
        return results[0];
    }
}
