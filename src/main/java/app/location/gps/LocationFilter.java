package app.location.gps;

import android.location.Location;

/** Decides whether a fix (location) is taken, given the fix taken before it (previous, null at first). */
public abstract class LocationFilter {
    public abstract boolean filter(Location location, Location previous);
}
