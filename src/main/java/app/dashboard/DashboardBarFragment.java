/*
 * Shows a value, a second value without BMR and a percentage of a maximum, with a progress bar
 * animated towards that value. The host pushes numbers through updateValues, which writes into the
 * views. It therefore works only after onCreateView has bound them. The three numbers are saved in
 * onSaveInstanceState and read back in onCreateView, where only the main value is put on screen
 * again; the rest shows up at the next updateValues.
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
import com.branotix.fenvazo.ui.dashboard.DashboardBarView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link DashboardBarFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class DashboardBarFragment extends Fragment {
	private static final String TAG = DashboardBarFragment.class.getSimpleName();
	/**
	 * Last values given to updateValues, kept so they survive re-creation under the keys used in
	 * onSaveInstanceState.
	 */
	private long value = 0L;
	private long valueNoBmr = 0L;
	private int percentage = 0;

	View rootView;
	private DashboardBarView barView;
	private TextView valueView;
	private TextView valueNoBmrView;
	private TextView percentageView;

	public static DashboardBarFragment newInstance() {

		DashboardBarFragment fragment = new DashboardBarFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	public void updateValues(long value, long valueNoBmr,int max)
	{
		// Unlike the other dashboard fragments, this is a fraction, not a percent: 750 of 1000 gives
		// 0.75, shown as 75%. The bar animation receives it without any cap.
		float fraction = ((float)value/max);
		this.value = value;
		this.valueNoBmr = valueNoBmr;
		// Truncates to an int before the cap: 12000 of 1000 gives 1200, which becomes 999. With
		// max 0 the float division yields Infinity, whose int cast is capped to 999, or NaN for 0
		// of 0, whose cast is 0.
		percentage =  (int) (fraction * 100);
		// limit progressbars to 999%
		if (percentage > 999) {
			percentage=999;
		}

		final NumberFormat nf = new DecimalFormat("#,###,###");
		valueNoBmrView.setText(String.format("%s", nf.format(this.valueNoBmr)));
		valueView.setText(String.format("%s", nf.format(this.value)));
		percentageView.setText(String.format("%d%%", percentage));
		Animation a = new BarProgressAnimation(barView,fraction);
		// The bar takes one second to move to the new fraction.
		a.setDuration(1000);
		barView.startAnimation(a);
	}

	public DashboardBarFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		rootView = inflater.inflate(R.layout.fragment_dashboard_bar, container, false);

		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			value = savedInstanceState.getLong("m_value");
			valueNoBmr = savedInstanceState.getLong("m_valueNoBMR");
			percentage = savedInstanceState.getInt("m_percentage");
		}

		barView = (DashboardBarView) rootView.findViewById(R.id.dashboard_bar_view);
		valueView = (TextView) rootView.findViewById(R.id.valueTextView);
		valueNoBmrView = (TextView) rootView.findViewById(R.id.valueNoBMRTextView);
		percentageView = (TextView) rootView.findViewById(R.id.percentageTextView);

		final NumberFormat nf = new DecimalFormat("#,###,###");
		// Only the main value is shown again here; valueNoBmr and percentage stay in the fields
		// until the next updateValues.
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
