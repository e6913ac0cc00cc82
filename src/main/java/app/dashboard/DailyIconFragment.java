/*
 * Shows totals for one calendar day next to an icon. It follows the same path as the circle
 * variant: the timestamp goes into the arguments, onCreateView restores it, binds the views and
 * then calls showDay. showDay sums all of that day's workout entries and fills the header,
 * distance, duration, calories and steps. It writes into the view fields, so it requires
 * onCreateView to have run and an attached activity. The button asks MainActivity to open its
 * detail function.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.training.DataManager;
import app.training.WorkoutSummary2;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.MainActivity;
import com.fenvazo.ui.workout.WorkoutFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link DailyIconFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class DailyIconFragment extends Fragment {
	private static final String TAG = DailyIconFragment.class.getSimpleName();

	View rootView;
	/**
	 * Read from the arguments in onCreateView. It stays 0 when there is no bundle, and only -1
	 * makes onCreateView skip showDay.
	 */
	private long utcMillis;
	private ImageView iconView;
	private TextView valueView;
	private TextView durationView;
	private TextView countView;
	private TextView noteView;
	private TextView titleView;

	public static DailyIconFragment newInstance(long utcMillis) {

		DailyIconFragment fragment = new DailyIconFragment();
		Bundle bundle = new Bundle();
		// The key must match the one read in onCreateView.
		bundle.putLong("m_utcMilliSeconds",utcMillis);
		fragment.setArguments(bundle);
		return fragment;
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
		iLifeApp myapp = ((iLifeApp)this.getActivity().getApplication());
		useTodayHeader =  myapp.getAppComponent().useTodayHeader();
		DataManager db = new DataManager(this.getActivity());
		// The day bounds come from local-time Date setters. The leftover milliseconds of utcMillis
		// are removed by the later division by 1000 when the range is turned into seconds.
		day.setHours(0); day.setMinutes(0);day.setSeconds(0);dayStart=day.getTime();
		day.setHours(23);day.setMinutes(59);day.setSeconds(59);dayEnd=day.getTime();
		ArrayList<WorkoutSummary2> entries = db.getEntriesInRange(dayStart/1000, dayEnd/1000);
		WorkoutSummary2 summary = null;
		double distance = 0.0;
		long duration = 0L;
		long steps = 0L;
		long calories = 0L;
		if (entries.size() >=1){
			// The loop reassigns summary, so afterwards it is the last entry; it serves only as a
			// non-null marker for "the day has entries".
			summary= entries.get(entries.size()-1);
			for (int i=0;i<entries.size();i++) {
				summary = entries.get(i);
				distance = distance + summary.getDistance();
				duration = duration + summary.getDuration();
				calories = calories + summary.getCalories();
				// Entries with -1 steps count as 0 rather than lowering the total.
				steps = steps + ((summary.getSteps() != -1) ? summary.getSteps() : 0);
			}
		}
		WorkoutFormatter wf = new WorkoutFormatter(this.getActivity());
		String text;
		String today = this.getActivity().getString((useTodayHeader ? R.string.header_today : R.string.header_today_w));
		titleView.setText(today);
		
		// Uses formatDistance instead of the one-decimal formatter, and sets no colour on the
		// value.
		text = wf.formatDistance((long) distance);
		valueView.setText(text);
		text = wf.formatHms(duration);
		durationView.setText(String.format("%s", text));
		if (summary != null) {
			countView.setVisibility(View.VISIBLE);
			wf = new WorkoutFormatter(this.getActivity());
			final NumberFormat nf = new DecimalFormat("#,###,###");
			// Calories are divided by 1000 and then digit-grouped, so 1234567 becomes 1234 and
			// then "1,234".
			text = nf.format(calories/1000);
			countView.setText(text);
			text = String.format("%s",nf.format(steps));
			noteView.setText(text);
		}
		else {
			// With no entries only the count is hidden; noteView keeps its previous text.
			countView.setVisibility(View.GONE);
		}
	}

	public DailyIconFragment() {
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
		rootView = inflater.inflate(R.layout.fragment_daily_icon, container, false);

		iconView  = (ImageView) rootView.findViewById(R.id.iconImageView);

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
			// This has to run after the lookups above, which showDay relies on.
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
	 * Nothing is stored; the day comes back from the arguments bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
