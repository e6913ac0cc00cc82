/*
 * Shows one day's workout totals. onCreateView reads the day from the arguments that newInstance
 * stored, finds the text views, and then calls bindDay. bindDay adds up every entry from local
 * midnight to 23:59:59 of that day and writes the distance, duration, calories and steps. The view
 * fields must be assigned before bindDay runs, because it writes to them directly.
 */
package app.dashboard;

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

public class DailySummaryFragment2 extends Fragment {
    private static final String TAG = DailySummaryFragment2.class.getSimpleName();

    private View rootView;
    private ImageView iconView;
    private TextView titleText;
    private TextView distanceText;
    private TextView durationText;
    private TextView energyText;
    private TextView stepsText;
    /**
     * Day to show, in milliseconds, read from the arguments in onCreateView. It stays 0 when there
     * are no arguments.
     */
    private long dateMillis;

    public DailySummaryFragment2() {
    }

    /**
     * Creates a new instance of this fragment for the given day.
     *
     * @param millis the day, in UTC milliseconds
     * @return A new instance of fragment DailySummaryFragment2
     */
    public static DailySummaryFragment2 newInstance(long millis) {
        DailySummaryFragment2 fragment = new DailySummaryFragment2();
        Bundle b = new Bundle();
        // This key must match the one read in onCreateView. If it doesn't, getLong returns 0 and
        // that day is shown instead.
        b.putLong("m_utcMilliSeconds", millis );
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Needs an attached activity and the views from onCreateView. The Date setters work in the
     * default time zone, so the range covers the local calendar day that contains millis.
     */
    public void bindDay( long millis ){
        Date day = new Date(millis);
        boolean viewAsAdmin = ((iLifeApp) getActivity().getApplication()).getAppComponent().isViewAsAdmin();

        DataManager dm= new DataManager(getActivity());
        day.setHours(0);
        day.setMinutes(0);
        day.setSeconds(0);
        long beginMillis = day.getTime();
        day.setHours(23);
        day.setMinutes(59);
        day.setSeconds(59);
        long endMillis = day.getTime();
        // The range is passed in seconds, so both bounds are divided by 1000; for example,
        // 86,400,000 ms becomes 86,400 s.
        ArrayList<WorkoutSummary2> items = dm.getEntriesInRange( beginMillis / 1000, endMillis/1000);
        WorkoutSummary2 lastItem = null;
        long duration = 0;
        long steps = 0;
        long calories = 0;
        double distance = 0;

        if( items.size() >= 1 ){
            // lastItem is only used below to tell whether the day has any entries at all.
            lastItem = items.get(items.size()-1);
            for(int i=0;i<items.size();i++){
                WorkoutSummary2 item = items.get(i);
                distance += item.getDistance();
                duration+= item.getDuration();
                calories += item.getCalories();
                // A step count of -1 adds nothing, so a day with entries of 5,000 and -1 steps
                // shows 5,000.
                steps += (item.getSteps() == -1)? 0:item.getSteps();
            }
        }
        WorkoutFormatter fmt = new WorkoutFormatter(getActivity());
        // The title depends on the admin-view flag from the application component.
        int titleTextId = viewAsAdmin ? R.string.leaderboard:R.string.daily_summary;
        titleText.setText( getActivity().getString(titleTextId));
        // The summed distance is cast to long, so any fractional part is dropped before
        // formatting.
        String dist = fmt.formatDistance((long)distance);
        distanceText.setText( dist );
        durationText.setText(String.format("%s", fmt.formatHms(duration/1)));

        if( lastItem != null){
            energyText.setVisibility(View.VISIBLE);
            fmt = new WorkoutFormatter(getActivity());
            // The pattern groups digits in threes, so 1234567 prints as 1,234,567.
            DecimalFormat groupingFormat = new DecimalFormat("#,###,###");

            // Integer division truncates, so 2,499 gives 2.
            String caltext = groupingFormat.format(calories / 1000); //convert calories in cal to kcal
            energyText.setText(caltext);
            String stepstext = String.format("%s", groupingFormat.format(steps));
            stepsText.setText(stepstext);
        } else{
            // On a day with no entries only the energy view is hidden; the step text keeps
            // whatever it showed before.
            energyText.setVisibility(View.GONE);

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        if( b != null ) {
            dateMillis = b.getLong("m_utcMilliSeconds");
        }

        rootView = inflater.inflate(R.layout.fragment_daily_summary_2, container, false);

        iconView = rootView.findViewById(R.id.img_daily_summary);

        Button detailBtn = rootView.findViewById(R.id.bt_daily_details);
        detailBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is cast to MainActivity, so this button works only inside that
                // activity. The null check skips the click once the fragment is detached.
                MainActivity parent = (MainActivity)getActivity();
                if( parent != null ){
                    parent.selectFunction(MainActivity.FUN_DETAIL);
                }
            }
        });
        distanceText = rootView.findViewById(R.id.tv_distance);
        stepsText =rootView.findViewById(R.id.tv_step_count);
        titleText=rootView.findViewById(R.id.tv_title);
        durationText= rootView.findViewById(R.id.tv_duration);
        energyText = rootView.findViewById(R.id.tv_energy);
        // bindDay runs only here, after every text view it writes to has been found.
        if( dateMillis != -1 ){
            bindDay( dateMillis );
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
