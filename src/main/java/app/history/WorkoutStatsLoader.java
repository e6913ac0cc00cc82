/*
 * Builds, on a loader background thread, a table of per-segment statistics for one workout. The
 * workout is cut into segments of a goal distance or duration; each segment becomes a row label,
 * and each selected value type becomes a column holding one Cell per segment. loadInBackground
 * picks one of three builders by the static mode. Each builder reads the summary, chart settings
 * and history samples through DataManager and WorkoutChartSettings, resamples the history onto a
 * regular grid, and walks it segment by segment, passing sums and counts to formatValue,
 * formatValueWithGoal or formatAverage. The lifecycle overrides keep the last list in results and
 * redeliver it on start.
 */
package app.history;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import app.training.DataManager;
import app.training.HistorySettings;
import app.training.WorkoutSample;
import app.training.WorkoutSummary2;
import app.util.AppUtils2;
import com.branotix.fenvazo.R;
import com.fenvazo.ui.workout.WorkoutFormatter;

/**
 * The result is one WorkoutRow per segment label, and each row carries the label plus three value
 * cells. An instance is bound to a single workout id and to the unit setting read when it was
 * constructed.
 */
public class WorkoutStatsLoader extends AsyncTaskLoader<List<WorkoutRow>> {
    /**
     * Log tag passed to every Logger.debug call in the three builders.
     */
    private static String TAG = "p";
    /**
     * Selects both the builder in loadInBackground and the column table in columnIdForMode. A
     * value of 1 picks buildRowsGoal with columnIdMode1, 2 picks buildRowsAverage with
     * columnIdMode2, and anything else picks buildRowsBasic with columnIdDefault. Nothing in this
     * class reassigns it, so the average builder and columnIdMode2 are the ones that run.
     */
    private static int mode = 2;
    /**
     * Key for every DataManager lookup: the cached summary, the history samples and the record
     * that supplies the sample spacing.
     */
    private long workoutId;
    /**
     * Last list passed to deliverResult. onStartLoading redelivers it instead of reloading when no
     * content change is pending. onReset releases and clears it, so the next start loads again.
     */
    List<WorkoutRow> results;

    /**
     * Formatter built once per loader. The cell helpers and the single-segment fallbacks call
     * formatPace on it. Each builder declares a local formatter with the same name that shadows
     * this field inside the builder, so labels read units from a fresh instance while cells read
     * them from this one.
     */
    WorkoutFormatter settings;
    /**
     * Unit choice captured in the constructor and read by every cell helper and fallback. Labels
     * ask the builders' local formatter instead, so if the setting changes while this loader
     * lives, labels and cells can end up in different units.
     */
    boolean metric;

    /**
     * Pairs the display text with the numeric value of one table cell. A freshly built Cell is the
     * no-value marker. Every early return in the helpers yields one, and the row assembly pads
     * short columns with the same "---" and -1.0 pair.
     */
    private class Cell {
        String text;
        double value;

        public Cell(){
            text = "---";
            value = -1.0;
        }
    }

    /**
     * Reads the unit setting here, once, so metric stays fixed for the whole life of the loader.
     */
    public WorkoutStatsLoader(@NonNull Context context, long workoutId){
        super(context);

        this.workoutId = workoutId;
        settings = new WorkoutFormatter(getContext());
        metric = settings.isMetric();
    }

    /**
     * Turns a segment's sum of sample values and its sample count into a cell, for buildRowsBasic.
     * A count of zero or less gives the placeholder. Types 3 and 11 average the sum over the
     * count, type 5 averages it into a pace, and type 6 shows the value undivided as a total. Any
     * other type gives the placeholder. The group argument is not read.
     */
    private WorkoutStatsLoader.Cell formatValue(int type, int group, long value, long valuePerCount){
        WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();
        if (valuePerCount <= 0){
            return cell;
        }
        double val = 0;
        if (type == 3){
            // Mean of the samples scaled down by 1000. For example, samples of 9000, 10000 and
            // 11000 give a sum of 30000, so 30000 / 1000 / 3 = 10.0, shown as "10.0", or converted
            // with kmToMilesFloat when units are not metric.
            val = (value / 1000f) / (double)valuePerCount;
            if (metric){
                cell.text = String.format("%.1f", val);
            } else {
                cell.text = String.format("%.1f", AppUtils2.kmToMilesFloat((float)val));
            }
        } else if (type == 5){
            // A non-positive sum has no pace, so it stays a placeholder. Otherwise the mean is
            // taken. For example, 990 over 3 samples gives 330, which is passed to formatPace.
            if (value <= 0){
                return cell;
            }
            val = ((double)value / (double)valuePerCount);
            // A mean of 3600 or more is treated as no usable pace and returns the placeholder, so
            // very slow or stalled segments show "---".
            if (val >= 3600)
                return cell;
            // Truncated to whole units before formatting, so the text and the stored value match:
            // a mean of 330.7 becomes 330 in both.
            value = (long)val;
            cell.text = settings.formatPace(value);
            val = value;
        } else if (type == 6){
            // Elevation is not divided by the count. The elevation path passes in a summed change,
            // so the cell shows the segment total, in meters with the metric label or converted by
            // metersToFeet with the other label.
            cell.text = String.format("%d %s", metric ? value : AppUtils2.metersToFeet(value), metric ? getContext().getString(R.string.attr_elevationm) : getContext().getString(R.string.attr_elevation));
            val = metric ? value : AppUtils2.metersToFeet(value);
        } else if (type == 11){
            if (value <= 0){
                return cell;
            }
            // Integer division truncates: a sum of 351 over 2 samples shows "175" with value 175.
            value = value / valuePerCount;
            cell.text = String.format("%d", value);
            val = value;
        } else {
            // Types without a formatter here return the placeholder rather than a raw number.
            return cell;
        }

        cell.value = val;
        return cell;
    }

    /**
     * Cell helper for buildRowsGoal. There the goal argument is the sample spacing (dataInterval),
     * so valuePerCount × goal is the span the counted samples cover. Speed and pace are derived
     * from that span and the summed value instead of from the mean of the samples. Types 6 and 11
     * behave as in formatValue. Types not handled keep the placeholder, which the fresh Cell
     * already holds.
     */
    private WorkoutStatsLoader.Cell formatValueWithGoal(int type, int group, long value, long valuePerCount, long goal){
        WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();
        if (valuePerCount <= 0){
            return cell;
        }

        double val = 0;
        if (type == 3){
            //Speed
            if (group == 1){
                //Distance
                if (value <= 0){
                    return cell;
                }
                // Speed from the covered distance over the summed value, scaled by 3600. For
                // example, 5 samples at a spacing of 100 cover 500, which is 0.5 after dividing by
                // 1000. With a sum of 180, 0.5 / 180 × 3600 gives 10.0.
                val = ((double)((valuePerCount * goal) / 1000.0) / (double)value) * 3600.0;

                if (metric) {
                    cell.text = String.format("%.1f", val);
                } else {
                    cell.text = String.format("%.1f", AppUtils2.kmToMilesFloat((float)val));
                }

                cell.value = val;
            } else {
                //Duration
                if ((double)(valuePerCount * goal) <= 0){
                    // With no covered span the division below would have nothing to divide by, so
                    // the placeholder is returned.
                    return cell;
                }
                // The summed value is scaled down by 100 and then by 1000 and divided by the
                // covered span. For example, a sum of 100000 with 36 samples at a spacing of 10
                // gives 1000 / 1000 / 360 × 3600 = 10.0.
                val = ((value / 100.0) / 1000.0 / (double)(valuePerCount * goal)) * 3600.0;

                if (metric) {
                    cell.text = String.format("%.1f", val);
                } else {
                    cell.text = String.format("%.1f", AppUtils2.kmToMilesFloat((float)val));
                }

                cell.value = val;
            }
        } else if (type == 5){
            if (group == 1){
                //Distance
                if (value <= 0){
                    return cell;
                }
                // The expression simplifies to 1000 divided by (speed × 1000 / 3600), which is the
                // speed from the distance case turned into units per 1000. For example, a speed of
                // 10 gives 1000 / 2.777… = 360, which passes the 3600 cap and is formatted as a
                // pace.
                val = (1000 / ((((double)(valuePerCount * goal) / 1000.0) / (double)value) * 3600.0 * 1000.0 / 3600.0));
                if (val >= 3600){
                    return cell;
                }
                value = (long)val;
                cell.value = value;
                cell.text = settings.formatPace(value);
            } else {
                // A non-positive span is replaced by 1.0 so the inner division has a divisor. A
                // zero sum still makes the outer division yield Infinity, which fails the 3600
                // check and returns the placeholder.
                double product = valuePerCount * goal;
                val = (1000 / ((value / 100.0) / 1000.0 / (product <= 0 ? 1.0 : product) * 3600.0 * 1000.0 / 3600.0));
                if (val >= 3600){
                    return cell;
                }
                value = (long)val;
                cell.text = settings.formatPace(value);
                cell.value = value;
            }
        } else if (type == 6){
            // Same undivided elevation total as in formatValue, with unit conversion and label
            // chosen by metric.
            cell.text = String.format("%d %s", metric ? value : AppUtils2.metersToFeet(value), metric ? getContext().getString(R.string.attr_elevationm) : getContext().getString(R.string.attr_elevation));
            cell.value = metric ? value : AppUtils2.metersToFeet(value);
        } else if (type == 11){
            if (value <= 0){
                return cell;
            }
            // Same truncating integer mean as in formatValue. A non-positive sum was already
            // rejected above.
            value = value / valuePerCount;
            cell.text = String.format("%d", value);
            cell.value = value;
        }

        return cell;
    }

