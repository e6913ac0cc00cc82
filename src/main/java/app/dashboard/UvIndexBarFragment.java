/*
 * Shows a UV index as a number, a level label, advice text and an animated bar. newInstance stores
 * the index in the arguments. onCreateView reads it while no index is set, binds the views and
 * calls showUvIndex. showUvIndex updates the texts and animates the bar from its current rate to
 * the index divided by 11.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.DayNames;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.dashboard.DashboardBarView;

//******************************************************************************
public class UvIndexBarFragment extends Fragment
{
	public static UvIndexBarFragment newInstance(int uvIndex)
	{
		UvIndexBarFragment frag = new UvIndexBarFragment();

		Bundle args = new Bundle();
		args.putInt("uv_index", uvIndex);
		frag.setArguments(args);

		return frag;
	}

	//**************************************************************************
	private View rootView;
	private DashboardBarView barView;
	private TextView valueText;
	private TextView adviceText;
	private TextView exposureText;

	private static final String TAG = UvIndexBarFragment.class.getSimpleName();
	/**
	 * -1 means no reading; showUvIndex shows "--" for any negative index.
	 */
	private int uvIndex = -1;

	public void showUvIndex(int uvIndex)
	{
		this.uvIndex = uvIndex;

		adviceText.setText(DayNames.getLevelLabel(uvIndex));
		exposureText.setText(DayNames.getAdvice(getActivity(), this.uvIndex));

		if(this.uvIndex < 0)
		{
			valueText.setText("--");
		}
		else
		{
			valueText.setVisibility(View.VISIBLE);
			valueText.setText(String.format("%d", this.uvIndex));
		}

		// the bar is scaled to an index of 11
		float rate = this.uvIndex / 11.0f;

		// For example, index 5 gives a rate of about 0.45 and 11 gives 1.0. Indices above 11 give
		// rates over 1, and -1 gives about -0.09.
		Animation anim = new BarProgressAnimation(barView, rate);
		anim.setDuration(1000);
		barView.startAnimation(anim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		// Arguments are read only while uvIndex is still negative, so an index already set on this
		// instance by showUvIndex is kept when the view is recreated.
		if(args != null && uvIndex < 0)
		{
			uvIndex = args.getInt("uv_index", uvIndex);
		}

		rootView = inflater.inflate(R.layout.uvindex_bar_fragment, container, false);
		barView = (DashboardBarView) rootView.findViewById(R.id.uv_bar);
		valueText = (TextView) rootView.findViewById(R.id.uv_value);
		adviceText = (TextView) rootView.findViewById(R.id.uv_advice);
		exposureText = (TextView) rootView.findViewById(R.id.uv_exposure_text);

		// On first creation uvIndex holds the index passed to newInstance, or -1 ("--") if none.
		showUvIndex(uvIndex);

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
}
