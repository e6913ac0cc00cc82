package app.history;

import android.app.Activity;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.branotix.ilib.service.WorkoutTracker;
import com.fenvazo.ui.workout.WorkoutFormatter;
import com.fenvazo.ui.workout.WorkoutRouteView;

import display.DisplayUtils;
import app.common.RouteSimplifier;
import logging.Logger;
import app.picker.RoutePoint;
import app.training.DataManager;
import app.training.WorkoutSummary2;
import app.util.AppUtils2;
import app.util.MapUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves both as the loader callback for the route point list and as the map-ready callback; the
 * GoogleMap arrives through the inner fragment's getMapAsync call in attachRouteFragment.
 */
public class RouteMapFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<RoutePoint>>, OnMapReadyCallback {
    private static final String TAG = RouteMapFragment.class.getSimpleName();

    /**
     * Created in onCreate with no Looper argument, so it runs on the thread that calls onCreate.
     * Message codes: 0 moves the camera to the CameraUpdate in obj, 1 animates to lastLocation, 2
     * toggles the my-location button from a Long count, 3 redraws the route. It also runs
     * drawRoute's result and the idle-poll runnables, all removed in onDestroy.
     */
    private Handler mainHandler;
    private GoogleMap map;

    /**
     * True between onResume and onPause; a route drawn by the worker thread is discarded when it
     * arrives while this is false.
     */
    private boolean resumed;

    // Route data fields
    private ArrayList<IndexRange> visibleRanges;
    /**
     * Every loaded point is included here; centerRoute builds the camera bounds from this builder.
     */
    private LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    private LatLngBounds routeBounds;
    /**
     * Guarded by synchronizing on this list both when onLoadFinished refills it and when drawRoute
     * copies it, and kept index-aligned with routeLatLngs.
     */
    private ArrayList<RoutePoint> points = new ArrayList<>();

    // UI state variables
    private boolean autoCenter = true;
    private boolean followCamera = false;
    /**
     * Default for densities not listed in onCreate's switch; passed to routeView.setPath as the
     * line width.
     */
    private float strokeWidth = 5.0f;
    /**
     * Last camera zoom, capped at maxZoom by the camera listener and checked by the zoom-in
     * button.
     */
    private float currentZoom;
    /**
     * True while a finger is down or moving on the map; refreshRoute does nothing while it is set
     * and touch-up clears it.
     */
    private boolean panelOpen = false;
    /**
     * Set by waitForCameraIdle and cleared when polling finds the camera still; drawRoute's worker
     * and its posted result both stop when they see it set.
     */
    private boolean cameraMoving = false;
    /**
     * Target of handler message 1, which does nothing while this is null.
     */
    private Location lastLocation;
    /**
     * Set in the map-loaded callback; buttons, camera changes and refreshRoute are ignored until
     * then.
     */
    private boolean mapLoaded = false;
    /**
     * Non-null while an idle poll is scheduled, so a second waitForCameraIdle call does not start
     * a second polling loop.
     */
    private Runnable cameraIdleCheck;
    /**
     * LatLng under screen point (0,0) at the previous poll; an equal sample at the next poll means
     * the camera has stopped.
     */
    private LatLng lastCameraCenter;
    private GoogleMap.OnCameraChangeListener cameraChangeListener;

    /**
     * Raw-pixel gap between the touch and the view's left edge at ACTION_DOWN, subtracted from
     * later raw X values so the thumb keeps its position under the finger.
     */
    private int dragOffset;
    /**
     * Inset applied at both ends of the slider track in the thumb clamping and in findRealIndex's
     * position math.
     */
    private int paddingWidth;
    /**
     * Zoom ceiling, the map's maximum minus 3, enforced by the camera change listener.
     */
    private float maxZoom;

    // Workout information
    private long workoutId = -1;
    /**
     * Index into points of the current selection, -1 before any; moveSelection compares new
     * results against it to know the selection actually advanced.
     */
    private int realIndex = -1;
    private boolean metricUnits;
    /**
     * Positions of points in the same order, scanned against the viewport by updateVisibleRanges
     * and simplified by drawRoute.
     */
    private ArrayList<LatLng> routeLatLngs = new ArrayList<>();
    /**
     * Ground distance covered by one horizontal pixel, never below 5; drawRoute passes it to
     * RouteSimplifier so points closer than that on screen can be merged.
     */
    private double metersPerPixel = 5.0;

    // Speed levels and colors
    private float[] speedLevelsLow = { 0.8330f, 1.0550f, 1.2770f, 1.4990f, 1.7210f, 1.9440f, 2.1100f, 2.2770f, 2.4440f, 2.6100f, 2.7770f, 2.9430f, 3.1100f, 3.2760f, 3.4430f, 3.6110f };
    private float[] speedLevelsHigh = { 2.7770f, 3.0540f, 3.3320f, 3.6100f, 3.8820f, 4.1660f, 4.7210f, 5.2770f, 5.8320f, 6.3880f, 6.9440f, 7.4990f, 8.0550f, 8.6110f, 9.1660f, 9.7220f };
    /**
     * Ascending speed thresholds in meters per second read by speedColor; onCreate assigns
     * speedLevelsLow.
     */
    private float[] speedLevels;

    private float[] distanceLevels = { 0.0f, 1.111f, 2.222f, 3.333f, 4.444f, 5.555f, 6.666f, 7.777f, 8.888f, 9.999f, 11.111f, 12.221f, 13.332f, 14.443f, 15.554f, 16.665f };
    /**
     * Sixteen ARGB colors matched index by index to the sixteen speed thresholds; each has a full
     * alpha byte, so none equals 0, which drawRoute relies on as its no-open-segment marker.
     */
    private int[] zoneColors = { 0xFF00FF00, 0xFF35FF01, 0xFF68FF01, 0xFF9BFF01, 0xFFCFFF01, 0xFFFFFF00, 0xFFFFEE01, 0xFFFFDC01, 0xFFFFCA01, 0xFFFFB701, 0xFFFFA601, 0xFFFF8401, 0xFFFF6301, 0xFFFF4201, 0xFFFF2101, 0xFFFF0000 };

    // UI components
    private View rootView;
    /**
     * Overlay that receives the screen-space route path; its width and height also serve as the
     * visible map area for bubble placement and padded bounds.
     */
    private WorkoutRouteView routeView;
    private Button centerButton;
    private Button zoomInButton;
    private Button zoomOutButton;

