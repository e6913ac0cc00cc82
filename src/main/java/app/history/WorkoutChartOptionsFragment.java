/*
 * Lets the user pick what a workout's chart shows through four buttons, each opening an option
 * dialog, and keeps the picks in a four-row chartState table that is loaded from and saved to
 * WorkoutChartSettings. Row 0 holds a split type and a split length, and rows 1 to 3 hold a
 * data-type code in column 0. A button tap builds labels, icons and the current pick from the
 * option tables and shows the dialog. onOptionSelected writes the chosen row back, saves it,
 * refreshes the icons and pushes the settings into the child ChartFragment through
 * updateChartAxes. A child WorkoutStatsFragment is created, or pointed at the same workout again,
 * each time the icons refresh.
 */
package app.history;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.branotix.fenvazo.ui.chart.ChartAttr;
import com.branotix.fenvazo.ui.chart.ChartFragment;
import com.fenvazo.ui.workout.WorkoutFormatter;

public class WorkoutChartOptionsFragment extends Fragment implements OptionMenuDialog.OptionSelectListener {

    private final static String TAG = WorkoutChartOptionsFragment.class.getSimpleName();

    // { split type (1 = distance, 0 = time), label, icon, split length }
    private final static int[][] distanceOptions = {
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 100 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 200 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 400 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 500 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 800 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 1000 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 2000 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 5000 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 10000 },
            { 0, R.string.chart_split_time, R.drawable.ic_timer_black_36dp, 1 },
            { 0, R.string.chart_split_time, R.drawable.ic_timer_black_36dp, 2 },
            { 0, R.string.chart_split_time, R.drawable.ic_timer_black_36dp, 5 },
            { 0, R.string.chart_split_time, R.drawable.ic_timer_black_36dp, 10 },
            { 0, R.string.chart_split_time, R.drawable.ic_timer_black_36dp, 15 },
            { 0, R.string.chart_split_time, R.drawable.ic_timer_black_36dp, 30 },
    };

    /**
     * Split rows used when the formatter does not report metric units, laid out like the metric
     * table. Its distance lengths are also divided by 1000 for display, so 1500 is labeled 1.5
     * with the mile unit.
     */
    private final static int[][] timeOptions = {
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 500 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 1000 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 1500 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 2000 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 3000 },
            { 1, R.string.chart_split_distance, R.drawable.ic_golf_course_black_36dp, 5000 },
            { 0, R.string.chart_split_time, R.drawable.ic_timer_black_36dp, 1 },
            { 0, R.string.chart_split_time, R.drawable.ic_timer_black_36dp, 2 },
            { 0, R.string.chart_split_time, R.drawable.ic_timer_black_36dp, 5 },
            { 0, R.string.chart_split_time, R.drawable.ic_timer_black_36dp, 10 },
            { 0, R.string.chart_split_time, R.drawable.ic_timer_black_36dp, 15 },
            { 0, R.string.chart_split_time, R.drawable.ic_timer_black_36dp, 30 }
    };

    // { data type (3 = speed, 5 = pace, 11 = heart rate, 6 = altitude), label, icon }
    private final static int[][] speedOptions = {
            { 3, R.string.chart_speed, R.drawable.ic_glyphicons_82_dashboard_dark },
            { 5, R.string.chart_pace, R.drawable.ic_hourglass_black_36dp },
            { 11, R.string.chart_heart_rate, R.drawable.ic_heart_outline_black_36dp },
            { 6, R.string.chart_altitude, R.drawable.ic_glyphicons_66_flight }
    };

    /**
     * Data-type rows offered by the second and fourth buttons. The first column is the code stored
     * in the selection row and matched against the switch cases in updateChartAxes.
     */
    private final static int[][] attributeOptions = {
            { 3, R.string.chart_speed, R.drawable.ic_glyphicons_82_dashboard_dark },
            { 5, R.string.chart_pace, R.drawable.ic_hourglass_black_36dp },
            { 11, R.string.chart_heart_rate, R.drawable.ic_heart_outline_black_36dp },
            { 6, R.string.chart_altitude, R.drawable.ic_glyphicons_66_flight }
    };

    /**
     * Comes from the newInstance arguments or, after recreation, from the saved state, and is
     * handed to the chart and stats children.
     */
    private long workoutId;
    /**
     * Set in onCreateView. updateIcons finds the icon views through it, so updateIcons must run
     * only after the view exists.
     */
    private View rootView;
    /**
     * Loaded in onCreate. selections[0] is {split type, split length}. selections[1] to [3] hold a
     * data-type code in column 0, and column 1 is set to 0 on each pick.
     */
    private WorkoutChartSettings chartState;
    /**
     * Shared by all four chart buttons. It branches on the tapped view id to build the dialog's
     * labels, icons and preselected index.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Stays -1, meaning no preselected item, when the stored choice matches no option row.
            int selection = -1;
            int title = R.string.set_value;
            WorkoutFormatter formatter = new WorkoutFormatter(getActivity());
            String[] items = null;
            int[] iconIds = null;

            // Picks the split table by unit system. onOptionSelected makes the same choice, so the
            // unit setting must not change between showing the menu and picking, or the index
            // would land on a row of the other table.
            int[][] opts = (formatter.isMetric()) ? distanceOptions : timeOptions;

            if (id == R.id.chart1Button) {
                title = R.string.header_workout;
                selection = -1;

                iconIds = new int[opts.length];
                items = new String[opts.length];

                for (int i = 0; i < opts.length; i++) {
                    iconIds[i] = opts[i][2];
                    // Distance rows divide the length by 1000 for the label. For example, the
                    // metric 500 row reads label - 0.5 followed by the kilometer unit, and the
                    // imperial 1500 row reads label - 1.5 followed by the mile unit.
                    if (1 == opts[i][0]) {
                        if (formatter.isMetric()) {
                            // Metric lengths below 100 get two decimals and a debug suffix, so a
                            // length of 50 would read 0.05.
                            if (opts[i][3] < 100) {
                                items[i] = String.format("%s - %.2f %s (for debug)", getString(opts[i][1]), opts[i][3] / 1000f, getString(R.string.metric_km));
                            } else {
                                items[i] = String.format("%s - %.1f %s", getString(opts[i][1]), opts[i][3] / 1000f, getString(R.string.metric_km));
                            }
                        } else {
                            items[i] = String.format("%s - %.1f %s", getString(opts[i][1]), opts[i][3] / 1000f, getString(R.string.standard_mile));
                        }
                    } else {
                        // Time rows print the length as a whole number with the minute unit, so
                        // the 15 row reads label - 15 followed by that unit.
                        items[i] = String.format("%s - %d %s", getString(opts[i][1]), opts[i][3], getString(R.string.unit_min));
                    }
                    // A row matches only when both the split type and the length agree with stored
                    // row 0. For example, a stored {1, 1000} preselects metric index 5.
                    if (chartState.selections[0][1] == opts[i][3] && chartState.selections[0][0] == opts[i][0]) {
                        selection = i;
                    }
                }
            } else if (id == R.id.chart2Button) {
                items = new String[attributeOptions.length];
                iconIds = new int[items.length];
                for (int i = 0; i < attributeOptions.length; i++) {
                    iconIds[i] = attributeOptions[i][2];
                    items[i] = getString(attributeOptions[i][1]);
                    // Column 1 of the selection row is not compared here; the data-type code alone
                    // decides the preselected item.
                    if (chartState.selections[1][0] == attributeOptions[i][0]) {
                        selection = i;
                    }
                }
            } else if (id == R.id.chart3Button) {
                items = new String[speedOptions.length];
                iconIds = new int[items.length];
                for (int i = 0; i < speedOptions.length; i++) {
                    iconIds[i] = speedOptions[i][2];
                    items[i] = getString(speedOptions[i][1]);
                    if (chartState.selections[2][0] == speedOptions[i][0]) {
                        selection = i;
                    }
                }
            } else if (id == R.id.chart4Button) {
                title = R.string.chart_4_title;
                items = new String[attributeOptions.length];
                iconIds = new int[items.length];
                for (int i = 0; i < attributeOptions.length; i++) {
                    iconIds[i] = attributeOptions[i][2];
                    items[i] = getString(attributeOptions[i][1]);
                    if (chartState.selections[3][0] == attributeOptions[i][0]) {
                        selection = i;
                    }
                }
            } else {
                title = 0;
            }

            FragmentManager fm = getChildFragmentManager();
            // The tag lookup stops a second dialog from opening while one is already shown, for
            // example on a quick double tap.
            Fragment fragment = fm.findFragmentByTag("HEADER_OPTION_MENU");
            if (fragment == null) {
                // The button id is passed as the dialog's id. onOptionSelected compares menuId
                // against these same button ids to decide which selection row to write.
                OptionMenuDialog optionMenu = OptionMenuDialog.newInstance(id, getString(title), items, iconIds, true, "", true, selection);
                optionMenu.show(fm, "HEADER_OPTION_MENU");
            }
        }
    };

    /**
     * Stores the workout id in the arguments bundle so onCreate can read it back when the system
     * recreates the fragment.
     */
    public static WorkoutChartOptionsFragment newInstance(long workoutId) {
        WorkoutChartOptionsFragment f = new WorkoutChartOptionsFragment();
        Bundle args = new Bundle();
        args.putLong("workoutId", workoutId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onOptionCanceled(int id, String value) {
    }

    /**
     * arrayPosition indexes the table the dialog was built from, so the table lookups here must
     * mirror the ones in the click listener.
     */
    @Override
    public void onOptionSelected(int menuId, int arrayPosition, String value) {
        WorkoutFormatter formatter = new WorkoutFormatter(getActivity());
        int[][] opts = (formatter.isMetric()) ? distanceOptions : timeOptions;

        // Position i in this array maps to selection row i + 1: chart2Button to row 1,
        // chart3Button to row 2 and chart4Button to row 3.
        int[] buttons = {
                R.id.chart2Button,
                R.id.chart3Button,
                R.id.chart4Button
        };

        if (menuId == R.id.chart1Button) {
            // Row 0 keeps both the split type and the length, so updateChartAxes can choose
            // DISTANCE or TIME and pass the length along.
            chartState.selections[0][0] = opts[arrayPosition][0];
            chartState.selections[0][1] = opts[arrayPosition][3];
        } else if (menuId == R.id.chart3Button) {
            // The loop only finds the row index. For chart3Button it stops at i = 1 and writes row
            // 2 from the speed table.
            for (int i = 0; i < buttons.length; i++) {
                if (menuId == buttons[i]) {
                    chartState.selections[i + 1][0] = speedOptions[arrayPosition][0];
                    chartState.selections[i + 1][1] = 0;
                    break;
                }
            }
        } else {
            // Covers chart2Button and chart4Button, writing rows 1 and 3 from the attribute table.
            // An id not in buttons writes nothing, but the table is still saved below.
            for (int i = 0; i < buttons.length; i++) {
                if (menuId == buttons[i]) {
                    chartState.selections[i + 1][0] = attributeOptions[arrayPosition][0];
                    chartState.selections[i + 1][1] = 0;
                    break;
                }
            }
        }
        // Persists the whole table at once, so the next onCreate loads this pick.
        WorkoutChartSettings.save(getActivity(), chartState);

        updateIcons();

        FragmentManager fm = getChildFragmentManager();
        ChartFragment chartFragment = (ChartFragment)fm.findFragmentById(R.id.chartFragment);

        // When no chart child is found, onCreateView applies the axes from chartState once it
        // runs.
        if (chartFragment != null) {
            updateChartAxes(chartFragment);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments give the first workout id; a saved state, when present, overrides it.
        if (getArguments() != null) {
            workoutId = getArguments().getLong("workoutId");
        }
        if (savedInstanceState != null) {
            workoutId = savedInstanceState.getLong("m_workoutId");
        }

        // Loaded once per fragment instance, so recreating the view reuses the same table.
        chartState = WorkoutChartSettings.load(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_workout_options, container, false);

        int[][] buttonIds = {
            { R.id.chart1Button },
            { R.id.chart2Button },
            { R.id.chart3Button },
            { R.id.chart4Button }
        };

        WorkoutIconProvider iconProvider = new WorkoutIconProvider(getActivity());

        // Every button shares optionClickListener, which tells them apart by view id.
        for (int i = 0; i < buttonIds.length; i++) {
            Button b = (Button)rootView.findViewById(buttonIds[i][0]);
            b.setOnClickListener(optionClickListener);
        }

        FragmentManager fm = getChildFragmentManager();

        // After recreation the child manager already holds the chart fragment, so a new one is
        // created only when none is found.
        ChartFragment chartFragment = (ChartFragment)fm.findFragmentById(R.id.chartFragment);
        if (chartFragment == null) {
            chartFragment = ChartFragment.newInstance(getActivity());
            // commit only schedules the transaction. The calls below go to the instance directly
            // instead of waiting for it to attach.
            fm.beginTransaction().replace(R.id.chartFragment, chartFragment).commit();
        }

        chartFragment.setWorkoutId(workoutId);

        updateChartAxes(chartFragment);

        updateIcons();

        return rootView;
    }

    /**
     * Translates chartState into chart settings: row 0 becomes the split type and length, row 1
     * the primary data type and row 2 the secondary one.
     */
    private void updateChartAxes(ChartFragment chartFragment) {
        ChartAttr.SplitType splitType = null;
        // A split type other than 1 or 0 leaves splitType null, and setSplitLength then receives
        // null.
        if (chartState.selections[0][0] == 1) {
            splitType = ChartAttr.SplitType.DISTANCE;
        } else if (chartState.selections[0][0] == 0) {
            splitType = ChartAttr.SplitType.TIME;
        }
        chartFragment.setSplitLength(splitType, chartState.selections[0][1]);

        // Codes other than 3, 5, 11 and 6 keep this SPEED default.
        ChartAttr.DataType dataType = ChartAttr.DataType.SPEED;
        switch (chartState.selections[1][0]) {
            case 3:
                dataType = ChartAttr.DataType.SPEED;
                break;
            case 5:
                dataType = ChartAttr.DataType.PACE;
                break;
            case 11:
                dataType = ChartAttr.DataType.HEART_RATE;
                break;
            case 6:
                dataType = ChartAttr.DataType.ALTITUDE;
                break;
        }

        chartFragment.setPrimaryDataType(dataType);

        // Uses the same code mapping as the primary type and also defaults to SPEED.
        ChartAttr.DataType secondaryDataType = ChartAttr.DataType.SPEED;
        switch (chartState.selections[2][0]) {
            case 3:
                secondaryDataType = ChartAttr.DataType.SPEED;
                break;
            case 5:
                secondaryDataType = ChartAttr.DataType.PACE;
                break;
            case 11:
                secondaryDataType = ChartAttr.DataType.HEART_RATE;
                break;
            case 6:
               secondaryDataType = ChartAttr.DataType.ALTITUDE;
                break;
        }
        chartFragment.setSecondaryDataType(secondaryDataType, null);
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under m_workoutId, the key onCreate reads back.
        outState.putLong("m_workoutId", workoutId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sets each of the four icon views from column 0 of the matching selection row. Row 0
     * therefore passes its split type (0 or 1), while rows 1 to 3 pass data-type codes.
     */
    private void updateIcons() {
        int[][] buttonIds = {
                { R.id.statsIcon1 },
                { R.id.statsIcon2 },
                { R.id.statsIcon3 },
                { R.id.statsIcon4 }
        };

        WorkoutIconProvider iconProvider = new WorkoutIconProvider(getActivity());

        for (int i = 0; i < buttonIds.length; i++) {
            ImageView iconButton = (ImageView)rootView.findViewById(buttonIds[i][0]);
            iconButton.setImageResource(iconProvider.getIconResId(chartState.selections[i][0]));
        }

        // update stats fragment
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The stats child is created once with the workout id; later calls only point the existing
        // instance at it again.
        WorkoutStatsFragment f = (WorkoutStatsFragment)fm.findFragmentById(R.id.workoutStatsFragment);

        if (f == null) {
            f = WorkoutStatsFragment.newInstance(workoutId);
            ft.replace(R.id.workoutStatsFragment, f);
            ft.commit();
        } else {
            f.setWorkoutId(workoutId);
        }
    }

}
