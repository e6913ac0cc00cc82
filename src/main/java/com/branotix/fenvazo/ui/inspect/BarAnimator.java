package com.branotix.fenvazo.ui.inspect;

import android.animation.ValueAnimator;

import logging.Logger;

/**
 * Grows a chart bar from one pixel position to another. DUMMY stands for a bar that has finished
 * growing (or never grows); a bucket whose values are reset stops its bar.
 */
public class BarAnimator extends ValueAnimator {
    private static final String TAG = BarAnimator.class.getSimpleName();
    public static final BarAnimator DUMMY = new BarAnimator();
    public String tag = "";
    private Object target;

    public static BarAnimator create(float from, float to) {
        BarAnimator a = new BarAnimator();
        a.setFloatValues(from, to);
        return a;
    }

    /** Whether the listener is a bar that is still growing. */
    public static boolean isActive(BarAnimator animator) {
        return animator != null && animator != DUMMY && animator.isRunning();
    }

    @Override
    public void setTarget(Object target) {
        this.target = target;
    }

    /** What the bar belongs to (a bucket or a chart). */
    public Object getTarget() {
        return target;
    }

    public void trace(String where) {
        Logger.debug(TAG, tag + " " + where + (isRunning() ? " running" : " idle"));
    }

    /** What the bar's bucket tells of its changes. */
    public void onChanged(String what) {
        if (this != DUMMY && "init".equals(what)) cancel();
    }
}
