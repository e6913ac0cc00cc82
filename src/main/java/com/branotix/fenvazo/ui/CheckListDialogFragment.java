/*
 * Shows a titled dialog that lists strings as numbered rows, with an exit button and a cancel
 * button. newInstance stores the title and a copy of the list in the arguments bundle, and
 * onCreateDialog reads them back under the same keys. It inflates one row per entry into a
 * container and attaches that layout as the dialog's view. A button press goes to the parent
 * fragment when it implements CheckListActionListener, and otherwise to the hosting activity cast
 * to MainActivity, so the dialog has to be shown from one of those two.
 */
package com.branotix.fenvazo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.branotix.fenvazo.R;

import java.util.ArrayList;

public class CheckListDialogFragment extends DialogFragment
{
    /**
     * Callbacks for the two dialog buttons; a parent fragment implements this to receive them, and
     * when it does not, the same-named methods on MainActivity are called instead.
     */
    public interface CheckListActionListener
    {
        public void onNegativeAction();
        public void onPositiveAction();
    }

    private static final String TAG = CheckListDialogFragment.class.getSimpleName();

    /**
     * Copies the list into a String[] because the bundle stores it with putStringArray; the keys
     * "title" and "checkList" must match the reads in onCreateDialog, and a null list throws at
     * list.size().
     */
    public static CheckListDialogFragment newInstance(String title, ArrayList<String> list)
    {
        CheckListDialogFragment f = new CheckListDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        // The array has the list's size and keeps its order, so a three-entry list becomes a
        // three-element array, rendered later as rows 1 to 3.
        String[] checkList = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
            checkList[i] = list.get(i);
        args.putStringArray("checkList", checkList);
        f.setArguments(args);
        return(f);
    }

    /**
     * Layout inflated in onCreateDialog; its m_container receives the numbered rows before it
     * becomes the dialog's view.
     */
    private View contentView;
    /**
     * Set to the AlertDialog built in onCreateDialog.
     */
    private AlertDialog dialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The activity serves as the builder's context; it is non-null while the dialog is being
        // created.
        FragmentActivity activity = getActivity();

        // Both values come only from the bundle written by newInstance, so the fragment is meant
        // to be created through that factory.
        final String[] checkList = getArguments().getStringArray("checkList");
        final String title = getArguments().getString("title");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated afresh on every dialog creation, so rows from a previous dialog are never
        // carried over.
        contentView = inflater.inflate(R.layout.activity_launcher_dialog_check_listview_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                      .setTitle(title)
                                      .setPositiveButton(getString(R.string.LAUNCHER_BT_EXIT), new DialogInterface.OnClickListener()
                                                                                               {
                                                                                                   @Override
                                                                                                   public void onClick(DialogInterface dialog, int which)
                                                                                                   {
                                                                                                       // The parent fragment takes precedence; the activity
                                                                                                       // is used only when the parent is absent or does not
                                                                                                       // implement the listener.
                                                                                                       Fragment fragment = getParentFragment();
                                                                                                       if (fragment instanceof CheckListActionListener)
                                                                                                       {
                                                                                                           CheckListActionListener listener = (CheckListActionListener)fragment;
                                                                                                           listener.onPositiveAction();
                                                                                                       }
                                                                                                       else
                                                                                                       {
                                                                                                           // The cast throws ClassCastException when the host
                                                                                                           // activity is not a MainActivity.
                                                                                                           MainActivity a = (MainActivity)getActivity();
                                                                                                           a.onPositiveAction();
                                                                                                       }
                                                                                                   }
                                                                                               })
                                      .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                                                                                             {
                                                                                                 @Override
                                                                                                 public void onClick(DialogInterface dialog, int which)
                                                                                                 {
                                                                                                     // Same routing as the positive button, calling the
                                                                                                     // negative callback instead.
                                                                                                     Fragment fragment = getParentFragment();
                                                                                                     if (fragment instanceof CheckListActionListener)
                                                                                                     {
                                                                                                         CheckListActionListener listener = (CheckListActionListener)fragment;
                                                                                                         listener.onNegativeAction();
                                                                                                     }
                                                                                                     else
                                                                                                     {
                                                                                                         MainActivity a = (MainActivity)getActivity();
                                                                                                         a.onNegativeAction();
                                                                                                     }
                                                                                                 }
                                                                                             });
        // The dialog is created before the rows are added; that works because the content view is
        // attached only afterwards, before the dialog is shown.
        final AlertDialog alertDialog = builder.create();
        
        ViewGroup container = (ViewGroup)contentView.findViewById(R.id.m_container);
        // Numbering starts at 1: for {"Charge", "Pair"} the rows read "1." Charge and "2." Pair,
        // and an empty array leaves the container empty.
        for (int i = 0; i < checkList.length; i++)
        {
        	// Each entry gets its own row view, with the number in m_title and the text in
        	// m_summary.
        	View back = inflater.inflate(R.layout.activity_launcher_dialog_check_listview_layout_item, null);
        	TextView number = (TextView)back.findViewById(R.id.m_title);
        	number.setText((i + 1) + ".");
        	
        	TextView text = (TextView)back.findViewById(R.id.m_summary);
        	text.setText(checkList[i]);
        	
        	container.addView(back);
        }
        
        // Attached after all rows are in place, so the dialog shows the complete list.
        alertDialog.setView(contentView);
        this.dialog = alertDialog;
        
        Dialog dialog = alertDialog;
        // The animation style is written straight into the window's layout attributes of the
        // created dialog.
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
