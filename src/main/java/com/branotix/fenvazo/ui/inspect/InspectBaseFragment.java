/*
 * Abstract base for the inspect panel fragments, which share one attribute set taken from an
 * InspectController found up the parent fragment chain. onCreate walks that chain (through host,
 * tabs or other base fragments) and copies the controller's attr and detailAttr, so all children
 * of one controller see the same objects. Subclasses supply bindAttr to fill views and
 * onAttrUpdated to react to new data. refreshIfCurrent forwards an update only when no newer
 * request is pending and the attribute still matches the host's page type and position.
 */
package com.branotix.fenvazo.ui.inspect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public abstract class InspectBaseFragment extends Fragment {
    private static final String TAG = InspectBaseFragment.class.getName();

    protected InspectAttr detailAttr;
    protected InspectAttr attr;

    protected void onVisibilityChanged(boolean fgVisible) {
    }


    protected abstract void onAttrUpdated(InspectAttr attr);

    protected abstract void bindAttr(InspectAttr attr);


    // Passes the attribute on only while it still matches the host's current page and position.
    protected void refreshIfCurrent() {
        // A requestSeq above loadedSeq means a newer load is still outstanding, so this older
        // result is dropped.
        if (attr.requestSeq > attr.loadedSeq) return;
        InspectController host = findHostFragment();
        // With no host found, the page and position checks are skipped and the update goes
        // through.
        if (host != null) {
            if (host.pageType != attr.pageType) return;
            if (host.currentPosition != attr.getPosition()) return;
        }
        onAttrUpdated(attr);
    }


    protected boolean isFragmentResumed(final Fragment fragment) {
        if (fragment == null) return false;
        if (!fragment.isResumed()) return false;
        return true;
    }

    protected void setColorIconDrawable(int iconSize, final TextView textView, int color) {
        Bitmap bitmap;
        Canvas canvas = new Canvas();
        // Draws a square icon of one solid colour, iconSize pixels per side, and puts it at the
        // start of the text.
        bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        canvas.drawColor(color);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        textView.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, null, null);
    }

    /**
     * Returns the direct InspectHostFragment parent, or asks a tabs parent to find it; any other
     * parent gives null.
     */
    InspectHostFragment findDayFragment() {
        InspectHostFragment rv = null;
        Fragment parent = getParentFragment();
        if (parent instanceof InspectHostFragment) {
            rv = (InspectHostFragment) parent;
        }
        else if (parent instanceof InspectTabsFragment) {
            rv = ((InspectTabsFragment) parent).findDayFragment();
        }
        return rv;
    }

    /**
     * Climbs parent fragments recursively until one is an InspectController; null if the chain
     * ends without one.
     */
    InspectController findHostFragment() {
        InspectController rv = null;
        Fragment parent = getParentFragment();
        if (parent instanceof InspectController) {
            rv = (InspectController) parent;
        } else if (parent instanceof InspectHostFragment) {
            InspectHostFragment dayParent = (InspectHostFragment) parent;
            rv = dayParent.findHostFragment();
        } else if (parent instanceof InspectBaseFragment) {
            InspectBaseFragment childParent = (InspectBaseFragment) parent;
            rv = childParent.findHostFragment();
        }
        return rv;
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        InspectController pager = findHostFragment();
        // Without a controller, detailAttr and attr stay null.
        if (pager == null) return;
        detailAttr = pager.detailAttr;
        attr = pager.attr;
    }

}
