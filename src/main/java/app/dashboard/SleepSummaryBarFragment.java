/*
 * Shows one night's sleep as total hours and minutes, combined deep plus rem time, and an
 * efficiency percentage. setSleepData copies the stage values into fields and redraws them through
 * updateViews, so it needs onCreateView to have found the text views first. The fields also go
 * into saved state and are restored before the first redraw.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.training.DayRecord;

import com.branotix.fenvazo.ui.dashboard.DashboardBarView;

public class SleepSummaryBarFragment extends Fragment {
	private static final String TAG = SleepSummaryBarFragment.class.getSimpleName();
	private View rootView;
	private long totalSleepMin, deepSleepMin, remSleepMin, percentage;
	private TextView totalHoursText, totalMinutesText, deepHoursText,
			remHoursText, percentText;
	private DashboardBarView barView;

	public static SleepSummaryBarFragment newInstance() {
		SleepSummaryBarFragment f = new SleepSummaryBarFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	private void updateViews() {
		// Example: 450 total minutes shows 7 hours and 30 minutes.
		int hours = (int) (totalSleepMin / 60L);
		int minutes = (int) (totalSleepMin % 60L);
		totalHoursText.setText(String.format("%d", hours));
		totalMinutesText.setText(String.format("%d", minutes));

		// The deep and rem minutes are summed; the hours go to the deep text view and the leftover
		// minutes to the rem one, e.g. 90 and 75 give 2 and 45.
		hours = (int) ((deepSleepMin + remSleepMin) / 60L);
		minutes = (int) ((deepSleepMin + remSleepMin) % 60L);
		deepHoursText.setText(String.format("%d", hours));
		remHoursText.setText(String.format("%d", minutes));

		// The efficiency is cast to int and shown with a percent sign, e.g. 87 as "87%".
		percentText.setText(String.format("%d%%", (int)percentage));
	}

	public void setSleepData(DayRecord.SleepStages stages) {
		// A null record zeroes every value, so the panel reads 0, 0, 0, 0 and 0%.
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
		rootView = inflater.inflate(R.layout.fragment_sleep_summary_2,
				container, false);

		barView = rootView.findViewById(R.id.panelSleepBarView);

		// Restoring before the views are looked up lets updateViews below show the values from
		// before re-creation.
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
		percentText = rootView.findViewById(R.id.panelSleepPercentageTextView);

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
