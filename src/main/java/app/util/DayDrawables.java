/*
 * Maps a cell type constant and the current unit setting from AppUtils2 to a fixed integer id, and
 * extracts the bits above the low byte of a setting value.
 */
package app.util;

import android.content.Context;

public class DayDrawables {

	public static int TYPE_HEADER = 3;
	public static int TYPE_WEEK = 5;
	public static int TYPE_TODAY = 9;
	public static int TYPE_SELECTED = 10;
	public static int TYPE_EVENT = 11;
	public static int TYPE_OTHER = 28;

	/**
	 * Unit settings 1 and 2 give the same id for every type. A setting outside 0 to 3, or a type
	 * that matches no constant, leaves the result at 0.
	 */
	public static int getDrawableResId(int drawableType, Context context) {
		int baseId = 0;
		int theme = AppUtils2.getUnitSetting(context);
		if (drawableType == TYPE_HEADER) {
			if (theme == 0) {
				baseId = 2131165733;
			} else if (theme == 1) {
				baseId = 2131165734;
			} else if (theme == 2) {
				baseId = 2131165734;
			} else if (theme == 3) {
				baseId = 2131165735;
			}
		} else if (drawableType == TYPE_SELECTED) {
			if (theme == 0) {
				baseId = 2131165746;
			} else if (theme == 1) {
				baseId = 2131165747;
			} else if (theme == 2) {
				baseId = 2131165747;
			} else if (theme == 3) {
				baseId = 2131165748;
			}
		} else if (drawableType == TYPE_WEEK) {
			if (theme == 0) {
				baseId = 2131165743;
			} else if (theme == 1) {
				baseId = 2131165744;
			} else if (theme == 2) {
				baseId = 2131165744;
			} else if (theme == 3) {
				baseId = 2131165745;
			}
		} else if (drawableType == TYPE_EVENT) {
			if (theme == 0) {
				baseId = 2131165749;
			} else if (theme == 1) {
				baseId = 2131165750;
			} else if (theme == 2) {
				baseId = 2131165750;
			} else if (theme == 3) {
				baseId = 2131165751;
			}
		} else if (drawableType == TYPE_OTHER) {
			if (theme == 0) {
				baseId = 2131165736;
			} else if (theme == 1) {
				baseId = 2131165737;
			} else if (theme == 2) {
				baseId = 2131165737;
			} else if (theme == 3) {
				baseId = 2131165738;
			}
		} else if (drawableType == TYPE_TODAY) {
			if (theme == 0) {
				baseId = 2131165673;
			} else if (theme == 1) {
				baseId = 2131165674;
			} else if (theme == 2) {
				baseId = 2131165674;
			} else if (theme == 3) {
				baseId = 2131165675;
			}
		}
		return baseId;
	}

	/**
	 * The arithmetic shift drops the low 8 bits, so 0x1234 yields 0x12. A negative input stays
	 * negative because the sign bit is copied.
	 */
	public static int getHighByte(int colorSetting) {
		int baseColor = (colorSetting >> 8);
		return baseColor;
	}
}
