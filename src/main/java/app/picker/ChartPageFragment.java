/*
 * Shows the time spent in each heart-rate zone during a live workout. onCreateView builds seven
 * label and bar pairs, and a local broadcast receiver fills them from each update; it is
 * registered only between onStart and onStop. Each bar's maximum is the total time over all zones,
 * so its fill is that zone's share of the workout so far. Day mode only switches between black
 * text on white and white text on black.
 */
package app.picker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branotix.fenvazo.R;
import com.fenvazo.ui.workout.WorkoutFormatter;

import java.util.ArrayList;

/**
 * The live workout screen's chart page: the time spent in each heart-rate zone so far, one bar a
 * zone, as the host broadcasts it each second.
 */
public class ChartPageFragment extends Fragment {
    private static final int ZONES = 7;
    /**
     * Filled in onCreateView and written by the receiver; registering the receiver in onStart
     * ensures the views exist before any update arrives.
     */
    private final TextView[] labels = new TextView[ZONES];
    private final ProgressBar[] bars = new ProgressBar[ZONES];

    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Integer> zones = intent.getIntegerArrayListExtra("zoneDuration");
            // Intents without zone durations are ignored, since the metrics page listens on the
            // same action.
            if (zones == null) {
                return;
            }
            WorkoutFormatter formatter = new WorkoutFormatter(context);
            int total = 0;
            // The total counts every entry in the list, including any beyond the seventh.
            for (int seconds : zones) {
                total += seconds;
            }
            // Stops at whichever is shorter, seven or the list size: a short list leaves the
            // remaining bars as they were, and extra entries only add to the total.
            for (int i = 0; i < ZONES && i < zones.size(); i++) {
                labels[i].setText(getString(R.string.workout_zone_time, i, formatter.formatHms(zones.get(i))));
                // The maximum is at least 1 so all-zero durations at the start still give a valid
                // bar. With zones {30, 90, 0, …} the total is 120, and zone 1's bar is 90/120, a
                // 75% fill.
                bars[i].setMax(Math.max(total, 1));
                bars[i].setProgress(zones.get(i));
            }
        }
    };

    /** trainingId -1 is a free workout. */
    public static ChartPageFragment newInstance(long trainingId, boolean dayMode) {
        ChartPageFragment fragment = new ChartPageFragment();
        Bundle args = new Bundle();
        args.putLong("trainingId", trainingId);
        args.putBoolean("dayMode", dayMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without the flag the page uses day colours.
        boolean day = getArguments().getBoolean("dayMode", true);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(day ? Color.WHITE : Color.BLACK);
        for (int i = 0; i < ZONES; i++) {
            labels[i] = new TextView(getContext());
            labels[i].setTextColor(day ? Color.BLACK : Color.WHITE);
            bars[i] = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            layout.addView(labels[i]);
            layout.addView(bars[i]);
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action is a resource string plus a fixed suffix; it has to match what the host
        // broadcasts.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(pageReceiver,
                new IntentFilter(getString(R.string.n7f0d006b) + "PAGE_ACTION_COMMAND"));
    }

    @Override
    public void onStop() {
        // Unregistering here mirrors onStart, so updates stop reaching the views once the page is
        // no longer started.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(pageReceiver);
        super.onStop();
    }
}
