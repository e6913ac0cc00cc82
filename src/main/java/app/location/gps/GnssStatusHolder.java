package app.location.gps;

import android.location.GpsStatus;
import android.location.Location;

/**
 * The latest GPS state that LocationTracker hands its callback: the satellite status, the last
 * GPS fix, whether GPS is on and whether fast updates were asked for.
 */
public class GnssStatusHolder {
    private GpsStatus gpsStatus;
    private Location location;
    private boolean enabled = true;
    private boolean fastUpdates;

    public synchronized void update(int event, GpsStatus status) {
        gpsStatus = status;
        if (event == GpsStatus.GPS_EVENT_STARTED || event == GpsStatus.GPS_EVENT_FIRST_FIX) {
            enabled = true;
        } else if (event == GpsStatus.GPS_EVENT_STOPPED) {
            enabled = false;
        }
    }

    public synchronized GpsStatus getGpsStatus() {
        return gpsStatus;
    }

    public synchronized boolean hasStatus() {
        return gpsStatus != null;
    }

    public synchronized void onGpsLocation(Location location) {
        this.location = location;
        enabled = true;
    }

    public synchronized Location getLocation() {
        return location;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setFastUpdates(boolean fastUpdates) {
        this.fastUpdates = fastUpdates;
    }
}
