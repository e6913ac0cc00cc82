/*
 * Shows a finished workout's per-split stats by running WorkoutStatsLoader through the fragment's
 * LoaderManager and rebuilding a list of text lines from the rows it returns. The workout id is
 * kept in the arguments bundle and read in onCreateView before the loader is started. setWorkoutId
 * updates both the field and that bundle, then restarts the loader so the next load uses the new
 * id.
 */
package app.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.branotix.fenvazo.R;

import java.util.List;

/**
 * The stats table under a finished workout's chart: one line a split, its label and the three
 * columns picked on the chart page, as WorkoutStatsLoader builds them.
 */
public class WorkoutStatsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<WorkoutRow>> {
    /**
     * initLoader and restartLoader must use this same id to address the one stats loader of this
     * fragment.
     */
    private static final int ID_LOADER_STATS = 603;

    private long workoutId;
    private LinearLayout rowsView;

    public static WorkoutStatsFragment newInstance(long workoutId) {
        WorkoutStatsFragment f = new WorkoutStatsFragment();
        Bundle args = new Bundle();
        args.putLong("workoutId", workoutId);
        f.setArguments(args);
        return f;
    }

    /** Reloads the table, as after a new pick of columns or split. */
    public void setWorkoutId(long workoutId) {
        this.workoutId = workoutId;
        Bundle args = getArguments();
        if (args != null) {
            // Writing the id back into the arguments stops onCreateView, which reads them, from
            // bringing back the old id when the view is recreated.
            args.putLong("workoutId", workoutId);
        }
        // If the fragment is not yet attached, nothing is restarted; onCreateView will start the
        // loader with the id from the arguments.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_LOADER_STATS, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        workoutId = requireArguments().getLong("workoutId");
        View root = inflater.inflate(R.layout.fragment_workout_stats, container, false);
        rowsView = root.findViewById(R.id.stats_rows);
        LoaderManager.getInstance(this).initLoader(ID_LOADER_STATS, null, this);
        return root;
    }

    @Override
    public Loader<List<WorkoutRow>> onCreateLoader(int id, Bundle args) {
        // The field is read when the loader is created, so the loader gets whichever id was set
        // last.
        return new WorkoutStatsLoader(requireContext(), workoutId);
    }

    @Override
    public void onLoadFinished(Loader<List<WorkoutRow>> loader, List<WorkoutRow> rows) {
        // The old lines are cleared first, so a reload replaces the table instead of adding to it.
        rowsView.removeAllViews();
        for (WorkoutRow row : rows) {
            LinearLayout line = new LinearLayout(getContext());
            for (String text : row.getTexts()) {
                TextView cell = new TextView(getContext());
                cell.setText(text);
                // Zero width with weight 1 gives every cell an equal share of its line, so columns
                // line up across lines as long as each row has the same number of texts.
                line.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            rowsView.addView(line);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<WorkoutRow>> loader) {
    }
}
