/*
 * Walks a laid-out view tree and returns one message per problem found in the views the class
 * comment describes. faults starts a depth-first check at the root, and check visits shown
 * children before their parent. For each view, check first decides whether it matters: it has
 * text, it is a clickable control, or it is a non-group view with an id. It then tests the view's
 * size and on-screen share, what is drawn over its centre, where a touch at that centre lands,
 * whether a control shows anything and whether its text matches the colour behind it. The helpers
 * search the root again from a point, walk parent chains or format names; no state is kept between
 * calls.
 */
package com.branotix.fenvazo;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user can't use on a screen: a control or text the code uses (an id, a click, a word) that
 * is shown yet 0 px, off the screen, drawn over by another view, not reached by a touch at its
 * middle, without a word or picture, or in the colour of its background.
 */
final class ScreenCheck {
    private ScreenCheck() {
    }

    /**
     * The list is empty when nothing is found; messages come in the order check visits views.
     */
    static List<String> faults(View root) {
        List<String> out = new ArrayList<>();
        check(root, root, out);
        return out;
    }

    private static void check(View root, View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are checked first, so a faulty child is reported before its parent.
            for (int i = 0; i < g.getChildCount(); i++) check(root, g.getChildAt(i), out);
        }
        // An empty list or grid has nothing to use, so after its children it is left out.
        if (v instanceof AdapterView && ((AdapterView<?>) v).getCount() == 0) return;
        boolean text = v instanceof TextView && ((TextView) v).getText().length() > 0;
        // A clickable plain container without a background is not treated as a control, but a
        // clickable AdapterView or clickable non-group view is.
        boolean control = v.isClickable() && !(v instanceof ViewGroup && !(v instanceof AdapterView) && v.getBackground() == null);
        // A view with neither text nor a control counts only when it has an id and is not a group.
        if (!text && !control && (v.getId() == View.NO_ID || v instanceof ViewGroup)) return;
        String name = name(v);
        // a view of its own class (a chart, a ring) draws itself
        boolean drawn = !(v instanceof ViewGroup || v instanceof TextView || v instanceof ImageView) && v.getClass() != View.class;
        // A zero-size view is reported only when it has text, is a control or draws itself; a view
        // with only an id passes, and no further checks run.
        if (v.getWidth() <= 0 || v.getHeight() <= 0) {
            if (text || control || drawn) out.add(name + " is 0 px (" + v.getWidth() + "x" + v.getHeight() + ")");
            return;
        }
        Rect seen = new Rect();
        boolean shown = v.getGlobalVisibleRect(seen);
        // Off the screen means nothing is visible and no parent scrolls either way, or under half
        // the width shows with no sideways scroller, or under half the height with no vertical
        // one; a 200 px wide view showing 90 px fails, since 180 < 200.
        if (!shown && !inScroller(v, true) && !inScroller(v, false)
            || shown && (seen.width() * 2 < v.getWidth() && !inScroller(v, false) || seen.height() * 2 < v.getHeight() && !inScroller(v, true))) {
            out.add(name + " is off the screen" + where(v));
            return;
        }
        // A view that is hidden yet inside a scroller can be scrolled into sight, so the point
        // checks are skipped.
        if (!shown) return;
        int x = seen.centerX(), y = seen.centerY();
        // Covering is checked only for views that paint or draw themselves; the top painting view
        // at the centre may be the view itself or one of its ancestors or descendants without a
        // fault.
        View top = paints(v) || drawn ? topDrawn(root, x, y) : null;
        if (top != null && !related(top, v)) out.add(name + " is covered by " + name(top) + where(v));
        if (control) {
            // The touch is simulated at the centre of the visible part, and the view that takes it
            // must be this control or one of its ancestors or descendants.
            View handler = hit(root, x, y);
            if (handler == null || !related(handler, v)) {
                out.add(name + " is not reached by a touch (" + (handler == null ? "none" : name(handler)) + ")" + where(v));
            }
            // An empty TextView control passes if it is checkable or has a hint, a left or top
            // compound drawable, or a background.
            if (v instanceof TextView && !text && !(v instanceof android.widget.Checkable)
                && ((TextView) v).getHint() == null && ((TextView) v).getCompoundDrawables()[0] == null
                && ((TextView) v).getCompoundDrawables()[1] == null && v.getBackground() == null) {
                out.add(name + " has no word or picture");
            }
            if (v instanceof ImageView && ((ImageView) v).getDrawable() == null && v.getBackground() == null) {
                out.add(name + " has no picture");
            }
        }
        if (text) {
            int fg = ((TextView) v).getCurrentTextColor();
            Integer bg = background(v);
            // background yields a colour only when an opaque plain colour lies behind the text.
            if (bg != null && close(fg, bg)) out.add(name + " is drawn in its background's colour #" + Integer.toHexString(fg));
        }
    }

    /** Whether a parent scrolls the view into sight: down (a list, a scroll view) or across (a pager). */
    private static boolean inScroller(View v, boolean down) {
        // Vertical means a ScrollView, an AbsListView, a NestedScrollView by class name, or a
        // RecyclerView that can scroll up or down now; sideways means a HorizontalScrollView, a
        // ViewPager by class name, or any RecyclerView.
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            String type = p.getClass().getName();
            if (down ? p instanceof ScrollView || p instanceof AbsListView || type.contains("NestedScrollView")
                || type.contains("RecyclerView") && ((View) p).canScrollVertically(1) | ((View) p).canScrollVertically(-1)
                : p instanceof HorizontalScrollView || type.contains("ViewPager") || type.contains("RecyclerView")) return true;
        }
        return false;
    }

    /**
     * The last view drawn at the point that draws something of its own: a background, a picture or
     * a word (a chart's layers draw on a clear ground and are stacked on purpose).
     */
    private static View topDrawn(View v, int x, int y) {
        // A hidden or fully transparent view, or one not containing the point, can't be on top.
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0 || !contains(v, x, y)) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are tried last to first, since later children draw over earlier ones; the
            // group itself counts only if no child paints there and the group paints.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View t = topDrawn(g.getChildAt(i), x, y);
                if (t != null) return t;
            }
        }
        return paints(v) ? v : null;
    }

    private static boolean paints(View v) {
        Drawable bg = v.getBackground();
        // A colour background with alpha 0 does not count; any other background, an image's
        // drawable or non-empty text does.
        return bg != null && !(bg instanceof ColorDrawable && ((ColorDrawable) bg).getAlpha() == 0)
            || v instanceof ImageView && ((ImageView) v).getDrawable() != null
            || v instanceof TextView && ((TextView) v).getText().length() > 0;
    }

    /** Whom a touch at the point reaches, as ViewGroup dispatches it (children from the top). */
    private static View hit(View v, int x, int y) {
        if (v.getVisibility() != View.VISIBLE || !contains(v, x, y)) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            List<View> order = new ArrayList<>();
            for (int i = 0; i < g.getChildCount(); i++) order.add(g.getChildAt(i));
            // Children are ordered by Z, the stable sort keeping child order among equals, and
            // tried from the highest, so a raised view or else the later sibling gets the touch
            // first.
            order.sort((a, b) -> Float.compare(a.getZ(), b.getZ()));
            for (int i = order.size() - 1; i >= 0; i--) {
                View h = hit(order.get(i), x, y);
                if (h != null) return h;
            }
        }
        // A view that would not take the touch returns null, so the search goes on to the views
        // below it.
        boolean takes = v.isClickable() || v.isLongClickable() || v instanceof AdapterView || v instanceof ScrollView
            || v instanceof HorizontalScrollView || v.getClass().getName().contains("ViewPager");
        return takes ? v : null;
    }

    private static boolean contains(View v, int x, int y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The box is half-open: the pixel at left + width is outside.
        return x >= at[0] && y >= at[1] && x < at[0] + v.getWidth() && y < at[1] + v.getHeight();
    }

    private static boolean related(View a, View b) {
        return a == b || isAncestor(a, b) || isAncestor(b, a);
    }

    private static boolean isAncestor(View ancestor, View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) if (p == ancestor) return true;
        return false;
    }

    private static Integer background(View v) {
        // The walk goes upward from the view: a translucent colour is passed over, an opaque
        // colour is the answer, and any other drawable makes the colour unknown.
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            Drawable d = ((View) p).getBackground();
            if (d instanceof ColorDrawable && ((ColorDrawable) d).getAlpha() == 255) return ((ColorDrawable) d).getColor();
            if (d != null && !(d instanceof ColorDrawable)) return null;
        }
        return null;
    }

    private static boolean close(int a, int b) {
        // Text below alpha 0x40 counts as matching whatever the background.
        if ((a >>> 24) < 0x40) return true;
        // The sum of the red, green and blue distances, with alpha ignored: #777777 on #666666
        // gives 17 × 3 = 51 < 60, so it is reported.
        int d = Math.abs(((a >> 16) & 255) - ((b >> 16) & 255)) + Math.abs(((a >> 8) & 255) - ((b >> 8) & 255)) + Math.abs((a & 255) - (b & 255));
        return d < 60;
    }

    private static String where(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return " at " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight();
    }

    static String name(View v) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // An id with no resource entry, such as one set in code, falls back to its hex
                // value.
                id = "#" + v.getResources().getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException e) {
                id = "#" + Integer.toHexString(v.getId());
            }
        }
        String word = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // A quoted text over 30 characters is cut to its first 28 characters and closed with a
        // quote.
        if (word.length() > 30) word = word.substring(0, 28) + "\"";
        return v.getClass().getSimpleName() + id + word;
    }
}
