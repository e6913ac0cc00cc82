/*
 * Draws the frame drawable across the bounds, and over it a rounded bar whose width is progress
 * percent of the bounds width. The bar is painted with the fill bitmap through a BitmapShader that
 * repeats horizontally and clamps vertically. setProgress either jumps to the clamped value or
 * runs a 500 ms animator from the current value. start runs an endless 1000 ms linear animator
 * that shifts the shader by up to one bitmap width. Both animators only write a field and call
 * invalidateSelf, and draw reads those fields.
 */
package app.heartrate;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A progress bar: the frame drawable over its whole bounds, filled from the left to the given
 * percent with the fill bitmap (repeated), its ends rounded by radius. Animated, the fill moves
 * to a new value over a short time; started, the pattern keeps sliding while work goes on.
 */
public class ProgressDrawable extends Drawable implements Animatable {

    private final Bitmap fill;
    private final Drawable frame;
    private final float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shift = new Matrix();
    /**
     * Percent, 0 to 100, written by setProgress or its animator.
     */
    private float progress;
    /**
     * Horizontal shift of the pattern in pixels, from 0 to the fill width.
     */
    private float offset;
    private ValueAnimator progressAnimator;
    private ValueAnimator slideAnimator;

    public ProgressDrawable(Context context, Bitmap fill, Drawable frame, float radius) {
        this.fill = fill;
        this.frame = frame;
        this.radius = radius;
        paint.setShader(new BitmapShader(fill, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
    }

    /** percent 0 to 100; values outside are clamped. */
    public void setProgress(float percent, boolean animate) {
        float target = Math.max(0f, Math.min(100f, percent));
        // Cancelling first stops the old animator's updates from overwriting the new target. A new
        // animation starts from the value reached so far: stopped at 40 on the way from 20 to 80,
        // a target of 60 animates from 40 to 60.
        if (progressAnimator != null) progressAnimator.cancel();
        if (!animate) {
            progress = target;
            invalidateSelf();
            return;
        }
        progressAnimator = ValueAnimator.ofFloat(progress, target).setDuration(500);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        progressAnimator.start();
    }

    @Override
    public void start() {
        if (isRunning()) return;
        // The tiles repeat every bitmap width, so sliding by exactly one width looks the same at
        // the end and the start of each loop. Each restart from 0 therefore shows no jump.
        slideAnimator = ValueAnimator.ofFloat(0f, fill.getWidth()).setDuration(1000);
        slideAnimator.setRepeatCount(ValueAnimator.INFINITE);
        slideAnimator.setInterpolator(new LinearInterpolator());
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        slideAnimator.start();
    }

    @Override
    public void stop() {
        if (slideAnimator != null) slideAnimator.cancel();
        // Nulling the animator makes isRunning false, so the next start builds a new animator.
        slideAnimator = null;
    }

    @Override
    public boolean isRunning() {
        return slideAnimator != null && slideAnimator.isRunning();
    }

    /** Stops the animations and frees the fill bitmap; the drawable is not drawn again. */
    public void release() {
        stop();
        if (progressAnimator != null) progressAnimator.cancel();
        // A recycled bitmap must not be drawn; draw checks isRecycled for this, so afterwards only
        // the frame appears.
        fill.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        frame.setBounds(bounds);
        frame.draw(canvas);
        // At 0 the bar is skipped entirely rather than drawn with zero width.
        if (fill.isRecycled() || progress <= 0f) return;
        // With bounds from 0 to 200 and progress 25, the bar's right edge is 0 + 200 × 25 / 100 =
        // 50.
        RectF bar = new RectF(bounds.left, bounds.top, bounds.left + bounds.width() * progress / 100f, bounds.bottom);
        // Translating by bounds.left pins the tiles to the bar's left edge, and adding offset
        // slides them to the right as the animator runs.
        shift.setTranslate(bounds.left + offset, bounds.top);
        paint.getShader().setLocalMatrix(shift);
        canvas.drawRoundRect(bar, radius, radius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return frame.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frame.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        frame.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        frame.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The rounded ends and the unfilled part leave pixels uncovered, so the result is never
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
