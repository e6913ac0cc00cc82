/*
 * Checks the unit conversions in AppUtils2 and DrawCircleView's weight splitting against fixed
 * inputs and expected results.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.branotix.fenvazo.ui.settings.DrawCircleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unit conversions the imperial screens and the weight entry rest on. */
@RunWith(RobolectricTestRunner.class)
public class UnitConversionTest {

    @Test
    public void distancesWeightsAndPacesConvert() {
        // 68.04 kg gives about 150 lb; 10 mi comes back as a whole 16 km and 100 m as 328 ft.
        assertEquals(150.0f, AppUtils2.kgToPounds(68.04f), 0.01f);
        assertEquals(6.21371, AppUtils2.kmToMiles(10), 1e-6);
        assertEquals(16, AppUtils2.milesToKm(10L));
        assertEquals(328, AppUtils2.metersToFeet(100));
        // 5:00 a kilometre is 8:02 a mile.
        assertEquals(482, AppUtils2.paceKmToMile(300));
    }

    @Test
    public void weightEntryShowsWholeAndTenthsInTheChosenUnit() {
        // With true the kilograms are split as whole pounds and tenths, {150, 0}; with false 70.55
        // kg splits into {70, 6}, and toWeight(70, 6) rebuilds 70.6.
        assertArrayEquals(new int[] { 150, 0 }, DrawCircleView.splitWeight(68.04f, true));
        assertArrayEquals(new int[] { 70, 6 }, DrawCircleView.splitWeight(70.55f, false));
        assertEquals(70.6f, DrawCircleView.toWeight(70, 6), 1e-4f);
    }
}
