/*
 * Opens a platform date picker at the stored birthday, capped at today, and sends the chosen date
 * to the activity that hosts it. Which receiver gets it depends on that activity. An activity that
 * is a ProfileResultListener gets REQ_AGE. Otherwise, an activity that is a
 * UserSettingsFragment.ActivityResultListener gets UserSettingsFragment.REQUEST_CODE. With
 * neither, the date is dropped. Cancelling sends nothing.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

/**
 * Picks the user's birthday for the profile (REQ_AGE, extras "year", "month" and "day", the
 * month from 0 as DatePicker gives it), for MainActivity or, in the pairing wizard, for the
 * wizard's profile form.
 */
public class SettingProfileFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public static final int REQ_AGE = 1101;

    public interface ProfileResultListener {
        void onResult(int requestCode, int resultCode, Intent resultData);
    }

    private ProfileResultListener listener;

    public static SettingProfileFragment newInstance(int[] yearMonthDay) {
        SettingProfileFragment f = new SettingProfileFragment();
        Bundle args = new Bundle();
        // Expects the year, the month from 0 and the day of month, in that order. onCreateDialog
        // passes them straight to DatePickerDialog.
        args.putIntArray("date", yearMonthDay);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is kept null rather than cast, so a host without this interface can still
        // reach the fallback in onDateSet.
        listener = activity instanceof ProfileResultListener ? (ProfileResultListener) activity : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] date = getArguments().getIntArray("date");
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, date[0], date[1], date[2]);
        // Dates after the current moment cannot be picked, so a future birthday never reaches
        // either receiver.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Intent result = new Intent();
        result.putExtra("year", year);
        result.putExtra("month", month);
        result.putExtra("day", dayOfMonth);
        if (listener != null) {
            listener.onResult(REQ_AGE, Activity.RESULT_OK, result);
        } else if (getActivity() instanceof UserSettingsFragment.ActivityResultListener) {
            // the pairing wizard hands it to its profile form
            ((UserSettingsFragment.ActivityResultListener) getActivity())
                .handleActivityResult(UserSettingsFragment.REQUEST_CODE, Activity.RESULT_OK, result);
        }
    }
}
