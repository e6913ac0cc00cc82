/*
 * A preference that opens a dialog of number pickers to edit body height, body weight, or a small
 * integer shown as a day name, picked by the settingArray attribute. Height and weight are
 * persisted in metric (centimetres, kilograms), but the dialog can show them as whole plus tenths,
 * feet and inches, or pounds and tenths; turning the unit picker converts the shown values live
 * through onValueChange and the to...PickerValues helpers. showDialog loads the current value,
 * sets picker ranges and notes the unit system. onDialogClosed converts the picker values back,
 * persists them and logs weight or updates today's height record, while a cancel puts the noted
 * unit system back. The static shownSetting marks the open dialog, so onSaveInstanceState saves
 * picker state only then and onRestoreInstanceState writes it into the re-shown dialog.
 */
package com.branotix.fenvazo.ui.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.R;
import app.fitness.AppSettings;
import util.NetworkUtils;
import app.training.DataManager;
import app.training.DayRecord;
import app.util.DayNames;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SettingSeekBar extends DialogPreference
    implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter
{
    /**
     * Set by isImperial and showDialog; onDialogClosed and onValueChange use it, so one of those
     * must have run first.
     */
    private static AppSettings settings;
    /**
     * Holds the settingType of the dialog now open, or 0 when none is; it is static, so all
     * instances share it.
     */
    public static int shownSetting = 0;
    /**
     * Stays 0 when the settingArray attribute is missing, which gives the simple integer picker.
     */
    int settingType = 0;  // 2=Height, 3=Weight, 5=Day
    private final int baseMode = 0;   // 0=simple, just a number picker
    /**
     * onGetDefaultValue, onSetInitialValue and SavedState treat both 1 and 2 as float modes; mode
     * 2 reads primaryView and secondaryView instead of the pickers.
     */
    public int mode = 0;              // 1=advanced, with units picker and multiple number pickers
    private final int settingTwo = 2; // Height
    private final int settingThree = 3; // Weight
    private final int settingFive = 5; // Day
    public int initialSize = 14;
    /**
     * Looked up again on each showDialog: feetPicker holds the whole part (cm, kg, lb, feet or day
     * index), inchPicker holds tenths or inches, and unitPicker holds 0 for metric and 1 for
     * imperial.
     */
    private NumberPicker feetPicker, inchPicker, unitPicker;

    /**
     * Snapshot of the unit system taken in showDialog and written back on cancel; empty means no
     * snapshot was taken.
     */
    private String unitSystem = "";
    /**
     * True once a persisted value exists or a dialog was confirmed; while it is false, the first
     * converter call returns default values.
     */
    private boolean restored;

    // Text views of the dialog
    private TextView primaryView, secondaryView, labelView, hintView, unitView;
    /**
     * Each range is {default, upper bound, lower bound}. The picker shows bound[2] up to bound[1]
     * - 1, so metric height runs 61 to 241 whole cm with a tenths picker and defaults to 170.
     */
    public static final int[] metricHeightRange = {170, 242, 61};
    /**
     * Imperial height in feet: the picker runs 2 to 7 and defaults to 5.
     */
    public static final int[] imperialHeightRange = {5, 8, 2};
    /**
     * Weight in kg runs 9 to 160 (default 60); the imperial range below, in pounds, runs 20 to 354
     * (default 132).
     */
    public static final int[] metricWeightRange = {60, 161, 9};
    public static final int[] imperialWeightRange = {132, 355, 20};
    /**
     * Ranges for the second picker, same layout: tenths 0 to 9, or inches 0 to 11 with a default
     * of 6.
     */
    public static final int[] metricStepRange = {0, 9, 0};
    public static final int[] imperialStepRange = {6, 11, 0};
    /**
     * Simple picker: defaults to 8, and the picker runs 3 to 10 because showDialog sets its max to
     * otherRange[1] - 1.
     */
    public static final int[] otherRange = {8, 11, 3};
    /**
     * minValue and maxValue are the bounds the clamp helpers read. showDialog sets the upper one
     * to range[1] and onValueChange to range[1] - 1.
     */
    private int currentInt, minValue, maxValue;
    private float currentFloat;

    public static final String TAG = SettingSeekBar.class.getSimpleName();

    /**
     * Lets a whole value up to maxValue plus 0.9 pass, so tenths on the top value survive: with
     * maxValue 160, 160.5 is kept and 161.2 becomes 160. Below minValue there is no leeway.
     */
    private float clampFloat(float newValue) {
        // You have to give a littler leeway for floats
        if (newValue > (float)(maxValue) + 0.9) {
            newValue = maxValue;
        }
        else if (newValue < (float)minValue) {
            newValue = minValue;
        }
        return newValue;
    }

