package app.heartrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A message with an optional icon, a title and one or two buttons. The id given to newInstance
 * comes back to the listener (the parent fragment, else the target fragment, else the activity)
 * with the button that was pressed; closing it by back or a touch outside reports a dismissal.
 * A null or empty negative text shows one button only.
 */
public class MessageDialog extends DialogFragment {

    public interface MessageDialogListener {
        default void onDialogPositive(int id) {}
        default void onDialogNegative(int id) {}
        default void onDialogDismissed(int id) {}
    }

    public static MessageDialog newInstance(int id, int iconId, String title, String message,
                                            String positive, String negative) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("icon", iconId);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    private int getDialogId() {
        return requireArguments().getInt("id");
    }

    /** The dialog's listener of type: its parent fragment, else its target fragment, else its activity. */
    public static <T> T findListener(Fragment dialog, Class<T> type) {
        if (type.isInstance(dialog.getParentFragment())) return type.cast(dialog.getParentFragment());
        if (type.isInstance(dialog.getTargetFragment())) return type.cast(dialog.getTargetFragment());
        if (type.isInstance(dialog.getActivity())) return type.cast(dialog.getActivity());
        return null;
    }

    private MessageDialogListener getListener() {
        return findListener(this, MessageDialogListener.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageDialogListener listener = getListener();
                        if (listener != null) listener.onDialogPositive(getDialogId());
                    }
                });
        if (args.getInt("icon") != 0) {
            builder.setIcon(args.getInt("icon"));
        }
        if (!TextUtils.isEmpty(args.getString("negative"))) {
            builder.setNegativeButton(args.getString("negative"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MessageDialogListener listener = getListener();
                    if (listener != null) listener.onDialogNegative(getDialogId());
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        MessageDialogListener listener = getListener();
        if (listener != null) listener.onDialogDismissed(getDialogId());
    }
}
