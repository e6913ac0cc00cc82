/*
 * Dialog fragment with the same constants and behavior as NumberPickerDialog: value changes from a
 * NumberPicker are ignored, and each value is formatted with String.valueOf, so 12 shows as "12"
 * without padding. Its tables, flag and request codes are separate static fields, so changing one
 * class's values leaves the other's unchanged.
 */
package ui.dialog;

import android.app.DialogFragment;
import android.widget.NumberPicker;

public class NumberPickerDialogCopy extends DialogFragment implements
		NumberPicker.OnValueChangeListener, NumberPicker.Formatter {

	public static final int[] weightRange = { 50, 100, 0 };

	public static final int[] hourRange = { 8, 18, 3 };
	public static final int[] minuteRange = { 18, 18, 3 };
	public static final int[] secondRange = { 3, 18, 3 };

	public static final int[] heightRange = { 160, 230, 45 };

	public static final int[] ageRange = { 5, 8, 1 };

	public static final int[] weightKgRange = { 70, 160, 10 };

	public static final int[] heightCmRange = { 140, 352, 20 };

	public static final int[] startMinuteRange = { 0, 9, 0 };

	public static final int[] endMinuteRange = { 0, 11, 0 };

	public static final int[] stepRange = { 20, 120, 1 };

	public static boolean initialized = false;

	public static int requestCodeFirst = 1121;
	public static int requestCodeSecond = 1126;
	public static int requestCodeThird = 1127;

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	}

	@Override
	public String format(int value) {
		return String.valueOf(value);
	}
}
