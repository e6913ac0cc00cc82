/*
 * Supplies the two step lists, labels and extras that SettingPickerFragment needs, choosing
 * between them by the request stored in its arguments. The picked value goes to the host activity.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.branotix.fenvazo.R;

/**
 * Picks an activity value for the band: the minutes of sitting before the move reminder
 * (REQ_MOVE_REMINDER, extra "move_time") or the daily step goal (REQ_GOAL_STEPS, extra "goal_steps").
 */
public class SettingActivityFragment extends SettingPickerFragment {
    public static final int REQ_MOVE_REMINDER = 1231;
    public static final int REQ_GOAL_STEPS = 1232;
    /**
     * Minutes per step, shown as they are because scale is 1.
     */
    private static final int[] MOVE_MINUTES = {15, 30, 45, 60, 90, 120};
    private static final int[] GOAL_STEPS = {2000, 4000, 6000, 8000, 10000, 12000, 15000, 20000, 25000, 30000};

    public interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent resultData);
    }

    private ActivityResultListener listener;

    public static SettingActivityFragment newInstance(int request, int value) {
        SettingActivityFragment f = new SettingActivityFragment();
        Bundle args = new Bundle();
        args.putInt("request", request);
        args.putInt("value", value);
        f.setArguments(args);
        return f;
    }

    private boolean isMove() {
        // Any request other than REQ_MOVE_REMINDER, including a missing one (which reads as 0), is
        // treated as the step goal.
        return getArguments().getInt("request") == REQ_MOVE_REMINDER;
    }

    @Override
    int[] steps() {
        // The stored value selects the last step at or below it. A step goal of 7000 selects 6000,
        // and a value under the first step leaves the first step selected.
        return isMove() ? MOVE_MINUTES : GOAL_STEPS;
    }

    @Override
    int scale() {
        return 1;
    }

    @Override
    String extra() {
        return isMove() ? "move_time" : "goal_steps";
    }

    @Override
    int title() {
        return isMove() ? R.string.setting_move_reminder_prompt : R.string.setting_goal_steps_prompt;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ActivityResultListener, or this cast throws
        // ClassCastException when the dialog attaches.
        listener = (ActivityResultListener) activity;
    }

    @Override
    void deliver(int requestCode, int resultCode, Intent resultData) {
        listener.onResult(requestCode, resultCode, resultData);
    }
}
