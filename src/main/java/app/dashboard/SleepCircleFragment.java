/*
 * Shows one night's sleep on a dashboard circle: total sleep as hours and minutes, combined deep
 * and REM time as hours and minutes, and the efficiency percentage on the circle view. Data
 * arrives through setSleepData, which stores it in fields and calls updateViews.
 * onSaveInstanceState writes the fields to the bundle, and onCreateView reads them back before its
 * own redraw. updateViews uses views found in onCreateView, so setSleepData works only once the
 * view exists.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.dashboard.DashboardCircleView;

import app.training.DayRecord;

public class SleepCircleFragment extends Fragment {
	
	private static final String TAG = SleepCircleFragment.class.getSimpleName();
	
	/**
	 * The minute counts and the percentage come straight from DayRecord.SleepStages, or are 0
	 * after a null update; the percentage is passed on without clamping.
	 */
	private long totalSleepMin;
	private long deepSleepMin;
	private long remSleepMin;
	private long percentage;
	private View rootView;

	private DashboardCircleView circleView;
	private TextView hoursText, minutesText;
	private TextView deepSleepText, remSleepText;
	
	/**
	 * Create new instance of this fragment.
	 */
	public static SleepCircleFragment newInstance() {
		SleepCircleFragment fragment = new SleepCircleFragment();
		Bundle args = new Bundle();
		
		fragment.setArguments(args);
		
		return fragment;
	}

	/**
	 * update UI with sleep data
	 */
	private void updateViews() {
	
		long totalSleepDegree = percentage * 360 / 100;	// degrees of the circle

        // e.g. 450 minutes give 7 hours and 30 minutes.
        int totalSleepHour = (int) (totalSleepMin / 60);
        int totalSleepMinute = (int) (totalSleepMin % 60);
        
        hoursText.setText(String.format("%d", totalSleepHour));
        minutesText.setText(String.format("%d", totalSleepMinute));

     	// Deep and REM minutes are summed before splitting, e.g. 90 + 60 = 150 shows 2 in
     	// deepSleepText and 30 in remSleepText.
     	int deepSleepHour = (int) ((deepSleepMin + remSleepMin) / 60);
     	int deepSleepMinute = (int) ((deepSleepMin + remSleepMin) % 60);
     	
     	deepSleepText.setText(String.format("%d", deepSleepHour));
     	remSleepText.setText(String.format("%d", deepSleepMinute));
     	
     	circleView.setPercentage((int)percentage);
		circleView.invalidate();
		
	}

	/**
	 * set sleep data into local variable
	 * 
	 * @param sleepStages	SleepStages instance
	 */
	public void setSleepData(DayRecord.SleepStages sleepStages) {
		
		// A null record resets every value to 0, so the circle and texts show zeros.
		if(sleepStages == null) {
			totalSleepMin = 0;
			deepSleepMin = 0;
			remSleepMin = 0;
			percentage = 0;
		} else {
			totalSleepMin = sleepStages.totalMinutes;
			deepSleepMin = sleepStages.deepMinutes;
			remSleepMin = sleepStages.remMinutes;
			percentage = sleepStages.efficiency;
		}
		
		updateViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_dashboard_circle_sleep, container, false);
		circleView = (DashboardCircleView)rootView.findViewById(2131231156);

		// Restoring before updateViews makes the first redraw show the saved values; without a
		// bundle, the fields keep their current values.
		if( savedInstanceState != null ) {
			totalSleepMin = savedInstanceState.getLong("m_totalSleepMin");
			deepSleepMin = savedInstanceState.getLong("m_deepSleepMin");
			remSleepMin = savedInstanceState.getLong("m_remSleepMin");
			percentage = savedInstanceState.getLong("m_percentage");
		}
		
		hoursText = (TextView) rootView.findViewById(R.id.sleep_hours);
		minutesText = (TextView) rootView.findViewById(R.id.sleep_minutes);
		deepSleepText = (TextView) rootView.findViewById(R.id.deep_sleep_percentage);
		remSleepText = (TextView) rootView.findViewById(R.id.rem_sleep_percentage);
		
		updateViews();
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreateView.
		outState.putLong("m_totalSleepMin", totalSleepMin);
		outState.putLong("m_deepSleepMin", deepSleepMin);
		outState.putLong("m_remSleepMin", remSleepMin);
		outState.putLong("m_percentage", percentage);

		super.onSaveInstanceState(outState);
	}
}
