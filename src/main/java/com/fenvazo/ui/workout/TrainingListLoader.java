/*
 * Each start forces a fresh background load: the plan is read by id from DataManager's cached
 * records, TrainingListBuilder finds the entry for the given year, month and day, and that entry's
 * detail rows are returned. A missing plan or a date with no entry gives an empty list, not null.
 */
package com.fenvazo.ui.workout;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import app.training.DataManager;
import app.training.TrainingPlan;

/** Loads the rows of one day of a training plan, as TrainingListBuilder builds them. */
public class TrainingListLoader extends AsyncTaskLoader<List<TrainingListBuilder.ListItem>> {
    private final long trainingId;
    private final int year, month, day;

    public TrainingListLoader(Context context, long trainingId, int year, int month, int day) {
        super(context);
        this.trainingId = trainingId;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    protected void onStartLoading() {
        // No result is kept between starts, so every start, including a return to the screen,
        // reloads.
        forceLoad();
    }

    @Override
    public List<TrainingListBuilder.ListItem> loadInBackground() {
        TrainingPlan plan = new DataManager(getContext()).getCachedRecord(trainingId);
        if (plan == null) return new ArrayList<>();
        TrainingListBuilder builder = new TrainingListBuilder(getContext(), -1);
        TrainingPlan.DayData entry = builder.findEntry(plan, year, month, day);
        if (entry == null) return new ArrayList<>();
        return builder.buildDetailItems(entry);
    }
}
