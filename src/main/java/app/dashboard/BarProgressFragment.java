/*
 * Shows a counted value against a target as a thousands-grouped number, a whole-number percentage
 * and an animated bar. A host calls setProgress once the view exists. The last value and target
 * are kept in fields, written to the saved-state bundle, and replayed by onCreateView so a
 * recreated view shows the same progress.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.dashboard.DashboardBarView;

import java.text.DecimalFormat;

public class BarProgressFragment extends Fragment 
{
	private static final String TAG = BarProgressFragment.class.getSimpleName();
	
	private View rootView;

	private long value = 0;
	private long target = 0;
	
	private TextView valueText;
	private TextView percentText;
	DashboardBarView barView;
	
	/**
	 * Create a new instance of fragment.
	 */
	public static BarProgressFragment newInstance() 
	{
		BarProgressFragment f = new BarProgressFragment();
		
		Bundle args = new Bundle();
		
		f.setArguments(args);

		return f;
	}
	
	public BarProgressFragment() 
	{
	}
	
	/**
	 * Needs onCreateView to have run, because it writes straight to the looked-up views. Value
	 * 1500 and target 2000 give fraction 0.75, shown as "75%", and the bar animates toward 0.75
	 * over 1000 ms. The 999 cap applies only to the text: value 25000 with target 2000 prints
	 * "999%" while the bar still gets fraction 12.5.
	 */
	public void setProgress(long value, long target)
	{
		float fraction = (float)value / target;
		float percent = fraction * 100;

		if (percent > 999.0f)
		{
			percent = 999.0f;
		}
		
		BarProgressAnimation animation = new BarProgressAnimation(barView, fraction);
	    animation.setDuration(1000);
	    barView.startAnimation(animation);
	    
	    DecimalFormat df = new DecimalFormat("#,###,###");
	    
	    valueText.setText(df.format(value));
	    percentText.setText(String.format("%d%%", (int)percent));

	    // Stored only after the views are updated, so onSaveInstanceState always holds the pair
	    // last drawn.
	    this.value = value;
	    this.target = target;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.fragment_dashboard_bar, container, false);
		
		if (savedInstanceState != null)
		{
			value = savedInstanceState.getLong("m_value");
			target = savedInstanceState.getLong("m_target");
		}

		valueText = (TextView)rootView.findViewById(R.id.txtValue);
		percentText = (TextView)rootView.findViewById(R.id.txtPercent);
		barView = (DashboardBarView)rootView.findViewById(R.id.progressBar);
		
		// Replays progress only when both numbers are non-zero, which also keeps setProgress from
		// dividing by a zero target. Otherwise only the number is shown, for example "0" on a
		// fresh fragment.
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
