/*
 * Checks that settings written through one AppSettings instance are read back by a second instance
 * made with createInstance for the same context. The device rules are checked as well: the device
 * set as target stays the primary device even after another device is saved, and clearing the
 * active device keeps the other paired device.
 */
package app.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ble.BleUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void settingsAndPairedDevicesOutliveTheInstance() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.createInstance(context);
        settings.setWeight(72.5f);
        settings.setUnits("imperial");
        settings.setGoalReminderATime(17, 30);
        // The cast picks the constructor whose first parameter is a String, so the band is stored
        // with no UUID.
        AppSettings.DeviceInfo band = new AppSettings.DeviceInfo((String) null, "00:11:22:33:44:55", "Q-Band");
        settings.setTargetDevice(band);
        settings.persist();
        // saveDevice runs after persist() and no later persist() follows, yet the second instance
        // finds the strap, so the test expects saveDevice to store on its own.
        settings.saveDevice(new AppSettings.DeviceInfo(BleUuids.HEART_RATE_ALIAS2, "66:77:88:99:AA:BB", "Strap"));

        AppSettings again = AppSettings.createInstance(context);
        assertEquals(72.5f, again.getWeight(), 0f);
        // The pending flag set by setWeight is expected to survive the reload too.
        assertTrue(again.isWeightPending());
        assertEquals(false, again.isMetric());
        assertEquals(17, again.getGoalReminderATime()[0]);
        assertEquals("the band, not the strap", "00:11:22:33:44:55", again.getPrimaryDevice().address);
        assertEquals("66:77:88:99:AA:BB", again.findDevice(BleUuids.HEART_RATE_ALIAS2).address);
        assertTrue(again.isKnownDevice("00:11:22:33:44:55"));

        // Passing null drops the primary device but leaves the device saved under the heart-rate
        // UUID.
        again.setActiveDevice(null);
        assertNull("forgetting the band keeps the strap", again.getPrimaryDevice());
        assertEquals("Strap", again.getPairedDevice(BleUuids.HEART_RATE_ALIAS2).name);
    }
}
