/*
 * The countdown starts as soon as the view is created. A CountDownTimer updates the status text
 * each second; when it finishes it calls handleDeviceSos, the same path a band SOS uses, and
 * relabels Cancel as OK. Cancel, or the view being destroyed, cancels the timer so that no text is
 * sent afterwards.
 */
package com.branotix.fenvazo.ui.sos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.fitness.AppSettings;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.settings.EmergencySettingActivity;

/**
 * The SOS screen: counts down, then sends the SOS text to the emergency contact that
 * EmergencySettingActivity keeps; Cancel stops it. A band SOS that needs no screen is sent at once
 * by handleDeviceSos().
 */
public class SOSActivityFragment extends Fragment {
    /**
     * The countdown length in seconds. Times 1000 it gives the timer's milliseconds: 5 gives 5000
     * ms, with a tick every 1000 ms.
     */
    static final int COUNTDOWN_SECONDS = 5;

    /**
     * Null once stopped; stop() can be called more than once without harm.
     */
    private CountDownTimer timer;
    private TextView statusText;

    /** Sends the SOS text to the emergency contact; false when none is set or sending failed. */
    public static boolean handleDeviceSos(Context context) {
        // The phone number is read from the default preferences under EmergencySettingActivity's
        // key. A missing or empty value returns false without sending anything.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String phone = prefs.getString(EmergencySettingActivity.KEY_PHONE, null);
        if (TextUtils.isEmpty(phone)) return false;
        String name = AppSettings.getInstance(context).getName();
        String message = context.getString(R.string.sos_message, TextUtils.isEmpty(name) ? context.getString(R.string.sos_someone) : name);
        // Any RuntimeException raised while sending, including the NullPointerException from a
        // null SmsManager, becomes false instead of reaching the caller.
        try {
            context.getSystemService(SmsManager.class).sendTextMessage(phone, null, message, null, null);
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sos, container, false);
        statusText = view.findViewById(R.id.sos_status);
        Button cancel = view.findViewById(R.id.sos_cancel);
        cancel.setOnClickListener(v -> {
            stop();
            requireActivity().finish();
        });
        timer = new CountDownTimer(COUNTDOWN_SECONDS * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining time up to whole seconds: 4200 ms gives (4200 + 999) / 1000
                // = 5, and 4000 ms gives 4.
                statusText.setText(getString(R.string.sos_countdown, (int) ((millisUntilFinished + 999) / 1000)));
            }

            @Override
            public void onFinish() {
                // A false result shows the same no-contact text whether no number was set or
                // sending failed.
                boolean sent = handleDeviceSos(requireContext());
                statusText.setText(sent ? R.string.sos_sent : R.string.sos_no_contact);
                cancel.setText(android.R.string.ok);
            }
        }.start();
        return view;
    }

    private void stop() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a pending onFinish from sending the SMS and writing to the views
        // after the screen is gone.
        stop();
        super.onDestroyView();
    }
}
