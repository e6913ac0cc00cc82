package com.branotix.fenvazo.ui.settings;

/**
 * What SettingSeekBar uses of the circle view: a picker pair read as one number (whole part and
 * tenths, so 70 and 5 give 70.5).
 */
public final class DrawCircleView {

    private DrawCircleView() {
    }

    static float toDecimal(int whole, int tenths) {
        return whole + tenths / 10f;
    }

    /** The icon of a BMI's band: under 19, up to 24.9, up to 29.9, above. */
    public static int getStatusIcon(float bmi) {
        if (bmi < 19) return com.branotix.fenvazo.R.drawable.icon_bmi_underweight;
        if (bmi <= 24.9f) return com.branotix.fenvazo.R.drawable.icon_bmi_normal;
        if (bmi <= 29.9f) return com.branotix.fenvazo.R.drawable.icon_bmi_overweight;
        return com.branotix.fenvazo.R.drawable.icon_bmi_obese;
    }
}
