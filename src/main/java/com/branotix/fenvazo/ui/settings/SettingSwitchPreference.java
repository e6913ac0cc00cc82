package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

import app.fitness.AppSettings;

import com.branotix.fenvazo.R;

import java.util.Locale;

/**
 * A settings switch with a value behind it (a reminder time, a goal, a UV level). The value's
 * editor is the Setting*Fragment dialog of the row's key; the value the dialog returns is stored
 * in AppSettings under that key and shown as the row's summary.
 */
public class SettingSwitchPreference extends SwitchPreference {

    public SettingSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private AppSettings settings() {
        return AppSettings.getInstance(getContext());
    }

    private boolean set;

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        set = true;
    }

    /** A listener that set the switch itself (or put it back, refusing) has the last word. */
    @Override
    public boolean callChangeListener(Object newValue) {
        set = false;
        return super.callChangeListener(newValue) && !set;
    }

    /** A tap on a row that is on edits its value; its switch turns it on and off. */
    @Override
    protected void onClick() {
        if (!isChecked() || !openEditor()) super.onClick();
    }

    @Override
    protected void onBindView(android.view.View view) {
        super.onBindView(view);
        android.view.View toggle = view.findViewById(android.R.id.switch_widget);
        if (toggle != null) toggle.setClickable(true);
    }

    /** Opens the dialog that edits this row's value; false for a row without one. */
    public boolean openEditor() {
        Activity activity = (Activity) getContext();
        AppSettings s = settings();
        android.app.DialogFragment dialog;
        switch (getKey()) {
            case "setting_goal_reminder_a":
                SettingReminderFragment a = SettingReminderFragment.newInstance(false);
                a.setInitialValues(s.getGoalReminderATime());
                dialog = a;
                break;
            case "setting_weight_reminder":
                SettingReminderFragment w = SettingReminderFragment.newInstance(true);
                w.setInitialValues(s.getWeightReminderTime());
                dialog = w;
                break;
            case "setting_goal_reminder_b":
                dialog = SettingGoalReminderBFragment.newInstance(s.getGoalReminderBTime());
                break;
            case "setting_move_reminder":
                dialog = SettingActivityFragment.newInstance(SettingActivityFragment.REQ_MOVE_REMINDER, s.getMoveReminderInterval());
                break;
            case "setting_goal_steps_switch":
                dialog = SettingActivityFragment.newInstance(SettingActivityFragment.REQ_GOAL_STEPS, s.getGoalSteps());
                break;
            case "setting_goal_calories_switch":
                dialog = SettingCaloriesGoalFragment.newInstance(s.getGoalCalories());
                break;
            case "setting_uv_alert":
                dialog = SettingUvFragment.newInstance(s.getUvLevel());
                break;
            default:
                return false;
        }
        dialog.show(activity.getFragmentManager(), getKey());
        return true;
    }

    /** Sets the switch as the settings say, without telling the change listener. */
    public void setInitialChecked(boolean checked) {
        setChecked(checked);
    }

    /** Turns the switch on or off as a tap would: the change listener is asked first. */
    public void setSwitchValue(Boolean on) {
        if (callChangeListener(on)) setChecked(on);
    }

    public void updateValue(Boolean on) {
        setSwitchValue(on);
    }

    /** The value's editor closed: the row shows the stored state again. */
    public void onValueChanged(Boolean editing) {
        notifyChanged();
    }

    /** Keeps the reminder time the editor gave and shows it. */
    public void applyTime(int hour, int minute) {
        if ("setting_goal_reminder_b".equals(getKey())) {
            settings().setGoalReminderBTime(hour, minute);
        } else {
            settings().setGoalReminderATime(hour, minute);
        }
        showTime(hour, minute);
    }

    /** Shows the stored time again after the editor's time was refused. */
    public void restoreTime(int hour, int minute) {
        showTime(hour, minute);
    }

    public void setWeightReminderTime(int hour, int minute) {
        settings().setWeightReminderTime(hour, minute);
        showTime(hour, minute);
    }

    /** Keeps a goal or the move reminder's minutes; grouped shows the number with separators. */
    public void setValue(boolean grouped, int value) {
        AppSettings s = settings();
        String shown;
        switch (getKey()) {
            case "setting_goal_calories_switch":
                s.setGoalCalories(value);
                shown = String.format(Locale.getDefault(), "%,d kcal", value / 1000);
                break;
            case "setting_move_reminder":
                s.setMoveReminderInterval(value);
                shown = getContext().getString(R.string.setting_minutes_value, value);
                break;
            default:
                s.setGoalSteps(value);
                shown = String.format(Locale.getDefault(), grouped ? "%,d" : "%d", value);
                break;
        }
        setSummaryOn(shown);
        setSummary(shown);
    }

    public void setUvValue(int level) {
        settings().setUvLevel(level);
        String shown = getContext().getString(R.string.setting_uv_value, level);
        setSummaryOn(shown);
        setSummary(shown);
    }

    private void showTime(int hour, int minute) {
        String shown = SetTimePreference.format(getContext(), hour, minute);
        setSummaryOn(shown);
        setSummary(shown);
    }
}
