package com.branotix.fenvazo.ui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import app.fitness.AppSettings;

import java.text.DateFormat;
import java.util.GregorianCalendar;

/**
 * The profile's birthday (key setting_profile_age): a row showing the date, set from
 * SettingProfileFragment's result.
 */
public class SetDayPreference extends Preference {

    public SetDayPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SetDayPreference(Context context) {
        this(context, null);
    }

    /** The age the profile takes from a birth date: a date less than a year back gives 0 (none). */
    public int applyAge(int age) {
        return Math.max(age, 0);
    }

    @Override
    protected void onClick() {
        SettingProfileFragment.newInstance(AppSettings.getInstance(getContext()).getBirthday())
            .show(((android.app.Activity) getContext()).getFragmentManager(), getKey());
    }

    /** Keeps the date (month from 0), if the change listener takes its age, and shows it. */
    public void setDate(int year, int month, int day) {
        if (year < 0 || month < 0 || day < 1) return;
        if (!callChangeListener(AppSettings.calculateAge(year, month, day))) return;
        AppSettings.getInstance(getContext()).setBirthday(year, month, day);
        setSummary(DateFormat.getDateInstance(DateFormat.MEDIUM)
            .format(new GregorianCalendar(year, month, day).getTime()));
    }
}
