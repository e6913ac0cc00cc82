/*
 * Presents a numeric setting as one or two NumberPicker wheels in a preference dialog and persists
 * the chosen value as an int or a float. showDialog picks the layout, bounds and display mode from
 * dialogType, converting stored metric height and weight into feet and inches or pounds when the
 * unit system is imperial. onValueChange keeps a label in step with the wheels, and onDialogClosed
 * clamps the picks, converts imperial picks back to centimeters or kilograms and persists them.
 * The static lastDialogType is set when a dialog opens and cleared when it closes, and it decides
 * whether onSaveInstanceState writes a SavedState holding the wheel positions for
 * onRestoreInstanceState to put back.
 */
package com.branotix.fenvazo.ui.settings;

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
import android.util.TypedValue;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.branotix.fenvazo.R;
import app.fitness.AppSettings;

/**
 * Class that represents a slider dialog in the application settings activity.
 */
public class SettingSeekBar2
        extends DialogPreference
		implements android.widget.NumberPicker.OnValueChangeListener,
                   android.widget.NumberPicker.Formatter {


	// Constants that represent the ranges of numeric variables.
    public static final int[] defaultRange = { 50, 100, 0 };
    /**
     * The range arrays that showDialog reads hold {initial value, maximum, minimum}: index 0 is
     * used when no value is stored yet, index 1 becomes the wheel maximum and index 2 the minimum;
     * rangeDecimal and rangeInches bound the second wheel the same way.
     */
    public static final int[] rangeMode1 = { 8, 18, 3 };
    public static final int[] rangeMode11 = { 18, 18, 3 };
    public static final int[] rangeMode12 = { 3, 18, 3 };
    public static final int[] rangeHeightMetric = { 160, 230, 45 };
    public static final int[] rangeHeightImperial = { 5, 8, 1 };
    public static final int[] rangeWeightMetric = { 70, 160, 10 };
    public static final int[] rangeWeightImperial = { 140, 352, 20 };
    public static final int[] rangeDecimal = { 0, 9, 0 };
    public static final int[] rangeInches = { 0, 11, 0 };
    public static final int[] rangeMode4 = { 20, 120, 1 };
    public static final int[] rangeSpare = { 9, 13, 0 };
    /**
     * Static, so shared by every instance: it holds the dialogType of the dialog last opened and
     * is reset to 0 when any of these dialogs closes.
     */
    public static int lastDialogType;

	// Maximum and minimum value represented by the slider.
	public int entryCount;
	/**
	 * Texts shown on the wheel in display mode 1, indexed from the rangeMode1 minimum, so entry 0
	 * labels value 3.
	 */
	public String[] displayValues;
	/**
	 * Values chosen in picker mode 2, indexed by wheel position; onDialogClosed persists the entry
	 * at the picked position, not the position itself.
	 */
	public double[] valueTable;
	/**
	 * Used instead of valueTable for the setting_profile_seek_tts key when the unit system is
	 * imperial.
	 */
	public double[] ttsValues;
	/**
	 * Bounds of the main wheel, set per dialog type in showDialog and also applied by clampInt and
	 * clampFloat when the dialog closes.
	 */
	private int maxValue;
	private int minValue;

	// Represents a value in the slider that is being updated as it moves.
	private int intValue;
	/**
	 * Current float value; for imperial height showDialog leaves it in total inches rather than
	 * centimeters.
	 */
	private float floatValue;

	// Represents the picker mode (integer, integer with decimal, or table)
	public int pickerMode;
    /**
     * True once a value has been stored or confirmed; while false, showDialog opens the wheels at
     * the range's initial value instead of the stored one.
     */
    private boolean initialized;

	// Type of dialog
    int dialogType;

	// Represents the labels for the slider elements.
    String[] labels;
    /**
     * Number of entries in labels used by dialog type 21; the wheel then runs from 0 to labelCount
     * - 1.
     */
    int labelCount;

    /**
     * Main wheel, assigned in showDialog; the close, save and restore paths read it, so they rely
     * on the dialog having been shown.
     */
    private android.widget.NumberPicker pickerValue;
    /**
     * Second wheel for tenths or inches, looked up only in picker mode 1.
     */
    private android.widget.NumberPicker pickerDecimal;
	/**
	 * Boxed starting value (feet for imperial height) from which showDialog derives both the main
	 * and the second wheel positions.
	 */
	private Float boxedValue;

	/**
	 * Allows up to nine tenths above maxValue so a pick at the maximum keeps its decimal: with
	 * maximum 230, 230.9 passes, 231.0 becomes 230.0, and anything below the minimum becomes the
	 * minimum.
	 */
	private float clampFloat(float value) {
		float result = value;
		if (result > maxValue + 0.9) {
			result = maxValue;
		} else if (result < minValue) {
			result = minValue;
		}
		return result;
	}

	/**
	 * Pins an int into [minValue, maxValue]; for imperial height only the feet wheel passes
	 * through it.
	 */
	private int clampInt(int value) {
		int result = value;
		if (result > maxValue) {
			result = maxValue;
		} else if (result < minValue) {
			result = minValue;
		}
		return result;
	}

    public SettingSeekBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean isImperial(Context context) {
        return AppSettings.getInstance(context).getUnitSystem().compareToIgnoreCase("imperial") == 0;
    }

    /**
     * Keeps the value in the field and writes it to preference storage under this preference's
     * key.
     */
    public void setFloatValue(float value) {
        floatValue = value;
        persistFloat(floatValue);
    }

    public void setIntValue(int value) {
        intValue = value;
        persistInt(intValue);
    }

    /**
     * NumberPicker.Formatter hook that renders position i as ten times i, so 7 shows as "70".
     */
    @Override
	public String format(int i) {
		return String.format("%d", 10 * i);
	}

    @Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which); // You will get which = -1 if the
										// positive button is clicked.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Clearing focus makes the wheel take in any number typed into its text field before
			// onDialogClosed reads getValue.
			pickerValue.clearFocus();
			if (pickerMode == 1) {
				pickerDecimal.clearFocus();
			}
		}
	}

    /**
     * On a positive result, turns the wheel positions into the value to store, lets
     * callChangeListener veto it and persists it; lastDialogType is cleared whether or not the
     * result was positive.
     */
    @Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
        if (positiveResult) {
            float value;
			if (pickerMode == 1) {
				String pref = getKey();
				if ((pref.compareToIgnoreCase("setting_profile_height") == 0) && (isImperial(getContext()))) {
					// Imperial height: feet times 12 plus the inches wheel gives total inches,
					// e.g. 5 and 10 give 70; the listener sees 70, while storage gets 70 × 2.54 =
					// 177.8 centimeters.
					value = clampInt(pickerValue.getValue()) * 12 + pickerDecimal.getValue();
					if (callChangeListener(value)) {
                        value = new Float(value * 2.54f);
                        setFloatValue(value);
                    }
				} else if ((pref.compareToIgnoreCase("setting_profile_weight") == 0) && (isImperial(getContext()))) {
                    // Imperial weight: pounds plus tenths, e.g. 154 and 3 give 154.3; the listener
                    // sees pounds, while storage gets 154.3 × 0.45359236 ≈ 69.99 kilograms.
                    value = clampFloat(pickerValue.getValue() + pickerDecimal.getValue() / 10.0f);
                    if (callChangeListener(value)) {
                        value = new Float(value * 0.45359236f);
                        setFloatValue(value);
                    }
                } else {
                    // Metric height and weight, and any other mode 1 key: whole part plus tenths,
                    // stored without conversion.
                    value = clampFloat(pickerValue.getValue() + pickerDecimal.getValue() / 10.0f);
                    if (callChangeListener(value)) {
                        setFloatValue(value);
                    }
                }
			} else if (pickerMode == 2) {
                if ((getKey().compareToIgnoreCase("setting_profile_seek_tts") == 0) && (isImperial(getContext()))) {
                    // Mode 2 stores the table entry at the wheel position; the TTS key uses
                    // ttsValues only under imperial units.
                    value = clampFloat((float)ttsValues[pickerValue.getValue()]);
                    if (callChangeListener(value)) {
                        setFloatValue(value);
                    }
                } else {
                    value = clampFloat((float)valueTable[pickerValue.getValue()]);
                    if (callChangeListener(value)) {
                        setFloatValue(value);
                    }
                }
            } else {
				// Integer modes persist the clamped wheel value itself.
				int picked = clampInt(pickerValue.getValue());
                if (callChangeListener(picked)) {
                    setIntValue(picked);
                }
            }
            // Later openings start from the stored value instead of the range default.
            initialized = true;
		}
		// Cleared so onSaveInstanceState stops saving wheel positions once this dialog is closed.
		lastDialogType = 0;
	}

	/**
	 * The XML default is read as a float in picker modes 1 and 2 (falling back to 0 and -1) and as
	 * an int otherwise, and is also kept in the matching field.
	 */
	@Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        if (pickerMode == 1) {
            floatValue = a.getFloat(index, 0);
            return floatValue;
        } else if (pickerMode == 2) {
            floatValue = a.getFloat(index, -1);
            return floatValue;
        } else {
            intValue = a.getInteger(index, 0);
            return intValue;
        }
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
        // Mode 1 state is one float: the whole part goes to the main wheel and the first decimal
        // digit to the second, e.g. 172.5 gives 172 and 1725 - 1720 = 5.
        if (pickerMode == 1) {
            Integer valueInt;
            Float valueFloat = new Float(myState.floatValue);
            valueInt = valueFloat.intValue();

            NumberPicker picker;
            Float valueMod = new Float(valueFloat * 10.0f);
            int valueDec = valueMod.intValue() - (valueInt * 10);
            if ((getKey().compareToIgnoreCase("setting_profile_height") == 0) && (isImperial(getContext()))) {
                // Imperial height is saved as total inches, so it splits into feet and inches.
                valueInt = valueFloat.intValue() / 12;
                // For example, 70 inches gives 5 feet and 70 - 60 = 10 inches.
                valueDec = valueFloat.intValue() - (valueInt * 12);
            }
            pickerValue.setValue(valueInt);
            picker = pickerDecimal;
            picker.setValue(valueDec);
        } else if (pickerMode == 21) {
            Float valueFloat = new Float(myState.floatValue);
            intValue = 0;
            for (int n = 0; n < entryCount; n++) {
                if (valueTable[n] == valueFloat.floatValue()) {
                    intValue = n;
                }
            }
            pickerValue.setValue(intValue);
        } else {
            // Other modes restore the saved int position directly.
            pickerValue.setValue(myState.intValue);
        }
	}

	/**
	 * Captures the current wheel positions, not the persisted value, so a dialog that is recreated
	 * reopens where the user left it.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// State is saved only when this preference's dialog is the one last shown and is open.
		boolean saveState = (lastDialogType == dialogType) && getDialog() != null;
		if (saveState == false) {
			// No need to save instance state
			return superState;
		}

		final SavedState myState = new SavedState(superState);
        float value;
		// Uses the same encoding that onRestoreInstanceState decodes: total inches for imperial
		// height, whole part plus tenths otherwise; isFloat makes SavedState write the float.
		if (pickerMode == 1) {
			String pref = getKey();
			if ((pref.compareToIgnoreCase("setting_profile_height") == 0) && (isImperial(getContext()))) {
				value = pickerValue.getValue() * 12 + pickerDecimal.getValue();
			} else {
				value = pickerValue.getValue() + pickerDecimal.getValue() / 10.0f;
			}
            myState.floatValue = value;
            myState.isFloat = 1;
		} else if (pickerMode == 21) {
            // Saves the table entry so that restore can search valueTable for its index.
            value = (float)valueTable[pickerValue.getValue()];
            myState.floatValue = value;
            myState.isFloat = 1;
        } else {
			// isFloat stays 0, so SavedState writes this int.
			myState.intValue = pickerValue.getValue();
		}

		return myState;
	}

    /**
     * restoreValue true means a value is already stored, which also sets initialized; mode 2
     * without a stored value always starts from -1 and ignores defaultValue.
     */
    @Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (pickerMode == 1) {
            if (!restoreValue) {
                floatValue = (Float) defaultValue;
                persistFloat(floatValue);
            } else {
                floatValue = this.getPersistedFloat(0);
            }
		} else if (pickerMode == 2) {
            if (!restoreValue) {
                floatValue = -1;
                persistFloat(floatValue);
            } else {
                floatValue = this.getPersistedFloat(0);
            }
        } else {
            if (restoreValue) {
                intValue = this.getPersistedInt(0);
            } else {
                intValue = (Integer) defaultValue;
                persistInt(intValue);
            }
        }
		initialized = restoreValue;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        String d = null;
        Resources r = getContext().getResources();
        TextView t = (TextView)getDialog().findViewById(R.id.setting_seekbar_label);
        if (t == null) {
            return;
        }
        // Only dialog types 2, 3 and 21 get label text; any other type leaves the label untouched.
        switch (dialogType) {
            case 2:
                if (isImperial(getContext())) {
                    // Imperial height fills the format string resource with feet and inches.
                    d = String.format(r.getString(R.string.profile_format_height_units_imperial), pickerValue.getValue(), pickerDecimal.getValue());
                } else {
                    String cm = r.getString(R.string.description_distance_unit_metric);
                    // Joins the whole part and tenths with a dot, e.g. 172 and 5 become "172.5"
                    // followed by the unit.
                    d = String.format("%d.%d %s", pickerValue.getValue(), pickerDecimal.getValue(), cm);
                }
                break;
            case 3:
                if (isImperial(getContext())) {
                    String lb = r.getString(R.string.description_weight_unit_imperial);
                    d = String.format("%d.%d %s", pickerValue.getValue(), pickerDecimal.getValue(), lb);
                } else {
                    String kg = r.getString(R.string.description_weight_unit_metric);
                    d = String.format("%d.%d %s", pickerValue.getValue(), pickerDecimal.getValue(), kg);
                }
                break;
            case 21:
                if (isImperial(getContext())) {
                    String mi = r.getString(R.string.settings_unit_distance_description_imperial);
                    // Type 21 shows the label at the wheel position followed by the distance unit.
                    d = String.format("%s %s", labels[pickerValue.getValue()], mi);
                } else {
                    String km = r.getString(R.string.settings_unit_distance_description_metric);
                    d = String.format("%s %s", labels[pickerValue.getValue()], km);
                }
                break;
            default:
                return;
        }
        t.setText(d);
        return;
    }

    /**
     * Works in three stages: it chooses the layout and picker mode, lets super inflate and show
     * the dialog, and then bounds, fills and labels the wheels; at the end it records dialogType
     * in lastDialogType.
     */
    @Override
	protected void showDialog(Bundle state) {

        int range[] = null;
        int mode = 0;

        // Inflate the correspondingLayout resource.
        switch (dialogType) {
            // The layout has to be set before super.showDialog, which inflates it; type 21 uses
            // table mode, while types 2 and 3 use the two-wheel mode.
            case 21: setDialogLayoutResource(R.layout.setting_seekbar_longeq_layout); pickerMode = 2; break;
            case 2:
                pickerMode = 1;
                if (!isImperial(getContext())) {
                    setDialogLayoutResource(R.layout.setting_seekbar_float_layout);
                } else {
                    setDialogLayoutResource(R.layout.setting_seekbar_height_layout);
                }
                break;
            case 3: setDialogLayoutResource(R.layout.setting_seekbar_float_layout); pickerMode = 1; break;
            default: setDialogLayoutResource(R.layout.setting_seekbar_layout); break;
        }

        super.showDialog(state);

        AppSettings settings = AppSettings.getInstance(getContext());

		// Adjust the current value according to the range values
		// and the current dialog type.
		switch (dialogType) {
        default:
            if (!initialized) {
                intValue = defaultRange[0];
            }
            maxValue = defaultRange[1];
            minValue = defaultRange[2];
            mode = 0;
            break;

        case 21:
            mode = 2;
            // One wheel position per label.
            maxValue = labelCount - 1;
            minValue = 0;
            // Use the locale's decimal separator in the labels
            String separator = getContext().getResources().getString(R.string.decimal_separator);
            for (int n = 0; n < labelCount; n++) {
                // Replaces the dots in place, so later openings see labels that are already
                // converted.
                labels[n] = labels[n].replace(".", separator);
            }
            break;

        case 2:
            mode = 0;
            floatValue = settings.getHeight();
            if (isImperial(getContext())) {
                TextView textUnit = (TextView) getDialog().findViewById(R.id.setting_seekbar_unit);
                if (textUnit != null) {
                    // An apostrophe marks feet between the two wheels.
                    textUnit.setText("'");
                }
                float feet;
                if (!initialized) {
                    feet = rangeHeightImperial[0];
                    floatValue = feet;
                } else {
                    // The stored height is in centimeters; floatValue keeps the inches
                    floatValue = floatValue / 2.54f;
                    // For example, 180 cm gives 70.87 inches and 5.9 feet; intValue keeps 5, and
                    // the inch wheel later gets 70.87 - 60, truncated to 10.
                    feet = floatValue / 12.0f;
                }
                boxedValue = feet;
                intValue = boxedValue.intValue();
                maxValue = rangeHeightImperial[1];
                minValue = rangeHeightImperial[2];
                range = rangeInches;
            } else {
                TextView textUnit = (TextView) getDialog().findViewById(R.id.setting_seekbar_unit);
                if (textUnit != null) {
                    String heightSeparator = getContext().getResources().getString(R.string.decimal_separator);
                    textUnit.setText(heightSeparator);
                    if (heightSeparator.compareToIgnoreCase(".") != 0) {
                        textUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32.0f);
                    }
                }
                if (!initialized) {
                    floatValue = rangeHeightMetric[0];
                }
                boxedValue = floatValue;
                // Rounds to tenths before truncating, so 172.46 becomes 1725 / 10 = 172 with 5
                // left for the decimal wheel, and 172.96 becomes 173 with 0 rather than a decimal
                // of 10.
                intValue = Math.round(boxedValue * 10.0f) / 10;
                maxValue = rangeHeightMetric[1];
                minValue = rangeHeightMetric[2];
                range = rangeDecimal;
            }
            break;

        case 3:
            setDialogLayoutResource(R.layout.setting_seekbar_float_layout);

            floatValue = settings.getWeight();

            TextView textUnit = (TextView) getDialog().findViewById(R.id.setting_seekbar_unit);
            if (textUnit != null) {
                String weightSeparator = getContext().getResources().getString(R.string.decimal_separator);
                textUnit.setText(weightSeparator);
                if (weightSeparator.compareToIgnoreCase(".") != 0) {
                    textUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32.0f);
                }
            }

            if (isImperial(getContext())) {
                if (!initialized) {
                    floatValue = rangeWeightImperial[0];
                } else {
                    // Stored kilograms are converted to pounds, e.g. 70 kg gives 154.32 lb, so the
                    // wheels open at 154 and 3.
                    floatValue = floatValue / 0.45359236f;
                }
                boxedValue = floatValue;
                intValue = Math.round(boxedValue * 10.0f) / 10;
                maxValue = rangeWeightImperial[1];
                minValue = rangeWeightImperial[2];
            } else {
                if (!initialized) {
                    floatValue = rangeWeightMetric[0];
                }
                boxedValue = floatValue;
                intValue = Math.round(boxedValue * 10.0f) / 10;
                maxValue = rangeWeightMetric[1];
                minValue = rangeWeightMetric[2];
            }
            range = rangeDecimal;
            break;

        case 4:
            if (!initialized) {
                intValue = rangeMode4[0];
            }
            maxValue = rangeMode4[1];
            minValue = rangeMode4[2];
            mode = 0;
            break;

        case 11:
            if (!initialized) {
                intValue = rangeMode11[0];
            }
            maxValue = rangeMode11[1];
            // The lower bound follows the stored setting_alarm_minimun_ui: a stored 18 pins the
            // range to 18, any other stored value puts the minimum one above it, and no stored
            // value (-1) gives 3.
            int minUI = getSharedPreferences().getInt("setting_alarm_minimun_ui", -1);
            if (minUI == rangeMode11[1]) {
                minValue = rangeMode11[1];
            } else if (minUI != -1) {
                minValue = minUI + 1;
            } else {
                minValue = rangeMode11[2];
            }
            mode = 1;
            break;

        case 12:
            if (!initialized) {
                intValue = rangeMode12[0];
            }
            // Mirror of type 11: a stored 3 pins the maximum to 3, any other stored value puts the
            // maximum one below it, and no stored value gives 18.
            int maxUI = getSharedPreferences().getInt("setting_alarm_maximun_ui", -1);
            if (maxUI == rangeMode12[2]) {
                maxValue = rangeMode12[2];
            } else if (maxUI != -1) {
                maxValue = maxUI - 1;
            } else {
                maxValue = rangeMode12[1];
            }
            minValue = rangeMode12[2];

            mode = 1;
            break;

        case 1:
            if (!initialized) {
                intValue = rangeMode1[0];
            }
            maxValue = rangeMode1[1];
            minValue = rangeMode1[2];
            mode = 0;
            break;
        }

        // Remove overflows to maximums and minimums
        if (intValue < minValue) {
            intValue = minValue;
        }
        if (intValue > maxValue) {
            intValue = maxValue;
        }

        // Retrieve references to widgets
        Dialog d = getDialog();
        pickerValue = (android.widget.NumberPicker) d.findViewById(R.id.setting_seekbar_value);
        pickerValue.setMaxValue(maxValue);
        pickerValue.setMinValue(minValue);
        pickerValue.setValue(intValue);
        pickerValue.setOnValueChangedListener(this);

        // Prevent double taps on the wheel
        if ((dialogType == 11) ||
            (dialogType == 12) ||
            (dialogType == 21)) {
            // Blocking descendant focus keeps the wheel's text field from taking focus, so the
            // value is changed only by scrolling.
            pickerValue.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }

        // Format the value pickers
        switch(mode) {
        case 0:
            break;
        case 1: {
            // Mode 1 shows displayValues from index minValue - 3 onward, e.g. minimum 5 and
            // maximum 18 give 14 texts from indices 2 to 15, so displayValues needs at least
            // maxValue - 2 entries.
            String[] numbers = new String[maxValue - minValue + 1];
            for (int n = 0; n < numbers.length; n++) {
                numbers[n] = SettingSeekBar2.this.displayValues[(minValue - rangeMode1[2] + n)];
            }
            pickerValue.setDisplayedValues(numbers);
            break; }
        case 2: {
            if (isImperial(getContext())) {
                // Both unit systems show the same labels, one for each position from 0 to
                // labelCount - 1.
                pickerValue.setDisplayedValues(labels);
            } else {
                pickerValue.setDisplayedValues(labels);
            }
            break; }
        }

        // Initialize the decimal picker if exists
        if ((range != null) && (pickerMode == 1)) {
            int value = 0;
            if ((dialogType == 2) && (isImperial(getContext()))) {

                pickerDecimal = (android.widget.NumberPicker) d.findViewById(R.id.setting_seekbar_decimal);
                pickerDecimal.setMaxValue(range[1]);
                pickerDecimal.setMinValue(range[2]);
                Float t1;
                Float t2;
                if (!initialized) {
                    value = range[0];
                } else {
                    t1 = new Float(floatValue);
                    t2 = new Float(12 * intValue);
                    // Inches left after the whole feet: total inches minus 12 times the feet.
                    t1 = t1 - t2;
                    value = t1.intValue();
                }
            } else {
                pickerDecimal = (android.widget.NumberPicker) d.findViewById(R.id.setting_seekbar_decimal);
                pickerDecimal.setMaxValue(range[1]);
                pickerDecimal.setMinValue(range[2]);
                if (!initialized) {
                    value = range[0];
                } else {
                    // Tenths digit taken from the same rounded value as the main wheel, e.g. 1725
                    // - 1720 = 5.
                    value = Math.round(boxedValue * 10.0f) - 10 * intValue;
                }
            }
            pickerDecimal.setValue(value);
            pickerDecimal.setOnValueChangedListener(this);

            // Prevent double taps on the wheel
            if ((dialogType == 11) ||
                    (dialogType == 12) ||
                    (dialogType == 21)) {
                pickerDecimal.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            }
        }

        // Show the initial values in the label
        onValueChange(pickerDecimal, 0, 0);

        // Save the type of dialog to avoid inconsistencies when
        // restoring the instance state.
        lastDialogType = dialogType;
	}

    private static class SavedState extends BaseSavedState {

        int intValue;
        float floatValue;
        int isFloat = 0;

        /**
         * Reads in the same order that writeToParcel writes: super state, the isFloat flag, then
         * the float or the int.
         */
        public SavedState(Parcel source) {
            super(source);
            isFloat = source.readInt();
            if (isFloat == 1) {
                floatValue = source.readFloat();
            } else {
                intValue = source.readInt();
            }
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Writes the isFloat flag after the super state, then exactly one value: the float when
         * isFloat is 1, otherwise the int.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(isFloat);
            if (isFloat == 1) {
                dest.writeFloat(floatValue);
            } else {
                dest.writeInt(intValue);
            }
        }

        // Standard creator object using an instance of this class
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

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
