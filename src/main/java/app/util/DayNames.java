package app.util;

import android.content.Context;

import com.branotix.fenvazo.R;

/**
 * The UV-index table: for a level 0..11 (11 stands for 11 and above) its category name, colour,
 * icon, advice, precautions and the alerts it raises. A level below 0 means no reading.
 */
public class DayNames {
    private static final int[] CATEGORY = {R.string.uv_category_low, R.string.uv_category_moderate,
            R.string.uv_category_high, R.string.uv_category_very_high, R.string.uv_category_extreme};
    private static final int[] ADVICE = {R.string.uv_advice_low, R.string.uv_advice_moderate,
            R.string.uv_advice_high, R.string.uv_advice_very_high, R.string.uv_advice_extreme};
    private static final int[] DESCRIPTION = {R.string.uv_description_low, R.string.uv_description_moderate,
            R.string.uv_description_high, R.string.uv_description_very_high, R.string.uv_description_extreme};
    private static final int[] PRECAUTION = {R.string.uv_precaution_low, R.string.uv_precaution_moderate,
            R.string.uv_precaution_high, R.string.uv_precaution_very_high, R.string.uv_precaution_extreme};
    private static final int[] TIP = {R.string.uv_tip_low, R.string.uv_tip_moderate,
            R.string.uv_tip_high, R.string.uv_tip_very_high, R.string.uv_tip_extreme};
    private static final int[] ICON = {R.drawable.uv_level_low, R.drawable.uv_level_moderate,
            R.drawable.uv_level_high, R.drawable.uv_level_very_high, R.drawable.uv_level_extreme};
    private static final int[] COLOR = {0xff3ea72d, 0xffe8b000, 0xfff18b00, 0xffe53210, 0xffb567a4};
    /** Bits: 1 seek shade, 2 sunscreen, 4 sunglasses, 8 hat. */
    private static final int[] PRECAUTION_MASK = {4, 14, 15, 15, 15};
    /** Bits: 1 on the screen, 2 e-mail, 4 SMS, 8 notification. */
    private static final int[] ALERTS = {0, 1, 9, 13, 15};

    /** The category of a level: 0-2 low, 3-5 moderate, 6-7 high, 8-10 very high, 11+ extreme. */
    private static int category(int uvIndex) {
        if (uvIndex <= 2) return 0;
        if (uvIndex <= 5) return 1;
        if (uvIndex <= 7) return 2;
        if (uvIndex <= 10) return 3;
        return 4;
    }

    /** The category name of the level, as a string resource. */
    public static int getDayName(int uvIndex) {
        return uvIndex < 0 ? R.string.uv_no_reading : CATEGORY[category(uvIndex)];
    }

    /** The level as shown: its number, or "--" without a reading. */
    public static String getLevelLabel(int uvIndex) {
        return uvIndex < 0 ? "--" : uvIndex >= 11 ? "11+" : String.valueOf(uvIndex);
    }

    public static int getLevelColor(int uvIndex) {
        return uvIndex < 0 ? 0xff808080 : COLOR[category(uvIndex)];
    }

    public static int getIconResource(Context context, int uvIndex) {
        return uvIndex < 0 ? R.drawable.uv_level_none : ICON[category(uvIndex)];
    }

    public static String getAdvice(Context context, int uvIndex) {
        return uvIndex < 0 ? "" : context.getString(ADVICE[category(uvIndex)]);
    }

    public static String getDescription(Context context, int uvIndex) {
        return uvIndex < 0 ? context.getString(R.string.uv_no_reading) : context.getString(DESCRIPTION[category(uvIndex)]);
    }

    public static String getTip(Context context, int uvIndex) {
        return uvIndex < 0 ? "" : context.getString(TIP[category(uvIndex)]);
    }

    public static int getPrecaution(int uvIndex) {
        return uvIndex < 0 ? R.string.uv_no_reading : PRECAUTION[category(uvIndex)];
    }

    public static int getPrecautionMask(int uvIndex) {
        return uvIndex < 0 ? 0 : PRECAUTION_MASK[category(uvIndex)];
    }

    public static int getAlertFlags(int uvIndex) {
        return uvIndex < 0 ? 0 : ALERTS[category(uvIndex)];
    }
}
