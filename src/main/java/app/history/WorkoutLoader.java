package app.history;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import app.training.DataManager;
import app.training.WorkoutSummary2;

/**
 * Loads every stored workout as list records, the latest first: the list walks back from today
 * when it groups them. The category (days, weeks or months) only says how the list will group
 * them.
 */
public class WorkoutLoader extends AsyncTaskLoader<List<WorkoutRecord>> {
    private final int category;
    private volatile boolean loading;

    public WorkoutLoader(Context context, int category) {
        super(context);
        this.category = category;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<WorkoutRecord> loadInBackground() {
        loading = true;
        try {
            List<WorkoutRecord> records = new ArrayList<>();
            ArrayList<WorkoutSummary2> all = new DataManager(getContext()).getAllDayEntries();
            if (all != null) {
                for (WorkoutSummary2 s : all) records.add(new WorkoutRecord(this, s));
            }
            records.sort((a, b) -> Long.compare(b.getStartEpoch(), a.getStartEpoch()));
            return records;
        } finally {
            loading = false;
        }
    }
}
