/*
 * Feeds SettingPickerFragment the UV levels 3 to 11 and passes the picked level to the host
 * activity under REQ_UV_ALERT.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.branotix.fenvazo.R;

/**
 * Picks the UV index from which the band alerts (REQ_UV_ALERT, extra "UV").
 */
public class SettingUvFragment extends SettingPickerFragment {
    public static final int REQ_UV_ALERT = 1241;
    /**
     * Levels are shown and returned as they are, because scale is 1. A stored level of 2 selects
     * 3, and 12 selects 11.
     */
    private static final int[] UV_LEVELS = {3, 4, 5, 6, 7, 8, 9, 10, 11};

    public interface UvResultListener {
        void onResult(int requestCode, int resultCode, Intent resultData);
    }

    private UvResultListener listener;

    public static SettingUvFragment newInstance(int value) {
        SettingUvFragment f = new SettingUvFragment();
        Bundle args = new Bundle();
        // The request code travels in the arguments because SettingPickerFragment reads it back
        // when OK is pressed.
        args.putInt("request", REQ_UV_ALERT);
        args.putInt("value", value);
        f.setArguments(args);
        return f;
    }

    @Override
    int[] steps() {
        return UV_LEVELS;
    }

    @Override
    int scale() {
        return 1;
    }

    @Override
    String extra() {
        return "UV";
    }

    @Override
    int title() {
        return R.string.setting_uv_alert_prompt;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement UvResultListener.
        listener = (UvResultListener) activity;
    }

    @Override
    void deliver(int requestCode, int resultCode, Intent resultData) {
        listener.onResult(requestCode, resultCode, resultData);
    }
}