    // Slider components
    private ViewGroup m_sliderFrame;
    private ImageView m_sliderThumb;

    // Markers and info bubble
    private ImageView currentMarker;
    private ImageView startMarker;
    private ImageView endMarker;
    /**
     * Starts invisible in onCreateView and is positioned and shown by showInfoBubble for each
     * selection.
     */
    private View m_infoBubble;
    private TextView bubbleTimeText;      // clock time of the selected point
    private TextView bubbleDistanceText;
    private TextView bubbleSpeedText;     // speed at the selected point
    private TextView bubbleHrText;
    private TextView bubbleZoneText;

    // Text panel components
    private TextView elapsedText;
    private TextView distanceText;
    private TextView zoneText;

    // Instantiate WorkoutFormatter to format values
    private WorkoutFormatter preferences;

    // Helper class to hold a range of indices
    private class IndexRange {
        public int startIndex;
        public int endIndex;

        public IndexRange(int start, int end) {
            startIndex = start;
            endIndex = end;
        }
    }

    // Touch listeners for the slider frame and thumb
    private View.OnTouchListener frameTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // if there're multiple touches, do nothing
            if (event.getPointerCount() > 1)
                return false;
            int nThumbWidth = m_sliderThumb.getWidth();
            // Right limit of the usable track, inside the right padding.
            int nFrameRight = m_sliderFrame.getWidth() - paddingWidth;
            boolean handled = true;
            int nRawX = (int)event.getRawX();

            Logger.debug(TAG, "X = " + nRawX + " m_paddingWidth = " + paddingWidth);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // The frame-relative offset recorded here is not read by ACTION_UP, which
                    // recomputes the position from the frame's X.
                    dragOffset = nRawX - (int) m_sliderFrame.getX();
                    Logger.debug(TAG, "ACTION_DOWN m_slierFrame.getX() =  " + m_sliderFrame.getX());
                    break;

                case MotionEvent.ACTION_UP:
                    // Converts raw X to frame-local X and clamps it so the thumb's center stays
                    // within the track; with thumb width 40, padding 0 and frame width 400, a
                    // release at 10 becomes 20 (thumb X 0) and one at 395 becomes 380 (thumb X
                    // 360).
                    nRawX -= (int) m_sliderFrame.getX();
                    if ((nRawX - paddingWidth - (nThumbWidth / 2)) < 0)
                        nRawX = (nThumbWidth / 2)+paddingWidth;
                    else if (nRawX > (nFrameRight - nThumbWidth / 2))
                        nRawX = (nFrameRight - nThumbWidth / 2);

                    // The thumb's X is its left edge, so half its width is subtracted from the
                    // center.
                    m_sliderThumb.setX(nRawX - nThumbWidth / 2);
                    Logger.debug(TAG, "m_sliderThumb.setX(nRawX)" + nRawX);
                    updateSelection();
                    break;

