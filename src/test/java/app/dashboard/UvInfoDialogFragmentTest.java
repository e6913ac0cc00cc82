/*
 * Opens the UV info dialog at level 5 inside a Robolectric activity and checks how horizontal
 * swipes on its content change the shown level and category. A rightward swipe raises the level by
 * one, a leftward swipe lowers it, and the level stops at both ends.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.branotix.fenvazo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UvInfoDialogFragmentTest {

    /**
     * Sends a down, a move to the halfway point and an up at fixed y 100, within 40 ms, straight
     * to the view's dispatchTouchEvent.
     */
    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void swipesThroughTheUvLevels() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UvInfoDialogFragment dialog = UvInfoDialogFragment.newInstance(5);
        dialog.show(activity.getSupportFragmentManager(), "DIALOG_UV_PROTECTION");
        // Runs the pending show transaction, so getDialog() is non-null and its views exist.
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getDialog().findViewById(R.id.intero_content);
        assertEquals("5", text(root, R.id.uv_advice));
        assertEquals("Moderate", text(root, R.id.uv_category));

        swipe(root, 100, 500);
        assertEquals("6", text(root, R.id.uv_advice));
        assertEquals("High", text(root, R.id.uv_category));

        // Eight more swipes from 6 would reach 14, yet the text reads 11+, so the level holds at
        // its top.
        for (int i = 0; i < 8; i++) swipe(root, 100, 500);
        assertEquals("11+", text(root, R.id.uv_advice));
        assertEquals("Extreme", text(root, R.id.uv_category));

        // Fifteen leftward swipes from the top would pass below zero; reading 0 shows the lower
        // end holds too.
        for (int i = 0; i < 15; i++) swipe(root, 500, 100);
        assertEquals("0", text(root, R.id.uv_advice));
        assertEquals("Low", text(root, R.id.uv_category));
    }
}
