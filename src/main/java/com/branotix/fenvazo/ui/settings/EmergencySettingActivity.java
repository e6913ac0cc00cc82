/*
 * Shows the stored contact for editing and writes it back only when the number field holds more
 * than whitespace. A successful save returns RESULT_OK to the caller and closes the screen.
 */
package com.branotix.fenvazo.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.branotix.fenvazo.R;

/**
 * The emergency contact the SOS text goes to: a name and a phone number, kept in the default
 * preferences. Save refuses an empty number.
 */
public class EmergencySettingActivity extends FragmentActivity {
    public static final String KEY_NAME = "setting_emergency_name";
    public static final String KEY_PHONE = "setting_emergency_phone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_setting);
        EditText name = findViewById(R.id.emergency_name);
        EditText phone = findViewById(R.id.emergency_phone);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A key that was never saved leaves its field with no text.
        name.setText(prefs.getString(KEY_NAME, ""));
        phone.setText(prefs.getString(KEY_PHONE, ""));
        findViewById(R.id.emergency_save).setOnClickListener(v -> {
            String number = phone.getText().toString().trim();
            // The check runs on the trimmed text, so a number made only of spaces is refused too.
            // The error stays on the field and the screen stays open.
            if (TextUtils.isEmpty(number)) {
                phone.setError(getString(R.string.emergency_phone_needed));
                return;
            }
            // The name is saved trimmed and may be empty. apply writes in the background, so
            // finish does not wait for the write.
            prefs.edit().putString(KEY_NAME, name.getText().toString().trim()).putString(KEY_PHONE, number).apply();
            setResult(RESULT_OK);
            finish();
        });
    }
}
