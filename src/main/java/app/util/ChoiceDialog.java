/*
 * Shows a list dialog whose rows are a fixed set of icon-prefixed category labels followed by the
 * saved message history entries. The tapped row is reported to a ChoiceListener, looked up on the
 * parent fragment first and then on the activity. The writeMessage argument picks which pair of
 * string-array resources supplies the labels and their prefixes, and it turns row 0 into a
 * separate write action. History rows carry a delete control. Deleting a row reloads the history,
 * rebuilds the items and actionVisible arrays, and pushes them into the adapter, so the two arrays
 * stay the same length.
 */
package app.util;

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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.branotix.fenvazo.R;

import app.club.MessageHistory;
import display.DisplayUtils;

public class ChoiceDialog extends DialogFragment {
    private static final String TAG = ChoiceDialog.class.getSimpleName();
    private View contentView;
    private AlertDialog dialog;
    private String[] items;
    /**
     * Per-row icon resources; onCreateDialog sets this to null, so getView hides the icon on every
     * row.
     */
    private int[] iconIds;
    private OptionsAdapter adapter;
    private boolean writeMessage;
    /**
     * Parallel to items: 0 marks a default row and 1 marks a history row. getView shows the delete
     * control only where the value is above 0, so its length must match the adapter's items.
     */
    private int[] actionVisible;

    public interface ChoiceListener {
        void onItemSelected(String item, int position);

        void onCancelled();

        void onWriteSelected();
    }

    /**
     * If neither the parent fragment nor the activity implements ChoiceListener, the cancel is
     * dropped without error.
     */
    private void notifyCancelled() {
        Object listener = getParentFragment();
        if (!(listener instanceof ChoiceListener)) {
            listener = getActivity();
            if (!(listener instanceof ChoiceListener))
                return;
        }

        ((ChoiceListener) listener).onCancelled();
    }

    /**
     * Maps an adapter position to the index the listener receives. Example with writeMessage
     * false, 4 default rows and 2 history entries: position 1 reports index 1, while position 5 is
     * history entry 1 and reports -1. With writeMessage true, row 0 never reaches here, so default
     * positions shift down by one (position 2 reports 1).
     */
    private void selectItem(int position) {

        String[] categories = null;

        if (writeMessage) {
            categories = getResources().getStringArray(2130837515);
        } else {
            categories = getResources().getStringArray(2130837516);
        }

        // history entries follow the default items and report -1
        int itemIndex = -1;
        if (position >= categories.length) {
            int pos = position - categories.length;
            // Promotion happens before the listener lookup, so it takes effect even when no
            // listener is found.
            MessageHistory.promoteMessage(getActivity(), pos);
        } else {
            itemIndex = writeMessage ? position - 1 : position;
        }

        // History rows report their message text as the item, and default rows report the
        // icon-prefixed label.
        String item = items[position];

        Object listener = getParentFragment();
        if (!(listener instanceof ChoiceListener)) {
            listener = getActivity();
            if (!(listener instanceof ChoiceListener))
                return;
        }

        ((ChoiceListener) listener).onItemSelected(item, itemIndex);
    }

    /**
     * Concatenates the prefixed default labels with every loaded history message. For example, 3
     * defaults and 2 messages give a 5-element array with the messages at indexes 3 and 4. History
     * is reloaded on each call, so the result reflects deletions.
     */
    private String[] buildItems() {
        String[] default_items = buildPrefixedLabels();

        int n = default_items.length + 0;
        String[] item_list;
        MessageHistory history = MessageHistory.load(getActivity());
        int num_items = history.size();

        if (num_items > 0)
            n += num_items;

        item_list = new String[n];

        for (int i = 0; i < default_items.length; i++) {
            item_list[i] = default_items[i];
        }

        for (int i = 0; i < num_items; i++) {
            item_list[i + default_items.length] = history.getMessage(i);
        }
        return item_list;
    }

    /**
     * Takes its length from a fresh buildItems call and marks indexes from countBaseItems onward
     * with 1. With 3 defaults and 2 messages the result is {0,0,0,1,1}.
     */
    private int[] buildVisibility() {
        String[] item_list = buildItems();
        int[] item_visible = new int[item_list.length];
        int num_default_items = countBaseItems();

        for (int i = 0; i < item_list.length; i++) {
            item_visible[i] = (i < num_default_items) ? 0 : 1;
        }
        return item_visible;
    }

