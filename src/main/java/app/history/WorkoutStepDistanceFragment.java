package app.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.ilib.service.WorkoutTracker;

/**
 * The debug page under the step and distance totals: the workout engine's stride table, one line
 * a cadence bucket with its learned stride (cm) and the new steps it was learned from.
 */
public class WorkoutStepDistanceFragment extends Fragment {

    public static WorkoutStepDistanceFragment newInstance() {
        return new WorkoutStepDistanceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < WorkoutTracker.stepLengths.length; i++) {
            text.append(String.format("%2d: %.2f cm, %d steps%n", i, WorkoutTracker.stepLengths[i], WorkoutTracker.countsB[i]));
        }
        TextView view = new TextView(getContext());
        view.setText(text);
        return view;
    }
}
