/*
 * A TextView that keeps an integer percentage and shows it with a percent sign; the draw and size
 * overrides only defer to TextView.
 */
package com.branotix.fenvazo.ui.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class DashboardPercentageTextView extends TextView {

	private final static String TAG = DashboardPercentageTextView.class.getSimpleName();

	private int percentage;

	public DashboardPercentageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getPercentage() {
		return percentage;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * The stored value and the displayed text change together; 7 shows as "7%".
	 */
	public void setPercentage(int p) {
		percentage = p;
		setText(String.format("%d%%", p));
	}
}