    /**
     * Used for the simple picker's value on close.
     */
    private int clampInt(int newValue) {
        if (newValue > maxValue) {
            newValue = maxValue;
        }
        else if (newValue < minValue) {
            newValue = minValue;
        }
        return newValue;
    }

    /**
     * Turns the feet bounds into inches: with minValue 2 and maxValue 7 the range is 24 to 95, so
     * 100 becomes 95.
     */
    private float clampInches(float newValue) {
        // Clamps a height given in inches
        int max = maxValue * 12 + 11;
        int min = minValue * 12;
        if ((newValue > max) || (newValue < min)) {
            newValue = (newValue > max) ? max : min;
        }
        return newValue;
    }

    /**
     * Builds the summary text from the current picker values. shortMode is used for weight and the
     * full form for height; onValueChange passes the imperial flag as the second argument, which
     * picks the unit string and, for height, whether a format string combines both numbers.
     */
    private String formatSummary(boolean shortMode, boolean outputMetric) {
        String unitFormat = new String();
        String units = new String();

        Resources r = getContext().getResources();
        if (shortMode) {
            unitFormat = outputMetric ?
                    r.getString(R.string.unit_ft_ft) : r.getString(R.string.unit_ft_in);
            units = feetPicker.getValue() + r.getString(R.string.unit_space) + inchPicker.getValue() + " " + unitFormat;
        }
        else {
            if (outputMetric) {
                unitFormat = r.getString(R.string.unit_ft_i);
                units = String.format(unitFormat, feetPicker.getValue(), inchPicker.getValue());
            }
            else {
                unitFormat = r.getString(R.string.unit_i);
                units = feetPicker.getValue() + r.getString(R.string.unit_space) + inchPicker.getValue() + " " + unitFormat;
            }
        }
        return units;
    }

    /**
     * Splits a height in cm into {whole, second} picker values: {cm, tenths} for metric, {feet,
     * inches} for imperial. Out-of-range results are clamped to the picker ends.
     */
    private int[] toHeightPickerValues(float height, boolean isImperial) {

        int inchOut, ftOut, rndInch, rndFt, maxFt, minFt;
        int[] xRange, output = new int[2];

        if (isImperial) {
            maxFt = imperialHeightRange[1] - 1;
            minFt = imperialHeightRange[2];
            xRange = imperialStepRange;
        }
        else {
            maxFt = metricHeightRange[1] - 1;
            minFt = metricHeightRange[2];
            xRange = metricStepRange;
        }

        // Runs only once per instance and only when nothing was persisted; it clears firstPass, so
        // later calls convert the real value.
        if (!restored && firstPass) {
            // Must be first time the activity is run, so return default values
            ftOut = Float.valueOf(isImperial ? imperialHeightRange[0] : metricHeightRange[0]).intValue();
            inchOut = xRange[0];
            firstPass = false;
        }
        else {
            // Both parts are truncated: 175 cm is 68.9 in, which gives 5 ft and 8 in.
            if (isImperial) {
                // Override ref since Internally the height is stored in metric
                height = height / 2.54f;
                rndFt = Float.valueOf((height / 12f)).intValue();
                rndInch = Float.valueOf(height - rndFt * 12).intValue();
            }
            else {
                // No need to calculate the number of inches for metric params

                rndFt = Math.round(height * 10f) / 10;
                // Rounds to the nearest tenth first: 175.46 becomes 1755, so 175 whole and 5
                // tenths.
                rndInch = Float.valueOf(
                        Math.round(height * 10f)).intValue() - (rndFt * 10);
            }
            ftOut = rndFt;
            inchOut = rndInch;
        }

        // Above the top, the result pins to the highest whole value and highest second value
        // (241.9 cm or 7 ft 11 in); below the bottom, it pins to the lowest of both.
        if (ftOut > maxFt) {
            ftOut = maxFt;
            inchOut = xRange[1];
        }
        else if (ftOut < minFt) {
            ftOut = minFt;
            inchOut = xRange[2];
        }

        output[0] = ftOut;
        output[1] = inchOut;

        return output;
    }

