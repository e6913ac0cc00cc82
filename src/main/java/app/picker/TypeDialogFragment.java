/*
 * Shows a list dialog of sport type names for either outdoor or indoor use, built from one fixed
 * entry followed by the custom names stored in SportTypeSettings. onCreateDialog reads the flags
 * from the arguments, builds the parallel items and types arrays, and wires up the list and the OK
 * button. Tapping position 0 asks the listener to add a new type, while tapping another row or
 * pressing OK records the choice through editDone. Results go to a TypeSelectionListener, looked
 * up first on the parent fragment and then on the host activity. Custom rows carry a delete
 * control that removes the name from settings and rebuilds both arrays before refreshing the
 * adapter.
 */
package app.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branotix.fenvazo.R;

import logging.Logger;

/**
 * The dialog showing items to select
 */
public class TypeDialogFragment extends androidx.fragment.app.DialogFragment {
    private static final String TAG = TypeDialogFragment.class.getSimpleName();

    private boolean outdoor;
    private boolean workout;
    private String[] items;
    /**
     * Per-position codes parallel to items: 1 marks the currently selected type, 0 a fixed entry,
     * and 2 a custom, deletable entry. The adapter and findSelectedIndex read this array by
     * position.
     */
    private int[] types;
    private String[] fixedItems;
    /**
     * Set to null in onCreateDialog, so the adapter hides every row's icon view.
     */
    private int[] icons;
    private ItemAdapter adapter;
    private AlertDialog dialog;
    private View contentView;

    /**
     * Implemented by the parent fragment or the host activity. Both editDone and addNewType check
     * the parent fragment first.
     */
    public interface TypeSelectionListener {
        public void onTypeSelected(String typeDisplay);
        public void onAddNewRequested();
    }

