/*
 * Summary card for one inspect page, showing a title, a main value and secondary rows for steps,
 * distance, calories, sleep, weight or heart rate. onCreateView reads the page type from the host
 * controller and picks the layout, and onResume calls bindAttr, which fills the views from the
 * shared attribute for the day grouping. The heart-rate page delegates to bindSummary, which also
 * averages values over all points in the attribute. Tapping the weight row opens a weight dialog
 * whose result is saved and optionally sent to Google Fit, and tapping the resting heart rate row
 * shows a description dialog. The static InspectAttr.sleepChart flag is set while one of these
 * dialogs is open and cleared by every dialog callback.
 */
package com.branotix.fenvazo.ui.inspect;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.settings.DrawCircleView;

import ui.dialog.WeightDialogFragment;
import app.fitness.AppSettings;
import googlefit.GoogleFitManager;
import app.heartrate.MessageDialog;
import util.NetworkUtils;
import app.training.DataManager;
import app.training.DayRecord;
import app.util.AppUtils;
import app.util.AppUtils2;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Listens for row clicks, message dialog results and weight dialog results, all routed to the same
 * fragment.
 */
public class InspectSummaryFragment extends InspectBaseFragment
        implements View.OnClickListener, MessageDialog.MessageDialogListener, WeightDialogFragment.WeightCallback {
    private static final String TAG = InspectSummaryFragment.class.getName();

    private TextView labelView1;
    private TextView labelView2;
    private TextView valueView;
    private TextView unitView;
    private ImageView summaryIcon;
    private ImageView statIcon;
    private TextView summaryView1;
    private TextView summaryView2;
    private ImageView pageIcon;
    private TextView titleView;
    private ImageView chartIcon;
    private ViewGroup leftColumn;
    private ViewGroup rightColumn;
    private TextView subValueView1;
    private TextView subValueView2;
    private ImageView infoIcon;
    private View divider1, divider2, divider3;
    private TextView summaryView3;
    /**
     * Page type copied from the host in onCreateView; it decides the layout and which bindAttr
     * branch runs.
     */
    InspectAttr.PageType page;
    private ViewGroup statRow;
    private ViewGroup weightRow;
    private ViewGroup rhrRow;
    private ImageView rhrIcon;
    /**
     * Attribute used by bindSummary and the RHR row click; set only on the heart-rate page, or
     * replaced by a freshly loaded record in debug mode.
     */
    private InspectAttr currentAttr;
    /**
     * Refreshed from preferences on each bindSummary call and read later by onClick to decide
     * whether to reload the record.
     */
    private boolean debugMode;


    public InspectSummaryFragment() {
    }

    public static InspectSummaryFragment newInstance() {
        InspectSummaryFragment fragment = new InspectSummaryFragment();
        return fragment;
    }


    // Shrinks the text size until the text fits the container width.
    private void fitTextToWidth(ViewGroup container, TextView view) {
        int boxWidth = container.getWidth();
        // Before the first layout the width is 0, so nothing is fitted; the one-shot layout
        // listeners set in onCreateView call this again once widths are known.
        if (boxWidth == 0) return;

        String text = view.getText().toString();
        Paint paint = view.getPaint();
        int width = 0;

        width = (int) paint.measureText(text);
        boolean redraw = false;
        float textSize = paint.getTextSize();
        // The first pass re-measures at the current size, then each pass measures at one pixel
        // smaller, so a 20px text that fits at 17px ends with the paint at 17px.
        while (width > boxWidth) {
            paint.setTextSize(textSize);
            width = (int) paint.measureText(text);
            textSize -= 1.0f;
            redraw = true;
        }

        // Setting the same text again makes the view lay out with the paint size just changed.
        if (redraw) view.setText(text);
    }

    // Fit label2 into left column.
    private void fitLeftLabel() {
        fitTextToWidth(leftColumn, labelView2);
    }

    private void fitLeftValue() {
        fitTextToWidth(leftColumn, subValueView2);
    }

    private void fitRightSummary() {
        fitTextToWidth(rightColumn, summaryView3);
    }

    /**
     * updateServer is true when called from bindAttr and false when the debug click rebinds an
     * already reloaded record, which avoids a second reload.
     */
    private void bindSummary(boolean updateServer) {
        DayRecord point = currentAttr != null ? currentAttr.selectedPoint : null;
        // Empty means no attribute or an attribute for another page; values then show "--".
        boolean empty = currentAttr == null || page != currentAttr.pageType;

        ImageView rhrIcon = this.rhrIcon;
        chartIcon.setImageResource(R.drawable.icon_heart_rate);
        rhrIcon.setImageResource(R.drawable.icon_rhr_48);

        titleView.setText(String.format("%s (%s 3+)",
                getString(R.string.heart_rate),
                getString(R.string.goal)));


        // The top summary values come from the selected record's resting and sleep minimum heart
        // rates, 0 when there is no record.
        long lowTime = 0;
        long highTime = 0;
        if (point != null) {
            lowTime = point.getRestHr();
            highTime = point.getSleepMinHr();
        }

        String summaryStr1 = getString(R.string.fat_burning);
        String summaryStr2 = getString(R.string.max);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The debug preference adds the record's resting heart rate summary text to the row title.
        debugMode = prefs.getBoolean("about_debug_mode", false);
        String node = "";

        if (debugMode && point != null) {
            node = point.getRestHrSummary();
        }

        String subTitle = getString(R.string.resting_heart_rate);
        if (!node.isEmpty()) {
            subTitle += " " + node;
        }
        summaryView1.setText(subTitle);


        // Reload the record when requested
        if (updateServer && point != null) {
            point.reload(InspectUtils.appContext);
        }

        // Zone times are read after the optional reload, so they come from the reloaded record.
        int lowMin = point != null ? point.getZone3Time() : 0;
        int lowZone = point != null ? point.getZone4Time() : 0;

        int highMin = point != null ? point.getZone5Time() : 0;
        int highZone = point != null ? point.getZone6Time() : 0;

        // Negative zone times count as 0; zones 10, -1, 5 and 0 give a total of 15.
        if (lowMin < 0) lowMin = 0;
        if (lowZone < 0) lowZone = 0;

        if (highMin < 0) highMin = 0;
        if (highZone < 0) highZone = 0;

        int totalMin = lowMin + lowZone + highMin + highZone;

        if (empty) valueView.setText("--");
        else valueView.setText(AppUtils.formatCount(totalMin));


        int lowCount = 0;
        int highCount = 0;
        double lowMinute = 0;
        double highMinute = 0;

        // Averages resting and sleep minimum heart rate over every point in the attribute,
        // skipping null points and values of 0 or less.
        List<DayRecord> points = currentAttr != null ? currentAttr.points : null;
        if (points != null) {
            for (DayRecord dp : points) {
                if (dp == null) continue;

                double low = dp.getRestHrValue();
                if (low > 0) {
                    lowMinute += low;
                    lowCount++;
                }

                double high = dp.getSleepMinHrValue();
                if (high > 0) {
                    highMinute += high;
                    highCount++;
                }
            }
        }

        // Avoid printing 0 in values
        String lowStr = lowTime > 0 ? String.format("%d", lowTime) : "--";
        // Rounds the average half up; values 60 and 63 average 61.5, shown as 62.
        String lowMinuteStr = lowCount > 0 ? String.format("%d", (int) (lowMinute / lowCount + 0.5)) : "--";

        if (empty) {
            summaryView2.setText(String.format("%s:--", summaryStr1));
            summaryView3.setText(String.format("%s:--", summaryStr2));
        } else {
            summaryView2.setText(String.format("%s:%s", summaryStr1, lowStr));
            summaryView3.setText(String.format("%s:%s", summaryStr2, lowMinuteStr));
        }

        // Fit runs after the text changes, because the width check depends on the new string.
        fitRightSummary();

        String highTimeStr = highTime > 0 ? String.format("%d", highTime) : "--";
        String highMinuteStr = highCount > 0 ? String.format("%d", (int) (highMinute / highCount + 0.5)) : "--";

        labelView1.setText(getString(R.string.zone));
        if (empty) {
            labelView2.setText(String.format("%s:--", summaryStr1));
            subValueView2.setText(String.format("%s:--", summaryStr2));
        } else {
            labelView2.setText(String.format("%s:%s", summaryStr1, highTimeStr));
            subValueView2.setText(String.format("%s:%s", summaryStr2, highMinuteStr));
        }

        fitLeftValue();
        // Only the RHR row (index 1) is enabled here; the stat row stays as bindAttr left it.
        setRowEnabled(1, true); /* enable RHR description row */
    }

    private void setInfoEnabled(boolean enabled) {
        infoIcon.setVisibility(enabled ? View.VISIBLE : View.GONE);
        weightRow.setClickable(enabled);
    }

    /**
     * Index 0 selects the stat row and its icon, any other index the RHR row; missing views in the
     * current layout are skipped.
     */
    private void setRowEnabled(int index, boolean enabled) {
        ImageView icon = index == 0 ? statIcon : summaryIcon;
        ViewGroup row = index == 0 ? statRow : rhrRow;
        if (icon != null) icon.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (row != null) row.setClickable(enabled);
    }

    @Override
    public void onDialogDismissed(int fragId) {
        // Each dialog callback clears the flag set when the dialog was opened.
        InspectAttr.sleepChart = false;
    }

    @Override
    public void onWeightSet(float weight, boolean sameDay) {
        InspectController pager = findHostFragment();
        if (pager == null) return;

        long pt = pager.getRangeStart();
        // The dialog's sameDay flag also sets the global unit mode: true means non-metric.
        InspectUtils.metricUnits = !sameDay;

        // With sameDay true the value is taken as pounds; 150 becomes 68.04 kg, saved as 68039
        // grams after rounding.
        if (sameDay) weight *= 0.45359236f;
        int weightGram = Math.round(weight * 1000.0f);

        DataManager manager = new DataManager(InspectUtils.appContext);
        manager.saveDayValueForTime(weightGram, pt);

        // Update weight to google fit
        if (AppSettings.getInstance(InspectUtils.appContext).isGoogleFitSyncOn()) {
            float weightKg = (float) weightGram / 1000.0f;
            long ts = pt * 1000;    //sec -> msec
            GoogleFitManager.getInstance().insertWeight(ts, weightKg);
        }

        // The flag is cleared only after saving and notifying, matching the cancel path.
        pager.notifyDataChanged();
        InspectAttr.sleepChart = false;
    }

    @Override
    public void onWeightCancelled() {
        InspectAttr.sleepChart = false;
    }

    @Override
    public void onDialogPositive(int buttonId) {
        InspectAttr.sleepChart = false;
    }

    @Override
    protected void onAttrUpdated(InspectAttr attr) {
    }

    @Override
    protected void bindAttr(InspectAttr attr) {
        // Clears all views when the attribute is empty or for another page, then, only for day
        // grouping, fills them per page type; empty pages still run their branch to show "--"
        // placeholders.
        InspectController pager = findHostFragment();

        boolean empty = attr == null || page != attr.pageType;
        if (empty) {
            pageIcon.setImageResource(0);
            chartIcon.setImageResource(0);
            if (rhrIcon != null) rhrIcon.setImageResource(0);

            titleView.setText("");
            valueView.setText("");

            subValueView1.setText("");
            labelView1.setText("");

            labelView2.setText("");
            subValueView2.setText("");
            unitView.setText("");

            if (summaryView1 != null) summaryView1.setText("");
            if (summaryView2 != null) summaryView2.setText("");
            if (summaryView3 != null) summaryView3.setText("");

            setInfoEnabled(false);
            setRowEnabled(0, false);
            setRowEnabled(1, false);
        }

        // For other groupings the method stops here, leaving the cleared views and skipping the
        // page icon.
        if (pager.getGrouping() != InspectAttr.Grouping.Days) return;

        AppSettings settings = AppSettings.getInstance(InspectUtils.appContext);
        DayRecord point = attr != null ? attr.selectedPoint : null;
        long pt = attr != null ? attr.startTime : 0;
        long selPt = attr != null ? attr.selectedTime : 0;

        DataManager manager = new DataManager(InspectUtils.appContext);
        DecimalFormat countFormat = new DecimalFormat("#,###,###");

        // When the attribute carries no selected record, one is loaded for its start and selected
        // times.
        if (point == null) {
            point = DayRecord.load(InspectUtils.appContext, manager, pt, selPt);
        }

        // Calories show both sub values, heart rate only the second one, every other page neither.
        if (page == InspectAttr.PageType.PAGE_COLORIE) {
            subValueView1.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);

            subValueView2.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
        } else if (page == InspectAttr.PageType.PAGE_HRATE) {
            subValueView1.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);

            subValueView2.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
        } else {
            subValueView1.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);

            subValueView2.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
        }

        // Both rows and the weight info start disabled; the weight and heart-rate branches
        // re-enable their own rows.
        setInfoEnabled(false);
        setRowEnabled(0, false); /* disable both rows */
        setRowEnabled(1, false);

        String label = "";
        String label1 = "";
        switch (page) {
            case PAGE_STEP: {
                chartIcon.setImageResource(R.drawable.icon_steps);
                long goal = settings.getStepGoal();
                long stepCount = 0;
                if (empty) {
                    // Formats 0 percent and then swaps "0%" for "--", so the placeholder keeps the
                    // goal text.
                    label = getString(R.string.step_achieved_fmt, 0, countFormat.format(goal)).replace("0%", "--");
                } else {
                    stepCount = point.getCompSteps(manager);
                    // Percent of the step goal in whole numbers, capped at 999; 8,000 of 10,000
                    // steps gives 80.
                    long percent = Math.min(100 * stepCount / goal, 999);
                    label = getString(R.string.step_achieved_fmt, percent, countFormat.format(goal));
                }

                titleView.setText(label);

                String valueStr = getString(R.string.steps);
                label = empty ? String.format("-- %s", valueStr) : String.format("%s %s", countFormat.format(stepCount), valueStr);

                valueView.setText(label);

                label1 = getString(R.string.average);
                labelView1.setText(label1);

                // Activity levels 1 to 5 map to quality texts; any other level shows the no-data
                // text.
                int goalType = (int) point.getActivityLevel();
                int dayQuality;
                switch (goalType) {
                    case 1: {
                        dayQuality = R.string.bad_but_close_goal;
                        break;
                    }
                    case 2: {
                        dayQuality = R.string.poor_and_away_from_goal;
                        break;
                    }
                    case 3: {
                        dayQuality = R.string.average_and_goal_achieved;
                        break;
                    }
                    case 4: {
                        dayQuality = R.string.good_and_goal_achieved;
                        break;
                    }
                    case 5: {
                        dayQuality = R.string.excellent;
                        break;
                    }
                    default: {
                        dayQuality = R.string.you_dont_yet_have_any_data;
                        break;
                    }
                }

                if (empty) {
                    label = String.format("--");
                    labelView2.setText(label);
                } else {
                    labelView2.setText(dayQuality);
                }

                break;
            }
            case PAGE_DISTANCE: {
                chartIcon.setImageResource(R.drawable.icon_steps);
                // The distance value is scaled by 100 and truncated before formatting.
                long distance = (long) (point.getCompDistance(manager) * 100.0);
                titleView.setText(null);
                // The empty placeholder formats 0 and replaces each "0" with "--".
                label = empty ? InspectAttr.formatDistance(0).replace("0", "--") : InspectAttr.formatDistance(distance);
                valueView.setText(label);

                int dayQuality1;
                switch (((int) point.getActivityLevel())) {
                    case 1: {
                        dayQuality1 = R.string.bad_but_close_goal;
                        break;
                    }
                    case 2: {
                        dayQuality1 = R.string.poor_and_away_from_goal;
                        break;
                    }
                    case 3: {
                        dayQuality1 = R.string.average_and_goal_achieved;
                        break;
                    }
                    case 4: {
                        dayQuality1 = R.string.good_and_goal_achieved;
                        break;
                    }
                    case 5: {
                        dayQuality1 = R.string.excellent;
                        break;
                    }
                    default: {
                        dayQuality1 = R.string.you_dont_yet_have_any_data;
                        break;
                    }
                }

                labelView1.setText(R.string.average);

                if (empty) {
                    label = String.format("--");
                    labelView2.setText(label);
                } else {
                    labelView2.setText(dayQuality1);
                }

                break;
            }
            case PAGE_COLORIE: {
                chartIcon.setImageResource(R.drawable.icon_burned_calories);

                // Goal and record values are divided by 1000 to get the displayed calories;
                // 2,450,000 becomes 2,450.
                long caloriesGoal = settings.getCalorieGoal() / 1000;
                long caloriesValue = point.getCompCalories(manager);
                long caloriesBurned = caloriesValue / 1000;
                long goal = caloriesGoal;
                if (empty) {
                    label = getString(R.string.calorie_goal_achieved_fmt, 0, countFormat.format(goal)).replace("0%", "--");
                } else {
                    // goal is reused for the percentage: 2,450 burned of a 2,000 goal gives 122.
                    goal = Math.min(100 * caloriesBurned / goal, 999);
                    label = getString(R.string.calorie_goal_achieved_fmt, goal, countFormat.format(caloriesGoal));
                }

                titleView.setText(label);
                String caloriesStr = getString(R.string.calories);
                label = empty ? String.format("-- %s", caloriesStr) : String.format("%s %s", countFormat.format(caloriesBurned), caloriesStr);

                valueView.setText(label);

                labelView1.setText(R.string.bmr);

                String workoutsStr = getString(R.string.workouts);

                if (empty) labelView2.setText(String.format("-- %s", workoutsStr));
                else labelView2.setText(String.format("%d %s", manager.getEntriesInRange(point.getDayStart(), NetworkUtils.getDayEnd(point.getDayStart())).size(), workoutsStr));

                // Active calories are the total minus ratio times a duration, clamped at 0. The
                // duration is the seconds since the day began when the selected time is today, and
                // 24*3600 on other days.
                long activeCalorie = Math.max(0, caloriesValue - (long) (point.computeRate() * (
                        NetworkUtils.isSameDay(NetworkUtils.toDate(selPt), Calendar.getInstance().getTime())
                                ? NetworkUtils.toSeconds(Calendar.getInstance().getTime()) - point.getDayStart()
                                : 24 * 3600))
                );

                // The active value is shown in two forms: divided by 1000 in the first sub row and
                // converted by Utils in the second.
                String activeCal = getString(R.string.active_calories);
                if (empty) {
                    subValueView1.setText(String.format("%s -- %s", activeCal, caloriesStr));
                    subValueView2.setText(String.format("%s -- %s", activeCal, workoutsStr));
                } else {
                    subValueView1.setText(String.format("%s %s %s", activeCal, countFormat.format(activeCalorie / 1000), caloriesStr));
                    subValueView2.setText(String.format("%s %d %s", activeCal, util.Utils.convertCalories(activeCalorie), workoutsStr));
                }

                break;
            }
            case PAGE_SLEEP: {
                chartIcon.setImageResource(R.drawable.icon_sleep_chart);

                // Sleep duration comes from the stages' total minutes, formatted as a duration.
                DayRecord.SleepStages memory = point.getSleepStages();
                titleView.setText(R.string.sleep);
                valueView.setText(empty ? AppUtils.formatDuration(0).replace("0", "--") : AppUtils.formatDuration(memory.totalMinutes));
                labelView1.setText(R.string.sleep_quality);

                int dayQuality3 = 0;
                switch (((int) point.getSleepQuality())) {
                    case 1: {
                        dayQuality3 = R.string.sleep_bad_quality;
                        break;
                    }
                    case 2: {
                        dayQuality3 = R.string.sleep_poor_quality;
                        break;
                    }
                    case 3: {
                        dayQuality3 = R.string.sleep_average_quality;
                        break;
                    }
                    case 4: {
                        dayQuality3 = R.string.sleep_good_quality;
                        break;
                    }
                    case 5: {
                        dayQuality3 = R.string.sleep_excellent_quality;
                        break;
                    }
                    default: {
                        dayQuality3 = R.string.you_dont_yet_have_any_data;
                        break;
                    }
                }

                if (empty) {
                    label = String.format("--");
                    labelView2.setText(label);
                } else {
                    labelView2.setText(dayQuality3);
                }
                // The quality text can be long, so it is fitted to the left column right after it
                // is set.
                fitLeftLabel();
                break;
            }
            case PAGE_WEIGHT: {
                titleView.setText(R.string.weight);
                labelView1.setText(R.string.bmi);

                // The weight page always loads its own record for the start and selected times,
                // ignoring attr.selectedPoint.
                DayRecord value1 = DayRecord.load(InspectUtils.appContext, manager, pt, selPt);
                final float weight = value1.getWeight();
                // A weight of -1 marks a day without a measurement; the info row then stays
                // disabled.
                if (weight == -1) {
                    valueView.setText(R.string.you_dont_yet_have_any_data);
                    labelView2.setText(R.string.you_dont_yet_have_any_data);
                    chartIcon.setImageResource(R.drawable.ql_scale_solid);
                } else {
                    if (empty) {
                        chartIcon.setImageResource(R.drawable.ql_scale_solid);
                        label = InspectAttr.formatWeight(0).replace("0", "--");
                    } else {
                        final float bmi = value1.computeBmi();
                        // The chart icon reflects the status for the computed BMI; the displayed
                        // weight is scaled to grams.
                        chartIcon.setImageResource(DrawCircleView.getStatusIcon(bmi));
                        label = InspectAttr.formatWeight((int) (weight * 1000));
                    }

                    valueView.setText(label);
                    setInfoEnabled(true);
                    int bmiState;
                    // Categories 1 to 4 map to BMI texts; any other category leaves bmiState at 0.
                    switch (value1.getCategory()) {
                        case 1: {
                            bmiState = R.string.you_are_obese;
                            break;
                        }
                        case 2: {
                            bmiState = R.string.you_are_overweight;
                            break;
                        }
                        case 3: {
                            bmiState = R.string.you_are_normal;
                            break;
                        }
                        case 4: {
                            bmiState = R.string.you_are_underweight;
                            break;
                        }
                        default: {
                            bmiState = 0;
                            break;
                        }
                    }

                    // No category (0, an unknown BMI): the BMI page's hint stands alone.
                    if (empty) labelView2.setText("--");
                    else labelView2.setText(bmiState == 0 ? "" : getString(bmiState));
                }

                break;
            }
            case PAGE_HRATE: {
                // The heart-rate page keeps the attribute for bindSummary and the RHR row click,
                // and asks for a record reload.
                currentAttr = attr;
                bindSummary(true);
                break;
            }
        }

        // Reached only for day grouping, after any page branch.
        pageIcon.setImageResource(InspectAttr.pageIconRes(page));
    }

    @Override
    public void onClick(View v) {
        // The weight dialog opens with the weight stored for the host's current range and the
        // host's unit mode.
        if (v == weightRow) {
            InspectController parent = findHostFragment();
            if (parent == null) return;

            InspectAttr.sleepChart = true;
            DataManager manager = new DataManager(InspectUtils.appContext);
            int startTime = (int) parent.getRangeStart();
            long endTime = (long) parent.getRangeEnd();

            WeightDialogFragment dialog = WeightDialogFragment.newInstance(DayRecord.load(InspectUtils.appContext, manager, startTime, endTime).getWeight(), parent.isMetric());
            dialog.show(getChildFragmentManager(), "WEIGHT_UI");
        } else if (v == rhrRow) {
            // The RHR row does nothing until the heart-rate page has been bound at least once.
            if (currentAttr == null) return;

            InspectAttr.sleepChart = true;
            // The help page address is built with the app's language code and inserted into the
            // description text.
            String url = String.format("http://docs.example/app/rhr.html?language=%s", getString(R.string.languageCode));
            String summary = getString(AppUtils2.isMetricUnit(getContext()) ? R.string.rhr_desc_kr : R.string.rhr_desc);
            summary = String.format(summary, url);

            FragmentManager parent = getChildFragmentManager();
            MessageDialog dialog = (MessageDialog) parent.findFragmentByTag("DIALOG_RHR_DESCRIPTION");
            // The tag lookup stops a second tap from stacking another description dialog.
            if (dialog == null) {
                final String tag = "DIALOG_RHR_DESCRIPTION";
                dialog = MessageDialog.newInstance(-1, R.drawable.icon_rhr_48, getString(R.string.resting_heart_rate), summary, getString(android.R.string.ok), null);
                dialog.show(parent, tag);
            }

            // In debug mode the selected record is reloaded by id and the summary rebound from it,
            // keeping the existing point list for the averages.
            if (!debugMode || currentAttr.selectedPoint == null) return;
            DataManager dayManager = new DataManager(InspectUtils.appContext);
            long ptId = currentAttr.selectedPoint.getId();
            DayRecord point = dayManager.getItem(ptId, false);

            if (point == null) return;
            InspectAttr detail = new InspectAttr();
            detail.selectedPoint = point;
            detail.points = currentAttr.points;
            detail.pageType = page;
            // Rebinding is posted to the main handler, so views change on the UI thread after the
            // click returns.
            AppUtils.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    InspectSummaryFragment.this.currentAttr = detail;
                    InspectSummaryFragment.this.bindSummary(false);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The host's page type is read here, so the host must already be attached when the view is
        // created.
        InspectController pager = findHostFragment();
        int layout = 0;
        page = pager.pageType;
        switch (page) {
            case PAGE_STEP:
            case PAGE_DISTANCE:
            case PAGE_COLORIE:
            case PAGE_WEIGHT:
            case PAGE_SLEEP:
            case PAGE_DURATION: {
                // Heart rate uses a separate layout with the RHR rows and right column; all other
                // listed pages share the base layout.
                layout = R.layout.fragment_inspect_summary_base;
                break;
            }
            case PAGE_HRATE: {
                layout = R.layout.fragment_inspect_summary_base4;
                break;
            }
        }

        View view = inflater.inflate(layout, container, false);

        weightRow = (ViewGroup) view.findViewById(R.id.summary_row_weight);
        statRow = (ViewGroup) view.findViewById(R.id.summary_row_stat);
        rhrRow = (ViewGroup) view.findViewById(R.id.summary_row_rhr);

        weightRow.setOnClickListener(this);
        // The RHR row and right column exist only in some layouts, so they are checked for null.
        if (rhrRow != null) rhrRow.setOnClickListener(this);

        pageIcon = (ImageView) view.findViewById(R.id.summary_page_icon);

        titleView = (TextView) view.findViewById(R.id.summary_title);

        valueView = (TextView) view.findViewById(R.id.summary_value0);

        infoIcon = (ImageView) view.findViewById(R.id.summary_weight_info);

        subValueView1 = (TextView) view.findViewById(R.id.summary_sub_value1);
        divider1 = view.findViewById(R.id.summary_divider1);

        chartIcon = (ImageView) view.findViewById(R.id.summary_chart_image);

        leftColumn = (ViewGroup) view.findViewById(R.id.summary_column_left);
        leftColumn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Each listener removes itself, so the fitting runs once, after the first layout
                // gives the column a width.
                leftColumn.removeOnLayoutChangeListener(this);

                fitLeftLabel();
                fitLeftValue();
            }
        });


        labelView1 = (TextView) view.findViewById(R.id.summary_value1);

        labelView2 = (TextView) view.findViewById(R.id.summary_value2);

        subValueView2 = (TextView) view.findViewById(R.id.summary_sub_value2);
        divider2 = view.findViewById(R.id.summary_divider2);

        unitView = (TextView) view.findViewById(R.id.summary_unit);
        divider3 = view.findViewById(R.id.summary_divider3);

        statIcon = (ImageView) view.findViewById(R.id.summary_row_stat_icon);
        rhrIcon = (ImageView) view.findViewById(R.id.summary_row_rhr_icon);


        this.rightColumn = (ViewGroup) view.findViewById(R.id.summary_column_right);
        if (rightColumn != null) {
            rightColumn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    rightColumn.removeOnLayoutChangeListener(this);

                    fitRightSummary();
                }
            });
        }

        summaryView1 = (TextView) view.findViewById(R.id.summary_descriptor);
        summaryView2 = (TextView) view.findViewById(R.id.summary_rhr_value1);
        summaryView3 = (TextView) view.findViewById(R.id.summary_rhr_value2);

        summaryIcon = (ImageView) view.findViewById(R.id.summary_icon_time);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds on every resume, so values changed while the fragment was paused are shown.
        bindAttr(attr);
    }
}
