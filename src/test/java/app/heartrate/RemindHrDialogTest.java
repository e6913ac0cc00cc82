/*
 * Checks the battery-optimisation reminder on the main screen over repeated starts. start() tears
 * down the previous MainActivity, registers binders for the services it binds to and sets up a new
 * one. reminder() finds the dialog by its tag, and ok() presses the positive button and checks
 * which settings screen opens. The "don't remind" preference decides whether the next start shows
 * the reminder.
 */
package app.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.ilib.service.SensorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import ble.BleUuids;

/** The battery reminder that the main screen shows at each start until it is told not to. */
@RunWith(RobolectricTestRunner.class)
public class RemindHrDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The last controller is kept so the next start can take the previous activity through pause,
     * stop and destroy first.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> last;

    /** Starts the app anew (the user left the one before). */
    private MainActivity start() {
        if (last != null) last.pause().stop().destroy();
        for (Class<? extends Service> type : java.util.Arrays.asList(SensorService.class, TTSService.class, LocService.class)) {
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    Robolectric.buildService(type, intent).create().get().onBind(intent));
        }
        last = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling lets the activity post and show the reminder.
        shadowOf(Looper.getMainLooper()).idle();
        return last.get();
    }

    private static AlertDialog reminder(MainActivity main) {
        // Returns null when no reminder fragment was added, which is how the last start is
        // checked.
        DialogFragment shown = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG_REMINDER_SDK_26");
        return shown == null ? null : (AlertDialog) shown.getDialog();
    }

    private static void ok(MainActivity main, AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click is expected to start the battery optimisation settings screen.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", opened.getAction());
    }

    /** SensorService keeps the settings of this test's application for the whole process. */
    @After
    public void forgetTheSettingsCache() {
        StorageHelper.instance = null;
    }

    @Test
    public void okOpensTheBatterySettingsAndTheBoxStopsTheReminder() {
        // A paired wristband is saved before the first start.
        AppSettings.getInstance(app).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:22", "Wristband"));
        MainActivity main = start();
        AlertDialog dialog = reminder(main);
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(main.getString(2131558507), shadow.getTitle().toString());
        assertEquals(main.getString(2131558506), shadow.getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The reminder cannot be dismissed by cancelling, only through its button.
        assertFalse(shadow.isCancelable());
        ok(main, dialog);
        // Pressing OK with the box unchecked leaves the flag false, so the reminder returns at the
        // next start.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("MA_KEY_REMINDER_MSG_SDK_26", false));

        // shown again at the next start; with "don't remind me again" checked, never after
        main = start();
        dialog = reminder(main);
        // The dialog's custom view is the checkbox itself.
        CheckBox noMore = (CheckBox) shadowOf(dialog).getView();
        assertEquals("Don't remind me again", noMore.getText().toString());
        noMore.setChecked(true);
        ok(main, dialog);
        // Ticking the box and pressing OK stores true, and the third start below shows no
        // reminder.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("MA_KEY_REMINDER_MSG_SDK_26", false));
        assertNull(reminder(start()));
    }
}
