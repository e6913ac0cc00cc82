package com.branotix.fenvazo.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The main screen's drawer (the layout's root, id 2131231272): a DrawerLayout; MainActivity's
 * toggle opens the tapped entry once it has closed.
 */
public class MaDrawerLayout extends DrawerLayout {

    public MaDrawerLayout(Context context) {
        super(context);
    }

    public MaDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
