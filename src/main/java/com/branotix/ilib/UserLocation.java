package com.branotix.ilib;

import android.location.Location;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A place the user was at: the time in seconds, latitude and longitude in degrees and the accuracy
 * in meters (-1 when unknown). Stored as a location blob (type 8): time as a little-endian int64,
 * latitude and longitude as doubles and the accuracy as a float.
 */
public class UserLocation {
    public long time;
    public double latitude;
    public double longitude;
    public double accuracy = -1.0;

    public UserLocation() {
    }

    public UserLocation(Location location, long time) {
        this.time = time;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.hasAccuracy() ? location.getAccuracy() : -1.0;
    }

    /** Reads a location blob; false when it is too short. */
    public boolean fromBlob(byte[] blob) {
        if (blob == null) {
            return false;
        }
        try {
            ByteBuffer b = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
            long t = b.getLong();
            double lat = b.getDouble();
            double lng = b.getDouble();
            float acc = b.getFloat();
            time = t;
            latitude = lat;
            longitude = lng;
            accuracy = acc;
            return true;
        } catch (BufferUnderflowException e) {
            return false;
        }
    }
}
