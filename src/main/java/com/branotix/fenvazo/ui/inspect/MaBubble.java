package com.branotix.fenvazo.ui.inspect;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A small bubble of up to three text lines that a chart shows over the point picked. */
public class MaBubble extends LinearLayout {

    /** The lines to show; an empty line may be hidden with setLineVisible. */
    public static class BubbleData {
        public final String[] lines = {"", "", ""};
    }

    private final TextView[] lineViews = new TextView[3];

    public MaBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xf0ffffff);
        bg.setStroke(1, 0xff9e9e9e);
        bg.setCornerRadius(pad);
        setBackground(bg);
        for (int i = 0; i < lineViews.length; i++) {
            lineViews[i] = new TextView(context);
            lineViews[i].setTextColor(0xff303030);
            addView(lineViews[i]);
        }
    }

    /** Shows the data's lines; no data hides the bubble. */
    public void setBubble(BubbleData data) {
        if (data == null) {
            setVisible(false);
            return;
        }
        for (int i = 0; i < lineViews.length; i++) lineViews[i].setText(data.lines[i]);
        setVisible(true);
    }

    public void setLineVisible(int line, boolean visible) {
        lineViews[line].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLineColor(int line, int color) {
        lineViews[line].setTextColor(color);
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
