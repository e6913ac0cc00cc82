/*
 * Checks that the dp and px conversions scale with the screen density, running under Robolectric's
 * xhdpi qualifier, and that each conversion undoes the other.
 */
package display;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpScaleWithTheScreenDensity() {
        Context context = RuntimeEnvironment.getApplication();
        // Under xhdpi the display density is 2, so 14 dp should give 28 px; the 0.001 delta
        // absorbs float rounding.
        assertEquals(28f, DisplayUtils.dpToPx(14, context), 0.001f);
        // Converting those 28 px back should return the original 14 dp.
        assertEquals(14f, DisplayUtils.pxToDp(28f, context), 0.001f);
    }
}
