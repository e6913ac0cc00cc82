/*
 * Shows a list of languages with a check on the entry whose code equals the current selection, and
 * reports the chosen code when OK is pressed or Back is released. The starting code comes from the
 * "m_defLng" argument, or from saved state under the same key after recreation. A row click stores
 * the code at that position and redraws the list, so the check moves without closing the dialog.
 * Display names come from one of two string arrays picked by device type and are matched to
 * LANGUAGE_CODES by position.
 */
package com.branotix.fenvazo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

import display.DisplayUtils;
import app.util.AppUtils2;

public class LanguageDialogFragment extends DialogFragment
{
    /**
     * Implemented by the parent fragment or the activity; when neither implements it, the
     * selection is not reported.
     */
    public interface LanguageSelectionListener
    {
        public void onLanguageSelected(String language);
    }

    private static final String TAG = LanguageDialogFragment.class.getSimpleName();

//  ===========================================================
//  ADAPTER
//  ===========================================================
    private class LanguageAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        /**
         * Display names; the name at position i stands for LANGUAGE_CODES[i], so this array must
         * not be longer than the code table or getView indexes past it.
         */
        private String[] names;

        public LanguageAdapter(Context ctx, String[] lans)
        {
            super();
            context = ctx;
            inflater = LayoutInflater.from(ctx);
            names = lans;
        }

        @Override
        public int getCount()
        {
            return names.length;
        }

        @Override
        public Object getItem(int position)
        {
            // The click handler maps rows through the position instead of an item object, so no
            // item is returned.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return (long)position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // Reuses a recycled row when one is passed in and inflates a new row only otherwise.
            if (view == null)
                view = inflater.inflate(R.layout.activity_launcher_dialog_language_layout_item, null);
            TextView textView = view.findViewById(R.id.m_text);
            textView.setText(names[position]);
            CheckedTextView checkedTextView = view.findViewById(R.id.m_check);
            // The row is checked only when its code equals selectedLanguage, so at most one row
            // shows a check.
            checkedTextView.setChecked((LANGUAGE_CODES[position]).contentEquals(selectedLanguage));
            return view;
        }
    }

    /**
     * 17 codes, held in the same order as the display-name arrays.
     */
    private static String[] LANGUAGE_CODES =
    {
        "en", "rTW", "rCN", "nl", "fr", "de", "it", "ja",
        "es", "ko", "ru", "rTH", "vi", "pl", "sk", "hr", "cs",
    };

    private View contentView;
    private String[] languageNames;

    private AlertDialog dialog;
    /**
     * Empty from the constructor until onCreateDialog loads it from the arguments or saved state.
     */
    private String selectedLanguage;

    public LanguageDialogFragment()
    {
        selectedLanguage = "";
    }

    /**
     * Linear search that returns the code's position, for example "de" gives 5; an unknown code
     * falls back to 0, the first entry.
     */
    private int indexOfLanguage(String lang)
    {
        for (int i = 0; i < LANGUAGE_CODES.length; i++)
        {
            String code = LANGUAGE_CODES[i];
            if (lang.contentEquals(code))
                return i;
        }
        return 0;
    }

    public static LanguageDialogFragment newInstance(String language)
    {
        LanguageDialogFragment f = new LanguageDialogFragment();
        Bundle args = new Bundle();
        args.putString("m_defLng", language);
        f.setArguments(args);
        return(f);
    }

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

    /**
     * Looks at the parent fragment first and the activity second; if neither implements the
     * listener, nothing is sent.
     */
    private void notifyLanguageSelected()
    {
        Fragment fragment = getParentFragment();
        LanguageSelectionListener listener = null;
        if (fragment instanceof LanguageSelectionListener)
        {
            listener = (LanguageSelectionListener)fragment;
        }
        else
        {
            Activity activity = getActivity();
            if (activity instanceof LanguageSelectionListener)
                listener = (LanguageSelectionListener)activity;
        }

        if (listener == null)
            return;
        listener.onLanguageSelected(selectedLanguage);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context = getActivity();

        selectedLanguage = getArguments().getString("m_defLng");

        int device_type = AppUtils2.getDeviceType(getContext());
        // these device types use the alternate language name array
        switch (device_type)
        {
            case 4:
            case 3:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                languageNames = context.getResources().getStringArray(R.array.language_names_large);
                break;
            default:
                languageNames = context.getResources().getStringArray(R.array.language_names_small);
                break;

        }

        // Saved state overrides the argument, so a row picked before recreation is still checked
        // afterwards.
        if (savedInstanceState != null)
            selectedLanguage = savedInstanceState.getString("m_defLng");

        final LanguageAdapter adapter = new LanguageAdapter(context, languageNames);
        // No click listener is passed to setAdapter; row clicks are handled by the listener set on
        // the ListView after create().
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                      .setTitle(R.string.dialog_language_title)
                                      .setAdapter(adapter, null)
                                      .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                                                                                         {
                                                                                             @Override
                                                                                             public void onClick(DialogInterface dialog, int which)
                                                                                             {
                                                                                                 notifyLanguageSelected();
                                                                                             }
                                                                                         });
        final AlertDialog alertDialog = builder.create();
        // The ListView exists once create() has run, which is why the click listener is added only
        // after that call.
        final ListView list = alertDialog.getListView();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Clicking position 4 stores "fr"; notifyDataSetChanged then redraws the rows so
                // only that row is checked.
                selectedLanguage = LANGUAGE_CODES[position];
                adapter.notifyDataSetChanged();
                refreshSelection();
            }
        });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                refreshSelection();
                // When the dialog opens, the list scrolls to the current code, or to the first row
                // if the code is not in the table.
                list.setSelection(indexOfLanguage(selectedLanguage));
            }
        });
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Called for every key event, down and up alike, so Back reports the selection
                // only on key up.
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:
                        if (event.getAction() == KeyEvent.ACTION_UP)
                            notifyLanguageSelected();
                        break;
                }
                // Returning false leaves the key unconsumed, so Back still closes the dialog after
                // the selection is reported.
                return false;
            }
        });
        alertDialog.setView(contentView);
        this.dialog = alertDialog;

        Dialog dialog = alertDialog;
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Relies on the dialog field set in onCreateDialog.
        DisplayUtils.clearListFocus(dialog.getListView());
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Written under the same key that onCreateDialog reads back on recreation.
        outState.putString("m_defLng", selectedLanguage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    private void refreshSelection()
    {
    }
}
