/*
 * Draws a UV index on a circle whose sweep is animated, with a level label, a colour and a
 * description taken from DayNames. The index comes from the "uv_index" argument unless a value was
 * set earlier. onCreateView looks up the views and then calls setUvIndex to draw it.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.DayNames;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.dashboard.DashboardCircleView;

public class UvIndexCircleFragment extends Fragment
{
	private static final String TAG = UvIndexCircleFragment.class.getSimpleName();
	
	/**
	 * -1 means "not yet set", which lets onCreateView read the argument. It is not written to
	 * saved state, so a recreated fragment starts again from the argument.
	 */
	private int uvIndex = -1;
	private View rootView;
	
	private DashboardCircleView circleView;
	private TextView levelText;
	private TextView descriptionText;
	
	/**
	 * Create a new instance of fragment, providing "uv_index" as an argument.
	 */
	public static UvIndexCircleFragment newInstance(int uvIndex) 
	{
		UvIndexCircleFragment f = new UvIndexCircleFragment();

		// Supply the UV index as an argument.
		Bundle args = new Bundle();
		args.putInt("uv_index", uvIndex);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Writes straight to the views, so it needs onCreateView to have run. The labels use the raw
	 * index, and only afterwards is the stored field clamped to 0..11. Index 7 gives a sweep of 7
	 * × 360 / 11 = 229.09, animated to 229°.
	 */
	public void setUvIndex(int uvIndex)
	{
		this.uvIndex = uvIndex;
		
		levelText.setText(DayNames.getLevelLabel(uvIndex));
		levelText.setTextColor(DayNames.getLevelColor(this.uvIndex));
		descriptionText.setText(DayNames.getDescription(getActivity(), this.uvIndex));
        
        // Out-of-range values, such as the -1 default, show "--" at the top of the circle, which
        // then sweeps 0°.
        String indexText = this.uvIndex >= 0 && this.uvIndex <= 11 ? String.format("%d", this.uvIndex) : "--";
        
        // Clamp the stored index to the 0..11 scale of the circle.
        if (this.uvIndex < 0)
        {
        	this.uvIndex = 0;
        }
        else if (this.uvIndex > 11)
        {
        	this.uvIndex = 11;
        }
        
        circleView.setTopText(indexText);
                
        float angle = this.uvIndex * 360.0f / 11.0f;
        
        if (angle > 360.0f)
		{
			angle = 360.0f;
		}
        
        CircleAngleAnimation animation = new CircleAngleAnimation(circleView, (int)angle);
	    animation.setDuration(1000);
	    circleView.startAnimation(animation);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Bundle args = getArguments();
		
		// The argument is read only while the field is still -1. After the first draw the field
		// holds a clamped 0..11 value, so a recreated view keeps that instead of the argument.
		if (args != null && uvIndex == -1)
		{
			uvIndex = args.getInt("uv_index", uvIndex);
		}
		
		rootView = inflater.inflate(R.layout.fragment_dashboard_uv_circle, container, false);
		
		circleView = (DashboardCircleView)rootView.findViewById(R.id.progressUvCircle);
		levelText = (TextView)rootView.findViewById(R.id.txtLevel);
		descriptionText = (TextView)rootView.findViewById(R.id.txtDescription);
		
		setUvIndex(uvIndex);
		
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
		super.onSaveInstanceState(outState);
	}
}
