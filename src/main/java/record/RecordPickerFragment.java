package record;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivity;
import com.branotix.fenvazo.ui.history.WorkoutRouteActivity;
import com.branotix.fenvazo.ui.inspect.InspectAttr;
import com.branotix.fenvazo.ui.inspect.InspectController;

import java.util.List;

import app.history.HistoryFragment;
import app.history.WorkoutRecord;

/**
 * The drawer's workout history: the workouts' charts (InspectController, workout history) above
 * the list of workouts (HistoryFragment), grouped by day, week or month as the charts are; a tap
 * on a workout opens its details, a long press its route.
 */
public class RecordPickerFragment extends Fragment implements HistoryFragment.HistoryListener, InspectController.RangeListener {

    public static RecordPickerFragment newInstance() {
        return new RecordPickerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout charts = new FrameLayout(inflater.getContext());
        charts.setId(R.id.fragmentInspect);
        root.addView(charts, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout list = new FrameLayout(inflater.getContext());
        list.setId(R.id.history_list);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (getChildFragmentManager().findFragmentById(R.id.fragmentInspect) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragmentInspect, InspectController.newInstance(1, InspectAttr.PageType.PAGE_STEP, System.currentTimeMillis(), 1))
                    .replace(R.id.history_list, HistoryFragment.newInstance(1))
                    .commit();
        }
        return root;
    }

    @Override
    public void onAttachFragment(Fragment child) {
        if (child instanceof InspectController) ((InspectController) child).rangeListener = this;
    }

    /** The charts' grouping or picked range: the list groups the same way and marks that range. */
    @Override
    public void onRangeSelected(long startMillis, long endMillis, InspectAttr.Grouping grouping) {
        Fragment list = getChildFragmentManager().findFragmentById(R.id.history_list);
        if (list instanceof HistoryFragment) {
            ((HistoryFragment) list).loadCategory(grouping.ordinal());
            ((HistoryFragment) list).setFocusRange(startMillis, endMillis);
        }
    }

    @Override
    public void onWorkoutClick(WorkoutRecord workout) {
        Intent intent = new Intent(getActivity(), WorkoutDetailsActivity.class);
        intent.putExtra("workout_id", workout.getId());
        startActivity(intent);
    }

    /** A long press replays the workout's route. */
    @Override
    public void onWorkoutLongClick(WorkoutRecord workout) {
        Intent intent = new Intent(getActivity(), WorkoutRouteActivity.class);
        intent.putExtra("workout_id", workout.getId());
        startActivity(intent);
    }

    /** The charts are loaded again once the list knows the workouts. */
    @Override
    public void onWorkoutsLoaded(List<WorkoutRecord> workouts) {
        Fragment charts = getChildFragmentManager().findFragmentById(R.id.fragmentInspect);
        if (charts instanceof InspectController && charts.isResumed()) ((InspectController) charts).refreshData();
    }
}
