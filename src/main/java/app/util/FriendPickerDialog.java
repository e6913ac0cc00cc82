/*
 * Shows a multi-choice list of names with OK and Cancel and hands the result back to a listener,
 * together with the action id from the arguments. OK reports the ticks as they stand at that
 * moment. The Cancel button, and cancelling the dialog by back or an outside touch, both report
 * null. The ticks are edited on a copy of the argument array, not on the bundle's own array.
 */
package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;

import java.util.ArrayList;

import app.heartrate.MessageDialog;

/**
 * Lets the user tick friends in a list, starting from the given ticks. OK hands the listener the
 * ticks; cancelling hands it null.
 */
public class FriendPickerDialog extends DialogFragment {

    public interface SelectionListener {
        void onFriendsSelected(int actionId, boolean[] friendsChecked);
    }

    /**
     * checked gives one starting tick per name, in the same order as names.
     */
    public static FriendPickerDialog newInstance(int actionId, boolean[] checked, ArrayList<String> names) {
        Bundle args = new Bundle();
        args.putInt("id", actionId);
        args.putBooleanArray("checked", checked);
        args.putStringArrayList("names", names);
        FriendPickerDialog dialog = new FriendPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The listener is looked up through MessageDialog.findListener; if none is found, the result
     * is dropped.
     */
    private void report(boolean[] checked) {
        SelectionListener listener = MessageDialog.findListener(this, SelectionListener.class);
        if (listener != null) listener.onFriendsSelected(requireArguments().getInt("id"), checked);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The clone keeps the arguments' array untouched as the user ticks, so a rebuilt dialog
        // starts again from the original ticks; the arguments must hold a checked array.
        final boolean[] checked = args.getBooleanArray("checked").clone();
        ArrayList<String> names = args.getStringArrayList("names");
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.select_friends)
                .setMultiChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which indexes both names and checked.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(checked);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(null);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel made without pressing a button ends up here, so the listener still gets null;
        // the Cancel button reports null through its own handler above.
        report(null);
    }
}
