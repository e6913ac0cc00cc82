package app.heartrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

/** A spinning wait indicator that the user can't close; the caller dismisses it when done. */
public class WaitDialog extends DialogFragment {

    /** Implemented by screens that hand a restore to a wait dialog. */
    public interface RestoreListener {
    }

    public static WaitDialog newInstance() {
        return new WaitDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        ProgressBar progress = new ProgressBar(requireActivity());
        progress.setIndeterminate(true);
        return new AlertDialog.Builder(requireActivity()).setView(progress).create();
    }

    public void stopWaiting() {
        dismissAllowingStateLoss();
    }
}
