/*
 * Shows one workout's details in a swipeable pager: a map page, a chart page, and a third
 * training-plan page when the workout's start time equals the start of a plan day's first item.
 * onCreate reads the workout id, looks up its cached start time, and scans every plan for a
 * matching day. It then builds the pager, a title from the start time, and section buttons that
 * jump to pages; each page change swaps the section icons through updateCurrentItem. The share
 * menu opens a list dialog that starts one of two share screens. A push-message receiver lives
 * only between onResume and onPause.
 */
package com.branotix.fenvazo.ui.history;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.util.AppUtils2;
import app.history.WorkoutChartOptionsFragment;
import app.history.WorkoutMapFragment;
import app.fitness.AppSettings;
import app.fitness.UserProfile;
import app.training.DataManager;
import app.training.TrainingPlan;

import sns.SnsPlatform;
import display.DisplayUtils;
import util.NetworkUtils;
import logging.Logger;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.AlertDialogFragment;
import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.ViewPagerEx;
import com.branotix.fenvazo.ui.pals.PalsHelper;
import com.branotix.fenvazo.ui.pals.TaskRequests;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutDetailsActivity extends FragmentActivity implements AlertDialogFragment.DialogListener, TaskRequests.OnShareResultListener {
	private static final String LOG_TAG = WorkoutDetailsActivity.class.getSimpleName();
    private long workoutId;
	public ViewPagerEx viewPager;
	WorkoutPagerAdapter pagerAdapter;
	private boolean reload;
	private boolean edit;
	private boolean showNoNet;
    private AppSettings dataStore;
    private long startTime;
    /**
     * -1 means no plan day matched. This one value sets the page count, the offscreen limit and
     * whether the third section is shown.
     */
    private long trainingId = -1;
    /**
     * Loaded for each plan during the scan in onCreate. It ends as the matched plan, or as the
     * last plan checked when none matched.
     */
    private TrainingPlan trainingPlan = null;
	
	private PushMessageReceiver2 syncReceiver;
	
	/**
	 * The page count and the third page come from the trainingId and setIndex passed in, while the
	 * first two pages read workoutId from the activity.
	 */
	public class WorkoutPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		private long trainingId;
		private int setIndex;

		public WorkoutPagerAdapter(FragmentManager fragmentManager, long trainingId, int setIndex) {
			super (fragmentManager);
			this.trainingId = trainingId;
			this.setIndex = setIndex;
		}
		
		@Override
		public int getCount() {
			// For example, trainingId 42 gives three pages and -1 gives two.
			if (trainingId != -1) {
				return 3;
			}
			else {
				return 2;
			}
		}
		
		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return WorkoutMapFragment.newInstance(workoutId);
			}
			else if (position == 1) {
				return WorkoutChartOptionsFragment.newInstance(workoutId);
			}
			else if (position == 2) {
				return com.branotix.fenvazo.ui.training_plan.PlanDetailFragment.newInstance(trainingId, setIndex);
			}
			return null;
		}
	}
	
	private View titleView;
	
	/**
	 * Extras are set only when reload is true. Otherwise the activity finishes without calling
	 * setResult, so the caller gets Android's default cancelled result.
	 */
	private void finishWithResult() {
		if(reload) {
			Intent resultIntent = new Intent();
	        Bundle bundle = new Bundle();
	        bundle.putBoolean("reload", true);
	        bundle.putLong("workout_id", workoutId);
	        resultIntent.putExtras(bundle);
	        setResult(RESULT_OK, resultIntent);
		}
        finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(LOG_TAG, "onCreate savedInstanceState = " + savedInstanceState);
		setContentView(2131427376);

		// get bundle
		Bundle bundle = getIntent().getExtras();
        // The intent extras are read first, so a saved state checked next overrides them after
        // recreation.
        if (null != bundle)
        	this.workoutId = bundle.getLong("workout_id");
		
		if (null != savedInstanceState) {
			this.workoutId = savedInstanceState.getLong("workout_id");
			// setIndex is not saved. It is recomputed by the plan scan below, which also replaces
			// this restored trainingId when a day matches.
			this.trainingId = savedInstanceState.getLong("m_trainingID");
		}

		this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setHomeButtonEnabled(true);

		int setIndex = -1;
        DataManager dataManager = new DataManager(this);
        // The entry is used without a null check, so one must exist for workoutId. startTime is in
        // seconds, as the multiplication by 1000 below shows.
        startTime = dataManager.getCachedDayEntry(workoutId).getStartTime();
        // The plan scan runs only when a summary exists for this start time.
        if (dataManager.getSummaryFor(startTime) != null) {
            // find the training plan day that this workout belongs to
            ArrayList<TrainingPlan> plans = dataManager.getAllRecords();
            // The first match wins. The inner break leaves the day loop, and the found check
            // then leaves the plan loop.
            boolean found = false;
            for (int i = 0; i < plans.size(); ++i) {
                long planID = plans.get(i).getId();
                trainingPlan = dataManager.getCachedRecord(planID);
                ArrayList<TrainingPlan.PlanDay> days = trainingPlan.getDays();
                for (int j = 0; j < days.size(); ++j) {
                    TrainingPlan.PlanDay day = days.get(j);
                    // Empty days are skipped before get(0) is read. For example, a day whose first
                    // item has bgnTime 5000 matches a workout with startTime 5000, and that plan's
                    // id and the day's id become the third page's arguments.
                    if (!day.items.isEmpty() && day.items.get(0).bgnTime == startTime) {
                        trainingId = trainingPlan.getId();
                        setIndex = NetworkUtils.planDayId(day);
                        found = true;
                        break;
                    }
                }

                if (found)
                    break;
            }
        }
        // Seconds become milliseconds. The time part follows the device setting, for example
        // "14:05" in 24-hour form or "02:05 PM" otherwise.
        Date d = new Date(startTime * 1000);
        String info = String.format("%s - %s", AppUtils2.formatDateLong(this, d),
                (DateFormat.is24HourFormat(this) ? new SimpleDateFormat("HH:mm") : new SimpleDateFormat("hh:mm aa")).format(d));
        setActionBarMode(true, info);

		this.pagerAdapter = new WorkoutPagerAdapter( getSupportFragmentManager(), trainingId, setIndex);
		
		this.viewPager = (ViewPagerEx)findViewById(R.id.pager_workout);
		this.viewPager.setAdapter(this.pagerAdapter);
		// The limit equals the page count, so no page is destroyed while swiping.
		this.viewPager.setOffscreenPageLimit(trainingId != -1 ? 3 : 2);
		this.viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            
            @Override 
            public void onPageSelected(int index) {
                updateCurrentItem(index);
                // Rebuilds the options menu after each page change.
                invalidateOptionsMenu();
            }
            
        });

        dataStore = ((iLifeApp) getApplication()).getAppComponent();

        Button btnWorkoutMap = (Button) findViewById(R.id.btn_workoutmap);
        btnWorkoutMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });

        Button btnWorkoutStats = (Button) findViewById(R.id.btn_workoutstats);
        btnWorkoutStats.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });

        // The third button is wired only when a plan page exists. Otherwise its separator and
        // section are hidden, so no button points past the last page.
        if (trainingId != -1) {
            Button btnWorkoutTraining = (Button) findViewById(R.id.btn_workouttraining);
            btnWorkoutTraining.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(2);
                }
            });
        }
        else {
            findViewById(R.id.img_section_separator).setVisibility(View.GONE);
            ((ViewGroup)findViewById(R.id.section_4)).setVisibility(View.GONE);
        }

        viewPager.setCurrentItem(0);
        // Called directly so the icons are right for the first page, without relying on a
        // page-change callback.
        updateCurrentItem(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Passes the result to every attached fragment. An exception from one fragment is
        // swallowed, so the others and the super call still run.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null){
            for(Fragment fragment : fragments){
                try{
                    fragment.onActivityResult(requestCode, resultCode, intent);
                }
                catch (Exception e) {

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(2131492881, menu);
        AppUtils2.setMenuIconScaled(this, menu.findItem(R.id.menu_share), 2131165705);
		return true;
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Paired with registration in onResume, so messages are handled only while this screen is
    	// in the foreground.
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
    		// The back key goes through the same path as Up, so both set the result in the same
    		// way.
    		finishWithResult();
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
                finishWithResult();
                return true;
			
			case R.id.menu_share:
            	// Opens the chooser. The break leads to the shared return true.
            	showShareDialog(shareListener);
            	break;
			
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Only workout_id and m_trainingID are read back, in onCreate.
		outState.putLong("workout_id", workoutId);
		outState.putBoolean("m_bEdit", edit);
		outState.putBoolean("m_bReload", reload);
		outState.putBoolean("m_bShowNoNet", showNoNet);
        outState.putLong("m_trainingID", trainingId);

        // Set when the delete dialog fragment is currently attached.
        if (getSupportFragmentManager().findFragmentByTag("delete_workout") != null) {
            outState.putBoolean("show_delete_dialog", true);
        }

        super.onSaveInstanceState(outState);
	}
	
	/**
	 * Each row pairs an image view with a selected and an unselected icon. For index 1, row 1 gets
	 * its selected icon and rows 0 and 2 their unselected ones. All three rows are updated even
	 * when the third section is hidden.
	 */
	private void updateCurrentItem(int index) {
		Logger.log(LOG_TAG, "updateCurrentItem -> " + index);
		// each row: image view id, selected icon, unselected icon
		int[][] items = new int[][] {
				new int[] {2131231541, 2131165778, 2131165777},
				new int[] {2131231545, 2131165780, 2131165779},
				new int[] {2131231562, 2131165973, 2131165972},
		}; 
		for(int i = 0; i < items.length; i++) {
			ImageView imgView = (ImageView)findViewById(items[i][0]);
			imgView.setImageResource(i == index ? items[i][1] : items[i][2]);
		}
	}
	
	/**
	 * Clears both lists, then refills them from two resource arrays. Labels and icons are matched
	 * by position, so the two arrays must have equal length for the share adapter.
	 */
	private void loadMenuItems(List<String> lables, List<Drawable> icons) {
		lables.clear();
		icons.clear();
        // load option labels		
		Resources resources = getResources();
		lables.addAll(Arrays.asList(resources.getStringArray(2130837588)));
		
		// load images
		TypedArray ar = resources.obtainTypedArray(2130837587);
		for (int i = 0; i < ar.length(); i++)
			icons.add(ar.getDrawable(i));
		// Frees the TypedArray once all drawables are read.
		ar.recycle();
	}

    private DialogInterface.OnClickListener shareListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Negative values are dialog button ids, not list rows, so they start nothing.
            if (which < 0)
                return;

            Intent shareIntent = new Intent();

            // Row 0 opens direct sharing to Strava without a transition animation. Any other row
            // opens the general share screen. Both get the workout id.
            if (which == 0) {
                shareIntent.setClass(WorkoutDetailsActivity.this, DirectShareActivity.class);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                shareIntent.putExtra("share_type", SnsPlatform.STRAVA);
            }
            else
                shareIntent.setClass(WorkoutDetailsActivity.this, WorkoutShareActivity.class);
            shareIntent.putExtra("workout_id", workoutId);
            startActivity(shareIntent);
        }
    };
	
	private void registerSyncReceiver() {
		if(syncReceiver == null) {
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Priority 100 orders this receiver among other ordered-broadcast receivers for the
			// same action.
			intentFilter.setPriority(100);
			syncReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {

				@Override
				public void onMessageReceived(UserProfile.PushMessage2 message) {
                    // Each push message opens a message dialog over this screen.
                    PalsHelper.openMessageDialog(WorkoutDetailsActivity.this, -1, message);
				}
				
			});
			// Not exported, so broadcasts from other apps are not delivered to it.
			ContextCompat.registerReceiver(this, syncReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}
	
	private void unregisterSyncReceiver() {
		// The null check makes a repeated unregister harmless. Clearing the field lets the next
		// onResume register a new receiver.
		if(syncReceiver != null) {
			unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}
	}
	
	private void showShareDialog(final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// A new adapter is made for each dialog, and its initializer fills the lists when it is
		// constructed. getItem returns null, so rows are known only by position.
		BaseAdapter adapter = new BaseAdapter() {
			
			List<String> labels = new ArrayList<String>();
			List<Drawable> icons = new ArrayList<Drawable>();
			{
				loadMenuItems(labels, icons);
			}

			@Override
			public int getCount() {
				return labels.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row view is reused instead of being inflated again.
				if(convertView == null)
					convertView = LayoutInflater.from(WorkoutDetailsActivity.this).inflate(2131427446, null);
				
				TextView labelView = (TextView)convertView.findViewById(R.id.title);
				labelView.setText(labels.get(position));
				
				ImageView imgView = (ImageView)convertView.findViewById(R.id.icon);
				ViewGroup.LayoutParams ly = imgView.getLayoutParams();
				// The icon is forced to a 30dp square, whatever the row layout declares.
				ly.height = ly.width = (int)DisplayUtils.dpToPx(30.f, WorkoutDetailsActivity.this);
				imgView.setLayoutParams(ly);
				imgView.setImageDrawable(icons.get(position));
				
				// The row layout's message field is not used here.
				convertView.findViewById(R.id.message).setVisibility(View.GONE);

				return convertView;
			}
			
		};
		
		builder.setTitle(2131559551)
			.setCancelable(true)
			.setAdapter(adapter, listener);
		
		builder.create();
		builder.show();

	}

	@Override
	public void onDialogDismissed(int dialogId, String tag) {
	}

	@Override
	public void onDialogButtonClicked(int dialogId, int button, String tag) {
        // Only dialog 0 with button 0 acts. It sends a workout-route task carrying {"workout_id":
        // id}, and the tag check stops a second task dialog from stacking.
        if (dialogId == 0 && button == 0) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("workout_id", workoutId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("DIALOG_FB_REQUEST") == null) {
                TaskRequests.newInstance(TaskRequests.CMD_WORKOUT_ROUTE, obj.toString()).show(fm, "DIALOG_FB_REQUEST");
            }
        }
    }

    @Override
    public void onShareResult(int requestTag, int requestCode, Object result) {
        int strResId = -1;
        // Only route-task results are shown, and a cancelled task shows nothing. RESULT_OK picks
        // the success string, and any other code picks the other one.
        if (requestTag == TaskRequests.CMD_WORKOUT_ROUTE && requestCode != TaskRequests.RESULT_CANCELLED) {
            strResId = (requestCode == TaskRequests.RESULT_OK ? 2131558998 : 2131558997);
            Toast.makeText(getApplicationContext(), getString(strResId), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * A true bMode hides the standard title, logo and up arrow and sets one icon. A non-empty
     * title then becomes a centered custom view, which is shown in either mode.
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
            // Set once first so the view gets ActionBar.LayoutParams that can be read back and
            // adjusted.
            actionBar.setCustomView(titleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT));

            // center the custom title horizontally
            ActionBar.LayoutParams layoutParams = (ActionBar.LayoutParams) titleView.getLayoutParams();
            int nGravity = layoutParams.gravity;
            // Only the horizontal bits are cleared, so vertical gravity stays. For example,
            // LEFT|CENTER_VERTICAL becomes CENTER_HORIZONTAL|CENTER_VERTICAL.
            nGravity &= ~ Gravity.HORIZONTAL_GRAVITY_MASK;
            nGravity |= Gravity.CENTER_HORIZONTAL;
            layoutParams.gravity = nGravity;

            actionBar.setCustomView(titleView ,layoutParams);

            actionBar.setDisplayShowCustomEnabled(true);
        }
	}
}
