/*
 * Shows an alert with the note from its arguments as the message and a single-line field as the
 * view. OK sends the trimmed text, with cancelled set to false, to the SerialNumberInputListener
 * that MessageDialog.findListener finds. Cancel, back and an outside touch all go through
 * onCancel, which calls onSerialDialogCancelled with reason 0. Every call made here passes false
 * as the cancelled flag.
 */
package app.heartrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;

/** Asks for the band's serial number, with a note on why it is needed. */
public class SerialNumberDialog extends DialogFragment {

    public interface SerialNumberInputListener {
        void onSerialNumberEntered(String serialNumber, boolean cancelled);
        default void onSerialDialogCancelled(int reason) {}
    }

    public static SerialNumberDialog newInstance(String note) {
        Bundle args = new Bundle();
        args.putString("note", note);
        SerialNumberDialog dialog = new SerialNumberDialog();
        dialog.setArguments(args);
        return dialog;
    }

    private SerialNumberInputListener getListener() {
        return MessageDialog.findListener(this, SerialNumberInputListener.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(requireActivity());
        // The id lets the field's text survive a recreation of the dialog.
        input.setId(R.id.serial_number);
        input.setSingleLine(true);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.serial_number)
                .setMessage(requireArguments().getString("note"))
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SerialNumberInputListener listener = getListener();
                        // The text may be empty; it is passed on unchecked.
                        if (listener != null) listener.onSerialNumberEntered(input.getText().toString().trim(), false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Routing Cancel through onCancel gives it the same callback as back or an
                        // outside touch.
                        onCancel(dialog);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        SerialNumberInputListener listener = getListener();
        // 0 is the only reason this dialog ever passes.
        if (listener != null) listener.onSerialDialogCancelled(0);
    }
}