    /**
     * Splits a weight in kg into {whole, tenths} picker values, converting to pounds first when
     * imperial. Out-of-range results are clamped to the picker ends.
     */
    private int[] toWeightPickerValues(float weight, boolean isImperial) {

        int ksOut, lbOut, rndKs, rndLb, maxLb, minLb;
        int[] xRange, output = new int[2];

        // Fractions above .96 are rounded up first. The split below rounds to the nearest tenth
        // before taking the whole part, so the tenths digit stays within 0–9: 69.97 gives 70
        // and 0.
        int orig = (int)(weight * 100f);
        if (orig % 100 > 96) {
            // round up to next whole number
            weight = (int)weight + 1;

        }

        if (isImperial) {
            maxLb = imperialWeightRange[1] - 1;
            minLb = imperialWeightRange[2];
        }
        else {
            maxLb = metricWeightRange[1] - 1;
            minLb = metricWeightRange[2];
        }

        // Defaults are 132.3 lb or 60.0 kg.
        if (!restored && firstPass) {
            // Must be first time the activity is run, so return default values
            lbOut = Float.valueOf(isImperial ? imperialWeightRange[0] : metricWeightRange[0]).intValue();
            ksOut = isImperial ? 3 : metricStepRange[0];
            firstPass = false;
        }
        else {
            // 70 kg becomes about 154.32 lb here.
            if (isImperial) {
                // Override ref since Internally the kilos is stored in metric
                weight = weight / 0.45359236f;
            }
            // 154.32 rounds to 1543 tenths, giving 154 and 3.
            rndLb = Math.round(weight * 10f) / 10;
            rndKs = Float.valueOf(
                    Math.round(weight * 10f)).intValue() - (rndLb * 10);
            lbOut = rndLb;
            ksOut = rndKs;
        }

        // Both unit systems use the 0 to 9 tenths range, so the top pins to .9 and the bottom to
        // .0.
        if (lbOut > maxLb) {
            lbOut = maxLb;
            ksOut = metricStepRange[1];
        }
        else if (lbOut < minLb) {
            lbOut = minLb;
            ksOut = metricStepRange[2];
        }
        output[0] = lbOut;
        output[1] = ksOut;
        return output;
    }

    /**
     * Set true by the constructor and cleared by the first converter call that returns defaults.
     */
    private boolean firstPass;

    /**
     * Also refreshes the static settings field as a side effect, which later code depends on.
     */
    public static boolean isImperial(Context context) {

        settings = AppSettings.getInstance(context);

        // Any value other than "imperial", in any letter case, counts as metric.
        return !(settings.getUnitSystem().compareToIgnoreCase("imperial") != 0);
    }

