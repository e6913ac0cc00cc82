/*
 * Shows a titled single-choice list, optionally with an icon at the start of each row, and reports
 * the tapped row straight away instead of waiting for an OK button. The caller builds it with
 * newInstance, which stores everything in the arguments bundle. onCreateDialog reads that bundle
 * back, so the dialog can be rebuilt from the same values after the fragment is recreated.
 */
package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * A one-choice list dialog (with an icon per row when given). The choice goes to the parent
 * fragment, else the activity, as onSelectDone(id, index), and the dialog closes.
 */
public class DashboardCallbacks extends DialogFragment {

    public interface DashboardActionListener {
        void onSelectDone(int id, int index);
    }

    /**
     * id is returned unchanged with the choice, so one listener can tell its dialogs apart;
     * selected is the index checked when the dialog opens.
     */
    public static DashboardCallbacks newInstance(int id, int selected, String title, int[] icons, String[] items) {
        DashboardCallbacks dialog = new DashboardCallbacks();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("selected", selected);
        args.putString("title", title);
        args.putIntArray("icons", icons);
        args.putStringArray("items", items);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final int id = args.getInt("id");
        final int[] icons = args.getIntArray("icons");
        String[] items = args.getStringArray("items");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.select_dialog_singlechoice, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                // An icon of 0, or a row beyond the end of a shorter icons array, gets no icon;
                // for example, two icons for three items leave the third row plain.
                if (icons != null && position < icons.length && icons[position] != 0) {
                    v.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
                }
                return v;
            }
        };
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setSingleChoiceItems(adapter, args.getInt("selected"), (d, which) -> {
                    // The parent fragment wins over the activity; if neither implements the
                    // interface, the tap is dropped but the dialog still closes.
                    DashboardActionListener l = getParentFragment() instanceof DashboardActionListener
                            ? (DashboardActionListener) getParentFragment()
                            : getActivity() instanceof DashboardActionListener ? (DashboardActionListener) getActivity() : null;
                    if (l != null) l.onSelectDone(id, which);
                    // which is the tapped row's index into items.
                    dismiss();
                })
                .create();
    }
}