    /**
     * Cell helper for buildRowsAverage. For types 3 and 5, value and valuePerCount are a distance
     * sum and a time sum for the segment. For types 6 and 11 only measureValue and count are read,
     * and the callers pass 0.0 for the two sums. A count of zero or less gives the placeholder.
     * The group and goal arguments are not read.
     */
    private WorkoutStatsLoader.Cell formatAverage(int type, int group, double value, double valuePerCount, long measureValue, long count, long goal){
        WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();
        if (count <= 0){
            return cell;
        }

        double val = 0;
        if (type == 3){
            //Speed
            if (valuePerCount <= 0){
                return cell;
            }
            // Distance over time, scaled by 3600 and divided by 1000. For example, 2500 over 900
            // gives 2.777…, and 2.777… / 1000 × 3600 = 10.0, shown as "10.0" or converted to
            // miles.
            val = (value / valuePerCount / 1000.0) * 3600.0;

            if (metric) {
                cell.text = String.format("%.1f", val);
            } else {
                cell.text = String.format("%.1f", AppUtils2.kmToMilesFloat((float)val));
            }

            cell.value = val;
        } else if (type == 5){
            if (valuePerCount <= 0){
                return cell;
            }

            // Same sums turned into units per 1000 of distance: 2500 over 900 gives a speed of 10,
            // and 1000 / (10 × 1000 / 3600) = 360. Values of 3600 or more are dropped to the
            // placeholder. A zero distance sum gives Infinity and is dropped the same way.
            val = (1000 / (((value / valuePerCount) / 1000.0) * 3600.0 * 1000.0 / 3600.0));
            if (val >= 3600){
                return cell;
            }
            measureValue = (long)val;
            cell.text = settings.formatPace(measureValue);
            cell.value = measureValue;
        } else if (type == 6){
            // Elevation shows measureValue as the segment total, ignoring the count except for the
            // zero check at the top.
            cell.text = String.format("%d %s", metric ? measureValue : AppUtils2.metersToFeet(measureValue), metric ? getContext().getString(R.string.attr_elevationm) : getContext().getString(R.string.attr_elevation));
            cell.value = metric ? measureValue : AppUtils2.metersToFeet(measureValue);
        } else if (type == 11){
            if (measureValue <= 0){
                return cell;
            }
            // The text is rounded but the value keeps the fraction: 351 over 2 shows "176" with
            // value 175.5.
            val = (double) measureValue / count;
            cell.text = String.format("%d", Math.round(val));
            cell.value = val;
        }

        return cell;
    }

    // Picks the history column of a value type for the active mode
    private int columnIdForMode(int group, int type){
        // The three tables differ only in which column ids the types map to. With mode at 2 in
        // this class, the columnIdMode2 branch is the one taken.
        if (mode == 1){
            return columnIdMode1(group, type);
        } else if (mode == 2){
            return columnIdMode2(group, type);
        } else {
            return columnIdDefault(group, type);
        }
    }

    /**
     * Group 1 looks in the 12xx table and every other group looks in the 11xx table. The linear
     * search returns the first matching type and -1 for a type with no entry. For example, group 1
     * with type 5 gives 1201.
     */
    private int columnIdDefault(int group, int type){
        int distanceColumns[][] = new int[][]{
                {3,1200},//Speed 1200
                {5,1201},//Pace 1201
                {11,1203},//Cadence 1203
                {6,1202}//Elevation 1202
        };
        int durationColumns[][] = new int[][]{
                {3,1100},//Speed 1100
                {5,1101},//Pace 1101
                {11,1103},//Cadence 1103
                {6,1102}//Elevation 1102
        };


        if (group == 1){
            for (int j=0; j<distanceColumns.length; j++){
                if (distanceColumns[j][0] == type){
                    return distanceColumns[j][1];
                }
            }
        } else {
            for (int j=0; j<durationColumns.length; j++){
                if (durationColumns[j][0] == type){
                    return durationColumns[j][1];
                }
            }
        }
        return -1;
    }

    /**
     * In the distance table types 3 and 5 have no entry, so group 1 with either of them returns
     * -1. In the duration table both map to 1120, so speed and pace read the same stored samples.
     */
    private int columnIdMode1(int group, int type){
        int distanceColumns[][] = new int[][]{
                {11,1203},//Cadence 1203
                {6,1202}//Elevation 1202
        };
        int durationColumns[][] = new int[][]{
                {3,1120},//Speed 1120
                {5,1120},//Pace 1120
                {11,1103},//Cadence 1103
                {6,1102}//Elevation 1102
        };


        if (group == 1){
            for (int j=0; j<distanceColumns.length; j++){
                if (distanceColumns[j][0] == type){
                    return distanceColumns[j][1];
                }
            }
        } else {
            for (int j=0; j<durationColumns.length; j++){
                if (durationColumns[j][0] == type){
                    return durationColumns[j][1];
                }
            }
        }
        return -1;
    }

