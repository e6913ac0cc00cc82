/*
 * Shows one workout's route in a map fragment under a fixed title, and warns with a centered toast
 * when there is no network. The workout id comes from the intent extras, and a saved state
 * overrides it. The map fragment is added only when maps are available and no fragment is already
 * in the container. A push-message receiver is registered in onResume and removed in onPause. Back
 * and Up both simply finish, with no result.
 */
package com.branotix.fenvazo.ui.history;

import android.app.ActionBar;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.util.MapUtils;
import app.history.RouteMapFragment;
import app.fitness.AppSettings;
import app.fitness.UserProfile;

import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.pals.PalsHelper;

import logging.Logger;
import util.NetworkUtils;

public class WorkoutRouteActivity extends FragmentActivity {
	private static final String LOG_TAG = WorkoutRouteActivity.class.getSimpleName();
    private long workoutId;
	private boolean reload;
	private boolean edit;
	private boolean showNoNet;
    private AppSettings dataStore;

	private RouteMapFragment routeFragment;
	private PushMessageReceiver2 syncReceiver;
	
	private View titleView;
	
	/**
	 * Finishes without calling setResult, so callers get the default cancelled result.
	 */
	private void finishScreen() {
        finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(LOG_TAG, "onCreate savedInstanceState = " + savedInstanceState);
		setContentView(2131427377);
		
		// get bundle
		Bundle bundle = getIntent().getExtras();
        if (null != bundle)
        	this.workoutId = bundle.getLong("workout_id");
		
		// A saved id replaces the one from the extras after recreation.
		if (null != savedInstanceState) {
			this.workoutId = savedInstanceState.getLong("workout_id");
		}
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setHomeButtonEnabled(true);
        
        // A true mode hides the standard title elements, and the given string appears as the
        // centered custom title.
        this.setActionBarMode(true, getString(2131559243));
        dataStore = AppSettings.getInstance(getApplicationContext());
        // When maps are unavailable, no fragment is added and the container stays empty.
        if (MapUtils.checkMapAvailable(this, false, 0)) {
            FragmentManager fm = getSupportFragmentManager();
            // Reuses a fragment the manager restored after recreation instead of adding a second
            // one.
            routeFragment = (RouteMapFragment)fm.findFragmentById(2131231363);
            if(routeFragment == null) {
                routeFragment = RouteMapFragment.newInstance(workoutId);
                fm.beginTransaction().replace(2131231363, routeFragment).commit();
            }
        }

        // The warning is shown in addition to the map, whose fragment is still created.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast toast = Toast.makeText(getApplication(), getString(2131559598),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
	}
	
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Paired with onResume, so push messages are handled only while this screen is in the
    	// foreground.
    	unregisterSyncReceiver();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	registerSyncReceiver();
    }
    
    @Override
    protected void onStop() {
    	Logger.log(LOG_TAG, "onStop");
    	super.onStop();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		// Back and Up share one exit path.
    		finishScreen();
    		return true;
    	}
    	else
    		return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
                finishScreen();
                return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Only workout_id is read back, in onCreate.
		outState.putLong("workout_id", workoutId);
		outState.putBoolean("m_bEdit", edit);
		outState.putBoolean("m_bReload", reload);
		outState.putBoolean("m_bShowNoNet", showNoNet);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The null check stops a second receiver from being registered. Not exporting it keeps other
	 * apps' broadcasts out.
	 */
	private void registerSyncReceiver() {
		if(syncReceiver == null) {
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			intentFilter.setPriority(100);
			syncReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {

				@Override
				public void onMessageReceived(UserProfile.PushMessage2 message) {
                    // Each push message opens a message dialog over this screen.
                    PalsHelper.openMessageDialog(WorkoutRouteActivity.this, -1, message);
				}
				
			});
			ContextCompat.registerReceiver(this, syncReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}
	
	private void unregisterSyncReceiver() {
		// Clearing the field lets the next onResume register a new receiver.
		if(syncReceiver != null) {
			unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}
	}
	
	/**
	 * A true bMode hides the standard title, logo and up arrow and sets one icon. A non-empty
	 * title is shown as a horizontally centered custom view in either mode.
	 */
	public void setActionBarMode(boolean bMode, String title) {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(!bMode);
        actionBar.setDisplayShowTitleEnabled(!bMode);
        actionBar.setDisplayUseLogoEnabled(!bMode);
        actionBar.setDisplayHomeAsUpEnabled(!bMode);
        actionBar.setIcon(bMode ? 2131165292 : 2131165617);
        if(title != null && title.length() > 0) {
            LayoutInflater inflater = getLayoutInflater();
            titleView = inflater.inflate(2131427614, null);
            ((TextView) titleView).setText(title);
            actionBar.setCustomView(titleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT));

            // center the custom title horizontally
            ActionBar.LayoutParams layoutParams = (ActionBar.LayoutParams) titleView.getLayoutParams();
            int nGravity = layoutParams.gravity;
            // Clears only the horizontal gravity bits and keeps any vertical gravity.
            nGravity &= ~ Gravity.HORIZONTAL_GRAVITY_MASK;
            nGravity |= Gravity.CENTER_HORIZONTAL;
            layoutParams.gravity = nGravity;

            actionBar.setCustomView(titleView ,layoutParams);

            actionBar.setDisplayShowCustomEnabled(true);
        }
	}
}
