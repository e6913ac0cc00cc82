package app.history;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import app.picker.RoutePoint;
import app.training.DataManager;
import app.training.SportWaypoint;

/**
 * Loads a workout's stored waypoints as route points. Speeds are stored in metres per hour and
 * come out in m/s; a waypoint at (-1, -1) marks a lost fix, so the next point starts a new run.
 */
public class WorkoutRouteLoader extends AsyncTaskLoader<ArrayList<RoutePoint>> {
    private final long workoutId;

    public WorkoutRouteLoader(Context context, long workoutId) {
        super(context);
        this.workoutId = workoutId;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public ArrayList<RoutePoint> loadInBackground() {
        ArrayList<RoutePoint> route = new ArrayList<>();
        ArrayList<SportWaypoint> waypoints = new DataManager(getContext()).getItemsForDay(workoutId);
        if (waypoints == null) return route;
        boolean gap = false;
        for (SportWaypoint w : waypoints) {
            if (w.getLatitude() == -1 && w.getLongitude() == -1) {
                gap = true;
                continue;
            }
            RoutePoint p = new RoutePoint(w.getTime(), w.getDuration(), new LatLng(w.getLatitude(), w.getLongitude()),
                    w.getAltitude(), Math.max(0, w.getSpeed()) / 3600f, w.getHeartRate(), (w.getFlag() & 1) != 0);
            p.setDistance(w.getDistance());
            if (gap) p.setBreakPoint(true);
            gap = false;
            route.add(p);
        }
        return route;
    }
}
