/*
 * Shows one night's sleep as a progress ring plus text: total time as hours and minutes, combined
 * deep and REM time as one formatted line, and the efficiency as a percentage. setSleepData stores
 * the values and calls updateViews. updateViews needs both the text views and the ProgressDrawable
 * that onCreateView creates, so it must follow view creation. The drawable is built from a
 * nine-patch circle and a knob bitmap, set on an ImageView and released in onDestroyView, and each
 * new view gets a new drawable. Sleep values survive recreation through the instance-state bundle.
 */
package app.dashboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

import display.DisplayUtils;
import app.heartrate.ProgressDrawable;
import app.training.DayRecord;

public class SleepSummaryFragment extends Fragment {
	
	private static final String TAG = SleepSummaryFragment.class.getSimpleName();
	
	private long totalSleepMin;
	private long deepSleepMin;
	private long remSleepMin;
	private long percentage;
	private View rootView;
	private ProgressDrawable progressDrawable;

	private TextView hoursText, minutesText;
	private TextView percentText, sleepDetailText;
	
	/**
	 * Create new instance of this fragment.
	 */
	public static SleepSummaryFragment newInstance() {
		SleepSummaryFragment fragment = new SleepSummaryFragment();
		Bundle args = new Bundle();
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * update UI
	 */
	private void updateViews() {

		// Only the ring is capped at 100. The percentage text below uses the raw value, so 120
		// draws a full ring but reads "120%".
		float percentage = this.percentage;
		if(percentage > 100f) percentage = 100f;
		progressDrawable.setProgress(percentage, true);
		
		int totalSleepHour = (int) (totalSleepMin / 60);
		int totalSleepMinute = (int) (totalSleepMin % 60);
		
		hoursText.setText(String.format("%d", totalSleepHour));
		minutesText.setText(String.format("%d", totalSleepMinute));
		
		// Deep and REM minutes are summed first, e.g. 95 combined minutes give 1 and 35 in the
		// detail line.
		int sleepHour = (int) ((deepSleepMin + remSleepMin) / 60);
		int sleepMinute = (int) ((deepSleepMin + remSleepMin) % 60);
		
		// getActivity must be non-null here, because the unit labels are read from string
		// resources.
		String text = String.format("%d %s %d %s", sleepHour, getActivity().getString(R.string.h), 
				sleepMinute, getActivity().getString(R.string.m));
		sleepDetailText.setText(text);
		
		percentText.setText(String.format("%d%%", this.percentage));
	}
	
	/**
	 * set sleep data
	 * 
	 * @param sleepStages
	 */
	public void setSleepData(DayRecord.SleepStages sleepStages) {
		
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
		rootView = inflater.inflate(R.layout.fragment_sleep_summary, container, false);

		// Saved values are restored before updateViews, so the first draw already shows them.
		if( savedInstanceState != null ) {
			totalSleepMin = savedInstanceState.getLong("m_totalSleepMin");
			deepSleepMin = savedInstanceState.getLong("m_deepSleepMin");
			remSleepMin = savedInstanceState.getLong("m_remSleepMin");
			percentage = savedInstanceState.getLong("m_percentage");
		}
		
		hoursText = (TextView) rootView.findViewById(R.id.sleep_hours);
		minutesText = (TextView) rootView.findViewById(R.id.sleep_minutes);
		percentText = (TextView) rootView.findViewById(R.id.sleep_percentage);
		sleepDetailText = (TextView) rootView.findViewById(R.id.sleep_goals);
		
		// The cast requires this resource to be a nine-patch drawable.
		NinePatchDrawable circleDrawable = (NinePatchDrawable)getResources().getDrawable(R.drawable.sleep_status_circle);
		Bitmap knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.knob_32);
		// The radius is half of 14 dp converted to pixels.
		float radius = DisplayUtils.dpToPx(14f, getActivity()) / 2f;
		
		progressDrawable = new ProgressDrawable(getActivity(), knobBitmap, circleDrawable, radius);
		
		ImageView pv = (ImageView)rootView.findViewById(R.id.sleep_circle_view);
		pv.setImageDrawable(progressDrawable);
		
		updateViews();
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The drawable is released once the view is gone; the next onCreateView builds a fresh
		// one.
		progressDrawable.release();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onCreateView.
		outState.putLong("m_totalSleepMin", totalSleepMin);
		outState.putLong("m_deepSleepMin", deepSleepMin);
		outState.putLong("m_remSleepMin", remSleepMin);
		outState.putLong("m_percentage", percentage);

		super.onSaveInstanceState(outState);
	}
}
