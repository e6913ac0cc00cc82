/*
 * Shows a value and a value without BMR, plus a circle that fills in proportion to value over max.
 * updateValues turns the ratio into a percentage for the circle's label and into a sweep angle for
 * a one-second animation. It writes into views bound in onCreateView, so it must be called after
 * that. The three numbers are kept across re-creation through onSaveInstanceState and
 * onCreateView, but only the main value is shown again until the next update.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.dashboard.DashboardCircleView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link DashboardCircleFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class DashboardCircleFragment extends Fragment {
	private static final String TAG = DashboardCircleFragment.class.getSimpleName();
	private long value = 0L;
	private long valueNoBmr = 0L;

	/**
	 * Whole-number percent of max, capped at 999, passed to the circle view and saved with the
	 * state.
	 */
	private int percentage = 0;

	View rootView;
	private DashboardCircleView circleView;
	private TextView valueView;
	private TextView valueNoBmrView;

	public static DashboardCircleFragment newInstance() {

		DashboardCircleFragment fragment = new DashboardCircleFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	public void updateValues(long value,long valueNoBmr,int max)
	{
		float percent = ((float)value/max)*100.0f;			// scale to percent
		// One percent is 3.6 degrees: 250 of 1000 gives 25% and 90 degrees, while 1500 of 1000
		// gives 150% and 540, which is capped to a full 360.
		float angle = (percent * 360) / 100.0f;				// circle view complete at 360 deg
		if (angle > 360) {
			angle = 360;			
		}
		this.value = value;
		this.valueNoBmr = valueNoBmr;
		// The label is capped separately from the angle, so 1500 of 1000 draws a full circle
		// labelled 150.
		percentage =  (int) percent;
		// limit progressbars to 999%
		if (percentage > 999) {
			percentage=999;
		}

		final NumberFormat nf = new DecimalFormat("#,###,###");
		valueNoBmrView.setText(String.format("%s", nf.format(this.valueNoBmr)));
		valueView.setText(String.format("%s", nf.format(this.value)));
		circleView.setPercentage(percentage);
		// The int cast drops any fraction of a degree, so 33.3% gives 119.88 and then 119.
		Animation a = new CircleAngleAnimation(circleView,(int) angle);
		a.setDuration(1000);
		circleView.startAnimation(a);
	}

	public DashboardCircleFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		rootView = inflater.inflate(R.layout.fragment_dashboard_circle, container, false);

		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			value = savedInstanceState.getLong("m_value");
			valueNoBmr = savedInstanceState.getLong("m_valueNoBMR");
			percentage = savedInstanceState.getInt("m_percentage");
		}

		circleView = (DashboardCircleView) rootView.findViewById(R.id.dashboard_circle_view);
		valueView = (TextView) rootView.findViewById(R.id.valueTextView);
		valueNoBmrView = (TextView) rootView.findViewById(R.id.valueNoBMRTextView);

		final NumberFormat nf = new DecimalFormat("#,###,###");
		// After a restore only this value is shown; the circle and the BMR value wait for
		// updateValues.
		valueView.setText(nf.format(value));
		
		return rootView;
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the same three keys that onCreateView reads back.
		outState.putLong("m_value",value);
		outState.putLong("m_valueNoBMR",valueNoBmr);
		outState.putInt("m_percentage",percentage);
		super.onSaveInstanceState(outState);
	}
}
