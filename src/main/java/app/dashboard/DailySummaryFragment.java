/*
 * Shows one day's workout totals. onCreateView reads a timestamp from the arguments, binds the
 * views and calls showSummary. showSummary queries DataManager for all entries between that day's
 * 00:00:00 and 23:59:59 and sums their distance, duration, calories and steps. The distance text
 * is coloured by pickColorForValue, and the calorie and step lines appear only when at least one
 * entry exists. The detail button asks the host MainActivity to switch to its detail function.
 */
package app.dashboard;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.training.DataManager;
import app.training.WorkoutSummary2;

import com.branotix.fenvazo.R;
import com.fenvazo.ui.workout.WorkoutFormatter;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.MainActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

//******************************************************************************
public class DailySummaryFragment extends Fragment
{
	/**
	 * Passing -1 makes onCreateView skip showSummary. With no arguments at all, dateMillis stays
	 * 0, and the summary is still shown.
	 */
	public static DailySummaryFragment newInstance(long utcMilliSeconds)
	{
		DailySummaryFragment frag = new DailySummaryFragment();

		Bundle args = new Bundle();
		args.putLong("m_utcMilliSeconds", utcMilliSeconds);
		frag.setArguments(args);

		return frag;
	}

	//**************************************************************************
	private View rootView;
	private ImageView iconView;
	private TextView totalText;
	private TextView labelText;
	private TextView durationText;
	private ViewGroup detailGroup;
	private TextView detailText;
	private TextView caloriesText;

	private static final String TAG = DailySummaryFragment.class.getSimpleName();
	private long dateMillis;


	/**
	 * Values below 5, including zero and negatives, get #289500; 5 and above get #F85900. The
	 * caller divides the total by 1000 first, so a total of 4999 gets the first colour and 5000
	 * the second.
	 */
	public static int pickColorForValue(final double distanceInKm)
	{
		String colorStr = "#289500";

		if( (distanceInKm <= 0) || ((distanceInKm >= 0) && (distanceInKm < 5)) )
		{
			colorStr = "#289500";
		}
		else
		{
			colorStr = "#F85900";
		}

		return Color.parseColor(colorStr);
	}


	public void showSummary(long utcMilliSeconds)
	{
		Date currentDate = new Date(utcMilliSeconds);
		// The admin-view flag from the app component only chooses which of two label strings is
		// shown.
		boolean clubEnabled = ((iLifeApp)getActivity().getApplication()).getAppComponent().isViewAsAdmin();

		DataManager manager = new DataManager(getActivity());

		// The Date setters work in the device's local time zone. The input's milliseconds stay in
		// both stamps and are dropped by the division to seconds in the range query.
		currentDate.setHours(0);
		currentDate.setMinutes(0);
		currentDate.setSeconds(0);

		long startStamp = currentDate.getTime();

		currentDate.setHours(23);
		currentDate.setMinutes(59);
		currentDate.setSeconds(59);

		long endStamp = currentDate.getTime();

		ArrayList<WorkoutSummary2> list = manager.getEntriesInRange(startStamp / 1000, endStamp / 1000);
		WorkoutSummary2 summary = null;
		double totalDistance = 0.0;
		long totalDuration = 0L;
		long totalCalories = 0L;
		long totalSteps = 0L;

		if(list.size() >= 1)
		{
			// summary only marks that at least one entry exists; none of its fields are read.
			summary = list.get(list.size() - 1);

			for(int k = 0; k < list.size(); k++)
			{
				WorkoutSummary2 entry = list.get(k);

				totalDistance += entry.getDistance();
				totalDuration += entry.getDuration();
				totalCalories += entry.getCalories();
				// A step count of -1 is added as 0, so entries without steps do not lower the
				// total.
				totalSteps += (entry.getSteps() != -1) ? entry.getSteps() : 0;
			}
		}

		WorkoutFormatter formatter = new WorkoutFormatter(getActivity());

		iconView.setImageResource(R.drawable.ic_run_list);
		labelText.setText( getActivity().getString((clubEnabled == true) ? R.string.label_daily_averages_won_training : R.string.label_daily_averages_free_training) );

		// Distance is truncated to a whole number before formatting, while the colour check uses
		// the untruncated total.
		long distance = (long)totalDistance;
		String distanceStr = formatter.formatDistance(distance);

		totalText.setText(distanceStr);
		int distanceColor = pickColorForValue( (totalDistance / 1000.0) );

		totalText.setTextColor(distanceColor);

		String hmsStr = formatter.formatHms(totalDuration);

		String durationStr = String.format("- %s", hmsStr);
		durationText.setText(durationStr);

		if(summary != null)
		{
			detailText.setVisibility(View.VISIBLE);
			detailGroup.setVisibility(View.VISIBLE);

			WorkoutFormatter unitFormatter = new WorkoutFormatter(getActivity());
			// Integer division truncates, so a total of 12345 shows as 12.
			long calories = totalCalories / 1000;
			String caloriesStr = String.format("%d %s", calories, unitFormatter.getUnitLabel(7));

			detailText.setText(caloriesStr);

			// The pattern adds grouping separators, so 12345 becomes 12,345 under a locale that
			// uses commas.
			DecimalFormat stepsFormat = new DecimalFormat("#,###,###");

			String stepsStr = String.format("%s %s", stepsFormat.format(totalSteps), unitFormatter.getUnitLabel(13));

			caloriesText.setText(stepsStr);
		}
		else
		{
			detailText.setVisibility(View.GONE);
			detailGroup.setVisibility(View.GONE);
		}
 }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();

		if(args != null)
		{
			dateMillis = args.getLong("m_utcMilliSeconds");
		}

		rootView = inflater.inflate(R.layout.daily_summary_fragment, container, false);

		iconView = (ImageView) rootView.findViewById(R.id.imageview_radial_icon);

		Button detailButton = (Button) rootView.findViewById(R.id.button_view_detail);

		detailButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				// The cast requires the host to be a MainActivity; the null check covers a
				// fragment that is no longer attached.
				MainActivity activity = (MainActivity) getActivity();

				if(activity != null)
				{
					activity.selectFunction(MainActivity.FUN_DETAIL);
				}
			}
		});

		totalText = (TextView) rootView.findViewById(R.id.textview_radial_percentage);
		caloriesText = (TextView) rootView.findViewById(R.id.textview_radial_calories);
		labelText = (TextView) rootView.findViewById(R.id.textview_radial_label);
		durationText = (TextView) rootView.findViewById(R.id.textview_radial_duration);
		detailText = (TextView) rootView.findViewById(R.id.textview_radial_detail);
		detailGroup = (ViewGroup) rootView.findViewById(R.id.edittext_radial_calories_group);

		// showSummary writes to the views found above, so it must run after the findViewById
		// calls.
		if(dateMillis != -1)
		 {
			showSummary(dateMillis);
		}

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}
