package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/** Map helpers shared by the route, share and live workout maps. */
public class MapUtils {
    /** The request code under which the location permission is asked. */
    public static final int REQUEST_LOCATION = 109;
    private static final double EARTH_RADIUS_KM = 6371.009;

    /** The setting (default shared preferences) holding the reverse geocoding server's base URL. */
    public static final String PREF_GEOCODE_URL = "geocode_url";

    /**
     * The reverse geocoding server: the geocode_url setting, else the system property
     * fenvazo.geocode, else Google's own address; without a trailing slash.
     */
    public static String geocodeUrl(Context context) {
        String url = context == null ? null : PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_GEOCODE_URL, null);
        if (url == null) url = System.getProperty("fenvazo.geocode", "https://maps.googleapis.com");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Whether a map can be shown; the map library is part of the app, so it can. */
    public static boolean checkMapAvailable(Context context, boolean showDialog, int requestCode) {
        return context != null;
    }

    /** Whether the app may read the location; when it may not and ask is set, the user is asked. */
    public static boolean checkLocationPermission(Activity activity, boolean ask) {
        boolean granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!granted && ask) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
        return granted;
    }

    /** A marker from a drawable scaled to width x height dp, anchored at (anchorU, anchorV). */
    public static MarkerOptions createMarkerOptions(Context context, LatLng position, int drawableId, int width, int height, float anchorU, float anchorV, float alpha) {
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), drawableId);
        if (b == null) b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        b = Bitmap.createScaledBitmap(b, Math.max(1, (int) (width * density)), Math.max(1, (int) (height * density)), true);
        return new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(b)).anchor(anchorU, anchorV).alpha(alpha);
    }

    public static Point toScreenPoint(LatLng latLng, GoogleMap map) {
        return map.getProjection().toScreenLocation(latLng);
    }

    public static LatLng fromScreenLocation(Point point, GoogleMap map) {
        return map.getProjection().fromScreenLocation(point);
    }

    /** The point distanceKm away from start along the bearing (degrees from north), on a sphere. */
    public static LatLng computeOffset(LatLng start, double distanceKm, double bearing) {
        double d = distanceKm / EARTH_RADIUS_KM, b = Math.toRadians(bearing);
        double lat1 = Math.toRadians(start.latitude), lng1 = Math.toRadians(start.longitude);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
        double lng2 = lng1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }

    /** Keeps the screen on while a workout runs (keepOn) or lets it sleep again. */
    public static void applyWindowSettings(Activity activity, boolean keepOn, int unused) {
        if (activity == null) return;
        if (keepOn) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
