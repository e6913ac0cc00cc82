package com.branotix.fenvazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.settings.SettingsFragment;
import com.branotix.ilib.net.v2.NetworkInit;
import com.branotix.ilib.service.SensorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import band.StandInBand;
import ble.BleEnvironment;
import ble.BleUuids;
import palserver.PalServer;

/** The settings screen as the drawer opens it: each value edited in its own dialog, kept, and sent to the band. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Shared by every helper. It is the application whose package manager, permissions and bind
     * table the setup alters.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started inside settingsOfALiveBand. The string start returns is saved as the server URL
     * preference, and tearDown stops it.
     */
    private final PalServer server = new PalServer();
    /**
     * Controllers in the order host added them. settingsOfALiveBand reads index 0 as the
     * SensorService, so that service must be hosted first.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Stays null until settingsOfALiveBand launches the activity.
     */
    private ActivityController<MainActivity> main;
    private StandInBand band;

    @After
    public void tearDown() {
        // The null check lets a test that failed before launch still destroy its services and stop
        // the server.
        if (main != null) main.pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
        server.stop();
    }

    /**
     * Advances the main looper's clock in 100 ms steps and sleeps 5 ms of real time after each, so
     * work on other threads can move on. A call of 250 runs steps at 0, 100 and 200, which is 300
     * ms simulated; a call of 0 runs none.
     */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /**
     * Starts the service and registers its binder, so that a bindService call with an equal intent
     * receives this very instance.
     */
    private void host(Class<? extends android.app.Service> type) {
        Intent intent = new Intent(app, type);
        // startCommand is given flags 0 and start id 1; the controller is kept so tearDown can
        // destroy it.
        ServiceController<?> c = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(c);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                c.get().onBind(intent));
    }

    /** A phone with the band (one with the UV sensor) paired and sending live values; the settings screen open. */
    private ListView settingsOfALiveBand() throws Exception {
        // The LE feature, an enabled adapter, the scan, connect and location permissions and
        // location turned on are all set before the activity starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(app);
        StorageHelper.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        // Must come first: the live-state loop below casts services.get(0) to SensorService.
        host(SensorService.class);
        host(TTSService.class);
        host(LocService.class);
        band = new StandInBand("Wristband UV", "00:18:8C:50:00:44", 80);
        band.install();
        StorageHelper.getInstance(app).setTargetDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1062, band.address, band.name));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the activity 30 steps, 3 s of simulated time, to bind the hosted services before
        // live values are sent.
        run(3000);
        SensorService service = (SensorService) services.get(0).get();
        long since = System.currentTimeMillis();
        // Sends a live notification every 100 ms until the sensor state reaches 2. The 20 s limit
        // is wall-clock time, not looper time.
        while (service.getSnrState() != 2 && System.currentTimeMillis() - since < 20000) {
            band.notifyLive(0, 0, 1200, 50, 0, 255);
            run(100);
        }
        assertEquals("live", 2, service.getSnrState());
        // Row 6 of the drawer must open SettingsFragment, or the test stops here.
        assertEquals("SettingsFragment", tapDrawer(6));
        // The preference ListView inside the fragment that sits in the content container.
        return main.get().getSupportFragmentManager().findFragmentById(2131231196).getView().findViewById(android.R.id.list);
    }

    /** Opens the drawer, taps its row and lets the drawer slide shut; the screen then shown. */
    private String tapDrawer(int row) {
        // Opens the drawer without animation and draws 10 frames. After the click it draws 60
        // frames of 16 ms, about 960 ms, so the drawer can close and the fragment transaction can
        // run before the container is read.
        DrawerLayout drawer = main.get().findViewById(2131231272);
        ListView list = main.get().findViewById(2131231608);
        drawer.openDrawer(list, false);
        frames(10);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        frames(60);
        return main.get().getSupportFragmentManager().findFragmentById(2131231196).getClass().getSimpleName();
    }

    /**
     * Each frame advances the main looper 16 ms and draws the decor view into an off-screen
     * bitmap. Math.max keeps both sides at least 1, since createBitmap rejects a zero width or
     * height.
     */
    private void frames(int count) {
        View decor = main.get().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /**
     * Linear search over the adapter, returning the first item that is a Preference with this key.
     * An unknown key fails the test with an AssertionError.
     */
    private static int row(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return i;
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps the settings row of that key, as a finger would. */
    private static void tapRow(ListView list, String key) throws InterruptedException {
        int i = row(list, key);
        // Clicks through the ListView, as a finger would, so the preference's own click handling
        // runs. The 200 ms run lets the dialog show.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        run(200);
    }

    /** Taps the switch at the end of the row of that key. */
    private static void tapSwitch(ListView list, String key) throws InterruptedException {
        int i = row(list, key);
        // Clicks the switch widget inside the row view the adapter builds for this position, not
        // the row itself.
        list.getAdapter().getView(i, null, list).findViewById(android.R.id.switch_widget).performClick();
        run(200);
    }

    /**
     * Depth-first search of the view tree that returns the first NumberPicker found, or null if
     * there is none. pick then fails with a NullPointerException.
     */
    private static NumberPicker wheel(View view) {
        if (view instanceof NumberPicker) return (NumberPicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker p = wheel(((ViewGroup) view).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    /** Turns the wheel of the dialog shown to that row, and presses OK. */
    private static void pick(int position) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Sets the wheel's value, not a list index. Which setting that value means depends on each
        // dialog's picker range.
        wheel(dialog.getWindow().getDecorView()).setValue(position);
        ok();
    }

    /**
     * The latest dialog must be a TimePickerDialog, or the cast fails.
     */
    private static void pickTime(int hour, int minute) throws InterruptedException {
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        ok();
    }

    /**
     * Presses the positive button of whatever dialog was shown last, then runs 200 ms so the
     * listener can store the value.
     */
    private static void ok() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(200);
    }

    /**
     * Reads a little-endian 16-bit value from the band's memory. The & 0xff stops sign extension
     * of each byte. For example, 17:30 is 1050 minutes, stored as bytes 0x1A and 0x04: 0x1A | 0x04
     * << 8 = 1050.
     */
    private int word(int address) {
        return (band.memory.get(address) & 0xff) | (band.memory.get(address + 1) & 0xff) << 8;
    }

    @Test
    public void goalsRemindersAndUvAreKeptAndSentToTheBandClashingRemindersAndNoGoalAreRefused() throws Exception {
        ListView rows = settingsOfALiveBand();
        AppSettings settings = AppSettings.getInstance(app);

        // the step goal is on: its switch can't go off while the calorie goal is off too
        tapSwitch(rows, "setting_goal_steps_switch");
        // The refused switch tap leaves the step goal enabled.
        assertTrue(settings.isGoalStepsEnabled());
        assertEquals("Keep at least one daily goal on: turn the other goal on first.", ShadowToast.getTextOfLatestToast());
        // a tap on the row edits the goal: 12000 steps
        tapRow(rows, "setting_goal_steps_switch");
        pick(5);
        // the calorie goal is turned on, then set to 3000 kcal on its wheel of hundreds
        tapRow(rows, "setting_goal_calories_switch");
        tapRow(rows, "setting_goal_calories");
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.setting_seekbar_value)).setValue(30);
        ok();

        // reminder A at 17:30; reminder B refused at the same time, then kept at 21:00
        tapRow(rows, "setting_goal_reminder_a");
        // The row is tapped twice; the time picker edited below is the dialog that the second tap
        // leaves showing.
        tapRow(rows, "setting_goal_reminder_a");
        ((ui.dialog.Input24HourTimePickerDialog) ShadowDialog.getLatestDialog()).getTimePicker().setHour(17);
        ((ui.dialog.Input24HourTimePickerDialog) ShadowDialog.getLatestDialog()).getTimePicker().setMinute(30);
        ok();
        tapRow(rows, "setting_goal_reminder_b");
        tapRow(rows, "setting_goal_reminder_b");
        pickTime(17, 30);
        // The clash is reported by a toast, and its text is compared with the app's string
        // resource.
        assertEquals(main.get().getString(2131559564), ShadowToast.getTextOfLatestToast());
        // Reminder B still holds hour 20, so the clashing 17:30 was not stored.
        assertEquals(20, settings.getGoalReminderBTime()[0]);
        tapRow(rows, "setting_goal_reminder_b");
        pickTime(21, 0);

        // the UV alert is on: from UV index 6
        tapRow(rows, "setting_uv_alert");
        pick(3);

        // Reads the values back through createInstance rather than through the settings object
        // used while editing.
        AppSettings kept = AppSettings.createInstance(app);
        assertEquals(12000, kept.getGoalSteps());
        // The 3000 kcal chosen on the wheel is stored multiplied by 1000.
        assertEquals(3000000, kept.getGoalCalories());
        assertEquals(17, kept.getGoalReminderATime()[0]);
        assertEquals(21, kept.getGoalReminderBTime()[0]);
        assertEquals(6, kept.getUvLevel());

        // leaving the screen, OK sends the changes: settings record 2 (after records 0 and 1)
        tapDrawer(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2000);
        // Records are 16 bytes apart here: record 2 starts 2 × 16 = 32 bytes after SETTINGS.
        int record = StandInBand.SETTINGS + 32;
        assertEquals("reminder A, minutes", 17 * 60 + 30, word(record));
        assertEquals("reminder B, minutes", 21 * 60, word(record + 2));
        // 12000 steps are stored in tens: 12000 / 10 = 1200.
        assertEquals("steps in tens", 1200, word(record + 4));
        assertEquals("kcal", 3000, word(record + 6));
        // UV index 6 is stored times ten, which is 60.
        assertEquals("UV times ten", 60, word(record + 12));
    }

    /** The value line of the height or weight dialog that row opens, with the label between its wheels; then Cancel. */
    private static String valueLine(ListView rows, String key) throws InterruptedException {
        // Reads the text next to the slash and the text of the value, joined by " | ". Cancel then
        // closes the dialog so nothing is saved.
        tapRow(rows, key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String line = ((TextView) dialog.findViewById(R.id.slash)).getText() + " | "
                + ((TextView) dialog.findViewById(R.id.feet_number_picker_text)).getText();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(200);
        return line;
    }

    @Test
    public void theHeightAndWeightDialogsShowTheirValuesInTheUnitsChosen() throws Exception {
        AppSettings.getInstance(app).setHeight(180.3f);
        AppSettings.getInstance(app).setWeight(68.2f);
        ListView rows = settingsOfALiveBand();
        // In metric units the label view shows "." and the value keeps the one decimal stored.
        assertEquals(". | 180.3 cm", valueLine(rows, "setting_profile_height"));
        assertEquals(". | 68.2 kg", valueLine(rows, "setting_profile_weight"));

        // the units row: Imperial
        tapRow(rows, "setting_units");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the units list is Imperial.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        run(200);
        // 180.3 cm is 70.98 in, or 5 ft 10.98 in. The expected "10 in" means the inches are cut,
        // not rounded.
        assertEquals("ft | 5 ft 10 in", valueLine(rows, "setting_profile_height"));
        // 68.2 kg × 2.20462 = 150.36 lb, shown as 150.4.
        assertEquals(". | 150.4 lb", valueLine(rows, "setting_profile_weight"));
    }

    @Test
    public void theConnectionAlertMoveAndWeightRemindersLedTimeAndLanguageAreKeptOnThePhone() throws Exception {
        ListView rows = settingsOfALiveBand();

        // the connection-lost alert: its spoken notice ticked, then OK
        tapRow(rows, "setting_connection_lost_alert");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the alert's choice list is the spoken notice. OK then keeps both the alert and
        // the notice.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        ok();
        // the move reminder after 45 minutes; the weight reminder turned on, at 8:15
        tapRow(rows, "setting_move_reminder");
        // Wheel value 2 stands for a 45-minute interval, as the stored check below shows.
        pick(2);
        tapRow(rows, "setting_weight_reminder");
        tapRow(rows, "setting_weight_reminder");
        ((ui.dialog.Input24HourTimePickerDialog) ShadowDialog.getLatestDialog()).getTimePicker().setHour(8);
        ((ui.dialog.Input24HourTimePickerDialog) ShadowDialog.getLatestDialog()).getTimePicker().setMinute(15);
        ok();
        // the band's display lit 12 seconds: past 8 the screen warns of the battery
        tapRow(rows, "setting_device_led_sec");
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.value)).setValue(12);
        ok();
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag(SettingsFragment.SETTINGS_TAG)
                .getChildFragmentManager().findFragmentByTag("SETTING_POWER_HINT"));
        // the band's language set to the phone's
        tapRow(rows, "setting_change_language");
        // Pressing OK on the language dialog saves the phone's default locale tag under
        // KEY_DEVICE_LANGUAGE.
        ok();

        AppSettings kept = AppSettings.createInstance(app);
        assertTrue(kept.isConnectionLostAlert());
        assertTrue(kept.isConnectionLostTts());
        assertEquals(45, kept.getMoveReminderInterval());
        assertTrue(kept.isWeightReminderEnabled());
        assertEquals(8, kept.getWeightReminderTime()[0]);
        assertEquals(15, kept.getWeightReminderTime()[1]);
        assertEquals(12, kept.getLedSeconds());
        assertEquals(java.util.Locale.getDefault().toLanguageTag(), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(LanguageUpdateDialog.KEY_DEVICE_LANGUAGE, null));
    }
}
