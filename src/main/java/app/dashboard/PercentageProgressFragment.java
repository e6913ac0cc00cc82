/*
 * Shows a value as a thousands-grouped number with an animated percentage text view. setProgress
 * computes and remembers the pair. onSaveInstanceState keeps it, and onCreateView restores it and
 * redraws only when value and target are both non-zero.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.dashboard.DashboardPercentageTextView;

import java.text.DecimalFormat;

public class PercentageProgressFragment extends Fragment 
{
	private static final String TAG = PercentageProgressFragment.class.getSimpleName();
	
	private View rootView;

	private long value = 0;
	private long target = 0;
	
	private TextView valueText;
	private DashboardPercentageTextView percentView;

	/**
	 * Create a new instance of fragment.
	 */
	public static PercentageProgressFragment newInstance() 
	{
		PercentageProgressFragment f = new PercentageProgressFragment();
		
		Bundle args = new Bundle();

		f.setArguments(args);

		return f;
	}

	public PercentageProgressFragment() 
	{
	}

	/**
	 * Needs the views from onCreateView. Value 450 with target 600 gives 75.0, and the text view
	 * animates to 75 over 1000 ms. Value 20000 with target 100 gives 20000%, capped to 999. The
	 * cast truncates, so 33.9% animates to 33.
	 */
	public void setProgress(long value, long target)
	{
		float percent = (float)value / target * 100;
		
		if (percent > 999.0f)
		{
			percent = 999.0f;
		}

		DecimalFormat df = new DecimalFormat("#,###,###");
		// The grouping pattern prints 1234567 as "1,234,567".
		valueText.setText(df.format(value));

		PercentageAnimation animation = new PercentageAnimation(percentView, (int)percent);
	    animation.setDuration(1000);
	    percentView.startAnimation(animation);

	    this.value = value;
	    this.target = target;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.fragment_dashboard_percentage, container, false);

		if (savedInstanceState != null)
		{
			value = savedInstanceState.getLong("m_value");
			target = savedInstanceState.getLong("m_target");
		}

		valueText = (TextView)rootView.findViewById(R.id.txtValue);
		percentView = (DashboardPercentageTextView)rootView.findViewById(R.id.txtPercent);

		// Guards the division in setProgress. With a zero value or target, only the stored value
		// is written, for example "0" on first creation.
		if (value != 0l && target != 0)
		{
			setProgress(value, target);
		}
		else 
		{
			DecimalFormat df = new DecimalFormat("#,###,###");

			valueText.setText(df.format(this.value));	
		}

		return rootView;
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		outState.putLong("m_value", value);
		outState.putLong("m_target", target);

		super.onSaveInstanceState(outState);
	}
}
