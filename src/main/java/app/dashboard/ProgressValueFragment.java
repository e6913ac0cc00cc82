/*
 * Shows a value, a value without BMR and a percentage of a maximum, with a ProgressDrawable used
 * as an image background. onCreateView builds that drawable from a nine-patch bottom and a fill
 * bitmap, restores any saved numbers and shows them. updateValues refreshes the texts and the
 * drawable's progress. The drawable is created anew with each view, and onDestroyView releases it,
 * so updateValues works only between onCreateView and onDestroyView.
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

import app.heartrate.ProgressDrawable;

import display.DisplayUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link ProgressValueFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class ProgressValueFragment extends Fragment {
	private static final String TAG = ProgressValueFragment.class.getSimpleName();
	private long value = 0L;
	private long valueNoBmr = 0L;
	private int percentage = 0;

	View rootView;
	private TextView valueView;
	private TextView valueNoBmrView;
	private TextView percentageView;
	/**
	 * Created in onCreateView for each new view and released in onDestroyView.
	 */
	private ProgressDrawable progressDrawable;


	public static ProgressValueFragment newInstance() {

		ProgressValueFragment fragment = new ProgressValueFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	public void updateValues(long value, long valueNoBmr,int max)
	{
		// barPercent is capped at 100 for the drawable, while percent keeps the real ratio for the
		// text. For example, value 1500 and max 1000 give a full bar and "150%".
		float barPercent = ((float)value/max)*100.0f;
		// Keeps the uncapped ratio before barPercent is cut down to 100.
		float percent = barPercent;
		if (barPercent > 100) {
			barPercent = 100;			
		}
		this.value = value;
		this.valueNoBmr = valueNoBmr;
		// Truncated and capped at 999 for the text, so 12000 of 1000 shows "999%" with a full bar.
		percentage =  (int) percent;
		// limit progressbars to 999%
		if (percentage > 999) {
			percentage=999;
		}

		final NumberFormat nf = new DecimalFormat("#,###,###");
		valueNoBmrView.setText(String.format("%s", nf.format(this.valueNoBmr)));
		valueView.setText(String.format("%s", nf.format(this.value)));
		percentageView.setText(String.format("%d%%", percentage));
		// The drawable only ever receives 0 to 100, or lower for a negative value.
		progressDrawable.setProgress(barPercent, true);
	}

	public ProgressValueFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		rootView = inflater.inflate(R.layout.fragment_progress_value, container, false);

		// These keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			value = savedInstanceState.getLong("m_value");
			valueNoBmr = savedInstanceState.getLong("m_valueNoBMR");
			percentage = savedInstanceState.getInt("m_percentage");
		}

		valueView = (TextView) rootView.findViewById(R.id.valueTextView);
		valueNoBmrView = (TextView) rootView.findViewById(R.id.valueNoBMRTextView);
		percentageView = (TextView) rootView.findViewById(R.id.percentageTextView);
		NinePatchDrawable bottomPath = (NinePatchDrawable) getResources().getDrawable(R.drawable.progress_bottom);
		Bitmap trackPath = BitmapFactory.decodeResource(this.getResources(), R.drawable.progress_fill);
		// The track is 14 dp thick; half of that in pixels is passed to the drawable.
		float trackThickness = DisplayUtils.dpToPx(14,getActivity());

		progressDrawable = new ProgressDrawable(getActivity(), trackPath, (NinePatchDrawable) bottomPath, trackThickness/2);
		ImageView background = (ImageView)rootView.findViewById(R.id.background1);
		background.setImageDrawable(progressDrawable);
		// Applies the same cap of 100 as updateValues, so a restored 150 shows a full bar while
		// the text says "150%".
		progressDrawable.setProgress(Math.min(percentage, 100), true);

		final NumberFormat nf = new DecimalFormat("#,###,###");
		valueView.setText(nf.format(value));
		valueNoBmrView.setText(nf.format(valueNoBmr));
		percentageView.setText(String.format("%d%%", percentage));

		return rootView;
	}

	@Override
	public void onDestroyView() {

		// Released before super, while this fragment still holds the drawable it built in
		// onCreateView.
		progressDrawable.release();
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
