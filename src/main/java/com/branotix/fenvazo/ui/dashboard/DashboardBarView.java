/*
 * A horizontal progress bar that fills the view with a background color and paints a second
 * rectangle from the left edge over a fraction of the width. The two colors come from styled
 * attributes, with defaults. onSizeChanged builds the full rectangle that onDraw reads, so a size
 * must be set before the first draw. setProgressRate stores the clamped fraction that onDraw uses
 * next.
 */
package com.branotix.fenvazo.ui.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.branotix.fenvazo.R;

public class DashboardBarView extends View {

    private final static String TAG = DashboardBarView.class.getSimpleName();

    /**
     * Defaults, used both when an attribute is absent and when reading it throws.
     */
    private final static int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#3ABEC0");
    private final static int DEFAULT_PROGRESS_COLOR = Color.parseColor("#2CB0B0");

    private int backgroundColor;
    private int progressColor;

    /**
     * Fraction of the width to fill, kept between 0 and 1 by setProgressRate.
     */
    private float progressRate = 0;

    private RectF fullRect;
    private RectF progressRect;

    private final Paint backgroundPaint;
    private final Paint progressPaint;

    public DashboardBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        backgroundColor = DEFAULT_BACKGROUND_COLOR;
        progressColor = DEFAULT_PROGRESS_COLOR;

        // Index 0 of idList31 is the background color and index 1 is the progress color; getColor
        // returns the passed default when the attribute is not set.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.idList31);
        try {
            backgroundColor = array.getColor(0, backgroundColor);
            progressColor = array.getColor(1, progressColor);
        } catch (Exception e) {
            backgroundColor = DEFAULT_BACKGROUND_COLOR;
            progressColor = DEFAULT_PROGRESS_COLOR;
        }
        // Runs outside the try, so the array is recycled on both the normal path and the exception
        // path.
        array.recycle();

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(progressColor);
    }

    public float getProgressRate() {
        return progressRate;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(fullRect, backgroundPaint);

        // Copies the full rectangle so the top, bottom and left stay the same and only the right
        // edge moves; for example, width 300 and rate 0.4 give a right edge of 120.
        progressRect = new RectF(fullRect);
        progressRect.right = fullRect.width() * progressRate;
        canvas.drawRect(progressRect, progressPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Origin is the view's own top-left corner, which is why width times rate is directly the
        // right edge.
        fullRect = new RectF(0, 0, w, h);
    }

    // 値は0以上1以下
    public void setProgressRate(float rate) {
        // Out-of-range input is clamped, not rejected: -0.2 becomes 0 and 1.5 becomes 1.
        if (rate < 0) {
            rate = 0;
        }
        if (rate > 1) {
            rate = 1;
        }
        progressRate = rate;
    }
}
