/*
 * Draws a workout route and the device's live position over a Google map hosted in a child
 * fragment. Fixes arrive through onLocationChanged; recordLocation and appendPoint keep
 * routePoints, routeLatLngs and routeBounds in step, and refreshRoute hands copies to a worker
 * thread that thins the line and posts the polyline change back through uiHandler. Camera moves go
 * through uiHandler, and while the camera moves isFlinging is set; waitForCameraIdle polls until
 * it stops, then restores the location overlay. The order is: onCreate builds the handler and may
 * load stored points, onCreateView adds the map fragment, onResume calls initMap, and onMapReady
 * runs setupMap.
 */
package com.fenvazo.ui.workout;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.MapUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.dashboard.SwipeGestureDetector;

import java.util.ArrayList;

import app.training.DataManager;
import app.training.SportWaypoint;

import app.picker.FeatureFlags;
import app.picker.RoutePoint;
import app.picker.SyncPreferences;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;

import logging.Logger;

import display.DisplayUtils;
import app.common.RouteSimplifier;

import util.NetworkUtils;

public class WorkoutMapFragment 
	extends Fragment
	implements
		StreetViewUpdateReceiver.StreetViewUpdateListener,
		SwipeGestureDetector.SwipeListener,
		OnMapReadyCallback
{

	private static final String TAG = WorkoutMapFragment.class.getSimpleName();

	// handler message ids
	private static final int MAP_FIND_MY_LOCATION 			= 0;
	private static final int MAP_CENTER_MY_LOCATION 		= 1;
	/**
	 * The handler expects msg.obj to be a Long for this id; a value of 1 or more turns on the
	 * map's own my-location button.
	 */
	private static final int MAP_SHOW_MY_LOCATION_BUTTON 	= 2;
	/**
	 * Sent by the idle check in waitForCameraIdle once the camera has stopped; the handler then
	 * shows the location views again and redraws route and position.
	 */
	private static final int MAP_SHOW_UI_OBJECT 			= 3;
	
	static int		unusedCounter 	= 0;
	static int		maxRoutePoints 	= 100;
	static int		unusedIndex		= 0;
	static float	unusedOffset 	= 0.0F;
			
	private boolean gpsEnabled;

    
	// Connectivity monitoring 
	private StreetViewUpdateReceiver 			connectivityReceiver;
	/**
	 * Comes from the arguments and is then overridden by saved state; in day mode container_alpha
	 * ends at alpha 0, otherwise at 1.
	 */
	private boolean								dayMode;
	// location information
	private Location							lastLocation;

	/**
	 * Read in onCreateView before setLocked runs, because setLocked checks its centerSetting flag.
	 */
	private SyncPreferences userSettings;
	
	/* route display */
	private LatLngBounds.Builder				routeBounds = new LatLngBounds.Builder();
	/**
	 * Parallel to routeLatLngs: index i in both lists is the same fix, and routeBounds covers all
	 * of them; appendPoint, simplifyRoute and onCreate change all three together.
	 */
	private ArrayList<RoutePoint> 				routePoints 	= new ArrayList<RoutePoint>();
	/**
	 * Stays true until the first fix is drawn, which then schedules a one-time zoom to it;
	 * gpsDisconnected sets it back so the next fix zooms again.
	 */
	private	boolean								firstFix 		= true;
	private boolean 							cameraReady 	= false;

	/**
	 * Pixel width of the route line, set by screen density in onCreate; it is only read when
	 * polylineOptions is first built.
	 */
	private float								strokeWidth 		= 5;

	/* zoom tracking */
	private float 								currentZoom;
	/**
	 * Set in setupMap to the map's maximum zoom minus 3; the camera listener pulls any deeper zoom
	 * back to this level.
	 */
	private float 								maxZoom;

	/**
	 * Lets refreshRoute draw only between onResume and onPause.
	 */
	private boolean 							isResumed;
	
	// track whether map scrolling or flinging is happening
	private boolean								isDragging 		= false;
	/**
	 * Set by waitForCameraIdle for any camera animation, not only a fling, and cleared only when
	 * the idle check sees the camera stop.
	 */
	private boolean								isFlinging 		= false;
	
	private View 								rootView;
	private LocationRippleView 					locationRipple;
	private ImageView 							locationIcon;
	/**
	 * 2D overlay that is cleared whenever the camera is about to move, since its drawing would no
	 * longer line up with the map.
	 */
	private WorkoutRouteView 					routeView;
	
	private Button 								centerButton;
	private Button 								lockButton;
	/**
	 * When true, centerRouteIfNeeded refits the camera to the route, the padlock is shown and the
	 * center button is hidden.
	 */
	private boolean 							locked;
	
	private LayoutTransition 					layoutTransition;
	private ViewGroup 							animatedContainer;
	/**
	 * Set by setupCenterButton; until then location updates only store points and draw nothing.
	 */
	private boolean								mapLoaded = false;
	/**
	 * -1 means no stored workout; any other value makes onCreate load that workout's points, so it
	 * must be set before onCreate runs.
	 */
	private long 								workoutId = -1;
	private ArrayList<LatLng> 					routeLatLngs = new ArrayList<LatLng>();
	/**
	 * Built once by the route worker from its first simplified points; later runs leave it alone
	 * and update the line through polyline.setPoints.
	 */
	private PolylineOptions 					polylineOptions = null;
	private Polyline 							polyline = null;

	/**
	 * Ground metres covered by one screen pixel, never below 5; it is the simplify tolerance in
	 * updateRouteLine and, doubled, the starting tolerance in simplifyRoute.
	 */
	private double 								metersPerPixel = 5.0;

	private Marker 								startMarker = null;
	private Marker[]							markers = new Marker[ 20 ];
	
	/**
	 * Created in onCreate; camera moves, idle polling and result posting all run through it, and
	 * onDestroy drops whatever is still pending.
	 */
	private Handler 							uiHandler;

	/**
	 * Speed bands read by colorForZoom; its 16 entries pair with the 16 entries of zoomColors, and
	 * onCreate selects this table.
	 */
	private float[] zoomThresholdsLow 	= new float[] {
			0.833F,
			1.055F,
			1.277F,
			1.499F,
			1.721F,
			1.944F,
			2.110F,
			2.277F,
			2.444F,
			2.610F,
			2.777F,
			2.943F,
			3.110F,
			3.276F,
			3.443F,
			3.611F
	};
	
		/**
		 * Same length as the low table, so colorForZoom indexes zoomColors the same way if
		 * zoomThresholds points here.
		 */
		private float[] zoomThresholdsHigh 	= new float[] {
			2.777F,
			3.054F,
			3.332F,
			3.610F,
			3.882F,
			4.166F,
			4.721F,
			5.277F,
			5.832F,
			6.388F,
			6.944F,
			7.499F,
			8.055F,
			8.611F,
			9.166F,
			9.722F
	};
	
	private float[] zoomLevelsAlt = new float[] {
			0.0F,
			1.111F,
			2.222F,
			3.333F,
			4.444F,
			5.555F,
			6.666F,
			7.777F,
			8.888F,
			9.999F,
			11.111F,
			12.221F,
			13.332F,
			14.443F,
			15.554F,
			16.665F
		  };	
		
	/**
	 * Must be set (onCreate does it) before any route worker runs colorForZoom.
	 */
	private float[] 							zoomThresholds;
	
		/*
		 *  green is slow, and gets more intense red as it goes faster.
		 */
		private int[] zoomColors = new int[] {
			0xFF00FF00,
			0xFF35FF01,
			0xFF68FF01,
			0xFF9BFF01,
			0xFFCFFF01,
			0xFFFFFF00,
			0xFFFFEE01,
			0xFFFFDC01,
			0xFFFFCA01,
			0xFFFFB701,
			
			0xFFFFA601,
			0xFFFF8401,
			0xFFFF6301,
			0xFFFF4201, 
			0xFFFF2101, 
			0xFFFF0000 
		};  

	/**
	 * Stores dayMode under "m_dayMode", the key onCreate reads and onSaveInstanceState writes.
	 */
	public static WorkoutMapFragment newInstance(
			Boolean dayMode)
	{
		WorkoutMapFragment fragment = new WorkoutMapFragment();
		Bundle args = new Bundle();
		args.putBoolean("m_dayMode", dayMode);
		fragment.setArguments( args );
		
		return fragment;
	}

	/**
	 * Compacts the stored route once appendPoint sees 2000 points. It starts at twice
	 * metersPerPixel and doubles the tolerance up to 20 times until fewer than 2000 points remain;
	 * at 5 m/px it tries 10, 20, 40 m and so on. Through xOut it picks the matching RoutePoint for
	 * each kept LatLng, so both lists stay parallel, and it rebuilds the bounds from the survivors
	 * only.
	 */
	private void simplifyRoute()
	{
		System.gc();
		
		int 			xOut[] 		= new int[ routePoints.size() ];
		ArrayList<LatLng> ptsOut 	= null;

		boolean[] keepIndex = new boolean[ routePoints.size() ];
		// The first and last fixes are always kept, so the route keeps its start and current end.
		keepIndex[ keepIndex.length-1 ] = true;
		keepIndex[ 0 ] 				= true;
		
		double level 	= metersPerPixel * 2.0;
		int numTries 	= 20;
	    
		while( numTries > 0 )
		{
			numTries--;
			
			ptsOut = RouteSimplifier.simplify( 
					routeLatLngs, 
					xOut, 
					keepIndex, 
					level );

			if ( ptsOut.size() < 2000 )
				break;
			
			level *= 2.0;
		}
		
		
		// If the simplifier returns nothing, the old lists and bounds are left as they were.
		if ( ptsOut.size() > 0 )
		{
			routeBounds 	= new LatLngBounds.Builder();

			RoutePoint 		rpOut;
			RoutePoint 		rp;
			
			// - add all new points to bounds
			ArrayList<RoutePoint> 	routePointsOutput	= new ArrayList<RoutePoint>();
			
			for( int i=0; i<ptsOut.size(); i++ )
			{
				// xOut[i] is read as the routePoints index of the i-th kept LatLng.
				rp 				= routePoints.get( xOut[ i ] );
				rpOut 			= rp;

				routePointsOutput.add(rpOut);
				routeBounds.include( rpOut.getLatLng() );
				
			}

			// update all route points with the output
			routePoints.clear();
			routePoints = routePointsOutput;
			

			// update the latlngs
			routeLatLngs.clear();
			routeLatLngs = ptsOut;
			
		}
		
	}

	/**
	 * Listens for connectivity and Wi-Fi state broadcasts with this fragment as the receiver's
	 * listener. The null check stops a second registration, and unregisterConnectivityReceiver
	 * clears the field in onPause so the next onResume registers again.
	 */
	private void registerConnectivityReceiver() 
	{
		if( connectivityReceiver == null ) 
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
			filter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			connectivityReceiver = new StreetViewUpdateReceiver(
					this);
			
			getActivity().registerReceiver(
					connectivityReceiver,
					filter );
		}
	}
	private void unregisterConnectivityReceiver() {
		if( connectivityReceiver != null ) {
			getActivity().unregisterReceiver(
					connectivityReceiver );
			connectivityReceiver = null;
		}
	}

	/**
	 * Projects two pixels one apart on the top screen row to LatLng and takes their ground
	 * distance; when zoomed far in, 0.3 m becomes 5 m because of the floor.
	 */
	private void updateMetersPerPixel()
	{
		Projection proj = googleMap.getProjection();
		Point p1 		= new Point( 0,0 );
		Point p2 		= new Point( 1,0 );
		
		LatLng ll1 		= proj.fromScreenLocation( p1 );
		LatLng ll2 		= proj.fromScreenLocation( p2 );
		float[] results = new float[1];
		Location.distanceBetween( 
				ll1.latitude,
				ll1.longitude,
				ll2.latitude,
				ll2.longitude,
				results);

		metersPerPixel = results[0];
		
		if( metersPerPixel < 5.0 )
			metersPerPixel = 5.0;
	}
	
	/**
	 * Gives container changes, such as group_repin showing or hiding, a 500 ms layout animation;
	 * each call installs a new transition.
	 */
	private void enableLayoutAnimations()
	{
        layoutTransition = new LayoutTransition();
        animatedContainer.setLayoutTransition( layoutTransition );
        layoutTransition.setDuration( 500 );
	}
	
	/**
	 * Acts only when locked and the route has points. If either corner of the route bounds falls
	 * outside the inset visible area, it hides the location views, clears the 2D view and animates
	 * the camera to fit the route with 100 dp padding. newLatLngBounds throws
	 * IllegalStateException before the map has been laid out; the exception is swallowed, so a
	 * later call tries again.
	 */
	private void centerRouteIfNeeded()
	{
		Logger.log( TAG, "_centerRouteIfNeed" );
		
		if ( googleMap == null )
			return;
		
		if ( routePoints != null )
		{
			if ( routePoints.size() > 0 )
			{
				// zoom to fit route 
				if ( locked )
				{
					LatLngBounds currentBounds = computeVisibleBounds();

					LatLngBounds destBounds = routeBounds.build();

					if ( !currentBounds.contains( destBounds.northeast ) 
					  || !currentBounds.contains( destBounds.southwest ) 
					)
					{
						Logger.log( TAG, "center route..." );

						setLocationViewsVisible( false );
						
						routeView.clear();  // wipe out the 2D view
						
						int padding = 
								(int)DisplayUtils
									.dpToPx( 
											100, 
											this.getActivity() 
										);
						
						CameraUpdate cu = 
								CameraUpdateFactory.newLatLngBounds( 
										routeBounds.build(), 
										padding );

						try
						{
							googleMap.animateCamera(cu);
							
							// Sets isFlinging, so fixes arriving during the animation are only
							// stored, and restores the overlay once the camera stops.
							waitForCameraIdle();
						}
						catch ( IllegalStateException e )
						{
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs from the first camera change or the map-loaded callback, whichever comes first; a
	 * second call just installs the same kind of listener again.
	 */
	private void setupCenterButton()
	{

		mapLoaded = true;
		
		// do any setup that needs to happen once the map first loads
		centerButton.setOnClickListener( 
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view) {

						Message message = new Message();
						message.what = MAP_CENTER_MY_LOCATION;
						// Goes through uiHandler so the move is handled like any other camera
						// request, including the idle wait.
						uiHandler.sendMessageDelayed( message, 0 );
					}
				});
	}

	/**
	 * If the map becomes ready before onResume, nothing is drawn here; onResume calls this again
	 * once isResumed is true.
	 */
	private void refreshRoute()
	{
		// called to redraw the chart
		if ( isResumed )
		{
			updateRouteLine();
		}
	}

	/**
	 * The current route worker; each updateRouteLine interrupts a live one before starting a new
	 * one.
	 */
	private Thread routeThread;
			
	/**
	 * The worker marks which points to keep. Break points are always kept and reset the last
	 * color, and any other point is kept when its speed color differs from the last one. With the
	 * low table, speeds 0.5, 0.6 and 1.1 give colors 0, 0 and 1, so the first and third are kept:
	 * the first because ac_last starts at 0, which no color equals. RouteSimplifier then thins the
	 * rest at metersPerPixel, and the result is posted to the UI thread.
	 */
	private void updateRouteLine()
	{
		// The worker reads copies taken here, on the UI thread, while the originals keep changing.
		final ArrayList<RoutePoint> points = routePoints == null ? null : new ArrayList<RoutePoint>( routePoints );
		final ArrayList<LatLng> latLngs = new ArrayList<LatLng>( routeLatLngs );
		try
		{
			if ( routeThread != null )
			{
				if ( routeThread.isAlive() )
				{
					routeThread.interrupt();
					routeThread = null;
				}
			}
		}
		catch ( Exception e )
		{
			
		}
		
		if ( googleMap == null )
			return;
		
		Projection proj = googleMap.getProjection();

		routeThread = new Thread( 
				new Runnable() {

					@Override
					public void run() {
						
						try
						{
							// ignore this part if there are no route points to render
							if ( points == null )
							{
								synchronized ( this )
								{
									routeThread = null;
								}
								return;
							}
							
							if ( points.size() <= 0 )
							{
								synchronized ( this )
								{
									routeThread = null;
								}
								return;
							}
	
							long startTime = System.currentTimeMillis();
							
							int routePointCount;

							synchronized ( this )
							{
								routePointCount =  points.size();
							}
							
							int xOut[] = new int[ routePointCount ]; // not used
		
							boolean[] keepIndex = new boolean[ routePointCount ];
							
							RoutePoint rp;
							int ac;
							int ac_last = 0;
							for ( int i=0; i<routePointCount; i++ )
							{
								// Stops as soon as the camera starts moving, since the projection
								// it would be drawn for is changing.
								if ( isFlinging )
									return;
								
								// see if we should keep this point or not
								keepIndex[ i ] = false;
								rp = points.get( i );
		
								// A break point always survives and restarts color comparison, so
								// the next point is kept too.
								if ( rp.isBreakPoint() )
								{
									keepIndex[ i ] = true;
									ac_last = 0;
								}
								else
								{
									float z = rp.getSpeed();
		
									ac = colorForZoom( z );
		
									if ( ac_last != ac )
									{
										keepIndex[ i ] = true;
										ac_last = ac;
									}
									
								}
								
							}

							 
							ArrayList<LatLng> ptsOut = 
									RouteSimplifier.simplify(
											latLngs, 
											xOut, 
											keepIndex, 
											metersPerPixel 
										);
	
							// add the output of the simplify
							if ( polylineOptions == null )
							{
								polylineOptions = new PolylineOptions();
								polylineOptions.color( android.graphics.Color.parseColor( "#289500" ) );
								polylineOptions.width( strokeWidth );
								polylineOptions.geodesic( true );
								polylineOptions.addAll( ptsOut );
							}

							final ArrayList<LatLng> _ptsOut = ptsOut;


							// The map's polyline is created and changed on the UI thread, so the
							// result is posted through uiHandler instead of being applied here.
							uiHandler.post( new Runnable() {
								@Override
								public void run() {
									
									synchronized( this )
									{
										routeThread = null;
									}
									
									// A move that started while the worker ran makes the result
									// stale, so it is dropped.
									if ( isFlinging )
										return;
		
									long endTime = System.currentTimeMillis();
									
									if ( polyline == null )
									{
										polyline = googleMap.addPolyline(
												polylineOptions);
									}
									else
									{
										polyline.setPoints( 
												_ptsOut );
									}
								}
		
							});

						}
						catch ( Exception e )
						{
						}
					}
				} );
		
		routeThread.start();
	}

	/**
	 * Looks the group up inside container_integration and does nothing if it is missing; hidden
	 * groups are GONE, so they give up their layout space.
	 */
	private void setGroupVisible(
			boolean visible,
			int id)
	{
    	ViewGroup container = 
    			(ViewGroup)rootView.findViewById( R.id.container_integration );
    	
    	ViewGroup group = 
    			(ViewGroup)container.findViewById( id );
    	
    	if ( group != null )
    	{
	    	group.setVisibility( 
	    			visible 
		    			? View.VISIBLE 
		    			: View.GONE 
		    		);
    	}
	}



	/**
	 * Places the location icon and accuracy ripple at the fix's screen point. When it skips, it
	 * still stores the fix so the next redraw can show it. The ripple radius is the on-screen
	 * length of the accuracy distance measured eastward, never less than 80 px; at 5 m/px a 5 m
	 * accuracy is 1 px and becomes 80. Accuracy of 10 m or less, 15 to 30 m, and over 30 m each
	 * get a ripple style, and 10 to 15 m keeps the previous one.
	 */
	private void updateMyLocation(
			Location location,
			boolean updateCamera)
	{
		Logger.debug( TAG, "_updateMyLocation force " + updateCamera );

		if ( 
				googleMap == null 
			 || location == null 
			 || isFlinging
			 || isDragging
			 || !mapLoaded
			)
		{
			Logger.debug( TAG,
					"Skip -> " 
			+ "force " + updateCamera + " " 
			+ "location " + location + " "
			+ "m_bMapLoaded = " + mapLoaded + " "
			+ "m_bIsFling = " + isFlinging + " "
			+ "m_bIsDraging = " + isDragging
					);
			
			lastLocation = location;
			
			setLocationViewsVisible( false );
			
			return;
		}
		
		float acc = location.getAccuracy();
		
		LatLng ll = new LatLng(
				location.getLatitude(), 
				location.getLongitude() );
	
		Point p1 = MapUtils.toScreenPoint( ll, googleMap );
		Point p2;
	
		// Shifts the icon's top-left corner 10 dp up and left of the fix's screen point.
		int markerHeight = (int)DisplayUtils.dpToPx( 10, getActivity() );
				
		locationIcon.setVisibility( 
				View.VISIBLE );
		locationIcon.setX( p1.x - markerHeight );
		locationIcon.setY( p1.y - markerHeight );
			
		// MapUtils.computeOffset takes the distance in km, so the accuracy in metres is divided by
		// 1000; bearing 90 is due east, which keeps the offset horizontal.
		LatLng ll2 = MapUtils.computeOffset( ll, acc/1000, 90 ); // distance in km, bearing
		p2 = MapUtils.toScreenPoint( ll2, googleMap );
	
		if ( updateCamera )
		{
			// Restarts the ripple only when the caller reports a new position.
			locationRipple.reset();
		}
	
		int radius = java.lang.Math.abs( p2.x - p1.x );
		Logger.debug(TAG, 
				"updateMyLocation location -> " + location + " "
						+ "pt1 -> " + p1 + " "
						+ "p2 = -> " + p2 + " "
						+ "accuracy -> " + location.getAccuracy() + " "
						+ "radius (min 80) -> " + radius
				);
	
		if ( radius < 80 )
			radius = 80;
	
		if ( radius > 3 )
		{
			locationRipple.setCircle( p1.x, p1.y, radius );
			
			if ( acc <= 10 )
			{
				locationRipple.setRippleStyle( 
						Color.parseColor( "#FF00BFF3" ),
						1,
						Color.parseColor( "#0000A0" ) );
			}
			else if ( acc > 15 && acc <= 30 )
			{
				locationRipple.setRippleStyle(
						Color.parseColor( "#FFFF7F27" ),
						1,
						Color.parseColor( "#F26100" ) );
	
			}
			else if ( acc > 30 )
			{
				locationRipple.setRippleStyle( 
						Color.parseColor( "#F0FF4242" ),
						1,
						Color.parseColor( "#BF0000" ) );
	
			}
		}
	
		lastLocation = location;
	
		// The first drawn fix schedules an animation to it at maxZoom after 200 ms.
		if ( firstFix )
		{
			firstFix = false;
			
			// do the initial positioning
			Message message = new Message();
			message.what = MAP_FIND_MY_LOCATION;
			message.obj = 
					CameraUpdateFactory
						.newLatLngZoom( 
							new LatLng( 
									lastLocation.getLatitude(),
									lastLocation.getLongitude()
								), 
								maxZoom 
								);
	
			uiHandler.sendMessageDelayed( 
					message, 
					200 );
		}
		
		return;
	}
	
	/**
	 * The icon and ripple are only shown when a fix is known; hiding also resets the ripple
	 * animation.
	 */
	private void setLocationViewsVisible(
			boolean visible)
	{
		if ( !visible )
			locationRipple.reset();

		locationIcon.setVisibility(
				visible && lastLocation != null 
					? View.VISIBLE 
					: View.INVISIBLE);

		locationRipple.setVisibility( 
				(!visible || lastLocation == null ) 
					? View.INVISIBLE 
					: View.VISIBLE 
		   );
	}

	/**
	 * While the map is missing, not loaded or moving, a non-null fix is only stored. Otherwise a
	 * null location means "redraw what is stored" and does nothing on an empty route. A fix whose
	 * coordinates exactly equal the last point's (checked once two or more points exist) is not
	 * stored again but can still recenter. Any other fix is stored, the route is refit if locked,
	 * and the line is redrawn.
	 */
	private void recordLocation(
			Location location)
	{
		// the map is missing, not loaded yet, or moving
		if ( 
				googleMap == null 
			    || isFlinging 
				|| isDragging 
				|| !mapLoaded 
			)
		{
			// only record the point
			if ( location == null )
				return;
			
			appendPoint( location );
			
			return;
		}
	
		if ( location == null )
		{
			if ( routePoints.size() <= 0 )
				return;
		}
	    else
	    {
	    	if ( routePoints.size() > 1 )
	    	{
	    		RoutePoint rp = routePoints.get( routePoints.size() - 1 );

	    		if ( 	rp.getLatitude() == location.getLatitude()
	    			 && rp.getLongitude() == location.getLongitude() )
	    		{
		    		centerRouteIfNeeded();
	    			return;
	    		}
	    	}

	    	appendPoint( location );
	    }

		centerRouteIfNeeded();
		
		refreshRoute();
	}
	
	/**
	 * Sets isFlinging and, if no check is pending, records the LatLng under the top-left pixel. It
	 * checks again after 500 ms and then every 200 ms. When two readings in a row are exactly
	 * equal, it clears isFlinging, clears the pending check and sends MAP_SHOW_UI_OBJECT. Calls
	 * made while a check is pending only set isFlinging again.
	 */
	private void waitForCameraIdle()
	{
		isFlinging = true;

		if ( cameraIdleCheck == null )
		{

			cameraIdleCheck = new Runnable()
			{
				@Override
				public void run() {

					Point p1 = new Point(0,0);
		
					LatLng ll1 = MapUtils.fromScreenLocation( p1, googleMap );
		
					if ( ll1.equals( lastCameraTarget ) )
					{
						isFlinging = false;
		
						if ( uiHandler != null )
						{
							Message message = new Message();
							message.what = MAP_SHOW_UI_OBJECT;
							
							uiHandler.sendMessage( message );
						}
						
						cameraIdleCheck = null;
					}
					else
					{
						lastCameraTarget = ll1;
						
						uiHandler.postDelayed( 
								cameraIdleCheck, 
								200 );
					}
					
					
				}
			};
	
			Point p1 = new Point(0,0);
	
			lastCameraTarget = MapUtils.fromScreenLocation( p1, googleMap );
			
			uiHandler.postDelayed( cameraIdleCheck, 500 );

		}
	}
	/**
	 * Compacts first once 2000 points exist, then adds the fix to all three route structures. The
	 * speed is in metres per second, as Location reports it, and is what colorForZoom compares
	 * against the thresholds.
	 */
	private void appendPoint(
			Location location)
	{
		if ( routePoints.size() >= 2000 )
		{
			// once the route is long enough, then make sure it stays managable
			simplifyRoute();
		}
		
		RoutePoint rp2 = 
				new RoutePoint( 
						location.getTime(), // ts
						0,
						new LatLng( 
								location.getLatitude(), 
								location.getLongitude()
							), 
						location.getAltitude(),
						location.getSpeed(),
						0,
						false );

		routePoints.add(
				rp2 );
		
		routeLatLngs.add(
				rp2.getLatLng() );
		
		routeBounds.include( rp2.getLatLng() );
		
		
	}

	/**
	 * Projects the four corners of a rectangle set 100 px inside routeView's edges. A route fits
	 * only if it lies within this inner area, so it never ends up pressed against the screen
	 * edges.
	 */
	private LatLngBounds computeVisibleBounds()
	{

		Point p1 = new Point( 100, 100 );
		Point p2 = new Point( routeView.getWidth() - 100, 100 );
		Point p3 = new Point( 100, routeView.getHeight() - 100 );
		Point p4 = new Point( 
				routeView.getWidth() - 100, 
				routeView.getHeight() - 100 );

		LatLng ll1 = MapUtils.fromScreenLocation( p1, googleMap );
		LatLng ll2 = MapUtils.fromScreenLocation( p2, googleMap );
		LatLng ll3 = MapUtils.fromScreenLocation( p3, googleMap );
		LatLng ll4 = MapUtils.fromScreenLocation( p4, googleMap );

		LatLngBounds.Builder bounds = new LatLngBounds.Builder();

		bounds.include( ll1 );
		bounds.include( ll2 );
		bounds.include( ll3 );
		bounds.include( ll4 );

		return bounds.build();
	}

	/**
	 * A speed at or below the first threshold gets color 0, a speed between thresholds i and i+1
	 * gets color i, and one at or above the last gets the last color. A value on a boundary takes
	 * the lower band: with the low table, 1.055 gives color 0 and 3.0 gives color 11. Anything
	 * that matches no band, such as NaN, falls back to color 0.
	 */
	private int colorForZoom(float z)
	{
		if ( z <= zoomThresholds[ 0 ] )
		{
			return zoomColors[ 0 ];
		}
		else
		{
			for ( int i=0; i<zoomThresholds.length-1; i++ )
			{
				if ( 	 z >= zoomThresholds[ i ] 
					  && z <= zoomThresholds[ i+1 ] )
				{
					return zoomColors[ i ];
				}
			}
			
			if ( z >= zoomThresholds[ zoomThresholds.length-1 ] )
					return zoomColors[ zoomThresholds.length-1 ];
			
			return zoomColors[ 0 ];
		}

	}

	/**
	 * Sets gestures and UI, and when GPS is on it animates to the last known GPS fix after 500 ms.
	 * maxZoom becomes the map's maximum minus 3; a map reporting 21 gives 18. The camera listener
	 * marks the map loaded on its first event and updates metersPerPixel on every change. It
	 * pushes the zoom back to maxZoom if exceeded, ignores changes while dragging or moving, and
	 * otherwise restores the overlay and redraws.
	 */
	private void setupMap()
	{
		if ( googleMap == null )
			return;
		else
		{
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			googleMap.getUiSettings().setCompassEnabled( false );
			googleMap.getUiSettings().setScrollGesturesEnabled( true );
			googleMap.getUiSettings().setTiltGesturesEnabled( false );
			googleMap.getUiSettings().setZoomControlsEnabled( false );
			googleMap.getUiSettings().setZoomGesturesEnabled( true );

			Location l = null;

			LocationManager lm = (LocationManager) getActivity()
					.getSystemService(
							Context.LOCATION_SERVICE);

			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				l = lm.getLastKnownLocation(
						LocationManager.GPS_PROVIDER);
			}

			maxZoom = googleMap.getMaxZoomLevel();
			maxZoom -= 3.0F;
			
			if ( l != null )
			{
				Message message = new Message();
				message.what = MAP_FIND_MY_LOCATION;
				message.obj = 
						CameraUpdateFactory
							.newLatLngZoom( 
									new LatLng( l.getLatitude(),	l.getLongitude() ), 
									maxZoom );

				uiHandler.sendMessageDelayed(
						message, 
						500 );
			}

			googleMap.setOnCameraChangeListener(
					new GoogleMap.OnCameraChangeListener()
					{
						@Override
						public void onCameraChange( CameraPosition position ) 
						{
							if ( !mapLoaded )
								setupCenterButton();
							

							updateMetersPerPixel();
							
							currentZoom = position.zoom;
							
							if ( currentZoom > maxZoom )
							{
								currentZoom = maxZoom;
								// Moves the camera back to maxZoom at the same target, then hides
								// the overlay until the camera settles.
								googleMap.moveCamera( 
										CameraUpdateFactory.newLatLngZoom(
											position.target, 
											maxZoom ));
								
								setLocationViewsVisible( false );
								
								
								waitForCameraIdle();
							}
							else if ( isDragging 
									|| isFlinging 
									|| !mapLoaded )
							{
								
							}
							else
							{
								setLocationViewsVisible( true );
								
								recordLocation( null );
								
								updateMyLocation( lastLocation, true );
							}
						}
					});
			
			googleMap.setOnMapLoadedCallback(
					new GoogleMap.OnMapLoadedCallback()
					{
						@Override
						public void onMapLoaded() {
							
							setupCenterButton();
						}
					});
		}
	}

	/**
	 * Only onCreate reads this value to load points, and onSaveInstanceState keeps it.
	 */
	public void setWorkoutId(
			long workoutId )
	{
		this.workoutId = workoutId;
	}
	
	// Swipe gesture listener
	@Override
	public void onSwipeLeft() {
		// Forwarded only when the parent fragment implements WorkoutMapParent; a left swipe calls
		// onNetworkConnected and a right swipe onNetworkDisconnected.
		Fragment parent = getParentFragment();
		if (parent instanceof WorkoutMapParent) {
			((WorkoutMapParent) parent).onNetworkConnected();
		}
	}
	@Override
	public void onSwipeRight() {
		Fragment parent = getParentFragment();
		if (parent instanceof WorkoutMapParent) {
			((WorkoutMapParent) parent).onNetworkDisconnected();
		}
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Shows group_repin while no network is available and hides it otherwise, with the layout
	 * animation.
	 */
	@Override
	public void onStreetViewUpdate() 
	{
		enableLayoutAnimations();
		
    	setGroupVisible( 
    			!NetworkUtils.isNetworkAvailable( getActivity() ),
    			R.id.group_repin );
	}

	/**
	 * Only calls with fStreetView set add the fix to the route; every call redraws the position,
	 * and the ripple restarts only when the coordinates differ from the last fix or there was
	 * none.
	 */
	public void	onLocationChanged( 
			Location					location, 
			boolean 					fStreetView ) 
	{
	
		if ( fStreetView )
		{
			recordLocation( location );
		}
		
		updateMyLocation( location, 
				(lastLocation == null || 
				 lastLocation.getLatitude() != location.getLatitude() || 
				 lastLocation.getLongitude() != location.getLongitude()));
	}

	@Override
	public void onCreate( final Bundle savedInstanceState ) 
	{
		// Arguments are read first so that saved state, read next, wins for dayMode.
		final Bundle args = getArguments();
		if ( args != null ) 
		{
			dayMode = args.getBoolean( "m_dayMode" );
		}
		if( savedInstanceState != null ) 
		{
			dayMode = savedInstanceState.getBoolean( "m_dayMode" );
			
			this.locked = savedInstanceState.getBoolean( "m_lock" );

			this.workoutId = savedInstanceState.getLong( 
					"m_workoutId" );
			
		}
		
		uiHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				
				// Messages that arrive after the map is gone or the fragment is detached are
				// dropped.
				if ( googleMap == null 
						|| getActivity() == null ) 
					return;
				
				switch( msg.what )
				{
				case MAP_FIND_MY_LOCATION:
			    {
					Logger.log( TAG, "MAP_FIND_MY_LOCATION" );
					
					CameraUpdate cu = (CameraUpdate)msg.obj;

					googleMap.animateCamera( cu );

			    	break;
			    }

				case MAP_CENTER_MY_LOCATION:
			    {
					if ( lastLocation != null )
					{
						Logger.log( TAG, "MAP_CENTER_MY_LOCATION" );
						
						CameraUpdate cu = 
								CameraUpdateFactory
									.newLatLng( 
											new LatLng(
													lastLocation.getLatitude(), 
													lastLocation.getLongitude()
												)
											);
						
						googleMap.animateCamera( cu );
						
						routeView.clear();
						
						setLocationViewsVisible( false );
						
						waitForCameraIdle();
					}
					
			    	break;
			    }
				
				case MAP_SHOW_MY_LOCATION_BUTTON:
			    {
					Logger.log( TAG, "MAP_SHOW_MY_LOCATION_BUTTON" );

					int value = (int)((Long)msg.obj).longValue();
					
					googleMap.getUiSettings().setMyLocationButtonEnabled( 
							value >= 1 
								? true
								: false );

			    	break;
			    }

				case MAP_SHOW_UI_OBJECT:
			    {
					Logger.log( TAG, "MAP_SHOW_UI_OBJECT" );
					
					setLocationViewsVisible( true );
										
					recordLocation( null );
					
					updateMyLocation( lastLocation, true );

					break;
			    }
				
				}
			}
		};		

		WorkoutFormatter formatter =
				new WorkoutFormatter( getActivity() );
		
		gpsEnabled = formatter.isMetric();

		// Must happen before any route worker runs, since colorForZoom reads this table.
		zoomThresholds = zoomThresholdsLow;
		
		int densityDpi = 
				this.getResources()
					.getDisplayMetrics()
					.densityDpi;
		
		// Densities not listed keep the default width of 5.
		switch( densityDpi )
		{
		case DisplayMetrics.DENSITY_LOW: 
		{
			strokeWidth = 5;
			break;
		}
		
		case DisplayMetrics.DENSITY_MEDIUM: 
		{
			strokeWidth = 5;
			break;
		}
		
		case DisplayMetrics.DENSITY_HIGH: 
		{
			strokeWidth = 8;
			break;
		}
		
		case DisplayMetrics.DENSITY_XHIGH: 
		{
			strokeWidth = 10;
			break;
		}
		
		case DisplayMetrics.DENSITY_XXHIGH: 
		{
			strokeWidth = 13;
			break;
		}
		
		case DisplayMetrics.DENSITY_XXXHIGH: 
		{
			strokeWidth = 16;
			break;
		}
		
		
		}
		

		if ( workoutId != -1 )
		{
			// populate the route from the stored workout points
			DataManager dm = new DataManager( getActivity() );
			
			ArrayList< SportWaypoint > summaries = 
					dm.getItemsForDay(workoutId);
			
			if ( summaries != null )
			{
				SportWaypoint ws;
				for ( int i=0; i<summaries.size(); i++ )
				{
					ws = summaries.get(i);
					
					// a lost fix (stored with speed -1) is skipped
					if ( 
							   ws.getSpeed() == -1
							|| ws.getSpeed() < 0 
						)
					{
						continue;
					}
					
					RoutePoint rp = 
							new RoutePoint( 
									ws.getTime(),
									ws.getDuration(),
									new LatLng( 
											ws.getLatitude(), 
											ws.getLongitude() ),
									ws.getAltitude(),
									ws.getSpeed(),
									0,
									false );

					routePoints.add(rp);
					routeLatLngs.add( rp.getLatLng() );
					routeBounds.include( rp.getLatLng() );
				}
				
				// The last stored entry is used even if the loop skipped it; accuracy 10 gives the
				// ripple its highest-accuracy style.
				if ( summaries.size() >= 1 )
				{
					// go ahead and initialize the last location 
					ws = summaries.get( summaries.size()-1 );
					
					Location l = new Location( LocationManager.GPS_PROVIDER );
					l.setLatitude( ws.getLatitude() );
					l.setLongitude( ws.getLongitude() );
					l.setAccuracy( 10 );
					
					lastLocation = l;
					
				}
			}
		}
		
		super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState ) {

		// onCreateView sets the views that setLocked, animateDayMode and the location methods rely
		// on, so those must not run earlier.
		rootView = inflater.inflate( R.layout.workout_map, container, false );
		animatedContainer = (ViewGroup) rootView.findViewById( R.id.container_animated );
		locationRipple = (LocationRippleView) rootView.findViewById( R.id.location_ripple );
		centerButton = (Button) rootView.findViewById( R.id.btn_centermap );

		userSettings = SyncPreferences.getInstance( getActivity() );
		if( FeatureFlags.isEnabled( userSettings.centerSetting ) ) 
		{
			centerButton.setVisibility( View.GONE );
		}
		
		lockButton = (Button) rootView.findViewById( R.id.btn_padlock );
    	lockButton.setOnTouchListener(
    			new View.OnTouchListener()
    			{
					@Override
					public boolean onTouch(
							View 		v,
							final MotionEvent 	event ) 
					{
						// Do nothing
						return true;
					}    	
    			});
		
		final SwipeGestureDetector gestureDetector = new SwipeGestureDetector( getActivity(), this );
		// Replaces the no-op listener set just above, so touches on the padlock go to the swipe
		// detector.
		lockButton.setOnTouchListener( 
				new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(
							View 		v,
							final MotionEvent 	event ) 
					{
						return gestureDetector.onTouchEvent( event );
					}				
				} );

		ViewGroup container_alpha = (ViewGroup) rootView.findViewById( R.id.container_alpha );
		container_alpha.setAlpha(  dayMode 
				? 0f
				: 1f );

		locationIcon = (ImageView) rootView.findViewById( R.id.location_icon );
		
		routeView = (WorkoutRouteView) rootView.findViewById( R.id.route_view );
		
		// Without map support the 2D route overlay is removed from layout.
		if ( !MapUtils.checkMapAvailable(getActivity(), false, 0) )
		{
			routeView.setVisibility( 
					View.GONE );
		}
		
		// Needs lockButton, centerButton and userSettings, all assigned above.
		setLocked( locked );

		animateDayMode( dayMode );

	    RouteMapFragment mapFragment = new RouteMapFragment();
	    
		FragmentManager fm = getChildFragmentManager();
		// After a restore the map fragment already exists, so a second one is not added.
		if( fm.findFragmentById( R.id.map ) == null ) 
		{
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace( R.id.map, mapFragment );
			transaction.commit();
		}
		
		return rootView;
	}

	@Override
	public void onDestroy() 
	{
		// Also removes any idle check still queued by waitForCameraIdle, since it was posted to
		// this handler.
		uiHandler.removeCallbacksAndMessages( null );

		super.onDestroy();
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) 
	{
		// googleMap stays null until this point, and the methods that need it return early before
		// then.
		this.googleMap = googleMap;
		

		setupMap();
		
		refreshRoute();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) 
	{
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onPause() {
		unregisterConnectivityReceiver();
		// Stops route redraws until the next onResume.
		isResumed = false;

		super.onPause();
	}

	@Override
	public void onResume() {
		registerConnectivityReceiver();
		// initMap runs only when maps are available and, on Android 6 and later, the location
		// permission check passes; it returns at once if the map is already set.
		final boolean googleMapsAvailable = MapUtils.checkMapAvailable(getActivity(), false, 0);
		boolean googlePlayServicesAvailable = true;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) 
		{
			googlePlayServicesAvailable = MapUtils.checkLocationPermission( getActivity(), false );
		}
		if( googleMapsAvailable && googlePlayServicesAvailable ) 
		{
			initMap();
		}

		isResumed = true;
		
		refreshRoute();

		super.onResume();
	}

	@Override
	public void onSaveInstanceState( Bundle state ) 
	{
		// Keys match those read in onCreate.
		state.putBoolean( "m_dayMode", dayMode );
		state.putBoolean( "m_lock", locked );
		state.putLong( "m_workoutId", workoutId );
		super.onSaveInstanceState( state );
	}

	/**
	 * Fades container_alpha over 300 ms toward 0 in day mode and 1 otherwise. The end listener
	 * sets the final alpha from the dayMode field at that moment, so a later call made during the
	 * fade decides the end state. It needs rootView, so it must come after onCreateView.
	 */
	public void animateDayMode(boolean dayMode) {
		this.dayMode = dayMode;
		final ViewGroup container_alpha = (ViewGroup) rootView.findViewById( R.id.container_alpha );
		final ObjectAnimator animator = ObjectAnimator.ofFloat( container_alpha,
				"alpha", this.dayMode ? 1f : 0f, this.dayMode ? 0f : 1f );
		animator.setInterpolator( new AccelerateDecelerateInterpolator() );
		animator.setDuration( 300 );
		animator.addListener( new Animator.AnimatorListener() {
			@Override public void onAnimationCancel(Animator animation) { }
			@Override public void onAnimationRepeat(Animator animation) { }
			@Override public void onAnimationStart(Animator animation) { }
			@Override
			public void onAnimationEnd(Animator animation) {
				((ViewGroup) rootView.findViewById( R.id.container_alpha ))
					.setAlpha( WorkoutMapFragment.this.dayMode ? 0f : 1f );
			}
		} );
		animator.start();
	}

	/**
	 * Forgets the fix and hides the overlay; firstFix is set again so the next fix recenters the
	 * camera.
	 */
	public void gpsDisconnected() 
	{
		Logger.debug( TAG, "gpsDisconnected" );
		lastLocation = null;
		setLocationViewsVisible( false );
		locationRipple.reset();
		firstFix = true;
	}


	/**
	 * Touch down and move set isDragging and hide the overlay, so fixes are only stored meanwhile.
	 * A zoom waits for the camera to settle. Touch up clears isDragging and redraws the route if
	 * the map moved.
	 */
	private MapTouchWrapper.MapHostListener mapHostListener = 
			new MapTouchWrapper.MapHostListener() 
	{
		
		@Override
		public void onMapTouchDown() 
		{
			routeView.clear();  // wipe out the 2D view

			isDragging = true;
			setLocationViewsVisible( false );
			
			return;
		}

		@Override
		public void onMapZoom()
		{
			routeView.clear();
			setLocationViewsVisible( false );

			waitForCameraIdle();
		}

		@Override
		public void onMapTouchMove() 
		{
			isDragging = true;
			setLocationViewsVisible( false );
		}

		@Override
		public void onMapTouchUp(
				boolean moved) 
		{
			isDragging = false;
			
			if ( moved )
			{
				recordLocation( null );
			}
		}
	};
	
	public void initMap() 
	{
		if( googleMap != null ) 
		{
			return;
		}
		
		RouteMapFragment mapHost = 
				(RouteMapFragment) getChildFragmentManager() 
					.findFragmentById( R.id.map );

		if ( mapHost == null )
			return;
		
		// The listener is set before the async request so touch state is tracked from the start.
		mapHost.setMapHostListener( mapHostListener );
		mapHost.getMapAsync( this );
	}
	
	/**
	 * The padlock shows only when locked. The center button is hidden when locked or when the
	 * centerSetting flag is on. The route is then refit if locking leaves it off screen.
	 */
	public void setLocked(boolean locked) {
		Logger.debug( TAG, "lock -> " + locked );
		this.locked = locked;
		lockButton.setVisibility( this.locked ? View.VISIBLE : View.GONE );
		// Check to see if button should be visible
		if( FeatureFlags.isEnabled( userSettings.centerSetting ) ) 
		{
			centerButton.setVisibility( View.GONE );
		}
		else 
		{
			centerButton.setVisibility( this.locked ? View.GONE : View.VISIBLE );
		}

		centerRouteIfNeeded();
	}

	/**
	 * Non-null while an idle poll is queued; waitForCameraIdle only starts a new poll when this is
	 * null.
	 */
	private Runnable cameraIdleCheck;
	/**
	 * The top-left LatLng from the previous poll, compared exactly against the next reading.
	 */
	private LatLng lastCameraTarget;

	/**
	 * Implemented by the parent fragment to receive the padlock's swipe gestures.
	 */
	public static interface WorkoutMapParent {

		public void onNetworkConnected();
		public void onNetworkDisconnected();

	}

	private GoogleMap googleMap;

}
