/*
 * Extends the pager's touch handling so that swiping can be blocked while pages can still be
 * changed in code. Touches with more than one pointer are dropped while a child has asked the
 * pager not to intercept, and exceptions thrown by the base dispatch are swallowed.
 */
package com.branotix.fenvazo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose paging can be turned on or off through setPagingEnabled.
 */
public class ViewPagerEx extends ViewPager {

    private static final String TAG = ViewPagerEx.class.getSimpleName();
    private boolean pagingEnabled = true;

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds the last value passed to requestDisallowInterceptTouchEvent; dispatchTouchEvent reads
     * it.
     */
    private boolean disallowIntercept;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int cnt = ev.getPointerCount();
        // With two or more pointers while a child holds disallow-intercept, the event is refused
        // outright, so neither the pager nor its children see it.
        if (cnt > 1 && disallowIntercept) {
            return false;
        }

        // Any exception from the base dispatch is swallowed and the event is reported as not
        // handled.
        try {
            boolean ret = super.dispatchTouchEvent(ev);
            return ret;
        } catch ( Exception e) {
            ;
        }

        return false;

     }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When paging is disabled the pager never intercepts, so children still receive touches
        // but drags do not change the page; setCurrentItem is not affected.
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

}
