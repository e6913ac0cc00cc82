/*
 * Shows a value, a value without BMR and an animated percentage of a maximum. updateValues stores
 * the numbers, writes the two values and starts a one-second PercentageAnimation on the percentage
 * text. It must be called after onCreateView has bound those views. Unlike the circle and bar
 * variants, onCreateView puts all restored numbers back on screen, replaying the animation for the
 * saved percentage.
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
import com.branotix.fenvazo.ui.dashboard.DashboardPercentageTextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link DashboardPercentageFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class DashboardPercentageFragment extends Fragment {
	private static final String TAG = DashboardPercentageFragment.class.getSimpleName();
	private long value = 0L;
	private long valueNoBmr = 0L;
	private int percentage = 0;

	View rootView;
	private DashboardPercentageTextView percentageView;
	private TextView valueView;
	private TextView valueNoBmrView;

	public static DashboardPercentageFragment newInstance() {

		DashboardPercentageFragment fragment = new DashboardPercentageFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	public void updateValues(long value, long valueNoBmr,int max)
	{
		// Float division then truncation: 333 of 1000 gives 33.3 and then 33. A max of 0 gives
		// Infinity, capped below to 999.
		float percent = ((float)value/max)*100.0f;
		this.value = value;
		this.valueNoBmr = valueNoBmr;
		percentage =  (int) percent;
		// limit progressbars to 999%
		if (percentage > 999) {
			percentage=999;
		}

		final NumberFormat nf = new DecimalFormat("#,###,###");
		valueNoBmrView.setText(String.format("%s", nf.format(this.valueNoBmr)));
		valueView.setText(String.format("%s", nf.format(this.value)));
		// The animation gets the capped whole percentage, so it never targets more than 999.
		Animation a = new PercentageAnimation(percentageView,percentage);
		a.setDuration(1000);
		percentageView.startAnimation(a);
	}

	public DashboardPercentageFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		rootView = inflater.inflate(R.layout.fragment_dashboard_percentage, container, false);

		// These keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			value = savedInstanceState.getLong("m_value");
			valueNoBmr = savedInstanceState.getLong("m_valueNoBMR");
			percentage = savedInstanceState.getInt("m_percentage");
		}

		valueView = (TextView) rootView.findViewById(R.id.valueTextView);
		valueNoBmrView = (TextView) rootView.findViewById(R.id.valueNoBMRTextView);
		percentageView = (DashboardPercentageTextView) rootView.findViewById(R.id.percentageTextView);

		final NumberFormat nf = new DecimalFormat("#,###,###");
		valueView.setText(nf.format(value));
		valueNoBmrView.setText(nf.format(valueNoBmr));
		// Replays the animation for the restored percentage, or for 0 on a fresh start.
		Animation a = new PercentageAnimation(percentageView,percentage);
		a.setDuration(1000);
		percentageView.startAnimation(a);

		return rootView;
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the same three keys read in onCreateView.
		outState.putLong("m_value",value);
		outState.putLong("m_valueNoBMR",valueNoBmr);
		outState.putInt("m_percentage",percentage);
		super.onSaveInstanceState(outState);
	}
}