    /**
     * Types 3 and 5 share one column per group (1200 or 1100), so both are computed from the same
     * stored samples and differ only in how the builders and helpers turn them into cells.
     */
    private int columnIdMode2(int group, int type){
        int distanceColumns[][] = new int[][]{
                {3,1200},//Speed 1200
                {5,1200},//Pace 1200
                {11,1203},//Cadence 1203
                {6,1202}//Elevation 1202
        };
        int durationColumns[][] = new int[][]{
                {3,1100},//Speed 1100
                {5,1100},//Pace 1100
                {11,1103},//Cadence 1103
                {6,1102}//Elevation 1102
        };


        if (group == 1){
            for (int j=0; j<distanceColumns.length; j++){
                if (distanceColumns[j][0] == type){
                    return distanceColumns[j][1];
                }
            }
        } else {
            for (int j=0; j<durationColumns.length; j++){
                if (durationColumns[j][0] == type){
                    return durationColumns[j][1];
                }
            }
        }
        return -1;
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds and uses prime marks for minutes
     * and seconds. Seconds are left out when they are zero, and the hour part only appears from
     * one hour up. For example, 3725 gives 1 hour, 2 minutes and 5 seconds, written "1: 02′ 05″",
     * and 1800 gives "30′".
     */
    private String formatDuration(int val){

        int hours = val / 3600;
        val = val - (hours * 3600);
        int min = val / 60;
        val = val - (min * 60);
        int sec = val;

        if (hours <= 0){
            if (sec <= 0){
                return String.format("%d\u2032", min);
            } else {
                return String.format("%d\u2032 %02d\u2033", min, sec);
            }
        } else {
            if (sec <= 0){
                return String.format("%d: %02d\u2032", hours, min);
            } else {
                return String.format("%d: %02d\u2032 %02d\u2033", hours, min, sec);
            }
        }
    }

    /**
     * After a reset, incoming data is released and not kept. Otherwise the new list is stored
     * before it is delivered, so the cache always matches what observers received. The previous
     * list is released only when it is a different object, so delivering the same cached list
     * twice does not release it while it is in use.
     */
    @Override
    public void deliverResult(List<WorkoutRow> data) {
        if (isReset()){
            if (data != null){
                releaseResult(data);
            }
            return;
        }

        List<WorkoutRow> oldData = this.results;
        this.results = data;

        if (isStarted()){
            super.deliverResult(data);
        }

        if (oldData != null && oldData != data){
            releaseResult(oldData);
        }
    }

    /**
     * Runs on the loader's worker thread and dispatches to one builder by mode. The builders share
     * label building and resampling and differ in how segment values become cells.
     */
    @Nullable
    @Override
    public List<WorkoutRow> loadInBackground() {
        if (mode == 1){
            //Goal Area
            return buildRowsGoal();
        } else if (mode == 2){
            return buildRowsAverage();
        } else {
            return buildRowsBasic();
        }
    }

    /**
     * Label building comes first, then one value list per selected type, then the zipping of
     * labels and the first three value lists into rows. Speed, pace and cadence are averaged over
     * the raw sample values with formatValue. Other types sum the change between successive
     * samples.
     */
    public List<WorkoutRow> buildRowsBasic(){
        Context context = getContext();
        WorkoutFormatter settings = new WorkoutFormatter(getContext());
        DataManager dm = new DataManager(context);

        // The summary supplies the total distance or duration that sets the segment count and the
        // grid size, plus the averages used when the whole workout is shorter than one segment.
        WorkoutSummary2 summary = dm.getCachedDayEntry(workoutId);

        WorkoutChartSettings animation = WorkoutChartSettings.load(context);

        // Row 0 of animation.selections holds the segment group and its goal. Each later row names
        // one value type to show as a column.
        int group = animation.selections[0][0];
        long goalSetting = animation.selections[0][1];
        long goal;

        // Converts the stored goal to the unit the samples use. With distance and non-metric
        // units, goalSetting / 1000 is read as miles and converted to thousandths of a kilometer.
        // For example, 1000 becomes about 1.609 km and is truncated to 1609. For duration,
        // goalSetting is multiplied by 60, so 5 becomes 300.
        if (group == 1){
            if (!settings.isMetric()){
                goal = (long)(AppUtils2.milesToKm(goalSetting / 1000F) * 1000.0);
            } else {
                goal = goalSetting;
            }
        } else {
            goal = goalSetting * 60;
        }

        List<RowValues> rows = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Double> labelValues = new ArrayList<>();

        // For example, a metric total of 5300 with a goal of 1000 gives 5 full segments labeled
        // 1.0 to 5.0 and a remainder of 300. In imperial units the labels step by goalSetting /
        // 1000, so they count whole miles while the segments themselves are measured in the
        // converted goal.
        if (group == 1){
            long totalDistance = (long)summary.getDistance();

            long count = totalDistance / goal;
            long remainingDistance = totalDistance - (count * goal);

            float labelDistance = 0;
            for (int j=0; j<count; j++){
                labelDistance = (settings.isMetric() ? ((j + 1) * goal) : ((j + 1) * goalSetting)) / 1000f;
                labels.add(String.format("%.1f %s", labelDistance, settings.isMetric() ? getContext().getString(R.string.attr_distancel) : getContext().getString(R.string.attr_distance)));
                labelValues.add((double) labelDistance);
            }

            // The partial segment is labeled with three decimals, as the last full label plus the
            // remainder. With 5300 and a goal of 1000 the last label reads 5.300. In imperial
            // units the remainder is first converted to miles with kmToMiles.
            if (remainingDistance > 0){
                String pattern = "%.3f %s";
                double dist = labelDistance + (settings.isMetric() ? ((double)remainingDistance / 1000.0) : AppUtils2.kmToMiles((double)remainingDistance / 1000.0));
                labels.add(String.format(pattern, dist, settings.isMetric() ? getContext().getString(R.string.attr_distancel) : getContext().getString(R.string.attr_distance)));
                labelValues.add(dist);
            }
        } else {
            // For example, a total of 1000 with a goal of 300 gives 3 full segments labeled by
            // formatDuration as "5′", "10′" and "15′", and a remainder of 100 labeled with the
            // total as "16′ 40″".
            long totalTime = summary.getDuration();
            long count = totalTime / goal;
            long remainignTime = totalTime - (count * goal);

            Logger.debug(TAG, "Total Time -> "+totalTime+" Count -> "+count+" remain -> "+remainignTime);

            for (int j=0; j<count; j++){
                labels.add(String.format("%s", formatDuration((int)((j + 1) * goalSetting * 60))));
                labelValues.add((double)((j + 1) * goalSetting * 60));
            }
            if (remainignTime > 0){
                labels.add(String.format("%s", formatDuration((int)totalTime)));
                labelValues.add((double)totalTime);
            }
        }

        //Get Values for records based on mode and type
        ArrayList<ArrayList<String>> strColumnValues = new ArrayList<>();
        // This list and strColumnValues always grow together, so the text and the numeric value of
        // a cell sit at the same index.
        ArrayList<ArrayList<Double>> valueColumnValues = new ArrayList<>();

        // One list per value row, built in row order, so column c in the assembly below comes from
        // row c + 1 of animation.selections.
        for (int j=1; j<animation.selections.length; j++){
            ArrayList<String> arrJ = new ArrayList<>();
            ArrayList<Double> dblJ = new ArrayList<>();

            int type = animation.selections[j][0];
            // With mode 2 this resolves, for example, group 1 with type 3 to column 1200.
            int columnId = columnIdForMode(group, type);

            ArrayList<WorkoutSample> samples = dm.getHistoryByType(workoutId, columnId);
            // The record is looked up once per column and supplies the grid spacing: its distance
            // interval for group 1 and its time interval otherwise. Without a record the spacing
            // stays -1.
            HistorySettings record = dm.getRecordById(workoutId);

            long dataInterval = -1;
            if (record != null){
                if (group == 1){
                    dataInterval = record.getDistanceInterval();
                } else {
                    dataInterval = record.getTimeInterval();
                }
            }

            Logger.debug(TAG, "Try Expand Array...");

            // Resampling puts the stored samples onto a regular grid with one slot per interval,
            // so the segment walk can step by a fixed amount. The slot count rounds up: a distance
            // of 5300 with a spacing of 500 gives 10 + 1 = 11 slots. A non-positive result is
            // raised to 1 so the array always has a slot.
            if (samples != null){
                //Maybe resize the sample values to help process array easier
                int expectedSamplesCount;
                if (group == 1){
                    expectedSamplesCount = (int)((long)summary.getDistance() / dataInterval);
                    if (summary.getDistance() % dataInterval != 0){
                        expectedSamplesCount += 1;
                    }
                } else {
                    expectedSamplesCount = (int)(summary.getDuration() / dataInterval);
                    if (summary.getDuration() % dataInterval != 0){
                        expectedSamplesCount += 1;
                    }
                }

                if (expectedSamplesCount <= 0){
                    expectedSamplesCount = 1;
                }

                // Every slot starts at -10000, the value the segment walks skip as "no sample".
                // Slots that no stored sample reaches keep it.
                long values[] = new long[expectedSamplesCount];
                for (int ei=0; ei<values.length; ei++){
                    values[ei] = -10000;
                }
                for (int ei=0; ei<samples.size(); ei++) {
                    WorkoutSample sample = samples.get(ei);
                    // The final stored sample goes to the last slot whatever its x is, so the
                    // value at the end of the workout is kept even when its x falls short of the
                    // last grid point.
                    if (ei == samples.size()-1){
                        values[values.length-1] = sample.getY();
                    } else {
                        // A sample at x = k × dataInterval goes to slot k - 1, so at spacing 500,
                        // x = 1500 fills slot 2; one at 0 (the workout engine's first slot) goes to
                        // slot 0, as the engine's reload puts it. When several samples share a
                        // slot, the latest one wins.
                        values[Math.max(0, (int)(sample.getX() / dataInterval) - 1)] = sample.getY();
                    }
                }

                // Rebuilds samples at x = (slot + 1) × spacing. For 11 slots at 500 these are 500,
                // 1000, …, 5500.
                ArrayList<WorkoutSample> expandedSamples = new ArrayList<>();

                for (int ei=0; ei<values.length; ei++){
                    if (ei == values.length - 1) {
                        WorkoutSample smp = new WorkoutSample((ei + 1) * dataInterval, values[ei]);
                        if (samples.size() > 0) {
                            WorkoutSample oldLast = samples.get(samples.size() - 1);
                            // When the stored last sample lies inside the last slot's span, its
                            // real x and y replace the grid point. For example, x = 5300 is at
                            // least 10 × 500, so the last point becomes (5300, y) instead of
                            // (5500, y), and the walk ends at the real total.
                            if (oldLast.getX() >= (ei * dataInterval)) {
                                smp = new WorkoutSample(oldLast.getX(), oldLast.getY());
                            }
                        }
                        expandedSamples.add(smp);
                    } else {
                        expandedSamples.add(new WorkoutSample((ei + 1) * dataInterval, values[ei]));
                    }
                }

                samples.clear();
                samples = expandedSamples;
            }

            // Types 3, 5 and 11 are averaged over sample values. Every other type, and a missing
            // sample list, goes to the difference walk below.
            if (samples != null && (type == 3 || type == 5 || type == 11)) {
                long samplesot = 0;
                long additiveDiv = 0;
                long additive = 0;
                long additiveSamples = 0;
                long difference = 0;
                for (int j2=0; j2<samples.size(); j2++){
                    WorkoutSample sample = samples.get(j2);

                    // diff is the step from the last consumed sample, and additive is the running
                    // position along the workout. A segment closes when additive reaches goal ×
                    // (closed segments + 1).
                    long diff = sample.getX() - difference;

                    additive += diff;

                    long nextSamples = additiveSamples + 1;
                    long goalX = goal * nextSamples;
                    // When a sample jumps past the boundary, the segment is closed with what it
                    // already has, the step is undone, and the same sample is retried against the
                    // next boundary. The sample's value is not added to the closed segment.
                    // additiveSamples is advanced in the shared tail below, which is what lets the
                    // retry move on.
                    if (additive > goalX) {
                        WorkoutStatsLoader.Cell cell = formatValue(type, group, samplesot, additiveDiv);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);

                        //zurück auf das Letzte element
                        j2--;
                        additive -= diff;
                    } else if (additive == goalX){
                        if (sample.getY() != -10000) {
                            samplesot += sample.getY();
                            additiveDiv++;
                        }
                        difference = sample.getX();

                        WorkoutStatsLoader.Cell cell = formatValue(type, group, samplesot, additiveDiv);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);
                    } else {
                        // Samples before the boundary only accumulate. The continue skips the
                        // reset and the segment advance below.
                        if (sample.getY() != -10000) {
                            samplesot += sample.getY();
                            additiveDiv += 1;
                        }
                        difference = sample.getX();
                        continue;
                    }

                    // Shared by both closing branches: the sums are cleared and the next boundary
                    // becomes goal × (additiveSamples + 1).
                    samplesot = additiveDiv = 0;
                    additiveSamples = nextSamples;
                }
                // Position left past the last closed boundary, for example 2300 − 2000 = 300 in
                // the example above.
                long remaining = additive - (goal * additiveSamples);
                // A tail cell is added only when samples were gathered after the last boundary.
                // When none were but a remainder exists, a placeholder is added so this column
                // stays aligned with the remainder label.
                if (additiveDiv >= 1){
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();

                    // A single short segment shows the workout averages
                    if (goal > remaining && additiveSamples == 0){
                        // This happens when no boundary was ever closed: for example, a 700 m
                        // workout with a goal of 1000. The summary averages are used instead of
                        // the few grid samples. An average speed of -1 shows the placeholder, and
                        // other speeds are divided by 1000 before display.
                        if (type == 3){
                            if (summary.getAverageSpeed() != -1){
                                if (metric){
                                    cell.text = String.format("%.1f", summary.getAverageSpeed() / 1000F);
                                    cell.value = summary.getAverageSpeed() / 1000F;
                                } else {
                                    cell.text = String.format("%.1f", AppUtils2.kmToMilesFloat(summary.getAverageSpeed() / 1000F));
                                    cell.value = AppUtils2.kmToMilesFloat(summary.getAverageSpeed() / 1000F);
                                }
                            } else {
                                cell.text = "---";
                                cell.value = -1.0;
                            }
                        } else if (type != 5){
                            cell = formatValue(type, group, samplesot, additiveDiv);
                        } else {
                            // Type 5 takes the summary's average pace as it is, without the 3600
                            // cap that formatValue applies.
                            cell.text = this.settings.formatPace(summary.getAveragePace());
                            cell.value = summary.getAveragePace();
                        }
                    } else {
                        cell = formatValue(type, group, samplesot, additiveDiv);
                    }

                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                } else if (remaining > 0){
                    // A fresh Cell is the placeholder, so only "---" and -1.0 are added.
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();
                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                }
            } else {
                // Difference walk for the other types, such as elevation: each segment sums the
                // change between successive valid samples. For example, values 100, 104 and 110
                // give changes of 0, 4 and 6, so the segment total is 10.
                if (samples == null){
                    samples = new ArrayList<>();
                }
                // Seeded with the first valid value, so the first change is measured from that
                // sample itself and adds zero rather than its absolute value.
                long previousValue = 0;
                for (int ei = 0; ei < samples.size(); ei++) {
                    if (samples.get(ei).getY() != -10000) {
                        previousValue = samples.get(ei).getY();
                        break;
                    }
                }

                long samplesot = 0;
                long samplesDiv = 0;
                long additive = 0;
                long additiveSamples = 0;
                long previousTime = 0;

                for (int j2=0; j2<samples.size(); j2++){
                    WorkoutSample sample = samples.get(j2);

                    // The position tracking is the same as in the averaging walk. previousTime
                    // plays the role of difference there.
                    long diff = sample.getX() - previousTime;

                    additive += diff;

                    long nextSamples = additiveSamples + 1;
                    long goalX = goal * nextSamples;

                    // This branch clears its own sums. additiveSamples is advanced after the
                    // branch, so the retried sample is tested against the next boundary.
                    if (additive > goalX) {
                        WorkoutStatsLoader.Cell cell = formatValue(type, group, samplesot, samplesDiv);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);
                        //zurück auf das Letzte element
                        j2--;
                        additive -= diff;
                        samplesot = 0;
                        samplesDiv = 0;
                    } else if (additive == goalX){
                        if (sample.getY() != -10000) {
                            // Skipped samples (-10000) leave previousValue unchanged, so the next
                            // valid sample's change is measured across the gap.
                            samplesot += (sample.getY() - previousValue);
                            previousValue = sample.getY();
                            samplesDiv += 1;
                        }
                        previousTime = sample.getX();

                        WorkoutStatsLoader.Cell cell = formatValue(type, group, samplesot, samplesDiv);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);

                        samplesot = 0;
                        samplesDiv = 0;
                    } else {
                        if (sample.getY() != -10000) {
                            samplesot += (sample.getY() - previousValue);
                            previousValue = sample.getY();
                            samplesDiv += 1;
                        }
                        previousTime = sample.getX();
                        continue;
                    }

                    // Reached only from the two closing branches. The accumulate branch continues
                    // before getting here.
                    additiveSamples = nextSamples;
                }

