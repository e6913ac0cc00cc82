/*
 * Shows one saved workout as a list of rows, and lets the user edit the workout's description,
 * weather and comment in place. A loader built from the workout id fills EntryAdapter, and
 * onLoadFinished hands it the rows and reveals the list. Tapping an editable row opens a dialog.
 * Its callback, onConfirmed or onSelectDone, writes the change through DataManager and then calls
 * reloadWorkout, which restarts the same loader so the list shows the saved values. The workout id
 * is the shared state: onCreate sets it, reloadWorkout replaces it, and onSaveInstanceState keeps
 * it.
 */
package com.branotix.fenvazo.ui.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.util.AppUtils2;
import app.util.DashboardCallbacks;
import app.util.TextInputDialog;

import app.history.Formatter;
import app.history.HistoryItem;

import app.training.TrainingPlan.DayData;
import app.training.DataManager;
import app.training.WorkoutSummary2;

import com.branotix.ilib.service.LocationRequest;
import com.branotix.fenvazo.R;

import java.util.ArrayList;
import java.util.List;

public class WorkoutDetailFragment extends ListFragment
    implements LoaderManager.LoaderCallbacks<List<HistoryItem>>,
    TextInputDialog.TextInputListener, DashboardCallbacks.DashboardActionListener {
    private static final String TAG = WorkoutDetailFragment.class.getSimpleName();

    /**
     * One id serves getLoader, initLoader, restartLoader and destroyLoader. They all go through
     * the activity's LoaderManager rather than this fragment's, so the id must not collide with
     * other loaders in that activity.
     */
    private static final int ID_LOADER_WORKOUT = 601;
    /**
     * This one key is used in three bundles: the fragment arguments, the saved instance state and
     * the loader arguments.
     */
    private static final String KEY_WORKOUT_ID = "m_workoutId";
    /**
     * The dialog tags also act as guards, so a second tap cannot stack a second copy of an open
     * dialog.
     */
    private static final String DIALOG_WEATHER = "DIALOG_WEATHER";
    private static final String EDIT_DESCRIPTION = "EDIT_DESCRIPTION";
    private static final String EDIT_COMMENT = "EDIT_COMMENT";

    EntryAdapter adapter;
    /**
     * Read by every dialog and save path to fetch the cached entry. Any change to it must go
     * through reloadWorkout so the shown rows match.
     */
    private long workoutId;

    public WorkoutDetailFragment() {
    }

    /**
     * The comment lives on the day summary found by the workout's time, not on the entry itself.
     * If no summary exists, no dialog opens.
     */
    private void showCommentDialog() {
        DataManager data = new DataManager(getActivity());
        WorkoutSummary2 entry = data.getCachedDayEntry(workoutId);
        DayData summary = data.getSummaryFor(entry.getTime());
        if (summary == null) {
            return;
        }
        String comment = summary.comment == null ? "" : summary.comment;
        if (comment.isEmpty()) {
            // The dialog is prefilled with placeholder text when there is no comment, and
            // onConfirmed treats that placeholder as unchanged.
            comment = getString(R.string.description_empty);
        }

        final FragmentManager fm = getChildFragmentManager();
        // Opens the dialog only if none with this tag is attached to the child manager. This
        // covers double taps and recreation, when the manager restores the existing dialog.
        if (fm.findFragmentByTag(WorkoutDetailFragment.EDIT_COMMENT) == null) {
            // The leading 1 is the target that onConfirmed tests to choose the comment branch.
            DialogFragment dlg = TextInputDialog.newInstance(1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                , getString(R.string.edit_text_title), comment, 512, 0, getString(android.R.string.ok), true);
            dlg.show(fm, EDIT_COMMENT);
            dlg.setCancelable(true);
        }
    }


    private void showDescriptionDialog() {
        DataManager data = new DataManager(getActivity());
        WorkoutSummary2 entry = data.getCachedDayEntry(workoutId);
        // An empty custom description is replaced by the sport name for the entry's type, so the
        // dialog never starts blank.
        String description = entry.getTypeDescription();
        if (description.isEmpty()) {
            description = new Formatter(getActivity()).getSportName(entry.getType());
        }

        final FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(WorkoutDetailFragment.EDIT_DESCRIPTION) == null) {
            // The leading 0 is the target that onConfirmed tests to choose the description branch.
            DialogFragment dlg = TextInputDialog.newInstance(0, InputType.TYPE_CLASS_TEXT, getString(R.string.edit_text_title), description, 64, 0, getString(android.R.string.ok), true);
            dlg.show(fm, EDIT_DESCRIPTION);
            dlg.setCancelable(true);
        }
    }

    private void showWeatherDialog() {
        DataManager data = new DataManager(getContext());
        WorkoutSummary2 entry = data.getCachedDayEntry(workoutId);

        final FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(WorkoutDetailFragment.DIALOG_WEATHER) == null) {
            // The weather numbers 0 (unknown) to 20, each with its name and icon.
            Formatter formatter = new Formatter(getContext());
            // The array size fixes the range shown to the user, and each index is the weather
            // value that onSelectDone stores.
            String[] names = new String[21];
            int[] icons = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = getString(formatter.getWeatherLabel(i));
                icons[i] = formatter.getWeatherIcon(i);
            }
            // The entry's current weather is passed as the starting selection, and the user's
            // choice comes back through onSelectDone.
            DialogFragment dlg = DashboardCallbacks.newInstance(0, entry.getWeather(), getString(R.string.outdoor_weather), icons, names);
            dlg.show(fm, DIALOG_WEATHER);
            dlg.setCancelable(true);
        }
    }

    public static WorkoutDetailFragment newInstance(long id) {
        WorkoutDetailFragment f = new WorkoutDetailFragment();

        // Supply the workout id as an argument.
        Bundle args = new Bundle();
        // onCreate reads this back, unless saved state holds a newer id.
        args.putLong(KEY_WORKOUT_ID, id);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onLoadFinished(Loader<List<HistoryItem>> loader, List<HistoryItem> data) {
        // Replaces all rows at once, so a reload never mixes rows from the old and new workouts.
        adapter.replaceItems(data);

        // Animates only when the fragment is already visible. During first creation or restore the
        // list appears without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Hides the list, stores the new id and restarts the loader with it. restartLoader drops the
     * previous loader's data, and onLoadFinished shows the list again.
     */
    public void reloadWorkout(long workoutId) {
        setListShown(false);
        this.workoutId = workoutId;

        Bundle b = new Bundle();
        b.putLong(KEY_WORKOUT_ID, this.workoutId);
        getActivity().getSupportLoaderManager().restartLoader(ID_LOADER_WORKOUT, b, this);
    }

    public void onDialogCancel() {
    }

    @Override
    public void onConfirmed(int target, String value) {
        if (target == 0) {
            // Update description
            DataManager data = new DataManager(getActivity());
            WorkoutSummary2 entry = data.getCachedDayEntry(workoutId);
            // Only an exact match with the stored description counts as no change. Otherwise the
            // new text is saved.
            if (value.equals(entry.getTypeDescription())) {
                // No change
                return;
            }

            entry.setTypeDescription(value);
            // onSelectDone calls the same save method but passes a different constant.
            data.saveEntryWithTime(workoutId, entry, 1125899906842624L);

        } else if (target == 1) {
            // Update comment
            DataManager data = new DataManager(getActivity());
            WorkoutSummary2 entry = data.getCachedDayEntry(workoutId);
            // Looks up the same day summary by time that showCommentDialog displayed.
            DayData summary = data.getSummaryFor(entry.getTime());

            String comment = summary.comment == null ? "" : summary.comment;
            // Confirming untouched text saves nothing. For example, if the stored comment is empty
            // and the dialog showed the description_empty placeholder, confirming that placeholder
            // leaves the comment empty instead of storing the placeholder text.
            if (TextUtils.equals(value, comment)
                || (comment.isEmpty() && TextUtils.equals(value, getString(R.string.description_empty)))) {
                // No change
                return;
            }

            summary.comment = value;
            // saveRecords takes a list, so the single edited summary is wrapped in a one-element
            // list.
            ArrayList<DayData> records = new ArrayList<>();
            records.add(summary);
            data.saveRecords(records);

        } else {
            // An unknown target returns early, so it never triggers a reload.
            return;
        }

        // Reloads only after a real save. Both no-change paths above return before this point.
        reloadWorkout(workoutId);
    }

    @Override
    public void onCancelled(int target) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // getView tags each editable row view with its row type, and this listener reads that tag
        // back to pick the matching dialog.
        adapter = new EntryAdapter(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast unboxes the Integer that getView stored with setTag.
                int type = (int) view.getTag();
                if (type == HistoryRow.TYPE_DESCRIPTION) {
                    showDescriptionDialog();
                } else if (type == HistoryRow.TYPE_WEATHER) {
                    showWeatherDialog();
                } else if (type == HistoryRow.TYPE_COMMENT) {
                    showCommentDialog();
                }
            }
        });

        setListAdapter(adapter);
        // The list stays hidden until onLoadFinished delivers the first rows.
        setListShown(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        Bundle b = new Bundle();
        b.putLong(KEY_WORKOUT_ID, workoutId);
        // If a loader with this id already exists, initLoader would keep it and ignore the new
        // bundle. restartLoader instead forces a load for the current workoutId.
        Loader<List<HistoryItem>> loader = getActivity().getSupportLoaderManager().getLoader(ID_LOADER_WORKOUT);
        if (loader == null) {
            getActivity().getSupportLoaderManager().initLoader(ID_LOADER_WORKOUT, b, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(ID_LOADER_WORKOUT, b, this);
        }

        ListView lv = getListView();
        lv.setDivider(new ColorDrawable(Color.parseColor("#D0D0D0")));
        lv.setDividerHeight(1);

        // Use a fully transparent selector (opacity byte set to 00)
        lv.setSelector(new ColorDrawable(Color.parseColor("#00ffffff")));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments supply the starting id. Saved state wins afterwards, because reloadWorkout may
        // have switched to another workout before the state was saved.
        Bundle b = getArguments();
        if (b != null) {
            workoutId = b.getLong(KEY_WORKOUT_ID);
        }

        if (savedInstanceState != null) {
            workoutId = savedInstanceState.getLong(KEY_WORKOUT_ID);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<List<HistoryItem>> onCreateLoader(int id, Bundle args) {
        // Takes the id from the loader bundle rather than the field, so each restart loads exactly
        // the id it was given.
        long workoutId = args.getLong(KEY_WORKOUT_ID);
        return new HistoryLoader(getActivity(), workoutId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loader belongs to the activity's LoaderManager, so it is torn down here along with
        // the view it fills.
        AppUtils2.destroyLoader(getActivity(), ID_LOADER_WORKOUT);
    }

    @Override
    public void onLoaderReset(Loader<List<HistoryItem>> loader) {
        // Clears the adapter so it holds no rows from data the loader has released.
        adapter.replaceItems(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(KEY_WORKOUT_ID, workoutId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSelectDone(int id, int selection) {
        // The id argument is ignored because the weather dialog is the only selection dialog this
        // fragment opens.
        DataManager data = new DataManager(getContext());
        WorkoutSummary2 entry = data.getCachedDayEntry(workoutId);
        entry.setWeather(selection);
        data.saveEntryWithTime(workoutId, entry, 9007199254740992L);
        reloadWorkout(workoutId);
    }

    public static class EntryAdapter extends ArrayAdapter<HistoryItem> {
        private final LayoutInflater inflater;
        private View.OnClickListener clickListener;

        public EntryAdapter(Context context, View.OnClickListener listener) {
            super(context, android.R.layout.simple_list_item_2);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            clickListener = listener;
        }

        // Replaces the contents with the given items; null just clears them.
        public void replaceItems(List<HistoryItem> items) {
            clear();
            if (items != null) {
                addAll(items);
            }
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The recycled view argument is never reused. Each call inflates a fresh layout chosen
            // by row type, so rows of different types never share a view.
            HistoryRow entry = getItem(position).getRow();

            View viewToUse;
            // Only description, weather and comment rows get the tag and click listener that
            // onActivityCreated relies on.
            if (entry.type == HistoryRow.TYPE_DESCRIPTION || entry.type == HistoryRow.TYPE_WEATHER || entry.type == HistoryRow.TYPE_COMMENT) {
                viewToUse = inflater.inflate(R.layout.entry_summary, parent, false);
                viewToUse.setTag(entry.type);
                if (clickListener != null) {
                    viewToUse.setOnClickListener(clickListener);
                }
            } else if (entry.type == HistoryRow.TYPE_DETAIL) {
                viewToUse = inflater.inflate(R.layout.entry_detailed, parent, false);
            } else if (entry.type == HistoryRow.TYPE_SENSOR) {
                viewToUse = inflater.inflate(R.layout.entry_sensor, parent, false);
            } else if (entry.type == HistoryRow.TYPE_SIMPLE) {
                viewToUse = inflater.inflate(R.layout.entry_simple, parent, false);
            } else {
                viewToUse = null; // should not happen
            }

            // Every inflated layout is expected to have this icon view, and the row's own icon is
            // set before any per-type handling.
            ImageView v = viewToUse.findViewById(R.id.history_row_icon);
            v.setImageResource(entry.iconRes);

            if (entry.type == HistoryRow.TYPE_DESCRIPTION) {
                ((TextView) viewToUse.findViewById(R.id.history_item_title)).setText(entry.title);
                ImageView icon = viewToUse.findViewById(R.id.description_type_icon);
                // The type icon appears only when kind is 2; every other kind hides it below.
                if (entry.kind == 2L) {
                    // The flags are tested in a fixed order and the first match wins. For example,
                    // extraFlags 0x180 has both 0x80 and 0x100 set, and only the 0x80 icon is
                    // shown.
                    if ((entry.extraFlags & 1L) == 1L) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(2131165316);
                        return viewToUse;
                    }

                    if ((entry.extraFlags & 0x80L) == 0x80L) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(2131165295);
                        return viewToUse;
                    }

                    if ((entry.extraFlags & 0x100L) == 0x100L) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(2131165298);
                        return viewToUse;
                    }

                    if ((entry.extraFlags & 0x200L) == 0x200L) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(2131165304);
                        return viewToUse;
                    }

                    if ((entry.extraFlags & 0x800L) == 0x800L) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(2131165299);
                        return viewToUse;
                    }

                    if ((entry.extraFlags & 0x400L) == 0x400L) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(2131165310);
                        return viewToUse;
                    }

                    if ((entry.extraFlags & 0x1000L) == 0x1000L) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(2131165307);
                        return viewToUse;
                    }

                    if ((entry.extraFlags & 0x10L) == 0x10L) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(2131166004);
                        return viewToUse;
                    }

                    if ((entry.extraFlags & 0x20L) == 0x20L) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(2131165315);
                        return viewToUse;
                    }

                    if ((entry.extraFlags & 0x40L) == 0x40L) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(2131166003);
                        return viewToUse;
                    }
                }

                // Reached when kind is not 2 or no tested flag is set, so a stale icon from the
                // layout never shows.
                icon.setVisibility(View.GONE);
                return viewToUse;
            }

            // Weather and comment rows share the summary layout but never show the type icon.
            if (entry.type == HistoryRow.TYPE_WEATHER || entry.type == HistoryRow.TYPE_COMMENT) {
                ((TextView) viewToUse.findViewById(R.id.history_item_title)).setText(entry.title);
                ImageView icon = viewToUse.findViewById(R.id.description_type_icon);
                icon.setVisibility(View.GONE);
                return viewToUse;
            }

            // Detail rows fill three text fields, and no icons beyond the row icon are set.
            if (entry.type == HistoryRow.TYPE_DETAIL) {
                ((TextView) viewToUse.findViewById(R.id.history_item_title)).setText(entry.title);
                ((TextView) viewToUse.findViewById(R.id.history_item_subtitle)).setText(entry.subtitle);
                ((TextView) viewToUse.findViewById(R.id.history_item_summary)).setText(entry.detail);
                return viewToUse;
            }

            if (entry.type == HistoryRow.TYPE_SENSOR) {
                ((TextView) viewToUse.findViewById(R.id.history_item_title)).setText(entry.title);

                // Icon for the first matching flag, hidden when none is set
                {
                    ImageView icon = viewToUse.findViewById(R.id.history_item_icon_behavior);
                    // This is a first-match chain with its own order, which tests 0x800 before
                    // 0x400. For example, flags 0x30 shows the 0x10 icon.
                    if ((entry.flags & 1L) == 1L) {
                        icon.setImageResource(2131165311);
                    } else if ((entry.flags & 0x10L) == 0x10L) {
                        icon.setImageResource(2131165999);
                    } else if ((entry.flags & 0x20L) == 0x20L) {
                        icon.setImageResource(2131165313);
                    } else if ((entry.flags & 0x40L) == 0x40L) {
                        icon.setImageResource(2131166001);
                    } else if ((entry.flags & 0x80L) == 0x80L) {
                        icon.setImageResource(2131165293);
                    } else if ((entry.flags & 0x100L) == 0x100L) {
                        icon.setImageResource(2131165296);
                    } else if ((entry.flags & 0x200L) == 0x200L) {
                        icon.setImageResource(2131165302);
                    } else if ((entry.flags & 0x800L) == 0x800L) {
                        icon.setImageResource(2131165299);
                    } else if ((entry.flags & 0x400L) == 0x400L) {
                        icon.setImageResource(2131165308);
                    } else if ((entry.flags & 0x1000L) == 0x1000L) {
                        icon.setImageResource(2131165305);
                    } else {
                        icon.setVisibility(View.GONE);
                    }
                }

                // Route icon
                {
                    ImageView icon = viewToUse.findViewById(R.id.history_item_icon_route);
                    // The route icon depends only on LocationRequest.hasFlag reading the same
                    // flags value.
                    if (LocationRequest.hasFlag(entry.flags)) {
                        icon.setVisibility(View.VISIBLE);
                        icon.setImageResource(R.drawable.ic_action_maps_route);
                    } else {
                        icon.setVisibility(View.GONE);
                    }
                }

                // Flag icon, shown only when bit 4 is set
                ImageView icon = viewToUse.findViewById(R.id.history_row_flag);
                // This flag icon is independent of the chain above, so it can appear alongside the
                // behaviour and route icons.
                if ((entry.flags & 4L) == 4L) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(2131165614);
                } else {
                    icon.setVisibility(View.GONE);
                }
                return viewToUse;
            }

            ((TextView) viewToUse.findViewById(R.id.history_item_description)).setText(entry.title);
            return viewToUse;
        }
    }
}
