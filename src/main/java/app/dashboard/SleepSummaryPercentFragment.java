/*
 * Turns a sleep stage record into total hours and minutes, combined deep plus rem time, and an
 * efficiency figure. setSleepData stores the record's values and redraws through updateViews,
 * which writes into views found in onCreateView, so it must not run before the view exists. The
 * values also pass through saved state and are redrawn when the view is rebuilt.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.training.DayRecord;

import com.branotix.fenvazo.ui.dashboard.DashboardPercentageTextView;

/**
 * Sleep panel like SleepSummaryBarFragment, but the percentage goes to a
 * DashboardPercentageTextView.
 */
public class SleepSummaryPercentFragment extends Fragment {
	private static final String TAG = SleepSummaryPercentFragment.class.getSimpleName();
	private View rootView;
	private long totalSleepMin, deepSleepMin, remSleepMin, percentage;
	private TextView totalHoursText, totalMinutesText, deepHoursText,
			remHoursText;
	private DashboardPercentageTextView percentView;

	public static SleepSummaryPercentFragment newInstance() {
		SleepSummaryPercentFragment f = new SleepSummaryPercentFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	private void updateViews() {
		// Example: 515 total minutes shows 8 hours and 35 minutes.
		int hours = (int) (totalSleepMin / 60L);
		int minutes = (int) (totalSleepMin % 60L);
		totalHoursText.setText(String.format("%d", hours));
		totalMinutesText.setText(String.format("%d", minutes));

		// Deep and rem minutes share one figure: the hours of their sum go to the deep view and
		// the remaining minutes to the rem view, e.g. 60 plus 50 gives 1 and 50.
		hours = (int) ((deepSleepMin + remSleepMin) / 60L);
		minutes = (int) ((deepSleepMin + remSleepMin) % 60L);
		deepHoursText.setText(String.format("%d", hours));
		remHoursText.setText(String.format("%d", minutes));

		// The efficiency is truncated to int and given a percent sign, e.g. 92 as "92%".
		percentView.setText(String.format("%d%%", (int)percentage));
	}

	public void setSleepData(DayRecord.SleepStages stages) {
		// Without a record every field drops to zero, so the panel shows zeros and 0%.
		if (stages == null) {
			totalSleepMin = 0;
			deepSleepMin = 0;
			remSleepMin = 0;
			percentage = 0;
		} else {
			totalSleepMin = stages.totalMinutes;
			deepSleepMin = stages.deepMinutes;
			remSleepMin = stages.remMinutes;
			percentage = stages.efficiency;
		}
		updateViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_sleep_summary_3,
				container, false);

		// Saved values are read before the views are found, so the updateViews call below shows
		// them.
		if (savedInstanceState != null) {
			totalSleepMin = savedInstanceState.getLong("m_totalSleepMin");
			deepSleepMin = savedInstanceState.getLong("m_deepSleepMin");
			remSleepMin = savedInstanceState.getLong("m_remSleepMin");
			percentage = savedInstanceState.getLong("m_percentage");
		}

		totalHoursText = rootView.findViewById(R.id.panelSleepTotalHoursTextView);
		totalMinutesText = rootView.findViewById(R.id.panelSleepTotalMinutesTextView);
		deepHoursText = rootView.findViewById(R.id.panelSleepDeepHoursTextView);
		remHoursText = rootView.findViewById(R.id.panelSleepRemHoursTextView);
		percentView = rootView.findViewById(R.id.panelSleepPercentageTextView);

		updateViews();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("m_totalSleepMin", totalSleepMin);
		outState.putLong("m_deepSleepMin", deepSleepMin);
		outState.putLong("m_remSleepMin", remSleepMin);
		outState.putLong("m_percentage", percentage);
		super.onSaveInstanceState(outState);
	}
}
