/*
 * Collects the user profile and enables WizardStep_SetDevice as the next step only when all five
 * profile fields have values. The nested SettingsFragment is found in the activity's fragment
 * manager under the tag "UserSettings" once the step's view exists. It loads name, birth date,
 * gender, height and weight from AppSettings, fills each summary and sets one bit per field in
 * summaryMask. Each change sets its bit and calls updateParent, which recomputes profileChanged
 * and calls updateNextStep. The fragment must already be added under that tag when onViewCreated
 * runs.
 */
package com.branotix.fenvazo.ui.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import app.fitness.AppSettings;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.settings.UserSettingsFragment;
import com.branotix.fenvazo.ui.settings.SetDayPreference;
import com.branotix.fenvazo.ui.settings.SettingSeekBar;
import wizard.BaseWizardStep;

import java.util.GregorianCalendar;

public class WizardStep_UserInfo extends BaseWizardStep {

    /**
     * True only when summaryMask is 0x1f; both the step and its fragment write it.
     */
    private boolean profileChanged;
    private SettingsFragment settingsFragment;

    @Keep
    public WizardStep_UserInfo() {
    }

    @Override
    public void onEnter() {
        SetupWizardFragment wizardFragment =
                (SetupWizardFragment)getWizardFragment();

        wizardFragment.setNavVisibility(View.INVISIBLE, View.VISIBLE);
        updateNextStep();
    }

    @Override
    public void onExit(int resultCode) {
        SetupWizardFragment wizardFragment =
                (SetupWizardFragment)getWizardFragment();

        wizardFragment.setNavVisibility(View.INVISIBLE,
                View.INVISIBLE);
    }

