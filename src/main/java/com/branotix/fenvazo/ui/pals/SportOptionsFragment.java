/*
 * Shows a fixed list of sport options built from the OPTIONS table and reports the tapped option's
 * id to the parent fragment. onActivityCreated turns each table row of title resource, icon
 * resource and id into a SportOption for SportOptionAdapter, which inflates one row per item with
 * its icon and title. Taps reach only a parent fragment that implements OptionSelectionListener.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import app.club.SportOption;
import com.branotix.fenvazo.R;

/**
 * SportOptionsFragment displays a list of sport options.
 */

public class SportOptionsFragment extends ListFragment {
    private static final String TAG = SportOptionsFragment.class.getSimpleName();

    // The adapter for ListView
    private SportOptionAdapter adapter;

    /**
     * Implemented by the parent fragment to receive the id of the option the user tapped.
     */
    public interface OptionSelectionListener {
        void onOptionSelected(int sportId);
    }

    // Each row: title string, icon drawable, option id
    private static int[][] OPTIONS = {
            {R.string.msg_dialog_title_user_city, R.drawable.ic_walk, SportOption.DEFAULT_VALUE},
    };

    public static SportOptionsFragment newInstance() {
        SportOptionsFragment result = new SportOptionsFragment();
        Bundle args = new Bundle();
        result.setArguments(args);
        return result;
    }

    /**
     * @see ListFragment#onListItemClick(android.widget.ListView,
     * android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only the parent fragment is checked, not the activity; without a matching parent the tap
        // is ignored.
        Fragment parent = getParentFragment();
        if (parent instanceof OptionSelectionListener) {
            SportOption option = adapter.getItem(position);
            ((OptionSelectionListener) parent).onOptionSelected(option.id);
        }
    }

    /**
     * The adapter must exist before any tap, because onListItemClick reads it, and it is filled in
     * this same call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(false);
        adapter = new SportOptionAdapter(getActivity());
        setListAdapter(adapter);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);

        // Set the list selector
        getListView().setSelector(R.drawable.abc_list_pressed_holo_light);

        // Each OPTIONS row becomes one SportOption: the title resource is resolved to text, and
        // the icon and id are passed on as ints.
        List<SportOption> dataSet = new ArrayList<SportOption>();
        for (int i = 0; i < OPTIONS.length; i++) {
            dataSet.add(new SportOption(getString(OPTIONS[i][0]), OPTIONS[i][1], OPTIONS[i][2]));
        }
        // setItems clears first, so a recreated view does not duplicate the options.
        adapter.setItems(dataSet);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public static class SportOptionAdapter extends ArrayAdapter<SportOption> {
        private final LayoutInflater inflater;

        public SportOptionAdapter(Context context) {
            super(context, R.layout.item_sport_option);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the contents, and a null list leaves the adapter empty. ArrayAdapter's clear
         * and addAll notify the list by default, so no explicit notifyDataSetChanged call is
         * needed.
         */
        public void setItems(List<SportOption> teams) {
            clear();
            if (teams != null) {
                addAll(teams);
            }
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SportOption item = (SportOption) getItem(position);

            // convertView is reused when given, so the icon and title must be set on every call to
            // overwrite the recycled row.
            View rowView = convertView;
            if (null == rowView) {
                rowView = inflater.inflate(R.layout.item_sport_option, parent, false);
            }

            ImageView iconView = rowView.findViewById(R.id.sport_option_icon);;
            iconView.setImageResource(item.iconRes);

            TextView tvName = rowView.findViewById(R.id.sport_option_title);
            tvName.setText(item.title);

            return rowView;
        }
    }
}
