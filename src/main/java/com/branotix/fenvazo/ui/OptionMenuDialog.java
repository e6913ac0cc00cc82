/*
 * Builds an options dialog from the arguments newInstance stores, and reports the user's choice to
 * a listener looked up at each event rather than held. A pick reports onOptionSelected and then
 * dismisses the dialog, which reports onMenuClosed. A back press, an outside touch or the Cancel
 * button reports onOptionCanceled, and the close that follows also reports onMenuClosed.
 */
package com.branotix.fenvazo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.heartrate.MessageDialog;

/**
 * A list of options, with optional icons and title, shown as a menu or (radio) as a single choice
 * with the current row checked. The listener (parent fragment, else target fragment, else
 * activity) gets the dialog id, the row picked and the tag given to newInstance, or the row's
 * text when no tag was given. With showCancel a Cancel button is shown; cancelling reports
 * onOptionCanceled, and every close reports onMenuClosed.
 */
public class OptionMenuDialog extends DialogFragment {

    /**
     * Only onOptionSelected must be implemented; the other two callbacks do nothing by default.
     */
    public interface OptionSelectListener {
        void onOptionSelected(int id, int index, String tag);
        default void onOptionCanceled(int id, String tag) {}
        default void onMenuClosed(int id) {}
    }

    /**
     * With no tag given, a pick reports the text of the row that was picked.
     */
    public static OptionMenuDialog newInstance(int id, String title, String[] items, int[] icons, boolean showCancel) {
        return newInstance(id, title, items, icons, showCancel, null);
    }

    public static OptionMenuDialog newInstance(int id, String title, String[] items, int[] icons, boolean showCancel,
                                               String tag) {
        return newInstance(id, title, items, icons, showCancel, tag, false, -1);
    }

    /**
     * A selected value of -1 leaves no row checked in radio mode. Icons are drawn only outside
     * radio mode.
     */
    public static OptionMenuDialog newInstance(int id, String title, String[] items, int[] icons, boolean showCancel,
                                               String tag, boolean radio, int selected) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putStringArray("items", items);
        args.putIntArray("icons", icons);
        args.putBoolean("showCancel", showCancel);
        args.putString("tag", tag);
        args.putBoolean("radio", radio);
        args.putInt("selected", selected);
        OptionMenuDialog dialog = new OptionMenuDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The listener is looked up on every call instead of being cached, so a listener replaced
     * after recreation is still reached. When the lookup finds none, the event is dropped.
     */
    private OptionSelectListener getListener() {
        return MessageDialog.findListener(this, OptionSelectListener.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final String[] items = args.getStringArray("items");
        final int[] icons = args.getIntArray("icons");
        DialogInterface.OnClickListener onPick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tag is read when the row is clicked. When it is null the row's text is
                // reported: row 2 of {"A","B","C"} reports "C".
                String tag = args.getString("tag");
                OptionSelectListener listener = getListener();
                if (listener != null) {
                    listener.onOptionSelected(args.getInt("id"), which, tag != null ? tag : items[which]);
                }
                // The dialog is dismissed even when no listener exists, and onDismiss then reports
                // onMenuClosed after onOptionSelected.
                dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity()).setTitle(args.getString("title"));
        if (args.getBoolean("radio")) {
            builder.setSingleChoiceItems(items, args.getInt("selected"), onPick);
        } else {
            builder.setAdapter(new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_list_item_1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    // When the icons array is null or shorter than the list, the icon is 0, which
                    // sets no drawable. The cast holds because simple_list_item_1 is a single
                    // TextView.
                    int icon = icons != null && position < icons.length ? icons[position] : 0;
                    view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                    return view;
                }
            }, onPick);
        }
        if (args.getBoolean("showCancel")) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // DialogFragment does not count a button press as a cancel, so onCancel is
                    // called directly to report onOptionCanceled.
                    onCancel(dialog);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        OptionSelectListener listener = getListener();
        // The tag is reported exactly as given, null included. A pick, by contrast, falls back to
        // the row's text.
        if (listener != null) listener.onOptionCanceled(requireArguments().getInt("id"), requireArguments().getString("tag"));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        OptionSelectListener listener = getListener();
        // This runs on every close, so listeners receive it after a pick as well as after a
        // cancel.
        if (listener != null) listener.onMenuClosed(requireArguments().getInt("id"));
    }
}
