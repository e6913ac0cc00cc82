/*
 * Builds an alert with the title and message from its arguments, a checkbox as its view and only
 * an OK button. On OK, it first stores true under the preference key if the box is checked. It
 * then passes the id to the RemindConfirmListener found by MessageDialog.findListener. Closing the
 * dialog any other way writes nothing and reports nothing.
 */
package app.heartrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;

/**
 * A reminder with a "don't remind me again" box. OK tells the listener the id it was made with;
 * with the box checked the given preference key is set to true, so the caller shows it no more.
 */
public class RemindHrDialog extends DialogFragment {

    public interface RemindConfirmListener {
        void onRemindConfirmed(int id);
    }

    /**
     * All contents go into the arguments, so a recreated dialog rebuilds the same title, message
     * and key.
     */
    public static RemindHrDialog newInstance(int id, String title, String message, String prefKey) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("key", prefKey);
        RemindHrDialog dialog = new RemindHrDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final CheckBox noMore = new CheckBox(requireActivity());
        noMore.setText(R.string.dont_remind_again);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setView(noMore)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (noMore.isChecked()) {
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background. A listener that reads the key in
                            // onRemindConfirmed therefore already sees true.
                            PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit()
                                    .putBoolean(args.getString("key"), true).apply();
                        }
                        RemindConfirmListener listener = MessageDialog.findListener(RemindHrDialog.this, RemindConfirmListener.class);
                        // Without a listener, the preference is still written; only the callback
                        // is skipped.
                        if (listener != null) listener.onRemindConfirmed(args.getInt("id"));
                    }
                })
                .create();
    }
}
