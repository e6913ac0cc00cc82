/*
 * Shows a time picker for either the goal reminder or the weight reminder and reports the chosen
 * time to the host activity. newInstance stores the isWeight flag in the arguments. onCreateDialog
 * reads that flag to choose the title, and onTimeSet reads it again to choose the request code.
 * The OK button goes through onClick, which reads the picker and calls onTimeSet; that method
 * sends hour and minute to the host through ReminderResultListener, which onAttach requires. When
 * the dialog is dismissed, onDismiss finds the matching switch preference and calls
 * onValueChanged(false) on it.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;

import ui.dialog.Input24HourTimePickerDialog;

public class SettingReminderFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener, android.content.DialogInterface.OnClickListener
{
    private static final String TAG = SettingReminderFragment.class.getSimpleName();

    /**
     * Request codes let the host tell a goal result (1201) from a weight result (1203). They are
     * static but not final, so an assignment elsewhere would change what onTimeSet sends.
     */
    public static int REQUEST_GOAL_REMINDER = 1201;
    public static int REQUEST_WEIGHT_REMINDER = 1203;
    
    /**
     * Receives the time picked when the OK button is clicked.
     */
    ReminderResultListener resultListener;
    Preference preference;

    /**
     * Set to true when OK is pressed; nothing in this class resets it.
     */
    public boolean confirmed = false;
    
    public interface ReminderSwitchListener
    {
        void onValueChanged(Boolean b);
    }
    /**
     * Receives the picked time.
     */
    public interface ReminderResultListener
    {
        void onResult(int requestCode, int resultCode, Intent resultData);
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The cast makes attach fail at once if the host does not implement
            // ReminderResultListener, rather than later when a time is delivered.
            resultListener = (ReminderResultListener) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " (SettingDatePickerFragment) must implement OnArticleSelectedListener");
        }
    }
    
    /**
     * Starting time of the picker; both stay 0 (00:00) unless setInitialValues runs before the
     * dialog is created.
     */
    int hour = 0;
    int minute = 0;
    
    /**
     * Reads the hour from index 0 and the minute from index 1. A shorter array throws, and values
     * set after onCreateDialog do not reach the open picker.
     */
    public void setInitialValues(int[] values)
    {
        hour = values[0];
        minute = values[1];
    }
    
    TimePicker timePicker = null;
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            // Only the positive button is handled; the negative button passes through the switch
            // with no action.
            case DialogInterface.BUTTON_POSITIVE:
                confirmed = true;
                Input24HourTimePickerDialog picker_dialog = (Input24HourTimePickerDialog) dialog;
                
                TimePicker picker = picker_dialog.getTimePicker();
                // Falls back to finding the picker by its view id when the dialog returns none.
                if(picker == null) picker = ((TimePicker) picker_dialog.findViewById(R.id.timePicker1));
                
                // The timePicker field is never assigned and stays null; onTimeSet does not read
                // its view parameter.
                onTimeSet(timePicker, picker.getCurrentHour(), picker.getCurrentMinute());
                break;
        }
    }
    
    private boolean isWeight = false;
    
    // Returns a new instance of this fragment for the weight or the goal reminder.
    public static SettingReminderFragment newInstance(boolean isWeight)
    {
        SettingReminderFragment fragment = new SettingReminderFragment();
        Bundle args = new Bundle();
        args.putBoolean("isWeight", isWeight);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The fragment must be built by newInstance; without arguments, getArguments() returns
        // null and this line throws.
        isWeight = getArguments().getBoolean("isWeight");
    	// Check 24H mode setting
        boolean is24HourMode = DateFormat.is24HourFormat(getActivity());
        
        Input24HourTimePickerDialog dialog = new Input24HourTimePickerDialog(getActivity(), this, hour, minute,is24HourMode);
        
        // The two numeric resource ids give the goal and weight dialogs different titles.
        if(!isWeight) dialog.setTitle(2131559301);
        	else dialog.setTitle(2131559474);
        // Keeps the picker's child views from taking focus.
        dialog.getTimePicker().setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);         
        
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), this);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), this);
        // Back dismisses the dialog explicitly, and returning false still lets the default key
        // handling run.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent ke)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dialog.dismiss();
                }
                return false;
            }
        });
        return dialog;
    }
    
    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);
        
        Preference preference = this.preference;
        if(preference == null){
            preference = null;
        }
    	
    	if(preference == null){
    		// Get from main activity
			FragmentActivity mainActivity = (MainActivity)this.getActivity();
			if(mainActivity != null)
	    	{
				SettingsFragment fragment = (SettingsFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.SETTINGS_TAG);
				String key = isWeight?"setting_weight_reminder":"setting_goal_reminder_a";
				preference = fragment.findPreference(key);
			}
    	}

        // The preference found by key is cast to SettingSwitchPreference, so that key must name a
        // preference of that type.
        if (preference != null)
        {
            ((SettingSwitchPreference) preference).onValueChanged(false);
        }
    }
    
    
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        // Example: 7:30 on the weight dialog reaches the host as request 1203 with HH 7 and MM 30.
        // HH is 0 to 23, as TimePicker reports it.
        Intent result = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
        result.putExtra("HH", hourOfDay);
        result.putExtra("MM", minute);
        int requestCode = REQUEST_GOAL_REMINDER;
        if(isWeight) requestCode = REQUEST_WEIGHT_REMINDER;
        resultListener.onResult(requestCode, Activity.RESULT_OK, result);
    }
}
