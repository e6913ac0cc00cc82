/*
 * Shows the app's settings as a preference tree for the paired wearable, keeping each row's
 * summary text in step with values held in AppSettings and the default SharedPreferences, and
 * showing or hiding rows according to the UUID of the stored device. onCreate seeds missing
 * defaults, inflates the preference XML, caches the rows that may later be removed and wires the
 * listeners. Most value rows share changeListener, which formats summaries and logs EventRecords,
 * and updateProfileSummaries feeds it stored values to draw the first text; onResume recomputes
 * summaries and the device-dependent layout each time the screen returns. The isModify flag marks
 * unsynced edits: refreshMainActivity sets it, it shows the refresh menu item, it holds back
 * navigation and back presses behind a sync prompt, and it is cleared when the ConfigDialog write
 * reports success in onSyncResult. Google Fit state is shared through static fields and the
 * GoogleFitManager listener, and linked accounts through appSyncMap.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.branotix.bluetooth.le.profile.commands.DeviceSettings;
import com.branotix.ilib.service.EventLoggerService;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.CheckListDialogFragment;
import com.branotix.fenvazo.ui.ConfigDialog;
import com.branotix.fenvazo.ui.LanguageUpdateDialog;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.setupwizard.SetupWizardActivity;

import ble.BleUuids;
import app.heartrate.MessageDialog;
import app.training.EventRecord;
import ui.dialog.GoogleFitProgressDialog;
import googlefit2.FitConnectionListener;
import googlefit.AuthCallback;
import googlefit.GoogleFitManager;
import app.picker.HeartRateFragment;
import heartrate.HeartRateSources;
import heartrate.OpticalHeartRateFragment;
import app.picker.SyncPreferences;
import logging.Logger;
import util.NetworkUtils;
import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;
import sns.SnsSession;
import app.fitness.AppSettings;
import app.util.AppUtils2;
import app.util.SyncStatusReceiver;
import app.dialog.ConnectingDialog;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Implements the listener interfaces of the dialogs it opens in its child fragment manager. Their
 * outcomes come back through the overridden callbacks near the end of the class, which tell
 * dialogs apart by the int id or mode each dialog was created with, for example 1001, 1002 and
 * 1004 for the HeartRateSample dialogs and 0 for the sync prompt.
 */
