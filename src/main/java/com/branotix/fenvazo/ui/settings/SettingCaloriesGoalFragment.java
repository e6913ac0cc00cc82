/*
 * Feeds SettingPickerFragment one fixed list of calorie goals and hands the picked value to the
 * host activity under REQ_GOAL_CALORIES.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.branotix.fenvazo.R;

/**
 * Picks the daily calorie goal (REQ_GOAL_CALORIES, extra "goal_calories", in calories: kcal times 1000).
 */
public class SettingCaloriesGoalFragment extends SettingPickerFragment {
    public static final int REQ_GOAL_CALORIES = 1233;
    /**
     * Steps are stored in calories. With scale 1000 the wheel shows 1000 to 4000, and OK returns
     * the unscaled step, such as 2500000 for the label 2500.
     */
    private static final int[] GOAL_CALORIES = {1000000, 1500000, 2000000, 2500000, 3000000, 3500000, 4000000};

    public interface CaloriesGoalResultListener {
        void onResult(int requestCode, int resultCode, Intent resultData);
    }

    private CaloriesGoalResultListener listener;

    /**
     * The value must be in the same calorie units as the steps. 2200000 selects 2000000, while
     * 2200 falls below every step and leaves 1000000 selected.
     */
    public static SettingCaloriesGoalFragment newInstance(int value) {
        SettingCaloriesGoalFragment f = new SettingCaloriesGoalFragment();
        Bundle args = new Bundle();
        args.putInt("request", REQ_GOAL_CALORIES);
        args.putInt("value", value);
        f.setArguments(args);
        return f;
    }

    @Override
    int[] steps() {
        return GOAL_CALORIES;
    }

    @Override
    int scale() {
        return 1000;
    }

    @Override
    String extra() {
        return "goal_calories";
    }

    @Override
    int title() {
        return R.string.setting_goal_calories_prompt;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // CaloriesGoalResultListener.
        listener = (CaloriesGoalResultListener) activity;
    }

    @Override
    void deliver(int requestCode, int resultCode, Intent resultData) {
        listener.onResult(requestCode, resultCode, resultData);
    }
}
