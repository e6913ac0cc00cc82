/*
 * Shows a user's workout history as an expandable list, grouping records by day, week or month
 * depending on a category id. A loader with id 600 delivers the records to onLoadFinished, which
 * splits them into HistoryGroup buckets and hands that list to HistoryAdapter for drawing group
 * headers with totals and child rows with icons. The parent fragment, when it implements
 * HistoryListener, gets click, long-click and load callbacks. A focus range in seconds, set from
 * outside or restored from saved state, decides which group is bolded and which is scrolled to and
 * expanded. loadCategory only reloads while the fragment is resumed.
 */
package app.history;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.branotix.ilib.service.LocationRequest;
import com.branotix.fenvazo.ui.inspect.InspectController;
import com.fenvazo.ui.workout.WorkoutFormatter;

import logging.Logger;
import app.util.AppUtils2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoryFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<WorkoutRecord>> {
    final static private String TAG = HistoryFragment.class.getSimpleName();

    /**
     * Callbacks the parent fragment receives; the fragment checks getParentFragment() with
     * instanceof before each call, so a parent that does not implement this gets nothing.
     */
    public interface HistoryListener {
        void onWorkoutClick(WorkoutRecord workout);

        void onWorkoutLongClick(WorkoutRecord workout);
        /**
         * Called from onLoadFinished with a fresh copy of the loaded list, before the adapter is
         * updated.
         */
        void onWorkoutsLoaded(List<WorkoutRecord> workouts);
    }

    /**
     * Inflated in onCreateView; setupListView, showProgress and onLoadFinished all look up views
     * through it, so they need onCreateView to have run first.
     */
    private View rootView = null;
    /**
     * Package-visible adapter, created in setupListView and fed by onLoadFinished, onLoaderReset
     * and removeWorkout.
     */
    HistoryAdapter adapter;
    private ExpandableListView listView;
    /**
     * Built by onLoadFinished; when non-empty the adapter keeps this same list instance, so
     * removals in the adapter also show up here and in selectFocusedGroup.
     */
    private ArrayList<HistoryGroup> groups;
    /**
     * 0 groups by day, 1 by week, 2 by month; read by onLoadFinished for grouping and by
     * getGroupView for the header title.
     */
    private int categoryId;
    /**
     * Focus range start in seconds, converted from milliseconds by setFocusRange and saved in
     * onSaveInstanceState.
     */
    private long focusStart;
    private long focusEnd;
    /**
     * True between onResume and onPause; loadCategory does nothing while this is false.
     */
    private boolean resumed = false;

    /**
     * One header row of the list: a kind, an inclusive time span in seconds and the workouts that
     * fall inside it, in the order they were added.
     */
    private class HistoryGroup {
        // 0 - daily
        // 1 - weekly
        // 2 - monthly
        int kind;

        // period start, in seconds
        long startTime;

        // period end (inclusive), in seconds
        long endTime;

        ArrayList<WorkoutRecord> workouts;

        public HistoryGroup(int kind, long startTime, long endTime) {
            this.kind = kind;
            this.startTime = startTime;
            this.endTime = endTime;
            workouts = new ArrayList<>();
        }

        @Override
        public String toString() {
            // Debug text only: kind, span and workout count.
            return String.format("%d, %d, %d, count %d", kind, startTime, endTime, workouts.size());
        }

    }

    /**
     * Adapter over the group list; headers show totals for a span and children show one
     * WorkoutRecord each. Group and child ids are their positions, matching hasStableIds returning
     * false.
     */
    public class HistoryAdapter extends BaseExpandableListAdapter {

        private ArrayList<HistoryGroup> groups = null;

        /**
         * Not read by any of the methods here.
         */
        private long lastId = -1;
        private final LayoutInflater inflater;
        private WorkoutFormatter formatter;
        /**
         * Supplies the sport icon resource for a record's category in getChildView.
         */
        private final Formatter iconHelper;

        /**
         * Stored by setData, but getGroupView chooses the title format from the fragment's own
         * categoryId, not this one.
         */
        private int categoryId = -1;

        public HistoryAdapter(Context ctx) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            formatter = new WorkoutFormatter(ctx);
            iconHelper = new Formatter(ctx);
        }

        /**
         * Removes the first workout whose getId() equals the argument and stops; if that leaves
         * its group empty the group row is removed too. Callers must notify the list afterwards,
         * as HistoryFragment.removeWorkout does.
         */
        public void removeWorkout(long receiveTime) {

            if (groups == null) {
                return;
            }

            for (int i = 0; i < groups.size(); i++) {
                HistoryGroup g = groups.get(i);
                for (int j = 0; j < g.workouts.size(); j++) {
                    WorkoutRecord workoutRecord = g.workouts.get(j);
                    if (workoutRecord.getId() == receiveTime) {
                        g.workouts.remove(j);
                        if (g.workouts.size() <= 0) {
                            groups.remove(i);
                        }
                        return;
                    }

                }
            }
        }

        /**
         * Null or empty input becomes a new empty list, so the count methods below never see a
         * null list after this call. A non-empty list is kept by reference, not copied.
         */
        public void setData(ArrayList<HistoryGroup> g, int catId) {
            if (g == null || g.size() <= 0) {
                this.groups = new ArrayList<>();
            } else {
                this.groups = g;
            }

            this.categoryId = catId;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Guards the empty state set by setData(null, ...); a position on a non-empty list
            // must still be in range.
            if (groups.size() <= 0) {
                return null;
            }
            return groups.get(groupPosition).workouts.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Builds the child row label: "Today" or "Yesterday" from resources, else a long date when
         * the year differs from now and a short date otherwise, followed by a clock time.
         */
        private String formatDateTime(long seconds) {
            Date today = new Date(System.currentTimeMillis());
            Date theDate = new Date(seconds * 1000);
            // Yesterday is now minus 86400 seconds; only its day, month and year are compared. For
            // example, at 10:00 on day D this gives 10:00 on day D-1, so any time on D-1 matches.
            long yesterSec = today.getTime() / 1000 - (86400);
            Date yesterTmp = new Date(yesterSec * 1000);

            String dateStr = null;
            if (today.getDate() == theDate.getDate()
                    && today.getYear() == theDate.getYear()
                    && today.getMonth() == theDate.getMonth()) {
                dateStr = getString(R.string.key_today);
            } else if (yesterTmp.getYear() == theDate.getYear()
                    && yesterTmp.getMonth() == theDate.getMonth()
                    && yesterTmp.getDate() == theDate.getDate()) {
                dateStr = getString(R.string.key_yesterday);
            } else {
                if (today.getYear() != theDate.getYear()) {
                    dateStr = AppUtils2.formatDateLong(getActivity(), theDate);
                } else {
                    dateStr = AppUtils2.formatDateShort(getActivity(),
                            theDate);
                }
            }

            SimpleDateFormat sdf;
            // Follows the device's 12/24-hour setting: "HH:mm" gives 14:05, "hh:mm aa" gives 02:05
            // PM.
            if (DateFormat.is24HourFormat(getActivity())) {
                sdf = new SimpleDateFormat("HH:mm");
            } else {
                sdf = new SimpleDateFormat("hh:mm aa");
            }

            return String.format("%s - %s",
                    dateStr,
                    sdf.format(theDate));
        }

        /**
         * Same day labelling as formatDateTime but without the time part; used for daily group
         * titles.
         */
        private String formatDay(long seconds) {

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
            Date today = new Date(System.currentTimeMillis());
            Date theDate = new Date(seconds * 1000);
            long yesterSec = today.getTime() / 1000 - (86400);
            Date yesterTmp = new Date(yesterSec * 1000);

            String dateStr = null;
            if (today.getDate() == theDate.getDate()
                    && today.getYear() == theDate.getYear()
                    && today.getMonth() == theDate.getMonth()) {
                dateStr = getString(R.string.key_today);
            } else if (yesterTmp.getYear() == theDate.getYear()
                    && yesterTmp.getMonth() == theDate.getMonth()
                    && yesterTmp.getDate() == theDate.getDate()) {
                dateStr = getString(R.string.key_yesterday);
            } else {
                if (today.getYear() != theDate.getYear()) {
                    dateStr = AppUtils2.formatDateLong(getActivity(), theDate);
                } else {
                    dateStr = AppUtils2.formatDateShort(getActivity(),
                            theDate);
                }
            }

            return String.format("%s", dateStr);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            // Child rows are views that may be reused, so every icon below sets its visibility in
            // both branches to clear state left from an earlier row.
            WorkoutRecord item = (WorkoutRecord) getChild(groupPosition, childPosition);

            View vi = convertView;
            if (vi == null) {
                vi = inflater
                        .inflate(R.layout.listview_child_row, parent, false);
            }

            TextView time = (TextView) vi.findViewById(R.id.text_categoryName);
            time.setText(String.format("%s", formatDateTime(item.getStartEpoch())));

            ImageView catIcon = (ImageView) vi
                    .findViewById(R.id.IconEntry);
            // The category is cast to int because the icon lookup takes an int.
            catIcon.setImageResource(iconHelper.getSportIcon((int) item.getCategory()));

            TextView des = (TextView) vi
                    .findViewById(R.id.text_categoryDescription);
            des.setText(item.getDescription());

            TextView tvDistance = (TextView) vi
                    .findViewById(R.id.duration);
            tvDistance
                    .setText(formatter.formatDistance(item.getDistance()));

            TextView tvSpeed = (TextView) vi.findViewById(R.id.averageSpeed);
            tvSpeed.setText(formatter.formatSpeed(item.getAverageSpeed()));

            TextView tvCalories = (TextView) vi
                    .findViewById(R.id.calories);
            // Calories go straight to setText; the value's type decides whether it is shown as
            // text or looked up as a string resource.
            tvCalories.setText(item.getCalories());

            // Subtype 2 picks the blue variant of the sub icon; any other subtype picks the white
            // one.
            boolean hasSkipSub = (item.getSubType() == 2);
            long flags = item.getFlags();

            // sub icon
            final ImageView viewSub = (ImageView) vi.findViewById(R.id.sub_entry);
            // Only the first bit that matches in this chain sets the sub icon, so a record with
            // several of these bits shows one icon. The order is 0x1, 0x10, 0x20, 0x40, 0x80,
            // 0x100, 0x200, 0x800, 0x400, 0x1000; for example flags 0x30 shows the 0x10 icon.
            if ((flags & 0x1) == 0x1) {
                viewSub.setVisibility(View.VISIBLE);
                viewSub.setImageResource(hasSkipSub ? R.drawable.ic_gps_on_blue
                        : R.drawable.ic_gps_on_white);
            } else if ((flags & 0x10) == 0x10) {
                viewSub.setVisibility(View.VISIBLE);
                viewSub.setImageResource(hasSkipSub ? R.drawable.ic_bike_use_gps_on_blue
                        : R.drawable.ic_bike_use_gps_on_white);
            } else if ((flags & 0x20) == 0x20) {
                viewSub.setVisibility(View.VISIBLE);
                viewSub.setImageResource(hasSkipSub ? R.drawable.ic_hiking_gps_on_blue
                        : R.drawable.ic_hiking_gps_on_white);
            } else if ((flags & 0x40) == 0x40) {
                viewSub.setVisibility(View.VISIBLE);
                viewSub.setImageResource(hasSkipSub ? R.drawable.ic_snowboard_gps_on_blue
                        : R.drawable.ic_snowboard_gps_on_white);
            } else if ((flags & 0x80) == 0x80) {
                viewSub.setVisibility(View.VISIBLE);
                viewSub.setImageResource(hasSkipSub ? R.drawable.ic_ski_gps_on_blue
                        : R.drawable.ic_ski_gps_on_white);
            } else if ((flags & 0x100) == 0x100) {
                viewSub.setVisibility(View.VISIBLE);
                viewSub.setImageResource(hasSkipSub ? R.drawable.wing_up_blue
                        : R.drawable.wing_up_white);
            } else if ((flags & 0x200) == 0x200) {
                viewSub.setVisibility(View.VISIBLE);
                viewSub.setImageResource(hasSkipSub ? R.drawable.ic_walking_use_gps_on_blue
                        : R.drawable.ic_walking_use_gps_on_white);
            } else if ((flags & 0x800) == 0x800) {
                viewSub.setVisibility(View.VISIBLE);
                viewSub.setImageResource(hasSkipSub ? 2131165301
                        : 2131165299);
            } else if ((flags & 0x400) == 0x400) {
                viewSub.setVisibility(View.VISIBLE);
                viewSub.setImageResource(hasSkipSub ? R.drawable.ic_wheel_barrow_use_gps_on_blue
                        : R.drawable.ic_wheel_barrow_use_gps_on_white);
            } else if ((flags & 0x1000) == 0x1000) {
                viewSub.setVisibility(View.VISIBLE);
                viewSub.setImageResource(hasSkipSub ? R.drawable.ic_static_cycle_use_gps_on_blue
                        : R.drawable.ic_static_cycle_use_gps_on_white);
            } else {
                viewSub.setVisibility(View.GONE);
            }

            // gps icon
            ImageView ivGps = (ImageView) vi.findViewById(R.id.gps_entry);
            // The GPS badge is decided by LocationRequest.hasFlag on the same flags value,
            // separately from the sub icon chain above.
            if (LocationRequest.hasFlag(flags)) {
                ivGps.setVisibility(View.VISIBLE);
                ivGps.setImageResource(R.drawable.ic_gps_icon_white);
            } else {
                ivGps.setVisibility(View.GONE);
            }

            // heartrate icon
            ImageView ivHeartRate = (ImageView) vi.findViewById(R.id.heart_entry);
            // Bit 0x4 shows the heart rate badge, independent of the other bits.
            if ((flags & 0x4) == 0x4) {
                ivHeartRate.setVisibility(View.VISIBLE);
                ivHeartRate.setImageResource(R.drawable.ic_heartrate);
            } else {
                ivHeartRate.setVisibility(View.GONE);
            }

            // photo icon
            boolean hasPhoto = item.hasPhoto();
            final ImageView viewPhoto = (ImageView) vi.findViewById(R.id.ivPhoto);
            // Null-checked because the row layout may not contain this view; when absent, photo
            // state is simply not shown.
            if (viewPhoto != null) {
                viewPhoto.setImageResource(R.drawable.ic_camera_black_24dp);
                viewPhoto.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
            }

            return vi;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groups.size() <= 0) {
                return 0;
            }
            return groups.get(groupPosition).workouts.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groups.size() <= 0) {
                return null;
            }
            return groups.get(groupPosition).workouts;
        }

        @Override
        public int getGroupCount() {
            // Returns 0 for the empty list set by setData; otherwise it returns the group count.
            if (groups.size() <= 0) {
                return 0;
            }
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            // The view is inflated before the empty check so an empty list still gets a non-null
            // header view back.
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.listview_group_row, parent, false);
            }

            if (groups == null || groups.size() <= 0) {
                return convertView;
            }

            ImageView indicator = (ImageView) convertView
                    .findViewById(R.id.group_indicator);
            // The arrow drawn here replaces the default indicator removed in setupListView.
            indicator.setImageResource(isExpanded ? R.drawable.ic_arrow_down_black
                    : R.drawable.ic_arrow_right_black);

            HistoryGroup g = groups.get(groupPosition);

            boolean selectedGroup = false;
            // A header is bold when its span fully contains the focus range. This test is the
            // reverse of selectFocusedGroup, which needs the group span to lie inside the focus
            // range.
            if (g.startTime <= focusStart && g.endTime >= focusEnd) {
                selectedGroup = true;
            }

            // Totals are summed in longs over every workout in the group; duration is cast to int
            // only when formatted.
            long distance = 0, totDuration = 0, totalSteps = 0;
            for (int i = 0; i < g.workouts.size(); i++) {
                WorkoutRecord wo = g.workouts.get(i);
                totDuration += wo.getDuration();
                distance += wo.getDistance();
                totalSteps += wo.getSteps();
            }

            String sDis = formatter
                    .formatDistanceValue(distance);
            String sDuration = formatter.formatHms((int) totDuration);
            DecimalFormat df = new DecimalFormat("#,###,###");
            // Steps are divided by 1000 with integer division before formatting; for example
            // 12,345 steps gives 12, shown with the key_km suffix.
            String sSteps = String.format("%s%s",
                    df.format(totalSteps / 1000), getString(R.string.key_km));

            // Bottom line is "duration distance+unit steps", with the unit label taken from the
            // formatter for index 3.
            String exDataStat = String.format("%s %s%s %s", sDuration, sDis, formatter.getUnitLabel(3), sSteps);

            TextView group_bottombar = (TextView) convertView
                    .findViewById(R.id.group_bottombar);
            group_bottombar.setTypeface(selectedGroup ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            group_bottombar.setText(exDataStat);

            // Title format is chosen from the fragment's categoryId field: daily uses formatDay on
            // the span start.
            if (HistoryFragment.this.categoryId == 0) {
                Logger.log(TAG, "m_categoryId -> HistoryDef.HISTORY_CATEGORY_DAYS");
                TextView group_title = (TextView) convertView
                        .findViewById(R.id.group_title);
                group_title.setText(formatDay(g.startTime));
                group_title.setTypeface(selectedGroup ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

            } else if (HistoryFragment.this.categoryId == 1) {
                Logger.log(TAG, "m_categoryId -> HistoryDef.HISTORY_CATEGORY_WEEKS");
                Date dayStart = new Date(g.startTime * 1000);
                Date dayEnd = new Date(g.endTime * 1000);
                Calendar c = Calendar.getInstance();
                final int curr_year = c.get(Calendar.YEAR);
                TextView group_title = (TextView) convertView
                        .findViewById(R.id.group_title);
                group_title.setTypeface(selectedGroup ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                String strValue;
                // Date.getYear() counts from 1900, hence the +1900. A week in the current year
                // shows "start - end"; any other year puts the four-digit start year in front.
                if (curr_year == (dayStart.getYear() + 1900)) {
                    strValue = String.format("%s - %s", AppUtils2.formatDateShort(
                            getContext(), dayStart), AppUtils2.formatDateShort(
                            getContext(), dayEnd));
                } else {
                    strValue = String.format("%d %s - %s", (dayStart.getYear() + 1900),
                            AppUtils2.formatDateShort(getContext(),
                                    dayStart), AppUtils2.formatDateShort(
                                    getContext(), dayEnd));
                }

                group_title.setText(strValue);

            } else if (HistoryFragment.this.categoryId == 2) {
                Logger.log(TAG, "m_categoryId -> HistoryDef.HISTORY_CATEGORY_MONTHS");
                Date dayStart = new Date(g.startTime * 1000);
                Date dayEnd = new Date(g.endTime * 1000);
                Calendar c = Calendar.getInstance();
                final int curr_year = c.get(Calendar.YEAR);

                TextView group_title = (TextView) convertView
                        .findViewById(R.id.group_title);
                group_title.setTypeface(selectedGroup ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                String strValue;
                // Monthly titles are the short month name, with the year in front when it is not
                // the current year; the year comes from the span start only.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM");
                if (curr_year == (dayStart.getYear() + 1900)) {
                    strValue = String.format("%s", sdf.format(dayStart));
                } else {
                    strValue = String.format("%d %s", (dayStart.getYear() + 1900), sdf.format(dayStart));
                }

                group_title.setText(strValue);
            } else {
                return null;
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Refreshes the adapter, then selects and expands the first group whose span lies inside the
     * focus range. Called after each load and after setFocusRange; it does nothing beyond the
     * refresh until both the list view and groups exist.
     */
    private void selectFocusedGroup() {

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (listView == null || groups == null) {
            return;
        }

        for (int i = 0; i < groups.size(); i++) {
            HistoryGroup hg = groups.get(i);

            if (hg.startTime >= focusStart && hg.endTime <= focusEnd) {
                listView.setSelectedGroup(i);

                // Selection is set again after expanding so the list settles on the group header
                // once its children appear.
                if (!listView.isGroupExpanded(i)) {
                    listView.expandGroup(i);
                    listView.setSelectedGroup(i);
                }
                break;
            }
        }

    }

    /**
     * Wires the list view's click, long-click, group-click and touch listeners, then attaches an
     * adapter with empty data so count queries work before the first load finishes.
     */
    private void setupListView() {

        listView = (ExpandableListView) rootView.findViewById(R.id.listView);
        listView.setOverScrollMode(ExpandableListView.OVER_SCROLL_NEVER);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                Logger.log(TAG, "onChildClick group = " + groupPosition
                        + " childPosition = " + childPosition);

                // Clicks reach only a parent fragment implementing HistoryListener; the click is
                // consumed either way.
                Fragment parentFragment = getParentFragment();

                if (parentFragment instanceof HistoryListener) {
                    WorkoutRecord w = (WorkoutRecord) adapter.getChild(groupPosition,
                            childPosition);

                    ((HistoryListener) parentFragment).onWorkoutClick(w);
                    return true;
                }
                return true;
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The id here is a packed position; only child rows are handled, so a long press
                // on a header returns false and falls through to default handling.
                int type = ExpandableListView.getPackedPositionType(id);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    int childPosition = ExpandableListView.getPackedPositionChild(id);

                    WorkoutRecord w = (WorkoutRecord) adapter.getChild(groupPosition,
                            childPosition);
                    Logger.log(TAG, "long click workout id = " + w.getId());

                    Fragment parent = getParentFragment();
                    if (parent instanceof HistoryListener) {
                        ((HistoryListener) parent).onWorkoutLongClick(w);
                        return true;
                    }

                    return true;
                }

                return false;
            }
        });
        // Toggles expansion manually and returns true, so the list's own group-click handling does
        // not also toggle the group.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                Logger.log(TAG, "onGroupClick group =" + groupPosition + " id = " + id);

                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition, true);
                }

                return true;
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Fragment parent = getParentFragment();
                // Looks up the InspectController placed in the parent's child fragment manager.
                // While a finger is down or moving on the list it is told touching is true, and on
                // lift it is told false; returning false leaves scrolling to the list.
                InspectController ic = (InspectController) parent.getChildFragmentManager()
                        .findFragmentById(R.id.fragmentInspect);
                if (ic == null) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        ic.setTouching(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        ic.setTouching(false);
                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        // The default indicator is removed because getGroupView draws its own arrow.
        listView.setGroupIndicator(null);
        adapter = new HistoryAdapter(getActivity());
        // Category 0 with null data gives the adapter an empty list until onLoadFinished supplies
        // groups.
        adapter.setData(null, 0);
        listView.setAdapter(adapter);
    }

    /**
     * The category goes into arguments under "m_categoryId", the same key onCreate reads and
     * onSaveInstanceState writes.
     */
    public static HistoryFragment newInstance(int categoryId) {
        HistoryFragment newFragment = new HistoryFragment();

        Bundle args = new Bundle();
        args.putInt("m_categoryId", categoryId);
        newFragment.setArguments(args);

        return newFragment;
    }

    private void showProgress(boolean visible) {
        // Looked up each time and null-checked, so a layout without the bar is tolerated.
        ProgressBar progBar = (ProgressBar) rootView.findViewById(R.id.prog_bar);
        if (progBar != null) {
            progBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Converts the loaded records into groups for the current categoryId, tells the parent,
     * updates and expands the list, then applies the focus selection. The weekly and monthly
     * passes stop scanning at the first record older than the window, and the daily pass starts a
     * new group whenever a record leaves the current day. All three rely on records arriving
     * newest first.
     */
    @Override
    public void onLoadFinished(Loader<List<WorkoutRecord>> loader, List<WorkoutRecord> rs) {
        // A working copy, because the weekly and monthly passes remove records from it as they are
        // grouped, while rs stays intact for the listener.
        final ArrayList<WorkoutRecord> dbRecords = new ArrayList<>();
        for (int i = 0; i < rs.size(); i++) {
            dbRecords.add(rs.get(i));
        }

        if (groups != null) {
            groups.clear();
        }
        // A new list each time; the old one is cleared first, and when non-empty that old list is
        // the same instance the adapter held.
        groups = new ArrayList<>();
        if (dbRecords.size() > 0) {

            if (categoryId == 0) {
                HistoryGroup group = null;

                long startHours = 0;
                long endHours = 0;
                Date dd = null;
                for (int i = 0; i < dbRecords.size(); i++) {
                    WorkoutRecord w = dbRecords.get(i);

                    // Opens a day window in local time, from 00:00:00 to 23:59:59, around the
                    // current record's start time.
                    if (dd == null) {
                        dd = new Date(w.getStartEpoch() * 1000);
                        dd.setHours(0);
                        dd.setMinutes(0);
                        dd.setSeconds(0);
                        startHours = dd.getTime() / 1000;

                        dd.setHours(23);
                        dd.setMinutes(59);
                        dd.setSeconds(59);
                        endHours = dd.getTime() / 1000;

                        group = new HistoryGroup(0,
                                startHours, endHours);
                    }

                    // Example, newest first: 18:00 D, 09:00 D, 20:00 D-1. The first two join the D
                    // group; the third falls outside, so the D group is stored, i-- makes the loop
                    // revisit it, and with dd reset a D-1 window opens for it.
                    if (w.getStartEpoch() >= startHours
                            && w.getStartEpoch() <= endHours) {
                        // in the time period
                        group.workouts.add(w);
                    } else {
                        // new group
                        groups.add(group);

                        // redo the same record
                        i--;
                        group = null;
                        dd = null;
                    }

                }

                // The last open group is never closed inside the loop, so it is added here.
                if (group != null) {
                    groups.add(group);
                }

            } else if (categoryId == 1) {
                Logger.log(TAG, "HistoryDef.HISTORY_CATEGORY_WEEKS");
                Calendar cal = Calendar.getInstance();
                int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
                int yearCurr = cal.get(Calendar.YEAR);
                int monthOfYear = cal.get(Calendar.MONTH);
                // Month index counts from 0, so this applies from March onwards. For example, with
                // month 11 and week 1, the window is built for week 53 of the current year
                // instead.
                if (monthOfYear > 1 && weekOfYear <= 1) {
                    // late in the year the week number can wrap to 1
                    weekOfYear = 53;
                }

                Date[] window = AppUtils2.getWeekRange(weekOfYear,
                        yearCurr);
                long wStart = window[0].getTime() / 1000;
                long wEnd = window[1].getTime() / 1000;

                // Each pass collects every record inside the current week window, then steps the
                // window back one week. It ends when no records remain or when the window start
                // reaches 2012 or earlier; records older than that get no group.
                loop:
                while (dbRecords.size() > 0) {
                    HistoryGroup group = null;
                    for (int i = 0; i < dbRecords.size(); i++) {
                        WorkoutRecord w = dbRecords.get(i);

                        long time = w.getStartEpoch();

                        if (time >= wStart && time <= wEnd) {

                            // in the time period
                            if (group == null) {
                                group = new HistoryGroup(1,
                                        wStart, wEnd);
                            }
                            group.workouts.add(w);

                            dbRecords.remove(i);

                            Logger.log(TAG, String.format("remain data size -> %d", dbRecords.size()));
                            // Removing shifts later records down, so the scan restarts from index
                            // 0 of the shrunken list.
                            i = -1;
                            continue;

                        } else if (time < wStart) {
                            // break for this week
                            break;
                        }
                    }

                    if (group != null) {
                        // new group
                        groups.add(group);
                    }

                    if (dbRecords.size() <= 0) {
                        // no more work
                        Logger.log(TAG, "No data...");
                        break loop;
                    }

                    // One week is 7 * 24 * 60 * 60 = 604800 seconds, applied to both ends so the
                    // window keeps its width.
                    wStart -= 7 * 24 * 60 * 60;
                    wEnd -= 7 * 24 * 60 * 60;

                    Date dStart = new Date(wStart * 1000);
                    if (dStart.getYear() + 1900 <= 2012) {
                        Logger.log(TAG, "<= 2012...");
                        break;
                    }
                }

            } else if (categoryId == 2) {
                Calendar c = Calendar.getInstance();
                int curr_year = c.get(Calendar.YEAR);
                int curr_month = c.get(Calendar.MONTH); // 0-11

                Logger.log(TAG, String.format("curMonth -> " + curr_month));

                boolean reachOldest = false;
                // Walks months newest first, from the current month of the current year down
                // through every earlier month to 2012, making one group per month that has
                // records. For example, with current month index 3 the months checked are 3, 2, 1,
                // 0, then 11 down to 0 of the previous year.
                while (dbRecords.size() > 0 && !reachOldest) {
                    for (int y = curr_year; y >= 2012 /* long time ago */; y--) {
                        int monthStart = 11;
                        if (y == curr_year) {
                            monthStart = curr_month;
                        }

                        for (int m = monthStart; m >= 0; m--) {
                            // AppUtils2.getMonthRange gives the month's start and end; both are
                            // compared in seconds, inclusive at each end.
                            Date[] dd = AppUtils2.getMonthRange(y, m);
                            Logger.log(TAG, String.format(
                                    "getMonthStartEnd -> year %d month %d = %s to %s",
                                    y, m,
                                    dd[0].toLocaleString(),
                                    dd[1].toLocaleString()));
                            HistoryGroup group = null;
                            for (int k = 0; k < dbRecords.size(); k++) {
                                WorkoutRecord w = dbRecords.get(k);

                                long time = w.getStartEpoch();

                                if (time >= (dd[0].getTime() / 1000)
                                        && time <= (dd[1].getTime() / 1000)) {

                                    // in the time period
                                    if (group == null) {
                                        group = new HistoryGroup(
                                                2,
                                                (dd[0].getTime() / 1000),
                                                (dd[1].getTime() / 1000)
                                        );
                                    }
                                    group.workouts.add(w);

                                    dbRecords.remove(k);

                                    Logger.log(TAG, String.format("remain data size -> %d", dbRecords.size()));
                                    k = -1;
                                    continue;

                                } else if (time < (dd[0].getTime() / 1000)) {
                                    // break for this month
                                    break;
                                }
                            }

                            if (group != null) {
                                // new group
                                groups.add(group);
                            }

                            if (dbRecords.size() <= 0) {
                                // no more work
                                Logger.log(TAG, "No data...");
                                break;
                            }

                            // Once a month in 2012 or earlier has been scanned, reachOldest ends
                            // the outer while after this sweep, so records older than that are not
                            // grouped.
                            if (dd[0].getYear() + 1900 <= 2012) {
                                Logger.log(TAG, "<= 2012...");
                                reachOldest = true;
                                break;
                            }
                        }

                        if (dbRecords.size() <= 0) {
                            Logger.log(TAG, "No data...");
                            break;
                        }
                    }

                    if (dbRecords.size() <= 0) {
                        Logger.log(TAG, "No data...");
                        break;
                    }
                }

            }
        }

        // let's inform listener first
        Fragment parent = getParentFragment();

        // The parent is told before the adapter changes and gets its own copy of the full
        // unfiltered list.
        if (parent instanceof HistoryListener) {
            ((HistoryListener) parent).onWorkoutsLoaded(new ArrayList<>(rs));
        }

        adapter.setData(groups, categoryId);
        adapter.notifyDataSetChanged();

        // expand all
        for (int i = 0; i < groups.size(); i++) {
            // Every group is expanded without animation each time data loads.
            listView.expandGroup(i, false);
        }

        showProgress(false);
        listView.setVisibility(View.VISIBLE);

        // The empty view is attached only after the first load, so the placeholder does not show
        // while the progress bar is up.
        listView.setEmptyView(rootView.findViewById(R.id.vwEmpty));

        // select the group inside the focused range
        selectFocusedGroup();
    }

    /**
     * Starts or restarts loader 600 for a new category, only while resumed. The field is set
     * before the loader checks, so whatever result arrives next is grouped by this category. A
     * load already in progress causes the request to be dropped.
     */
    public void loadCategory(int categoryId) {

        if (!resumed) {
            return;
        }

        this.categoryId = categoryId;

        showProgress(true);

        Bundle args = new Bundle();
        args.putInt("category", categoryId);
        Loader loader = getActivity().getSupportLoaderManager().getLoader(600);
        if (loader == null) {
            getActivity().getSupportLoaderManager().initLoader(600, args, this);
        } else {
            // The cast assumes loader 600 is always the WorkoutLoader built in onCreateLoader.
            if (((WorkoutLoader) loader).isLoading()) {
                // a load is already running, ignore this request
                return;
            }
            getActivity().getSupportLoaderManager().restartLoader(600, args, this);
        }
    }

    /**
     * Removes a workout by id from the shown groups without reloading, then tells the list to
     * refresh.
     */
    public void removeWorkout(long wid) {

        adapter.removeWorkout(wid);
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Takes a range in milliseconds and stores it in seconds by integer division, so 1700000000999
     * becomes 1700000000. An unchanged range returns early without refreshing the list.
     */
    public void setFocusRange(long start, long to) {

        long stampS = start / 1000;
        long stampE = to / 1000;

        if (focusStart == stampS && focusEnd == stampE) {
            return;
        }

        // start/to in milli-seconds!
        focusStart = stampS;
        focusEnd = stampE;

        selectFocusedGroup();
    }

    /**
     * Starts loader 600 with the category restored in onCreate, or restarts it if one already
     * exists, whatever the resumed state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showProgress(true);

        Bundle args = new Bundle();
        args.putInt("category", categoryId);
        Loader loader = getActivity().getSupportLoaderManager().getLoader(600);
        if (loader == null) {
            getActivity().getSupportLoaderManager().initLoader(600, args, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(600, args, this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Arguments supply the category first; saved state, when present, overrides it and also
     * restores the focus range.
     */
    @Override
    public void onCreate(Bundle saveInstanceState) {

        Bundle arg = getArguments();
        if (arg != null) {
            categoryId = arg.getInt("m_categoryId");
        }

        if (saveInstanceState != null) {
            categoryId = saveInstanceState.getInt("m_categoryId");
            focusStart = saveInstanceState.getLong("m_focusStart");
            focusEnd = saveInstanceState.getLong("m_focusEnd");
        }
        super.onCreate(saveInstanceState);
    }

    @Override
    public Loader<List<WorkoutRecord>> onCreateLoader(int id, Bundle args) {

        // Reads the "category" key that loadCategory and onActivityCreated put in the loader
        // arguments, not the "m_categoryId" key used for fragment state.
        int catId = args.getInt("category");

        Loader<List<WorkoutRecord>> loader = new WorkoutLoader(getActivity(), catId);

        return loader;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without a parent, so layout params from the container are not
        // applied to the root.
        rootView = inflater.inflate(R.layout.frag_history, null);

        setupListView();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The loader is destroyed with the view, so the next onActivityCreated starts a fresh one
        // instead of restarting a stale one.
        AppUtils2.destroyLoader(getActivity(), 600);
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader<List<WorkoutRecord>> loader) {
        // Empties the adapter through setData(null, -1), leaving it an empty list rather than
        // null; it does not call notifyDataSetChanged here.
        adapter.setData(null, -1);
    }

    @Override
    public void onPause() {
        // Cleared so loadCategory calls made while paused are ignored.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same keys onCreate reads back; the focus range is stored in seconds.
        outState.putInt("m_categoryId", categoryId);
        outState.putLong("m_focusStart", focusStart);
        outState.putLong("m_focusEnd", focusEnd);
    }
}
