/*
 * Checks that, on the main screen with a saved band and bound services, the drawer's help row
 * opens a guide menu dialog whose pick starts the touch-step screen. The test saves the device and
 * a preference, registers real service binders, builds the activity, and then drives the drawer by
 * hand. Frames are drawn and the clock is advanced until the dialog fragment appears, and only
 * then are the dialog's rows, button and click result checked.
 */
package com.branotix.fenvazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.branotix.ilib.service.SensorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import ble.BleUuids;

/** The help guide menu that the main screen's drawer opens for a band with the touch guide. */
@RunWith(RobolectricTestRunner.class)
public class OptionMenuDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** SensorService keeps the settings of this test's application for the whole process. */
    @After
    public void forgetTheSettingsCache() {
        // Clearing the static instance after each test means the next test builds it again against
        // its own application.
        StorageHelper.instance = null;
    }

    @Test
    public void theHelpRowListsTheGuidesAndOpensThePickedOne() {
        AppSettings.getInstance(app).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1069, "00:18:8C:50:00:23", "Wristband"));
        // commit() writes at once, so the activity built below already reads the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MA_KEY_REMINDER_MSG_SDK_26", true).commit();
        // Each service is created for real and its binder is registered for its intent, so the
        // activity's bindService calls connect during setup.
        for (Class<? extends Service> type : java.util.Arrays.asList(SensorService.class, TTSService.class, LocService.class)) {
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    Robolectric.buildService(type, intent).create().get().onBind(intent));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks the activity posted while it was starting.
        shadowOf(Looper.getMainLooper()).idle();

        // the drawer's help row (the ninth: the firmware row is hidden), then the drawer sliding shut
        DrawerLayout drawer = main.findViewById(2131231272);
        ListView rows = main.findViewById(2131231608);
        // openDrawer needs the drawer's direct child, so the walk climbs from the list until the
        // parent is the DrawerLayout.
        View drawerView = rows;
        while (drawerView.getParent() != drawer) drawerView = (View) drawerView.getParent();
        drawer.openDrawer(drawerView, false);
        rows.performItemClick(rows.getAdapter().getView(8, null, rows), 8, 8);
        Canvas frame = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        // Each pass draws one frame and moves the main-thread clock 16 ms, for at most 60 passes
        // (about 960 ms), and stops once the fragment is added.
        for (int i = 0; i < 60 && main.getSupportFragmentManager().findFragmentByTag("OPTION_GUIDE_MENU") == null; i++) {
            main.getWindow().getDecorView().draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }

        // If the loop ran out without finding the fragment, getDialog() is called on null and the
        // test fails here.
        AlertDialog menu = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("OPTION_GUIDE_MENU")).getDialog();
        ListView list = menu.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Touch the band step by step", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        assertEquals(View.VISIBLE, menu.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Runs the posted click handling before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceTouchStepActivity.class.getName(), opened.getComponent().getClassName());
        // The default is false, so this fails if the extra was never set.
        assertTrue(opened.getBooleanExtra("CANCEL", false));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("OPTION_GUIDE_MENU") == null);
    }
}