                // Move and cancel are consumed but ignored, so only the release repositions the
                // thumb.
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                    break;

                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    };

    /**
     * Dragging the thumb moves it with the finger and updates the selection at each step.
     */
    private View.OnTouchListener thumbTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // if there're multiple touches, do nothing
            if (event.getPointerCount() > 1)
                return false;
            boolean handled = true;
            int thumbX;

            int frameRight = m_sliderFrame.getWidth() - paddingWidth;
            int nThumbWidth = m_sliderThumb.getWidth();
            int nRawX = (int)event.getRawX();

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A hardware layer is used while dragging; ACTION_UP returns the thumb to no
                    // layer.
                    m_sliderThumb.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    dragOffset = nRawX - (int) m_sliderThumb.getX();
                    updateSelection();
                    break;

                case MotionEvent.ACTION_UP:
                    // Keeps the thumb's left edge between paddingWidth and frameRight minus thumb
                    // width; with padding 0, frame 400 and thumb 40, a computed X of -15 becomes 0
                    // and 390 becomes 360.
                    thumbX = nRawX - dragOffset;
                    if ((thumbX - paddingWidth) < 0)
                        thumbX = paddingWidth;
                    else if ((thumbX + nThumbWidth) >= frameRight)
                        thumbX = (frameRight - nThumbWidth);
                    m_sliderThumb.setX(thumbX);

                    updateSelection();

                    m_sliderThumb.setLayerType(View.LAYER_TYPE_NONE, null);
                    break;

                // Same clamp as ACTION_UP, with the selection refreshed on every move event so the
                // bubble follows the finger.
                case MotionEvent.ACTION_MOVE: {
                    thumbX = nRawX - dragOffset;
                    if ((thumbX - paddingWidth) < 0)
                        thumbX = paddingWidth;
                    else if ((thumbX + nThumbWidth) >= frameRight)
                        thumbX = (frameRight - nThumbWidth);
                    m_sliderThumb.setX(thumbX);
                    updateSelection();
                }
                break;

                case MotionEvent.ACTION_CANCEL: {
                }
                break;

                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    };

    /**
     * Stores the id under "m_workoutId", the key onCreate reads and onSaveInstanceState writes
     * back.
     */
    public static RouteMapFragment newInstance(long n64WorkoutId) {
        RouteMapFragment fragment = new RouteMapFragment();
        Bundle args = new Bundle();
        args.putLong("m_workoutId", n64WorkoutId);
        fragment.setArguments(args);
        return fragment;
    }

    public RouteMapFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // resizeLayout reads rootView and routeView, which onCreateView has already set by the
        // time this callback runs.
        resizeLayout();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Runs before onCreateView; the zone bounds, unit flag and stroke width set here are read when
     * views are built and routes drawn.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize WorkoutFormatter
        preferences = new WorkoutFormatter(this.getActivity());
        Bundle args = getArguments();
        if (args != null) {
            workoutId = args.getLong("m_workoutId");
        }
        // A saved state overrides the arguments, both under the same key.
        if (savedInstanceState != null) {
            // Restore last state for checked position.
            workoutId = savedInstanceState.getLong("m_workoutId");
        }

        // Initialize handler
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages can arrive after the map is gone or the fragment is detached, so they
                // are dropped in that case.
                if (map == null || getActivity() == null)
                    return;
                if (msg.what == 0) {
                    // Handle camera update message
                    CameraUpdate cu = (CameraUpdate) msg.obj;
                    map.moveCamera(cu);
               } else if (msg.what == 1) {
                    if (lastLocation != null) {
                        Logger.debug(TAG, "center my location...");
                        CameraUpdate cu = CameraUpdateFactory.newLatLng(
                                new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                        map.animateCamera(cu);

                        showMarkers(false);
                        waitForCameraIdle();
                    }
               } else if (msg.what == 2) {
                   // Message 2 requires a Long in obj; the casts unbox it, and a count of 1 or
                   // more enables the my-location button.
                   int count = (int)(long)(Long)msg.obj;
                   map.getUiSettings().setMyLocationButtonEnabled(count >= 1 ? true:false);
               } else if (msg.what == 3) {
                    // Message 3 comes from waitForCameraIdle once the camera stops; it redraws
                    // without recentering.
                    if(points != null && points.size() > 0) {
                        refreshRoute(false);
                    }
                }
            }
        };

        DataManager user = new DataManager(this.getContext());
        // Supplies the stored max heart rate, age and sex for the zone calculation below.
        WorkoutSummary2 oDayEntry = user.getCachedDayEntry(workoutId);

        int userMaxHR = oDayEntry.getUserMaxHeartRate();
        // A non-positive stored max HR is replaced by an estimate from age and sex, with sex value
        // 1 passed as true.
        if (userMaxHR <= 0)
            userMaxHR = WorkoutTracker.getMaxHeartRate(oDayEntry.getAge(), oDayEntry.getSex()==1 ? true:false);

        // Compute HR zone boundaries (using the maximum HR)
        zoneBounds = WorkoutTracker.getZoneBounds(userMaxHR);

        metricUnits = new WorkoutFormatter(getActivity()).isMetric();
        speedLevels = speedLevelsLow;

        // Adjust stroke width based on display density.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Thicker lines on denser screens; densities not listed keep the field's default of 5.
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                strokeWidth = 5;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                strokeWidth = 8;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                strokeWidth = 10;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                strokeWidth = 13;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                strokeWidth = 16;
                break;
        }

        // Zone color resources (7 entries).
        zoneColorIds = new int[]{2131034207, 2131034208, 2131034209, 2131034210, 2131034211, 2131034212, 2131034213};

        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<ArrayList<RoutePoint>> onCreateLoader(int id, Bundle args) {
        // Reads the "workoutId" key written by startLoader, not the "m_workoutId" key used for
        // arguments and saved state.
        long workoutId = args.getLong("workoutId");
        return new WorkoutRouteLoader(getActivity(), workoutId);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<RoutePoint>> loader, ArrayList<RoutePoint> loadedRoute) {
        setProgressVisible(false);
        // An empty result shows a centered long toast and leaves the previous points and drawing
        // untouched.
        if (loadedRoute.size() <= 0) {
            Toast toast = Toast.makeText(getActivity(), getString(2131558993), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // The lists are refilled in place under the lock so drawRoute's copy sees either the whole
        // old route or the whole new one.
        synchronized (points) {
            routeLatLngs.clear();
            points.clear();
            for (int i = 0; i < loadedRoute.size(); i++) {
                RoutePoint pt = loadedRoute.get(i);
                points.add(pt);
                routeLatLngs.add(pt.getLatLng());
                boundsBuilder.include(pt.getLatLng());
            }
        }
        routeBounds = boundsBuilder.build();
        // Draw route on the map and update view
        refreshRoute(true);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<RoutePoint>> loader) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(2131427599, container, false);

        // Initialize UI components and set listeners.
        centerButton = rootView.findViewById(2131231050);
        centerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mapLoaded || map == null)
                    return;
                centerRoute();
            }
        });
        zoomInButton = rootView.findViewById(2131231051);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mapLoaded || map == null)
                    return;
                // Zooming in stops two levels below the map maximum: with a maximum of 21 the
                // limit is 19, so a tap at zoom 18 is ignored because 19 is not below 19.
                float fMaxZoom = map.getMaxZoomLevel() - 2.0f;
                if (currentZoom + 1.0 < fMaxZoom) {
                    // The overlay path and markers are hidden before the camera moves, and the
                    // idle poll redraws them after it stops.
                    showMarkers(false);
                    map.moveCamera(CameraUpdateFactory.zoomIn());
                    waitForCameraIdle();
                }
            }
        });
        zoomOutButton = rootView.findViewById(2131231052);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mapLoaded || map == null)
                    return;
                // Zoom out has no lower limit here.
                showMarkers(false);
                map.moveCamera(CameraUpdateFactory.zoomOut());
                waitForCameraIdle();
            }
        });

        // Initialize WorkoutRouteView
        routeView = rootView.findViewById(2131231898);
        // Without map support the overlay is hidden, and onResume also skips attaching the map
        // fragment.
        if (!MapUtils.checkMapAvailable(getActivity(), false, 0))
            routeView.setVisibility(View.GONE);

        // Initialize markers and info bubble.
        currentMarker = rootView.findViewById(2131231713);
        startMarker   = rootView.findViewById(2131231714);
        endMarker     = rootView.findViewById(2131231712);

        // Disable clicks on the layout behind the slider.
        ViewGroup sliderPanel = rootView.findViewById(2131231210);
        sliderPanel.setOnClickListener(null);

        m_sliderFrame = rootView.findViewById(2131231720);
        m_sliderFrame.setOnTouchListener(frameTouchListener);
        m_sliderThumb = rootView.findViewById(2131231723);
        m_sliderThumb.setOnTouchListener(thumbTouchListener);
        m_infoBubble = rootView.findViewById(2131231897);
        m_infoBubble.setVisibility(View.INVISIBLE);
        bubbleTimeText = m_infoBubble.findViewById(2131232149);
        bubbleDistanceText = m_infoBubble.findViewById(2131232148);
        bubbleSpeedText = m_infoBubble.findViewById(2131232025);
        TextView bubbleSpeedUnitText = m_infoBubble.findViewById(2131232024);
        // metricUnits was set in onCreate, which runs before this, so the unit labels match the
        // values formatted later.
        bubbleSpeedUnitText.setText(metricUnits ? getActivity().getString(2131559708) : getActivity().getString(2131559712));
        bubbleHrText = m_infoBubble.findViewById(2131230804);
        TextView bubbleHrUnitText = m_infoBubble.findViewById(2131230803);
        bubbleHrUnitText.setText(metricUnits ? getActivity().getString(2131559710) : getActivity().getString(2131559699));
        bubbleZoneText = m_infoBubble.findViewById(2131231407);

        // Compute padding width based on display density.
        paddingWidth = (int) DisplayUtils.dpToPx(0, getActivity());

        TextView labelView = rootView.findViewById(2131232355);
        labelView.setText(metricUnits ? getActivity().getString(2131559707):getActivity().getString(2131559711));

        elapsedText = rootView.findViewById(2131232356);
        distanceText = rootView.findViewById(2131232353);
        zoneText = rootView.findViewById(2131232354);

        // Initialize markers and info bubble.
        currentMarker = rootView.findViewById(2131231713);
        startMarker   = rootView.findViewById(2131231714);
        endMarker     = rootView.findViewById(2131231712);

        // Set up previous button
        ImageView prevButton = rootView.findViewById(2131231448);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelection(-1);
            }
        });

        // Set up next button
        ImageView nextButton = rootView.findViewById(2131231447);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelection(1);
            }
        });

        // A new inner map fragment is created each time, but it is committed only when the
        // container holds none, so a fragment restored by the child manager is reused.
        com.fenvazo.ui.workout.RouteMapFragment innerMapFrag = new com.fenvazo.ui.workout.RouteMapFragment();
        FragmentManager fragmentMgr = getChildFragmentManager();
        Fragment inner_frag = fragmentMgr.findFragmentById(2131231718);
        if (inner_frag == null) { // create map fragment
            FragmentTransaction m_fragmentTransaction = fragmentMgr.beginTransaction();
            m_fragmentTransaction.replace(2131231718, innerMapFrag);
            m_fragmentTransaction.commit();
        }
        return rootView;
    }

    /**
     * Sets the map area to the screen height minus 92 dp; on a 1920 px screen at density 3 that is
     * 1920 - 276 = 1644 px for both the shadow view and the overlay.
     */
    private void resizeLayout(){
        // Resize layout
        int nScreenHeight = DisplayUtils.getScreenHeight(getActivity());
        int mapHeight = nScreenHeight - (int)DisplayUtils.dpToPx(92.0f, getActivity());
        View viewShadow = rootView.findViewById(2131231719);
        viewShadow.getLayoutParams().height = mapHeight;
        viewShadow.requestLayout();

        // Update route view height
        routeView.getLayoutParams().height = mapHeight;
        routeView.requestLayout();
    }

    /* Moves the selection by the specified number of points */
    private void moveSelection(int moveSteps) {
        Logger.debug(TAG, "moveSteps -> " + moveSteps);
        if (visibleRanges == null)
            return;
        int nRealIndex;
        int nInScreenPtCount = 0;
        for (IndexRange range:visibleRanges)
            nInScreenPtCount += (range.endIndex - range.startIndex + 1);
        Logger.debug(TAG, "nInScreenPtCount -> " + nInScreenPtCount);

        int nSnapshot = 100;
        // moveSliderBy returns false at either end of the track, which ends the loop without a
        // final selection update.
        while (moveSliderBy(moveSteps)) {
            nRealIndex = findRealIndex();
            Logger.debug(TAG, "_findRealIndex -> " + nRealIndex + " m_nRealIdx -> " + realIndex);
            // Stops when no point is selected, when the index has moved past realIndex in the
            // stepping direction, when stepping left reaches index 0, or when the step budget is
            // spent.
            if (nRealIndex == -1
             || (moveSteps < 0 && (nRealIndex < realIndex || nRealIndex <= 0))
             || (moveSteps >= 0 && (nRealIndex > realIndex))
             || nSnapshot <= 0) {
                updateSelection();
                return;
            }
            nSnapshot--;
        }
    }

    /* update visible ranges when camera or marker changes */
    private int updateVisibleRanges() {
        Projection proj = map.getProjection();
        LatLngBounds viewPortBounds = proj.getVisibleRegion().latLngBounds;
        if (visibleRanges == null) {
            visibleRanges = new ArrayList<>();
        }
        int startIndex = -1;

        // Clearing happens under the lock; the runs are added afterwards outside it.
        synchronized (visibleRanges) {
            visibleRanges.clear();
        } // end synchronized

        // Collect the runs of consecutive points that lie inside the viewport.
        for (int i = 0; i < routeLatLngs.size(); i++) {
            if (viewPortBounds.contains(routeLatLngs.get(i))) {
                if (startIndex == -1) {
                    startIndex = i;
                }
            } else {
                // When a point falls outside the viewport,
                // if we had a valid start, close the current range.
                if (startIndex != -1) {
                    visibleRanges.add(new IndexRange(startIndex, i - 1));
                    startIndex = -1;
                }
            }
        }
        // Closes a run still open at the last point.
        if (startIndex != -1) {
            // The last hasn’t been closed because the loop ended.
            visibleRanges.add(new IndexRange(startIndex, routeLatLngs.size() - 1));
        }

        updateSelection();
        return visibleRanges.size();
    }

    /* Centers the route on the map */
    private void centerRoute() {
        Logger.debug(TAG, "_centerRouteIfNeed");
        if (map == null)
            return;
        if (points != null && points.size() > 0) {
            LatLngBounds bounds = buildPaddedBounds();
            bounds = boundsBuilder.build();
            Logger.debug(TAG, "center route...");

            // Hide the UI objects in our view.
            showMarkers(false);

            int padding = (int)DisplayUtils.dpToPx(30, getActivity());
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
            // moveCamera with bounds throws IllegalStateException before the map has been laid
            // out; the exception is swallowed and the camera stays where it was.
            try {
                map.moveCamera(cu);
                waitForCameraIdle();
            }
            catch (IllegalStateException e) {
                // The map has not been laid out yet.
            }
        }
    }

    /* refresh route path on the map and update view */
    private void refreshRoute(boolean centerRoute) {
        if (map == null || cameraMoving || panelOpen || !mapLoaded)
            return;
        if (centerRoute)
            centerRoute();
        drawRoute();
    }

    /* Draw route path by speed color on the map and update view */
    private void drawRoute(){
        Projection proj = map.getProjection();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug("_drawPath", "Thread start...");
                    long current = System.currentTimeMillis();
                    int nRouteLength;
                    ArrayList<RoutePoint> points;
                    ArrayList<LatLng> routeLatLngs;
                    synchronized (RouteMapFragment.this.points) {
                        points = new ArrayList<>(RouteMapFragment.this.points);
                        routeLatLngs = new ArrayList<>(RouteMapFragment.this.routeLatLngs);
                        nRouteLength = points.size();
                    }
                    // Marks points that must survive simplification: speed color changes and
                    // paused points.
                    boolean[] bColorTransition = new boolean[nRouteLength];
                    // After simplify, entry r2 gives the index in points of simplified point r2,
                    // used below to read speed, pause state and timestamp.
                    int nIndexOfPoints[] = new int[nRouteLength];
                    int nPrevColor = 0;
                    for (int r1=0; r1<nRouteLength; r1++) {
                        // A camera move during the scan abandons the work; the idle poll triggers
                        // a fresh draw.
                        if (cameraMoving)
                            return;
                        bColorTransition[r1] = false;
                        RoutePoint pt = points.get(r1);
                        // A paused point is marked, as is the moving point before it (from index 2
                        // on), and nPrevColor resets so the next moving point always starts a
                        // transition.
                        if (pt.isPaused()) {
                            bColorTransition[r1] = true;    // draw one point if stationary
                            if (r1 > 1 && points.get(r1 - 1).isPaused() == false)
                                bColorTransition[r1 - 1] = true;
                            nPrevColor = 0;
                            continue;
                        }

                        float speed = pt.getSpeed();
                        int nColor = speedColor(speed);
                        if (nPrevColor != nColor) {
                            // Mark a color transition at this point.
                            bColorTransition[r1] = true;
                            nPrevColor = nColor;
                        }
                    }

                    // simplify the lat/lng if they are too close on the map and keep them if they are between transition points.
                    ArrayList<LatLng> simplifiedRouteLatLngs = RouteSimplifier.simplify(routeLatLngs, nIndexOfPoints, bColorTransition, metersPerPixel);
                    int nBeginIdx = -1;
                    int nNextColor = 0, nEndIdx, nBeginColor = 0;
                    ArrayList<WorkoutRouteView.ColorSegment> oColorPlans = new ArrayList<>();
                    // Each ColorSegment carries start and end simplified indices, start and end
                    // colors, a transition flag and a paused flag.
                    for (int r2=0; r2<simplifiedRouteLatLngs.size(); r2++) {
                        if (cameraMoving)
                            return;
                        float fSpeed = points.get(nIndexOfPoints[r2]).getSpeed();
                        boolean fPaused = points.get(nIndexOfPoints[r2]).isPaused();
                        int nCurrentColor = speedColor(fSpeed);

                        // nBeginColor 0 means no segment is open yet; a single-point route gets
                        // one segment of length zero.
                        if (nBeginColor == 0) {
                            nBeginColor = nCurrentColor;
                            nBeginIdx = r2;
                            if (simplifiedRouteLatLngs.size() != 1)
                                continue;
                            nNextColor = nCurrentColor;
                            oColorPlans.add(new WorkoutRouteView.ColorSegment(r2, r2, nCurrentColor, nNextColor, false, false));
                        }
                        else {
                            // The open segment closes on a color change or at a paused point.
                            if (nBeginColor != nCurrentColor || fPaused == true) {
                                nEndIdx = r2 - 1;
                                // A segment that holds only one point becomes a transition
                                // directly to r2.
                                if (nEndIdx <= nBeginIdx) {
                                    nNextColor = nCurrentColor;
                                    nEndIdx = r2;
                                    oColorPlans.add(new WorkoutRouteView.ColorSegment(nBeginIdx, nEndIdx, nBeginColor, nNextColor, true, fPaused));
                                    nBeginColor = nNextColor;
                                    nBeginIdx = nEndIdx;
                                    continue;
                                }

                                double fDistance = 0;
                                if (!fPaused) {
                                    // Walks back from r2 adding speed times the seconds between
                                    // kept points until 100 m is reached; at 2 m/s with points 10
                                    // s apart that takes five steps, so the solid part ends at
                                    // r2-5 and the gradient runs from r2-5 to r2.
                                    int t1 = r2;
                                    nNextColor = nCurrentColor;
                                    for (; t1 > (nBeginIdx + 1); t1--) {
                                        long dTime = (int) points.get(nIndexOfPoints[t1]).getTimestamp() - (int) points.get(nIndexOfPoints[t1 - 1]).getTimestamp();
                                        if (dTime > 0)
                                            fDistance = fDistance + points.get(nIndexOfPoints[t1 - 1]).getSpeed() * ((int) dTime);
                                        if (fDistance >= 100)   // divide color plan if distance is more than 100m
                                            break;
                                    }
                                    nEndIdx = t1 - 1;
                                    // When the walk reaches the segment start, the whole span is
                                    // drawn as a gradient.
                                    if (nBeginIdx < nEndIdx) {
                                        oColorPlans.add(new WorkoutRouteView.ColorSegment(nBeginIdx, nEndIdx, nBeginColor, nBeginColor, false, fPaused));
                                        oColorPlans.add(new WorkoutRouteView.ColorSegment(nEndIdx, r2, nBeginColor, nNextColor, true, fPaused));
                                    }
                                    else
                                        oColorPlans.add(new WorkoutRouteView.ColorSegment(nBeginIdx, r2, nBeginColor, nNextColor, true, fPaused));
                                }
                                else {
                                    // At a pause, the span up to the previous point is solid and
                                    // the last step becomes a transition flagged as paused.
                                    nEndIdx = r2 - 1;
                                    oColorPlans.add(new WorkoutRouteView.ColorSegment(nBeginIdx, nEndIdx, nBeginColor, nBeginColor, false, false));
                                    oColorPlans.add(new WorkoutRouteView.ColorSegment(nEndIdx, r2, nBeginColor, nCurrentColor, true, fPaused));
                                }
                                nBeginIdx = r2;
                                nBeginColor = nCurrentColor;
                            }
                        }
                    }
                    // Closes the final open segment in its own color.
                    if (nBeginIdx < (simplifiedRouteLatLngs.size() - 1)) {
                        nEndIdx = simplifiedRouteLatLngs.size() - 1;
                        oColorPlans.add(new WorkoutRouteView.ColorSegment(nBeginIdx, nEndIdx, nBeginColor, nBeginColor, false, false));
                    }

                    final Point[] aScreenPtLatLngs = new Point[simplifiedRouteLatLngs.size()];
                    for (int r2=0; r2<simplifiedRouteLatLngs.size(); r2++) {
                        if (simplifiedRouteLatLngs.size() > nRouteLength)
                            return;
                        aScreenPtLatLngs[r2] = proj.toScreenLocation(simplifiedRouteLatLngs.get(r2));
                    }

                    // View updates must run on the main thread; the result is dropped if the
                    // camera started moving again or the fragment has paused.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cameraMoving || !resumed)
                                return;
                            // Visible runs are recomputed for the current camera before the new
                            // path is shown.
                            updateVisibleRanges();

                            long end = System.currentTimeMillis();
                            routeView.setPath(aScreenPtLatLngs, oColorPlans, strokeWidth);

                            Button hideFilterButton = (Button) rootView.findViewById(2131230945);
                            hideFilterButton.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e){
                    Logger.debug(TAG, "drawRoute failed: " + e);
                }
            }
        }).start ();
    }

    // Compute meters per pixel based on current map projection.
    private void updateMetersPerPixel() {
        Projection projection = map.getProjection();
        // Convert two screen points (0,0 and 1,0) to LatLng.
        LatLng pointLeft = projection.fromScreenLocation(new Point(0, 0));
        LatLng pointRight = projection.fromScreenLocation(new Point(1, 0));
        float[] results = new float[1];
        Location.distanceBetween(pointLeft.latitude, pointLeft.longitude, pointRight.latitude, pointRight.longitude, results);
        // The distance in meters covered by one pixel.
        metersPerPixel = results[0];
        if (metersPerPixel < 5.0) metersPerPixel = 5.0;
    }

    /* Convert a screen coordinate into a bounds in map */
    private LatLngBounds buildPaddedBounds() {
        final int padding = 30;
        Point sw = new Point(padding, padding);
        Point nw = new Point(routeView.getWidth()-padding, padding);
        Point se = new Point(padding, routeView.getHeight()-padding);
        Point ne = new Point(routeView.getWidth()-padding, routeView.getHeight()-padding);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(MapUtils.fromScreenLocation(sw, map));
        builder.include(MapUtils.fromScreenLocation(nw, map));
        builder.include(MapUtils.fromScreenLocation(se, map));
        builder.include(MapUtils.fromScreenLocation(ne, map));
        return builder.build();
    }

    // Zone colors used for slider and dots.
    private ArrayList<Integer> zoneBounds;
    private int[] zoneColorIds;

    /**
     * Takes seconds since the epoch and formats them in the default time zone following the
     * device's 12/24-hour setting, for example 13:05:09 or 01:05:09 PM.
     */
    private String formatClockTime(long timestampSec) {
        Date date = new Date(timestampSec*1000L); // convert to milliseconds
        SimpleDateFormat sdf;
        if (DateFormat.is24HourFormat(getActivity()))
            sdf = new SimpleDateFormat("HH:mm:ss");
        else
            sdf = new SimpleDateFormat("hh:mm:ss aa");
        return sdf.format(date);
    }

    /*
     * Format the time duration (in seconds) to elapsed string (i.e. H:MM:SS)
     */
    private String formatDuration(long first, long last) {
        long elapsed = last-first;
        int hour = (int)elapsed/3600;
        int minute = (int)(elapsed-hour*3600)/60;
        int second = (int)(elapsed-hour*3600)%60;
        return String.format("%d:%02d:%02d", hour, minute, second);
    }

    /* Return a zone color (ARGB) for a given lap HR. */
    private int zoneColorFor(int lapHr) {
        if (lapHr == -1) return 0xffffffff;
        int zoneIdx = zoneIndexOf(lapHr);
        if (zoneIdx == -1)
            return 0xffffffff;

        return getResources().getColor(zoneColorIds[zoneIdx]);
    }

    /**
     * With bounds 100, 120, 140, 160, 180, 200: 95 gives 0, 100 to 120 gives 1, 121 to 140 gives
     * 2, 181 to 200 gives 5, and 205 also gives 5, since each zone after the first starts one
     * above the previous bound.
     */
    private int zoneIndexOf(int lapHr) {
        // Below the lowest bound, the HR is in zone 0.
        if (lapHr < zoneBounds.get(0).intValue()) {
            return 0;
        }
        // Loop through the zones 1..5.
        for (int i = 0; i < 5; i++) {
            int lower = zoneBounds.get(i);
            if (i != 0)
                lower += 1;
            int upper = zoneBounds.get(i + 1);
            if (lapHr >= lower && lapHr <= upper) {
                return i + 1;
            }
        }
        // If above zone5’s upper bound, we are in zone 5.
        if (lapHr > zoneBounds.get(zoneBounds.size()-1).intValue())
            return 5;
        return -1;
    }

    /**
     * Shows placeholders in the panel, then hides the markers and bubble and clears the overlay
     * path; findRealIndex calls it when no route point is on screen.
     */
    private void resetInfoText() {
        elapsedText.setText("--:--:--");
        elapsedText.setTextColor(0xffffffff);
        distanceText.setText("--.-");
        distanceText.setTextColor(0xffffffff);
        zoneText.setText("---");
        zoneText.setTextColor(0xffffffff);
        showMarkers(false);
    }

    /**
     * With speedLevelsLow, 0.5 m/s gives zoneColors[0], 1.1 falls between 1.055 and 1.277 and
     * gives zoneColors[1], and 4.0 is above 3.611 and gives zoneColors[15]; a value on a threshold
     * takes the lower index, and NaN falls through to zoneColors[0].
     */
    private int speedColor(float fSpeedMps) {
        if (fSpeedMps <= speedLevels[0]) {
            return zoneColors[0];
        }
        // For values between consecutive thresholds, pick an index.
        for (int i = 0; i < speedLevels.length - 1; i++) {
            if (fSpeedMps >= speedLevels[i] && fSpeedMps <= speedLevels[i + 1]) {
                return zoneColors[i];
            }
        }
        // for values beyond the highest threshold, use the highest color.
        if (fSpeedMps >= speedLevels[speedLevels.length - 1]) {
            return zoneColors[speedLevels.length - 1];
        }
        return zoneColors[0];
    }

    /**
     * Maps the thumb to a point, fills the panel and bubble for it, and places the start, end and
     * current markers; when no point is visible, findRealIndex has already reset the panel and
     * this returns early.
     */
    private void updateSelection() {
        if (map == null || points == null || points.size() <= 0 || visibleRanges == null)
            return;
        realIndex = findRealIndex();
        if (realIndex < 0)
            return;
        RoutePoint item = points.get(realIndex);

        // Text view
        String elapsedString = formatDuration(0, item.getElapsedTime());
        elapsedText.setText(elapsedString);

        // Build new labels/values.
        bubbleTimeText.setText(formatClockTime(item.getTimestamp()));
        // The bubble's distance field is left empty; distance appears in the panel instead.
        String distString = "";
        bubbleDistanceText.setText(distString);
        // Meters per second to km/h, so 3 m/s becomes 10.8.
        float fSpeedKph = item.getSpeed() * 3600 / 1000.0f;
        String lapHrString = null;
        String speedString;
        String strDistance;
        int nSpeedColor;

        nSpeedColor = speedColor(item.getSpeed());
        if (metricUnits) {
            speedString = String.format("%.1f", fSpeedKph);
        } else {
            float fSpeedMiles = fSpeedKph * 0.6213712f;
            speedString = String.format("%.1f", fSpeedMiles);
        }
        strDistance = preferences.formatDistance((long) item.getDistance());
        long altitude = (long) item.getAltitude();
        // The altitude, in meters or converted to feet, becomes the string shown in the bubble's
        // hr text field; -9999 marks a missing altitude and shows as ---.
        if (metricUnits) {
            if (altitude != -9999)
                lapHrString = String.format("%d", altitude);
            else
                lapHrString = "---";
        } else {
            if (item.getAltitude() != -9999.0)
                lapHrString = String.format("%d", AppUtils2.metersToFeet(altitude));
            else
                lapHrString = "---";
        }

        distanceText.setText(strDistance);

        String zoneText;
        int lapHr = item.getHeartRate();
        // Produces "zone-rate" text such as 3-152, or --- when no positive heart rate was
        // recorded.
        if (lapHr == -1 || lapHr <= 0)
            zoneText = "---";
        else
            zoneText = String.format("%d-%d", zoneIndexOf(lapHr), lapHr);

        // zone_segment_item color
        int nZoneColor = zoneColorFor(lapHr);

        // Set text on UI.
        this.zoneText.setText(zoneText);
        this.zoneText.setTextColor(nZoneColor);

        // Obtain projection for screen positions of start/end/current points.
        Projection proj = map.getProjection();
        Point startPt  = proj.toScreenLocation(points.get(0).getLatLng());
        Point endPt    = proj.toScreenLocation(points.get(points.size() - 1).getLatLng());
        Point currentPt= proj.toScreenLocation(item.getLatLng());
        // Adjust markers so that they are under their points.
        int markerXOffset = 8;
        positionMarker(startMarker, startPt, markerXOffset, startMarker.getHeight()-2);
        positionMarker(endMarker, endPt, markerXOffset, endMarker.getHeight()-2);
        positionMarker(currentMarker, currentPt, currentMarker.getWidth()/2, currentMarker.getHeight()/2);

        // Finally, update the info bubble.
        showInfoBubble(m_infoBubble, currentPt, speedString, nSpeedColor, zoneText, nZoneColor, lapHrString);
    }

    /**
     * Sets the marker's top-left corner at the point minus the offsets, making it visible if it
     * was hidden.
     */
    private void positionMarker(ImageView marker, Point pt, int offsetX, int offsetY) {
        if (marker.getVisibility() == View.INVISIBLE)
            marker.setVisibility(View.VISIBLE);
        int realX = pt.x - offsetX;
        int realY = pt.y - offsetY;
        marker.setX(realX);
        marker.setY(realY);
    }

    /** Find the real index in the route points according to thumb's X. */
    private int findRealIndex() {
        int nSliderWidth = m_sliderFrame.getWidth();
        int nThumbWidth = m_sliderThumb.getWidth();
        int nThumbRange = nSliderWidth - nThumbWidth - (paddingWidth * 2);

        int xPos = (int) m_sliderThumb.getX() - paddingWidth;
        int nVisiblePtCount = 0;
        for (IndexRange range:visibleRanges) {
            nVisiblePtCount += (range.endIndex - range.startIndex + 1);
        }
        if (nVisiblePtCount <= 0) {
            resetInfoText();
            return -1;
        }
        int nVisiblePosPt = xPos * nVisiblePtCount / nThumbRange;
        if (nVisiblePosPt >= nVisiblePtCount)
            nVisiblePosPt--;

        int nRealIndex = -1;
        int nInScreenPtCount = 0;
        for (IndexRange range:visibleRanges) {
            nInScreenPtCount += (range.endIndex - range.startIndex + 1);
            if (nVisiblePosPt < nInScreenPtCount) {
                nRealIndex = range.startIndex + (nVisiblePosPt - (nInScreenPtCount - (range.endIndex - range.startIndex + 1)));
                break;
            }
        }
        return (nRealIndex != -1 ? nRealIndex:-1);
    }

    /**
     * The progress view may be absent from the layout, hence the null check.
     */
    private void setProgressVisible(boolean v) {
        ProgressBar progressView = rootView.findViewById(2131231870);
        if (progressView != null)
            progressView.setVisibility((v == true ? View.VISIBLE:View.INVISIBLE));
    }

    /**
     * Moves the thumb only if its new left edge stays on the track; it returns false without
     * moving at either end, which ends moveSelection's loop.
     */
    private boolean moveSliderBy(int aXAmount) {
        int thumbWidth = m_sliderThumb.getWidth();
        int endX = m_sliderFrame.getWidth()-paddingWidth;

        int thumbX = (int)(m_sliderThumb.getX() + aXAmount);
        if ((thumbX - paddingWidth) < 0) {
            return false;
        }
        else if ((thumbX+thumbWidth) >= endX) {
            return false;
        }
        m_sliderThumb.setX(thumbX);
        return true;
    }

    /**
     * Showing recomputes the visible runs first, which repositions the markers through
     * updateSelection; hiding also clears the overlay path.
     */
    private void showMarkers(boolean bShow) {
        Logger.debug(TAG, "showUIObject -> " + bShow);

        if (bShow) {
            updateVisibleRanges();
        } else {
            // Clear the path overlay
            routeView.clearPath();
        }

        m_infoBubble.setVisibility(bShow ? View.VISIBLE:View.INVISIBLE);
        currentMarker.setVisibility(bShow ? View.VISIBLE:View.INVISIBLE);
        startMarker.setVisibility(bShow ? View.VISIBLE:View.INVISIBLE);
        endMarker.setVisibility(bShow ? View.VISIBLE:View.INVISIBLE);
    }

    /* Show the info bubble at a given screen position. */
    private void showInfoBubble(View bubble, Point screenPt, String speed, int nSpeedColor, String zone, int nZoneColor, String hr) {
        // decide to show bubble
        int nBubbleHeight, nBubbleWidth;
        int nVisibleWidth = routeView.getWidth(), nVisibleHeight = routeView.getHeight();
        int nPadding = (int)DisplayUtils.dpToPx(5, getActivity());
        int nVertOffset = (int)(currentMarker.getHeight()/2 + DisplayUtils.dpToPx(5, getActivity()));

        nBubbleWidth = bubble.getWidth();
        nBubbleHeight = bubble.getHeight();
        boolean bShowTop = (screenPt.y - nBubbleHeight - nVertOffset - nPadding) > 0 ? true:false;
        boolean bShowRight = (screenPt.x + nBubbleWidth + nPadding) < nVisibleWidth ? true:false;

        if (bShowTop && bShowRight) {
            bubble.setBackgroundResource(2131165878);
            // Position bubble above the point.
            bubble.setX(screenPt.x);
            bubble.setY(screenPt.y - nBubbleHeight - nVertOffset);
        } else if (!bShowTop && bShowRight) {
            bubble.setBackgroundResource(2131165877);
            // Position bubble below the point.
            bubble.setX(screenPt.x);
            bubble.setY(screenPt.y + nVertOffset);
        } else if (bShowTop && !bShowRight) {
            bubble.setBackgroundResource(2131165876);
            // Position bubble above the point.
            bubble.setX(screenPt.x - nBubbleWidth);
            bubble.setY(screenPt.y - nBubbleHeight - nVertOffset);
        } else if (!bShowTop && !bShowRight){
            bubble.setBackgroundResource(2131165875);
            // Position bubble below the point.
            bubble.setX(screenPt.x - nBubbleWidth);
            bubble.setY(screenPt.y + nVertOffset);
        }

        bubble.setVisibility(View.VISIBLE);
        // Set the text values.
        bubbleSpeedText.setTextColor(nSpeedColor);
        bubbleSpeedText.setText(speed);
        bubbleHrText.setText(hr);
        bubbleZoneText.setText(zone);
        bubbleZoneText.setTextColor(nZoneColor);
    }

    // Start or restart the loader that reads the route.
    private void startLoader() {
        Bundle args = new Bundle();
        args.putLong("workoutId", workoutId);

        if (getActivity().getSupportLoaderManager().getLoader(604) == null) {
            getActivity().getSupportLoaderManager().initLoader(604, args, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(604, args, this);
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the loader and drops pending handler work so no idle poll or redraw runs after
        // destruction.
        AppUtils2.destroyLoader(getActivity(), 604);
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    /**
     * Before the loader has delivered points, the draw works on an empty copy; onLoadFinished
     * draws again with the real route.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Called when the map is ready.
        map = googleMap;
        setupMap();
        drawRoute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        resumed = false;
        if (map != null) {
            // Detaching the camera listener stops route work while paused; onResume reattaches it
            // through attachRouteFragment.
            map.setOnCameraChangeListener(null);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        // The map fragment is only hooked up when maps are available on the device.
        if (MapUtils.checkMapAvailable(getActivity(), false, 0))
            attachRouteFragment();
        super.onResume();
    }

    // set up map's callbacks
    private void setupMap() {
        if (map == null)
            return;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        // Camera changes past this level are snapped back; with a maximum of 21 the cap is 18,
        // below the zoom-in button's limit of 19.
        maxZoom = map.getMaxZoomLevel() - 3.0f;

        cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Camera events before the tiles load are ignored; the loader has not started yet
                // either.
                if (!mapLoaded)
                    return;
                boolean bVisible = (updateVisibleRanges() > 0) ? true:false;

                updateMetersPerPixel();
                currentZoom = cameraPosition.zoom;
                // Zooming past the cap moves the camera back to the same target at maxZoom, hides
                // the overlay and waits for the camera to settle.
                if (currentZoom > maxZoom) {
                    currentZoom = maxZoom;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, maxZoom));
                    showMarkers(false);
                    waitForCameraIdle();
                } else if (!panelOpen && !cameraMoving && mapLoaded) {
                    if (bVisible)
                        showMarkers(true);
                    refreshRoute(false);
                }
            }
        };
        map.setOnCameraChangeListener(cameraChangeListener);

        // Set map loaded callback
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapLoaded = true;
                startLoader();
            }
        });
    }

    /** Refresh the route if the map is ready, otherwise hook up the inner map fragment. */
    private void attachRouteFragment() {
        if (map != null) {
            map.setOnCameraChangeListener(cameraChangeListener);
            refreshRoute(true);
            return;
        }

        com.fenvazo.ui.workout.RouteMapFragment f = (com.fenvazo.ui.workout.RouteMapFragment)getChildFragmentManager().findFragmentById(2131231718);
        if (f == null)
            return;

        f.setMapHostListener(new com.fenvazo.ui.workout.MapTouchWrapper.MapHostListener() {
            @Override
            public void onMapZoom() {
                // A zoom gesture hides the overlay and markers, then polls until the camera is
                // idle to redraw.
                routeView.clearPath();
                showMarkers(false);
                waitForCameraIdle();
            }

            @Override
            public void onMapTouchDown() {
                routeView.clearPath();
                // A finger down marks the map busy so redraws wait until it lifts.
                panelOpen = true;
                showMarkers(false);
            }

            @Override
            public void onMapTouchMove() {
                panelOpen = true;
            }

            @Override
            public void onMapTouchUp(boolean moved) {
                // Releasing after a drag redraws the route for the new camera; a plain tap leaves
                // it as is.
                panelOpen = false;
                if (moved)
                    refreshRoute(false);
            }
        });

        f.getMapAsync(this);
    }

    // Poll until the camera has stopped moving.
    private void waitForCameraIdle() {
        cameraMoving = true;
        // cameraMoving is set on every call, but only the first call while no poll is pending
        // schedules one.
        if (cameraIdleCheck == null) {
            cameraIdleCheck = new Runnable() {
                public void run() {
                    LatLng current = MapUtils.fromScreenLocation(new Point(0, 0), map);
                    if (current.equals(lastCameraCenter)) {
                        // Camera idle
                        cameraMoving = false;
                        if (mainHandler != null) {
                            Message refreshmsg = new Message();
                            refreshmsg.what = 3;
                            mainHandler.sendMessage(refreshmsg);
                        }
                        cameraIdleCheck = null;
                    } else {
                        lastCameraCenter = current;
                        mainHandler.postDelayed(cameraIdleCheck, 200);
                    }
                }
            };
            lastCameraCenter = MapUtils.fromScreenLocation(new Point(0, 0), map);
            mainHandler.postDelayed(cameraIdleCheck, 500);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the workout id under the same key onCreate restores it from.
        outState.putLong("m_workoutId", workoutId);
        super.onSaveInstanceState(outState);
    }
}
