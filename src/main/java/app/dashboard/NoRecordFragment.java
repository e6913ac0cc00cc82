/*
 * Shows a centered text card saying the day has no workout; the dashboard puts it in the workout
 * summary cell for a day other than today that has no workout entry.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

/** The day card of a past day without a workout. */
public class NoRecordFragment extends Fragment {

    public static NoRecordFragment newInstance() {
        return new NoRecordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        // Converts 16 dp to pixels and truncates, so density 2.0 gives 32 px and 1.5 gives 24 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.dashboard_no_workout_day);
        return text;
    }
}
