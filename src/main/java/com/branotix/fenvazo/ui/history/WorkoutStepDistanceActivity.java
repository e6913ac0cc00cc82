/*
 * Shows distance and step figures read once in onCreate from static fields of WorkoutTracker,
 * formatted into labeled lines in ten TextViews. A WorkoutStepDistanceFragment is added to the
 * container the first time the activity is created. The figures are not refreshed later;
 * recreating the activity rereads them. Back and the home button finish without setting a result,
 * and home first offers the tap to fragments and the fragment back stack.
 */
package com.branotix.fenvazo.ui.history;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.R;

import logging.Logger;

import java.util.List;

import app.history.WorkoutStepDistanceFragment;

public class WorkoutStepDistanceActivity extends FragmentActivity {

	private static final String TAG = "WorkoutStepDistanceActivity";

	/**
	 * Exit the activity without result.
	 */
	private void finishActivity() {
	    // No setResult call, so the caller sees the default RESULT_CANCELED.
	    finish();
	}

	/**
	 * Returns true only when an entry existed; the asynchronous pop happens after this returns,
	 * and invalidateOptionsMenu rebuilds the menu.
	 */
	public boolean popFragmentBackStack() {
    	boolean bHandled = false;
	    FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount()>0) {
	    	fm.popBackStack();
	    	invalidateOptionsMenu();
	    	bHandled = true;
        }
        return bHandled;
	}    
    
	/**
	 * Each fragment receives the unchanged request code before super runs; exceptions from one
	 * fragment do not stop the others.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // pass the result code to all fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null) {
            for(Fragment f : fragments) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                }
                catch (Exception e) {
                    /* exceptions thrown by a fragment are ignored */
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate savedInstanceState = "+savedInstanceState);

        setContentView(R.layout.activity_workout_stepdistance);

        getIntent().getExtras();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		if (true) {
		    FragmentManager fm = getSupportFragmentManager();
		    // first check if the fragment has been added
		    Fragment frag = fm.findFragmentById(2131231198);
			if (frag == null) {
			    // add the first fragment into the activity
			    Fragment iFragment = WorkoutStepDistanceFragment.newInstance();
				fm.beginTransaction().replace(2131231198, iFragment).commit();
			}
		}

		// TextViews
		TextView mTvWkTotalDistance, mTvWkTotalSteps;
		TextView mTvWkTotalGPSDistance, mTvWkTotalGPSIncSteps;
		TextView mTvWkTotalReviseDist, mTvWkTotalReviseSteps;
		TextView mTvWkTotalFwStepsDist, mTvWkTotalFwDistPercent;
		TextView mTvWkGPSSignalLossRate, mTvWkStepDataDropRate;
		// assign layout
		mTvWkTotalDistance = (TextView)findViewById(R.id.mTvWkTotalDistance);
		mTvWkTotalSteps = (TextView)findViewById(R.id.mTvWkTotalSteps);
		mTvWkTotalGPSDistance = (TextView)findViewById(R.id.mTvWkTotalGPSDistance);
		mTvWkTotalGPSIncSteps = (TextView)findViewById(R.id.mTvWkTotalGPSIncSteps);
		mTvWkTotalReviseDist = (TextView)findViewById(R.id.mTvWkTotalReviseDist);
		mTvWkTotalReviseSteps = (TextView)findViewById(R.id.mTvWkTotalReviseSteps);
		mTvWkTotalFwStepsDist = (TextView)findViewById(R.id.mTvWkTotalFwStepsDist);
		mTvWkTotalFwDistPercent = (TextView)findViewById(R.id.mTvWkTotalFwDistPercent);
		mTvWkGPSSignalLossRate = (TextView)findViewById(R.id.mTvWkGPSSignalLossRate);
		mTvWkStepDataDropRate = (TextView)findViewById(R.id.mTvWkStepDataDropRate);

		// read results
		String	mWkTotalDistance = null;
		String	mWkTotalSteps = null;
		String	mWkTotalGPSDistance = null;
		String	mWkTotalGPSIncSteps = null;
		String	mWkTotalReviseDist = null;
		String	mWkTotalReviseSteps = null;
		String	mWkTotalFwStepsDist = null;
		String	mWkTotalFwDistPercent = null;
		String	mWkGPSSignalLossRate = null;
		String	mWkStepDataDropRate = null;

		// Distance-type fields are divided by 100 and printed with two decimals, for example 12345
		// shows as "mWkTotalDistance 123.45"; String.format uses the default locale, so the
		// decimal separator may be a comma.
		mWkTotalDistance = String.format("mWkTotalDistance %.2f", (double)WorkoutTracker.lastOffsetA / 100.0);
		mWkTotalSteps = String.format("mWkTotalSteps %d", WorkoutTracker.lastOffsetB);
		mWkTotalGPSDistance = String.format("mWkTotalGPSDistance %.2f", (double)WorkoutTracker.gpsTotalDistance / 100.0);
		mWkTotalGPSIncSteps = String.format("mWkTotalGPSIncSteps %d", WorkoutTracker.gpsTotalSteps);
		mWkTotalReviseDist = String.format("mWkTotalReviseDist %.2f", (double)WorkoutTracker.lastOffsetE / 100.0);
		mWkTotalReviseSteps = String.format("mWkTotalReviseSteps %d", WorkoutTracker.lastOffsetF);
		// For fwDistance the value -1 blanks the line; for the three percentage fields below, -1
		// prints a literal "= -1" label instead.
		if (WorkoutTracker.fwDistance == -1) {
			mWkTotalFwStepsDist = "";
		} else {
			// Float division is used here, so large values may lose precision in the last shown
			// decimal.
			mWkTotalFwStepsDist = String.format("mWkTotalFwStepsDist %.2f", (float)WorkoutTracker.fwDistance / 100.0f);
		}
		if (WorkoutTracker.fwDistAccuracy == -1) {
			mWkTotalFwDistPercent = String.format("mWkTotalFwDistPercent = -1");
		} else {
			// %% prints a literal percent sign, so 9876 shows as "mWkTotalFwDistPercent 98.76%".
			mWkTotalFwDistPercent = String.format("mWkTotalFwDistPercent %.2f%%", (double)WorkoutTracker.fwDistAccuracy / 100.0);
		}
		if (WorkoutTracker.lastOffsetI == -1) {
			mWkGPSSignalLossRate = String.format("mWkGPSSignalLossRate = -1");
		} else {
			mWkGPSSignalLossRate = String.format("mWkGPSSignalLossRate %.2f%%", (float)WorkoutTracker.lastOffsetI / 100.0f);
		}
		if (WorkoutTracker.lastOffsetK == -1) {
			mWkStepDataDropRate = String.format("mWkStepDataDropRate = -1");
		} else {
			mWkStepDataDropRate = String.format("mWkStepDataDropRate %.2f%%", (double)WorkoutTracker.lastOffsetK / 100.0);
		}
		
		// display
		mTvWkTotalDistance.setText(mWkTotalDistance);
		mTvWkTotalSteps.setText(mWkTotalSteps);
		mTvWkTotalGPSDistance.setText(mWkTotalGPSDistance);
		mTvWkTotalGPSIncSteps.setText(mWkTotalGPSIncSteps);
		mTvWkTotalReviseDist.setText(mWkTotalReviseDist);
		mTvWkTotalReviseSteps.setText(mWkTotalReviseSteps);
		mTvWkTotalFwStepsDist.setText(mWkTotalFwStepsDist);
		mTvWkTotalFwDistPercent.setText(mWkTotalFwDistPercent);
		mTvWkGPSSignalLossRate.setText(mWkGPSSignalLossRate);
		mTvWkStepDataDropRate.setText(mWkStepDataDropRate);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu; no items are added here.
        return true;
    }

	@Override
    protected void onStop() {
        Logger.log(TAG, "onStop");
		super.onStop();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved, because onCreate reads all values straight from WorkoutTracker
        // again.
        super.onSaveInstanceState(outState);
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Boolean bHandled = false;
		switch (keyCode) {
		// Back is always consumed and finishes without a result; other keys go to super.
		case KeyEvent.KEYCODE_BACK: 
			finishActivity();
			bHandled = true;
			break;
		default:
		}
		return (bHandled) ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	// Handle home button on action bar
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
		
		switch (item.getItemId()) {
		// Fragments are asked only when the back stack is non-empty, and the first one returning
		// true ends the loop. An exception counts as not handled. If nothing handled the item, the
		// back stack is popped, and with an empty stack the activity finishes.
		case android.R.id.home:
			// let the fragments handle it first
			FragmentManager fm = getSupportFragmentManager();
    	    if (fm.getBackStackEntryCount()>0) {
    	        List<Fragment> fragments = fm.getFragments();
    	        if (fragments != null) {
    	            for(int i=0; i<fragments.size(); i++) {
    	                Fragment f = fragments.get(i);
                        try {
                            if(f.onOptionsItemSelected(item)) {
                                bHandled = true;
                                break;
                            }
                        } catch(Exception e) {
                            bHandled = false;
                        }
	    		    }
    	        }
	    	}
	    	if (bHandled==false && popFragmentBackStack()==false) {
				finishActivity();
	        }
	        // The home item is reported as handled in every case; any other item goes to super
	        // below.
	        bHandled = true;
			break;			
		}
		return (bHandled) ? true : super.onOptionsItemSelected(item);
	}
	
}