                // When the only tail sample was skipped as -10000, samplesDiv is zero and the
                // remainder check below adds a placeholder instead.
                long remaining = additive - (goal * additiveSamples);
                if (samplesDiv >= 1) {
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();

                    // A single short segment shows the total elevation
                    if (goal > remaining && additiveSamples == 0){
                        // Net elevation for the whole workout, total rise minus total drop, shown
                        // the same way as formatValue shows type 6.
                        long totalElevation = summary.getRiseHeight() - summary.getDropHeight();
                        cell.text = String.format("%d %s", metric ? totalElevation : AppUtils2.metersToFeet(totalElevation), metric ? getContext().getString(R.string.attr_elevationm) : getContext().getString(R.string.attr_elevation));
                        cell.value = metric ? totalElevation : AppUtils2.metersToFeet(totalElevation);
                    } else {
                        cell = formatValue(type, group, samplesot, samplesDiv);
                    }

                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                } else if (remaining > 0){
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();
                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                }
            }

            // Columns are added even when empty, so column c still matches selection row c + 1
            // below.
            strColumnValues.add(arrJ);
            valueColumnValues.add(dblJ);
        }

        // Each row takes the j-th cell of every column, so a column that closed an extra segment
        // has its later cells left out.
        for (int j=0; j<labels.size(); j++){
            ArrayList<String> rowTexts = new ArrayList<>();
            ArrayList<Double> rowNumbers = new ArrayList<>();
            rowTexts.add(labels.get(j));
            rowNumbers.add(labelValues.get(j));
            // Exactly three value columns are read, so animation.selections needs at least four rows.
            // Shorter column lists are padded with "---" and -1.0. Cells past the last label are
            // dropped.
            for (int column=0; column<3; column++){
                if (j < strColumnValues.get(column).size()){
                    rowTexts.add(strColumnValues.get(column).get(j));
                    rowNumbers.add(valueColumnValues.get(column).get(j));
                } else {
                    rowTexts.add("---");
                    rowNumbers.add(-1.0);
                }
            }
            rows.add(new RowValues(rowTexts, rowNumbers));
        }

        // Each WorkoutRow gets this loader and one RowValues. Row order follows label order, from
        // the first segment to the remainder.
        List<WorkoutRow> result = new ArrayList<>(rows.size());
        for (int j=0; j<rows.size(); j++){
            result.add(new WorkoutRow(this, rows.get(j)));
        }
        return result;
    }

    /**
     * Same labels, resampling and walks as buildRowsBasic. Segment values go through
     * formatValueWithGoal with the grid spacing as its goal argument, so speed and pace come from
     * the span the samples cover rather than the mean of the sample values.
     */
    public List<WorkoutRow> buildRowsGoal(){
        Context context = getContext();
        WorkoutFormatter settings = new WorkoutFormatter(getContext());
        DataManager dm = new DataManager(context);

        WorkoutSummary2 summary = dm.getCachedDayEntry(workoutId);

        WorkoutChartSettings animation = WorkoutChartSettings.load(context);

        int group = animation.selections[0][0];
        long goalSetting = animation.selections[0][1];
        long goal;

        // Same goal conversion as in buildRowsBasic: thousandths of a mile to kilometers for
        // imperial distance, and minutes to seconds for duration.
        if (group == 1){
            if (!settings.isMetric()){
                goal = (long)(AppUtils2.milesToKm(goalSetting / 1000F) * 1000.0);
            } else {
                goal = goalSetting;
            }
        } else {
            goal = goalSetting * 60;
        }

        List<RowValues> rows = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Double> labelValues = new ArrayList<>();

        // Label building is the same as in buildRowsBasic, so a total of 5300 with a goal of 1000
        // again gives labels 1.0 to 5.0 and 5.300.
        if (group == 1){
            long totalDistance = (long)summary.getDistance();

            long count = totalDistance / goal;
            long remainingDistance = totalDistance - (count * goal);

            float labelDistance = 0;
            for (int j=0; j<count; j++){
                labelDistance = (settings.isMetric() ? ((j + 1) * goal) : ((j + 1) * goalSetting)) / 1000f;
                labels.add(String.format("%.1f %s", labelDistance, settings.isMetric() ? getContext().getString(R.string.attr_distancel) : getContext().getString(R.string.attr_distance)));
                labelValues.add((double) labelDistance);
            }

            if (remainingDistance > 0){
                String pattern = "%.3f %s";
                double dist = labelDistance + (settings.isMetric() ? ((double)remainingDistance / 1000.0) : AppUtils2.kmToMiles((double)remainingDistance / 1000.0));
                labels.add(String.format(pattern, dist, settings.isMetric() ? getContext().getString(R.string.attr_distancel) : getContext().getString(R.string.attr_distance)));
                labelValues.add(dist);
            }
        } else {
            long totalTime = summary.getDuration();
            long count = totalTime / goal;
            long remainignTime = totalTime - (count * goal);

            Logger.debug(TAG, "Total Time -> "+totalTime+" Count -> "+count+" remain -> "+remainignTime);

            for (int j=0; j<count; j++){
                labels.add(String.format("%s", formatDuration((int)((j + 1) * goalSetting * 60))));
                labelValues.add((double)((j + 1) * goalSetting * 60));
            }
            if (remainignTime > 0){
                labels.add(String.format("%s", formatDuration((int)totalTime)));
                labelValues.add((double)totalTime);
            }
        }

        //Get Values for records based on mode and type
        ArrayList<ArrayList<String>> strColumnValues = new ArrayList<>();
        ArrayList<ArrayList<Double>> valueColumnValues = new ArrayList<>();

        // Column c of the result comes from row c + 1 of the selections, as in buildRowsBasic.
        for (int j=1; j<animation.selections.length; j++){
            ArrayList<String> arrJ = new ArrayList<>();
            ArrayList<Double> dblJ = new ArrayList<>();

            int type = animation.selections[j][0];
            int columnId = columnIdForMode(group, type);

            // Here the record is read before the samples. The spacing it yields is used both for
            // the grid and as the last argument of formatValueWithGoal.
            HistorySettings record = dm.getRecordById(workoutId);

            long dataInterval = -1;
            if (record != null){
                dataInterval = group == 1 ? record.getDistanceInterval() : record.getTimeInterval();
            }

            ArrayList<WorkoutSample> samples = dm.getHistoryByType(workoutId, columnId);

            Logger.debug(TAG, "Try Expand Array...");

            // Same grid building as in buildRowsBasic: ceil(total / spacing) slots, each starting
            // at -10000.
            if (samples != null){
                //Maybe resize the sample values to help process array easier
                int expectedSamplesCount;
                if (group == 1){
                    expectedSamplesCount = (int)((long)summary.getDistance() / dataInterval);
                    if (summary.getDistance() % dataInterval != 0){
                        expectedSamplesCount += 1;
                    }
                } else {
                    expectedSamplesCount = (int)(summary.getDuration() / dataInterval);
                    if (summary.getDuration() % dataInterval != 0){
                        expectedSamplesCount += 1;
                    }
                }

                if (expectedSamplesCount <= 0){
                    expectedSamplesCount = 1;
                }

                long values[] = new long[expectedSamplesCount];
                for (int ei=0; ei<values.length; ei++){
                    values[ei] = -10000;
                }
                for (int ei=0; ei<samples.size(); ei++) {
                    WorkoutSample sample = samples.get(ei);
                    // Same slot rule as in buildRowsBasic: the last stored sample goes to the last
                    // slot, and every other sample goes to slot x / spacing − 1, floored at 0.
                    if (ei == samples.size()-1){
                        values[values.length-1] = sample.getY();
                    } else {
                        values[Math.max(0, (int)(sample.getX() / dataInterval) - 1)] = sample.getY();
                    }
                }

                ArrayList<WorkoutSample> expandedSamples = new ArrayList<>();

                for (int ei=0; ei<values.length; ei++){
                    if (ei == values.length - 1) {
                        WorkoutSample smp = new WorkoutSample((ei + 1) * dataInterval, values[ei]);
                        if (samples.size() > 0) {
                            WorkoutSample oldLast = samples.get(samples.size() - 1);
                            if (oldLast.getX() >= (ei * dataInterval)) {
                                smp = new WorkoutSample(oldLast.getX(), oldLast.getY());
                            }
                        }
                        expandedSamples.add(smp);
                    } else {
                        expandedSamples.add(new WorkoutSample((ei + 1) * dataInterval, values[ei]));
                    }
                }

                samples.clear();
                samples = expandedSamples;
            }

            // Same segment walk as the averaging branch in buildRowsBasic, except that missing
            // speed and pace samples still raise the count.
            if (samples != null && (type == 3 || type == 5 || type == 11)) {
                long samplesot = 0;
                long additiveDiv = 0;
                long additive = 0;
                long additiveSamples = 0;
                long difference = 0;
                for (int j2=0; j2<samples.size(); j2++){
                    WorkoutSample sample = samples.get(j2);

                    long diff = sample.getX() - difference;

                    additive += diff;

                    long nextSamples = additiveSamples + 1;
                    long goalX = goal * nextSamples;
                    if (additive > goalX) {
                        // A closing segment passes its count and the spacing, so
                        // formatValueWithGoal can turn count × spacing into the covered span. For
                        // example, 4 samples at 250 cover 1000.
                        WorkoutStatsLoader.Cell cell = formatValueWithGoal(type, group, samplesot, additiveDiv, dataInterval);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);

                        //zurück auf das Letzte element
                        j2--;
                        additive -= diff;
                    } else if (additive == goalX){
                        if (sample.getY() != -10000) {
                            samplesot += sample.getY();
                            additiveDiv++;
                        }
                        difference = sample.getX();

                        // Closed exactly on the boundary, with this sample's value included in the
                        // sum and the count.
                        WorkoutStatsLoader.Cell cell = formatValueWithGoal(type, group, samplesot, additiveDiv, dataInterval);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);
                    } else {
                        if (sample.getY() != -10000) {
                            samplesot += sample.getY();
                            additiveDiv += 1;
                        } else if (type == 3 || type == 5) {
                            // Missing speed and pace samples still count as covered intervals
                            additiveDiv += 1;
                        }
                        difference = sample.getX();
                        continue;
                    }

                    // Cleared after each closed segment. The next segment's boundary is goal ×
                    // (additiveSamples + 1).
                    samplesot = additiveDiv = 0;
                    additiveSamples = nextSamples;
                }
                long remaining = additive - (goal * additiveSamples);
                if (additiveDiv >= 1){
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();

                    // A single short segment shows the workout averages
                    if (goal > remaining && additiveSamples == 0){
                        // Same whole-workout fallback as in buildRowsBasic: an average speed of -1
                        // shows the placeholder, and other speeds are divided by 1000 before
                        // display.
                        if (type == 3){
                            if (summary.getAverageSpeed() == -1){
                                cell.text = "---";
                                cell.value = -1.0;
                            } else {
                                if (metric){
                                    cell.text = String.format("%.1f", summary.getAverageSpeed() / 1000F);
                                    cell.value = summary.getAverageSpeed() / 1000F;
                                } else {
                                    cell.text = String.format("%.1f", AppUtils2.kmToMilesFloat(summary.getAverageSpeed() / 1000F));
                                    cell.value = AppUtils2.kmToMilesFloat(summary.getAverageSpeed() / 1000F);
                                }
                            }
                        } else if (type != 5){
                            cell = formatValueWithGoal(type, group, samplesot, additiveDiv, dataInterval);
                        } else {
                            // Pace comes straight from the summary here, without the 3600 cap.
                            cell.text = this.settings.formatPace(summary.getAveragePace());
                            cell.value = summary.getAveragePace();
                        }
                    } else {
                        cell = formatValueWithGoal(type, group, samplesot, additiveDiv, dataInterval);
                    }

                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                } else if (remaining > 0){
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();
                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                }
            } else {
                // The difference walk matches buildRowsBasic. Only the cell helper differs, and
                // for type 6 it shows the summed change as is.
                if (samples == null){
                    samples = new ArrayList<>();
                }
                long previousValue = 0;
                for (int ei = 0; ei < samples.size(); ei++) {
                    if (samples.get(ei).getY() != -10000) {
                        previousValue = samples.get(ei).getY();
                        break;
                    }
                }

                long samplesot = 0;
                long samplesDiv = 0;
                long additive = 0;
                long additiveSamples = 0;
                long previousTime = 0;

                for (int j2=0; j2<samples.size(); j2++){
                    WorkoutSample sample = samples.get(j2);

                    long diff = sample.getX() - previousTime;

                    additive += diff;

                    long nextSamples = additiveSamples + 1;
                    long goalX = goal * nextSamples;

                    if (additive > goalX) {
                        // For elevation the spacing passed here does not change the result: type 6
                        // shows the summed change unconverted except for feet.
                        WorkoutStatsLoader.Cell cell = formatValueWithGoal(type, group, samplesot, samplesDiv, dataInterval);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);
                        //zurück auf das Letzte element
                        j2--;
                        additive -= diff;
                        samplesot = 0;
                        samplesDiv = 0;
                    } else if (additive == goalX){
                        if (sample.getY() != -10000) {
                            samplesot += (sample.getY() - previousValue);
                            previousValue = sample.getY();
                            samplesDiv += 1;
                        }
                        previousTime = sample.getX();

                        WorkoutStatsLoader.Cell cell = formatValueWithGoal(type, group, samplesot, samplesDiv, dataInterval);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);

                        samplesot = 0;
                        samplesDiv = 0;
                    } else {
                        if (sample.getY() != -10000) {
                            samplesot += (sample.getY() - previousValue);
                            previousValue = sample.getY();
                            samplesDiv += 1;
                        }
                        previousTime = sample.getX();
                        continue;
                    }

                    additiveSamples = nextSamples;
                }

                // Position past the last closed boundary, used to decide whether a tail cell or a
                // placeholder is needed.
                long remaining = additive - (goal * additiveSamples);
                if (samplesDiv >= 1) {
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();

                    // A single short segment shows the total elevation
                    if (goal > remaining && additiveSamples == 0){
                        // Same net rise-minus-drop total as in buildRowsBasic for workouts shorter
                        // than one segment.
                        long totalElevation = summary.getRiseHeight() - summary.getDropHeight();
                        cell.text = String.format("%d %s", metric ? totalElevation : AppUtils2.metersToFeet(totalElevation), metric ? getContext().getString(R.string.attr_elevationm) : getContext().getString(R.string.attr_elevation));
                        cell.value = metric ? totalElevation : AppUtils2.metersToFeet(totalElevation);
                    } else {
                        cell = formatValueWithGoal(type, group, samplesot, samplesDiv, dataInterval);
                    }

                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                } else if (remaining > 0){
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();
                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                }
            }

            // Empty columns are still added so the column index keeps matching the selection row.
            strColumnValues.add(arrJ);
            valueColumnValues.add(dblJ);
        }

        // Rows are zipped as in buildRowsBasic: the label, then cell j of each of the first three
        // columns or the placeholder.
        for (int j=0; j<labels.size(); j++){
            ArrayList<String> rowTexts = new ArrayList<>();
            ArrayList<Double> rowNumbers = new ArrayList<>();
            rowTexts.add(labels.get(j));
            rowNumbers.add(labelValues.get(j));
            for (int column=0; column<3; column++){
                if (j < strColumnValues.get(column).size()){
                    rowTexts.add(strColumnValues.get(column).get(j));
                    rowNumbers.add(valueColumnValues.get(column).get(j));
                } else {
                    rowTexts.add("---");
                    rowNumbers.add(-1.0);
                }
            }
            rows.add(new RowValues(rowTexts, rowNumbers));
        }

        // One WorkoutRow per label, in label order.
        List<WorkoutRow> result = new ArrayList<>(rows.size());
        for (int j=0; j<rows.size(); j++){
            result.add(new WorkoutRow(this, rows.get(j)));
        }
        return result;
    }

    /**
     * Same labels and resampling as the other builders. Values go through formatAverage, and the
     * walks are chosen by type: a difference walk for other types and for a missing sample list, a
     * value average for type 11, and a distance-over-time walk for types 3 and 5.
     */
    public List<WorkoutRow> buildRowsAverage() {
        Context context = getContext();
        WorkoutFormatter settings = new WorkoutFormatter(getContext());
        DataManager dm = new DataManager(context);

        WorkoutSummary2 summary = dm.getCachedDayEntry(workoutId);

        WorkoutChartSettings animation = WorkoutChartSettings.load(context);

        // Row 0 of the selections gives the group and the goal setting here too, converted below
        // as in the other builders.
        int group = animation.selections[0][0];
        long goalSetting = animation.selections[0][1];
        long goal;

        if (group == 1){
            if (!settings.isMetric()){
                goal = (long)(AppUtils2.milesToKm(goalSetting / 1000F) * 1000.0);
            } else {
                goal = goalSetting;
            }
        } else {
            goal = goalSetting * 60;
        }

        List<RowValues> rows = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Double> labelValues = new ArrayList<>();

        if (group == 1){
            long totalDistance = (long)summary.getDistance();

            long count = totalDistance / goal;
            long remainingDistance = totalDistance - (count * goal);

            float labelDistance = 0;
            for (int j=0; j<count; j++){
                labelDistance = (settings.isMetric() ? ((j + 1) * goal) : ((j + 1) * goalSetting)) / 1000f;
                labels.add(String.format("%.1f %s", labelDistance, settings.isMetric() ? getContext().getString(R.string.attr_distancel) : getContext().getString(R.string.attr_distance)));
                labelValues.add((double) labelDistance);
            }

            if (remainingDistance > 0){
                String pattern = "%.3f %s";
                double dist = labelDistance + (settings.isMetric() ? ((double)remainingDistance / 1000.0) : AppUtils2.kmToMiles((double)remainingDistance / 1000.0));
                labels.add(String.format(pattern, dist, settings.isMetric() ? getContext().getString(R.string.attr_distancel) : getContext().getString(R.string.attr_distance)));
                labelValues.add(dist);
            }
        } else {
            long totalTime = summary.getDuration();
            long count = totalTime / goal;
            long remainignTime = totalTime - (count * goal);

            Logger.debug(TAG, "Total Time -> "+totalTime+" Count -> "+count+" remain -> "+remainignTime);

            for (int j=0; j<count; j++){
                labels.add(String.format("%s", formatDuration((int)((j + 1) * goalSetting * 60))));
                labelValues.add((double)((j + 1) * goalSetting * 60));
            }
            if (remainignTime > 0){
                labels.add(String.format("%s", formatDuration((int)totalTime)));
                labelValues.add((double)totalTime);
            }
        }

        //Get Values for records based on mode and type
        ArrayList<ArrayList<String>> strColumnValues = new ArrayList<>();
        ArrayList<ArrayList<Double>> valueColumnValues = new ArrayList<>();

        // Column c of the result again comes from selection row c + 1.
        for (int j=1; j<animation.selections.length; j++){
            ArrayList<String> arrJ = new ArrayList<>();
            ArrayList<Double> dblJ = new ArrayList<>();

            int type = animation.selections[j][0];
            int columnId = columnIdForMode(group, type);

            // The record supplies the grid spacing. It is read once per column, before the
            // samples.
            HistorySettings record = dm.getRecordById(workoutId);

            long dataInterval = -1;
            if (record != null){
                dataInterval = group == 1 ? record.getDistanceInterval() : record.getTimeInterval();
            }

            ArrayList<WorkoutSample> samples = dm.getHistoryByType(workoutId, columnId);

            Logger.debug(TAG, "Try Expand Array...");

            // Same grid building as in the other builders, apart from the early stop in the fill
            // loop.
            if (samples != null){
                //Maybe resize the sample values to help process array easier
                int expectedSamplesCount;
                if (group == 1){
                    expectedSamplesCount = (int)((long)summary.getDistance() / dataInterval);
                    if (summary.getDistance() % dataInterval != 0){
                        expectedSamplesCount += 1;
                    }
                } else {
                    expectedSamplesCount = (int)(summary.getDuration() / dataInterval);
                    if (summary.getDuration() % dataInterval != 0){
                        expectedSamplesCount += 1;
                    }
                }

                if (expectedSamplesCount <= 0){
                    expectedSamplesCount = 1;
                }

                long values[] = new long[expectedSamplesCount];
                for (int ei=0; ei<values.length; ei++){
                    values[ei] = -10000;
                }
                // The fill loop is the same as in the other builders except for the early stop, so
                // any samples after an out-of-grid one keep their -10000 slots.
                for (int ei=0; ei<samples.size(); ei++) {
                    WorkoutSample sample = samples.get(ei);
                    if (ei == samples.size()-1){
                        values[values.length-1] = sample.getY();
                    } else {
                        // A sample whose slot would lie past the grid stops the fill. Later
                        // samples, including the last one, are then not placed.
                        // one at 0 (the workout engine's first slot) goes to slot 0
                        int index = Math.max(0, (int)(sample.getX() / dataInterval) - 1);
                        if (index >= values.length){
                            break;
                        }
                        values[index] = sample.getY();
                    }
                }

                ArrayList<WorkoutSample> expandedSamples = new ArrayList<>();

                // Same grid points as in the other builders, with the real last sample used when
                // it lies inside the last slot.
                for (int ei=0; ei<values.length; ei++){
                    if (ei == values.length - 1) {
                        WorkoutSample smp = new WorkoutSample((ei + 1) * dataInterval, values[ei]);
                        if (samples.size() > 0) {
                            WorkoutSample oldLast = samples.get(samples.size() - 1);
                            if (oldLast.getX() >= (ei * dataInterval)) {
                                smp = new WorkoutSample(oldLast.getX(), oldLast.getY());
                            }
                        }
                        expandedSamples.add(smp);
                    } else {
                        expandedSamples.add(new WorkoutSample((ei + 1) * dataInterval, values[ei]));
                    }
                }

                samples.clear();
                samples = expandedSamples;
            }

            // Difference walk for types other than 3, 5 and 11, and for a missing sample list.
            // formatAverage gets 0.0 for both sums because it only reads measureValue and the
            // count for these types.
            if (samples == null || (type != 3 && type != 5 && type != 11)) {
                if (samples == null){
                    samples = new ArrayList<>();
                }
                // Seeded with the first valid value so the first change is zero, as in
                // buildRowsBasic.
                long previousValue = 0;
                for (int ei = 0; ei < samples.size(); ei++) {
                    if (samples.get(ei).getY() != -10000) {
                        previousValue = samples.get(ei).getY();
                        break;
                    }
                }

                long samplesot = 0;
                long samplesDiv = 0;
                long additive = 0;
                long additiveSamples = 0;
                long previousTime = 0;

                for (int j2=0; j2<samples.size(); j2++){
                    WorkoutSample sample = samples.get(j2);

                    // Position tracking is the same as in the other walks: a segment closes when
                    // the running position reaches goal × (closed segments + 1).
                    long diff = sample.getX() - previousTime;

                    additive += diff;

                    long nextSamples = additiveSamples + 1;
                    long goalX = goal * nextSamples;

                    if (additive > goalX) {
                        // Closes the segment without this sample, resets the sums, and retries the
                        // sample against the next boundary.
                        WorkoutStatsLoader.Cell cell = formatAverage(type, group, 0.0, 0.0, samplesot, samplesDiv, dataInterval);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);
                        //zurück auf das Letzte element
                        j2--;
                        additive -= diff;
                        samplesot = 0;
                        samplesDiv = 0;
                    } else if (additive == goalX){
                        if (sample.getY() != -10000) {
                            samplesot += (sample.getY() - previousValue);
                            previousValue = sample.getY();
                            samplesDiv += 1;
                        }
                        previousTime = sample.getX();

                        WorkoutStatsLoader.Cell cell = formatAverage(type, group, 0.0, 0.0, samplesot, samplesDiv, dataInterval);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);

                        samplesot = 0;
                        samplesDiv = 0;
                    } else {
                        if (sample.getY() != -10000) {
                            samplesot += (sample.getY() - previousValue);
                            previousValue = sample.getY();
                            samplesDiv += 1;
                        }
                        previousTime = sample.getX();
                        continue;
                    }

                    additiveSamples = nextSamples;
                }

                long remaining = additive - (goal * additiveSamples);
                // Same tail rule as the other builders, written the other way round: with nothing
                // gathered, a placeholder is added only if a remainder exists.
                if (samplesDiv < 1) {
                    if (remaining > 0){
                        WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);
                    }
                } else {
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();

                    // A single short segment shows the total elevation
                    if (goal > remaining && additiveSamples == 0){
                        // For a workout shorter than one segment, the net rise minus drop replaces
                        // the per-segment sum.
                        long totalElevation = summary.getRiseHeight() - summary.getDropHeight();
                        cell.text = String.format("%d %s", metric ? totalElevation : AppUtils2.metersToFeet(totalElevation), metric ? getContext().getString(R.string.attr_elevationm) : getContext().getString(R.string.attr_elevation));
                        cell.value = metric ? totalElevation : AppUtils2.metersToFeet(totalElevation);
                    } else {
                        cell = formatAverage(type, group, 0.0, 0.0, samplesot, samplesDiv, dataInterval);
                    }

                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                }
            } else if (type != 3 && type != 5) {
                // Reached only for type 11, because a missing list and every type other than 3, 5
                // and 11 were taken by the branch above, and types 3 and 5 go to the next one.
                // Values are summed and formatAverage divides by the count.
                long samplesot = 0;
                long additiveDiv = 0;
                long additive = 0;
                long additiveSamples = 0;
                long difference = 0;
                for (int j2=0; j2<samples.size(); j2++){
                    WorkoutSample sample = samples.get(j2);

                    long diff = sample.getX() - difference;

                    additive += diff;

                    long nextSamples = additiveSamples + 1;
                    long goalX = goal * nextSamples;
                    if (additive > goalX) {
                        // formatAverage reads the sum as measureValue, so 351 over 2 shows "176"
                        // with value 175.5.
                        WorkoutStatsLoader.Cell cell = formatAverage(type, group, 0.0, 0.0, samplesot, additiveDiv, dataInterval);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);

                        //zurück auf das Letzte element
                        j2--;
                        additive -= diff;
                        samplesot = additiveDiv = 0;
                    } else if (additive == goalX){
                        if (sample.getY() != -10000) {
                            samplesot += sample.getY();
                            additiveDiv++;
                        }
                        difference = sample.getX();

                        WorkoutStatsLoader.Cell cell = formatAverage(type, group, 0.0, 0.0, samplesot, additiveDiv, dataInterval);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);

                        samplesot = additiveDiv = 0;
                    } else {
                        if (sample.getY() != -10000) {
                            samplesot += sample.getY();
                            additiveDiv += 1;
                        }
                        difference = sample.getX();
                        continue;
                    }

                    additiveSamples = nextSamples;
                }
                long remaining = additive - (goal * additiveSamples);
                if (additiveDiv >= 1){
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();

                    // A single short segment shows the workout averages
                    if (goal > remaining && additiveSamples == 0){
                        // The speed and pace arms cannot be reached in this branch, which only
                        // handles type 11. Cadence falls back to the summary average, and -1 shows
                        // the placeholder.
                        double summaryValue;
                        if (type == 3){
                            if (summary.getAverageSpeed() != -1){
                                float speed;
                                if (metric){
                                    cell.text = String.format("%.1f", summary.getAverageSpeed() / 1000F);
                                    speed = summary.getAverageSpeed() / 1000F;
                                } else {
                                    cell.text = String.format("%.1f", AppUtils2.kmToMilesFloat(summary.getAverageSpeed() / 1000F));
                                    speed = AppUtils2.kmToMilesFloat(summary.getAverageSpeed() / 1000F);
                                }
                                summaryValue = speed;
                            } else {
                                cell.text = "---";
                                summaryValue = -1.0;
                            }
                        } else if (type == 5){
                            cell.text = this.settings.formatPace(summary.getAveragePace());
                            summaryValue = summary.getAveragePace();
                        } else if (summary.getAvgCadence() != -1){
                            // The summary cadence is shown as an integer without rounding.
                            cell.text = String.format("%d", summary.getAvgCadence());
                            summaryValue = summary.getAvgCadence();
                        } else {
                            cell.text = "---";
                            summaryValue = -1.0;
                        }
                        cell.value = summaryValue;
                    } else {
                        cell = formatAverage(type, group, 0.0, 0.0, samplesot, additiveDiv, dataInterval);
                    }

                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                } else if (remaining > 0){
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();
                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                }
            } else {
                // Distance-over-time walk for types 3 and 5. Each segment sums the distance and
                // the time it covers, and formatAverage turns those sums into speed or pace.
                long additive = 0;
                long samplesot = 0;
                long samplesDiv = 0;
                long additiveSamples = 0;
                long previousTime = 0;
                // Reset whenever a segment closes, so each cell uses only its own segment's sums.
                double distanceSum = 0.0;
                double timeSum = 0.0;
                for (int j2=0; j2<samples.size(); j2++){
                    WorkoutSample sample = samples.get(j2);

                    // Steps are measured from the last consumed sample, as in the other walks.
                    long diff = sample.getX() - previousTime;

                    additive += diff;

                    long nextSamples = additiveSamples + 1;
                    long goalX = goal * nextSamples;

                    // Distance and time covered inside the current segment
                    if (additive <= goalX){
                        // With distance steps, the time for a step is the step divided by value /
                        // 3600. For example, a step of 500 at a value of 10000 takes 500 / 2.777…
                        // = 180. A value of zero is skipped, since there would be no rate to
                        // divide by.
                        if (group == 1){
                            if (sample.getY() != 0 && sample.getY() != -10000){
                                double step = diff;
                                distanceSum += step;
                                // Continuing the example, a segment of 500 over 180 becomes a
                                // speed of 10.0 in formatAverage.
                                timeSum += step / (sample.getY() / 3600.0);
                            }
                        } else if (sample.getY() != -10000){
                            // With time steps, the distance is value / 3600 × step. For example,
                            // 60 at a value of 10000 adds 166.67.
                            double step = diff;
                            timeSum += step;
                            distanceSum += sample.getY() / 3600.0 * step;
                        }
                    }

                    // The overshooting sample's step was not added to the sums above. This branch
                    // advances the segment count itself, and there is no shared tail in this walk.
                    if (additive > goalX) {
                        WorkoutStatsLoader.Cell cell = formatAverage(type, group, distanceSum, timeSum, samplesot, samplesDiv, dataInterval);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);
                        // The step is undone so the retried sample is measured again from
                        // previousTime against the next boundary.
                        additive -= diff;
                        samplesot = 0;
                        samplesDiv = 0;
                        distanceSum = 0.0;
                        timeSum = 0.0;
                        additiveSamples = nextSamples;
                        //zurück auf das Letzte element
                        j2--;
                    } else if (additive == goalX){
                        // samplesot and samplesDiv are kept only so the count check and the tail
                        // decision below work. formatAverage uses the distance and time sums for
                        // these types.
                        if (sample.getY() != -10000) {
                            samplesot += sample.getY();
                            samplesDiv += 1;
                        }
                        previousTime = sample.getX();

                        WorkoutStatsLoader.Cell cell = formatAverage(type, group, distanceSum, timeSum, samplesot, samplesDiv, dataInterval);
                        arrJ.add(cell.text);
                        dblJ.add(cell.value);

                        samplesot = 0;
                        samplesDiv = 0;
                        distanceSum = 0.0;
                        timeSum = 0.0;
                        additiveSamples = nextSamples;
                    } else {
                        if (sample.getY() != -10000) {
                            samplesot += sample.getY();
                            samplesDiv += 1;
                        }
                        previousTime = sample.getX();
                    }
                }

                // Position past the last closed boundary. A positive value with no gathered
                // samples yields a placeholder.
                long remaining = additive - (goal * additiveSamples);
                // The tail cell uses the distance and time gathered after the last boundary.
                if (samplesDiv >= 1){
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();

                    // A single short segment shows the workout averages
                    if (goal > remaining && additiveSamples == 0){
                        // For a workout shorter than one segment, speed comes from the summary
                        // average divided by 1000, or the placeholder when it is -1.
                        if (type == 3){
                            double speedValue;
                            if (summary.getAverageSpeed() != -1){
                                float speed;
                                if (metric){
                                    cell.text = String.format("%.1f", summary.getAverageSpeed() / 1000F);
                                    speed = summary.getAverageSpeed() / 1000F;
                                } else {
                                    cell.text = String.format("%.1f", AppUtils2.kmToMilesFloat(summary.getAverageSpeed() / 1000F));
                                    speed = AppUtils2.kmToMilesFloat(summary.getAverageSpeed() / 1000F);
                                }
                                speedValue = speed;
                            } else {
                                cell.text = "---";
                                speedValue = -1.0;
                            }
                            cell.value = speedValue;
                        } else {
                            // Pace is derived from the summary average speed rather than the
                            // stored average pace, with the same 3600 cap as formatAverage.
                            String pace = "---";
                            if (type == 5){
                                double paceValue;
                                if (summary.getAverageSpeed() != -1){
                                    // For example, an average speed of 10000 gives 10 after
                                    // dividing by 1000, and 1000 / (10 × 1000 / 3600) = 360.
                                    paceValue = 1000.0 / (summary.getAverageSpeed() / 1000.0F * 1000.0 / 3600.0);
                                    if (paceValue >= 3600){
                                        cell.text = "---";
                                        paceValue = -1.0;
                                    } else {
                                        pace = this.settings.formatPace((long) paceValue);
                                        cell.text = pace;
                                    }
                                } else {
                                    paceValue = -1.0;
                                    cell.text = pace;
                                }
                                cell.value = paceValue;
                            } else {
                                // Only types 3 and 5 reach this walk, so this call runs only for a
                                // type that matches neither.
                                cell = formatAverage(type, group, distanceSum, timeSum, samplesot, samplesDiv, dataInterval);
                            }
                        }
                    } else {
                        // For a tail after at least one closed segment, the segment's own distance
                        // and time sums are used.
                        cell = formatAverage(type, group, distanceSum, timeSum, samplesot, samplesDiv, dataInterval);
                    }

                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                } else if (remaining > 0){
                    WorkoutStatsLoader.Cell cell = new WorkoutStatsLoader.Cell();
                    arrJ.add(cell.text);
                    dblJ.add(cell.value);
                }
            }

            strColumnValues.add(arrJ);
            valueColumnValues.add(dblJ);
        }

        for (int j=0; j<labels.size(); j++){
            ArrayList<String> rowTexts = new ArrayList<>();
            ArrayList<Double> rowNumbers = new ArrayList<>();
            rowTexts.add(labels.get(j));
            rowNumbers.add(labelValues.get(j));
            for (int column=0; column<3; column++){
                if (j < strColumnValues.get(column).size()){
                    rowTexts.add(strColumnValues.get(column).get(j));
                    rowNumbers.add(valueColumnValues.get(column).get(j));
                } else {
                    rowTexts.add("---");
                    rowNumbers.add(-1.0);
                }
            }
            rows.add(new RowValues(rowTexts, rowNumbers));
        }

        List<WorkoutRow> result = new ArrayList<>(rows.size());
        for (int j=0; j<rows.size(); j++){
            result.add(new WorkoutRow(this, rows.get(j)));
        }
        return result;
    }

    /**
     * A canceled result is never delivered, so it is released here. Otherwise releaseResult would
     * never see it.
     */
    @Override
    public void onCanceled(List<WorkoutRow> data) {
        super.onCanceled(data);
        releaseResult(data);
    }

    /**
     * Hook called with each list that is dropped: the old cached list, a list arriving after a
     * reset, a canceled result, and the cache on reset. Empty here, so releasing has no effect
     * unless a subclass overrides it.
     */
    protected void releaseResult(@NonNull List<WorkoutRow> data){
        //Optional
    }

    /**
     * Stopping first cancels any running load, so no result arrives after the cache is cleared.
     * Clearing results makes the next start load again.
     */
    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (results != null){
            releaseResult(results);
            results = null;
        }
    }

    /**
     * The cached list is shown at once. A content change, or having nothing cached, then starts a
     * fresh load. takeContentChanged also clears the pending flag, so one change causes one
     * reload.
     */
    @Override
    protected void onStartLoading() {
        if (results != null){
            deliverResult(results);
        }
        if (takeContentChanged() || results == null){
            forceLoad();
        }
    }

    /**
     * Stopping cancels any load in progress. The cached results are kept for the next start.
     */
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
