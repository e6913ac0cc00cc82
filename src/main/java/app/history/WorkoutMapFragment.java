/*
 * Shows a finished workout's summary numbers, a child detail fragment and a non-interactive map of
 * its route with start and finish markers. The map arrives asynchronously: onResume asks the route
 * map child for its map, onMapReady stores and configures it, and once the map has loaded the
 * activity's loader 602 fetches the route points. onLoadFinished turns those points into a
 * polyline and fits the camera to them. Each camera change redraws the line at a width derived
 * from the current scale. onDestroyView stops the loader and drops the map so its callbacks do not
 * outlive the view.
 */
package app.history;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.history.WorkoutDetailFragment;
import com.branotix.fenvazo.ui.history.WorkoutRouteActivity;
import com.fenvazo.ui.workout.RouteMapFragment;
import com.fenvazo.ui.workout.WorkoutFormatter;

import java.util.ArrayList;

import app.training.DataManager;
import app.training.SportWaypoint;
import app.training.WorkoutSummary2;
import app.util.AppUtils2;
import app.util.MapUtils;

public class WorkoutMapFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<LatLng>>, OnMapReadyCallback {

    private final static String TAG = WorkoutMapFragment.class.getSimpleName();

    private View rootView;
    /**
     * Null until onMapReady and again after onDestroyView; each method that uses it checks it
     * first.
     */
    private GoogleMap map;
    /**
     * Kept so the camera listener can rebuild the line with a new width without reloading the
     * points.
     */
    private PolylineOptions polylineOptions;
    /**
     * Non-null only once a route is drawn, and the camera listener redraws only in that case.
     */
    private Polyline polyline;
    private long workoutId;

    /**
     * Converts a 6-meter line into pixels. The ground distance between screen pixels (0,0) and
     * (1,0) gives meters per pixel, and 6 divided by that value is clamped to 10..20. For example,
     * 0.5 m per pixel gives 12; 2 m per pixel gives 3, which rises to 10; and 0.1 m per pixel
     * gives 60, which drops to 20.
     */
    private float computeLineWidth() {
        // Returns 0 when there is no map yet.
        if (map == null) {
            return 0f;
        }

        Projection projection = map.getProjection();

        LatLng latLng1 = projection.fromScreenLocation(new Point(0, 0));
        LatLng latLng2 = projection.fromScreenLocation(new Point(1, 0));

        float[] results = new float[1];

        Location.distanceBetween(
                latLng1.latitude, latLng1.longitude,
                latLng2.latitude, latLng2.longitude,
                results
        );

        float metersPerPixel = results[0];

        // A zero distance makes 6f / 0 positive infinity in float math, and the upper clamp turns
        // that into 20.
        float lineWidth = 6f / metersPerPixel;

        if (lineWidth < 10f) {
            lineWidth = 10f;
        }

        if (lineWidth > 20f) {
            lineWidth = 20f;
        }

        return lineWidth;
    }

