package com.branotix.fenvazo.ui.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The circle around the weight input, and the reading of a picker pair as one number (whole part
 * and tenths, so 70 and 5 give 70.5).
 */
public final class DrawCircleView extends View {
    /** The weight shown, in kilograms. */
    public float weight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - 2, paint);
    }

    static float toDecimal(int whole, int tenths) {
        return whole + tenths / 10f;
    }

    public static float toWeight(int whole, int tenths) {
        return toDecimal(whole, tenths);
    }

    /** A weight in kilograms as the whole part and the tenths shown, in pounds when imperial. */
    public static int[] splitWeight(float kilograms, boolean imperial) {
        int tenths = Math.round((imperial ? kilograms / 0.45359236f : kilograms) * 10);
        return new int[] { tenths / 10, tenths % 10 };
    }

    /** The icon of a BMI's band: under 19, up to 24.9, up to 29.9, above. */
    public static int getStatusIcon(float bmi) {
        if (bmi < 19) return com.branotix.fenvazo.R.drawable.icon_bmi_underweight;
        if (bmi <= 24.9f) return com.branotix.fenvazo.R.drawable.icon_bmi_normal;
        if (bmi <= 29.9f) return com.branotix.fenvazo.R.drawable.icon_bmi_overweight;
        return com.branotix.fenvazo.R.drawable.icon_bmi_obese;
    }
}
