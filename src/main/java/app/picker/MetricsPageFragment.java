/*
 * Shows live duration, distance and heart rate, and in a training the number of the current plan
 * exercise. onCreateView builds four centred text rows, and a local broadcast receiver, registered
 * from onStart to onStop, updates them from intents carrying the page action. An intent may hold a
 * metrics update (marked by its duration extra), a focus change, both or neither, and each part is
 * handled on its own. The focus row is visible only when the arguments hold a training id other
 * than -1.
 */
package app.picker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branotix.fenvazo.R;
import com.fenvazo.ui.workout.WorkoutFormatter;

/**
 * The live workout screen's metrics page: duration, distance and heart rate as the host
 * broadcasts them each second, and in a training the plan exercise the coach is on.
 */
public class MetricsPageFragment extends Fragment {
    /**
     * Created in onCreateView; the receiver writes to these, so they must exist before it is
     * registered in onStart.
     */
    private TextView durationView;
    private TextView distanceView;
    private TextView heartRateView;
    private TextView focusView;

    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WorkoutFormatter formatter = new WorkoutFormatter(context);
            // The duration extra alone decides whether the metrics are updated; distance and heart
            // rate then fall back to 0 and -1 when missing.
            if (intent.hasExtra("duration")) {
                durationView.setText(formatter.formatHms(intent.getLongExtra("duration", 0L)));
                distanceView.setText(formatter.formatDistanceWithUnit(intent.getLongExtra("distance", 0L)));
                int hr = intent.getIntExtra("heart_rate", -1);
                // A missing or zero heart rate shows the formatter's placeholder for field type 8
                // instead of a number.
                heartRateView.setText(hr > 0 ? String.valueOf(hr) : formatter.getPlaceholder(8));
            }
            if (intent.hasExtra("item_focus_changed")) {
                // The extra is zero-based, so an index of 2 is shown as exercise 3.
                focusView.setText(getString(R.string.workout_focus_item, intent.getIntExtra("item_focus_changed", 0) + 1));
            }
        }
    };

    public static MetricsPageFragment newWorkoutInstance(boolean dayMode) {
        // A training id of -1 hides the focus row; the other -1s and review false are only stored
        // in the arguments.
        return newTrainingInstance(-1L, -1, -1, -1, dayMode, false);
    }

    /** trainingId -1 is a free workout; the three -1s and the flag are kept with the page's arguments. */
    public static MetricsPageFragment newTrainingInstance(long trainingId, int week, int day, int item, boolean dayMode,
                                                          boolean review) {
        MetricsPageFragment fragment = new MetricsPageFragment();
        Bundle args = new Bundle();
        args.putLong("trainingId", trainingId);
        args.putInt("week", week);
        args.putInt("day", day);
        args.putInt("item", item);
        args.putBoolean("dayMode", dayMode);
        args.putBoolean("review", review);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        boolean day = getArguments().getBoolean("dayMode", true);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(day ? Color.WHITE : Color.BLACK);
        durationView = addRow(layout, day);
        distanceView = addRow(layout, day);
        heartRateView = addRow(layout, day);
        focusView = addRow(layout, day);
        // Compared against -1 exactly: a bundle without the key reads as 0, which shows the row.
        focusView.setVisibility(getArguments().getLong("trainingId") != -1L ? View.VISIBLE : View.GONE);
        return layout;
    }

    private TextView addRow(LinearLayout layout, boolean day) {
        TextView view = new TextView(layout.getContext());
        view.setGravity(Gravity.CENTER);
        // setTextSize with a bare float takes scaled pixels, so the rows follow the user's font
        // scale.
        view.setTextSize(32.0F);
        view.setTextColor(day ? Color.BLACK : Color.WHITE);
        layout.addView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Same action as the chart page, so both pages receive each update and each picks the
        // extras it needs.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(pageReceiver,
                new IntentFilter(getString(R.string.n7f0d006b) + "PAGE_ACTION_COMMAND"));
    }

    @Override
    public void onStop() {
        // Unregistering mirrors onStart, so updates stop reaching the views once the page is no
        // longer started.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(pageReceiver);
        super.onStop();
    }
}
