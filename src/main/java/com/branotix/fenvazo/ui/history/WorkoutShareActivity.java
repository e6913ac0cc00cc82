/*
 * Hosts a WorkoutShareFragment for one workout id, read from the launching intent's "workout_id"
 * extra or, after recreation, from saved state under "m_workoutId". While the activity is resumed
 * it holds a push-message receiver: onResume registers it, onPause unregisters it, and each
 * message opens a message dialog over this activity. The Back key ends the activity with RESULT_OK
 * and an empty extras bundle. The action bar home button first offers the tap to fragments and the
 * fragment back stack, and ends the same way only if neither handles it. Activity and permission
 * results are forwarded to every fragment, and exceptions thrown by a fragment are swallowed. If
 * there is no network when the activity is created, a toast is shown and the activity finishes.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.pals.PalsHelper;

import logging.Logger;

import java.util.List;

import util.NetworkUtils;
import app.fitness.UserProfile.PushMessage2;
import app.history.WorkoutShareFragment;

public class WorkoutShareActivity extends FragmentActivity {

	private static final String TAG = "WorkoutShareActivity";

    // message information
    private long workoutId = -1;
    /**
     * Non-null exactly while registered, which lets the register and unregister helpers skip
     * duplicate calls.
     */
    private PushMessageReceiver2 shareReceiver;
    private View customTitleView;

	/**
	 * Exit the activity with result.
	 */
	private void finishWithResult() {
        // The caller receives RESULT_OK with an empty Bundle as extras, so no data values come
        // back.
        Intent returnIntent = new Intent();
        Bundle b = new Bundle();
        returnIntent.putExtras(b);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

    /**
     * Registers only when no receiver is held, so a second onResume without an onPause does not
     * register twice; RECEIVER_NOT_EXPORTED limits it to broadcasts sent from within this app.
     */
    private void registerShareReceiver() {
        if (shareReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            // Every received message is handed to PalsHelper together with this activity and the
            // code 305.
            shareReceiver = new PushMessageReceiver2( new PushMessageReceiver2.PushMessageListener() {
                @Override
                public void onMessageReceived(PushMessage2 message) {
                    // open message dialog
                    PalsHelper.openMessageDialog(WorkoutShareActivity.this, 305, message);
                }
            });
            ContextCompat.registerReceiver(this, shareReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterShareReceiver() {
        if (shareReceiver != null) {
            // Clearing the field after unregistering lets the next onResume build and register a
            // fresh receiver.
            unregisterReceiver(shareReceiver);
            shareReceiver = null;
        }
    }

	/**
	 * Returns true only when an entry existed; popBackStack is asynchronous, so the pop completes
	 * after this returns, and invalidateOptionsMenu makes the menu rebuild for the new top
	 * fragment.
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
    
	// ''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''
	//   Custom Title Bar
	// ''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''

	/** Set custom title. */
	public void setCustomTitle(boolean hide, String title) {
		ActionBar actionBar = getActionBar();
		// show or hide the title parts of the action bar
		actionBar.setDisplayShowCustomEnabled(!hide);
		actionBar.setDisplayShowTitleEnabled(!hide);
		actionBar.setDisplayUseLogoEnabled(!hide);
		actionBar.setDisplayHomeAsUpEnabled(!hide);
		actionBar.setIcon((hide) ? R.drawable.transprent_35 : R.drawable.fenvazo35);
		if (title!=null && title.length()>0) {
			// show and set title
			LayoutInflater inflater = getLayoutInflater();
			customTitleView = inflater.inflate(R.layout.activity_btn_home, null);
			TextView textView = (TextView)customTitleView;
			textView.setText(title);
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
			actionBar.setCustomView(customTitleView, lp);
			// After setCustomView the view carries ActionBar.LayoutParams; the horizontal gravity
			// bits are cleared and replaced by CENTER_HORIZONTAL while vertical bits are kept. For
			// example, CENTER_VERTICAL|START becomes CENTER_VERTICAL|CENTER_HORIZONTAL, and the
			// view is set again so the new gravity applies.
			lp = (ActionBar.LayoutParams)customTitleView.getLayoutParams();
			lp.gravity = (lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK)|Gravity.CENTER_HORIZONTAL;
			actionBar.setCustomView(customTitleView, lp);
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After super, each fragment gets the same request code unchanged; one fragment throwing
        // does not stop the rest.
        super.onActivityResult(requestCode, resultCode, data);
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
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate savedInstanceState = "+savedInstanceState);

        setContentView(R.layout.activity_workout_share);

        // check intent data
        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                workoutId = b.getLong("workout_id");
            }
        }

        // instance state takes priority
        if (savedInstanceState != null) {
            // The saved value overrides the intent extra whenever the activity is recreated.
            workoutId = savedInstanceState.getLong("m_workoutId");
        }

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// hide custom title
		setCustomTitle(true, "");

		if (true) {
		    FragmentManager fm = getSupportFragmentManager();
		    // first check if the fragment has been added
		    Fragment frag = fm.findFragmentById(R.id.fragmentView);
			// On recreation the fragment manager restores the fragment into R.id.fragmentView, so
			// it is found here and no second instance is added.
			if (frag == null) {
			    // add the first fragment into the activity
			    Fragment iFragment = WorkoutShareFragment.newInstance(workoutId);
				fm.beginTransaction().replace(R.id.fragmentView, iFragment).commit();
			}
		}

        // This check runs after the fragment transaction is committed, so the screen is built
        // before finishing; the toast uses the application context so it can outlive the finishing
        // activity.
        if (NetworkUtils.isConnected(this)==false) {
            String text = this.getString(R.string.p_home_exercises_user_offline);
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            this.finish();
        }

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
        // Read back in onCreate, where it takes priority over the intent extra.
        outState.putLong("m_workoutId", workoutId);
        super.onSaveInstanceState(outState);
    }

	@Override
	protected void onPause() {
		super.onPause();

        // Pairs with registration in onResume, so messages open dialogs only while this activity
        // is in the foreground.
        unregisterShareReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();

        registerShareReceiver();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Boolean bHandled = false;
		switch (keyCode) {
		// Back is always consumed and returns RESULT_OK through finishWithResult; other keys go to
		// super.
		case KeyEvent.KEYCODE_BACK: 
			finishWithResult();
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
		// true ends the loop. An exception counts as not handled and the loop continues. If
		// nothing handled the item, the back stack is popped, and with an empty stack the activity
		// finishes with RESULT_OK.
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
				finishWithResult();
	        }
	        // The home item is reported as handled in every case.
	        bHandled = true;
			break;			
		}
		// Any item other than home is left to the superclass.
		return (bHandled) ? true : super.onOptionsItemSelected(item);
	}
	
    /**
     *  Pass Permission Handling onto Fragments
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array returns early, so fragments are not told about a cancelled
        // request.
        if (grantResults.length <= 0) {
            // If user interaction was interrupted, the permission request is cancelled and you
            // receive empty arrays.
            return;
        }

        // only the low byte of the request code is passed on to the fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null) {
            for(Fragment f : fragments) {
                // Only the low 8 bits are kept, for example 0x1234 becomes 0x34 (52), so fragments
                // must compare against codes no larger than 255.
                int fragmentRequestCode = requestCode&0xff;
                try {
                    f.onRequestPermissionsResult(fragmentRequestCode, permissions, grantResults);
                }
                catch (Exception e) {
                    /* exceptions thrown by a fragment are ignored */
                }
            }
        }
    }
}
