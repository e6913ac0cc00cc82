package com.fenvazo.ui.workout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;

import java.util.ArrayList;

/**
 * Asks how to end a paused workout. The actions offered are the bits of the mask: 1 save and
 * finish, 2 resume, 4 discard. The choice goes to the host's FinishListener with the dialog's type.
 */
public class FinishWorkoutDialog extends DialogFragment {

    public interface FinishListener {
        void onFinishDialogClick(int type, int action);
    }

    private static final int[] ACTIONS = {1, 2, 4};
    private static final int[] LABELS = {R.string.workout_save_finish, R.string.workout_resume, R.string.workout_discard};

    public static FinishWorkoutDialog newInstance(int type, int actions) {
        FinishWorkoutDialog dialog = new FinishWorkoutDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("actions", actions);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int type = getArguments().getInt("type");
        int mask = getArguments().getInt("actions");
        final ArrayList<Integer> actions = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < ACTIONS.length; i++) {
            if ((mask & ACTIONS[i]) != 0) {
                actions.add(ACTIONS[i]);
                labels.add(getString(LABELS[i]));
            }
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.workout_finish)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getParentFragment() instanceof FinishListener) {
                            ((FinishListener) getParentFragment()).onFinishDialogClick(type, actions.get(which));
                        }
                    }
                }).create();
    }
}
