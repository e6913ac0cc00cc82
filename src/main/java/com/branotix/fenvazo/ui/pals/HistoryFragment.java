/*
 * Shows a user's activity history for a time range as an expandable list of day groups, each
 * holding the workouts that started on that day. onCreate reads the arguments from newInstance,
 * and saved state overrides them. onCreateView inflates the layout and attaches an empty adapter,
 * and onActivityCreated starts a LoadHistoryTask on the thread pool. When the task reports back,
 * showHistory sorts the bundle's workouts into HistoryGroup buckets and copies step totals into
 * them. It then gives the groups to the adapter, expands them all and passes the bundle to a
 * parent fragment that implements OnHistoryLoadedListener.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.club.ActivityBundle;
import app.club.StepSummary;
import app.history.Formatter;
import app.training.WorkoutSummary2;
import app.util.AppUtils2;
import com.branotix.fenvazo.R;
import com.fenvazo.ui.workout.WorkoutFormatter;
import com.branotix.ilib.service.LocationRequest;
import logging.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HistoryFragment extends Fragment {

    private static final String TAG = HistoryFragment.class.getSimpleName();

    @SuppressWarnings("unused")
    private boolean resumed = false;

    private View rootView;

    // args
    private int categoryId;
    /**
     * Kept as a string but parsed with Long.valueOf in onActivityCreated, so it must hold a
     * decimal number there.
     */
    private String uid;
    /**
     * Range bounds are passed to LoadHistoryTask unchanged.
     */
    private long startTime;
    private long endTime;

    HistoryAdapter adapter;
    /**
     * Rebuilt on every showHistory call; the adapter holds the same list reference after setData.
     */
    private ArrayList<HistoryGroup> groups;

    private ExpandableListView listView;

    /**
     * Non-null only while a load is running: the callback clears it, and onDestroyView cancels it
     * if it is still set.
     */
    private LoadHistoryTask loadTask;

    /**
     * Needs rootView to be inflated first, so it is called from onCreateView.
     */
    private void setupList() {

        listView = (ExpandableListView) rootView.findViewById(R.id.history_list);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setSelector(android.R.color.transparent);

        // Toggles the group itself, animating only on expand; returning true consumes the click so
        // the list's default handling does not toggle it a second time.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Logger.debug(TAG, "onGroupClick group =" + groupPosition + " id = " + id);
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition, true);
                }
                return true;
            }
        });
        // Removes the built-in arrow; getGroupView draws its own expander icon instead.
        listView.setGroupIndicator(null);
        adapter = new HistoryAdapter(getActivity());
        // Gives the adapter an empty list right away, so getGroupCount returns 0 until the load
        // finishes.
        adapter.setData(null, 0);
        listView.setAdapter(adapter);
    }

    /**
     * The argument keys here must match the ones read in onCreate and written in
     * onSaveInstanceState.
     */
    public static HistoryFragment newInstance(int category, long startTime, long endTime, String userId) {
        HistoryFragment f = new HistoryFragment();
        Bundle args = new Bundle();
        args.putString("m_uid", userId);
        args.putLong("m_start", startTime);
        args.putLong("m_end", endTime);
        args.putInt("m_categoryId", category);
        f.setArguments(args);
        return f;
    }

    /**
     * The null check lets the same code run against a layout without a progress bar.
     */
    private void showLoading(boolean show) {
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress_loading);
        if (progress != null) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds groups in two passes over the bundle: first one group per step summary, filled with
     * the workouts whose start time falls inside it, then the step, calorie and distance totals. A
     * null bundle gives an empty list, and the parent is still notified.
     */
    private void showHistory(ActivityBundle bundle) {
        if (groups != null) {
            groups.clear();
        }
        // Clearing the old list also empties the adapter's copy until setData below replaces it.
        groups = new ArrayList<HistoryGroup>();

        if (bundle != null) {
            // Groups are built only for category 0; for any other category the list stays empty
            // and the empty view shows.
            if (categoryId == 0) { // days
                for (int i = 0; i < bundle.summaries.size(); i++) {
                    StepSummary sum = bundle.summaries.get(i);

                    // Summary times are in seconds. The Date setters use the default time zone, so
                    // start and end are local 00:00:00 and 23:59:59 of that day. For a summary at
                    // 14:30 local time, end - start is 86399 seconds on a day without a clock
                    // change.
                    Date startDay = new Date(sum.startTime * 1000L);
                    startDay.setHours(0);
                    startDay.setMinutes(0);
                    startDay.setSeconds(0);
                    long start = startDay.getTime() / 1000;

                    Date endDay = new Date(sum.startTime * 1000L);
                    endDay.setHours(23);
                    endDay.setMinutes(59);
                    endDay.setSeconds(59);
                    long end = endDay.getTime() / 1000;
                    HistoryGroup group = new HistoryGroup(categoryId, start, end);

                    // parse entries able to fit into this day.
                    for (int j = 0; j < bundle.entries.size(); j++) {
                        WorkoutSummary2 summary = bundle.entries.get(j);
                        if (summary.getStartTime() >= start && summary.getStartTime() <= end) {
                            group.entries.add(summary);
                        }
                    }
                    groups.add(group);
                }
            }
        }

        // Safe to read bundle.summaries here even for a null bundle, because groups is then empty
        // and the inner loop never runs.
        for (int i = 0; i < groups.size(); i++) {
            HistoryGroup group = groups.get(i);
            for (int j = 0; j < bundle.summaries.size(); j++) {
                StepSummary sum = bundle.summaries.get(j);
                // Totals are copied from the first summary that starts within the group's local
                // day. Otherwise steps, calories and distance stay 0.
                if (sum.startTime >= group.startTime && sum.startTime <= group.endTime) {
                    group.totalSteps = sum.totalSteps;
                    group.totalCalories = sum.totalCalories;
                    group.totalDistance = sum.totalDistance;
                    break;
                }
            }
        }

        // The adapter keeps this list, so the notify call is what makes the new rows appear.
        adapter.setData(groups, categoryId);
        adapter.notifyDataSetChanged();
        // Every group starts expanded, without animation.
        for (int i = 0; i < groups.size(); i++) {
            listView.expandGroup(i, false);
        }

        showLoading(false);
        listView.setVisibility(View.VISIBLE);
        View emptyView = rootView.findViewById(R.id.ll_no_data);
        // The empty view is attached only after data is set, so ll_no_data appears only when the
        // adapter reports no groups.
        listView.setEmptyView(emptyView);

        // The parent receives the raw bundle, which may be null.
        Fragment parent = getParentFragment();
        if (parent instanceof OnHistoryLoadedListener) {
            OnHistoryLoadedListener listener = (OnHistoryLoadedListener) parent;
            listener.onHistoryLoaded(bundle);
        }
    }

    /**
     * Implemented by a parent fragment that wants the loaded bundle after the list is filled.
     */
    public interface OnHistoryLoadedListener {
        void onHistoryLoaded(ActivityBundle bundle);
    }

    /**
     * Runs after onCreate has set uid and the range and after onCreateView has set rootView, both
     * of which this method depends on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoading(true);
        loadTask = new LoadHistoryTask(getActivity(), Long.valueOf(uid), startTime, endTime, new LoadHistoryTask.HistoryCallback() {
            @Override
            public void onLoaded(int result, ActivityBundle bundle) {
                // Cleared before rendering, so onDestroyView does not cancel a task that has
                // already finished.
                loadTask = null;
                showHistory(bundle);
            }
        });
        // The thread-pool executor lets this load run alongside other AsyncTasks instead of
        // queuing on the serial default executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Saved state is read after the arguments, so restored values win. Missing keys leave 0 or
     * null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            categoryId = args.getInt("m_categoryId");
            uid = args.getString("m_uid");
            startTime = args.getLong("m_start");
            endTime = args.getLong("m_end");
        }

        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getInt("m_categoryId");
            uid = savedInstanceState.getString("m_uid");
            startTime = savedInstanceState.getLong("m_start");
            endTime = savedInstanceState.getLong("m_end");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes have no container to apply to.
        rootView = inflater.inflate(R.layout.fragment_history, null);
        setupList();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
    }

    /**
     * Writes the same four keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("m_categoryId", categoryId);
        outState.putString("m_uid", uid);
        outState.putLong("m_start", startTime);
        outState.putLong("m_end", endTime);
    }

    /**
     * One local-day bucket. Times are in seconds. The step, calorie and distance totals stay 0
     * unless the second pass in showHistory finds a summary for the day.
     */
    private class HistoryGroup {
        int category;
        long startTime;
        long endTime;
        ArrayList<WorkoutSummary2> entries;

        // From StepSummary
        long totalSteps;
        long totalCalories;
        long totalDistance;

        public HistoryGroup(int category, long startTime, long endTime) {
            this.category = category;
            this.startTime = startTime;
            this.endTime = endTime;
            entries = new ArrayList<WorkoutSummary2>();
        }

        /**
         * Seconds are scaled to milliseconds for the date formatter.
         */
        public String toString() {
            return String.format("%d, %s, %s, count %d, total steps -> %d, total cal -> %d, total dist -> %d",
                    category, AppUtils2.formatDateTime(new Date(startTime * 1000)), AppUtils2.formatDateTime(new Date(endTime * 1000)), entries.size(),
                    totalSteps, totalCalories, totalDistance);
        }

    }

    /**
     * Renders HistoryGroup headers and one row per workout. After setData, groups is never null,
     * so the size checks below cannot hit a null list.
     */
    private class HistoryAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater inflater;
        private ArrayList<HistoryGroup> groups = null;
        /**
         * Set by setData; the header code reads the fragment's own categoryId rather than this
         * field.
         */
        private int categoryId = -1;
        private WorkoutFormatter workoutFormatter;
        private Formatter iconResolver;

        public HistoryAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            workoutFormatter = new WorkoutFormatter(context);
            iconResolver = new Formatter(context);
        }

        /**
         * Returns the today string, the yesterday string, a short date in the current year, or a
         * long date otherwise. Yesterday is found by stepping back 86400 seconds from now and
         * comparing year, month and day. For example, at 01:00 a time of 23:00 the previous
         * evening matches compareDay's date.
         */
        private String formatDayLabel(long time) {

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");

            Date now = new Date(System.currentTimeMillis());
            Date then = new Date(time * 1000);

            long nowSecs = now.getTime() / 1000 - (24 * 60 * 60);
            Date compareDay = new Date(nowSecs * 1000);

            String timeString;
            if ((now.getDate() == then.getDate()) && (now.getYear() == then.getYear()) && (now.getMonth() == then.getMonth())) {
                timeString = getString(R.string.today);
            } else if ((compareDay.getYear() == then.getYear()) && (compareDay.getMonth() == then.getMonth()) && (compareDay.getDate() == then.getDate())) {
                timeString = getString(R.string.yesterday);
            } else {
                if (now.getYear() == then.getYear()) {
                    timeString = AppUtils2.formatDateShort(getActivity(), then);
                } else {
                    timeString = AppUtils2.formatDateLong(getActivity(), then);
                }
            }
            timeString = String.format("%s", timeString);
            return timeString;
        }

        /**
         * Uses the same day logic as formatDayLabel, then appends the clock time in the device's
         * 12- or 24-hour style. A workout yesterday at 07:05 gives the yesterday string followed
         * by " - 07:05".
         */
        private String formatDayTimeLabel(long time) {
            SimpleDateFormat today = null;
            if (DateFormat.is24HourFormat(getActivity())) {
                today = new SimpleDateFormat("HH:mm");
            } else {
                today = new SimpleDateFormat("hh:mm aa");
            }

            Date now = new Date(System.currentTimeMillis());
            Date then = new Date(time * 1000);

            long nowSecs = now.getTime() / 1000 - (24 * 60 * 60);
            Date compareDay = new Date(nowSecs * 1000);

            String timeString;
            if ((now.getDate() == then.getDate()) && (now.getYear() == then.getYear()) && (now.getMonth() == then.getMonth())) {
                timeString = getString(R.string.today);
            } else if ((compareDay.getYear() == then.getYear()) && (compareDay.getMonth() == then.getMonth()) && (compareDay.getDate() == then.getDate())) {
                timeString = getString(R.string.yesterday);
            } else {
                if (now.getYear() == then.getYear()) {
                    timeString = AppUtils2.formatDateShort(getActivity(), then);
                } else {
                    timeString = AppUtils2.formatDateLong(getActivity(), then);
                }
            }
            timeString = String.format("%s - %s", timeString, today.format(then));
            return timeString;
        }


        /**
         * A null or empty input becomes a fresh empty list, so later calls can use groups.size()
         * without checks.
         */
        public void setData(ArrayList<HistoryGroup> groups, int category) {
            this.groups = (groups == null || groups.size() <= 0) ? new ArrayList<HistoryGroup>() : groups;
            this.categoryId = category;
        }

        /**
         * Returns null only when there are no groups; an out-of-range position still throws.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groups.size() <= 0) {
                return null;
            }
            return groups.get(groupPosition).entries.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Reuses convertView when given and resets every field, including visibility, because a
         * recycled row keeps the previous row's state.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            WorkoutSummary2 summary = (WorkoutSummary2) getChild(groupPosition, childPosition);

            View child = convertView;
            if (child == null) {
                child = inflater.inflate(R.layout.list_item_cloud_workout, parent, false);
            }

            TextView tv = (TextView) child.findViewById(R.id.tv_workout_title);
            tv.setText(String.format("%s", formatDayTimeLabel(summary.getStartTime()))); // time

            ImageView iv = (ImageView) child.findViewById(R.id.iv_type);
            iv.setImageResource(iconResolver.getSportIcon(summary.getType()));

            iv = (ImageView) child.findViewById(R.id.iv_steps);
            iv.setImageResource(R.drawable.ic_pace20);
            tv = (TextView) child.findViewById(R.id.tv_steps);
            DecimalFormat fmt = new DecimalFormat("#,###,###");

            // A step count of -1 is shown as "---" instead of a number.
            tv.setText(summary.getSteps() == -1 ? "---" : fmt.format(summary.getSteps()));
            iv = (ImageView) child.findViewById(R.id.iv_time);
            iv.setImageResource(R.drawable.ic_clock20);
            tv = (TextView) child.findViewById(R.id.tv_time);
            tv.setText(workoutFormatter.formatDistance((long) summary.getDistance()));
            iv = (ImageView) child.findViewById(R.id.iv_calories);
            iv.setImageResource(R.drawable.ic_dumbbell20);
            tv = (TextView) child.findViewById(R.id.tv_calories);
            // Integer division truncates, so 12,345 becomes "12 kcal".
            tv.setText(String.format("%d %s", summary.getCalories() / 1000, getString(R.string.kcal))); // calories, get as kcal
            iv = (ImageView) child.findViewById(R.id.iv_tag);
            iv.setVisibility(View.GONE);

            iv = (ImageView) child.findViewById(R.id.iv_upload);
            // The upload icon slot shows a location icon when LocationRequest.hasFlag(0L) is true
            // and is hidden otherwise.
            if (LocationRequest.hasFlag(0L))
            {
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(R.drawable.ic_location);
            }
            else
            {
                iv.setVisibility(View.GONE);
            }

            iv = (ImageView) child.findViewById(R.id.iv_license);
            iv.setVisibility(View.GONE);

            return child;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).entries.size();
        }

        /**
         * Returns the group's workout list, not the HistoryGroup itself.
         */
        @Override
        public Object getGroup(int groupPosition) {
            if (groups.size() <= 0) {
                return null;
            }
            return groups.get(groupPosition).entries;
        }

        @Override
        public int getGroupCount() {
            if (groups.size() <= 0) {
                return 0;
            }
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Steps in the header come from the StepSummary totals, while distance and calories are
         * summed from the group's workouts. A day with steps but no workouts therefore shows zero
         * distance and calories.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            View group = convertView;
            if (group == null) {
                group = inflater.inflate(R.layout.list_group_cloud_activity, parent, false);
            }
            if (groups != null && groups.size() > 0) {
                ImageView iv = (ImageView) group.findViewById(R.id.iv_expander);
                iv.setImageResource(isExpanded ? R.drawable.abc_ic_menu_cut_mtrl_alpha : R.drawable.abc_ic_menu_copy_mtrl_am_alpha);

                HistoryGroup item = groups.get(groupPosition);

                long totalCalories = 0;
                long totalDistance = 0;
                for (int i = 0; i < item.entries.size(); i++) {
                    WorkoutSummary2 summary = item.entries.get(i);
                    // totalCalories is shown below divided by 1000 as kcal.
                    totalCalories += summary.getCalories();
                    // Two workouts of 3,400 and 2,700 give 6,100, which the calorie label below
                    // shows as 6 kcal.
                    totalDistance += summary.getDistance();
                }

                DecimalFormat fmt = new DecimalFormat("#,###,###");
                String stepsStr = String.format("%s%s", fmt.format(item.totalSteps), getString(R.string.txt_steps));
                String distanceStr = workoutFormatter.formatDistanceValue(totalDistance);
                String caloriesStr = String.format("%s%s", fmt.format(totalCalories / 1000), getString(R.string.kcal));
                TextView tv = (TextView) group.findViewById(R.id.tv_summary_string);
                tv.setTypeface(Typeface.DEFAULT);

                tv.setText(String.format("%s %s%s %s", stepsStr, distanceStr, workoutFormatter.getUnitLabel(3), caloriesStr));

                TextView title;

                // The title depends on the fragment's category: 0 uses the relative day label, 1 a
                // "MMM d - MMM d" range, and 2 the month name. Ranges and months get a year prefix
                // outside the current year.
                if (HistoryFragment.this.categoryId == 0) {
                    Logger.debug(TAG, "m_categoryId -> HistoryDef.HISTORY_CATEGORY_DAYS");
                    title = (TextView) group.findViewById(R.id.tv_title);
                    title.setText(formatDayLabel(item.startTime));
                    title.setTypeface(Typeface.DEFAULT);
                } else if (HistoryFragment.this.categoryId == 1) {
                    Logger.debug(TAG, "m_categoryId -> HistoryDef.HISTORY_CATEGORY_WEEKS");
                    Date startDay = new Date(item.startTime * 1000);
                    Date endDay = new Date(item.endTime * 1000);
                    int thisYear = Calendar.getInstance().get(Calendar.YEAR);

                    title = (TextView) group.findViewById(R.id.tv_title);
                    title.setTypeface(Typeface.DEFAULT);
                    SimpleDateFormat fmt1 = new SimpleDateFormat("MMM d");
                    // Date.getYear counts from 1900, hence the added 1900 before comparing with
                    // Calendar.YEAR.
                    if (thisYear == startDay.getYear() + 1900) {
                        title.setText(String.format("%s - %s", fmt1.format(startDay), fmt1.format(endDay)));
                    } else {
                        title.setText(String.format("%d %s - %s", startDay.getYear() + 1900, fmt1.format(startDay), fmt1.format(endDay)));
                    }
                } else if (HistoryFragment.this.categoryId == 2) {
                    Logger.debug(TAG, "m_categoryId -> HistoryDef.HISTORY_CATEGORY_MONTHS");
                    Date startDay = new Date(item.startTime * 1000);
                    Date endDay = new Date(item.endTime * 1000);
                    int thisYear = Calendar.getInstance().get(Calendar.YEAR);

                    title = (TextView) group.findViewById(R.id.tv_title);
                    title.setTypeface(Typeface.DEFAULT);
                    SimpleDateFormat fmt1 = new SimpleDateFormat("MMM");
                    if (thisYear == startDay.getYear() + 1900) {
                        title.setText(String.format("%s", fmt1.format(startDay)));
                    } else {
                        title.setText(String.format("%d %s", startDay.getYear() + 1900, fmt1.format(startDay)));
                    }
                } else {
                    return null;
                }
            }
            return group;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
