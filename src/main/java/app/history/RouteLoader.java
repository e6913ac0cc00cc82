/*
 * Reads a workout's waypoints on a background thread and turns them into a flat list of map
 * positions, reading the store again each time the loader starts.
 */
package app.history;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import app.training.DataManager;
import app.training.SportWaypoint;

/** Loads the positions of a workout's stored waypoints, lost fixes (-1, -1) left out. */
public class RouteLoader extends AsyncTaskLoader<ArrayList<LatLng>> {
    private final long workoutId;

    public RouteLoader(Context context, long workoutId) {
        super(context);
        this.workoutId = workoutId;
    }

    @Override
    protected void onStartLoading() {
        // Forcing a load on every start means no earlier result is reused, so each start reads the
        // store afresh.
        forceLoad();
    }

    @Override
    public ArrayList<LatLng> loadInBackground() {
        ArrayList<LatLng> route = new ArrayList<>();
        ArrayList<SportWaypoint> waypoints = new DataManager(getContext()).getItemsForDay(workoutId);
        // A missing waypoint list gives an empty route, never null, so callers can iterate without
        // a check.
        if (waypoints == null) return route;
        for (SportWaypoint w : waypoints) {
            // The point is skipped only when both coordinates are -1; a point with just one of
            // them at -1 is kept.
            if (w.getLatitude() == -1 && w.getLongitude() == -1) continue;
            route.add(new LatLng(w.getLatitude(), w.getLongitude()));
        }
        return route;
    }
}
