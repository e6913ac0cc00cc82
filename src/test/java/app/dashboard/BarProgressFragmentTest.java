/*
 * Adds a BarProgressFragment to a bare activity with commitNow, so its view exists at once, then
 * checks how setProgress formats the value and the percent.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.branotix.fenvazo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarProgressFragmentTest {
    @Test
    public void showsValueAndCappedPercentFromLinkedLayout() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BarProgressFragment fragment = BarProgressFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // 2500 of 2000 is 125%, and the value shows a thousands separator.
        fragment.setProgress(2500, 2000);
        assertEquals("2,500", ((TextView) fragment.getView().findViewById(R.id.txtValue)).getText().toString());
        assertEquals("125%", ((TextView) fragment.getView().findViewById(R.id.txtPercent)).getText().toString());

        // 50000 of 10 would be 500000%; the shown percent stops at 999%.
        fragment.setProgress(50000, 10);
        assertEquals("999%", ((TextView) fragment.getView().findViewById(R.id.txtPercent)).getText().toString());
    }
}
