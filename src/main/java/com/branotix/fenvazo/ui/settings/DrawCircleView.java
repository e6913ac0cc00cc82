package com.branotix.fenvazo.ui.settings;

/**
 * What SettingSeekBar uses of the circle view: a picker pair read as one number (whole part and
 * tenths, so 70 and 5 give 70.5).
 */
final class DrawCircleView {

    private DrawCircleView() {
    }

    static float toDecimal(int whole, int tenths) {
        return whole + tenths / 10f;
    }
}
