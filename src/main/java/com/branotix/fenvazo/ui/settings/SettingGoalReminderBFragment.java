/*
 * Opens a platform TimePickerDialog at the given hour and minute. Once the user sets a time, it
 * passes that time to the host activity with RESULT_OK; cancelling sends nothing.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Picks the time of the second goal reminder (REQ_GOAL_REMINDER_B, extras "HH" and "MM"), as
 * SettingReminderFragment does for the first.
 */
public class SettingGoalReminderBFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public static final int REQ_GOAL_REMINDER_B = 1202;

    public interface GoalReminderBResultListener {
        void onResult(int requestCode, int resultCode, Intent resultData);
    }

    private GoalReminderBResultListener listener;

    /**
     * The array holds the hour of day (0 to 23) and then the minute; only its first two entries
     * are read.
     */
    public static SettingGoalReminderBFragment newInstance(int[] hhmm) {
        SettingGoalReminderBFragment f = new SettingGoalReminderBFragment();
        Bundle args = new Bundle();
        args.putIntArray("hhmm", hhmm);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement GoalReminderBResultListener, or this cast throws
        // ClassCastException.
        listener = (GoalReminderBResultListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] hhmm = getArguments().getIntArray("hhmm");
        // The clock face follows the device's 12- or 24-hour setting, but the hour handed back in
        // onTimeSet is 0 to 23 either way.
        return new TimePickerDialog(getActivity(), this, hhmm[0], hhmm[1], DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Intent result = new Intent();
        result.putExtra("HH", hourOfDay);
        result.putExtra("MM", minute);
        listener.onResult(REQ_GOAL_REMINDER_B, Activity.RESULT_OK, result);
    }
}
