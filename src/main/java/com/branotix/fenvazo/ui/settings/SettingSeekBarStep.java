/*
 * Presents a numeric setting as a dialog of one or two NumberPickers and persists the chosen
 * value. showDialog picks a layout and a mode from dialogType, loads the current value, converts
 * it to imperial units when the unit setting asks for it, and fills the pickers. onDialogClosed
 * reads the pickers back, clamps the value, converts it to the stored unit and persists it as a
 * float or an int. Instance-state saving and restoring keep the picker positions across
 * recreation, but only while this dialog type is the one marked open in the static lastDialogType.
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
import android.preference.Preference;
import android.util.TypedValue;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.branotix.fenvazo.R;
import app.fitness.AppSettings;

/**
 * DialogPreference for inputs with step support (1 or 0.1 steps)
 */
public class SettingSeekBarStep extends DialogPreference
      implements NumberPicker.OnValueChangeListener, android.widget.NumberPicker.Formatter {

   /**
    * Set by showDialog from dialogType; onDialogClosed, onGetDefaultValue and onSetInitialValue
    * branch on it to choose float or int storage.
    */
   public int mode; // 1=X.Y values, 2=discrete values, otherwise single X values
   /**
    * Number of entries that the discrete lookups scan in metricValues and imperialValues.
    */
   public int sampleCount;
   /**
    * Labels for dialog types 11 and 12, indexed by picker value minus hourRange[2], so value 3
    * shows rangeLabels[0].
    */
   public String[] rangeLabels;
   /**
    * Value behind each index of the discrete picker; the chosen entry is what gets persisted.
    */
   public double[] metricValues;
   public double[] imperialValues;
   /**
    * Shown in place of the discrete picker's numbers and chosen by unit system, so each array
    * needs at least as many entries as the picker's index range.
    */
   String[] metricLabels;
   String[] imperialLabels;

   // each range is {default, max, min}
   public static final int[] defaultRange = new int[] {50, 100, 0};
   /**
    * Its minimum of 3 is also the offset that the rangeLabels slicing in showDialog subtracts.
    */
   public static final int[] hourRange = new int[] {8, 18, 3};
   public static final int[] minimumAlarmRange = new int[] {18, 18, 3};
   public static final int[] maximumAlarmRange = new int[] {3, 18, 3};
   public static final int[] cmRange = new int[] {170, 241, 61};
   public static final int[] feetRange = new int[] {5, 7, 2};
   public static final int[] kgRange = new int[] {60, 160, 9};
   public static final int[] lbRange = new int[] {140, 354, 19};
   /**
    * Range for the second picker, which holds tenths (0..9) of the whole value.
    */
   public static final int[] tenthsRange = new int[] {0, 9, 0};
   /**
    * Range for the second picker in feet/inches mode, 0..11 inches.
    */
   public static final int[] inchesRange = new int[] {0, 11, 0};
   public static final int[] percentRange = new int[] {20, 120, 1};
   /**
    * These bounds are picker indices into the discrete value and label arrays, not values; index 9
    * is the default.
    */
   public static final int[] ttsRateRange = new int[] {9, 13, 0};
   public static final int[] cmHeightRange = new int[] {78, 211, 30};
   public static final int[] feetSmallRange = new int[] {2, 6, 1};

   /**
    * First picker: the whole part, the feet, or the discrete index.
    */
   private NumberPicker valuePicker;
   /**
    * Second picker: tenths or inches; it is looked up only when mode is 1 and a fraction range
    * applies.
    */
   private NumberPicker fractionPicker;
   /**
    * Current value; for imperial height it holds inches while the dialog is open, although it is
    * stored in cm.
    */
   private float floatValue;
   /**
    * Position for the first picker: the whole part, the whole feet or the discrete index.
    */
   private int intValue;
   /**
    * Value whose tenths feed the second picker; for imperial height it holds feet, not inches.
    */
   private Float boxedFloat;
   /**
    * Bounds of the first picker, also used by the clamp helpers.
    */
   private int minValue;
   private int maxValue;
   /**
    * Chooses layout, ranges and labels: 1 hours, 11 and 12 alarm bounds, 2 height, 31 small
    * height, 3 weight, 4 percent, 21 discrete; anything else uses defaultRange.
    */
   int dialogType;
   private Preference parentPreference;
   /**
    * False until a stored value exists; while false, showDialog starts the pickers from each
    * range's default instead of the stored value.
    */
   private boolean initialized;
   // dialog type currently shown, 0 when none
   public static int lastDialogType;


   /**
    * Lets the value reach maxValue plus the largest tenth: with max 160, 160.9 passes, but 161.0
    * or 160.95 becomes 160.
    */
   private float clampFloat(float val) {
      float outVal = val;
      if (val > this.maxValue + 0.9) {
         outVal =  (float) this.maxValue;
      } else if (val < (float) this.minValue) {
         outVal =  (float) this.minValue;
      }
      return outVal;
   }

   private int clampInt(int val) {
      int outVal = val;
      if (val > this.maxValue) {
         outVal =  this.maxValue;
      } else if (val < this.minValue) {
         outVal =  this.minValue;
      }
      return outVal;
   }

   /**
    * Works in total inches, so the upper bound is maxValue feet and 11 inches: with max 7 and min
    * 2 the range is 24..95 inches.
    */
   private float clampFeetInches(float val)
   {
      int maxInches = 11 + (maxValue * 12);
      int minInches = minValue * 12;
      float outVal = val;
      if (val > (float) maxInches) {
         outVal =  (float) maxInches;
      } else if (val < (float) minInches) {
         outVal =  (float) minInches;
      }
      return outVal;
   }

   /**
    * Compares the stored unit system to "imperial" ignoring case; any other value counts as
    * metric.
    */
   public static boolean isImperial(Context context) {
      AppSettings settings = AppSettings.getInstance(context);
      boolean isImperial;
      if (settings.getUnitSystem().compareToIgnoreCase("imperial") == 0) {
         isImperial = true;
      } else {
         isImperial = false;
      }
      return isImperial;
   }

   /**
    * Keeps the in-memory value and the persisted preference in step.
    */
   public void setFloatValue(float v) {
      floatValue = v;
      persistFloat(v);
   }

   public void setIntValue(int v) {
      intValue = v;
      persistInt(v);
   }

   /**
    * Renders a picker value as ten times itself, so 7 shows as "70".
    */
   @Override
   public String format(int value) {
      return String.format("%d", value * 10);
   }

   /**
    * On the positive button, focus is cleared from the pickers before the dialog closes, so a
    * value typed into their text field is committed before onDialogClosed reads getValue.
    */
   @Override
   public void onClick(DialogInterface dialog, int which) {
      super.onClick(dialog, which);

      if (which == DialogInterface.BUTTON_POSITIVE) {
         valuePicker.clearFocus();
         if (this.mode == 1) {
            fractionPicker.clearFocus();
         }
      }
   }

   @Override
   protected void onDialogClosed(boolean positiveResult) {
      // Only a positive close persists anything; either way the parent, when set, is told the
      // result (1 positive, 0 otherwise), and lastDialogType returns to 0 so onSaveInstanceState
      // stops saving picker state.
      super.onDialogClosed(positiveResult);
      int result = 0;
      if(positiveResult) {
         result = 1;
         float floatVal;
         if (mode == 1) {

            // value format X.Y
            String key = getKey();
            // Imperial height is read as feet and inches, clamped in total inches, then stored in
            // cm: 5 ft 10 in gives 70 inches, which gives 177.8 cm.
            if ( (key.compareToIgnoreCase("setting_profile_height") == 0 ||
                  key.compareToIgnoreCase("setting_profile_step") == 0) &&
                  isImperial(getContext())) {
               // in inches!!
               floatVal = clampFeetInches((float) (valuePicker.getValue() * 12 + fractionPicker.getValue()));
               floatVal *= 2.54f;
               if (callChangeListener(floatVal)) {
                  setFloatValue(floatVal);
               }
            } else  if (key.compareToIgnoreCase("setting_profile_weight") == 0 &&
                  isImperial(getContext())) {
               // Tenths are added to the whole value, so pickers at 150 and 5 give 150.5.
               floatVal = clampFloat((float) valuePicker.getValue() + (float) fractionPicker.getValue() / 10.0f);
               // the listener gets pounds, the value is stored in kilograms
               if (callChangeListener(floatVal)) {
                  // 150.0 lb becomes about 68.04 kg before it is persisted.
                  Float val = floatVal * 0.45359236f;
                  setFloatValue(val);
               }
            } else {
               floatVal = clampFloat((float)valuePicker.getValue() + (float)fractionPicker.getValue() / 10.0f);
               if (callChangeListener(floatVal)) {
                  setFloatValue(floatVal);
               }
            }
         } else if (mode != 2) {
            // value format X
            int val = clampInt(valuePicker.getValue());
            // The change listener may veto the value; the field and the stored preference change
            // only if it returns true.
            if (callChangeListener(val)) {
               setIntValue(val);
            }
         } else {
            // discrete values - TTS Rate
            if (getKey().compareToIgnoreCase("setting_profile_seek_tts") == 0  &&
                  isImperial(getContext())) {
               // The picker value is an index; the chosen imperial entry is divided by 0.6213712
               // before storing, so 6.0 becomes about 9.656.
               floatVal = clampFloat((float) imperialValues[valuePicker.getValue()]);
               floatVal /= 0.6213712f;
               if (callChangeListener(floatVal)) {
                  setFloatValue(floatVal);
               }
            } else {
               floatVal = clampFloat((float) metricValues[valuePicker.getValue()]);
               if (callChangeListener(floatVal)) {
                  setFloatValue(floatVal);
               }
            }
         }
         // From now on showDialog starts from the stored value instead of the range default.
         initialized = true;
      }
      if (parentPreference != null) {
         ((SettingListPreferenceStep) parentPreference).onValueDialogClosed(result);
      }
      lastDialogType = 0;
   }

   @Override
   protected Object onGetDefaultValue(TypedArray a, int index) {
      // The type read from the XML default must match what onSetInitialValue casts: Float for
      // modes 1 and 2, Integer otherwise.
      if (mode == 1) {
         // value format X.Y
         floatValue = a.getFloat(index, 0.0f);
         return floatValue;
      } else if (this.mode == 2) {
         // discrete values
         floatValue = a.getFloat(index, -1.0f);
         return floatValue;
      } else {
         // value format X
         intValue = a.getInteger(index, 0);
         return intValue;
      }
   }

   @Override
   protected void onRestoreInstanceState(Parcelable state) {
      // A state of any other class came from the superclass alone and carries no picker values.
      if (state == null || state.getClass().equals(SavedState.class)  == false) {
         super.onRestoreInstanceState(state);
         return;
      }

      // Restore the instance state
      SavedState s = (SavedState) state;
      super.onRestoreInstanceState(s.getSuperState());
      if (mode == 1) {
         // value format X.Y
         int whole;
         int fraction;
         Float f = new Float(s.floatValue);

         String key = getKey();
         // Imperial height was saved as total inches, so 70 restores as 5 feet and 10 inches.
         if ((key.compareToIgnoreCase("setting_profile_height") == 0 ||
               key.compareToIgnoreCase("setting_profile_step") == 0) &&
               isImperial(getContext())) {
            // total inches, e.g. 70 gives 5 feet and 10 inches
            whole = f.intValue() / 12;
            fraction = f.intValue() % 12;
         } else {
            // Splits off the first decimal digit: 72.5 gives 725 tenths, whole 72, fraction 5.
            whole = f.intValue();
            fraction = Float.valueOf(f * 10.0f).intValue();
            fraction -= whole * 10;
         }

         valuePicker.setValue(whole);
         fractionPicker.setValue(fraction);
      } else if (mode == 21) {
         Float f = new Float(s.floatValue);
         intValue = 0;
         for (int i = 0; i < sampleCount; i++) {
            if (metricValues[i] == f.floatValue()) {
               intValue = i;
            }
         }
         valuePicker.setValue(intValue);
      } else {
         // value format X
         valuePicker.setValue(s.intValue);
      }
   }

   @Override
   protected Parcelable onSaveInstanceState() {
      // Picker state is saved only while this dialog type is the one marked open; otherwise the
      // pickers may not be set up.
      final Parcelable superState = super.onSaveInstanceState();
      if (lastDialogType != dialogType) {
         return superState;
      }

      // Save the instance state
      final SavedState myState = new SavedState(superState);
      if (mode == 1) {
         // value format X.Y

         float oldFloatValue;
         String key = getKey();
         if ( (key.compareToIgnoreCase("setting_profile_height") == 0 ||
                  key.compareToIgnoreCase("setting_profile_step") == 0) &&
               isImperial(getContext())) {

            // Saved in the same units that onRestoreInstanceState splits: total inches for
            // imperial height, X.Y otherwise.
            oldFloatValue = (float) (valuePicker.getValue() * 12 + fractionPicker.getValue());
         } else {
            oldFloatValue = (float) valuePicker.getValue() + (float) fractionPicker.getValue() / 10.0f;
         }
         myState.floatValue = oldFloatValue;
         // Tells writeToParcel to write the float field rather than the int.
         myState.useFloat = 1;
         return myState;
      } else if (mode == 21) {
         // discrete values
         float oldFloatValue = (float) metricValues[valuePicker.getValue()];
         myState.floatValue = oldFloatValue;
         myState.useFloat = 1;
      } else {
         // value format X
         myState.intValue = valuePicker.getValue();
      }
      return myState;
   }

   @Override
   protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
      // Unless restoreValue is true, the XML default is persisted as this preference's first
      // value; otherwise the stored value is read back, with 0 as the fallback.
      if (mode == 1) {
         // value format X.Y
         if (restoreValue == false) {
            floatValue = (Float) defaultValue;
            persistFloat(floatValue);
         } else {
            floatValue = getPersistedFloat(0.0f);
         }
      } else if (mode == 2) {
         // discrete values
         if (restoreValue == false) {
            floatValue = (Float) defaultValue;
            persistFloat(floatValue);
         } else {
            floatValue = getPersistedFloat(0.0f);
         }
      } else {
         // value format X
         if (restoreValue == false) {
            intValue = (Integer) defaultValue;
            persistInt(intValue);
         } else {
            intValue = getPersistedInt(0);
         }
      }
      // A freshly defaulted preference counts as not initialized, so showDialog uses range
      // defaults until the first positive close.
      initialized = restoreValue;
   }

   @Override
   public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
      // Updates the summary text in the dialog from both pickers; only height and weight types
      // have one, so other types return without any change.
      TextView tv = (TextView) getDialog().findViewById(R.id.setting_value);
      String txt;
      if (tv != null) {

         switch (dialogType) {
            case 2:
            case 31:
               // height
               if (isImperial(getContext()) == false) {
                  Resources res = getContext().getResources();
                  // value format m.cm
                  String meters = res.getString(R.string.setting_meters);
                  // Joins the whole value, the localized separator and the fraction, then the
                  // meters label.
                  txt = String.format("%d%s%d %s", valuePicker.getValue(), res.getString(R.string.dot),
                        fractionPicker.getValue(), meters);
               } else {
                  // value format feet.inches
                  txt = String.format(getContext().getResources().getString(R.string.setting_feet_inches_format),
                        valuePicker.getValue(), fractionPicker.getValue());
               }
               break;

            case 3:
               // weight
               if (isImperial(getContext()) == false) {
                  String s = getContext().getResources().getString(R.string.setting_kg);
                  txt = String.format("%d.%d %s", valuePicker.getValue(), fractionPicker.getValue(), s);
               } else {
                  String s = getContext().getResources().getString(R.string.setting_lb);
                  txt = String.format("%d.%d %s", valuePicker.getValue(), fractionPicker.getValue(), s);
               }
               break;

            default:
               return;
         }

         tv.setText(txt);

      }
   }

   @Override
   protected void showDialog(Bundle state) {
      // Layout and mode must be chosen before super.showDialog inflates the dialog; types not
      // listed keep their current mode.
      switch (dialogType) {
         case 2:
         case 31:
            // height
            mode = 1;
            if (isImperial(getContext()) == false) {
               setDialogLayoutResource(R.layout.custom_dialog_two_entries);
            } else {
               // value format feet.inches
               setDialogLayoutResource(R.layout.custom_dialog_feet_inches);
            }
            break;
         case 3:
            // weight, value format X.Y
            setDialogLayoutResource(R.layout.custom_dialog_two_entries);
            mode = 1;
            break;
         case 21:
            // discrete values
            setDialogLayoutResource(R.layout.custom_dialog_entry_binary);
            mode = 2;
            break;
         default:
            // single values
            setDialogLayoutResource(R.layout.custom_dialog_entry);
            break;
      }

      // Creates the dialog, so the findViewById lookups below need to come after this call.
      super.showDialog(state);

      // range of the second picker, null when there is none
      int[] fractionRange = null;
      // 1 = labels from rangeLabels, 2 = metric/imperial labels
      int displayKind = 0;
      // Each case sets the first picker's start value and bounds, plus the fraction range and
      // label kind where they apply.
      AppSettings appSettings = AppSettings.getInstance(getContext());
      switch (dialogType) {
         case 1:
            if (this.initialized == false) {
               intValue = hourRange[0];
            }
            maxValue = hourRange[1];
            minValue = hourRange[2];
            break;
         case 11: {
            if (this.initialized == false) {
               intValue = minimumAlarmRange[0];
            }
            maxValue = minimumAlarmRange[1];
            // The stored value moves this picker's lower bound: 10 makes the range 11..18, 18 pins
            // it at 18, and -1 (absent) keeps the minimum of 3.
            int value = getSharedPreferences().getInt("setting_alarm_minimun_ui", -1);
            if (value == minimumAlarmRange[1])  {
               minValue = minimumAlarmRange[1];
            } else if (value != -1) {
               minValue = value + 1;
            } else {
               minValue = minimumAlarmRange[2];
            }
            displayKind = 1;
            break;
         }
         case 12: {
            if (this.initialized == false) {
               intValue = maximumAlarmRange[0];
            }
            // Mirrors case 11 downward: stored 10 gives 3..9, 3 pins the maximum at 3, and -1
            // (absent) keeps 18.
            int value = getSharedPreferences().getInt("setting_alarm_maximun_ui", -1);
            if (value == maximumAlarmRange[2])  {
               maxValue = maximumAlarmRange[2];
            } else if (value != -1) {
               maxValue = value - 1;
            } else {
               maxValue = maximumAlarmRange[1];
            }
            minValue = maximumAlarmRange[2];
            displayKind = 1;
            break;
         }
         case 2:
            // height
            floatValue = appSettings.getHeight();
            if (isImperial(getContext()) == false) {
               TextView tv = (TextView) getDialog().findViewById(R.id.tts_label_one);
               if (tv != null) {
                  String separator = getContext().getResources().getString(R.string.dot);
                  tv.setText(separator);
                  // A separator other than "." is shown at 32sp.
                  if (separator.compareToIgnoreCase(".") != 0) {
                     tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                  }
               }
               if (this.initialized == false) {
                  floatValue = (float) cmRange[0];
               }
               boxedFloat = floatValue;
               // The integer part goes to the first picker; the tenths are taken from boxedFloat
               // further down.
               intValue = boxedFloat.intValue();
               maxValue = cmRange[1];
               minValue = cmRange[2];
               fractionRange = tenthsRange;
            } else {
               TextView tv = (TextView) getDialog().findViewById(R.id.tts_label_one);
               if (tv != null) {
                  String label = getContext().getResources().getString(R.string.setting_feet);
                  tv.setText(label);
               }
               tv = (TextView) getDialog().findViewById(R.id.tts_label_two);
               if (tv != null) {
                  String label = getContext().getResources().getString(R.string.setting_inches);
                  tv.setText(label);
               }
               float feet;
               if (this.initialized == false) {
                  feet = (float) feetRange[0];
                  floatValue = feet;
               } else {
                  // stored in cm: floatValue keeps inches, feet is shown in the first picker
                  floatValue /= 2.54f;
                  feet = floatValue / 12.0f;
               }
               boxedFloat = feet;
               intValue = boxedFloat.intValue();
               maxValue = feetRange[1];
               minValue = feetRange[2];
               fractionRange = inchesRange;
            }
            break;
         case 31:
            // small height
            floatValue = getPersistedFloat(0.0f);
            if (isImperial(getContext()) == false) {
               TextView tv = (TextView) getDialog().findViewById(R.id.tts_label_one);
               if (tv != null) {
                  String separator = getContext().getResources().getString(R.string.dot);
                  tv.setText(separator);
                  if (separator.compareToIgnoreCase(".") != 0) {
                     tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                  }
               }
               if (this.initialized == false) {
                  floatValue = (float) cmHeightRange[0];
               }
               boxedFloat = floatValue;
               intValue = boxedFloat.intValue();
               maxValue = cmHeightRange[1];
               minValue = cmHeightRange[2];
               fractionRange = tenthsRange;
            } else {
               TextView tv = (TextView) getDialog().findViewById(R.id.tts_label_one);
               if (tv != null) {
                  String label = getContext().getResources().getString(R.string.setting_feet);
                  tv.setText(label);
               }
               tv = (TextView) getDialog().findViewById(R.id.tts_label_two);
               if (tv != null) {
                  String label = getContext().getResources().getString(R.string.setting_inches);
                  tv.setText(label);
               }
               float feet;
               if (this.initialized == false) {
                  feet = (float) feetSmallRange[0];
                  floatValue = feet;
               } else {
                  floatValue /= 2.54f;
                  feet = floatValue / 12.0f;
               }
               boxedFloat = feet;
               intValue = boxedFloat.intValue();
               maxValue = feetSmallRange[1];
               minValue = feetSmallRange[2];
               fractionRange = inchesRange;
            }
            break;
         case 3: {
            // weight, value format X.Y
            setDialogLayoutResource(R.layout.custom_dialog_two_entries);
            floatValue = appSettings.getWeight();
            TextView tv = (TextView) getDialog().findViewById(R.id.tts_label_one);
            if (tv != null) {
               String separator = getContext().getResources().getString(R.string.dot);
               tv.setText(separator);
               if (separator.compareToIgnoreCase(".") != 0) {
                  tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
               }
            }
            if (isImperial(getContext()) == false) {
               if (this.initialized == false) {
                  floatValue = (float) kgRange[0];
               }
               boxedFloat = floatValue;
               intValue = boxedFloat.intValue();
               maxValue = kgRange[1];
               minValue = kgRange[2];
            } else {
               if (this.initialized == false) {
                  floatValue = (float) lbRange[0];
               } else {
                  // Converts stored kilograms back to pounds, so 68.04 kg shows as 150.0 lb.
                  floatValue /= 0.45359236f;
               }
               boxedFloat = floatValue;
               intValue = boxedFloat.intValue();
               maxValue = lbRange[1];
               minValue = lbRange[2];
            }
            fractionRange = tenthsRange;
            break;
         }
         case 4:
            if (this.initialized == false) {
               intValue = percentRange[0];
            }
            maxValue = percentRange[1];
            minValue = percentRange[2];
            break;
         case 21:
            // discrete values
            floatValue = getPersistedFloat(0.0f);
            if (isImperial(getContext()) == false) {
               TextView labelView = (TextView) getDialog().findViewById(R.id.tts_label_one);
               if (labelView != null) {
                  String label = getContext().getResources().getString(R.string.setting_tts_rate);
                  labelView.setText(label);
               }
               // Starts at default index 9; when a value is stored, the index whose value formats
               // the same to one decimal replaces it, which avoids exact float comparison.
               intValue = ttsRateRange[0];
               if (this.initialized) {
                  for (int i = 0; i < sampleCount; i++) {
                     String currentVal = String.format("%.1f", metricValues[i]);
                     String valToCompare = String.format("%.1f", floatValue);
                     if (currentVal.compareToIgnoreCase(valToCompare) == 0) {
                        intValue = i;
                     }
                  }
               }
               maxValue = ttsRateRange[1];
               minValue = ttsRateRange[2];
            } else {
               TextView labelView = (TextView) getDialog().findViewById(R.id.tts_label_one);
               if (labelView != null) {
                  String label = getContext().getResources().getString(R.string.setting_tts_time);
                  labelView.setText(label);
               }
               intValue = 0;
               if (this.initialized == false) {
                  intValue = ttsRateRange[0];
               } else {
                  for (int i = 0; i < sampleCount; i++) {
                     String currentVal = String.format("%.2f", imperialValues[i]);
                     // The stored value is multiplied by 0.6213712 and matched against
                     // imperialValues at two decimals; with no match the index stays 0.
                     String valToCompare = String.format("%.2f", floatValue * 0.6213712f);
                     if (currentVal.compareToIgnoreCase(valToCompare) == 0) {
                        intValue = i;
                     }
                  }
               }
               maxValue = ttsRateRange[1];
               minValue = ttsRateRange[2];
            }
            displayKind = 2;
            break;
         default:
            if (this.initialized == false) {
               intValue = defaultRange[0];
            }
            maxValue = defaultRange[1];
            minValue = defaultRange[2];
            break;
      }
      boolean outOfBounds = false;
      int outOfBoundsKind = 0;
      // Clamps the first picker's start value and records which bound it hit, so the second picker
      // can be pushed to that bound's end below.
      if (intValue < minValue) {
         intValue = minValue;
         outOfBounds = true;
         outOfBoundsKind = 1;
      }
      if (intValue > maxValue) {
         intValue = maxValue;
         outOfBounds = true;
         outOfBoundsKind = 2;
      }

      Dialog dialog = getDialog();
      valuePicker = (NumberPicker) dialog.findViewById(R.id.value);
      valuePicker.setMaxValue(maxValue);
      valuePicker.setMinValue(minValue);
      valuePicker.setValue(intValue);
      valuePicker.setOnValueChangedListener(this);

      // These types keep the picker's text field from taking focus, so they change by scrolling
      // rather than typing.
      if (this.dialogType == 11 ||
            this.dialogType == 12 ||
            this.dialogType == 21 ||
            this.dialogType == 31) {
         valuePicker.setDescendantFocusability(
               NumberPicker.FOCUS_BLOCK_DESCENDANTS);
      }
      if (displayKind == 1) {
         // Slices rangeLabels to the live bounds: 11..18 takes rangeLabels[8] to rangeLabels[15].
         int rangeSize = maxValue - minValue + 1;
         String[] rangeMin = new String[rangeSize];
         for (int i = 0; i < rangeSize; i++) {
            rangeMin[i] = rangeLabels[minValue - hourRange[2] + i];
         }
         valuePicker.setDisplayedValues(rangeMin);
      } else if (displayKind == 2) {
         if (isImperial(getContext())) {
            valuePicker.setDisplayedValues(imperialLabels);
         } else {
            valuePicker.setDisplayedValues(metricLabels);
         }
      }

      // The tenths path runs for every two-picker type except imperial height, which uses the
      // inches path.
      if (fractionRange != null && this.mode == 1) {
         if (dialogType != 2 &&
               dialogType != 31 ||
               isImperial(getContext()) == false) {
            fractionPicker = (NumberPicker) dialog.findViewById(R.id.fraction);
            fractionPicker.setMaxValue(fractionRange[1]);
            fractionPicker.setMinValue(fractionRange[2]);
            int decimal;
            if (this.initialized == false) {
               decimal = fractionRange[0];
            } else {
               // Takes the first decimal from the value: 72.46 gives round(724.6) - 720 = 5.
               decimal = Math.round(boxedFloat.floatValue() * 10.0f) - intValue * 10;
               // At 72.96 the rounded tenths are 10, so the whole value becomes 73 with 0 tenths;
               // at maxValue it stays put and shows 9.
               if (decimal > 9) {
                  // the tenths rounded up into the next whole value
                  if (intValue < maxValue) {
                     intValue++;
                     valuePicker.setValue(intValue);
                     decimal = 0;
                  } else {
                     decimal = 9;
                  }
               }
            }
            // A value clamped to the minimum shows X.0 and one clamped to the maximum shows X.9,
            // keeping the pair inside the range that clampFloat allows.
            if (outOfBounds) {
               if (outOfBoundsKind == 1) {
                  decimal = 0;
               } else if (outOfBoundsKind == 2) {
                  decimal = 9;
               }
            }
            fractionPicker.setValue(decimal);
         } else {
            fractionPicker = (NumberPicker) dialog.findViewById(R.id.fraction);
            fractionPicker.setMaxValue(fractionRange[1]);
            fractionPicker.setMinValue(fractionRange[2]);
            int decimal;
            if (this.initialized == false) {
               decimal = fractionRange[0];
            } else {
               // remaining inches
               Float f = floatValue - intValue * 12;
               decimal = f.intValue();
            }
            if (outOfBounds) {
               if (outOfBoundsKind == 1) {
                  decimal = 0;
               } else if (outOfBoundsKind == 2) {
                  // A value clamped to the maximum shows 11 inches, the most that clampFeetInches
                  // keeps.
                  decimal = 11;
               }
            }
            fractionPicker.setValue(decimal);
         }
         fractionPicker.setOnValueChangedListener(this);

         if (this.dialogType == 11 ||
               this.dialogType == 12 ||
               this.dialogType == 21 ||
               this.dialogType == 31) {
            fractionPicker.setDescendantFocusability(
                  NumberPicker.FOCUS_BLOCK_DESCENDANTS);
         }
      }
      // Fills the summary text once from the starting pickers; the picker argument is not read.
      onValueChange(fractionPicker, 0, 0);
      // Marks this dialog type as open, which lets onSaveInstanceState save the picker positions.
      lastDialogType = dialogType;
   }

   protected SettingSeekBarStep() {
      super(null);
   }

   /** As the settings' XML inflates the row. */
   public SettingSeekBarStep(Context context, android.util.AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * Carries either a float or an int, chosen by useFloat, beside the superclass state.
    */
   private static class SavedState extends Preference.BaseSavedState {
      float floatValue;
      int intValue;
      int useFloat = 0;

      public SavedState(Parcel source) {
         super(source);
         // The flag comes first in the parcel and decides which field follows, so this read order
         // must match writeToParcel.
         useFloat = source.readInt();
         if (useFloat == 1) {
            floatValue = source.readFloat();
         } else {
            intValue = source.readInt();
         }
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         super.writeToParcel(dest, flags);
         dest.writeInt(useFloat);
         if (this.useFloat == 1) {
            dest.writeFloat(floatValue);
         } else {
            dest.writeInt(intValue);
         }
      }

      public SavedState(Parcelable superState) {
         super(superState);
      }

      /**
       * Lets the platform rebuild SavedState from a parcel through the Parcel constructor.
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
}
