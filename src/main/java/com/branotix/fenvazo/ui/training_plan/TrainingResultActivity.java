/*
 * Shows the result summary of one training plan. The plan id comes from the intent extras, or from
 * saved state after recreation, and a SummaryFragment for that plan fills the content frame once.
 * The cached plan supplies the name and the start and end dates shown in the layout. While the
 * activity is resumed, a non-exported receiver turns push messages into a message dialog. The back
 * key closes the screen outright, while the home button first offers the event to the fragments,
 * then pops the back stack, and finishes only when nothing was popped.
 */
package com.branotix.fenvazo.ui.training_plan;

import android.app.ActionBar;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import logging.Logger;
import app.fitness.UserProfile.PushMessage2;
import app.summary.SummaryFragment;
import app.training.DataManager;
import app.training.TrainingPlan;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.pals.PalsHelper;

import java.util.List;

public class TrainingResultActivity extends FragmentActivity {
	private static final String TAG = TrainingResultActivity.class.getSimpleName();

	private long trainingPlanId;
	
	private View customTitleView;
    /**
     * Non-null only between onResume and onPause; the null checks make repeated register or
     * unregister calls do nothing.
     */
    private PushMessageReceiver2 receiver;

    private void closeScreen() {
		finish();
	}
	
	private void registerPlanReceiver() {
		if (receiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.setPriority(100);

            receiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
                @Override
                public void onMessageReceived(PushMessage2 msg) {
                    PalsHelper.openMessageDialog(TrainingResultActivity.this, -1, msg);
                }
            });
			ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}
	
	private void unregisterPlanReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}		
	}
	
	/**
	 * Returns true only when an entry was popped, and then refreshes the options menu;
	 * onOptionsItemSelected finishes the activity on false.
	 */
	public boolean popBackStack() {
		final FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			invalidateOptionsMenu();
			return true;
		}
		return false;
	}

	/**
	 * When useLogo is true, this hides the custom view, title and up arrow and shows the run icon;
	 * when false, it shows them with a back icon. A non-empty title then turns the custom view on
	 * either way.
	 */
	public void setupActionBar(boolean useLogo, String title) {
		ActionBar ab = getActionBar();		
		ab.setDisplayShowCustomEnabled(!useLogo);
		ab.setDisplayShowTitleEnabled(!useLogo);
		ab.setDisplayUseLogoEnabled(!useLogo);
		ab.setDisplayHomeAsUpEnabled(!useLogo);
		ab.setIcon(useLogo ? R.drawable.ic_run : R.drawable.ic_menu_back);

		if (title != null && title.length() > 0) {
			// The view is set once to obtain its ActionBar layout params, then set again with
			// those params changed.
			customTitleView = getLayoutInflater().inflate(R.layout.plan_item_result_title, null);
			final TextView tv = (TextView) customTitleView;
			tv.setText(title);
			ab.setCustomView(customTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));

			ActionBar.LayoutParams lp = (ActionBar.LayoutParams) customTitleView.getLayoutParams();
			// Clears only the horizontal gravity bits and sets centre horizontal, keeping any
			// vertical gravity.
			lp.gravity = lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.CENTER_HORIZONTAL;
			ab.setCustomView(customTitleView, lp);
			ab.setDisplayShowCustomEnabled(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every fragment gets the result, and an exception from one is swallowed so the others
		// still receive it.
		List<Fragment> fg = getSupportFragmentManager().getFragments();
		if (fg != null) {
			for (Fragment lx: fg) {
				try {
					lx.onActivityResult(requestCode, resultCode, data);
				}
				catch(Exception x) {
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.log(TAG, "onCreate savedInstanceState = " + savedInstanceState);

		setContentView(R.layout.activity_training_result);

		Intent routeIntent = getIntent();
		Bundle extrasBundle = routeIntent.getExtras();
		Logger.log(TAG, "extrasBundle = " + extrasBundle);
		if (extrasBundle != null) {
			trainingPlanId = extrasBundle.getLong("trainingPlanID");
		}

		// Saved state overrides the extras; with neither, the id stays 0.
		if (savedInstanceState != null) {
			trainingPlanId = savedInstanceState.getLong("trainingPlanID");
		}

		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);

		final FragmentManager fm = getSupportFragmentManager();
		// Adds the summary only on a fresh start, because the manager restores it after
		// recreation.
		if (fm.findFragmentById(R.id.content_frame) == null) {
			final FragmentTransaction tr = fm.beginTransaction();
			SummaryFragment sf;
			sf = SummaryFragment.newInstance(trainingPlanId);
			tr.replace(R.id.content_frame, sf).commit();
		}
		
		setupActionBar(true, getString(R.string.title_activity_training_result));
		
		final TrainingPlan plan = new DataManager(this).getCachedRecord(trainingPlanId);
		plan.load();
		TextView tv = (TextView) findViewById(R.id.name);

		tv.setText(plan.getTitle());

		tv = (TextView) findViewById(R.id.date);
		if (tv != null) {
			// Start and end dates are shown as unpadded year/month/day values joined by " - ".
			tv.setText(String.format("%d/%d/%d - %d/%d/%d", plan.startYear, plan.startMonth, plan.startDay, plan.endYear, plan.endMonth, plan.endDay));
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes the activity here, skipping the fragment back stack that the home
		// button uses.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeScreen();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;

		switch (item.getItemId()) {
		default:
			res = super.onOptionsItemSelected(item);
			break;

		// res is still false on entry, so the fragments are always asked first when the back stack
		// has entries. The first fragment that returns true stops the loop, and an exception
		// counts as not handled.
		case android.R.id.home:
			if (!res) {
				final FragmentManager a_fm = getSupportFragmentManager();
				if (a_fm.getBackStackEntryCount() > 0) {
					final List<Fragment> fg = a_fm.getFragments();
					if (fg != null) {
						for (int ix = 0; ix < fg.size(); ++ix) {
							final Fragment lx = fg.get(ix);
							try {
								res = lx.onOptionsItemSelected(item);
							}
							catch(Exception x) {
							}
							if (res) break;
						}
					}
				}
			}
			// Falls back to popping the stack, and finishes only when there was nothing to pop.
			if (!res) {
				res = popBackStack();
				if (!res) {
					closeScreen();
					res = true;
				}
			}
			break;
		}
		return res;
	}

	@Override
	protected void onPause() {
        super.onPause();
		unregisterPlanReceiver();
	}

	@Override
	protected void onResume() {
		// Registers before the superclass call, and onPause unregisters after it, giving one
		// registration per resumed period.
		registerPlanReceiver();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Same key that onCreate reads.
		outState.putLong("trainingPlanID", trainingPlanId);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		Logger.log(TAG, "onStop");
		super.onStop();
	}
}
