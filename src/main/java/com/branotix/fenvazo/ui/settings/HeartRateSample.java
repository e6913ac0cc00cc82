/*
 * Builds an OK/Cancel alert from the title, message and mode stored in its arguments, and reports
 * to the fragment that showed it, not to the activity. The mode travels unchanged from newInstance
 * to both callbacks, so one parent can tell its dialogs apart. After OK, onDialogAction runs first
 * and onDialogDismissed follows when the dialog closes.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

/**
 * The settings screen's confirmation (reset, reset done, gesture warnings): a title, a message
 * and OK/Cancel. OK gives the dialog's mode to the parent's ActionListener.onDialogAction; any
 * closing gives it to onDialogDismissed.
 */
public class HeartRateSample extends DialogFragment {

    public interface ActionListener {
        void onDialogAction(int mode);

        void onDialogDismissed(int mode);
    }

    public static HeartRateSample newInstance(String title, String message, int mode) {
        HeartRateSample dialog = new HeartRateSample();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("mode", mode);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The listener is looked up on each call. A dialog shown directly by an activity, or by a
     * parent that doesn't implement ActionListener, reports nothing.
     */
    private ActionListener listener() {
        return getParentFragment() instanceof ActionListener ? (ActionListener) getParentFragment() : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
            .setPositiveButton(android.R.string.ok, (d, which) -> {
                if (listener() != null) listener().onDialogAction(args.getInt("mode"));
            })
            .setNegativeButton(android.R.string.cancel, null);
        // An empty or missing title or message is left off the dialog rather than shown blank.
        if (!TextUtils.isEmpty(args.getString("title"))) builder.setTitle(args.getString("title"));
        if (!TextUtils.isEmpty(args.getString("message"))) builder.setMessage(args.getString("message"));
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs for OK, Cancel and back alike, so a parent must not treat it as a cancel.
        if (listener() != null) listener().onDialogDismissed(requireArguments().getInt("mode"));
    }
}
