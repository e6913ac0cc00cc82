/*
 * Loads the page at the url into a WebView used as the dialog's view, under the title from the
 * arguments. Agree, Decline and a cancel by back or an outside touch all go through answer. answer
 * first writes the choice under the key in the default shared preferences, then reports it with
 * the id to the TermOfUseListener from MessageDialog.findListener.
 */
package app.heartrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;

/**
 * Shows the terms of use (a page at the given url) with Agree and Decline. The answer is kept
 * under the given preference key and told to the listener with the dialog's id.
 */
public class TermOfUseDialog extends DialogFragment {

    public interface TermOfUseListener {
        void onDialogResult(int id, boolean agreed);
    }

    public static TermOfUseDialog newInstance(int id, String title, String url, String prefKey) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putString("url", url);
        args.putString("key", prefKey);
        TermOfUseDialog dialog = new TermOfUseDialog();
        dialog.setArguments(args);
        return dialog;
    }

    private void answer(boolean agreed) {
        Bundle args = requireArguments();
        PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit()
                .putBoolean(args.getString("key"), agreed).apply();
        TermOfUseListener listener = MessageDialog.findListener(this, TermOfUseListener.class);
        if (listener != null) listener.onDialogResult(args.getInt("id"), agreed);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        WebView page = new WebView(requireActivity());
        // Loading starts when the dialog is built, so a recreated dialog loads the page again.
        page.loadUrl(args.getString("url"));
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setView(page)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true);
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A dismissal without a button counts as declining and writes false, replacing any earlier
        // true under the key.
        answer(false);
    }
}
