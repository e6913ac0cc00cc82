/*
 * Shows a time picker for the start of the automatic sleep period and passes the picked time to
 * the host activity. The host must implement SleepStartResultListener, which onAttach checks.
 * Pressing OK runs onClick, which reads hour and minute from the picker and calls onTimeSet; that
 * method wraps them in an Intent with REQUEST_SLEEP_START. The starting time comes from
 * setInitialValues, which has to be called before the dialog is built. On dismissal, onDismiss
 * finds the sleep-start time preference and calls onValueChanged(false) on it.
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

public class SettingSleepStartFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener, android.content.DialogInterface.OnClickListener
{

    /**
     * Request code that marks a result as the sleep start time (1211); static but not final.
     */
    public static int REQUEST_SLEEP_START = 1211;
    
    /**
     * Receives the time picked when the OK button is clicked.
     */
    SleepStartResultListener listener;
    Preference preference;

    /**
     * Holds true only while the OK result is being delivered from onClick, and is cleared right
     * after onTimeSet.
     */
    public boolean confirmed = false;
    
    public interface SleepStartSwitchListener
    {
        void onValueChanged(Boolean b);
    }
    /**
     * Receives the picked time.
     */
    public interface SleepStartResultListener
    {
        void onResult(int requestCode, int resultCode, Intent resultData);
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Attach fails immediately when the host does not implement SleepStartResultListener.
            listener = (SleepStartResultListener) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " (SettingDatePickerFragment) must implement OnArticleSelectedListener");
        }
    }
    
    /**
     * Starting time of the picker; 00:00 unless setInitialValues is called before the dialog is
     * created.
     */
    int hour = 0;
    int minute = 0;
    
    /**
     * Takes the hour from index 0 and the minute from index 1; fewer than two elements throws.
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
            // Only the positive button has an action; the negative button passes through the
            // switch.
            case DialogInterface.BUTTON_POSITIVE:
                this.confirmed = true;
                Input24HourTimePickerDialog picker_dialog = (Input24HourTimePickerDialog) dialog;
                
                TimePicker picker = picker_dialog.getTimePicker();
                // Falls back to finding the picker by view id when the dialog returns none.
                if(picker == null) picker = ((TimePicker) picker_dialog.findViewById(R.id.timePicker1));
                // The view argument is the timePicker field, which is never assigned; onTimeSet
                // does not use it.
                onTimeSet(timePicker, picker.getCurrentHour(), picker.getCurrentMinute());
                this.confirmed = false;
                break;
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    	// Check 24H mode setting
        boolean is24HourMode = DateFormat.is24HourFormat(getActivity());
        
        Input24HourTimePickerDialog dialog = new Input24HourTimePickerDialog(getActivity(), this, hour, minute, is24HourMode);
        dialog.setTitle(R.string.sleep_start_time_prompt);
        // Prevents the picker's child views from taking focus.
        dialog.getTimePicker().setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);         
        
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), this);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), this);
        // The Back key dismisses the dialog, and returning false keeps the default key handling.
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
				preference = fragment.findPreference("setting_auto_sleep_mode_start");
			}
    	}

        // The preference under setting_auto_sleep_mode_start is cast to SetTimePreference and must
        // be of that type.
        if (preference != null)
        {
            ((SetTimePreference) preference).onValueChanged(false);
        }
    }
    
    
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        // Example: 23:15 reaches the host as request 1211 with HH 23 and MM 15; the hour is 0 to
        // 23 in either display mode.
        Intent result = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
        result.putExtra("HH", hourOfDay);
        result.putExtra("MM", minute);
        
        listener.onResult(REQUEST_SLEEP_START, Activity.RESULT_OK, result);
    }
}
