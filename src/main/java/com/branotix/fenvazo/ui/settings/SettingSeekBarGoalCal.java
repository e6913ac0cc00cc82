/*
 * Edits a calorie goal on a single wheel whose positions stand for hundreds. showDialog reads the
 * goal from AppSettings, scales it down to a position between 1 and 100 and fills the wheel with
 * position × 100 texts. onDialogClosed multiplies the pick by 100, writes that value times 1000 to
 * AppSettings and, unless a change listener refuses, persists it. dialogState equals settingIndex
 * while the dialog is open, and onSaveInstanceState saves the wheel position only in that case.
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
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.branotix.fenvazo.R;
import app.fitness.AppSettings;

/**
 * Class that represents a slider dialog in the application settings activity.
 */
public class SettingSeekBarGoalCal
        extends DialogPreference
		implements android.widget.NumberPicker.OnValueChangeListener,
                   android.widget.NumberPicker.Formatter {

    private final String TAG =

		SettingSeekBarGoalCal.class.getSimpleName();

	/**
	 * Holds {initial position, maximum, minimum}, with each position standing for 100 of the goal,
	 * so 25 means 2500.
	 */
	public static final int[] goalRange = { 25, 100, 1 };

	private final int baseValue = 0;

	public int offsetValue = 0;
	private int value;

	private int maxValue;
	private int minValue;

    private android.widget.NumberPicker picker;

	@SuppressWarnings("unused")
    private boolean initialized;
	/**
	 * Holds settingIndex while this dialog is shown and 0 after it closes.
	 */
	private int dialogState = 0;
	int settingIndex;

	public SettingSeekBarGoalCal(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextPreferenceStyle);
	}

	/**
	 * Reads settingArray by scanning the raw attributes by name; if the attribute is absent,
	 * settingIndex stays 0.
	 */
	public SettingSeekBarGoalCal(Context context, AttributeSet attrs,
			int defStyle) {
		
		super(context, attrs, defStyle);

        // Read parameters from XML
        int count = attrs.getAttributeCount();
        for (int n = 0; n < count; n++) {
            String name = attrs.getAttributeName(n);
            if (name.equalsIgnoreCase("settingArray")) {
                settingIndex = attrs.getAttributeIntValue(n, 0);
            }
        }
		
		setDialogLayoutResource(R.layout.setting_seekbar_layout); // Set up the layout

		offsetValue += 12;
	}
	
	private int clampInt(int value) {
		int result = value;
		if (result > maxValue) {
			result = maxValue;
		} else if (result < minValue) {
			result = minValue;
		}
		return result;
	}
	
	/**
	 * The label is the wheel position times 100 followed by the calorie unit, e.g. position 25
	 * gives "2500 " plus the unit.
	 */
	private void updateLabel() {
		Resources r = getContext().getResources();
		String d = null;
		
		TextView t = (TextView)getDialog().findViewById(R.id.setting_seekbar_label);
		if (t == null) {
			return;
		}
		
		String suffix = r.getString(R.string.description_calories_unit);
		d = new String();
		d = (picker.getValue() * 100) + " " + suffix;
		t.setText(d);
		
		return;
	}
	
	public void setValue(int newValue) {
		value = newValue;
		persistInt(value);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String format(int value) {
		String s = new String();
		String.format("%d", (10 * value));
		return s;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which); // You will get which = -1 if the
										// positive button is clicked.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Clearing focus makes the wheel take in any number typed into its text field before
			// onDialogClosed reads it.
			picker.clearFocus();
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Reset before the result check, so a cancelled dialog also stops onSaveInstanceState from
		// saving.
		dialogState = 0;
		
		if (!positiveResult) {
			return;
		}
		
		// For example, position 25 gives 2500, which AppSettings receives as 2,500,000 and this
		// preference persists as 2500; AppSettings is written before callChangeListener, so a veto
		// only skips the local persist.
		int value = (clampInt(picker.getValue()) * 100);

		AppSettings.getInstance(getContext()).setCalorieGoal(value * 1000);

		if (callChangeListener(value)) {
			setValue(value);
		}
		
		initialized = true;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		value = a.getInteger(index, 0);
		return value;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		
		// picker is assigned only in showDialog, so before any dialog has been shown there is no
		// wheel to restore.
		if (picker != null) {
			picker.setValue(myState.value);
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// Saves only while this dialog is open, which is when dialogState equals settingIndex.
		boolean saveState = (dialogState == settingIndex);
		if (!saveState) {
			// No need to save instance state.
			return superState;
		}
		
		final SavedState myState = new SavedState(superState);
		myState.value = picker.getValue();
		
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			value = getPersistedInt(0);
		} else {
			value = (Integer)defaultValue;
			persistInt(value);
		}
		initialized = restoreValue;
	}

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        TextView t = (TextView)getDialog().findViewById(R.id.setting_seekbar_label);
        if (t == null) {
            return;
        }
        updateLabel();
    }

    @Override
	protected void showDialog(Bundle state) {
		
		setDialogLayoutResource(R.layout.setting_seekbar_layout); // Inflate the correspondingLayout resource.
		super.showDialog(state);

		int[] range;
		
		range = goalRange;
		
		// Without a stored or confirmed value the wheel opens at 25; otherwise the AppSettings
		// goal is divided by 1000 and then by 100 with integer division, e.g. 2,550,000 gives 25.
		if (!initialized) {
			value = range[0];
		} else {
			value = AppSettings.getInstance(getContext()).getCalorieGoal() / 1000;
			int base = value / 100;
			value = base;
		}
		
		maxValue = range[1];
		minValue = range[2];

		if (value < minValue) {
			value = minValue;
		}
		if (value > maxValue) {
			value = maxValue;
		}

		// Retrieve references to widgets
		Dialog d = getDialog();
		picker = (android.widget.NumberPicker) d.findViewById(R.id.setting_seekbar_value);
		
		picker.setMaxValue(maxValue);
		picker.setMinValue(minValue);
		picker.setValue(value);
		picker.setOnValueChangedListener(this);

        // Prevent double taps on the wheel
        picker.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Show the picker values in hundreds
        String[] displayedValues = new String[maxValue - minValue + 1];
        // Slot i - 1 equals i - minValue because minValue is 1, so the texts run from "100" to
        // "10000".
        for (int i = minValue; i <= maxValue; i += 1) {
            displayedValues[i - 1] = String.valueOf(i * 100);
        }
        picker.setDisplayedValues(displayedValues);

        updateLabel();

        // Save the type of dialog to avoid inconsistencies when
        // restoring the instance state.
        dialogState = settingIndex;
	}

	/**
	 * Parcels the super state followed by the wheel position; the Parcel constructor reads them
	 * back in that order.
	 */
	private static class SavedState extends BaseSavedState {

		int value;

		public SavedState(Parcel source) {
			super(source);
			value = source.readInt();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}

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
}
