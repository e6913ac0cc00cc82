/*
 * Shows a value against a target as a thousands-grouped number plus a circle whose sweep angle is
 * animated and whose percentage is set directly. setProgress draws and remembers the pair.
 * onSaveInstanceState stores the pair, and onCreateView restores it and redraws when both numbers
 * are non-zero.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.dashboard.DashboardCircleView;

import java.text.DecimalFormat;

public class CircleProgressFragment extends Fragment
{
	private static final String TAG = CircleProgressFragment.class.getSimpleName();
	
	private View rootView;

	private long value = 0;
	private long target = 0;
	
	private TextView valueText;
	DashboardCircleView circleView;
	
	/**
	 * Create a new instance of fragment.
	 */
	public static CircleProgressFragment newInstance() 
	{
		CircleProgressFragment f = new CircleProgressFragment();
		
		Bundle args = new Bundle();
		
		f.setArguments(args);

		return f;
	}
	
	public CircleProgressFragment() 
	{
	}
	
	/**
	 * Needs the views from onCreateView. Value 3 with target 4 gives 75%, a 270° sweep and
	 * percentage 75. Value 5 with target 2 gives 250%, whose angle of 900° is capped to a full
	 * 360° while the circle still gets percentage 250. The angle is derived before the 999 cap,
	 * and the cast truncates, so 66.67% becomes 66.
	 */
	public void setProgress(long value, long target)
	{
		float percent = (float)value / target * 100;
		float angle = percent * 360 / 100;

		if (percent > 999.0f)
		{
			percent = 999.0f;
		}
		
		if (angle > 360.0f)
		{
			angle = 360.0f;
		}
		
		circleView.setPercentage((int)percent);
		
		CircleAngleAnimation animation = new CircleAngleAnimation(circleView, (int)angle);
	    // The animation runs for 1000 ms toward the truncated angle.
	    animation.setDuration(1000);
	    circleView.startAnimation(animation);
	    
	    DecimalFormat df = new DecimalFormat("#,###,###");
	    
	    valueText.setText(df.format(value));

	    this.value = value;
	    this.target = target;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.fragment_dashboard_circle, container, false);
		
		if (savedInstanceState != null)
		{
			value = savedInstanceState.getLong("m_value");
			target = savedInstanceState.getLong("m_target");
		}

		valueText = (TextView)rootView.findViewById(R.id.txtValue);
		circleView = (DashboardCircleView)rootView.findViewById(R.id.progressCircle);
		
		// Both numbers must be non-zero before setProgress divides by the target. Otherwise only
		// the stored value, usually 0, is written out.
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
