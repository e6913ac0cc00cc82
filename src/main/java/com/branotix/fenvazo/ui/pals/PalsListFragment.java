/*
 * A list page that reloads its child list fragment when its root view is clicked or when the
 * accelerometer reports a shake. refreshList shows an error dialog when offline. Otherwise it sets
 * the loading flag, shows the loading layout, and either adds a PalsFragment or asks the existing
 * one to reload. onPalsListReady clears the flag, hides the loading layout and reports the row
 * count to a parent that implements PalsCountListener. While loading is true, both refreshList and
 * shake detection do nothing. onResume registers the sensor and the Back key listener, and onPause
 * removes both.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branotix.fenvazo.R;

import app.heartrate.MessageDialog;
import logging.Logger;
import util.NetworkUtils;
import app.util.AppUtils2;

public class PalsListFragment extends Fragment
implements SensorListener, PalsFragment.ListReadyCallback, AccountDialogFragment.ResultListener {
	private static final String TAG = PalsListFragment.class.getSimpleName();

	/** Implemented by the pager that hosts this page; told how many rows the list shows. */
	public interface PalsCountListener {
		void onCountChanged(int count);
	}

	private View view;
	private ViewGroup rootView;
	/**
	 * Time of the last shake that triggered a refresh; a new trigger needs more than 1000 ms after
	 * it.
	 */
	private long lastTriggerTime;
	/**
	 * Last accelerometer reading used for the speed estimate; replaced on every sample that passes
	 * the 100 ms gap.
	 */
	private float lastX = -1.0f, lastY = -1.0f, lastZ = -1.0f;
	private long lastSampleTime, lastShakeTime;
	/**
	 * Number of fast samples in the current shake; four are needed to trigger a refresh.
	 */
	private int shakeCount = 0;
	/**
	 * Set when a reload starts and cleared in onPalsListReady.
	 */
	private boolean loading = false;
	/**
	 * Runs the delayed install of the Back key listener; onPause clears its queue so the listener
	 * is not installed after a pause.
	 */
	private final Handler resumeHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Goes back through the FriendManagementActivity when that is the host; any other host
	 * handles Back itself.
	 */
	private void goBack()
	{
		Activity activity = getActivity();
		if (activity instanceof FriendManagementActivity)
			((FriendManagementActivity)activity).goBack();
		else if (activity != null)
			activity.onBackPressed();
	}
	
	public static PalsListFragment newInstance() {
        PalsListFragment fragment = new PalsListFragment();
        
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
	
	/**
	 * Delays leaving by 200 ms and meanwhile swaps in a listener that consumes every key. The
	 * key-up of the same Back press, or a repeated press, then cannot call goBack a second time.
	 */
	private void handleBackKey()
	{
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
            	goBack();
            }
        }, 200);
        this.view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return true;
            }
        });
	}
	
	/**
	 * Only Back is handled; other keys return false and take their normal path.
	 */
	private View.OnKeyListener backKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
        	if (keyCode == KeyEvent.KEYCODE_BACK) {
        		handleBackKey();
                return true;
            }
            return false;
        }
    };
	
	public void refreshList()
	{
		// The dialog is looked up by tag first, so repeated refresh attempts while offline show at
		// most one error dialog.
		if (!NetworkUtils.isNetworkConnected(getActivity()))
        {
        	FragmentManager fm = getChildFragmentManager();
        	MessageDialog dialog = (MessageDialog)fm.findFragmentByTag("DIALOG_MESSAGE");
        	if (dialog == null)
        	{
        		dialog = MessageDialog.newInstance(0, R.drawable.street_holder_background, getString(R.string.error), getActivity().getString(R.string.pals_msg_connect_network), getString(android.R.string.ok), null);
        		dialog.show(fm, "DIALOG_MESSAGE");
        	}
    		return;
        }
        
        // The list is loading, don't refresh.
        if (loading == true)
        {
        	return;
        }

        // The "more" layout stays hidden during a load, and onPalsListReady decides whether to
        // show it again.
        ViewGroup loadMoreLayout = (ViewGroup)view.findViewById(R.id.more_layout);
        loadMoreLayout.setVisibility(View.GONE);
        
        AppUtils2.vibrate(getActivity(), 1000);

        // Show the loading indicator and (re)load the pals list.
        loading = true;
        ViewGroup loadingLayout = (ViewGroup)view.findViewById(R.id.loading_layout);
        loadingLayout.setVisibility(View.VISIBLE);
        
    	FragmentManager fm = getChildFragmentManager();
    	FragmentTransaction transaction = fm.beginTransaction();
    	// On the first refresh no child exists, so a new PalsFragment is committed into the list
    	// container. Later refreshes reuse it through reloadPals, and the loading layout stays
    	// visible until onPalsListReady runs.
    	PalsFragment palsFragment = (PalsFragment)fm.findFragmentById(R.id.pals_list_list);
    	if (palsFragment == null)
    	{
    		palsFragment = PalsFragment.newInstance();
    		transaction.replace(R.id.pals_list_list, palsFragment);
    		transaction.commit();
    	}
    	else
    	{
    		palsFragment.reloadPals();
    	}
	}
	
	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		Logger.debug(TAG, "onCreateOptionsMenu");
		// Hides the version-check item if the host has put one in the menu.
		MenuItem item = menu.findItem(R.id.action_check_verseion);
		if (item != null)
		{
			item.setVisible(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
	    setHasOptionsMenu(true);
	    
		view = inflater.inflate(R.layout.pals_list, parent, false);
		view.setFocusableInTouchMode(true);
	    view.requestFocus();

	    // A tap anywhere on the page's root view reloads the list, the same as a shake.
	    view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshList();
            }
        });
	    
	    rootView = (ViewGroup) view;
	    return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
		{
			goBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SensorManager sensorMgr = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensorMgr.unregisterListener(this);
		
		// Drops any Back-listener install still waiting from onResume, then removes the listener
		// in case it was already set.
		resumeHandler.removeCallbacksAndMessages(null);
		view.setOnKeyListener(null);
	}
	
	@Override
	public void onPalsListReady(ListView listView) {
		loading = false;
		ViewGroup loadingLayout = (ViewGroup)view.findViewById(R.id.loading_layout);
		loadingLayout.setVisibility(View.GONE);
		
		ViewGroup loadMoreLayout = (ViewGroup)view.findViewById(R.id.more_layout);
		// The "more" layout shows only when the list is empty, for example 0 rows shows it and 3
		// rows hide it.
		loadMoreLayout.setVisibility((listView.getCount() > 0) ? View.GONE : View.VISIBLE);
		if (getParentFragment() instanceof PalsCountListener) {
			((PalsCountListener) getParentFragment()).onCountChanged(listView.getCount());
		}
		
		if (!NetworkUtils.isNetworkConnected(getActivity()))
        {
        	FragmentManager fm = getChildFragmentManager();
        	MessageDialog dialog = (MessageDialog)fm.findFragmentByTag("DIALOG_MESSAGE");
        	if (dialog == null)
        	{
        		dialog = MessageDialog.newInstance(0, R.drawable.street_holder_background, getString(R.string.error), getActivity().getString(R.string.pals_msg_connect_network), getString(android.R.string.ok), null);
        		dialog.show(fm, "DIALOG_MESSAGE");
        	}
        }
	}

	@Override
	public void onResult(int requestCode, int resultCode, Object data) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page also sits in the friends pager of the main screen, whose bar its host sets.
		if (getActivity() instanceof FriendManagementActivity)
			((FriendManagementActivity)getActivity()).updateActionBar(true, getString(R.string.pals_invite_title));
		SensorManager sensorMgr = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// Registers for accelerometer readings at the fastest rate. onSensorChanged itself skips
		// readings that come within 100 ms of the last sample it used.
		sensorMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_FASTEST);
		// Back handling starts 300 ms after resume.
		resumeHandler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            view.setOnKeyListener(backKeyListener);
	        }
	    }, 300);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onSensorChanged(int sensor, float[] values) {
		if (sensor == SensorManager.SENSOR_ACCELEROMETER && loading == false)
		{
			long currentTime = System.currentTimeMillis();
			// A fast sample more than 500 ms after the previous one starts the count again, so the
			// four samples must follow close on each other.
			if (currentTime - lastShakeTime > 500)
			{
				shakeCount = 0;
			}
			if (currentTime - lastSampleTime > 100)
			{
				// Speed is the absolute change in the summed axes, divided by the elapsed
				// milliseconds, times 10000. For example, a change of 7 over 120 ms gives 7 / 120
				// * 10000 ≈ 583, which counts, while a change of 6 gives exactly 500, which does
				// not.
				float xSpeed = values[0] + values[1] + values[2] - lastX - lastY - lastZ;
				xSpeed = Math.abs(xSpeed);
				xSpeed = xSpeed / (currentTime - lastSampleTime) * 10000;
				if (xSpeed > 500)
				{
					shakeCount ++;
					// Detected
					if (shakeCount >= 4 && currentTime - lastTriggerTime > 1000)
					{
						lastTriggerTime = currentTime;
						shakeCount = 0;
						refreshList();
					}
					lastShakeTime = currentTime;
				}
				lastSampleTime = currentTime;
				lastX = values[0];
				lastY = values[1];
				lastZ = values[2];
			}
		}
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
	}
}
