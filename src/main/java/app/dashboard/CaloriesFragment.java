/*
 * Shows a calorie value as a formatted number, its percentage of a total, and a progress bar drawn
 * by a ProgressDrawable. setProgress updates all three and needs onCreateView to have created the
 * views and the drawable first. The value and percentage are kept in saved state and redrawn when
 * the view is rebuilt.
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

import app.heartrate.ProgressDrawable;

import display.DisplayUtils;

import java.text.DecimalFormat;

public class CaloriesFragment extends Fragment {
	private final static String TAG = CaloriesFragment.class.getSimpleName();

	private ProgressDrawable barDrawable;
	private View rootView;
	private long value;
	private int percentage;
	private TextView valueText, percentText;

	public static CaloriesFragment newInstance() {
		CaloriesFragment f = new CaloriesFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	/**
	 * The bar ratio is capped at 100 while the text percentage is capped at 999. Example: 2500 of
	 * 2000 gives a full bar and "125%". A positive value over a total of zero makes the float
	 * ratio infinite, so the bar is full and the text reads "999%".
	 */
	public void setProgress(long value, long totalValue) {
		float ratio = (float)value/totalValue*100;
		if (ratio > 100) ratio = 100;
		this.value = value;
		percentage = (int)((float)this.value/totalValue*100);
		if (percentage > 999) percentage = 999;
		// Groups digits with the locale's separator, e.g. 1234567 as "1,234,567" in English.
		DecimalFormat format = new DecimalFormat("#,###,###");
		valueText.setText(format.format(this.value));
		percentText.setText(String.format("%d%%", percentage));
		barDrawable.setProgress(ratio, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_calories_view,
				container, false);

		if (savedInstanceState != null) {
			value = savedInstanceState.getLong("m_value");
			percentage = savedInstanceState.getInt("m_percentage");
		}

		valueText = rootView.findViewById(R.id.panelCaloriesValueTextView);
		percentText = rootView.findViewById(R.id.panelSleepPercentageTextView);

		NinePatchDrawable barBackground = (NinePatchDrawable)getResources().getDrawable(R.drawable.sleep_progress_bar_bkgnd);
		Bitmap barBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_progress_bar);
		float edgeWidth = DisplayUtils.dpToPx(14, getActivity())/2;
		barDrawable = new ProgressDrawable(getActivity(), barBitmap, barBackground, edgeWidth);
		ImageView barView = rootView.findViewById(R.id.imgSleepProgressBarView);
		barView.setImageDrawable(barDrawable);
		// After re-creation the bar is rebuilt from the saved whole percentage, capped at 100.
		barDrawable.setProgress(Math.min(percentage, 100), true);

		DecimalFormat format = new DecimalFormat("#,###,###");
		valueText.setText(format.format(value));
		percentText.setText(String.format("%d%%", percentage));

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each onCreateView builds a new drawable, so the old one is released along with its view.
		barDrawable.release();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("m_value", value);
		outState.putInt("m_percentage", percentage);
		super.onSaveInstanceState(outState);
	}
}
