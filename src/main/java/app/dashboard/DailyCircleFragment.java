/*
 * Shows totals for one calendar day around a circle view. newInstance stores the day's timestamp
 * in the arguments, onCreateView reads it back, binds the text views and then calls showDay.
 * showDay sums every workout entry the DataManager returns for that day and writes the header,
 * distance (coloured by colorFor), duration, calories and steps. showDay writes straight into the
 * view fields, so it needs onCreateView to have run and the fragment to be attached to an
 * activity. The button asks the host MainActivity to switch to its detail function.
 */
package app.dashboard;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.training.DataManager;
import app.training.WorkoutSummary2;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.dashboard.DashboardCircleView;
import com.fenvazo.ui.workout.WorkoutFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link DailyCircleFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class DailyCircleFragment extends Fragment {
	private static final String TAG = DailyCircleFragment.class.getSimpleName();

	View rootView;
	/**
	 * Day to show, read from the arguments in onCreateView. Without an arguments bundle it keeps
	 * its default of 0, which still passes the -1 check there, so showDay then runs for the day of
	 * time 0.
	 */
	private long utcMillis;
	private DashboardCircleView circleView;
	private TextView valueView;
	private TextView durationView;
	private TextView countView;
	private TextView noteView;		// steps
	private TextView titleView;

	public static DailyCircleFragment newInstance(long utcMillis) {

		DailyCircleFragment fragment = new DailyCircleFragment();
		Bundle bundle = new Bundle();
		// onCreateView reads this key back, so the two strings must stay identical.
		bundle.putLong("m_utcMilliSeconds",utcMillis);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Only the distanceKm < 5 part of the test decides: anything below 5, negatives included, gets the
	 * second colour, and 5 and above get the first. NaN fails both comparisons and gets the first.
	 */
	public static int colorFor(double distanceKm) {
		int color = Color.parseColor("#F85900");
		if ((distanceKm <= 0) || ((distanceKm>=0) && (distanceKm < 5))) {
			color = Color.parseColor("#289500");
		}
		return color;
	}

	/**
	 * 
	 * show data for selected day
	 * - header
	 * - count (calories)
	 * - note (steps)
	 * @param utcMillis
	 */
	public void showDay(long utcMillis) {
		Date day = new Date(utcMillis);
		boolean useTodayHeader = false;
		long dayStart = 0L;
		long dayEnd = 0L;
		// getActivity() is dereferenced directly, so this only works while the fragment is
		// attached to an activity whose application is an iLifeApp.
		iLifeApp myapp = ((iLifeApp)this.getActivity().getApplication());
		useTodayHeader =  myapp.getAppComponent().useTodayHeader();
		DataManager db = new DataManager(this.getActivity());
		// The Date setters work in local time and leave the milliseconds of utcMillis in place.
		// The division by 1000 below drops them: 14:30:12.345 gives a start of 00:00:00.345 and a
		// start second of 00:00:00.
		day.setHours(0); day.setMinutes(0);day.setSeconds(0);dayStart=day.getTime();
		day.setHours(23);day.setMinutes(59);day.setSeconds(59);dayEnd=day.getTime();
		ArrayList<WorkoutSummary2> entries = db.getEntriesInRange(dayStart/1000, dayEnd/1000);
		WorkoutSummary2 summary = null;
		double distance = 0.0;
		long duration = 0L;
		long steps = 0L;
		long calories = 0L;
		if (entries.size() >=1){
			// After the loop summary holds the last entry either way; later it is only tested for
			// null, to tell whether the day had any entries.
			summary= entries.get(entries.size()-1);
			for (int i=0;i<entries.size();i++) {
				summary = entries.get(i);
				distance = distance + summary.getDistance();
				duration = duration + summary.getDuration();
				calories = calories + summary.getCalories();
				// A step count of -1 adds nothing to the total, so such entries add 0 instead of
				// lowering it.
				steps = steps + ((summary.getSteps() != -1) ? summary.getSteps() : 0);
			}
		}
		WorkoutFormatter wf = new WorkoutFormatter(this.getActivity());
		String text;
		String today = this.getActivity().getString((useTodayHeader ? R.string.header_today : R.string.header_today_w));
		titleView.setText(today);

		// The cast drops any fraction before formatting. colorFor gets the total divided by 1000,
		// so 4999 gives 4.999 and the second colour, while 5000 gives 5.0 and the first.
		text = wf.formatDistanceOneDecimal((long) distance);
		valueView.setText(text);
		valueView.setTextColor(colorFor(distance/1000));
		text = wf.formatHms(duration);
		durationView.setText(String.format("%s", text));
		if (summary != null) {
			countView.setVisibility(View.VISIBLE);
			wf = new WorkoutFormatter(this.getActivity());
			// Integer division with no digit grouping, so 2500 shows as "2" and 12345678 as
			// "12345".
			text = String.format("%d",calories/1000);
			countView.setText(text);
			// Groups digits with the default locale's separator, so 12345 steps show as "12,345"
			// in an English locale.
			final NumberFormat nf = new DecimalFormat("#,###,###");
			text = String.format("%s",nf.format(steps));
			noteView.setText(text);
		}
		else {
			// noteView is not set on this path, so it keeps the text it had before.
			countView.setVisibility(View.GONE);
		}
	}

	public DailyCircleFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		Bundle bundle = getArguments();
		if (bundle != null) {
			utcMillis = bundle.getLong("m_utcMilliSeconds");
		}
		// attachToRoot is false because the container attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_daily_circle, container, false);

		circleView = (DashboardCircleView) rootView.findViewById(R.id.daily_circle_view);

		Button btnNext = (Button) rootView.findViewById(R.id.buttonViewAll);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				if (mainActivity != null) {
					mainActivity.selectFunction(MainActivity.FUN_DETAIL);
				}
			}
		});	
		
		// center text fields

		valueView  = (TextView) rootView.findViewById(R.id.dailyValueTextView);

		noteView = (TextView) rootView.findViewById(R.id.noteTextView);
		titleView = (TextView) rootView.findViewById(R.id.titleTextView);
		durationView = (TextView) rootView.findViewById(R.id.durationTextView);
		countView = (TextView) rootView.findViewById(R.id.counterTextView);
		
		// show data for the given day
		if (utcMillis != -1) {
			// This call has to come after the view lookups above, since showDay writes into those
			// fields.
			showDay(utcMillis);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * Nothing extra is saved, because the day is read again from the arguments bundle whenever the
	 * view is rebuilt.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
