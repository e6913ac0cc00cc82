package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import app.fitness.AppSettings;

import java.util.Calendar;

/**
 * The start or the end of the auto sleep window (keys setting_auto_sleep_mode_start and _end):
 * a row showing the time, edited with SettingSleepStartFragment or SettingSleepEndFragment.
 */
public class SetTimePreference extends Preference {
    static final String START_KEY = "setting_auto_sleep_mode_start";
    static final String END_KEY = "setting_auto_sleep_mode_end";

    /** Set when the start editor is opened for a window without times: the end editor follows. */
    public static boolean openEndAfterStart;

    public SetTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static String format(Context context, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(context).format(c.getTime());
    }

    private boolean isStart() {
        return START_KEY.equals(getKey());
    }

    @Override
    protected void onClick() {
        openEditor();
    }

    public void openEditor() {
        Activity activity = (Activity) getContext();
        AppSettings s = AppSettings.getInstance(activity);
        if (isStart()) {
            SettingSleepStartFragment f = new SettingSleepStartFragment();
            f.setInitialValues(s.getAutoSleepStartTime());
            f.show(activity.getFragmentManager(), START_KEY);
        } else {
            SettingSleepEndFragment f = new SettingSleepEndFragment();
            f.setInitialValues(s.getAutoSleepEndTime());
            f.show(activity.getFragmentManager(), END_KEY);
        }
    }

    /** Shows the time without keeping it. */
    public void setTime(int hour, int minute) {
        setSummary(format(getContext(), hour, minute));
    }

    /** Keeps the time the editor gave and shows it. */
    public void applyTime(int hour, int minute) {
        AppSettings s = AppSettings.getInstance(getContext());
        if (isStart()) {
            s.setSleepStartTime(hour, minute);
        } else {
            s.setSleepEndTime(hour, minute);
        }
        setTime(hour, minute);
    }

    /** Shows the stored time again after the editor's time was refused. */
    public void restoreTime(int hour, int minute) {
        setTime(hour, minute);
    }

    /** The editor closed; after the start editor of a new window, the end editor opens. */
    public void onValueChanged(boolean editing) {
        if (!editing && isStart() && openEndAfterStart) {
            openEndAfterStart = false;
            Preference end = getPreferenceManager().findPreference(END_KEY);
            if (end instanceof SetTimePreference) ((SetTimePreference) end).openEditor();
        }
    }
}
