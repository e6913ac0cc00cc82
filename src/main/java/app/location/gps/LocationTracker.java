/*
 * Wraps the platform LocationManager so that one listener object can serve several providers at
 * once, and forwards fixes and provider events to a single LocationCallback on that callback's
 * Handler thread. Fixes pass through an optional LocationFilter, which compares each one with the
 * last accepted fix. Each provider can carry a timeout that restarts on every accepted fix and
 * calls onTimeout when it runs out. Satellite events from either the legacy GpsStatus listener or
 * the GnssStatus callback all go through dispatchStatus into a shared GnssStatusHolder. Call
 * setCallback before requestUpdates, because the timeout and the status callback both use the
 * Handler it creates.
 */
package app.location.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;

import java.util.HashMap;
import java.util.Map;

import logging.Logger;
import util.NetworkUtils;

@SuppressLint("MissingPermission")
public class LocationTracker implements LocationListener {

    private static final String TAG = LocationTracker.class.getSimpleName();

    private LocationManager locationManager;
    private LocationFilter filter;
    private LocationCallback callback;
    private Handler handler;

    private Location lastLocation;

    /**
     * Keyed by provider name. A provider requested without a timeout maps to null, so
     * removeUpdates still sees it as active.
     */
    private Map<String, TimeoutTask> timeoutTasks = new HashMap<>();

    private GnssStatusHolder statusHolder = new GnssStatusHolder();

    /**
     * Adds status and timeout hooks to LocationListener. Only location fixes must be handled; the
     * provider events do nothing by default.
     */
    public static abstract class LocationCallback implements LocationListener {

        public abstract void onGpsStatusChanged(int event, GnssStatusHolder holder);

        public abstract void onTimeout();

        @Override
        public abstract void onLocationChanged(Location location);

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    }