    /**
     * Turns the map into a fixed view: scroll, tilt and zoom gestures are off, as are the zoom and
     * compass controls. The listeners added here depend on the map field staying set.
     */
    private void setupMap() {
        if (map == null) {
            return;
        }

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Insets the map's usable area by 40 pixels on each side.
        map.setPadding(40,40,40,40);

        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setScrollGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(false);

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Caps the zoom three levels below the map's maximum; with a maximum of 21 the cap
                // is 18. moveCamera fires this listener again, and that call passes the check.
                float maxZoomValue = map.getMaxZoomLevel() - 3;
                if (cameraPosition.zoom > maxZoomValue) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, maxZoomValue));
                }

                // Removes the line and adds it again from the saved options, with a width
                // recomputed for the new scale. Before the route loads, polyline is null and
                // nothing is redrawn.
                if (polyline != null) {
                    polyline.remove();

                    polylineOptions.width(computeLineWidth());

                    polyline = map.addPolyline(polylineOptions);
                }
            }
        });

        // Route loading starts only after the map reports that it has loaded, so onLoadFinished
        // runs with map set.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The id travels in the loader arguments, and onCreateLoader reads it from there.
                // Loader 602 lives on the activity's loader manager, which is why onDestroyView
                // destroys it by that id.
                Bundle args = new Bundle();
                args.putLong("workoutId", workoutId);

                // load the route points of this workout
                getActivity().getSupportLoaderManager().initLoader(602, args, WorkoutMapFragment.this);
            }
        });
    }

    /**
     * Requests the map only once. It returns early when a map is already held or when no route map
     * child exists, as when onCreateView found maps unavailable.
     */
    private void loadMapFragment() {
        if (map != null) {
            return;
        }

        SupportMapFragment mapFragment = (RouteMapFragment)getChildFragmentManager().findFragmentById(R.id.routeMapFragment);

        if (mapFragment == null) {
            return;
        }

        // onMapReady is the callback; it stores the map and calls setupMap.
        mapFragment.getMapAsync(this);
    }

    /**
     * Stores the workout id in the arguments for onCreate to read.
     */
    public static WorkoutMapFragment newInstance(long workoutId) {
        WorkoutMapFragment f = new WorkoutMapFragment();
        Bundle args = new Bundle();
        args.putLong("workoutId", workoutId);
        f.setArguments(args);
        return f;
    }

    /**
     * Builds the line and the bounds in one pass over the points, then adds markers at the first
     * and last point and fits the camera before adding the line. With a single point, both markers
     * sit on the same spot.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<LatLng>> loader, ArrayList<LatLng> data) {
        // A result that arrives with no map, or with no points, draws nothing and leaves polyline
        // null.
        if (map == null) {
            return;
        }

        if (data.size() <= 0) {
            return;
        }

        polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.parseColor("#00A2E8"));
        polylineOptions.width(computeLineWidth());
        // Geodesic segments follow the earth's curve between consecutive points.
        polylineOptions.geodesic(true);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (int i = 0; i < data.size(); i++) {
            LatLng latLng = data.get(i);

            builder.include(latLng);
            polylineOptions.add(latLng);
        }

        LatLng latLngStart = data.get(0);
        MarkerOptions markerStart = MapUtils.createMarkerOptions(getActivity(), latLngStart, R.drawable.marker_start, 50, 50, 0.104166664f, 0.9375f, 0.8f);
        map.addMarker(markerStart);
        LatLng latLngFinish = data.get(data.size() - 1);
        MarkerOptions markerFinish = MapUtils.createMarkerOptions(getActivity(), latLngFinish, R.drawable.marker_finish, 50, 50, 0.104166664f, 0.9375f, 0.8f);
        map.addMarker(markerFinish);

        // Fits the camera to the bounds of all points. For a small route the zoom cap in the
        // camera listener can then pull the zoom back.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
        map.moveCamera(update);

        polyline = map.addPolyline(polylineOptions);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * A saved workout id overrides the one from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            workoutId = getArguments().getLong("workoutId");
        }
        if (savedInstanceState != null) {
            workoutId = savedInstanceState.getLong("m_workoutId");
        }
    }

    /**
     * Uses the id from the loader arguments rather than the field; the two match because
     * onMapLoaded puts the field's value there.
     */
    @Override
    public Loader<ArrayList<LatLng>> onCreateLoader(int id, Bundle args) {
        long workoutId = args.getLong("workoutId");
        return new RouteLoader(getActivity(), workoutId);
    }

    /**
     * Fills the summary labels from the cached workout summary, then adds the route map and detail
     * children in one transaction and wires the full-route button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WorkoutFormatter formatter = new WorkoutFormatter(inflater.getContext());

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_workout_map, container, false);

        TextView timeLabel = (TextView)rootView.findViewById(R.id.chartSecondsLabel);
        TextView dataLabel = (TextView)rootView.findViewById(R.id.chartDistanceLabel);
        TextView dataMetricLabel = (TextView)rootView.findViewById(R.id.chartKmLabel);
        TextView paceLabel = (TextView) rootView.findViewById(R.id.chartMinLabel);
        TextView paceMetricLabel = (TextView) rootView.findViewById(R.id.chartMinLabel2);

        DataManager dm = new DataManager(getActivity());
        // getCachedDayEntry must return a summary for this id, because the labels below read it
        // without a check.
        WorkoutSummary2 summ = dm.getCachedDayEntry(workoutId);

        WorkoutFormatter wfmt = new WorkoutFormatter(getActivity());
        // Duration is cast to int for formatHms and distance to long for formatDistanceValue. Both
        // unit labels follow isMetric.
        timeLabel.setText(formatter.formatHms((int) summ.getDuration()));
        dataLabel.setText(wfmt.formatDistanceValue((long) summ.getDistance()));
        dataMetricLabel.setText(getString(wfmt.isMetric() ? R.string.metric_km : R.string.standard_mile));
        paceLabel.setText(wfmt.formatPace(summ.getAvgPace()));
        paceMetricLabel.setText(getString(wfmt.isMetric() ? R.string.metric_min_per_km : R.string.standard_min_per_mile));

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction childTransaction = childFragmentManager.beginTransaction();

        // map fragment for the route
        if (MapUtils.checkMapAvailable(getActivity(), false, 0)) {
            // The route map child is added only when maps are available, and it is replaced each
            // time the view is created. Without it, loadMapFragment finds nothing and no map
            // appears.
            RouteMapFragment routeFragment = new RouteMapFragment();
            childTransaction.replace(R.id.routeMapFragment, routeFragment);
        }

        WorkoutDetailFragment detailFragment = (WorkoutDetailFragment)childFragmentManager.findFragmentById(R.id.detailFragment);
        // The detail child survives in the child manager across recreation, so it is added only
        // when missing.
        if (detailFragment == null) {
            detailFragment = WorkoutDetailFragment.newInstance(workoutId);
            childTransaction.replace(R.id.detailFragment, detailFragment);
        }

        // A single commit schedules both children.
        childTransaction.commit();

        Button viewRouteButton = (Button)rootView.findViewById(R.id.viewRouteButton);
        viewRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataManager dm = new DataManager(getActivity());
                ArrayList<SportWaypoint> routes = dm.getItemsForDay(workoutId);

                // A route needs at least two waypoints; a null, empty or single-point list shows a
                // toast instead.
                if (routes == null || routes.size() <= 1) {
                    String message = getString(R.string.no_route_to_show);
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                    toast.show();

                    return;
                }

                Intent intent = new Intent(getActivity(), WorkoutRouteActivity.class);
                Bundle extras = new Bundle();
                // Passed under the key workout_id, not the workoutId key used in this fragment's
                // own bundles.
                extras.putLong("workout_id", workoutId);
                intent.putExtras(extras);
                startActivityForResult(intent, 0);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the route loader and detaches the map callbacks so they no longer reach this
        // fragment after its view is gone. The map field is cleared, so a later loadMapFragment
        // requests the map of the new view.
        AppUtils2.destroyLoader(getActivity(), 602);

        if (map != null) {
            map.setOnMapLoadedCallback(null);
            map.setOnCameraChangeListener(null);
        }
        map = null;
        // With the polyline cleared, the camera listener of a later map skips redrawing until
        // onLoadFinished draws a new route.
        polyline = null;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<LatLng>> loader) {}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map before calling setupMap, which returns early when map is null.
        map = googleMap;

        setupMap();
    }

    @Override
    public void onResume() {
        // The map is requested only when maps are available, matching the check that added the map
        // child in onCreateView.
        if (MapUtils.checkMapAvailable(getActivity(), false, 0)) {
            loadMapFragment();
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same key that onCreate reads.
        outState.putLong("m_workoutId", workoutId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
