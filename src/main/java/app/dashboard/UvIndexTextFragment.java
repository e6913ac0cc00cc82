/*
 * Text-only UV index display showing a number, a level label and advice text. onCreateView takes
 * the index from the arguments while none is set, binds the views and calls showUvIndex.
 * showUvIndex writes to those views, so it must only run after the binding.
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

//******************************************************************************
public class UvIndexTextFragment extends Fragment
{
	public static UvIndexTextFragment newInstance(int uvIndex)
	{
		UvIndexTextFragment frag = new UvIndexTextFragment();

		Bundle args = new Bundle();
		args.putInt("uv_index", uvIndex);
		frag.setArguments(args);

		return frag;
	}

	//**************************************************************************
	private View rootView;
	private TextView valueText;
	private TextView adviceText;
	private TextView exposureText;

	private static final String TAG = UvIndexTextFragment.class.getSimpleName();
	private int uvIndex = -1;

	public void showUvIndex(int uvIndex)
	{
		this.uvIndex = uvIndex;

		// For a negative index, the level label set here is overwritten with "--" below, while the
		// advice text keeps whatever DayNames returns for that index.
		adviceText.setText(DayNames.getLevelLabel(uvIndex));
		exposureText.setText(DayNames.getAdvice(getActivity(), this.uvIndex));

		if(this.uvIndex < 0)
		{
			valueText.setText("--");
			adviceText.setText("--");
		}
		else
		{
			valueText.setVisibility(View.VISIBLE);
			valueText.setText(String.format("%d", this.uvIndex));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		// Missing arguments or a missing key leave -1, which displays as "--". An index already
		// set on this instance is not overwritten.
		if(args != null && uvIndex < 0)
			uvIndex = args.getInt("uv_index", -1);

		rootView = inflater.inflate(R.layout.uvindex_text_fragment, container, false);
		valueText = (TextView) rootView.findViewById(R.id.uv_value);
		adviceText = (TextView) rootView.findViewById(R.id.uv_advice);
		exposureText = (TextView) rootView.findViewById(R.id.uv_exposure_text);

		// On first creation uvIndex is taken from the arguments passed to newInstance.
		showUvIndex(uvIndex);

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