    private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        public void onGpsStatusChanged(int event) {
            GpsStatus oldStatus = statusHolder.getGpsStatus();
            GpsStatus status;
            if (oldStatus != null) {
                synchronized (oldStatus) {
                    // Passing the held status lets the location manager refill that same object
                    // instead of allocating a new one, and the lock on it is held for the whole
                    // refill.
                    status = locationManager.getGpsStatus(oldStatus);
                }
            } else {
                status = locationManager.getGpsStatus(oldStatus);
            }
            dispatchStatus(event, status);
        }
    };

    /**
     * These are static, so the first-fix time and the last satellite snapshot are shared by every
     * tracker instance.
     */
    private static int timeToFirstFix;
    private static GnssStatus lastGnssStatus;

    @TargetApi(24)
    private final GnssStatus.Callback gnssStatusCallback =  new GnssStatus.Callback() {

        // Below API level R, or before any satellite snapshot has arrived, this returns the
        // holder's current legacy status, which may be null; dispatchStatus handles that case.
        private GpsStatus toGpsStatus(GnssStatus gnssStatus) {
            if (gnssStatus == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return statusHolder.getGpsStatus();
            }
            return GpsStatus.create(lastGnssStatus, timeToFirstFix);
        }

        public void onStarted() {
            dispatchStatus(GpsStatus.GPS_EVENT_STARTED, toGpsStatus(lastGnssStatus));
        }

        public void onStopped() {
            dispatchStatus(GpsStatus.GPS_EVENT_STOPPED, toGpsStatus(lastGnssStatus));
        }

        public void onFirstFix(int ttff) {
            timeToFirstFix = ttff;
            dispatchStatus(GpsStatus.GPS_EVENT_FIRST_FIX, toGpsStatus(lastGnssStatus));
        }

        public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
            // Stored before the dispatch so that toGpsStatus builds from this newest snapshot.
            lastGnssStatus = status;
            dispatchStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS, toGpsStatus(lastGnssStatus));
        }
    };

    public LocationTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The gps provider accepts fine or background permission, and network also accepts coarse. Any
     * other provider name, such as passive, returns false.
     */
    public static boolean hasLocationPermission(Context context, String provider) {
        boolean hasPermission = false;
        if ("gps".equals(provider)) {
            hasPermission = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        } else if ("network".equals(provider)) {
            hasPermission = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        }
        return hasPermission;
    }

    /**
     * A null status falls back to the holder's last one. If that is null too, nothing is updated
     * and the callback is not called.
     */
    private void dispatchStatus(int event, @Nullable GpsStatus status) {
        if (status == null) {
            status = statusHolder.getGpsStatus();
        }

        if (status != null) {
            statusHolder.update(event, status);
            if (callback != null) {
                callback.onGpsStatusChanged(event, statusHolder);
            }
        }
    }

    public static final boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static final void openLocationSettings(Activity activity, int requestCode) {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        activity.startActivityForResult(intent, requestCode);
    }

    public void setFilter(LocationFilter filter) {
        this.filter = filter;
    }

    /**
     * Passing the current callback again keeps its existing Handler. A null callback drops both,
     * which also stops new timeouts from being scheduled. Without a looper, the Handler binds to
     * the calling thread's looper.
     */
    public void setCallback(LocationCallback callback, Looper looper) {
        if (callback == null) {
            handler = null;
            this.callback = null;
        } else if (this.callback == callback) {
            return;
        } else {
            this.callback = callback;
            handler = looper != null ? new Handler(looper) : new Handler();
        }
    }

    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        String provider = location.getProvider();
        if ("gps".equals(provider)) {
            // The holder sees every gps fix, including fixes the filter rejects on the next step.
            statusHolder.onGpsLocation(location);
        }
        // A rejected fix neither replaces lastLocation nor restarts the provider's timeout, so a
        // run of rejected fixes still ends in onTimeout.
        if (filter != null && !filter.filter(location, lastLocation)) {
            return;
        }
        lastLocation = location;
        if (callback != null) {
            callback.onLocationChanged(location);
        }
        TimeoutTask timeoutTask = timeoutTasks.get(provider);
        if (timeoutTask != null) {
            timeoutTask.restartTimeout();
        }
    }

    public void onProviderDisabled(String provider) {
        if ("gps".equals(provider)) {
            statusHolder.setEnabled(false);
            dispatchStatus(GpsStatus.GPS_EVENT_STOPPED, null);
        }
        if (callback != null) {
            callback.onProviderDisabled(provider);
        }
    }

    public void onProviderEnabled(String provider) {
        if (callback != null) {
            callback.onProviderEnabled(provider);
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Reports only the first drop from enabled to temporarily unavailable. Later repeats find
        // the holder already disabled and skip the dispatch.
        if ("gps".equals(provider)
                && status == LocationProvider.TEMPORARILY_UNAVAILABLE
                && statusHolder.isEnabled()) {
            statusHolder.setEnabled(false);
            dispatchStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS, null);
        }
        if (callback != null) {
            callback.onStatusChanged(provider, status, extras);
        }
    }

    /**
     * One task exists per provider and is posted on the callback's Handler. The provider name
     * serves as the removal token, so cancelling one task leaves other providers' timeouts queued.
     */
    private class TimeoutTask implements Runnable {

        private final Handler handler;

        private final String provider;
        private int timeoutMillis;

        public TimeoutTask(Handler handler, String provider) {
            this.handler = handler;
            this.provider = provider;
        }

        /**
         * Reuses the duration from the last scheduleTimeout call.
         */
        private void restartTimeout() {
            scheduleTimeout(timeoutMillis);
        }

        public void cancelTimeout() {
            handler.removeCallbacks(this, provider);
        }

        public void scheduleTimeout(int timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            // Any pending post is removed before the new one, so only one countdown per task is
            // queued.
            handler.removeCallbacks(this, provider);
            NetworkUtils.postDelayed(handler, this, provider, timeoutMillis);
        }

        public void run() {
            Logger.warn(TAG, "location timeout! provider = " + provider);
            // The callback is read when the timer fires, so clearing it beforehand silences the
            // timeout.
            if (callback != null) {
                callback.onTimeout();
            }
        }
    }

    /**
     * Each flag bit selects one field to compare, and the same bit is set in the result when that
     * field is equal: 1 latitude, 2 longitude, 4 altitude, 8 time, 16 speed, 32 accuracy, 64
     * bearing, 128 provider. For flags 3 with equal latitudes but different longitudes, the result
     * is 1. An optional field counts as equal only when both fixes have it or both lack it, and
     * the stored numbers match.
     */
    public static int compareLocations(Location lhs, Location rhs, int flags) {
        int equalFields = 0;
        if ((flags & 1) != 0 && lhs.getLatitude() == rhs.getLatitude()) {
            equalFields |= 1;
        }
        if ((flags & 2) != 0 && lhs.getLongitude() == rhs.getLongitude()) {
            equalFields |= 2;
        }
        if ((flags & 4) != 0 && lhs.hasAltitude() == rhs.hasAltitude()
                && lhs.getAltitude() == rhs.getAltitude()) {
            equalFields |= 4;
        }
        if ((flags & 8) != 0 && lhs.getTime() == rhs.getTime()) {
            equalFields |= 8;
        }
        if ((flags & 16) != 0 && lhs.hasSpeed() == rhs.hasSpeed()
                && lhs.getSpeed() == rhs.getSpeed()) {
            equalFields |= 16;
        }
        if ((flags & 32) != 0 && lhs.hasAccuracy() == rhs.hasAccuracy()
                && lhs.getAccuracy() == rhs.getAccuracy()) {
            equalFields |= 32;
        }
        if ((flags & 64) != 0 && lhs.hasBearing() == rhs.hasBearing()
                && lhs.getBearing() == rhs.getBearing()) {
            equalFields |= 64;
        }
        // A null provider compares as the empty string, so two null providers match.
        return (flags & 128) != 0 && ((lhs.getProvider() != null) ? lhs.getProvider() : "").equals((rhs
                .getProvider() != null) ? rhs.getProvider() : "") ? equalFields | 128 : equalFields;
    }

    public boolean requestUpdates(String provider, long minTime, float minDistance,
                                  int timeout) {
        TimeoutTask timeoutTask = null;
        // Clearing first means a repeat request for the same provider replaces its earlier
        // registration and timeout.
        removeUpdates(provider);
        // getProviders(false) also lists disabled providers, so only an unknown name returns
        // false.
        if (!locationManager.getProviders(false).contains(provider)) {
            return false;
        }

        // When a callback is set, fixes arrive on the callback's looper.
        Looper looper = handler != null ? handler.getLooper() : null;
        locationManager.requestLocationUpdates(provider, minTime, minDistance, this, looper);
        if ("gps".equals(provider)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                locationManager.registerGnssStatusCallback(gnssStatusCallback, handler);
            } else {
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
            // For example, minTime 1000 with minDistance 0 counts as slow updates.
            if (minTime <= 2 && minDistance == 0) {
                statusHolder.setFastUpdates(true);
            } else {
                statusHolder.setFastUpdates(false);
            }
        }

        // With no callback Handler, or with a timeout of zero or less, no timer runs.
        if (handler != null && timeout > 0) {
            timeoutTask = new TimeoutTask(handler, provider);
            timeoutTask.scheduleTimeout(timeout);
        }
        // Stored even when null, so removeUpdates recognises the provider as requested.
        timeoutTasks.put(provider, timeoutTask);
        return true;
    }

    public void removeUpdates(String provider) {
        boolean timeoutTaskFound = false;
        TimeoutTask timeoutTask = null;

        if (timeoutTasks.containsKey(provider)) {
            timeoutTask = timeoutTasks.get(provider);
            timeoutTasks.remove(provider);
            timeoutTaskFound = true;
        }

        if (timeoutTaskFound) {
            // The one listener serves every provider, so location updates are removed only once no
            // requested provider remains.
            if (timeoutTasks.size() == 0) {
                locationManager.removeUpdates(this);
            }

            if ("gps".equals(provider)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
                } else {
                    locationManager.removeGpsStatusListener(gpsStatusListener);
                }
            }

            if (timeoutTask != null) {
                timeoutTask.cancelTimeout();
            }
        }
        // Reset even for an unknown provider, so the filter's next comparison starts without a
        // previous fix.
        lastLocation = null;
    }
}