    /**
     * Reads the mask directly when the fragment is known, so bits set before parentStep was linked
     * still count. Steps change only while this step is current; with an incomplete profile no
     * next step is set.
     */
    void updateNextStep() {
        if (settingsFragment != null) {
            // Example: with name, gender and height set the mask is 0x1|0x4|0x8 = 0xd, not 0x1f,
            // so no next step is set.
            profileChanged = (settingsFragment.summaryMask == 0x1f);
        }

        if (getCurrentStep().getClass() == WizardStep_UserInfo.class) {
            if (profileChanged) {
                setSteps(null, WizardStep_SetDevice.class);
            }
            else {
                setSteps(null, null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        view = inflater.inflate(R.layout.setup_wizard_user,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SetupWizardActivity activity = (SetupWizardActivity)getActivity();
        settingsFragment = (SettingsFragment)activity.
                getFragmentManager().findFragmentByTag("UserSettings");
        // Links the fragment back to this step so each preference change reaches updateNextStep.
        settingsFragment.parentStep = this;
    }

    public static class SettingsFragment
            extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener,
            UserSettingsFragment.ActivityResultListener {

        private static final String TAG =
                SettingsFragment.class.getSimpleName();

        private Preference nameField;
        private SetDayPreference ageField;
        private ListPreference genderField;
        private Preference heightField;
        private Preference weightField;
        /**
         * Set by the step in onViewCreated; null until then, so updateParent does nothing before
         * it is set.
         */
        private WizardStep_UserInfo parentStep;

        // Bit set of the profile fields that have a value (0x1f = all five)
        private int summaryMask;
        private boolean useMetric;

        private void updateParent() {
            if (parentStep != null) {
                parentStep.profileChanged =
                        (summaryMask == 0x1f);
                parentStep.updateNextStep();
            }
        }

        /**
         * Looks up the five preferences and registers this fragment as their change listener. For
         * each stored value it sets the summary and that field's bit; a missing value leaves both
         * unset. It ends with updateParent.
         */
        private void loadPreferences() {
            AppSettings settings;
            int[] birthDate;
            String string;

            settings = ((SetupWizardActivity)getActivity()).presenter;

            nameField = findPreference("setting_profile_name");
            nameField.setOnPreferenceChangeListener(this);
            ageField = (SetDayPreference)findPreference(
                            "setting_profile_age");
            ageField.setOnPreferenceChangeListener(this);
            genderField = (ListPreference)findPreference(
                            "setting_profile_gender");
            genderField.setOnPreferenceChangeListener(this);
            heightField = findPreference("setting_profile_height");
            heightField.setOnPreferenceChangeListener(this);
            weightField = findPreference("setting_profile_weight");
            weightField.setOnPreferenceChangeListener(this);

            string = settings.getProfileName(true);
            if ( !TextUtils.isEmpty(string) ) {
                nameField.setSummary(string);
                summaryMask |= 0x1;
            }

            birthDate = settings.getBirthDateValue(true);
            if (birthDate != null) {
                GregorianCalendar birthTime =
                        new GregorianCalendar(birthDate[0],
                                birthDate[1],
                                birthDate[2]);
                string = DateFormat.format(com.branotix.fenvazo.ui.settings.SettingsFragment.DATE_FORMAT,
                        birthTime).toString();
                ageField.setSummary(string);
                summaryMask |= 0x2;
            }

            string = settings.getGender(true);
            if ( !TextUtils.isEmpty(string) ) {
                // The stored gender must be one of the list's values for the index lookup to find
                // an entry to show.
                int index = genderField.findIndexOfValue(string);
                genderField.setSummary(
                        genderField.getEntries()[index]);
                summaryMask |= 0x4;
            }

            float height = settings.getHeight(true);
            // -1.0f marks a height that was never set, and the same marker is used for weight
            // below.
            if (height != -1.0f) {
                string = com.branotix.fenvazo.ui.settings.SettingsFragment.formatProfileSummary(
                        heightField, height, 1,
                        useMetric, true);
                heightField.setSummary(string);
                summaryMask |= 0x8;
            }

            float weight = settings.getWeight(true);
            if (weight != -1.0f) {
                string = com.branotix.fenvazo.ui.settings.SettingsFragment.formatProfileSummary(
                        weightField, weight, 0,
                        useMetric, true);
                weightField.setSummary(string);
                summaryMask |= 0x10;
            }
            updateParent();
        }

        @Override
        public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
            if (requestCode == UserSettingsFragment.REQUEST_CODE) {
                // Missing extras default to -1 and are passed on to setDate unchanged.
                int year = intent.getIntExtra("year", -1),
                        month = intent.getIntExtra("month", -1),
                        day = intent.getIntExtra("day", -1);
                ageField.setDate(year, month, day);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The unit flag passed to formatProfileSummary takes its value from
            // SettingSeekBar.isImperial.
            useMetric = SettingSeekBar.
                    isImperial(getActivity());
            addPreferencesFromResource(R.layout.setup_profile);

            loadPreferences();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            AppSettings settings;
            String string;

            settings = ((SetupWizardActivity)getActivity()).presenter;
            if (preference == nameField) {
                summaryMask |= 0x1;
                preference.setSummary((String)newValue);
            }
            else if (preference == ageField) {
                // The summary is built from the birth date read back from settings, not from
                // newValue.
                int[] birthDate = settings.getBirthDate();

                GregorianCalendar birthTime =
                        new GregorianCalendar(birthDate[0],
                                birthDate[1],
                                birthDate[2]);
                string = DateFormat.format(com.branotix.fenvazo.ui.settings.SettingsFragment.DATE_FORMAT,
                        birthTime).toString();
                preference.setSummary(string);
                summaryMask |= 0x2;
            }
            else if (preference == genderField) {
                int index = genderField.findIndexOfValue((String)newValue);
                preference.setSummary(
                        genderField.getEntries()[index]);
                summaryMask |= 0x4;
            }
            else if (preference == heightField) {
                // The unit flag is read again on each height or weight change before formatting.
                useMetric = SettingSeekBar.isImperial(
                            getActivity());
                string = com.branotix.fenvazo.ui.settings.SettingsFragment.formatProfileSummary(preference, newValue,
                        1, useMetric, false);
                preference.setSummary(string);
                summaryMask |= 0x8;

                // A weight summary that already has text is formatted again with the fresh unit
                // flag, passing the height preference with the stored weight and type 0.
                if ( !weightField.getSummary().equals("") ) {
                    string = com.branotix.fenvazo.ui.settings.SettingsFragment.formatProfileSummary(preference,
                            settings.getWeight(),
                            0, useMetric, true);
                    weightField.setSummary(string);
                }
            }
            else if (preference == weightField) {
                useMetric = SettingSeekBar.isImperial(
                            getActivity());
                string = com.branotix.fenvazo.ui.settings.SettingsFragment.formatProfileSummary(preference, newValue,
                        0, useMetric, false);
                preference.setSummary(string);
                summaryMask |= 0x10;

                // Likewise a height summary that already has text is formatted again, passing the
                // weight preference with the stored height and type 1.
                if ( !heightField.getSummary().equals("") ) {
                    string = com.branotix.fenvazo.ui.settings.SettingsFragment.formatProfileSummary(preference,
                            settings.getHeight(),
                            1, useMetric, true);
                    heightField.setSummary(string);
                }
            }
            // Runs after every branch, also for a preference that none of the branches match.
            updateParent();
            return true;
        }
    }
}
