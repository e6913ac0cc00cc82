/*
 * Shows the details of one plan day, identified by a training info id and a day id, through two
 * child fragments: one for the plan item and one for the date. A binding to SensorService lasts as
 * long as the view, and the service's state decides whether the action button may act. Each resume
 * posts a zero-delay task that reloads the day from PlanAttr and then posts a UI refresh. The
 * refresh sets the title, the progress bar and a not-recorded toast, or pops the fragment when the
 * day is missing. The shared PlanAttr instance stays marked paused from newInstance until
 * onDestroy.
 */
package com.branotix.fenvazo.ui.training_plan;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.heartrate.MessageDialog;
import util.NetworkUtils;
import com.fenvazo.ui.workout.TrainingDetailFragment;
import app.util.AppUtils;

import com.branotix.ilib.service.SensorService;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;
import com.fenvazo.ui.workout.WorkoutTrackingFragment;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class PlanDetailFragment extends Fragment implements
		View.OnClickListener {
	private static final String TAG = PlanDetailFragment.class.getName();

	private long trainingInfoId;
	private int dayId;
	private boolean loading;
	/**
	 * Day filled by loadPlan; when it is null, updateUi pops this fragment instead of drawing
	 * anything.
	 */
	PlanAttr.PlanDay plan;
	private View progressView;
	private View actionView;
	/**
	 * Set in onResume; the posted load task goes on only when this reference resolves to this same
	 * fragment.
	 */
	private WeakReference<PlanDetailFragment> selfRef;

    /**
     * Null until the connection callback runs and again after a disconnect; isSensorBusy treats
     * null as state 0.
     */
    protected SensorService sensorService;
    
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            sensorService = ((SensorService.SensorBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sensorService = null;
        }
    };

    /**
     * Flags of 0 leave out BIND_AUTO_CREATE, so this does not create the service itself; the
     * connection arrives only while it is running, and onDestroyView undoes the binding.
     */
    private void bindSensorService() {
        Intent bindIntent = new Intent(getActivity(), SensorService.class);
        getActivity().bindService(bindIntent, serviceConnection, 0);
    }

    private void loadPlan() {
		plan = PlanAttr.getDayByTime(trainingInfoId, dayId);
	}
	
	private boolean isLoading() {
		return loading;
	}
	
	/**
	 * Sets the ids as plain fields rather than arguments, so onSaveInstanceState and onCreateView
	 * must carry them across recreation. It also marks the shared PlanAttr instance paused, and
	 * onDestroy clears that flag.
	 */
	public static PlanDetailFragment newInstance(long trainingInfoId, int dayId) {
		PlanDetailFragment fm = new PlanDetailFragment();
		fm.trainingInfoId = trainingInfoId;
		fm.dayId = dayId;

		final PlanAttr plan = PlanAttr.getInstance();
		plan.paused = true;
		
		return fm;
	}


	/**
	 * Marks a load in progress and posts onLoadFinished with no delay through the PlanAttr worker
	 * handler.
	 */
	private void scheduleUpdate() {
		loading = true;
		NetworkUtils.postDelayed(PlanAttr.getInstance().workerHandler, new Runnable() {
			@Override
			public void run() {
				Fragment frag = selfRef != null ? selfRef.get() : null;
				if (frag == PlanDetailFragment.this) {
					onLoadFinished();
				}
			}
		}, 0, true);			
	}

	private void setProgressVisible(boolean b) {
		progressView.setVisibility(b ? View.VISIBLE : View.GONE);
	}
	
    private void unbindSensorService() {
        getActivity().unbindService(serviceConnection);
    }

    /**
     * Clears the flag before reloading the day, then hands the UI refresh to a second zero-delay
     * post on the AppUtils worker handler.
     */
    private void onLoadFinished() {
		loading = false;
		loadPlan();
		if (isLoading()) return;
		
		NetworkUtils.postDelayed(AppUtils.workerHandler, new Runnable() {
			@Override
			public void run() {
				updateUi();
			}
		}, "Update detail", 0, true);
	}

	/**
	 * A missing plan pops this fragment even when it is not resumed; otherwise nothing changes
	 * unless the fragment is resumed, so a refresh that lands after a pause does no work.
	 */
	private void updateUi() {
		if (plan == null) {
			FragmentManager fm = getFragmentManager();
			if (fm != null) fm.popBackStack();
			return;
		}
		if (!isResumed()) return;
		boolean tb = false;
		if (getActivity() instanceof MainActivity) {
			// The title is year/month/day as unpadded numbers; for example, year 5, month 3 and
			// day 7 give 5/3/7.
			String title = String.format("%d/%d/%d", 
						plan.dayData.year, plan.dayData.month, plan.dayData.day);
			((MainActivity) getActivity()).applyActionBarMode(true, title);
		}
		
		// Rebuilds the menu so that onCreateOptionsMenu hides the plan details item again.
		getActivity().invalidateOptionsMenu();
		
		// The progress bar shows only for a day that is active today and has no exercise yet;
		// every other case hides it.
		if (plan.isActiveToday() && !plan.hasExercise()) {
			tb = true;
		}

		setProgressVisible(tb);

		if (plan.isUnrecorded()) {
			Toast.makeText(getActivity(), 
                R.string.training_not_recorded, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sensor states 3 and 5 count as busy, and an unbound service reads as 0, which never blocks.
	 * The warning dialog is looked up by tag first so repeated clicks do not stack copies, and the
	 * method still reports busy when a dialog is already showing.
	 */
	boolean isSensorBusy() {
		final int state = sensorService != null ? sensorService.getSnrState() : 0;
		
		if (state == 3 || 
				state == 5) {
			
			FragmentManager fm = getFragmentManager();
			MessageDialog dlg = (MessageDialog) fm.findFragmentByTag("DIALOG_WRITE_ERROR_IN_SYNC");
			if (dlg == null) {
				dlg = MessageDialog.newInstance(2, R.drawable.ic_warning, getString(R.string.error), 
						getString(R.string.pairing_msg), getString(android.R.string.ok), null);
				dlg.show(fm, "DIALOG_WRITE_ERROR_IN_SYNC");				
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if (isSensorBusy()) return;
		
		// Only today's day id can start a workout, and only from MainActivity; any other day just
		// hides the progress bar.
		if (dayId == NetworkUtils.currentDayId()) {
			final FragmentActivity a = getActivity();
			if (a instanceof MainActivity) {
				PlanAttr.startWorkout((MainActivity) a, trainingInfoId);
			}
		}
		else {
			setProgressVisible(false);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.findItem(R.id.menu_plan_details);
		if (item != null) item.setVisible(false);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		setHasOptionsMenu(true);

		// Saved state wins over the fields set in newInstance, because those fields are lost on
		// recreation; the keys match onSaveInstanceState.
		if (savedInstanceState != null) {
			trainingInfoId = savedInstanceState.getLong("mTrainingInfoID");
			dayId = savedInstanceState.getInt("mDayID");
		}

		final View v = inflater.inflate(R.layout.fragment_plan_details, container, false);
		progressView = v.findViewById(R.id.progress_bar);
		actionView = v.findViewById(R.id.fab);
		actionView.setOnClickListener(this);
		final FragmentManager fm = getChildFragmentManager();
		final FragmentTransaction tr = fm.beginTransaction();
		// Child fragments are added only when absent, because after recreation the child manager
		// restores them and replacing them would create fresh copies.
		if ((TrainingPlanFragment) fm.findFragmentById(R.id.plan_item_fragment) == null) {
			tr.replace(R.id.plan_item_fragment, TrainingPlanFragment.newInstance(trainingInfoId, dayId));
		}
		if ((TrainingDetailFragment) fm.findFragmentById(R.id.pick_date_fragment) == null) {
			// The date fragment gets the year, month and day derived from the day id through its
			// millisecond value.
			Date date = NetworkUtils.toDate(NetworkUtils.dayIdToMillis(dayId));
			int year = NetworkUtils.getYear(date);
			int month = NetworkUtils.getMonth(date);
			int day = NetworkUtils.getDayOfMonth(date);
			tr.replace(R.id.pick_date_fragment, TrainingDetailFragment.newInstance(trainingInfoId, year, month, day, true, true));
		}
		tr.commit();
		bindSensorService();
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PlanAttr.getInstance().paused = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbindSensorService();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		default:
			break;
		// Home pops the activity back stack unless a WorkoutTrackingFragment is among its
		// fragments while the stack has entries. In that case it returns false, so the event is
		// not consumed. The cast assumes the host is MainActivity.
		case android.R.id.home:
			FragmentManager fm = ((MainActivity) getActivity()).getSupportFragmentManager();
			int n = fm.getBackStackEntryCount();
			boolean b = false;
			if (n > 0) {
				List<Fragment> fg = fm.getFragments();
				if (fg != null) {
					for (int ix = 0; ix < fg.size(); ++ix) {
						Fragment fx = fg.get(ix);
						if (fx instanceof WorkoutTrackingFragment) {
							b = true;
							break;
						}
					}
				}
			}
			if (b) return res;
			fm.popBackStack();
			res = true;
			break;
		}

		return res;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the reference before posting, so the posted task finds this fragment.
		selfRef = new WeakReference<>(this);
		scheduleUpdate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("mTrainingInfoID", trainingInfoId);
		outState.putInt("mDayID", dayId);
	}
}