public class SettingsFragment extends BasePreferenceFragment implements MessageDialog.MessageDialogListener,
        ConfigDialog.SyncListener, CheckListDialogFragment.CheckListActionListener,
        HeartRateSample.ActionListener,
        BrightnessDialogFragment.ConfirmListener,
        ConnectingDialog.ConnectionListener {

    /**
     * Besides being the log tag, TAG is the fragment tag that the static helpers
     * refreshMainActivity and showPowerHint look up in the activity's support FragmentManager, so
     * they only reach this screen while it is attached under that tag.
     */
    public static final String TAG = SettingsFragment.class.getSimpleName();
    /** The tag MainActivity adds this screen under; the setting dialogs and the screen itself (TAG) find it by it. */
    public static final String SETTINGS_TAG = TAG;
    /**
     * Pattern for the birthday summary in changeListener. GregorianCalendar months are zero-based
     * while "MM" prints the calendar month, so a stored month of 0 prints as 01.
     */
    public static String DATE_FORMAT = "yyyy/MM/dd";
    /**
     * Static count of onResume calls since the last onCreate. onCreate sets it to 0 and onResume
     * increments it, so the first resume after creation skips checkGoogleFitState and every later
     * resume runs it; the clamp at the top of onResume keeps the value at 2 or below.
     */
    private static int resumeCount = 0;
    public static String RESET_DATA = "RESET_DATA";
    public static String RESET_OK = "RESET_OK";
    /**
     * SharedPreferences key written true by showResetDialog and false by showConfigDialog, then
     * read by onSyncResult and onPositiveAction to decide whether a finished or retried write was
     * a device reset.
     */
    public static String IS_RESET = "IS_RESET";
    /**
     * Set to the activity in onCreate; the Google Fit connection listener and the auto sleep toast
     * use it as their Context.
     */
    private static Context appContext;
    /**
     * True except right after the setup wizard returns OK in onActivityResult. While false, the
     * next weight row redraw in changeListener formats the new weight with the conversion flag set
     * (kilograms to pounds when imperial units are shown) and then sets the flag back to true, so
     * the conversion applies once.
     */
    private static boolean skipBirthdayReset = true;
    /**
     * toggleLock and lastToggleTime debounce the Google Fit switch; being static, the two-second
     * window is shared by every instance of this fragment.
     */
    private static Object toggleLock = new Object();
    private static long lastToggleTime = 0L;
    /**
     * Static row reference; onCreate sets it when the row exists, and setGoogleFitOff and
     * checkGoogleFitState re-find it with findPreference before each use.
     */
    private static SettingSwitchPreference googleFitPreference;
    /**
     * The progress dialog shown while Google Fit connects. cancelDialogWaitGoogle nulls it before
     * dismissing, and the switch listener dismisses any earlier one before storing a new one, so
     * at most one is referenced at a time.
     */
    private static GoogleFitProgressDialog waitGoogleDialog;
    /**
     * Dialog shown by showWizardDialog; a new one is built only when none is attached under
     * DIALOG_WAIT_SYNC.
     */
    private static ConnectingDialog waitSyncDialog;

    private View rootView;
    private boolean isModify;
    /**
     * Navigation target held while the sync prompt is open; onDialogNegative(0) goes there and
     * resets it to FUN_MAIN. It survives recreation through onSaveInstanceState.
     */
    private int backPosition = MainActivity.FUN_MAIN;
    private final int stateIdle = 0;
    private final int stateActive = 1;
    /**
     * Holds stateActive only while onCreate runs. refreshMainActivity ignores calls in that
     * window, so drawing the initial summaries through changeListener does not mark the screen as
     * modified.
     */
    private int initState = stateIdle;
    /**
     * Persisted under "mState" in onPause and read back in onCreate; this class only restores and
     * saves it.
     */
    protected int state = stateIdle;
    private boolean initialized = true;
    /**
     * References to the open HeartRateSample dialogs. onDialogDismissed and onDialogAction null
     * them by mode (1001 reset, 1002 reset complete, any other the gesture dialog), and the
     * gesture row opens a new dialog only while gestureDialog is null.
     */
    private HeartRateSample gestureDialog;
    private HeartRateSample resetDialog;
    private HeartRateSample resetOkDialog;
    /**
     * Non-null exactly while registered: onResume registers it and onPause unregisters and nulls
     * it, so a repeated resume does not register a second receiver.
     */
    private SyncStatusReceiver screenOffReceiver;
    /**
     * The preference manager's SharedPreferences, set in onCreate; besides the row values it
     * carries the screen's own flags IS_RESET, mState, isPermissionOK, isConnected and reset_ok.
     */
    private SharedPreferences prefs;
    /**
     * Text captured when the reset confirmation opens and shown later by the reset-complete dialog
     * in onSyncResult.
     */
    private String resetMessage;
    /**
     * isPermissionOk and connected mirror "isPermissionOK" and "isConnected" in prefs; the Google
     * Fit listener updates them, and onCreate keeps the Fit switch on only while isPermissionOk is
     * true.
     */
    private boolean isPermissionOk;
    private boolean connected;
    /**
     * Cached in onCreate before any layout method runs, because a row removed from its category is
     * no longer found by findPreference; the update*Layout methods add these references back when
     * the device calls for them.
     */
    private Preference clockFacePreference;
    private Preference wakeScreenPreference;
    private Preference messageDisplayPreference;
    private Preference brightnessPreference;
    private Preference modeDisplayPreference;
    private Preference shakeTimesPreference;
    private Preference uvAlertPreference;
    private Preference opticalHeartPreference;
    /**
     * Cached the same way so updateHeartRateLayout can put the whole category back on the screen
     * after removing it.
     */
    private PreferenceCategory heartRateCategory;
    private PreferenceCategory careCategory;
    /**
     * Pending choices inside the connection lost dialog; they reach AppSettings only when OK is
     * pressed, and are reloaded from AppSettings each time the row is tapped.
     */
    private boolean connectionLostAlertFlag;
    private boolean connectionLostTtsFlag;
    /**
     * Kept so each goal switch's listener can force its own switch back on when turning it off
     * would leave both goals disabled.
     */
    private SettingSwitchPreference goalStepsSwitch;
    private SettingSwitchPreference goalCaloriesSwitch;
    private SettingSwitchPreference moveReminderPreference;
    private SettingSwitchPreference hrm10Preference;
    private SettingSwitchPreference stravaPreference;
    /**
     * Maps a linked-account row key to its SnsAuth. It stays null until the authorized apps screen
     * is first opened; onActivityResult hands every result to each entry and onDestroy detaches
     * their callbacks.
     */
    private androidx.collection.ArrayMap<String, SnsAuth> appSyncMap;

    /**
     * Shared change listener for the value rows; it picks a branch by the preference's class and
     * key, writes the summary text and logs some changes as EventRecords. Each path returns true,
     * so a new value is always stored. updateProfileSummaries also calls it directly with stored
     * values to draw initial summaries, so the branches must cope with -1 meaning unset.
     */
    public Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        /**
         * Called when a Preference is changing its value
         * If true is returned, the change is recorded in the SharedPreferences files.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            AppSettings config = AppSettings.getInstance(preference.getContext());
            // Every change, including the direct calls from updateProfileSummaries, marks the
            // screen modified; refreshMainActivity skips this while onCreate is running.
            refreshMainActivity(true, getActivity());
            // value is the default summary; branches below may replace it before the shared
            // setSummary at the end.
            String value = newValue.toString();

            // List rows show the chosen entry's label; findIndexOfValue returns -1 for an unknown
            // value, which clears the summary. A list row keyed setting_wake_screen keeps its
            // summary, which onCreate writes from AppSettings.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(value);
                String key = preference.getKey();

                if (key.compareToIgnoreCase("setting_wake_screen") != 0)
                    preference.setSummary(prefIndex >= 0 ?
                            listPreference.getEntries()[prefIndex] : null);

                // Only the units row goes on to redraw the height and weight summaries; every
                // other list row is done here.
                if (key.compareToIgnoreCase("setting_units") != 0)
                    return true;

                // toImperial is true whenever the new value differs from the units stored in
                // AppSettings, whichever direction the change goes.
                String cur = config.getUnits();
                boolean toImperial = false;
                if (value.compareToIgnoreCase(cur) != 0)
                    toImperial = true;

                boolean imperial = SettingSeekBar.isImperial(preference.getContext());

                // The first branch runs when exactly one of toImperial and imperial is true.
                // Example: AppSettings holds "metric", a different value is picked and isImperial
                // still reports false, so toImperial alone is true and the rows are redrawn in
                // feet, inches and pounds; redrawing the unchanged stored value while isImperial
                // reports true takes the same branch.
                if ((toImperial && !imperial) || (!toImperial && imperial)) {
                    Float height = config.getHeight();
                    if (height.floatValue() != -1.0) {
                        // AppSettings height is in centimetres; dividing by 2.54 gives inches, so
                        // 180 cm gives about 70.87 in, shown as 5 feet 10 inches.
                        Float fHeight = height / 2.54F;
                        Preference heightPreference = preference.getPreferenceManager().findPreference("setting_profile_height");
                        heightPreference.setSummary(formatProfileSummary(heightPreference, fHeight, 1, true, false));

                        // Store the height rounded down to whole inches
                        int ft = Float.valueOf(fHeight / 12.0F).intValue();
                        // Worked through for 180 cm: ft = 5, ftInches = 60, inch = int(10.87) =
                        // 10, so the stored height becomes 70 × 2.54 = 177.8 cm.
                        int ftInches = ft * 12;
                        int inch = Float.valueOf(fHeight - ftInches).intValue();
                        config.setHeight((float) ((ftInches + inch) * 2.54));
                    }
                    Float weight = config.getWeight();
                    // -1 marks an unset weight; the height summary above is kept and no weight
                    // summary is written.
                    if (weight.floatValue() == -1.0)
                        return true;
                    // Kilograms to pounds, so 70 kg gives about 154.32 lb, formatted below with
                    // one decimal.
                    Float pounds = weight / 0.45359236F;
                    // preference is switched to the weight row, so the shared setSummary at the
                    // end of the listener writes the weight text there; the units row already got
                    // its label in the list branch above.
                    preference = preference.getPreferenceManager().findPreference("setting_profile_weight");
                    value = formatProfileSummary(preference, pounds, 0, true, false);
                } else {
                    // Metric display: height and weight are shown from AppSettings without
                    // conversion, height in centimetres with one decimal and weight in kilograms.
                    Float height = config.getHeight();
                    if (height.floatValue() > -1.0) {
                        Preference heightPreference = preference.getPreferenceManager().findPreference("setting_profile_height");
                        heightPreference.setSummary(formatProfileSummary(heightPreference, height, 1, false, false));
                    }

                    Float weight = config.getWeight();
                    // Any weight not above -1 counts as unset.
                    if (!(weight.floatValue() > -1.0))
                        return true;
                    preference = preference.getPreferenceManager().findPreference("setting_profile_weight");
                    value = formatProfileSummary(preference, weight, 0, false, false);
                }
            } else if (preference instanceof SettingSeekBar) {
                // Bars other than types 2 and 3 deliver an Integer, which the code further down
                // casts directly.
                SettingSeekBar prefSeekBar = (SettingSeekBar) preference;
                String key = preference.getKey();

                // Types 2 and 3 are the float-valued bars for height and weight. A negative value
                // changes no summary.
                if (prefSeekBar.settingType == 2 || prefSeekBar.settingType == 3) {
                    if (Float.valueOf(newValue.toString()) >= 0.0F) {
                        // Editing one of height or weight also redraws the other row and the units
                        // row, so all three show the same unit system.
                        boolean show = SettingSeekBar.isImperial(preference.getContext());
                        Preference otherPreference = null;
                        // The new height is formatted with flag false, so in imperial mode it is
                        // read as inches; the weight row is redrawn from AppSettings with flag
                        // true, which converts kilograms to pounds.
                        if (key.compareToIgnoreCase("setting_profile_height") == 0) {
                            preference.setSummary(formatProfileSummary(preference, newValue, 1, show, false));
                            otherPreference = preference.getPreferenceManager().findPreference("setting_profile_weight");
                            value = formatProfileSummary(preference, config.getWeight(), 0, show, true);
                        } else if (key.compareToIgnoreCase("setting_profile_weight") == 0) {
                            show = SettingSeekBar.isImperial(preference.getContext());
                            otherPreference = preference.getPreferenceManager().findPreference("setting_profile_height");
                            String weightSummary;
                            // While skipBirthdayReset is true the new weight is shown as given;
                            // after the setup wizard it is treated as kilograms once (flag true)
                            // and the flag is restored. In both cases the height row is redrawn
                            // from AppSettings with the centimetre conversion flag set.
                            if (skipBirthdayReset) {
                                weightSummary = formatProfileSummary(preference, newValue, 0, show, false);
                                value = formatProfileSummary(preference, config.getHeight(), 1, show, true);
                            } else {
                                weightSummary = formatProfileSummary(preference, newValue, 0, show, true);
                                value = formatProfileSummary(preference, config.getHeight(), 1, show, true);
                                skipBirthdayReset = true;
                            }
                            preference.setSummary(weightSummary);
                        }
                        otherPreference.setSummary(value);

                        Preference units = preference.getPreferenceManager().findPreference("setting_units");
                        String unitName = preference.getContext().getString(show ? R.string.profile_Imperial_units : R.string.profile_Metric_units);
                        units.setSummary(unitName);
                    }
                    return true;
                }

                // Integer bars: a negative value, for the age key or any other, leaves the summary
                // as it was; otherwise the summary is the plain number text.
                if (key.compareToIgnoreCase("setting_profile_age") == 0) {
                    if ((Integer) newValue < 0)
                        return true;
                } else if ((Integer) newValue < 0) {
                    return true;
                }
                preference.setSummary(value);
                return true;
            } else if (preference instanceof SettingSeekBarStep) {
                SettingSeekBarStep prefSeekBar = (SettingSeekBarStep) preference;
                String key = preference.getKey();
                // Step bars deliver an Integer; a negative one means no value and leaves the row
                // untouched.
                int step = (Integer) newValue;

                if (step < 0)
                    return true;

                if (key.compareToIgnoreCase("setting_goal_steps") == 0) {
                    String goalSteps = preference.getContext().getString(R.string.steps);
                    // A steps goal of 10000 shows "10000" plus the localized steps word and is
                    // logged as event type 21 with value 10000.
                    value = String.format("%d %s", step, goalSteps);
                    EventRecord eventRecord = new EventRecord();
                    eventRecord.setType(21);
                    eventRecord.setLongValue(step);
                    EventLoggerService.logEvent(preference.getContext(), eventRecord);
                } else if (key.compareToIgnoreCase("setting_device_led_sec") == 0) {
                    String seconds = preference.getContext().getString(R.string.seconds);
                    value = String.format("%d %s", step, seconds);
                    // The LED time is stored in AppSettings here; any value above 8 seconds, such
                    // as 9, opens the power hint dialog, while 8 does not.
                    config.setLedSeconds(step);
                    if (step > 8) {
                        showPowerHint(getString(R.string.hint_power_consumption), getContext());
                    }
                } else if (key.compareToIgnoreCase("setting_message_shake_times") == 0) {
                    // The shake count is written to AppSettings and passed as the format argument
                    // of its localized summary.
                    value = String.format(getString(R.string.message_shaking_times_summary), step);
                    config.setShakeTimes(step);
                }
                // A step key other than the three above shows the raw number.
                preference.setSummary(value);
                return true;
            } else if (preference instanceof SettingSeekBarGoalCal) {
                // Only the bar with settingIndex 12 is handled. Its calories goal is logged as
                // event type 20 scaled by 1000, so 2500 becomes 2500000, the same scale the
                // calories goal switch divides back down.
                SettingSeekBarGoalCal prefSeekBar = (SettingSeekBarGoalCal) preference;
                String key = preference.getKey();

                if (prefSeekBar.settingIndex == 12) {
                    int step = (Integer) newValue;

                    if (step >= 0) {
                        if (key.compareToIgnoreCase("setting_goal_calories") == 0) {
                            String goalCalories = preference.getContext().getString(R.string.calories);
                            value = String.format("%d %s", step, goalCalories);
                        }
                        preference.setSummary(value);

                        EventRecord eventRecord = new EventRecord();
                        eventRecord.setType(20);
                        eventRecord.setLongValue(step * 1000);
                        EventLoggerService.logEvent(preference.getContext(), eventRecord);
                        return true;
                    }
                }
                return true;
            } else if (preference instanceof SetDayPreference) {
                // Only the age key is handled; applyAge runs on a new SetDayPreference and a
                // result of 0 or less keeps the current summary.
                if (preference.getKey().compareToIgnoreCase("setting_profile_age") != 0)
                    return true;

                int age = (Integer) newValue;
                int taken = new SetDayPreference(preference.getContext()).applyAge(age);

                if (taken <= 0)
                    return true;

                // The summary becomes the stored birthday rather than the age; the zero-based
                // month of the calendar prints one higher through DATE_FORMAT.
                int[] birthday = config.getBirthday();
                GregorianCalendar calendar = new GregorianCalendar(birthday[0], birthday[1], birthday[2]);

                value = DateFormat.format(DATE_FORMAT, calendar).toString();
            } else if (preference instanceof SettingSwitchPreference) {
                // String.valueOf turns a null key into "null", so the comparisons below do not
                // throw for a switch without a key.
                String key = String.valueOf(preference.getKey());

                // Pattern shared by the reminder, sleep and UV switches: switching off grays the
                // summary; switching on acts only while AppSettings does not yet report the
                // feature enabled, so redrawing an already-on switch from updateProfileSummaries
                // changes nothing. On a real enable an unset value (-1) opens the editor,
                // otherwise an event is logged.
                if (key.compareTo("setting_goal_reminder_a") == 0) {
                    // Hours and minutes of reminder A, each -1 when unset.
                    int[] hhmm = config.getGoalReminderATime();
                    String spantime = formatTime(hhmm[0], hhmm[1], DateFormat.is24HourFormat(preference.getContext()));
                    // Switching off grays the time in the off-summary and returns without touching
                    // AppSettings.
                    if (!(Boolean) newValue) {
                        ((SettingSwitchPreference) preference).setSummaryOff(grayText(spantime));
                        return true;
                    }
                    boolean timeValueSet = config.isGoalReminderAEnabled();
                    if (!timeValueSet) {
                        // An unset hour or minute opens the time editor; a complete time logs
                        // event type 22 instead.
                        if (hhmm[0] == -1 || hhmm[1] == -1)
                            ((SettingSwitchPreference) preference).openEditor();
                        else {
                            if (hhmm[0] != -1 && hhmm[1] != -1) {
                                EventRecord eventRecord = new EventRecord();
                                eventRecord.setType(22);
                                EventLoggerService.logEvent(preference.getContext(), eventRecord);
                            }
                        }
                        ((SettingSwitchPreference) preference).setSummaryOn(spantime);
                    }
                    return true;
                } else if (key.compareTo("setting_goal_reminder_b") == 0) {
                    // Reminder B follows the same steps as reminder A with its own stored time.
                    int[] hhmm = config.getGoalReminderBTime();
                    String spantime = formatTime(hhmm[0], hhmm[1], DateFormat.is24HourFormat(preference.getContext()));
                    if (!(Boolean) newValue) {
                        ((SettingSwitchPreference) preference).setSummaryOff(grayText(spantime));
                        return true;
                    }
                    boolean timeValueSet = config.isGoalReminderBEnabled();
                    if (!timeValueSet) {
                        if (hhmm[0] == -1 || hhmm[1] == -1)
                            ((SettingSwitchPreference) preference).openEditor();
                        else {
                            if (hhmm[0] != -1 && hhmm[1] != -1) {
                                EventRecord eventRecord = new EventRecord();
                                eventRecord.setType(22);
                                EventLoggerService.logEvent(preference.getContext(), eventRecord);
                            }
                        }
                        ((SettingSwitchPreference) preference).setSummaryOn(spantime);
                    }
                    return true;
                } else if (key.compareTo("setting_auto_sleep_mode") == 0) {
                    // The start and end time rows are looked up by key from the same preference
                    // manager as the switch.
                    SetTimePreference startPreference = (SetTimePreference)
                            preference.getPreferenceManager().findPreference("setting_auto_sleep_mode_start");
                    SetTimePreference endPreference = (SetTimePreference)
                            preference.getPreferenceManager().findPreference("setting_auto_sleep_mode_end");
                    int[] startHHMM = config.getSleepStartTime();
                    int[] endHHMM = config.getSleepEndTime();
                    // Off: the switch's off-summary is cleared and both time rows show their
                    // stored times in gray.
                    if (!(Boolean) newValue) {
                        ((SettingSwitchPreference) preference).setSummaryOff("");
                        String startTime = formatTime(startHHMM[0], startHHMM[1], DateFormat.is24HourFormat(preference.getContext()));
                        String endTime = formatTime(endHHMM[0], endHHMM[1], DateFormat.is24HourFormat(preference.getContext()));
                        startPreference.setSummary(grayText(startTime));
                        endPreference.setSummary(grayText(endTime));
                        return true;
                    }
                    boolean timeValueSet = config.isAutoSleepEnabled();
                    if (!timeValueSet) {
                        // With a start time but no end time only the end editor opens; with no
                        // start time the static SetTimePreference.openEndAfterStart flag is set
                        // before the start editor opens.
                        if (startHHMM[0] != -1 && startHHMM[1] != -1) {
                            if ((endHHMM[0] == -1 || endHHMM[1] == -1) && endPreference != null) {
                                endPreference.openEditor();
                            }
                        } else if (startPreference != null) {
                            SetTimePreference.openEndAfterStart = true;
                            startPreference.openEditor();
                        }

                        // Set times are pushed into the rows, a toast with
                        // error_invalid_sleep_duration appears when
                        // MainActivity.isInAutoSleepWindow returns true for the stored start and
                        // end, and event type 23 is logged.
                        applyTimeSummaries(startPreference, endPreference, startHHMM, endHHMM);

                        if (MainActivity.isInAutoSleepWindow(startHHMM[0], startHHMM[1], endHHMM[0], endHHMM[1])) {
                            Toast.makeText(appContext, R.string.error_invalid_sleep_duration,
                                    Toast.LENGTH_SHORT).show();
                        }

                        EventRecord eventRecord = new EventRecord();
                        eventRecord.setType(23);
                        EventLoggerService.logEvent(preference.getContext(), eventRecord);
                    }
                    return true;
                } else if (key.compareTo("setting_uv_alert") == 0) {
                    // UV level, -1 when unset; the summary shows the bare number.
                    int levelPercent = config.getUvLevel();
                    if (!(Boolean) newValue) {
                        ((SettingSwitchPreference) preference).setSummaryOff("");
                        ((SettingSwitchPreference) preference).setSummary(grayText(String.valueOf(levelPercent)));
                        return true;
                    }
                    boolean timeValueSet = config.isUvAlertEnabled();
                    if (!timeValueSet) {
                        // First enable: an unset level opens the editor and a set one becomes the
                        // summary; either way event type 24 is logged.
                        if (levelPercent == -1)
                            ((SettingSwitchPreference) preference).openEditor();
                        else
                            ((SettingSwitchPreference) preference).setSummary(String.valueOf(levelPercent));

                        EventRecord eventRecord = new EventRecord();
                        eventRecord.setType(24);
                        EventLoggerService.logEvent(preference.getContext(), eventRecord);
                    }
                    return true;
                }
                return true;
            } else if (preference instanceof SetTimePreference) {
                // Time rows: the start row formats its stored time; the end row returns early
                // while its time is unset, keeping its summary.
                int[] hhmm;

                String key = String.valueOf(preference.getKey());
                if (key.compareTo("setting_auto_sleep_mode_start") == 0) {
                    hhmm = config.getSleepStartTime();
                } else if (key.compareTo("setting_auto_sleep_mode_end") == 0) {
                    hhmm = config.getSleepEndTime();
                    if (hhmm[0] == -1 || hhmm[1] == -1)
                        return true;
                } else {
                    // Any other SetTimePreference key is logged as an error and left as it is.
                    Logger.error(TAG, "onPreferenceChange() UNKNOWN key = " + preference.getKey() + ", value = " + newValue);
                    return true;
                }

                // The time follows the device's 12/24-hour setting, so 22:00 is "22:00" in 24-hour
                // mode and "10:00 PM" otherwise, with locale-dependent AM/PM text.
                boolean is24H = DateFormat.is24HourFormat(preference.getContext());
                value = formatTime(hhmm[0], hhmm[1], is24H);
            }

            // Reached by the units branch (preference is then the weight row), the age branch
            // (value is the birthday), the time rows, and any preference class not matched above,
            // whose summary becomes newValue's text.
            preference.setSummary(value);
            return true;
        }
    };

    /**
     * Linked-account switches: switching on starts the SnsAuth login with request code 1 and
     * returns false, so the switch stays off until the account callback set in
     * onPreferenceScreenOpened checks it; switching off logs out and lets the switch turn off.
     */
    private final Preference.OnPreferenceChangeListener stravaChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The row key selects the SnsAuth entry stored in appSyncMap when the authorized apps
            // screen was opened.
            SnsAuth auth = appSyncMap.get(preference.getKey());
            if ((Boolean) newValue) {
                auth.loginWithFragment(SettingsFragment.this, 1);
                return false;
            }
            auth.logoutFromFragment(SettingsFragment.this);
            return true;
        }
    };

    /**
     * The wake screen row is shown only on isOptionalModel devices; the cached reference lets it
     * be added back after an earlier removal.
     */
    private void updateWakeScreenLayout(AppSettings prefs) {
        Logger.debug(TAG, "updateWakeScreenLayout()");

        PreferenceCategory pc = (PreferenceCategory) findPreference("pref_key_setting_display_header");

        if (pc != null && wakeScreenPreference != null) {
            if (isOptionalModel()) {
                pc.addPreference(wakeScreenPreference);
            } else {
                pc.removePreference(wakeScreenPreference);
            }
        }
    }

    /**
     * The static field is cleared before dismissing, so a later or nested call finds nothing and
     * does nothing.
     */
    private void cancelDialogWaitGoogle() {
        GoogleFitProgressDialog dialogWaitGoogle = waitGoogleDialog;
        if (dialogWaitGoogle != null) {
            waitGoogleDialog = null;

            Logger.debug(TAG, "[OTTO] %%% >>>");
            Logger.debug(TAG, "[OTTO] SettingsActivityF::cancelDialogWaitGoogle() ==> DISMISS dialogWaitGoogle");
            dialogWaitGoogle.dismissAndStop();
            Logger.debug(TAG, "[OTTO] %%% <<<");
        }
    }

    /**
     * Builds an EventRecord with the given type and value and hands it to EventLoggerService with
     * the activity as context.
     */
    private void logGoalEvent(long eventCode, long eventValue) {
        EventRecord eventRecord = new EventRecord();
        eventRecord.setType(eventCode);
        eventRecord.setLongValue(eventValue);
        EventLoggerService.logEvent(this.getActivity(), eventRecord);
    }

    /**
     * Without network nothing is done, not even listener registration. Otherwise the Fit listener
     * is installed first so connection results reach this screen; after a successful account check
     * the manager is enabled only if AppSettings still has Google Fit on, and a failed check
     * changes nothing.
     */
    private void connectGoogleFit() {
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(getContext());
        if (!networkAvailable) {
            return;
        }

        registerGoogleFitListener();
        GoogleFitManager.getInstance().checkAccount(new AuthCallback() {
            @Override
            public void onSuccess() {
                AppSettings settings = AppSettings.getInstance(SettingsFragment.this.getContext());
                boolean on = settings.isGoogleFitEnabled();
                if (on) {
                    GoogleFitManager.getInstance().setEnabled(true);
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Aligns the stored setting and the switch with GoogleFitManager.isConnected; onResume runs it
     * after the first resume, and it does nothing when the row is absent.
     */
    private void checkGoogleFitState() {
        googleFitPreference = (SettingSwitchPreference) findPreference("setting_google_fit");
        if (googleFitPreference == null) {
            return;
        }

        boolean isConnected = GoogleFitManager.getInstance().isConnected();
        Logger.debug(TAG, "[OTTO] SettingsActivityF::checkGoogleFitState() ==> isConnected() " + (isConnected ? "ON" : "OFF"));
        AppSettings settings = AppSettings.getInstance(this.getActivity());
        if (settings != null) {
            settings.setGoogleFitEnabled(isConnected);
        }

        googleFitPreference.setChecked(isConnected);
    }

    /**
     * Builds a ConnectingDialog for regionId when none is attached under DIALOG_WAIT_SYNC, keeps
     * it in the static waitSyncDialog and shows it in the child fragment manager.
     */
    private void showWizardDialog(int regionId) {
        FragmentManager fragmentManager = getChildFragmentManager();

        if (fragmentManager.findFragmentByTag("DIALOG_WAIT_SYNC") == null) {
            SettingsFragment.waitSyncDialog = ConnectingDialog.newInstance(regionId);
        }
        SettingsFragment.waitSyncDialog.show(fragmentManager, "DIALOG_WAIT_SYNC");
    }

    /**
     * Three cases: gesture off gives gesture_mode1, gesture on with wear direction "OBVERSE" gives
     * gesture_mode2, and any other direction gives gesture_mode3. The result is the gesture row's
     * summary.
     */
    private String getHeartRateModeName() {
        AppSettings prefs = AppSettings.getInstance(getActivity());
        String name;
        if (!prefs.isGestureEnabled())
            name = this.getActivity().getResources().getString(R.string.gesture_mode1);
        else if (prefs.getWearDirection().equals("OBVERSE"))
            name = this.getActivity().getResources().getString(R.string.gesture_mode2);
        else
            name = this.getActivity().getResources().getString(R.string.gesture_mode3);
        return name;
    }

    /**
     * Joins the number and the localized unit word, so (true, 8000) gives "8000" followed by the
     * steps string.
     */
    public static String formatGoalSummary(Preference preference, boolean isSteps, int value) {
        Resources res = preference.getContext().getResources();
        String goalOption = isSteps ? res.getString(R.string.steps) : res.getString(R.string.calories);

        return value + " " + goalOption;
    }

    /**
     * Looks up a framework view id by name in the "android" package; getIdentifier returns 0 when
     * no such id exists.
     */
    private int getAndroidId(String name) {
        return this.getActivity().getResources().getIdentifier(name, "id", "android");
    }

    /**
     * Converts kilograms to pounds rounded to one decimal. Example: 70 kg is about 154.323 lb;
     * whole = 154, round(1543.23) = 1543, 1543 - 1540 = 3, result 154.3. At 154.97 lb the tenths
     * reach 10 and the result carries to 155.0.
     */
    private static float kgToPounds(float kg) {
        Float pounds = kg / 0.45359236F;
        int whole = pounds.intValue();
        // keep one decimal place
        return whole + (Math.round(pounds.floatValue() * 10.0F) - whole * 10) / 10.0F;
    }

    // type: 1 = height, 32 = height with limits, anything else = weight
    public static String formatProfileSummary(Preference preference, Object newValue, int type, boolean show, boolean flag) {
        // Formats a height (type 1) or a weight (any type other than 1 and 32); show selects
        // imperial units and flag says the input is metric and must be converted. Example for type
        // 1 with show and flag: 180 cm → 70.87 in → 5 ft and 10 in through the feet_inches_unit
        // pattern. Weights below 20 lb or 9 kg are shown as the fixed floor "20.0" or "9.0".
        String value = new String();
        if (type == 1) {
            // In imperial mode newValue is inches unless flag is set, in which case it is
            // centimetres and divided by 2.54 first.
            if (show) {
                Float fValue = new Float(newValue.toString());

                if (flag) {
                    fValue = fValue / 2.54F;
                }

                // Feet and leftover inches are both truncated, so 70.87 in gives ft 5 and inch 10.
                int ft = Float.valueOf(fValue / 12.0F).intValue();
                int inch = Float.valueOf(fValue - ft * 12).intValue();
                String feetUnit = preference.getContext().getString(R.string.feet_unit);
                String inchUnit = preference.getContext().getString(R.string.inches_unit);
                String feetInchesUnit = preference.getContext().getString(R.string.feet_inches_unit);
                // Whole feet print without inches (72 in → 6 with feet_unit) and anything under a
                // foot prints inches only (11 in → 11 with inches_unit).
                if (inch == 0) {
                    return String.format("%d %s", ft, feetUnit);
                }
                if (ft == 0) {
                    return String.format("%d %s", inch, inchUnit);
                }
                return String.format(feetInchesUnit, ft, inch);
            }
            // Metric height keeps one decimal, such as 177.8 with cm_unit; "%.1f" uses the default
            // locale's decimal separator.
            String unit = preference.getContext().getString(R.string.cm_unit);
            String numStr = new String();
            numStr = String.format("%.1f", Float.valueOf(newValue.toString()));
            value = String.format("%s %s", numStr, unit);
        } else if (type == 32) {
            if (show) {
                Float fValue = new Float(newValue.toString());
                Float inches = new Float(fValue / 2.54F);
                int ft = Float.valueOf(inches / 12.0F).intValue();
                int inch = Float.valueOf(inches - ft * 12).intValue();
                if (ft < SettingSeekBarStep.feetRange[2]) {
                    ft = SettingSeekBarStep.feetRange[2];
                }
            } else {
                // Metric output for type 32 matches type 1's centimetre format.
                String unit = preference.getContext().getString(R.string.cm_unit);
                String numStr = new String();
                numStr = String.format("%.1f", new Float(newValue.toString()));
                value = String.format("%s %s", numStr, unit);
            }
        } else {
            Context context = preference.getContext();

            // Imperial weight: flag converts kilograms through kgToPounds; anything below 20 lb is
            // shown as "20.0", so 15.2 lb gives "20.0" with lb_unit.
            if (show) {
                String unit = context.getString(R.string.lb_unit);
                value = new String();

                Float fValue = Float.valueOf(newValue.toString());
                if (flag)
                    fValue = kgToPounds(fValue);

                String convertedValue = fValue.floatValue() < 20.0F
                        ? "20.0"
                        : String.format("%.1f", fValue);

                value = String.format("%s %s", convertedValue, unit);
            } else {
                // The preference is metric i.e. either weight in kg
                String unit = context.getString(R.string.kg_unit);
                value = new String();

                // Metric weight is shown as given with one decimal and floored to "9.0" below 9
                // kg, so 8.5 gives "9.0".
                Float fValue = Float.valueOf(newValue.toString());

                String convertedValue = fValue.floatValue() < 9.0F
                        ? "9.0"
                        : String.format("%.1f", fValue);

                value = String.format("%s %s", convertedValue, unit);
            }
        }
        return value;
    }

    /**
     * Formats an hour and minute for a summary. In 24-hour mode the parts are zero padded by hand,
     * so (7, 5) gives "07:05"; otherwise DateFormat "hh:mm aa" is applied to a calendar holding
     * that hour and minute, so (19, 30) gives "07:30 PM" with locale-dependent AM/PM text.
     */
    public static String formatTime(int h, int m, boolean time24) {
        String timeStr = new String();
        String hours = String.format("%d", h);
        String mins = String.format("%d", m);
        // Only the hour and minute of this calendar reach the output; its date fields are not
        // formatted.
        GregorianCalendar nDate = new GregorianCalendar(2000, 1, 1, h, m);
        if (h < 10)
            hours = String.format("0%d", h);
        else if (h == 0)
            hours = "00";

        if (m < 10)
            mins = String.format("0%d", m);
        else if (m == 0)
            mins = "00";

        if (time24)
            timeStr = hours + ":" + mins;
        else
            timeStr = DateFormat.format("hh:mm aa", nDate).toString();
        return timeStr;
    }

    /**
     * Opens the heart rate picker screen on top of the back stack; any exception, such as an
     * activity that is not a MainActivity, is swallowed and nothing opens.
     */
    private void openWorkoutDialog() {
        try {
            MainActivity activity = (MainActivity) getActivity();
            activity.replaceFragmentWithBack(HeartRateFragment.newInstance());
        } catch (Exception e) {

        }
    }

    /**
     * True only when the stored device's UUID equals one of the ten listed vendor constants; false
     * with no device info or a null UUID. It gates the wake screen and brightness rows and some
     * row layouts.
     */
    private boolean isOptionalModel() {
        iLifeApp app = (iLifeApp) getActivity().getApplicationContext();
        AppSettings.DeviceInfo deviceInfo = app.getSettings().getDeviceInfo();
        if (deviceInfo != null) {
            UUID serviceId = deviceInfo.uuid;
            if (serviceId != null) {
                return BleUuids.VENDOR_CHARACTERISTIC_0X66.equals(serviceId)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X1066.equals(serviceId)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X68.equals(serviceId)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X1068.equals(serviceId)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(serviceId)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(serviceId)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(serviceId)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(serviceId)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(serviceId)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(serviceId);
            }
        }
        return false;
    }

    /**
     * True for any stored device whose UUID is not VENDOR_CHARACTERISTIC_0X1069, including a null
     * UUID since equals(null) is false; false when there is no device info, so the clock face row
     * stays.
     */
    private boolean isRemoveClock() {
        AppSettings prefs = AppSettings.getInstance(getActivity());
        AppSettings.DeviceInfo deviceInfo = prefs.getDeviceInfo();

        if (deviceInfo != null) {
            UUID serviceId = deviceInfo.uuid;
            if (!BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(serviceId)) {
                Logger.debug(TAG, "isRemoveClock() -> true");
                return true;
            }
        }
        Logger.debug(TAG, "isRemoveClock() -> false");
        return false;
    }

    /**
     * True for the four listed UUIDs; updateMsgDisplayLayout uses it to keep the shake times row
     * while dropping message display.
     */
    private boolean isOpticalHeartDevice() {
        AppSettings prefs = AppSettings.getInstance(getActivity());
        AppSettings.DeviceInfo deviceInfo = prefs.getDeviceInfo();

        if (deviceInfo != null) {
            UUID serviceId = deviceInfo.uuid;
            if (BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(serviceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for any stored device other than VENDOR_CHARACTERISTIC_0X70; with no device info it
     * returns false, keeping the mode display row.
     */
    private boolean isRemoveModeDisplay() {
        AppSettings prefs = AppSettings.getInstance(getActivity());
        AppSettings.DeviceInfo deviceInfo = prefs.getDeviceInfo();

        if (deviceInfo != null) {
            UUID serviceId = deviceInfo.uuid;
            if (!BleUuids.VENDOR_CHARACTERISTIC_0X70.equals(serviceId)) {
                Logger.debug(TAG, "isRemoveModeDisplay() -> true");
                return true;
            }
        }
        Logger.debug(TAG, "isRemoveModeDisplay() -> false");
        return false;
    }

    /**
     * Returns false for the eight listed UUIDs and true otherwise, including when no device is
     * stored; updateMsgDisplayLayout removes the message display and shake times rows when it is
     * true.
     */
    private boolean isShowBrightness() {
        AppSettings prefs = AppSettings.getInstance(getActivity());
        AppSettings.DeviceInfo deviceInfo = prefs.getDeviceInfo();

        if (deviceInfo != null) {
            UUID serviceId = deviceInfo.uuid;
            if (BleUuids.VENDOR_CHARACTERISTIC_0X68.equals(serviceId) ||
                    BleUuids.VENDOR_CHARACTERISTIC_0X1068.equals(serviceId) ||
                    BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(serviceId) ||
                    BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(serviceId) ||
                    BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(serviceId) ||
                    BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(serviceId) ||
                    BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(serviceId) ||
                    BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(serviceId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True for the twelve listed UUIDs, which removes the UV alert row; false, keeping the row,
     * for other devices or no device info.
     */
    private boolean isRemoveUVAlert() {
        AppSettings prefs = AppSettings.getInstance(getActivity());
        AppSettings.DeviceInfo deviceInfo = prefs.getDeviceInfo();

        if (deviceInfo != null) {
            UUID serviceId = deviceInfo.uuid;
            if (BleUuids.VENDOR_CHARACTERISTIC_0X66.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X68.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X77.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X1066.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X1068.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X1177.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(serviceId)
                    || BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(serviceId)) {
                Logger.debug(TAG, "isRemoveUVAlert() -> true");
                return true;
            }
        }
        Logger.debug(TAG, "isRemoveUVAlert() -> false");
        return false;
    }

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static Fragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks whether to sync the pending edits. The dialog carries id 0, so its positive answer
     * opens the write dialog through onDialogPositive and its negative answer continues the
     * held-back navigation; only one such dialog is shown at a time.
     */
    private void showSyncSettingDialog() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("DIALOG_ASK_SYNC_SETTING") == null) {
            MessageDialog.newInstance(0, 2131165591, getString(R.string.we_recommend_you_to_sync),
                    getString(2131558999), getString(android.R.string.ok), getString(2131558938))
                    .show(fm, "DIALOG_ASK_SYNC_SETTING");
        }
    }

    /**
     * Listens for SyncStatusReceiver.ACTION with priority 100 while the screen is resumed; an
     * update with action 2 calls refreshMainActivity(false), clearing the modified flag and hiding
     * the refresh menu item.
     */
    private void registerScreenReceiver() {
        if (screenOffReceiver == null) {
            IntentFilter screenChangeFilter = new IntentFilter();
            screenChangeFilter.addAction(SyncStatusReceiver.ACTION);
            screenChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            screenChangeFilter.setPriority(100);

            screenOffReceiver = new SyncStatusReceiver(
                    new SyncStatusReceiver.OptionsMenuCallback() {
                        @Override
                        public void onUpdate(int curAction) {
                            if (curAction == 2)
                                refreshMainActivity(false, getActivity());
                        }
                    }
            );

            getActivity().registerReceiver(screenOffReceiver, screenChangeFilter);
        }
    }

    /**
     * Truth table: optical sync allowed gives false; otherwise hrm10 sync allowed gives false;
     * only when neither is allowed is the result true, which makes updateHeartRateLayout hide the
     * heart rate category.
     */
    private boolean isWatchSyncAllowed() {
        boolean isOpticalSyncAllowed = HeartRateSources.isOpticalSyncAllowed(getActivity());
        if (isOpticalSyncAllowed) {
            return false;
        }
        // HRM10 sync blocks watch sync
        boolean hrm10SyncAllowed = HeartRateSources.isHrm10SyncAllowed(getActivity());
        return !hrm10SyncAllowed;
    }

    /**
     * A null start or end array is read from AppSettings. The time rows get plain text when auto
     * sleep is on and gray text when off; nothing changes if either row is missing.
     */
    private void updateSleepSummaries(boolean is24H, int[] startHhmm, int[] endHhmm) {
        AppSettings globalSettings = AppSettings.getInstance(getActivity());
        if (startHhmm == null)
            startHhmm = globalSettings.getSleepStartTime();

        if (endHhmm == null)
            endHhmm = globalSettings.getSleepEndTime();

        String startTime = formatTime(startHhmm[0], startHhmm[1], is24H);
        String endTime = formatTime(endHhmm[0], endHhmm[1], is24H);

        Preference startPreference = findPreference("setting_auto_sleep_mode_start");
        Preference endPreference = findPreference("setting_auto_sleep_mode_end");

        if (startPreference != null && endPreference != null) {
            boolean sleepOn = globalSettings.isAutoSleepEnabled();
            if (sleepOn) {
                ((SetTimePreference) startPreference).setSummary(startTime);
                ((SetTimePreference) endPreference).setSummary(endTime);
            } else {
                ((SetTimePreference) startPreference).setSummary(grayText(startTime));
                ((SetTimePreference) endPreference).setSummary(grayText(endTime));
            }
        }
    }

    /**
     * Replaces GoogleFitManager's listener with one bound to this fragment. Connection statuses: 5
     * stores the setting and permission as on, marks connected and sets pending; 6 sets pending; 8
     * clears pending and turns Fit off; 7 is ignored; any other clears pending. Every status
     * except 7 dismisses the wait dialog.
     */
    private void registerGoogleFitListener() {
        GoogleFitManager.getInstance().setListener(new FitConnectionListener() {
            @Override
            public void onConnectionResult(int status) {
                Logger.debug(TAG, "[OTTO] %%% >>>");

                // "isPermissionOK" and "isConnected" are committed to prefs so onCreate can
                // restore them next time.
                if (status == 5) {
                    AppSettings settings = AppSettings.getInstance(appContext);
                    Logger.debug(TAG, "[OTTO] SettingsActivityF::onPreferenceChange() ==> PrefSettings.setGoogleFitEnables() ... TRUE");
                    settings.setGoogleFitEnabled(true);

                    cancelDialogWaitGoogle();
                    isPermissionOk = true;
                    prefs.edit().putBoolean("isPermissionOK", true).commit();
                    prefs.edit().putBoolean("isConnected", true).commit();
                    connected = true;
                    GoogleFitManager.getInstance().setPending(true);
                } else if (status == 6) {
                    cancelDialogWaitGoogle();
                    GoogleFitManager.getInstance().setPending(true);
                } else if (status == 8) {
                    GoogleFitManager.getInstance().setPending(false);
                    setGoogleFitOff();
                    cancelDialogWaitGoogle();
                } else if (status != 7) {
                    cancelDialogWaitGoogle();
                    GoogleFitManager.getInstance().setPending(false);
                }
                Logger.debug(TAG, "[OTTO] %%% <<<");
            }

            @Override
            public void onSignInResult(int status) {
                Logger.debug(TAG, "[OTTO] %%% >>>");

                // Sign-in statuses: 11 turns Fit off; 12 records permission granted; 13 turns Fit
                // off and records permission refused; others change nothing. The wait dialog is
                // dismissed in every case.
                switch (status) {
                    case 11:
                        setGoogleFitOff();
                        break;

                    case 12:
                        isPermissionOk = true;
                        prefs.edit().putBoolean("isPermissionOK", true).commit();
                        break;

                    case 13:
                        setGoogleFitOff();
                        isPermissionOk = false;
                        prefs.edit().putBoolean("isPermissionOK", false).commit();
                        break;

                    default:
                        break;
                }

                cancelDialogWaitGoogle();
                Logger.debug(TAG, "[OTTO] %%% <<<");
            }
        });
    }

    /**
     * Turns Google Fit off in AppSettings, on the switch and in GoogleFitManager. When the row is
     * not on the current screen, or AppSettings is null, nothing changes at all.
     */
    private void setGoogleFitOff() {
        googleFitPreference = (SettingSwitchPreference) findPreference("setting_google_fit");
        if (googleFitPreference == null)
            return;

        AppSettings settings = AppSettings.getInstance(getActivity());

        if (settings != null) {
            Logger.debug(TAG, "[OTTO] SettingsActivityF::setGoogleFitOff() ==> PrefSettings.setGoogleFitEnables() ... FALSE");
            settings.setGoogleFitEnabled(false);

            // setChecked is programmatic and does not call the row's OnPreferenceChangeListener,
            // so the debounce and dialog logic of the Fit switch are not run.
            googleFitPreference.setChecked(false);
            GoogleFitManager.getInstance().setEnabled(false);

            Logger.debug(TAG, "[OTTO] SettingsActivityF::setGoogleFitOff() set Google Fit off = " + googleFitPreference.isChecked());
        }
    }

    /**
     * Decides the optical heart row summary from SyncPreferences.sensorMode. With the sensor
     * connected a mode below 3 is reset; unconnected with sync off the summary names the mode;
     * unconnected with sync on a mode above 8 resets the remote mode and one below 3 is applied.
     * Modes 3 to 8 are left alone, and every path except the sync-off one ends with an empty
     * summary.
     */
    private void updateHeartRateSummary(Preference heartRatePreference) {
        if (heartRatePreference == null)
            return;

        SyncPreferences syncPreferences = SyncPreferences.load(getContext());
        boolean hrSensorConnected = OpticalHeartRateFragment.isSensorConnected(getContext());
        if (hrSensorConnected) {
            if (syncPreferences.sensorMode < 3) {
                OpticalHeartRateFragment.resetSensorMode(getContext());
            }
        } else {
            boolean syncEnabled = OpticalHeartRateFragment.isSyncEnabled(getContext());
            int hrSensorMode = syncPreferences.sensorMode;
            if (!syncEnabled) {
                String summary = HeartRateSources.getModeSummary(hrSensorMode, getContext());
                heartRatePreference.setSummary(summary);
                return;
            }

            if (hrSensorMode > 8) {
                OpticalHeartRateFragment.resetRemoteMode(getContext());
            } else if (hrSensorMode < 3) {
                HeartRateSources.applySensorMode(hrSensorMode, getContext());
            }
        }
        heartRatePreference.setSummary("");
    }

    /**
     * Fills profile defaults: an empty name becomes profile_default_name, and gender, height and
     * weight are written back through their setters with their current values. The birthday is
     * then copied into three default preference keys, with its month set to 0 while
     * "BirthdayFirstClick" is true.
     */
    public static void initProfileDefaults(Activity activity) {
        AppSettings prefs = AppSettings.getInstance(activity);
        if (prefs.getName().equals("")) {
            prefs.setName(activity.getString(R.string.profile_default_name));
        }
        prefs.setGender(prefs.getGender());
        prefs.setHeight(prefs.getHeight());
        prefs.setWeight(prefs.getWeight());

        int[] birthday = prefs.getBirthday();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // getBoolean defaults to true, so a device that never stored "BirthdayFirstClick" also
        // gets month 0, the first month in GregorianCalendar terms.
        if (Boolean.valueOf(pref.getBoolean("BirthdayFirstClick", true)))
            birthday[1] = 0;

        pref.edit().putInt("setting_birthday_yy", birthday[0]).commit();
        pref.edit().putInt("setting_birthday_mm", birthday[1]).commit();
        pref.edit().putInt("setting_birthday_dd", birthday[2]).commit();
    }

    /**
     * Seeds default values once: the AppSettings flag is set before any other work, so only the
     * first call runs even if a later step throws. A -1 read means the key is absent; defaults are
     * reminder A at 16:00, reminder B at 20:00, weight reminder at 21:00 and sleep from 22:00 to
     * 07:00.
     */
    public static void initPreferenceDefaults(Activity activity) {
        SharedPreferences pref;
        AppSettings prefs = AppSettings.getInstance(activity);

        if (prefs.isDefaultsInitialized())
            return;
        prefs.setDefaultsInitialized(true);
        pref = PreferenceManager.getDefaultSharedPreferences(activity);

        String units = pref.getString("setting_units", "");
        if (units.isEmpty())
            pref.edit().putString("setting_units", "metric").commit();
        // For most switches only a stored false is pushed into AppSettings, leaving AppSettings'
        // own default when the key is absent or true. Auto sleep, connection lost, UV alert, move
        // reminder, auto start and Bluetooth reset are instead copied across unconditionally.
        boolean enabled = pref.getBoolean("setting_goal_steps_switch", true);
        if (!enabled)
            prefs.setGoalStepsEnabled(enabled);
        int value = pref.getInt("setting_goal_steps", -1);
        if (value == -1)
            prefs.setGoalSteps(prefs.getGoalSteps());

        enabled = pref.getBoolean("setting_goal_calories_switch", true);
        if (!enabled)
            prefs.setGoalCaloriesEnabled(enabled);
        // The read default is 2500000 rather than -1, so an absent calories key does not trigger
        // the reset; only an explicitly stored -1 does.
        value = pref.getInt("setting_goal_calories", 2500000);
        if (value == -1)
            prefs.setGoalCalories(prefs.getGoalCalories());

        enabled = pref.getBoolean("setting_goal_reminder_a", true);
        if (!enabled)
            prefs.setGoalReminderAEnabled(enabled);
        // Either missing half resets the whole time: an hour that is present with an absent minute
        // still writes 16:00.
        value = pref.getInt("setting_goal_reminder_a_hh", -1);
        if (value == -1)
            prefs.setGoalReminderATime(16, 0);
        value = pref.getInt("setting_goal_reminder_a_mm", -1);
        if (value == -1)
            prefs.setGoalReminderATime(16, 0);

        enabled = pref.getBoolean("setting_goal_reminder_b", true);
        if (!enabled)
            prefs.setGoalReminderBEnabled(enabled);
        value = pref.getInt("setting_goal_reminder_b_hh", -1);
        if (value == -1)
            prefs.setGoalReminderBTime(20, 0);
        value = pref.getInt("setting_goal_reminder_b_mm", -1);
        if (value == -1)
            prefs.setGoalReminderBTime(20, 0);

        enabled = pref.getBoolean("setting_weight_reminder", true);
        if (!enabled) {
            prefs.setWeightReminderEnabled(enabled);
        }
        value = pref.getInt("setting_weight_reminder_hh", -1);
        if (value == -1) {
            prefs.setWeightReminderTime(21, 0);
        }

        value = pref.getInt("setting_weight_reminder_mm", -1);
        if (value == -1) {
            prefs.setWeightReminderTime(21, 0);
        }

        enabled = pref.getBoolean("setting_clock_face", true);
        if (!enabled)
            prefs.setClockFaceEnabled(enabled);

        enabled = pref.getBoolean("setting_gesture_screen_on", true);
        if (!enabled)
            prefs.setGestureEnabled(enabled);

        String wearDirection = pref.getString("setting_wear_direction", "");
        if (wearDirection.isEmpty()) {
            prefs.setWearDirection(prefs.getWearDirection());
        }

        enabled = pref.getBoolean("setting_auto_sleep_mode", true);
        prefs.setAutoSleepEnabled(enabled);

        value = pref.getInt("setting_auto_sleep_mode_start_hh", -1);
        if (value == -1)
            prefs.setSleepStartTime(22, 0);

        value = pref.getInt("setting_auto_sleep_mode_start_mm", -1);
        if (value == -1)
            prefs.setSleepStartTime(22, 0);

        value = pref.getInt("setting_auto_sleep_mode_end_hh", -1);
        if (value == -1)
            prefs.setSleepEndTime(7, 0);

        value = pref.getInt("setting_auto_sleep_mode_end_mm", -1);
        if (value == -1)
            prefs.setSleepEndTime(7, 0);

        prefs.setConnectionLostAlert(pref.getBoolean("setting_connection_lost_alert", true));
        prefs.setConnectionLostTts(pref.getBoolean("setting_connection_lost_tts", false));

        enabled = pref.getBoolean("setting_uv_alert", true);
        prefs.setUvAlertEnabled(enabled);

        value = pref.getInt("setting_uv_level", -1);
        if (value == -1)
            prefs.setUvLevel(8);

        enabled = pref.getBoolean("setting_move_reminder", true);
        prefs.setMoveReminderEnabled(enabled);

        value = pref.getInt("setting_move_reminder_time", -1);
        if (value == -1) {
            prefs.setMoveReminderInterval(30);
        }

        prefs.setAutoStartApp(pref.getBoolean("setting_auto_start_app", true));
        prefs.setAutoResetBt(pref.getBoolean("KEY_AUTORESET_BT", true));

        // Devices with VENDOR_SERVICE_ALIAS2 get 10 s, the eight listed get 5 s and other devices
        // 8 s; without device info the value stays at 20.
        if (prefs.getLedSeconds() == 20) { // set default only when data not initialized
            AppSettings.DeviceInfo deviceInfo = prefs.getDeviceInfo();
            if (deviceInfo != null) {
                if (BleUuids.VENDOR_SERVICE_ALIAS2.equals(deviceInfo.uuid)) {
                    prefs.setLedSeconds(10);
                } else if (BleUuids.VENDOR_CHARACTERISTIC_0X68.equals(deviceInfo.uuid)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X1068.equals(deviceInfo.uuid)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(deviceInfo.uuid)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(deviceInfo.uuid)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(deviceInfo.uuid)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(deviceInfo.uuid)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(deviceInfo.uuid)
                        || BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(deviceInfo.uuid)) {
                    prefs.setLedSeconds(5);
                } else {
                    prefs.setLedSeconds(8);
                }
            }
        }

        // wearDirection is reused for the wake screen key; an empty value becomes "SINGLE", which
        // onCreate later shows as single tap.
        wearDirection = pref.getString("setting_wake_screen", "");
        if (wearDirection.isEmpty()) {
            prefs.setWakeScreen("SINGLE");
        }

        // An absent brightness start hour re-stores the current bright time through the setter;
        // the time and other levels default to 5, and the sport level re-stores its current value.
        value = pref.getInt("setting_bright_start_hh", -1);
        if (value == -1) {
            int[] bright = prefs.getBrightTime();
            prefs.setBrightTime(bright[0], bright[1], bright[2], bright[3]);
        }

        value = pref.getInt("setting_bright_time_level", -1);
        if (value == -1) { // prevent from overwriting
            prefs.setBrightTimeLevel(5);
        }

        value = pref.getInt("setting_bright_other_level", -1);
        if (value == -1) {
            prefs.setBrightOtherLevel(5);
        }

        value = pref.getInt("setting_bright_sport_level", -1);
        if (value == -1) { // prevent from overwriting
            prefs.setBrightSportLevel(prefs.getBrightSportLevel());
        }
    }

    /**
     * Replaces the title of a nested PreferenceScreen's dialog with a centred custom view and
     * turns its home view into a back button. Screens shown without a dialog are left alone.
     */
    private void setCustomActionBar(PreferenceScreen screen, String title) {
        final Dialog dialog = screen.getDialog();
        if (dialog == null)
            return;

        String barTitle = title == null ? screen.getTitle().toString() : title;
        ActionBar actionBar = dialog.getActionBar();
        LayoutInflater layoutInflater = getLayoutInflater();
        View homeView = null;
        // The inflated layout is cast to TextView, so its root must be a TextView.
        View titleView = layoutInflater.inflate(2131427614, null);
        ((TextView) titleView).setText(barTitle);
        // The first setCustomView attaches ActionBar.LayoutParams to the view so they can be read
        // back and edited below.
        actionBar.setCustomView(titleView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // center the custom title horizontally
        ActionBar.LayoutParams layoutParams = (ActionBar.LayoutParams) titleView.getLayoutParams();
        // Horizontal bits are cleared and CENTER_HORIZONTAL added while vertical gravity is kept,
        // so START | CENTER_VERTICAL becomes CENTER_HORIZONTAL | CENTER_VERTICAL.
        layoutParams.gravity = layoutParams.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(titleView, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setIcon(2131165292);

        // Framework ids are resolved by name; when the action bar or its home view cannot be found
        // no click handler is installed.
        ViewGroup actionBarView = (ViewGroup) dialog.getWindow().getDecorView().findViewById(getAndroidId("action_bar"));
        if (actionBarView != null) {
            homeView = actionBarView.findViewById(getAndroidId("home"));
        }
        if (homeView == null)
            return;

        // Tapping the home view acts like the dialog's back key, closing the nested screen.
        homeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.onBackPressed();
            }
        });
    }

    /**
     * Type 0 is goal reminder A and any other type goal reminder B; a null hhmm is read from
     * AppSettings for type 0 or 1. The time shows plainly while the reminder is enabled and gray
     * otherwise; a missing row ends the call.
     */
    private void updateReminderSummary(boolean is24H, int type, int[] hhmm) {
        AppSettings globalSettings = AppSettings.getInstance(getActivity());
        if (hhmm == null) {
            if (type == 0)
                hhmm = globalSettings.getGoalReminderATime();
            else if (type == 1)
                hhmm = globalSettings.getGoalReminderBTime();
        }

        String spantime = formatTime(hhmm[0], hhmm[1], is24H);

        Preference reminderPreference;
        if (type == 0) {
            reminderPreference = findPreference("setting_goal_reminder_a");
            if (reminderPreference == null)
                return;

            if (globalSettings.isGoalReminderAEnabled()) {
                ((SettingSwitchPreference) reminderPreference).setSummaryOn(spantime);
            } else {
                ((SettingSwitchPreference) reminderPreference).setSummaryOff(grayText(spantime));
            }
        } else {
            reminderPreference = findPreference("setting_goal_reminder_b");
            if (reminderPreference == null)
                return;

            if (globalSettings.isGoalReminderBEnabled()) {
                ((SettingSwitchPreference) reminderPreference).setSummaryOn(spantime);
            } else {
                ((SettingSwitchPreference) reminderPreference).setSummaryOff(grayText(spantime));
            }
        }
    }

    /**
     * Wraps text in the gray color from resources; getResources needs the fragment to be attached.
     */
    private Spannable grayText(String text) {
        return grayTextSpan(text, getResources().getColor(R.color.gray));
    }

    /**
     * Static entry point used by rows and listeners; the context must be a FragmentActivity
     * hosting this fragment under TAG. The call is ignored while onCreate runs or when the
     * fragment is not found; otherwise isModify takes the given value and invalidateOptionsMenu
     * rebuilds the menu so the refresh item follows it.
     */
    public static void refreshMainActivity(boolean isModify, Context context) {
        SettingsFragment settingsFragment = (SettingsFragment) ((FragmentActivity) context)
                .getSupportFragmentManager().findFragmentByTag(TAG);
        if (settingsFragment != null && settingsFragment.initState != settingsFragment.stateActive) {
            settingsFragment.isModify = isModify;
            settingsFragment.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Applies one ForegroundColorSpan over the whole string with flags 0.
     */
    public static Spannable grayTextSpan(String text, int color) {
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);

        return spannable;
    }

    /**
     * Shows the weight reminder time plainly while it is enabled and gray otherwise.
     */
    private void updateWeightReminderSummary(boolean is24H) {
        AppSettings globalSettings = AppSettings.getInstance(getActivity());
        int[] weightHhmm = globalSettings.getWeightReminderTime();

        String spantime = formatTime(weightHhmm[0], weightHhmm[1], is24H);
        Preference weightReminderPreference = findPreference("setting_weight_reminder");
        boolean weightReminderEnabled = globalSettings.isWeightReminderEnabled();

        SwitchPreference toggle = (SettingSwitchPreference) weightReminderPreference;
        if (weightReminderEnabled)
            toggle.setSummaryOn(spantime);
        else
            toggle.setSummaryOff(grayText(spantime));
    }

    /**
     * Static; changeListener calls it with the preference's context. It finds this fragment by TAG
     * and shows at most one hint dialog under SETTING_POWER_HINT in its child fragment manager,
     * and nothing when the fragment is not attached under TAG.
     */
    public static void showPowerHint(String message, Context context) {
        Fragment fragment = (SettingsFragment) ((FragmentActivity) context)
                .getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment != null) {
            String title = context.getString(R.string.title_power_hint);
            FragmentManager fm = fragment.getChildFragmentManager();
            if (fm.findFragmentByTag("SETTING_POWER_HINT") == null) {
                MessageDialog.newInstance(3, 0, message, title,
                        context.getString(android.R.string.ok), null).show(fm, "SETTING_POWER_HINT");
            }
        }
    }

    /**
     * Opens a new gesture dialog with the given mode under tag; onDialogAction and
     * onDialogDismissed clear gestureDialog once it ends.
     */
    private void showGestureDialog(String tag, int type) {
        String title = getActivity().getResources().getString(R.string.gesture_screen_warning);
        FragmentManager fm = getChildFragmentManager();
        gestureDialog = (HeartRateSample) fm.findFragmentByTag(tag);

        gestureDialog = HeartRateSample.newInstance(title, "", type);
        gestureDialog.show(fm, tag);
    }

    /**
     * Only times whose hour and minute are both set, not -1, are pushed into the rows.
     */
    private static void applyTimeSummaries(SetTimePreference startPref, SetTimePreference endPref,
                                           int[] startHhmm, int[] endHhmm) {
        if (startHhmm[0] != -1 && startHhmm[1] != -1)
            startPref.setTime(startHhmm[0], startHhmm[1]);

        if (endHhmm[0] != -1 && endHhmm[1] != -1)
            endPref.setTime(endHhmm[0], endHhmm[1]);
    }

    private void showResetDialog() {
        // IS_RESET is stored before the dialog opens, so onSyncResult and onPositiveAction can
        // tell a reset from a normal write. Both writes, and the Google Fit wait dialog, share the
        // DIALOG_CONFIG tag, so only one of them is open at a time.
        prefs.edit().putBoolean(IS_RESET, true).commit();
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("DIALOG_CONFIG") == null)
            ConfigDialog.newResetInstance(getActivity().getString(2131559144)).show(fm, "DIALOG_CONFIG");
    }

    private void showConfigDialog() {
        // Marks the write as a normal settings sync so onSyncResult and onPositiveAction take the
        // non-reset path.
        prefs.edit().putBoolean(IS_RESET, false).commit();
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("DIALOG_CONFIG") == null)
            ConfigDialog.newInstance(getActivity().getString(2131559144)).show(fm, "DIALOG_CONFIG");
    }

    /**
     * Nulls the field after unregistering so a repeated onPause does not unregister twice.
     */
    private void unregisterScreenReceiver() {
        if (screenOffReceiver != null) {
            getActivity().unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
    }

    /**
     * The brightness row exists only on isOptionalModel devices; its layout depends on whether the
     * mode display row is removed, using the same two layout resources that updateMsgDisplayLayout
     * gives the LED row.
     */
    private void updateBrightLayout(AppSettings prefs) {
        Logger.debug(TAG, "updateBrightLayout()");

        PreferenceCategory pc = (PreferenceCategory) findPreference("pref_key_setting_display_header");
        if (pc != null && brightnessPreference != null) {
            if (isOptionalModel()) {
                pc.addPreference(brightnessPreference);

                if (isRemoveModeDisplay())
                    brightnessPreference.setLayoutResource(2131427669);
                else
                    brightnessPreference.setLayoutResource(2131427666);
            } else {
                pc.removePreference(brightnessPreference);
            }
        }
    }

    /**
     * The clock face row stays only while isRemoveClock is false.
     */
    private void updateClockFaceLayout(AppSettings prefs) {
        Logger.debug(TAG, "updateClockFaceLayout()");

        PreferenceCategory pc = (PreferenceCategory) findPreference("pref_key_setting_display_header");
        if (pc != null && clockFacePreference != null) {
            if (isRemoveClock()) {
                pc.removePreference(clockFacePreference);
            } else
                pc.addPreference(clockFacePreference);
        }
    }

    /**
     * The summary reads disabled only when both the alert and the spoken alert are off, and
     * enabled when either is on.
     */
    private void updateConnectionLost() {
        Logger.debug(TAG, "updateConnectionLost()");

        AppSettings settings = AppSettings.getInstance(getActivity());

        Preference connectionLostPreference = findPreference("setting_connection_lost_alert");
        if (connectionLostPreference != null) {
            boolean alertFlag = settings.isConnectionLostAlert();
            boolean ttsFlag = settings.isConnectionLostTts();

            if (!alertFlag && !ttsFlag)
                connectionLostPreference.setSummary(R.string.disabled);
            else
                connectionLostPreference.setSummary(R.string.enabled);
        }
    }

    /**
     * The gesture row shows the current gesture mode name and always uses the same layout
     * resource.
     */
    private void updateGestureSummary(AppSettings prefs) {
        Preference gesturePreference = findPreference("setting_gesture_screen_on");
        if (gesturePreference != null) {
            SwitchPreference toggle = (SettingSwitchPreference) gesturePreference;
            toggle.setLayoutResource(2131427666);
            toggle.setSummary(getHeartRateModeName());
        }
    }

    /**
     * Finding heartRateSensor tells whether the category is currently on the screen. When watch
     * sync is allowed the category is removed; otherwise it is put back if needed, emptied and
     * given a single row: the optical row when hrm10 sync is allowed, else the hrm10 switch with
     * its stored state.
     */
    private void updateHeartRateLayout() {
        boolean isHrm10SyncAllowed = HeartRateSources.isHrm10SyncAllowed(getActivity());
        Preference heartRateSensor = getPreferenceScreen().findPreference("pref_key_heart_rate_sensor");

        if (isWatchSyncAllowed()) {
            if (heartRateSensor != null && heartRateCategory != null) {
                getPreferenceScreen().removePreference(heartRateCategory);
            }
        } else {
            if (heartRateSensor == null) {
                getPreferenceScreen().addPreference(heartRateCategory);
            }
            heartRateCategory.removeAll();
            if (isHrm10SyncAllowed) {
                heartRateCategory.addPreference(opticalHeartPreference);
                updateHeartRateSummary(findPreference("setting_heart_optical"));
            } else {
                heartRateCategory.addPreference(hrm10Preference);
                SyncPreferences syncPreferences = SyncPreferences.load(getActivity());
                hrm10Preference.setChecked(syncPreferences.hrm10Enabled);
            }
        }
    }

    /**
     * The mode display row is removed unless the device is VENDOR_CHARACTERISTIC_0X70.
     */
    private void updateModeDisplayLayout(AppSettings prefs) {
        Logger.debug(TAG, "updateModeDisplayLayout()");

        PreferenceCategory pc = (PreferenceCategory) findPreference("pref_key_setting_display_header");
        if (isRemoveModeDisplay()) {
            if (pc != null && modeDisplayPreference != null) {
                pc.removePreference(modeDisplayPreference);
            }
        } else
            pc.addPreference(modeDisplayPreference);
    }

    /**
     * Three cases by device. When isShowBrightness is true, message display and shake times are
     * removed. Otherwise the device is one of the eight brightness UUIDs: the four optical ones
     * drop message display but keep shake times, and the other four keep both. The LED and units
     * rows switch layout resources to match.
     */
    private void updateMsgDisplayLayout() {
        Logger.debug(TAG, "updateMsgDisplayLayout()");

        PreferenceCategory pc_g = (PreferenceCategory) findPreference("pref_key_setting_advance_header");
        PreferenceCategory pc = (PreferenceCategory) findPreference("pref_key_setting_display_header");
        Preference unitPreference = findPreference("setting_units");
        Preference ledSecPreference = findPreference("setting_device_led_sec");

        if (pc_g != null && pc != null && messageDisplayPreference != null && shakeTimesPreference != null) {

            if (isShowBrightness()) {
                pc.removePreference(messageDisplayPreference);
                pc_g.removePreference(shakeTimesPreference);
                if (isRemoveModeDisplay() && !isOptionalModel() && ledSecPreference != null) {
                    ledSecPreference.setLayoutResource(2131427669);
                }

                if (unitPreference != null) {
                    unitPreference.setLayoutResource(2131427673);
                }
            } else {
                if (isOpticalHeartDevice()) {
                    pc.removePreference(messageDisplayPreference);
                    pc_g.addPreference(shakeTimesPreference);
                    if (isRemoveModeDisplay() && !isOptionalModel() && ledSecPreference != null) {
                        ledSecPreference.setLayoutResource(2131427669);
                    }
                    if (unitPreference == null) {
                        return;
                    }
                } else {
                    pc.addPreference(messageDisplayPreference);
                    pc_g.addPreference(shakeTimesPreference);
                    if (!isRemoveModeDisplay() && isOptionalModel() && ledSecPreference != null) {
                        ledSecPreference.setLayoutResource(2131427666);
                    }

                    if (unitPreference == null) {
                        return;
                    }
                }

                unitPreference.setLayoutResource(2131427677);
            }
        }
    }

    /**
     * Refreshes the two note rows with strings localized through AppUtils2; runs in onCreate and
     * on each resume.
     */
    private void updateNoteSummaries() {
        Preference goalReminderNotePreference = findPreference("setting_goal_reminder_note");
        if (goalReminderNotePreference != null) {
            goalReminderNotePreference.setSummary(AppUtils2.getLocalizedString(getActivity(), R.string.setting_goal_notification_note));
        }

        Preference autoSleepModePreference = findPreference("setting_auto_sleep_mode_note");
        if (autoSleepModePreference != null) {
            autoSleepModePreference.setSummary(AppUtils2.getLocalizedString(getActivity(), R.string.setting_auto_sleep_mode_note));
        }
    }

    /**
     * The UV alert row stays only while isRemoveUVAlert is false.
     */
    private void updateUVAlertLayout() {
        Logger.debug(TAG, "updateUVAlertLayout()");

        PreferenceCategory pc = (PreferenceCategory) findPreference("pref_key_setting_advance_header");
        if (pc != null && uvAlertPreference != null) {
            if (isRemoveUVAlert()) {
                pc.removePreference(uvAlertPreference);
            } else
                pc.addPreference(uvAlertPreference);
        }
    }

    /**
     * Device settings come from the application object's AppSettings, so the activity must be
     * attached.
     */
    @Override
    public DeviceSettings getDeviceSettings() {
        iLifeApp appl = (iLifeApp) this.getActivity().getApplication();
        return appl.getSettings().getDeviceSettings();
    }

    /**
     * Attaches changeListener to the row and replays its stored value through it so the summary is
     * drawn; a null row is ignored. Absent keys arrive as -1, -1.0, false or "" by type, which the
     * listener treats as unset or as plain text.
     */
    public void updateProfileSummaries(Preference preference) {
        if (preference == null)
            return;

        preference.setOnPreferenceChangeListener(changeListener);
        Object value;

        // Each stored value is read with the type it was saved with, because SharedPreferences
        // throws ClassCastException when the getter type does not match. Bars of type 2 and 3 are
        // floats; the others are ints.
        if (preference instanceof SettingSeekBar) {
            SettingSeekBar seekBar = (SettingSeekBar) preference;
            if (seekBar.settingType == 2 || seekBar.settingType == 3) {
                value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).
                        getFloat(preference.getKey(), -1.0F);
            } else
                value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).
                        getInt(preference.getKey(), -1);

        } else if (preference instanceof SettingSeekBar2) {
            // SettingSeekBar2 stores a float only for dialogType 1 and an int otherwise.
            SettingSeekBar2 seekBar = (SettingSeekBar2) preference;
            if (seekBar.dialogType != 1)
                value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).
                        getInt(preference.getKey(), -1);
            else
                value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).
                        getFloat(preference.getKey(), -1.0F);
        } else if (preference instanceof SettingSeekBarStep) {
            // SettingSeekBarStep stores floats for dialogType 1 and 2 and ints otherwise.
            SettingSeekBarStep seekBar = (SettingSeekBarStep) preference;
            if (seekBar.dialogType == 1 || seekBar.dialogType == 2)
                value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).
                        getFloat(preference.getKey(), -1.0F);
            else
                value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).
                        getInt(preference.getKey(), -1);

        } else if (preference instanceof SettingSeekBarStep) {
            SettingSeekBarStep seekBar = (SettingSeekBarStep) preference;
            if (seekBar.dialogType != 11)
                return;

            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).
                    getInt(preference.getKey(), -1);

        } else if (preference instanceof SettingSeekBarGoalCal) {
            SettingSeekBarGoalCal seekBar = (SettingSeekBarGoalCal) preference;
            if (seekBar.settingIndex != 12)
                return;

            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).
                    getInt(preference.getKey(), -1);

        } else if (preference instanceof SetDayPreference) {
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).
                    getInt(preference.getKey(), -1);
        } else if (preference instanceof SwitchPreference || preference instanceof CheckBoxPreference)
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).
                    getBoolean(preference.getKey(), false);
        else
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).
                    getString(preference.getKey(), "");

        // Calling the listener directly only redraws; the stored value is not written back, and
        // the returned boolean is unused.
        changeListener.onPreferenceChange(preference, value);
    }

    /**
     * connected true shows, once, a message that device settings need syncing first; false starts
     * the setup wizard with request code 2101, the code onActivityResult checks to refresh the
     * profile rows.
     */
    @Override
    public void onConnectionChanged(boolean connected, int type) {
        if (connected) {
            String content = this.getActivity().getString(R.string.There_are_device_settings_need_to_sync_first);
            content += "\n";
            FragmentManager fragm = getChildFragmentManager();

            if (fragm.findFragmentByTag("DIALOG_SYNC") == null) {
                MessageDialog.newInstance(2, 0, getString(2131559372), content,
                        getString(android.R.string.ok), null).show(fragm, "DIALOG_SYNC");
            }
        } else {
            Intent wizIntent = new Intent(getContext(), SetupWizardActivity.class);
            this.getActivity().startActivityForResult(wizIntent, 2101);
        }
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onSyncResult(int result) {
        // IS_RESET tells which kind of write this result belongs to.
        boolean isReset = prefs.getBoolean(IS_RESET, false);
        Logger.debug(TAG, "Is Reset = " + isReset);
        FragmentManager fragm;

        // Result 0 is success. A normal write clears the modified flag, hides the refresh item and
        // clears the activity's pending sync.
        if (result == 0) {
            if (!isReset) {
                isModify = false;
                this.getActivity().invalidateOptionsMenu();
                ((MainActivity) this.getActivity()).setSyncPending(false);
                return;
            }
            Logger.debug(TAG, "Reset OK!");
            // After a reset, "reset_ok" is committed, MainActivity is told, and a reset-complete
            // dialog with mode 1002 shows resetMessage; its action in onDialogAction restarts the
            // app.
            prefs.edit().putBoolean("reset_ok", true).commit();

            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.onResetDone();
            }

            fragm = getChildFragmentManager();
            resetOkDialog = (HeartRateSample) fragm.findFragmentByTag("ResetOK");
            if (resetOkDialog != null)
                return;
            resetOkDialog = HeartRateSample.newInstance("", resetMessage, 1002);
            resetOkDialog.show(fragm, "ResetOK");
        } else if (result != ConfigDialog.RESULT_FAILED) {
            fragm = getChildFragmentManager();

            if (fragm != null && fragm.findFragmentByTag("DIALOG_WRITE_ERROR") == null) {
                ArrayList<String> failReasons = new ArrayList<>();
                failReasons.add(AppUtils2.replaceDeviceName(getActivity(), getActivity().getString(
                        R.string.The_watch_does_not_support_this_style_of_wearing)));
                failReasons.add(this.getActivity().getString(R.string.This_style_was_not_set));
                failReasons.add(AppUtils2.replaceDeviceName(getActivity(), getString(R.string.This_watch_was_not_set_up)));

                if (result == ConfigDialog.RESULT_ERROR_SWITCH)
                    failReasons.add(this.getActivity().getString(R.string.is_not_connected_to));

                CheckListDialogFragment.newInstance(
                        this.getActivity().getString(R.string.setting_not_successful),
                        failReasons).show(fragm, "DIALOG_WRITE_ERROR");
            }
        } else {
            // RESULT_FAILED shows the sync recommendation message once.
            fragm = getChildFragmentManager();
            if (fragm.findFragmentByTag("DIALOG_WRITE_ERROR_IN_SYNC") != null)
                return;
            MessageDialog.newInstance(2, 2131165591,
                    getString(R.string.we_recommend_you_to_sync),
                    getString(R.string.There_are_device_settings_need_to_sync_first),
                    getString(android.R.string.ok), null).show(fragm, "DIALOG_WRITE_ERROR_IN_SYNC");
        }
    }

    /**
     * Drops the reference for the dismissed dialog: 1001 reset, 1002 reset complete, any other
     * mode the gesture dialog.
     */
    @Override
    public void onDialogDismissed(int mode) {
        if (mode == 1001)
            resetDialog = null;
        else if (mode == 1002)
            resetOkDialog = null;
        else
            gestureDialog = null;
    }

    @Override
    public boolean onNavigationRequest(int position) {
        // With unsynced changes the navigation is held back. The target is kept in backPosition
        // and the sync prompt is shown; its negative answer (onDialogNegative) carries it out.
        if (isModify) {
            backPosition = position;
            showSyncSettingDialog();
            return false;
        }
        return true;
    }

    /**
     * Every nested screen gets the custom action bar. The first time the authorized apps screen
     * opens, its linked-account row is bound to the STRAVA SnsAuth: the switch starts checked if a
     * session exists, and the account callback later checks it only for a session without error.
     */
    @Override
    public boolean onPreferenceScreenOpened(PreferenceScreen screen) {
        setCustomActionBar(screen, null);

        // The null check binds the row once per fragment instance; onDestroy empties the map but
        // leaves it non-null.
        if ("setting_authorized_apps".equals(screen.getKey()) && appSyncMap == null) {
            appSyncMap = new androidx.collection.ArrayMap<>();
            stravaPreference = (SettingSwitchPreference) findPreference("setting_apps_strava");

            SnsAuth stravaAuth = AppContext.forPlatform(SnsPlatform.STRAVA).getAuth();
            appSyncMap.put(stravaPreference.getKey(), stravaAuth);
            stravaAuth.setCallback(new SnsSession.AccountCallback() {
                @Override
                public void onResult(SnsSession.AccountResult accountResult) {
                    stravaPreference.setChecked(accountResult.session != null
                            && accountResult.error == null);
                }
            });
            stravaPreference.setChecked(stravaAuth.getSession() != null);
            stravaPreference.setOnPreferenceChangeListener(stravaChangeListener);
        }

        return true;
    }

    @Override
    public void onDialogPositive(int id) {
        // The activity's drawer is closed for any dialog id before the id is acted on.
        DrawerLayout drawer = (DrawerLayout) this.getActivity().findViewById(2131231272);
        drawer.closeDrawers();
        // Dialogs 0 and 1 both open the settings write dialog.
        if (id == 0 || id == 1) {
            showConfigDialog();
        }
    }

    /**
     * Returns true when the back press is consumed: while MainActivity is busy, or while unsynced
     * edits exist, in which case the sync prompt opens and its negative answer goes to
     * backPosition.
     */
    public boolean handleBackPressed() {
        if (((MainActivity) getActivity()).isBusy())
            return true;

        if (isModify) {
            showSyncSettingDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onDialogAction(int mode) {
        // 1001 confirms the reset and opens the reset write; 1002 closes the reset-complete dialog
        // and restarts the app; 1003 turns the gesture setting on in the row and in AppSettings;
        // 1004 redraws the gesture summary and marks the screen modified.
        if (mode == 1001) {
            resetDialog = null;
            showResetDialog();
        } else if (mode == 1002) {
            resetOkDialog = null;
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.restartApp();
            }
        } else if (mode == 1003) {
            gestureDialog = null;
            SwitchPreference gesturePreference = (SettingSwitchPreference) findPreference("setting_gesture_screen_on");
            if (gesturePreference != null) {
                gesturePreference.setChecked(true);
            }
            AppSettings prefs = AppSettings.getInstance(getActivity());
            if (prefs != null) {
                prefs.setGestureEnabled(true);
            }
        } else if (mode == 1004) {
            SwitchPreference gesturePreference = (SettingSwitchPreference) findPreference("setting_gesture_screen_on");
            if (gesturePreference != null) {
                gesturePreference.setSummary(getHeartRateModeName());
            }
            gestureDialog = null;
            refreshMainActivity(true, getActivity());
        } else {
            gestureDialog = null;
        }
    }

    @Override
    public void onDialogNegative(int id) {
        // Only dialog 0 continues to the held-back destination. The activity is marked modified,
        // and backPosition returns to the main screen.
        if (id == 0) {
            ((MainActivity) this.getActivity()).setSyncPending(true);
            ((MainActivity) this.getActivity()).selectFunction(backPosition);
            backPosition = MainActivity.FUN_MAIN;
        }
    }

    /**
     * Once appSyncMap exists, each linked-account SnsAuth sees every result. A wizard result (2101
     * with RESULT_OK) redraws the profile rows and clears the modified state, then every child
     * fragment also receives the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (appSyncMap != null) {
            for (int i = 0; i < appSyncMap.size(); i++) {
                appSyncMap.valueAt(i).onActivityResult(requestCode, resultCode, data);
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 2101) {
            // Lets the weight redraw convert the wizard's stored weight once, as described at
            // skipBirthdayReset.
            skipBirthdayReset = false;
            updateProfileSummaries(findPreference("setting_profile_name"));
            updateProfileSummaries(findPreference("setting_profile_gender"));
            updateProfileSummaries(findPreference("setting_profile_height"));
            updateProfileSummaries(findPreference("setting_profile_weight"));
            updateProfileSummaries(findPreference("setting_profile_age"));
            // Must follow the updateProfileSummaries calls: each runs changeListener, whose
            // refreshMainActivity(true) sets isModify because initState is idle here, so clearing
            // it afterwards keeps the wizard's values from counting as unsynced edits.
            isModify = false;
            this.getActivity().invalidateOptionsMenu();
            ((MainActivity) this.getActivity()).setSyncPending(false);

            // Event type 25 with the current time in seconds and value 0.
            EventRecord eventRecord = new EventRecord(System.currentTimeMillis() / 1000L, 25, 0L);
            EventLoggerService.logEvent(getActivity(), eventRecord);
        }

        // look for fragments in the stack that did not get called with onActivityResult()
        for (Fragment f : getChildFragmentManager().getFragments()) {
            // A child that throws is logged and the loop goes on to the remaining children.
            try {
                f.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                Logger.error(TAG, "onActivityResult with exception " + e);
            }
        }
    }

    /**
     * Builds the screen in order: isModify and state are restored, defaults are seeded, the XML is
     * inflated, rows are cached before any layout method removes them, summaries are drawn and
     * listeners attached. initState stays active throughout, so none of this marks the screen
     * modified.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState = stateActive;

        // After recreation the saved flag wins; a fresh screen starts from MainActivity's
        // pending-sync state.
        if (savedInstanceState != null) {
            isModify = savedInstanceState.getBoolean("mIsModify");
            backPosition = savedInstanceState.getInt("m_backPosition");
        } else
            isModify = ((MainActivity) this.getActivity()).isSyncPending();

        // Restarts the resume count so the first onResume skips the Google Fit check, and re-arms
        // the weight redraw to show values unconverted.
        resumeCount = 0;
        skipBirthdayReset = true;
        prefs = getPreferenceManager().getSharedPreferences();
        state = prefs.getInt("mState", state);
        isPermissionOk = prefs.getBoolean("isPermissionOK", true);
        connected = prefs.getBoolean("isConnected", false);
        appContext = getActivity();
        // Defaults are written before the XML is inflated, so rows that read their persisted value
        // when added find them.
        initPreferenceDefaults(getActivity());
        AppSettings settings = AppSettings.getInstance(appContext);
        initProfileDefaults(getActivity());
        addPreferencesFromResource(2131427706);

        clockFacePreference = findPreference("setting_clock_face");
        modeDisplayPreference = findPreference("setting_mode_display");
        wakeScreenPreference = findPreference("setting_wake_screen");
        brightnessPreference = findPreference("setting_brightness");
        uvAlertPreference = findPreference("setting_uv_alert");
        messageDisplayPreference = findPreference("setting_message_display");
        shakeTimesPreference = findPreference("setting_message_shake_times");
        heartRateCategory = (PreferenceCategory) findPreference("pref_key_heart_rate_sensor");
        opticalHeartPreference = findPreference("setting_heart_optical");
        hrm10Preference = (SettingSwitchPreference) findPreference("setting_hrm10");
        careCategory = (PreferenceCategory) findPreference("pref_key_setting_care_header");

        // When the screen has no profile name row the setup wizard is launched, reporting back
        // with request code 2101.
        if (findPreference("setting_profile_name") == null) {
            Intent wizIntent = new Intent(getActivity(), SetupWizardActivity.class);
            this.getActivity().startActivityForResult(wizIntent, 2101);
        }

        Preference goalCaloriesPreference = findPreference("setting_goal_calories");
        // The calories row shows the stored number, or 2500 when absent, followed by the calories
        // word.
        int calories = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("setting_goal_calories", 2500);

        String calUnit = getActivity().getString(R.string.calories);

        String summary = String.format("%d %s", calories, calUnit);
        if (goalCaloriesPreference != null) {
            goalCaloriesPreference.setSummary(summary);
            goalCaloriesPreference.setOnPreferenceChangeListener(changeListener);
        }

        Preference dailyGoalConfig = findPreference("setting_goal_steps");
        int steps = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("setting_goal_steps", 10000);
        String stepUnit = getActivity().getString(R.string.steps);

        summary = String.format("%d %s", steps, stepUnit);
        if (dailyGoalConfig != null) {
            dailyGoalConfig.setSummary(summary);
            dailyGoalConfig.setOnPreferenceChangeListener(changeListener);
        }

        // The LED summary comes from AppSettings rather than from the row's own stored value.
        Preference ledPreference = findPreference("setting_device_led_sec");
        int seconds = settings.getLedSeconds();
        String secUnit = getActivity().getString(R.string.seconds);
        summary = String.format("%d %s", seconds, secUnit);
        if (ledPreference != null) {
            ledPreference.setSummary(summary);
            ledPreference.setOnPreferenceChangeListener(changeListener);
        }

        // Draws each row's initial summary through changeListener; initState keeps these calls
        // from marking the screen modified.
        updateProfileSummaries(findPreference("setting_profile_name"));
        updateProfileSummaries(findPreference("setting_profile_gender"));
        updateProfileSummaries(findPreference("setting_profile_height"));
        updateProfileSummaries(findPreference("setting_profile_weight"));
        updateProfileSummaries(findPreference("setting_profile_age"));
        updateProfileSummaries(findPreference("setting_goal_reminder_a"));
        updateProfileSummaries(findPreference("setting_goal_reminder_b"));
        updateProfileSummaries(findPreference("setting_device_led_sec"));
        updateProfileSummaries(findPreference("setting_units"));
        updateProfileSummaries(findPreference("setting_auto_sleep_mode"));
        updateProfileSummaries(findPreference("setting_uv_alert"));

        Preference stylePreference = findPreference("setting_style");
        if (stylePreference != null) {
            String styleTitle = getActivity().getResources().getString(R.string.app_style);
            String[] styleNames = getActivity().getResources().getStringArray(R.array.app_style_entries);
            // Entry labels are rebuilt as the style title plus a 1-based index, keeping the
            // resource array's length.
            for (int i = 0; i < styleNames.length; i++) {
                styleNames[i] = styleTitle + String.valueOf(i + 1);
            }

            // Stored style 0 maps to index 3 and any other style n to n - 1, so 2 shows the second
            // label.
            int cur = settings.getAppStyle();

            if (cur == 0)
                cur = 3;
            else
                cur = cur - 1; // base 0 array

            SettingsListPreference stylePref = (SettingsListPreference) stylePreference;
            stylePref.setEntries(styleNames);
            stylePref.setSummary(styleNames[cur]);
        }

        Preference workoutPreference = findPreference("setting_workout_setting");
        if (workoutPreference != null) {
            // Before leaving for the workout screen the pending-edit flag is handed to
            // MainActivity and cleared here; onResume ORs it back when the screen returns.
            // Exceptions are swallowed.
            workoutPreference.setOnPreferenceClickListener
                    (new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            try {
                                MainActivity activity = (MainActivity) getActivity();
                                activity.setSyncPending(isModify);
                                isModify = false;
                                activity.showWorkoutSetting();
                            } catch (Exception e) {

                            }
                            return true;
                        }
                    });
        }

        // Same hand-over of the modified flag before opening the optical heart rate screen.
        Preference opticalHeartPreference = findPreference("setting_heart_optical");
        if (opticalHeartPreference != null) {
            updateHeartRateSummary(opticalHeartPreference);
            opticalHeartPreference.setOnPreferenceClickListener
                    (new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            try {
                                MainActivity activity = (MainActivity) getActivity();
                                activity.setSyncPending(isModify);
                                isModify = false;
                                activity.replaceFragmentWithBack(OpticalHeartRateFragment.newInstance());
                            } catch (Exception e) {

                            }
                            return true;
                        }
                    });
        }

        if (hrm10Preference != null) {
            SyncPreferences syncPreferences = SyncPreferences.load(getContext());
            hrm10Preference.setChecked(syncPreferences.hrm10Enabled);
            // A tap runs the row's change listener, which toggles the switch, and then this click
            // listener, which opens the heart rate picker.
            hrm10Preference.setOnPreferenceClickListener
                    (new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            openWorkoutDialog();
                            return true;
                        }
                    });

            // Saves the new hrm10 state to SyncPreferences; turning it on also sets sample type 17
            // and opens the picker when no HEART_RATE_ALIAS2 device is stored.
            hrm10Preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final boolean isChecked = (Boolean) newValue;
                    SyncPreferences syncPreferences = SyncPreferences.load(getContext());
                    syncPreferences.hrm10Enabled = isChecked;
                    SyncPreferences.save(getActivity(), syncPreferences);

                    if (isChecked) {
                        AppSettings appSettings = ((iLifeApp) getActivity().getApplicationContext()).getSettings();
                        appSettings.setSampleType(17);
                        if (appSettings.findDevice(BleUuids.HEART_RATE_ALIAS2) == null) {
                            openWorkoutDialog();
                        }
                    }

                    return true;
                }
            });
        }

        // The weight reminder writes its state straight to AppSettings. A first enable with an
        // unset time opens the time editor and a set time logs event type 26; both end with the
        // switch on and the time as summary.
        Preference weightReminderPreference = findPreference("setting_weight_reminder");
        if (weightReminderPreference != null) {
            SwitchPreference toggle = (SettingSwitchPreference) weightReminderPreference;
            toggle.setTitle(R.string.weight_reminder);
            settings = AppSettings.getInstance(getActivity());
            int[] weightHhmm = settings.getWeightReminderTime();
            String spantime = formatTime(weightHhmm[0], weightHhmm[1], DateFormat.is24HourFormat(getActivity()));
            // Only a disabled reminder gets a gray summary here; onResume draws the enabled case.
            if (!settings.isWeightReminderEnabled()) {
                toggle.setSummary(grayText(spantime));
            }
            weightReminderPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            AppSettings globalSettings = AppSettings.getInstance(preference.getContext());

                            int[] weightHhmm = globalSettings.getWeightReminderTime();

                            String spantime = formatTime(weightHhmm[0], weightHhmm[1], DateFormat.is24HourFormat(getActivity()));

                            if (!(Boolean) newValue) {
                                ((SettingSwitchPreference) preference).setChecked(false);
                                ((SettingSwitchPreference) preference).setSummary(grayText(spantime));
                                globalSettings.setWeightReminderEnabled(false);
                            } else {
                                boolean timeValueSet = globalSettings.isWeightReminderEnabled();
                                if (!timeValueSet) {
                                    if (weightHhmm[0] == -1 || weightHhmm[1] == -1) {
                                        ((SettingSwitchPreference) preference).openEditor();
                                    } else {
                                        if (weightHhmm[0] != -1 && weightHhmm[1] != -1) {
                                            EventRecord eventRecord = new EventRecord();
                                            eventRecord.setType(26);
                                            EventLoggerService.logEvent(preference.getContext(), eventRecord);
                                        }
                                    }
                                    ((SettingSwitchPreference) preference).setChecked(true);
                                    ((SettingSwitchPreference) preference).setSummaryOn(spantime);
                                    globalSettings.setWeightReminderEnabled(true);
                                }
                            }
                            return true;
                        }
                    });
        }

        // Same shape as the weight reminder, with the interval in minutes as summary; an unset
        // interval (-1) opens the editor and no event is logged.
        Preference moveReminderPreference = findPreference("setting_move_reminder");
        if (moveReminderPreference != null) {
            SettingSwitchPreference toggle =
                    (SettingSwitchPreference) moveReminderPreference;
            this.moveReminderPreference = toggle;
            toggle.setTitle(R.string.move_reminder);

            settings = AppSettings.getInstance(getActivity());
            String spantime = settings.getMoveReminderInterval() + " " + getContext().getResources().getString(R.string.minutes);

            if (!settings.isMoveReminderEnabled()) {
                toggle.setSummary(grayText(spantime));
            }

            moveReminderPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            AppSettings globalSettings = AppSettings.getInstance(preference.getContext());
                            int moveReminderInterval = globalSettings.getMoveReminderInterval();
                            String spantime = moveReminderInterval + " " +
                                    getContext().getResources().getString(R.string.minutes);
                            String moveReminderTitle = getActivity().getResources().getString(R.string.move_reminder);

                            if (!(Boolean) newValue) {
                                ((SettingSwitchPreference) preference).setChecked(false);
                                ((SettingSwitchPreference) preference).setSummary(grayText(spantime));
                                globalSettings.setMoveReminderEnabled(false);
                            } else {
                                boolean timeValueSet = globalSettings.isMoveReminderEnabled();
                                if (!timeValueSet) {
                                    if (moveReminderInterval == -1) {
                                        ((SettingSwitchPreference) preference).openEditor();
                                    } else {
                                        ((SettingSwitchPreference) preference).setChecked(true);
                                    }
                                    ((SettingSwitchPreference) preference).setSummary(spantime);
                                    globalSettings.setMoveReminderEnabled(true);
                                }
                            }
                            return true;
                        }
                    });
        }

        // At creation a stored "on" is kept only if permission was granted and GoogleFitManager
        // reports a connection; otherwise Fit is switched off.
        Preference googleFitPref = findPreference("setting_google_fit");
        if (googleFitPref != null) {
            googleFitPreference = (SettingSwitchPreference) googleFitPref;
            settings = AppSettings.getInstance(this.getActivity());
            boolean on = settings.isGoogleFitEnabled();
            Logger.debug(TAG, "Google Fit in Setting = " + on);

            if (settings.isGoogleFitEnabled()) {
                connectGoogleFit();
                if (isPermissionOk && GoogleFitManager.getInstance().isConnected()) {
                    googleFitPreference.setChecked(true);
                } else {
                    Logger.debug(TAG, "[OTTO] %%% >>>");
                    Logger.debug(TAG, "[OTTO] SettingActivityF::onCreate() ... isPermissionOK: " + isPermissionOk + ", isConnected: " + GoogleFitManager.getInstance().isConnected());
                    setGoogleFitOff();
                    Logger.debug(TAG, "[OTTO] %%% <<<");
                }
            }
            // The Fit switch never flips from a tap: every path returns false, and its checked
            // state is set by setGoogleFitOff and checkGoogleFitState.
            googleFitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The lock makes reading and updating lastToggleTime one step for any thread
                    // calling this listener.
                    synchronized (toggleLock) {
                        // ignore toggles that come within two seconds of the previous one
                        long currentTime = System.currentTimeMillis();
                        // lastToggleTime is updated even for rejected taps, so taps at 0 s, 1.5 s
                        // and 3 s reject both later ones, each being within 2000 ms of the tap
                        // before it.
                        long timeDiff = currentTime - lastToggleTime;
                        lastToggleTime = currentTime;
                        if (timeDiff <= 2000L) {
                            return false;
                        }

                        Boolean on = (Boolean) newValue;

                        // Without network a toast is shown and nothing is stored.
                        boolean networkOn = NetworkUtils.isNetworkAvailable(getActivity());
                        if (!networkOn) {
                            Toast.makeText(getActivity(), R.string.warning_network_not_available,
                                    Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        // The requested state is stored before connecting; connection failures
                        // later turn it off through setGoogleFitOff.
                        AppSettings.getInstance(getActivity()).setGoogleFitEnabled((Boolean) newValue);

                        if (on) {
                            // "isConnected" stays false until connection status 5 sets it.
                            prefs.edit().putBoolean("isConnected", false).commit();
                            FragmentManager fragmentManager = getChildFragmentManager();
                            // The wait dialog is built only when no DIALOG_CONFIG dialog is
                            // attached; its callback handles status 4.
                            if (fragmentManager.findFragmentByTag("DIALOG_CONFIG") == null) {
                                GoogleFitProgressDialog dialogWaitGoogle = GoogleFitProgressDialog.newInstance(getActivity().getString(2131559144));
                                dialogWaitGoogle.callback = new FitConnectionListener() {

                                    @Override
                                    public void onConnectionResult(int status) {
                                        // Status 4 with a pending request and network clears
                                        // pending, re-enables Fit and keeps the dialog open;
                                        // without network, or with no pending request, Fit is
                                        // turned off and the dialog dismissed.
                                        if (status == 4) {
                                            if (GoogleFitManager.getInstance().isPending()) {
                                                boolean networkOn = NetworkUtils.isNetworkAvailable(getActivity());
                                                if (networkOn) {
                                                    GoogleFitManager.getInstance().setPending(false);
                                                    GoogleFitManager.getInstance().setEnabled(true);
                                                    return;
                                                }
                                                setGoogleFitOff();
                                                Toast.makeText(getActivity(), R.string.warning_network_not_available, Toast.LENGTH_SHORT).show();
                                            }
                                            GoogleFitManager.getInstance().setPending(false);
                                            setGoogleFitOff();
                                            cancelDialogWaitGoogle();
                                        }
                                    }

                                    @Override
                                    public void onSignInResult(int status) {
                                    }
                                };

                                // Any earlier wait dialog is dismissed before the new one takes
                                // the static slot.
                                cancelDialogWaitGoogle();
                                waitGoogleDialog = dialogWaitGoogle;
                            }

                            // Network is checked again; losing it since the first check turns Fit
                            // off before the dialog is shown.
                            boolean conn = NetworkUtils.isNetworkAvailable(getActivity());
                            if (!conn) {
                                setGoogleFitOff();
                                Toast.makeText(getActivity(), R.string.warning_network_not_available, Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            // Shown under DIALOG_CONFIG, the tag the settings write dialogs also
                            // use, so a write and the Fit wait are not open together.
                            SettingsFragment.waitGoogleDialog.show(fragmentManager, "DIALOG_CONFIG");
                            Logger.debug(TAG, "Set Google Fit " + (Boolean) newValue);
                        }
                        // Both on and off re-register the listener and pass the requested state to
                        // GoogleFitManager.
                        registerGoogleFitListener();
                        GoogleFitManager.getInstance().setEnabled((Boolean) newValue);
                        if (on)
                            Logger.debug(TAG, "[OTTO] %%% GoogleFit ON/OFF --> ON <<<");
                        else
                            Logger.debug(TAG, "[OTTO] %%% GoogleFit ON/OFF --> OFF <<<");

                        return false;
                    }
                }
            });
        }

        // Auto start and Bluetooth reset switches store their state in AppSettings and keep empty
        // summaries in both states.
        Preference autoStartPreference = findPreference("setting_auto_start_app");
        if (autoStartPreference != null) {
            autoStartPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSettings prefs = AppSettings.getInstance(preference.getContext());
                    prefs.setAutoStartApp((Boolean) newValue);
                    SwitchPreference toggle = (SettingSwitchPreference) preference;
                    if (!(Boolean) newValue) {
                        toggle.setSummaryOff("");
                    } else {
                        toggle.setSummaryOn("");
                    }
                    return true;
                }
            });
        }

        Preference autoResetBTPreference = findPreference("KEY_AUTORESET_BT");
        if (autoResetBTPreference != null) {
            autoResetBTPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSettings prefs = AppSettings.getInstance(preference.getContext());
                    prefs.setAutoResetBt((Boolean) newValue);
                    SwitchPreference toggle = (SettingSwitchPreference) preference;
                    if (!(Boolean) newValue) {
                        toggle.setSummaryOff("");
                    } else {
                        toggle.setSummaryOn("");
                    }
                    return true;
                }
            });
        }

        // A gesture dialog opens only when none is tracked; its result returns through
        // onDialogAction with mode 1004.
        Preference gesturePreference = findPreference("setting_gesture_screen_on");
        if (gesturePreference != null) {
            gesturePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (gestureDialog == null) {
                        showGestureDialog("GestureQ70", 1004);
                    }
                    return true;
                }
            });
        }

        // The wake screen row is filled only on isOptionalModel devices: "DOUBLE" shows double tap
        // and any other value single tap.
        if (wakeScreenPreference != null && isOptionalModel()) {
            String singleTap = getActivity().getResources().getString(R.string.single_tap);
            String wakePreferenceTitle = settings.getWakeScreen().equals("DOUBLE")
                    ? getActivity().getResources().getString(R.string.double_tap) : singleTap;

            ((SettingsListPreference) wakeScreenPreference).setSummary(wakePreferenceTitle);
            updateProfileSummaries(wakeScreenPreference);
        }

        // Shake times summary comes from AppSettings, with changeListener handling later edits.
        if (shakeTimesPreference != null) {
            int shakeTimes = settings.getShakeTimes();
            shakeTimesPreference.setSummary(String.format(getString(R.string.message_shaking_times_summary), shakeTimes));
            shakeTimesPreference.setOnPreferenceChangeListener(changeListener);
        }

        // The row's default value and summary follow AppSettings: "VERTICAL" shows vertical and
        // any other style horizontal.
        if (messageDisplayPreference != null) {
            String style = settings.getMessageDisplay();

            messageDisplayPreference.setDefaultValue(style);

            if (style.equals("VERTICAL"))
                ((SettingsListPreference) messageDisplayPreference).setSummary(R.string.vertical);
            else
                ((SettingsListPreference) messageDisplayPreference).setSummary(R.string.horizontal);
        }

        // Opens at most one brightness dialog, tagged BRIGHTNESS, in the child fragment manager.
        if (brightnessPreference != null) {
            brightnessPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentManager fm = getChildFragmentManager();

                    if (fm.findFragmentByTag("BRIGHTNESS") == null) {
                        new BrightnessDialogFragment().show(fm, "BRIGHTNESS");
                    }
                    return true;
                }
            });
        }

        // setInitialChecked takes the switch's starting state from AppSettings; changes are
        // written to AppSettings and mark the screen modified.
        if (clockFacePreference != null) {
            boolean show = settings.isClockFaceEnabled();
            ((SettingSwitchPreference) clockFacePreference).setInitialChecked(show);

            clockFacePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSettings.getInstance(preference.getContext()).setClockFaceEnabled((Boolean) newValue);
                    refreshMainActivity(true, getActivity());
                    return true;
                }
            });
        }

        // Mode display follows the same pattern as the clock face switch.
        if (modeDisplayPreference != null) {
            boolean hasMode = settings.isModeDisplayEnabled();
            ((SettingSwitchPreference) modeDisplayPreference).setInitialChecked(hasMode);

            modeDisplayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppSettings.getInstance(preference.getContext()).setModeDisplayEnabled((Boolean) newValue);
                    refreshMainActivity(true, getActivity());
                    return true;
                }
            });
        }

        Preference connectionLostPreference = findPreference("setting_connection_lost_alert");
        if (connectionLostPreference != null) {
            connectionLostAlertFlag = settings.isConnectionLostAlert();
            connectionLostTtsFlag = settings.isConnectionLostTts();

            updateConnectionLost();

            // Opens a two-row check dialog with the pending flags reloaded from AppSettings. OK
            // stores both flags, marks the screen modified and redraws the summary; closing
            // without OK leaves AppSettings untouched.
            connectionLostPreference.setOnPreferenceClickListener
                    (new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            AppSettings current = AppSettings.getInstance(getContext());
                            connectionLostAlertFlag = current.isConnectionLostAlert();
                            connectionLostTtsFlag = current.isConnectionLostTts();
                            String[] labels = new String[]
                                    {
                                            getString(R.string.connection_lost_alert_item1),
                                            getString(R.string.connection_lost_alert_item2)
                                    };

                            ConnectionLostAdapter adapter = new ConnectionLostAdapter(getContext(), labels);

                            ListView list = new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.setting_connection_lost_alert)
                                    .setAdapter(adapter, null)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppSettings prefs = AppSettings.getInstance(getContext());
                                            prefs.setConnectionLostAlert(connectionLostAlertFlag);
                                            prefs.setConnectionLostTts(connectionLostTtsFlag);
                                            refreshMainActivity(true, getActivity());
                                            updateConnectionLost();
                                        }
                                    }).show().getListView();

                            if (list != null) {
                                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                                        // A row tap toggles its checkbox; position 0 is the alert
                                        // and any other position the spoken alert. The checkbox's
                                        // own listener in the adapter sets the same flag as well.
                                        CheckBox checkbox = (CheckBox) view.findViewById(R.id.item_s_24);
                                        boolean isChecked = !checkbox.isChecked();

                                        checkbox.setChecked(isChecked);

                                        if (position == 0)
                                            connectionLostAlertFlag = isChecked;
                                        else
                                            connectionLostTtsFlag = isChecked;
                                    }
                                });
                            }
                            return true;
                        }
                    });
        }

        // Opens one language update dialog at a time.
        Preference changeLanguagePreference = findPreference("setting_change_language");
        if (changeLanguagePreference != null) {
            changeLanguagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentManager fm = getChildFragmentManager();

                    if (fm.findFragmentByTag("DIALOG_UPDATE_FW_LNG") == null) {
                        LanguageUpdateDialog.newInstance(true).show(fm, "DIALOG_UPDATE_FW_LNG");
                    }
                    return true;
                }
            });
        }

        // The reset confirmation opens once with mode 1001; its action in onDialogAction opens the
        // reset write.
        Preference resetPreference = findPreference("setting_reset");
        if (resetPreference != null) {
            resetPreference.setOnPreferenceClickListener
                    (new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            String title = getActivity().getResources().getString(R.string.app_reset);
                            FragmentManager fm = getChildFragmentManager();
                            resetDialog = (HeartRateSample) fm.findFragmentByTag("Reset");
                            Logger.debug("morgan", "dialog = " + String.valueOf(resetDialog));

                            if (resetDialog != null)
                                return true;

                            resetDialog = HeartRateSample.newInstance(title, "", 1001);
                            resetDialog.show(fm, "Reset");
                            // The message is captured now and shown later by the reset-complete
                            // dialog in onSyncResult.
                            resetMessage = AppUtils2.getLocalizedString(getActivity(), R.string.message_Bluetooth_device_disconnected);
                            return true;
                        }
                    });
        }

        Preference wizardPreference = findPreference("setting_wizard");
        if (wizardPreference != null) {
            wizardPreference.setOnPreferenceClickListener
                    (new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            // 4386 is passed unchanged as the ConnectingDialog's regionId.
                            showWizardDialog(4386);
                            return true;
                        }
                    });
        }

        updateNoteSummaries();

        // The steps and calories goal switches keep at least one goal enabled. Turning steps off
        // while calories is off puts steps back on in AppSettings, shows a toast and returns
        // without logging or marking the screen modified.
        Preference goalStepsSwitchPreference = findPreference("setting_goal_steps_switch");
        if (goalStepsSwitchPreference != null) {
            SettingSwitchPreference toggle = goalStepsSwitch = (SettingSwitchPreference) goalStepsSwitchPreference;
            AppSettings goalSettings = AppSettings.getInstance(getActivity());
            int value = goalSettings.getGoalSteps();
            if (!goalSettings.isGoalStepsEnabled()) {
                toggle.setSummaryOff(grayText(formatGoalSummary(goalStepsSwitchPreference, true, value)));
            }

            goalStepsSwitchPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            AppSettings globalSettings = AppSettings.getInstance(preference.getContext());
                            int step = globalSettings.getGoalSteps();

                            if (!(Boolean) newValue) {
                                // keep at least one of steps and calories goals enabled
                                if (!globalSettings.isGoalCaloriesEnabled()) {
                                    if (goalStepsSwitch != null) {
                                        goalStepsSwitch.setChecked(true);
                                        goalStepsSwitch.setSummaryOn(formatGoalSummary(preference, true, step));
                                        globalSettings.setGoalStepsEnabled(true);
                                        Toast.makeText(preference.getContext(), R.string.contact_support, Toast.LENGTH_SHORT).show();
                                    }
                                    return true; // do not trigger event log
                                }
                                ((SettingSwitchPreference) preference).setChecked(false);
                                ((SettingSwitchPreference) preference).setSummaryOff(grayText(formatGoalSummary(preference, true, step)));
                                globalSettings.setGoalStepsEnabled(false);
                                // Disabling is logged as event 21 with -1, enabling as event 21
                                // with the steps goal.
                                logGoalEvent(21L, -1L);
                            } else {
                                // Enabling while AppSettings already has steps on is a no-op.
                                if (globalSettings.isGoalStepsEnabled()) {
                                    return true; // settings didn't change
                                }
                                // An unset goal (-1) opens the editor before the switch is turned
                                // on.
                                if (step == -1) {
                                    ((SettingSwitchPreference) preference).openEditor();
                                } else {
                                    ((SettingSwitchPreference) preference).setSummary(formatGoalSummary(preference, true, step));
                                }
                                ((SettingSwitchPreference) preference).setChecked(true);
                                globalSettings.setGoalStepsEnabled(true);
                                logGoalEvent(21L, step);
                            }
                            refreshMainActivity(true, getActivity());
                            return true;
                        }
                    });
        }
        // The calories switch mirrors the steps switch, logging event type 20.
        Preference goalCaloriesSwitchPreference = findPreference("setting_goal_calories_switch");
        if (goalCaloriesSwitchPreference != null) {
            SettingSwitchPreference toggle = goalCaloriesSwitch = (SettingSwitchPreference) goalCaloriesSwitchPreference;
            AppSettings goalSettings = AppSettings.getInstance(getActivity());
            int value = goalSettings.getGoalCalories();
            // Stored calories above 1000 are scaled down by 1000 for display, so 2500000 becomes
            // 2500 while 800 stays 800.
            if (value > 1000) {
                value = value / 1000;
            }
            if (!goalSettings.isGoalCaloriesEnabled()) {
                toggle.setSummaryOff(grayText(formatGoalSummary(goalCaloriesSwitchPreference, false, value)));
            }

            goalCaloriesSwitchPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            AppSettings globalSettings = AppSettings.getInstance(preference.getContext());
                            int calories = globalSettings.getGoalCalories();

                            if (calories > 1000) {
                                calories = calories / 1000;
                            }

                            if (!(Boolean) newValue) {
                                /* Prevent both toggles from being off */
                                if (!globalSettings.isGoalStepsEnabled()) {
                                    if (goalCaloriesSwitch != null) {
                                        goalCaloriesSwitch.setChecked(true);
                                        goalCaloriesSwitch.setSummaryOn(formatGoalSummary(preference, false, calories));
                                        globalSettings.setGoalCaloriesEnabled(true);
                                        Toast.makeText(preference.getContext(), R.string.contact_support, Toast.LENGTH_SHORT).show();
                                    }
                                    return true;
                                }
                                ((SettingSwitchPreference) preference).setChecked(false);
                                ((SettingSwitchPreference) preference).setSummaryOff(grayText(formatGoalSummary(preference, false, calories)));
                                globalSettings.setGoalCaloriesEnabled(false);
                                logGoalEvent(20L, -1L);
                            } else {
                                if (globalSettings.isGoalCaloriesEnabled()) {
                                    return true; // no values changed
                                }
                                if (calories == -1) {
                                    ((SettingSwitchPreference) preference).openEditor();
                                } else {
                                    ((SettingSwitchPreference) preference).setSummary(formatGoalSummary(preference, false, calories));
                                }
                                ((SettingSwitchPreference) preference).setChecked(true);
                                globalSettings.setGoalCaloriesEnabled(true);
                                // The log value is scaled back up, so 2500 becomes 2500000,
                                // matching the calories bar in changeListener.
                                logGoalEvent(20L, calories * 1000);
                            }
                            refreshMainActivity(true, getActivity());
                            return true;
                        }
                    });
        }
        // From here on, changes mark the screen modified through refreshMainActivity.
        initState = stateIdle;
    }

    /**
     * The refresh item is visible exactly while isModify is set; refreshMainActivity, markModified
     * and onSyncResult rebuild the menu after changing the flag.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

        if (refreshItem != null)
            refreshItem.setVisible(isModify);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers for onCreateOptionsMenu; the root view takes focus even in touch mode.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.pref_updatefragment, container, false);

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        return rootView;
    }

    /**
     * Detaches every SnsAuth callback so none reaches this destroyed fragment, then empties the
     * map.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appSyncMap != null) {
            for (int i = 0; i < appSyncMap.size(); i++) {
                SnsAuth auth = appSyncMap.valueAt(i);
                auth.setCallback(null);
            }
            appSyncMap.clear();
        }
    }

    /**
     * The refresh item opens the settings write dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks
        int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            showConfigDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves state to prefs and stops the sync-status receiver while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
        editor.putInt("mState", state);
        editor.commit();

        unregisterScreenReceiver();
    }

    /**
     * Refreshes the screen each time it returns. The activity's pending-sync flag is ORed in first
     * so edits handed over by the workout or optical rows still count; then summaries, the
     * device-dependent layout, the receiver and, after the first resume, the Google Fit state are
     * updated.
     */
    @Override
    public void onResume() {
        if (resumeCount > 1)
            resumeCount = 1;

        isModify = ((MainActivity) this.getActivity()).isSyncPending() | isModify;
        this.getActivity().invalidateOptionsMenu();
        super.onResume();

        boolean time24H = DateFormat.is24HourFormat(getActivity());
        updateReminderSummary(time24H, 0, null);
        updateReminderSummary(time24H, 1, null);
        updateSleepSummaries(time24H, null, null);
        updateWeightReminderSummary(time24H);
        AppSettings settings = AppSettings.getInstance(getActivity());

        updateModeDisplayLayout(settings);
        updateBrightLayout(settings);
        updateMsgDisplayLayout();
        updateWakeScreenLayout(settings);
        updateClockFaceLayout(settings);
        updateNoteSummaries();
        updateGestureSummary(settings);
        updateUVAlertLayout();
        updateHeartRateLayout();

        registerScreenReceiver();

        // The first resume after onCreate skips the check, since onCreate already settled Google
        // Fit.
        if (resumeCount > 0)
            checkGoogleFitState();

        ((MainActivity) this.getActivity()).setStatusMessage(false, "");
        // Counted last so the check above sees the count from before this resume.
        resumeCount++;
    }

    /**
     * Saves the two keys that onCreate reads back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsModify", isModify);
        outState.putInt("m_backPosition", backPosition);
    }

    /**
     * Marks unsynced edits directly; unlike refreshMainActivity it is not suppressed while
     * onCreate runs.
     */
    public void markModified() {
        isModify = true;
        this.getActivity().invalidateOptionsMenu();
    }

    /**
     * Retry of a failed write: reopens the reset write if IS_RESET is set, otherwise the normal
     * write.
     */
    @Override
    public void onPositiveAction() {
        if (prefs.getBoolean(IS_RESET, false))
            showResetDialog();
        else
            showConfigDialog();
    }

    @Override
    public void onNegativeAction() {
        // Do nothing
    }

    /**
     * Adapter for the two connection lost options; each checkbox starts from AppSettings and
     * reports changes into the pending flags of the enclosing fragment.
     */
    private class ConnectionLostAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private String[] labels;
        private AppSettings settings;

        public ConnectionLostAdapter(Context context, String[] labels) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.labels = labels;
            settings = AppSettings.getInstance(context);
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call; convertView is not reused.
            View view = inflater.inflate(R.layout.message_item, null);

            TextView tv = (TextView) view.findViewById(R.id.item_tv_24);
            tv.setText(labels[position]);
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.item_s_24);

            // The listener is attached before setChecked below, so each getView also resets the
            // matching pending flag to the stored value.
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (position == 0) {
                        connectionLostAlertFlag = isChecked;
                    } else if (position == 1) {
                        connectionLostTtsFlag = isChecked;
                    }
                }
            });
            settings = AppSettings.getInstance(context);
            if (position == 0)
                checkbox.setChecked(settings.isConnectionLostAlert());
            else {
                checkbox.setChecked(settings.isConnectionLostTts());
                // Every row other than position 0 has its divider hidden.
                View divider = view.findViewById(R.id.divider_24);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }
}