    /**
     * Uses the edit-text preference style as the default style attribute.
     */
    public SettingSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    public SettingSeekBar(Context context, AttributeSet attrs,
        int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Matches the attribute by name alone, in any namespace and any letter case, and reads it
        // as an int defaulting to 0.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name.equalsIgnoreCase("settingArray")) {
                settingType = attrs.getAttributeIntValue(i, 0);
            }
        }
        // Height and weight get the two-picker layout with a unit picker; every other type gets
        // the single-picker layout.
        switch(settingType) {
            // @formatter:off
            case settingTwo:
            case settingThree:
                // @formatter:on
            mode = 1;
            setDialogLayoutResource(R.layout.pref_number_dialog_nighttime);
            break;
            case settingFive:
                mode = baseMode; // Day names number picker
                setDialogLayoutResource(R.layout.pref_number_dialog);
                break;
            default:
                mode = baseMode;
                setDialogLayoutResource(R.layout.pref_number_dialog);
                break;
        }
        firstPass = true;
    }

    /**
     * Writes the new height into the record for today in local time, if such a record exists.
     */
    private void saveTodayHeight(float height) {
        // Update the height of today's record, if there is one
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        long dayStart = date.getTime();
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        long dayEnd = date.getTime();
        DataManager dataManager = new DataManager(getContext());
        // The milliseconds were never reset, but dividing by 1000 drops them, so the query spans
        // whole seconds from 00:00:00 to 23:59:59.
        ArrayList<DayRecord> records = dataManager.getRecordsBetween(dayStart / 1000L, dayEnd / 1000L, 1L);
        // Only the first returned record is changed; with no record for today nothing is saved.
        if (records.size() > 0) {
            DayRecord record = records.get(0);
            record.setHeight(height);
            dataManager.saveItem(record);
        }
    }

    /**
     * The value is set after the range because NumberPicker keeps its value inside the current
     * range.
     */
    private void configurePicker(NumberPicker picker, int maxV, int minV, int resV) {
        picker.setMaxValue(maxV);
        picker.setMinValue(minV);
        picker.setValue(resV);
        picker.setOnValueChangedListener(this);
    }

    /**
     * Stores the weight as an int in thousandths, truncated: 72.5 kg is saved as 72500 for the day
     * given by NetworkUtils.toDayTimestamp.
     */
    public static void saveWeightLog(Context context, float fWeightVal) {
        // Save a weight entry for the current day
        long today = NetworkUtils.toDayTimestamp(Calendar.getInstance().getTime());
        DataManager dataManager = new DataManager(context);

        dataManager.saveDayValueForTime((int) (fWeightVal * 1000f), today);
    }

    /**
     * Shows a picker value multiplied by ten, so 7 is shown as "70".
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String format(int value) {
        return String.format("%d", (value * 10));
    }

    /**
     * Keeps the cached value and the persisted preference in step; the int setter below does the
     * same.
     */
    public void setCurrentFloat(float val) {
        currentFloat = val;
        persistFloat(currentFloat);
    }

    public void setCurrentInt(int val) {
        currentInt = val;
        persistInt(currentInt);

    }

    /**
     * Runs before onDialogClosed, so the pickers lose focus before their values are read there.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        // Skipped in mode 2, which reads text views instead of pickers; inchPicker is only used in
        // mode 1.
        if (which == Dialog.BUTTON_POSITIVE && mode != settingTwo) {
            // Commit any value still being edited in the pickers
            feetPicker.clearFocus();
            if (mode == 1) {
                inchPicker.clearFocus();
            }
        }
    }

    /**
     * On confirm, turns the picker values into the stored value for the current mode; on cancel,
     * undoes the unit-system changes made while the dialog was open.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {

            int tmp;
            float WHtmp;
            String key;

            switch (mode) {
                case settingTwo:
                    // Mode 2 reads its numbers and unit from text views; DrawCircleView.toDecimal
                    // combines the two numbers.
                    String unitStr = (String) unitView.getText();

                    float FTval = DrawCircleView.toDecimal(Integer.valueOf((String) primaryView.getText()),
                            Integer.valueOf((String) secondaryView.getText()));
                    // If pounds, we want to convert into kilograms
                    if (unitStr.equals(getContext().getResources().getString(R.string.unit_lb))) {
                        settings.setUnitSystem("imperial");
                        // The change listener gets the value as entered; only the stored and
                        // logged value is converted to kilograms.
                        if (callChangeListener((FTval))) {
                            Float kgOut = FTval * 0.45359236f;
                            setCurrentFloat(kgOut);
                            saveWeightLog(getContext(), kgOut);
                        }
                    } else {
                        settings.setUnitSystem("metric");
                        if (callChangeListener((FTval))) {
                            setCurrentFloat(FTval);
                            saveWeightLog(getContext(), FTval);
                        }
                    }
                    break;
                case 1:
                    // Written before the key checks below, which read the unit system back through
                    // isImperial. Index 0 is metric because showDialog lists the metric unit
                    // first.
                    if (unitPicker != null) {
                        if (unitPicker.getValue() == 0) {
                            settings.setUnitSystem("metric");
                        }
                        else {
                            settings.setUnitSystem("imperial");
                        }
                    }
                    key = getKey();

                    // Use WHtmp as a temporary float to store
                    // desired weight or height
                    if ((key.compareToIgnoreCase("setting_profile_height") == 0)
                        && isImperial(getContext())) {

                        // 5 ft 10 in gives 70 inches, which is stored as 177.8 cm.
                        tmp = (int) clampInches(feetPicker.getValue() * 12
                                + inchPicker.getValue());
                        // store raw inches
                        if (callChangeListener((float) tmp)) {
                            // Read before setHeight overwrites it, so both comparisons use the
                            // previous height.
                            float oldHt = settings.getHeight();
                            WHtmp = tmp * 2.54f; // to cm
                            setCurrentFloat(WHtmp);
                            settings.setHeight(WHtmp);
                            // A change of 10 cm or more also calls
                            // WorkoutTracker.readStrideProfile; any change at all updates today's
                            // record and notifies listeners.
                            if (Math.abs(oldHt - WHtmp) >= 10.0f) {
                                WorkoutTracker.readStrideProfile(
                                    settings, true);
                            }
                            if (oldHt != WHtmp) {
                                // Update today's height
                                saveTodayHeight(WHtmp);
                                settings.notifyChanged();
                            }
                        }
                    }
                    else if (key.compareToIgnoreCase("setting_profile_weight") == 0 && isImperial(getContext())) {
                        // store raw lbs
                        float numericCombo = feetPicker.getValue() + inchPicker.getValue() / 10f;
                        // For example, 154 and 3 give 154.3 lb, which is clamped and then stored
                        // and logged as about 69.99 kg.
                        numericCombo = clampFloat(numericCombo);
                        if (callChangeListener((float) numericCombo)) {
                            Float kgOut = numericCombo * 0.45359236f;
                            setCurrentFloat(kgOut);
                            saveWeightLog(getContext(), kgOut);
                            settings.notifyChanged();
                        }
                    }
                    else {

                        // Metric height and weight, and any other mode-1 key: whole plus tenths,
                        // stored as entered.
                        WHtmp = feetPicker.getValue() + inchPicker.getValue() / 10f;
                        WHtmp = clampFloat(WHtmp);

                        if (callChangeListener((float) WHtmp)) {
                            float oldHt = settings.getHeight();
                            setCurrentFloat(WHtmp);
                            // Height updates today's record and may reload the stride profile;
                            // weight is logged. Other types are only persisted.
                            switch(settingType) {
                                case 2:
                                    if (oldHt != WHtmp) {
                                        // Update today's height
                                        saveTodayHeight(WHtmp);
                                        settings.notifyChanged();
                                    }
                                    if (Math.abs(oldHt - WHtmp) >= 10.0f) {
                                        WorkoutTracker.readStrideProfile(settings, true);
                                    }
                                    break;
                                case 3:
                                    saveWeightLog(getContext(),WHtmp);
                                    settings.notifyChanged();
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    // The simple picker stores its clamped integer.
                    tmp = feetPicker.getValue();
                    tmp = clampInt(tmp);
                    if (callChangeListener(tmp)) {
                        setCurrentInt(tmp);
                    }
                    break;
            }
            // Use persisted values from now on.
            restored = true;
        } else {
            // onValueChange writes the unit system while the unit picker turns, so a cancel puts
            // back the value noted in showDialog.
            if (!(unitSystem.equals(""))) {
                settings.setUnitSystem(unitSystem);
            }
        }
        // Reset on every close, so onSaveInstanceState stops saving picker state.
        shownSetting = 0;
    }

    /**
     * Reads the XML default as a float in the float modes and as an int otherwise.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        if (mode == 1 || mode == 2) {
            currentFloat = a.getFloat(index, 0.0f);
            return currentFloat;
        } else {
            currentInt = a.getInteger(index, 0);
            return currentInt;
        }
    }

    /**
     * Writes saved picker values back into the dialog.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        // The parent restore runs first; when DialogPreference's saved state shows the dialog was
        // open, it calls showDialog again, which finds the pickers that the values below are
        // written into.
        super.onRestoreInstanceState(myState.getSuperState());
        // Whole and tenths are split by truncation: 72.5 gives 72 and 5.
        Float trans = myState.floatState;
        int ft = trans.intValue();
        int in = Float.valueOf(
                trans.floatValue() * 10f).intValue() - (ft * 10);
        if (mode == 1 && getKey().compareToIgnoreCase("setting_profile_height") == 0
                && isImperial(getContext())) {
            // Imperial height is saved as total inches: 70 gives 5 ft 10 in.
            ft = trans.intValue() / 12;
            in = trans.intValue() % 12;
        }
        // Mode 0 uses the int saved from the single picker.
        if (mode == 1) {
            feetPicker.setValue(ft);
            inchPicker.setValue(in);
        }
        else if (mode == 2) {
            primaryView.setText(String.valueOf(ft));
            secondaryView.setText(String.valueOf(in));
        } else {
            feetPicker.setValue(myState.intState);
        }
    }

    /**
     * Adds the picker values to the parent state, but only while this preference's dialog is open.
     */
    @Override
    protected Parcelable onSaveInstanceState() {

        final Parcelable superState = super.onSaveInstanceState();

        // Because shownSetting is static, only an instance whose settingType matches the open
        // dialog saves its values.
        boolean isToSave = (shownSetting == settingType);
                // If you haven't selected a setting that has a number picker then ignore this
        if (!isToSave) {
            return superState;
        }

        SavedState myState = new SavedState(superState);
        String key = getKey();
        if (mode == 1) {
            if ((key.compareToIgnoreCase("setting_profile_height") == 0)
                && isImperial(getContext())) {
                // Imperial height is saved as total inches (5 ft 10 in gives 70); other mode-1
                // values are saved as whole plus tenths.
                myState.floatState = feetPicker.getValue() * 12
                        + inchPicker.getValue();
            } else {
                myState.floatState = feetPicker.getValue()
                        + inchPicker.getValue() / 10f;
            }
            // stateMode tells the Parcel code whether a float or an int follows.
            myState.stateMode = 1;
        } else if (mode == 2) {
            myState.floatState = DrawCircleView.toDecimal(Integer.valueOf((String) primaryView.getText()),
                Integer.valueOf((String) secondaryView.getText()));
            myState.stateMode = 2;
        } else {
            // stateMode stays 0 here, so the int field is written.
            myState.intState = feetPicker.getValue();
        }
        return myState;
    }

    /**
     * Loads the persisted value, or takes the default and persists it, as a float in the float
     * modes and as an int otherwise.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersisted,
                                     Object defaultValue) {
        super.onSetInitialValue(restorePersisted, defaultValue);
        if (mode == 1 || mode == 2) {
            if (restorePersisted) {
                currentFloat = getPersistedFloat(0.0f);
            } else {
                currentFloat = ((Number) defaultValue).floatValue();
                persistFloat(currentFloat);
            }
        } else {
            if (restorePersisted) {
                currentInt = getPersistedInt(0);
            } else {
                currentInt = (Integer) defaultValue;
                persistInt(currentInt);
            }
        }
        // With nothing persisted, the first converter call returns range defaults instead of
        // converting the loaded value.
        restored = restorePersisted;
    }

    /**
     * Parcel layout: the parent state, then stateMode, then one float (modes 1 and 2) or one int
     * (any other mode).
     */
    private static class SavedState extends Preference.BaseSavedState {
        float floatState;
        int intState;
        int stateMode = 0;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Must read in the same order that writeToParcel writes.
         */
        public SavedState(Parcel source) {
            super(source);
            stateMode = source.readInt();
            if (stateMode == 1 || stateMode == 2) {
                floatState = source.readFloat();
            } else {
                intState = source.readInt();
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            super.writeToParcel(dest, flags);
            dest.writeInt(stateMode);
            if (stateMode == 1 || stateMode == 2) {
                dest.writeFloat(floatState);
            } else {
                dest.writeInt(intState);
            }
        }

        /**
         * Needed by Parcelable to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    // Updates the pickers when the unit changes and refreshes the value summary.
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Called by the pickers while the dialog is open, and directly at the end of showDialog.
        Dialog d = getDialog();
        TextView newUnits = (TextView)d.findViewById(R.id.feet_number_picker_text);
        // Does nothing when the layout has no summary view.
        if (newUnits != null) {
            // Only the unit picker has a range of 0 to 1, so this is how a unit switch is told
            // apart from a value change.
            if (picker.getMaxValue() == 1) {
                // Only do the following stuff if the value of the picker was switching
                // between metric and imperial systems
                int[] xRange = new int[3];
                int[] output = new int[2];

                // Shows the metric separator and hides the hint; the switch to imperial height
                // turns them back on.
                if (labelView != null && hintView != null) {
                    Resources r = getContext().getResources();
                    String slash = r.getString(R.string.unit_space);
                    labelView.setText(slash);
                    hintView.setVisibility(View.INVISIBLE);
                    hintView.setText(
                    "");
                }
                switch(settingType) {
                    // @formatter:off
                    case settingTwo:
                        // @formatter:on
                    float fVal = feetPicker.getValue() + inchPicker.getValue() / 10f;

                    // Switching to imperial: the metric pickers hold cm, so 175.0 becomes 5 ft 8
                    // in.
                    if (newVal == 1) {
                        if (labelView != null && hintView != null) {
                            Resources r = getContext().getResources();
                            String feet = r.getString(R.string.unit_in);
                            labelView.setText(feet);
                            String hint = r.getString(R.string.hint_double_tap);
                            hintView.setText(hint);
                            hintView.setVisibility(View.VISIBLE);
                        }
                        output = toHeightPickerValues(fVal, true);
                        // The upper bound is range[1] - 1 here, matching the picker's top value so
                        // the clamps on close agree with it.
                        maxValue = imperialHeightRange[1] - 1;
                        minValue = imperialHeightRange[2];
                        xRange = imperialStepRange;
                        // Saved right away; a cancel restores it from unitSystem.
                        settings.setUnitSystem("imperial");
                    }
                    else {
                        // Switching to metric: 5 ft 8 in is 68 inches, which is 172.72 cm and
                        // gives 172 and 7 tenths.
                        fVal = feetPicker.getValue() * 12
                            + inchPicker.getValue();
                        fVal = fVal * 2.54f;
                        output = toHeightPickerValues(fVal, false);
                        maxValue = metricHeightRange[1] - 1;
                        minValue = metricHeightRange[2];
                        xRange = metricStepRange;
                        settings.setUnitSystem("metric");
                    }
                    break;
                    case settingThree:
                    // Weight case
                    fVal = feetPicker.getValue() + inchPicker.getValue() / 10f;
                    if (newVal == 1) {
                        // switching from kgs to lbs
                        output = toWeightPickerValues(fVal, true);
                        maxValue = imperialWeightRange[1] - 1;
                        minValue = imperialWeightRange[2];
                        settings.setUnitSystem("imperial");
                    }
                    else {
                        // switching from lbs to kgs
                        fVal = fVal * 0.45359236f;
                        // 154.3 lb is about 69.99 kg; the pre-rounding in toWeightPickerValues
                        // turns this into 70 and 0.
                        output = toWeightPickerValues(fVal, false);
                        maxValue = metricWeightRange[1] - 1;
                        minValue = metricWeightRange[2];
                        settings.setUnitSystem("metric");
                    }
                    // Weight uses tenths in both unit systems.
                    xRange = metricStepRange;
                    break;
                }
                // Apply the new ranges and values to both pickers
                configurePicker(feetPicker, maxValue, minValue, output[0]);
                configurePicker(inchPicker, xRange[1], xRange[2], output[1]);
            }
            // Runs for every change, so the summary matches the pickers after any conversion
            // above.
            String valText = null;
            switch(settingType) {
                // @formatter:off
            case settingTwo:
                // @formatter:on
                boolean isImperial = isImperial(getContext());
                    // @formatter:off
                    valText = (isImperial) ? formatSummary(false, true)
                            : formatSummary(false, false);
                    // @formatter:on
                break;
            case settingThree:
                isImperial = isImperial(getContext());
                    // @formatter:off
                    valText = (isImperial) ? formatSummary(true, true)
                            : formatSummary(true, false);
                    // @formatter:on
                break;
            // DayNames.getDayName gives a string resource id for the picker value.
            case settingFive:
                valText = getContext().getString(DayNames.getDayName(feetPicker.getValue()));
                break;
            // Other types leave the summary text untouched.
            default:
                return;
            }
            newUnits.setText(valText);
        }
    }

    /**
     * Builds the pickers for the current setting type and value, then marks this dialog as the
     * open one.
     */
    @Override
    protected void showDialog(Bundle state) {
        // The parent call creates and shows the dialog; every getDialog lookup below needs it.
        super.showDialog(state);

        // Repeats the constructor's mode and layout choice.
        switch (settingType) {
        case settingTwo:
        case settingThree:
            mode = 1;
            setDialogLayoutResource(R.layout.pref_number_dialog_nighttime);
            break;
        default:
            setDialogLayoutResource(R.layout.pref_number_dialog);
            break;
        }

        int[] xRange = null;
        int xVal;

        // Remember the current unit system so it can be restored if the dialog is cancelled
        settings = AppSettings.getInstance(getContext());
        unitSystem = settings.getUnitSystem();

        int[] formatSummaryImperial = new int[2];
        int[] formatSummaryMetric = new int[2];

        labelView = (TextView) getDialog().findViewById(
                R.id.slash);
        hintView = (TextView) getDialog().findViewById(
                R.id.hint);

        switch (settingType) {
        case settingTwo:
            // The stored height is in cm; toHeightPickerValues converts it for the current unit
            // system.
            currentFloat = settings.getHeight();

            boolean imperialSystem = isImperial(getContext());
            if (imperialSystem) {
                if (labelView != null) {
                    String feet = getContext().getResources().getString(R.string.unit_in);
                    labelView.setText(feet);
                }
                if (hintView != null) {
                    // Only show hint message if in Height mode.
                    String hint = getContext().getResources().getString(R.string.hint_double_tap);
                    hintView.setVisibility(View.VISIBLE);
                    hintView.setText(hint);
                }
                formatSummaryImperial = toHeightPickerValues(currentFloat, true);
                currentInt = formatSummaryImperial[0];
                // maxValue is range[1] here; the feet picker gets maxValue - 1 below.
                maxValue = imperialHeightRange[1];
                minValue = imperialHeightRange[2];
                xRange = imperialStepRange;
            }
            else {
                if (labelView != null) {
                    String centimeter = getContext().getResources().getString(R.string.unit_space);
                    labelView.setText(centimeter);
                    hintView.setVisibility(View.INVISIBLE);
                    hintView.setText("");
                    // Enlarge the separator unless it is a plain period
                    if (centimeter.compareToIgnoreCase(".") != 0) {
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP,32);
                    }
                }
                formatSummaryMetric = toHeightPickerValues(currentFloat, false);
                currentInt = formatSummaryMetric[0];
                maxValue = metricHeightRange[1];
                minValue = metricHeightRange[2];
                xRange = metricStepRange;
            }
            break;
        case settingThree:
            // The stored weight is in kg.
            currentFloat = settings.getWeight();

            if (labelView != null) {
                String centimeter = getContext().getResources().getString(R.string.unit_space);
                labelView.setText(centimeter);
                hintView.setVisibility(View.INVISIBLE);
                hintView.setText("");
                // Enlarge the separator unless it is a plain period
                if (centimeter.compareToIgnoreCase(".") != 0) {
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP,32);
                }
            }

            if (isImperial(getContext())) {
                formatSummaryImperial = toWeightPickerValues(currentFloat, true);
                currentInt = formatSummaryImperial[0];
                maxValue = imperialWeightRange[1];
                minValue = imperialWeightRange[2];
            }
            else {
                formatSummaryMetric = toWeightPickerValues(currentFloat, false);
                currentInt = formatSummaryMetric[0];
                maxValue = metricWeightRange[1];
                minValue = metricWeightRange[2];
            }
            xRange = metricStepRange;
            break;
        case settingFive:
        default:
            // Without a persisted value, the picker starts at the default of 8; otherwise it uses
            // the value loaded in onSetInitialValue.
            if (!restored) {
                currentInt = otherRange[0];
            }
            maxValue = otherRange[1];
            minValue = otherRange[2];
            xRange = metricStepRange;
            break;
        }


        // Keeps the start value inside the bounds before it is given to the picker.
        if (currentInt < minValue) {
            currentInt = minValue;
        }
        if (currentInt > maxValue) {
            currentInt = maxValue;
        }

        Dialog d = getDialog();

        feetPicker = (NumberPicker) d
                .findViewById(R.id.feet_number_picker);
        // One below maxValue, so metric height runs 61 to 241, for example.
        feetPicker.setMaxValue(maxValue - 1);
        feetPicker.setMinValue(minValue);
        feetPicker.setValue(currentInt);
        feetPicker.setOnValueChangedListener(this);
        // Stops the picker's inner text field from taking focus.
        feetPicker.setDescendantFocusability(
            NumberPicker.FOCUS_BLOCK_DESCENDANTS);


        inchPicker = (NumberPicker) d
                .findViewById(R.id.inch_number_picker);
        // In mode 1 the value and listener are set further down; other modes leave the value as
        // the picker had it.
        inchPicker.setMaxValue(xRange[1]);
        inchPicker.setMinValue(xRange[2]);
        inchPicker.setDescendantFocusability(
            NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        String metricBaseUnit = getContext().getString(R.string.unit_cm);
        String imperialBaseUnit = getContext().getString(R.string.unit_ft);
        if (settingType == settingThree) {
            metricBaseUnit = getContext().getString(R.string.unit_kg);
            imperialBaseUnit = getContext().getString(R.string.unit_lb);
        }
        // Order matters: index 0 is metric and 1 is imperial in both onValueChange and
        // onDialogClosed.
        String[] unitNames = {metricBaseUnit, imperialBaseUnit};
        unitPicker = (NumberPicker) d
                .findViewById(R.id.unit_number_picker);
        unitPicker.setDisplayedValues(unitNames);
        unitPicker.setMaxValue(unitNames.length - 1);
        unitPicker.setMinValue(0);

        // Setting values in code with setValue does not call this listener, so the setValue calls
        // below do not trigger a unit conversion.
        unitPicker.setOnValueChangedListener(this);
        unitPicker.setDescendantFocusability(
            NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Selects the unit picker entry and the second-picker value that match the current unit
        // system.
        if (mode == 1) {
            int unitValue = 1;
            if (settingType == settingTwo && isImperial(getContext())) {
                xVal = formatSummaryImperial[1];
            } else if (isImperial(getContext())) {
                unitPicker.setValue(1);
                xVal = formatSummaryImperial[1];
            } else {
                xVal = formatSummaryMetric[1];
                unitValue = 0;
            }
            inchPicker.setValue(xVal);
            inchPicker.setOnValueChangedListener(this);

            unitPicker.setValue(unitValue);
        }
        // Refresh the value summary shown in the dialog
        onValueChange(inchPicker, 0, 0);

        // Set after the summary refresh above; that call passes inchPicker, whose max is never 1,
        // so no unit conversion runs. From here on onSaveInstanceState saves this dialog's picker
        // values until onDialogClosed resets the field.
        shownSetting = settingType;
    }
}