    /**
     * Create new instance of the dialog
     * @param isOutdoor true - outdoor; false - indoor
     * @return new instance of the dialog
     */
    public static TypeDialogFragment newInstance(boolean isOutdoor, boolean isWorkout) {
        Logger.d(TAG, "newInstance isOutdoor = " + isOutdoor);
        TypeDialogFragment frag = new TypeDialogFragment();
        // The flags travel in the arguments Bundle, so onCreateDialog can read them again when the
        // framework recreates the fragment.
        Bundle args = new Bundle();
        args.putBoolean("isOutdoor", isOutdoor);
        args.putBoolean("isWorkout", isWorkout);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dl;
        Activity activity = getActivity();

        outdoor = getArguments().getBoolean("isOutdoor");
        workout = getArguments().getBoolean("isWorkout");
        // Order matters here. outdoor must be set before buildItems, which picks the outdoor or
        // indoor name list from it, and fixedItems must be set before buildTypes, which reads its
        // length.
        items = buildItems();
        fixedItems = getFixedItems();
        types = buildTypes();
        icons = null;

        // The restored flag is applied after items and types were already built from the argument.
        // It therefore only affects later calls such as editDone and deleteItem.
        if (savedInstanceState != null) {
            //restore saved UI states
            outdoor = savedInstanceState.getBoolean("isOutdoor");
        }

        AlertDialog.Builder bd = new AlertDialog.Builder(activity);
        bd.setTitle(2131559693);
        bd.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Uses the row marked with code 1. If no row is marked, pressing OK only
                        // closes the dialog.
                        int index = findSelectedIndex();

                        // A type is selected, pass it on
                        if (index != -1) {
                            editDone(index);
                            return;
                        }
                    }
                }
        );
        dl = bd.create();

        dl.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        contentView = getActivity().getLayoutInflater().inflate(2131427449, null);
        adapter = new ItemAdapter(activity, items);

        ListView listView = (ListView)contentView.findViewById(2131231624);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        adapter.notifyDataSetChanged();
                        // Position 0 is the single entry returned by getFixedItems. Any other
                        // position goes to editDone, and the dialog is dismissed in both cases.
                        if (position == 0) {
                            //handle "Add new"
                            addNewType();
                        } else {
                            //handle selection of other types
                            editDone(position);
                        }
                        dismiss();
                    }
                }
        );

        listView.setSelector(2131165712);

        dl.setView(contentView);

        dialog = dl;
        return dialog;
    }

    /**
     * buildTypes marks at most one position with code 1, so this returns that position or -1.
     */
    private int findSelectedIndex() {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == 1)
                return i;
        }

        // none selected
        return -1;
    }

    private void addNewType() {
        Logger.d(TAG, "Add New Type");
        boolean requested = false;
        // Same lookup order as editDone. When no listener is found, "Add new" does nothing.
        Object callback = getParentFragment();
        if (callback == null || !(callback instanceof TypeSelectionListener)) {
            callback = getActivity();
            if (callback != null && callback instanceof TypeSelectionListener)
                requested = true;
        } else
            requested = true;
        if (requested) {
            ((TypeSelectionListener)callback).onAddNewRequested();
        }
    }

    /**
     * Example: with one fixed entry, position 3 gives custom index 2, which is stored as the
     * selected name before items[3] is sent to the listener. Position 0 gives -1, so settings are
     * left unchanged and only the label is passed on.
     */
    private void editDone(int selected) {
        Logger.d(TAG, "editDone() idx = " + selected);

        int custom = selected - fixedItems.length;
        if (custom >= 0) { // index is on a custom type
            if (outdoor) {
                SportTypeSettings.selectOutdoorName(getActivity(), custom);
            } else {
                SportTypeSettings.selectIndoorName(getActivity(), custom);
            }
        }
        String value = items[selected];
        // If neither the parent fragment nor the activity implements the listener, the settings
        // update above still takes effect but no callback is made.
        Object callback = getParentFragment();
        if (callback == null || !(callback instanceof TypeSelectionListener)) {
            callback = getActivity();
            if (callback == null || !(callback instanceof TypeSelectionListener))
                return;
        }

        ((TypeSelectionListener)callback).onTypeSelected(value);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the outdoor flag is saved here; onCreateDialog re-reads workout from the arguments
        // each time.
        outState.putBoolean("isOutdoor", outdoor);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Places the fixed entries first, then appends the custom names for the current mode. A count
     * of zero or less adds nothing, leaving only the fixed entries.
     */
    private String[] buildItems() {
        String[] values = getFixedItems();
        int total = values.length;
        SportTypeSettings dba = SportTypeSettings.load(getActivity());

        int customCount;
        if (outdoor) {
            customCount = dba.getOutdoorNameCount();
        } else {
            customCount = dba.getIndoorNameCount();
        }
        if (customCount > 0) total += customCount;
        String[] vals = new String[total];

        for (int i = 0; i < values.length; i++) {
            vals[i] = values[i];
        }

        for (int i = 0; i < customCount; i++) {
            vals[values.length + i] = outdoor
                    ? dba.getOutdoorNameAt(i) :  dba.getIndoorNameAt(i);
        }

        return vals;
    }

    private int[] buildTypes() {
        // buildItems runs again here only to get the length, so settings are loaded a second time.
        String[] values = buildItems();
        int[] vals = new int[values.length];
        // Positions below this count are fixed entries.
        int selectAll = fixedItems.length;
        // Both indexes are looked up, but the loop only compares the one that matches the outdoor
        // flag.
        int outdoorType = SportTypeSettings.findOutdoorNameIndex(getActivity(), workout);
        int indoorType = SportTypeSettings.findIndoorNameIndex(getActivity(), workout);

        // Example: with one fixed entry and a stored index of 1, position 2 gets code 1, position
        // 0 gets 0, and every other custom position gets 2. A stored index of -1 would mark
        // position 0 instead.
        for (int i = 0; i < values.length; i++) {
            if ((outdoor && outdoorType == i - 1)
            || (!outdoor && indoorType == i - 1)) {
                vals[i] = 1;
            } else if (i < selectAll)
                vals[i] = 0;
            else
                vals[i] = 2;
        }

        return vals;
    }

    private String[] getFixedItems() {
        String[] values = { getActivity().getResources().getString(2131558496) };
        return values;
    }

    private void deleteItem(int index) {
        // Turns the list position into a custom index, as in editDone.
        index -= fixedItems.length;
        if (outdoor) {
            SportTypeSettings.deleteOutdoorName(getActivity(), index);
        } else {
            SportTypeSettings.deleteIndoorName(getActivity(), index);
        }

        // types must be rebuilt before setItems triggers a redraw, because getView reads the outer
        // types array by position and the row count has changed.
        items = buildItems();
        types = buildTypes();

        adapter.setItems(items);
    }

    /**
     * Adapter used for item listing in dialog
     *
     */
    private class ItemAdapter extends BaseAdapter {
        private Context context;
        /**
         * Shares the array built by buildItems until deleteItem swaps in a new one through
         * setItems.
         */
        private String[] items;
        private LayoutInflater inflater;

        public ItemAdapter(Context context, String[] items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void setItems(String[] items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are drawn straight from the arrays, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps whatever state it was last drawn with, so the delete control's
            // visibility is set in both branches.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(2131427439, null);
            }

            ViewGroup deleteLayout = (ViewGroup)view.findViewById(2131231693);
            if (types[position] == 2) {
                deleteLayout.setVisibility(View.VISIBLE);
                // The click handler reads the row from the view's tag at click time, so a recycled
                // view deletes the position it currently shows.
                deleteLayout.setTag(position);
                deleteLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int index = (Integer)v.getTag();
                        deleteItem(index);
                    }
                });
            } else {
                deleteLayout.setVisibility(View.GONE);
            }

            ImageView iconTypeView = (ImageView) view.findViewById(2131231455);
            if (types[position] == 1) {
                iconTypeView.setImageResource(2131165515);
            } else if (types[position] == 2) {
                iconTypeView.setImageResource(2131165568);
            }

            TextView itemTextView = (TextView) view.findViewById(2131232461);
            itemTextView.setText(items[position]);

            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            // icons is set to null in onCreateDialog, so the else branch is not reached there.
            if (icons == null)
                iconView.setVisibility(View.GONE);
            else
                iconView.setImageResource(icons[position]);

            return view;
        }
    }
};
