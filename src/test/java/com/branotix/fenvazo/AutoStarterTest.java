/*
 * Calls AutoStarter.onReceive directly with a boot intent, first with default settings and then
 * with auto start turned off, and checks which service start the shadow application recorded.
 */
package com.branotix.fenvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.fitness.AppSettings;

import com.branotix.ilib.service.SensorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The boot receiver as the manifest registers it: a boot starts the band's service. */
@RunWith(RobolectricTestRunner.class)
public class AutoStarterTest {

    @Test
    public void bootStartsTheSensorServiceUnlessAutoStartIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        // a phone with Bluetooth LE, as the app finds it when it starts
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // BleEnvironment is initialised only after the LE feature is declared on the shadow
        // package manager.
        ble.BleEnvironment.initialize(app);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new AutoStarter().onReceive(app, boot);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SensorService.class.getName(), started.getComponent().getClassName());
        // The started intent must target SensorService and carry the auto-start action.
        assertEquals("com.branotix.ilib.service.ACTION_AUTO_START", started.getAction());

        // getNextStartedService has already taken the first start off the queue, so null below
        // means the second boot started nothing.
        AppSettings.getInstance(app).setAutoStartApp(false);
        new AutoStarter().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
