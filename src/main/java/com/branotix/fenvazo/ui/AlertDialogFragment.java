package com.branotix.fenvazo.ui;

import androidx.fragment.app.DialogFragment;

/**
 * Only its listener type is used: WorkoutDetailsActivity implements it, and nothing in the app
 * creates the dialog itself.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface DialogListener {
        void onDialogButtonClicked(int dialogId, int button, String tag);
        void onDialogDismissed(int dialogId, String tag);
    }
}
