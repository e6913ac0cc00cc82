/*
 * A ListPreference that keeps its own entries, values, summary format and current value, and
 * builds a single-choice dialog whose checked row comes from AppSettings instead of the stored
 * value. The first entry value decides which setting the list edits: gender, units, display mode,
 * snap mode, pin, repeat count or orientation. A tap writes to AppSettings at once, updates the
 * summary, acts as a positive click and closes the dialog; onDialogClosed then stores
 * entryValues[selectedIndex] through setValue. The pin list uses an icon adapter and maps rows to
 * stored pins in both directions. SavedState carries the value only for non-persistent
 * preferences.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branotix.fenvazo.R;
import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.iLifeApp;
import app.fitness.AppSettings;
import ble.BleUuids;

public class SettingsListPreference extends ListPreference {
    private CharSequence[] entries;
    private int selectedIndex;
    private CharSequence[] entryValues;
    private String summaryFormat;
    private String value;
    private boolean initialized;
    private IconAdapter adapter;

    /**
     * Copies the inflated entries, values and summary into fields, and the overrides below use
     * these copies; the summary text also becomes the format used by getSummary.
     */
    public SettingsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = super.getEntries();
        entryValues = super.getEntryValues();
        summaryFormat = (String) super.getSummary();
    }

    /**
     * Looks up the stored value string; when nothing matches it gives -1.
     */
    private int getSelectedIndex() {
        return findIndexOfValue(value);
    }

    /**
     * True when the device info uuid equals either of the two BleUuids constants; missing device
     * info or uuid gives false.
     */
    private boolean isSpecialProfile() {
        AppSettings.DeviceInfo deviceInfo = ((iLifeApp) getContext()
                .getApplicationContext()).getAppComponent().getDeviceInfo();

        if (deviceInfo != null && deviceInfo.uuid != null) {
            return BleUuids.VENDOR_CHARACTERISTIC_0X70
                    .equals(deviceInfo.uuid) || BleUuids.VENDOR_CHARACTERISTIC_0X72
                    .equals(deviceInfo.uuid);

        }
        return false;

    }

    /**
     * Must run before setGender, because it compares against the stored gender to decide whether
     * readStrideProfile is needed.
     */
    private void setGenderIfChanged(String gender) {
        AppSettings appSettings = AppSettings.getInstance(getContext());
        if (!appSettings.getGender().equals(gender)) {
            WorkoutTracker.readStrideProfile(appSettings, true);
        }
    }

    /**
     * Scans from the end, so with duplicate values the last index wins; a null value or null
     * values array gives -1.
     */
    public int findIndexOfValue(String value) {
        if (value != null && entryValues != null) {
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    //Returns a list of this ListPreference's human-readable entries which are displayed in the dialog.
    //Returns:
    //    The list of this ListPreference's entries or null if not set
    //See Also:
    //    setEntries(CharSequence[])
    //    getEntryValues()
    public CharSequence[] getEntries() {
        return entries;
    }

    /**
     * Gives null when the value matches no entry or entries are unset, and getSummary then falls
     * back.
     */
    public CharSequence getEntry() {
        int index = getSelectedIndex();
        return index >= 0 && entries != null ? entries[index] : null;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    /**
     * With a format "Units: %s" and entry "Metric" the result is "Units: Metric". After
     * setSummary("Obverse") the format has no placeholder, so the result is just "Obverse".
     */
    public CharSequence getSummary() {
        CharSequence entry = getEntry();

        if (summaryFormat != null && entry != null)
            return String.format(summaryFormat, new Object[] { entry });
        else
            return super.getSummary();
    }

    public String getValue() {
        return value;
    }

    /**
     * Commits only on a positive result with an index of 0 or more, and callChangeListener can
     * veto. For the pin list, selectedIndex has already been remapped by the tap handler, so the
     * value stored is the entry value at that remapped index.
     */
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult && selectedIndex >= 0 && entryValues != null) {
            String value = entryValues[selectedIndex].toString();

            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    /**
     * The XML default is read as a string, matching the string values this preference stores.
     */
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return typedArray.getString(index);
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        if (entries == null || entryValues == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        final AppSettings appSettings = AppSettings.getInstance(getContext());

        // The first entry value identifies the setting. For gender, a stored value other than male
        // or female leaves selectedIndex as it was.
        if (entryValues[0].equals("male")) {
            String gender = appSettings.getGender();
            if (gender.equals("male")) {
                selectedIndex = 0;
            } else if (gender.equals("female")) {
                selectedIndex = 1;
            }
        } else if (entryValues[0].equals("metric")) {
            String units = appSettings.getUnits();
            if (units.equals("metric")) {
                selectedIndex = 0;
            } else {
                selectedIndex = 1;
            }
        } else if (entryValues[0].equals("OBVERSE")) {
            String dispMode = appSettings.getDisplayMode();
            if (dispMode.equals("OBVERSE")) {
                selectedIndex = 0;
            } else {
                selectedIndex = 1;
            }
        } else if (entryValues[0].equals("SINGLE")) {
            String snapMode = appSettings.getSnapMode();
            if (snapMode.equals("SINGLE")) {
                selectedIndex = 0;
            } else {
                selectedIndex = 1;
            }
        } else if (entryValues[0].equals("0")) {
            // Stored pin 0 maps to row 3 and pin n to row n-1, e.g. "2" gives row 1; a non-numeric
            // stored pin makes Integer.valueOf throw NumberFormatException.
            int pin = Integer.valueOf(appSettings.getPin());
            if (pin == 0) {
                selectedIndex = 3;
            } else {
                selectedIndex = pin - 1;
            }
        } else if (entryValues[0].equals("TWICE")) {
            int repeatCount = appSettings.getRepeatCount();
            // Repeat count 2 maps to row 0, 3 to row 1 and 4 to row 2.
            selectedIndex = repeatCount - 2;
        } else if (entryValues[0].equals("VERTICAL")) {
            String dispMode = appSettings.getOrientation();
            if (dispMode.equals("VERTICAL")) {
                selectedIndex = 0;
            } else {
                selectedIndex = 1;
            }
        }

        // With -1, onDialogClosed skips its own commit, and the single-choice list below is not
        // installed for this case.
        if (isSpecialProfile() && entryValues[0].equals("OBVERSE")) {
            // The superclass stores the tapped value when the dialog closes.
            selectedIndex = -1;
        } else {
            if (entryValues[0].equals("0")) {
                // Overwrites every label in the resource array with the prefix string followed by
                // 1 to 4; the four icons are in the same row order.
                String label = getContext().getResources()
                        .getString(2131559341);
                String[] pins = getContext().getResources().getStringArray(
                        2130837578);

                for (int i = 0; i < pins.length; i++) {
                    pins[i] = label + String.valueOf(i + 1);
                }

                int[] icons = {
                        2131165937,
                        2131165938,
                        2131165939,
                        2131165936
                };

                this.adapter = new IconAdapter(getContext(), pins, icons);
                // Gives the builder the icon adapter; setSingleChoiceItems below then sets the
                // checked row and the tap handler.
                builder.setAdapter(adapter, null);
            }

            builder.setSingleChoiceItems(entries, selectedIndex,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {

                            // which is the row tapped; the branches below read selectedIndex, not
                            // which.
                            selectedIndex = which;

                            // Remap the selected pin index
                            if (entryValues[0].equals("0")) {
                                // Maps the row back to a stored pin, the reverse of the earlier
                                // mapping: row 3 becomes 0 and row n becomes n+1. The setting
                                // branches below all test other first values, so they change
                                // nothing for the pin list.
                                setSummary(entries[which]);

                                if (selectedIndex == 3) {
                                    selectedIndex = 0;
                                } else {
                                    selectedIndex++;
                                }
                                appSettings.setPin(String.valueOf(selectedIndex));
                            }

                            // Row 0 stores the first option of whichever setting this list edits;
                            // gender and units leave the summary unchanged.
                            if (selectedIndex == 0) {
                                if (entryValues[0].equals("male")) {
                                    setGenderIfChanged("male");
                                    appSettings.setGender("male");
                                } else if (entryValues[0].equals("metric")) {
                                    appSettings.setUnits("metric");
                                } else if (entryValues[0].equals("OBVERSE")) {
                                    appSettings.setDisplayMode("OBVERSE");
                                    setSummary(getContext().getResources()
                                            .getString(2131559368));
                                } else if (entryValues[0].equals("SINGLE")) {
                                    appSettings.setSnapMode("SINGLE");
                                    setSummary(getContext().getResources()
                                            .getString(2131559339));
                                } else if (entryValues[0].equals("TWICE")) {
                                    appSettings.setRepeatMode("TWICE");
                                    setSummary(entries[which]);
                                } else if (entryValues[0]
                                        .equals("VERTICAL")) {
                                    appSettings.setOrientation("VERTICAL");
                                    setSummary(getContext().getString(
                                            2131559310));
                                }
                            } else if (selectedIndex == 1) {
                                if (entryValues[0].equals("male")) {
                                    setGenderIfChanged("female");
                                    appSettings.setGender("female");
                                } else if (entryValues[0].equals("metric")) {
                                    appSettings.setUnits("imperial");
                                } else if (entryValues[0].equals("OBVERSE")) {
                                    appSettings.setDisplayMode("REVERSE");
                                    setSummary(getContext().getResources()
                                            .getString(2131559369));
                                } else if (entryValues[0].equals("SINGLE")) {
                                    appSettings.setSnapMode("DOUBLE");
                                    setSummary(getContext().getResources()
                                            .getString(2131559290));
                                } else if (entryValues[0].equals("TWICE")) {
                                    appSettings.setRepeatMode("THRICE");
                                    setSummary(entries[which]);
                                } else if (entryValues[0]
                                        .equals("VERTICAL")) {
                                    appSettings
                                            .setOrientation("HORIZONTAL");
                                    setSummary(getContext().getString(
                                            2131559308));
                                }
                            }
                            else if (selectedIndex == 2) {
                                if (entryValues[0].equals("TWICE")) {
                                    appSettings.setRepeatMode("FOUR");
                                    setSummary(entries[which]);
                                    SettingsFragment.showPowerHint(
                                            getContext().getString(2131559311),
                                            getContext());
                                }
                            }

                            // Recording a positive click makes the dismissal run
                            // onDialogClosed(true), which commits the tapped value.
                            SettingsListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            dialog.dismiss();
                            // Only the pin list skips refreshing the main activity.
                            if (!entryValues[0].equals("0")) {
                                SettingsFragment.refreshMainActivity(
                                        true, getContext());
                            }
                        }
                    });

            // Removes the OK button because a tap already commits, leaving only Cancel.
            builder.setPositiveButton(null, null);
            builder.setNegativeButton(android.R.string.cancel, null);
        }
    }

    /**
     * Only this class's own SavedState holds a value; anything else, including null, goes straight
     * to the superclass.
     */
    protected void onRestoreInstanceState(Parcelable state) {
        if ((state == null) || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.selectedValue);
    }

    /**
     * A persistent preference gets its value back from storage, so only the superclass state is
     * returned.
     */
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.selectedValue = getValue();
        return myState;
    }

    /**
     * When restoring, the current field value is the fallback if nothing was persisted.
     */
    protected void onSetInitialValue(boolean restoreValue,
            Object defaultValue) {
        setValue(restoreValue ? getPersistedString(value)
                : (String) defaultValue);
    }

    public void setEntries(int entriesResId) {
        setEntries(getContext().getResources().getTextArray(entriesResId));
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public void setEntryValues(int entryValuesResId) {
        setEntryValues(getContext().getResources().getTextArray(
                entryValuesResId));
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
    }

    /**
     * Each non-null summary also becomes the new format for getSummary, and null clears it.
     */
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        if (summary == null && summaryFormat != null) {
            summaryFormat = null;
        } else if (summary != null && !summary.equals(summaryFormat)) {
            summaryFormat = summary.toString();
        }
    }

    /**
     * The first call always persists, even when the value is unchanged (e.g. null to null);
     * notifyChanged fires only on a real change.
     */
    public void setValue(String value) {
        boolean changed = !TextUtils.equals(this.value, value);

        if (changed || !initialized) {
            this.value = value;
            initialized = true;
            persistString(value);
            if (changed) {
                notifyChanged();
            }
        }
    }

    /**
     * The index must lie within entryValues; nothing happens while entryValues is unset.
     */
    public void setValueIndex(int index) {
        if (entryValues != null) {
            setValue(entryValues[index].toString());
        }
    }

    private static class SavedState extends BaseSavedState {
        String selectedValue;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Writes selectedValue after the superclass data.
         */
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(selectedValue);
        }
    }

    /**
     * Builds the pin rows, each with a label, an icon and a check mark; checkedStates has room for
     * four rows.
     */
    private class IconAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private String[] labels;
        private int[] icons;
        private Context context;
        private boolean[] checkedStates = {false, false, false, false};

        public IconAdapter(Context context, String[] labels, int[] icons) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.labels = labels;
            this.icons = icons;

            // Uses the same mapping as the dialog setup: stored 0 marks row 3 and stored n marks
            // row n-1.
            int pin = Integer.valueOf(AppSettings.getInstance(SettingsListPreference.this
                    .getContext()).getPin());
            if (pin == 0) {
                pin = 3;
            } else {
                pin--;
            }

            setCheckedPosition(Integer.valueOf(pin));

        }

        public int getCount() {
            return labels.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Leaves at most one row checked; a position outside the labels clears every row.
         */
        private void setCheckedPosition(int position) {
            for (int i = 0; i < labels.length; i++) {
                if (i == position) {
                    checkedStates[i] = true;
                } else {
                    checkedStates[i] = false;
                }
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given and inflates a row only when it is null.
            View view = convertView;

            if (view == null) {
                view = inflater
                        .inflate(2131427720, null);
            }

            ((TextView) view.findViewById(2131232461))
                    .setText(labels[position]);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(
                    icons[position]);

            ((CheckedTextView) view.findViewById(2131231120)).setChecked(checkedStates[position]);

            return view;
        }
    }
}
