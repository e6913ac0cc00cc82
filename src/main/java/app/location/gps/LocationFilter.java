package app.location.gps;

import android.location.Location;

/** Decides whether a fix (from) is taken, given the fix taken before it (to, null at first). */
public abstract class LocationFilter {
    public abstract boolean filter(Location fromLocation, Location toLocation);
}