    /**
     * Prepends to each label the string that AppUtils2.decodeBase64 returns for the same index of
     * the matching icon array, followed by one space. The icon array must be at least as long as
     * the label array, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private String[] buildPrefixedLabels() {
        String[] categories;
        String[] categories_icons;

        if (writeMessage) {
            categories = getResources().getStringArray(2130837515);
        } else {
            categories = getResources().getStringArray(2130837516);
        }

        if (writeMessage) {
            categories_icons = getResources().getStringArray(2130837513);
        } else {
            categories_icons = getResources().getStringArray(2130837514);
        }

        for (int i = 0; i < categories.length; i++) {
            String encoded_icon = categories_icons[i];
            String decoded_icon = AppUtils2.decodeBase64(encoded_icon);

            categories[i] = decoded_icon + " " + categories[i];
        }
        return categories;
    }

    private int countBaseItems() {
        String[] categories;

        if (writeMessage) {
            categories = getResources().getStringArray(2130837515);
        } else {
            categories = getResources().getStringArray(2130837516);
        }
        return categories.length;
    }

    /**
     * The mode goes into the arguments bundle, which the framework keeps when the fragment is
     * re-created; onCreateDialog reads it back under the same key.
     */
    public static ChoiceDialog newInstance(boolean writeMessage) {
        ChoiceDialog f = new ChoiceDialog();
        Bundle args = new Bundle();
        args.putBoolean("m_writeMessage", writeMessage);
        f.setArguments(args);
        return f;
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        // Must be set before buildItems, because every resource choice inside it depends on
        // writeMessage.
        writeMessage = getArguments().getBoolean("m_writeMessage", false);

        this.items = buildItems();
        this.actionVisible = buildVisibility();
        this.iconIds = null;

        if (savedInstanceState != null) {
            writeMessage = savedInstanceState.getBoolean("m_writeMessage");
        }

        adapter = new OptionsAdapter(activity, items);

        // The builder gets a null click listener; row taps are handled by the list's item-click
        // listener set below.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(2131559549)
                .setAdapter(adapter, null)
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                notifyCancelled();
                            }
                        }).create();

        ListView listView = alertDialog.getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                adapter.notifyDataSetChanged();

                // In write mode, row 0 goes to onWriteSelected; every other row, default or
                // history, goes through selectItem. The dialog is dismissed on both paths, even
                // when no listener was found.
                if (writeMessage && position == 0) {
                    notifyWriteSelected();
                } else {
                    selectItem(position);
                }

                dismiss();
            }
        });

        listView.setSelector(2131165712);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        alertDialog.setView(contentView);

        this.dialog = alertDialog;

        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Relies on onCreateDialog having assigned dialog.
        DisplayUtils.clearListFocus(dialog.getListView());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("m_writeMessage", writeMessage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Besides its own label array, this adapter reads the outer actionVisible and iconIds fields,
     * so those must match items in length whenever the list redraws.
     */
    private class OptionsAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private String[] items;

        public OptionsAdapter(Context context, String[] items) {
            this.context = context;
            inflater = (LayoutInflater) LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * deleteItem calls this after rebuilding actionVisible, so both arrays agree before the
         * redraw.
         */
        public void setItems(String[] items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old tag and listener, but both are set again on every bind
            // and visibility is reset in both branches.
            if (convertView == null)
                convertView = inflater.inflate(2131427439, null);

            ViewGroup action_layout = (ViewGroup) convertView.findViewById(2131231693);
            if (actionVisible[position] > 0) {
                action_layout.setVisibility(View.VISIBLE);

                // The click handler reads the position back from the tag at click time.
                action_layout.setTag(Integer.valueOf(position));
                action_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = ((Integer) (v.getTag())).intValue();

                        deleteItem(pos);
                    }
                });
            } else {
                action_layout.setVisibility(View.GONE);
            }

            TextView tv = (TextView) convertView.findViewById(2131232461);
            tv.setText(items[position]);

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            if (iconIds == null) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setImageResource(iconIds[position]);
            }
            return convertView;
        }
    }

    /**
     * Turns a row position into a history index by subtracting the default-row count; for example,
     * 3 defaults and position 4 remove history entry 1. Only history rows show the delete control,
     * so the index is non-negative when the call comes from getView.
     */
    private void deleteItem(int position) {

        String[] categories = null;

        if (writeMessage) {
            categories = getResources().getStringArray(2130837515);
        } else {
            categories = getResources().getStringArray(2130837516);
        }

        int pos = position - categories.length;

        MessageHistory.removeMessage(getActivity(), pos);
        items = buildItems();
        this.actionVisible = buildVisibility();
        adapter.setItems(items);
    }

    /**
     * Uses the same lookup as the other notifiers, parent fragment first and then the activity.
     */
    private void notifyWriteSelected() {
        Object listener = getParentFragment();
        if (!(listener instanceof ChoiceListener)) {
            listener = getActivity();
            if (!(listener instanceof ChoiceListener))
                return;
        }

        ((ChoiceListener) listener).onWriteSelected();
    }
}
