package com.branotix.fenvazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.NumberPicker;
import android.view.Menu;
import android.view.MotionEvent;
import org.robolectric.fakes.RoboMenu;
import com.branotix.fenvazo.ui.sos.SOSActivity;
import com.branotix.ilib.service.UhOhEvent;
import android.widget.TimePicker;
import android.app.TimePickerDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import app.fitness.UserProfile;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.settings.SettingSeekBar;
import com.branotix.fenvazo.ui.settings.SettingSeekBar2;
import com.branotix.fenvazo.ui.settings.SettingSwitchPreference;
import com.branotix.fenvazo.ui.setupwizard.SetupWizardActivity;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import band.StandInBand;
import ble.BleEnvironment;
import ble.BleUuids;
import palserver.PalServer;

/** The app as the launcher starts it: the pairing wizard on a fresh install, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PalServer server = new PalServer();
    /**
     * Set only once phone() has started the server, so tearDown stops it only in tests that
     * started it.
     */
    private boolean serving;

    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Kept newest first, since launch adds at index 0, so tearDown closes the last opened activity
     * before the one that opened it.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    /** The screens and services close as Android closes them (the wizard counts as shown until then). */
    @After
    public void tearDown() {
        for (ActivityController<?> a : activities) a.pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
        if (serving) server.stop();
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume before it is recorded for
        // tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(0, controller);
        return controller.get();
    }

    private <T extends Service> void host(Class<T> type) {
        Intent intent = new Intent(app, type);
        // startCommand after create, so the service also runs as a started service; its controller
        // is kept so tearDown destroys it.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(controller);
        T s = controller.get();
        // Registers the service's own binder for this intent, so a bindService from the app for
        // that component gets it; otherwise Robolectric binds nothing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), s.onBind(intent));
    }

    private static void run(long millis) throws InterruptedException {
        // Advances the main looper in 100 ms steps, rounding up: run(500) is five steps, run(150)
        // two. Each step also sleeps 5 ms of real time, which gives threads outside the main
        // looper time to post work before the next step.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** A phone with Bluetooth LE and location on, the app's permissions granted, the server in reach. */
    private void phone() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(app);
        // the settings singletons bound to this test's application (they outlive an earlier test's)
        StorageHelper.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // The server replacement starts first, and the URL it returns is stored as the server
        // address the app reads.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        serving = true;
        // Order matters: live() takes services.get(0) as the SensorService, so it has to stay the
        // first service hosted.
        host(SensorService.class);
        host(TTSService.class);
        host(LocService.class);
    }

    private static void next(SetupWizardActivity wizard) throws InterruptedException {
        press(wizard, R.id.wizard_next);
    }

    /** Taps the wizard's button, as a finger can only where it is shown. */
    private static void press(SetupWizardActivity wizard, int id) throws InterruptedException {
        // The isShown check keeps the test from tapping a button a user could not see; the message
        // names the current step.
        assertTrue(step(wizard) + ": button shown", wizard.findViewById(id).isShown());
        wizard.findViewById(id).performClick();
        // Half a second of looper time lets the click's step change finish before the next look.
        run(500);
    }

    private static String step(SetupWizardActivity wizard) {
        // The wizard's first fragment holds a child manager whose wizard_container fragment is the
        // current step; its simple class name is what tests compare. With no fragment, get(0)
        // throws.
        Fragment f = wizard.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .findFragmentById(R.id.wizard_container);
        return f.getClass().getSimpleName();
    }

    @Test
    public void aFreshInstallPairsTheBandInTheWizardTakesTheProfileAndLandsOnTheDashboard() throws Exception {
        phone();
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:41", 80);
        band.install();

        // Launched with no intent, as the launcher would; on a fresh install it has to start the
        // wizard.
        MainActivity main = launch(MainActivity.class, null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), started.getComponent().getClassName());
        // Built from the intent main started, so receiveResult below answers that same intent.
        SetupWizardActivity wizard = launch(SetupWizardActivity.class, started);
        run(500);
        assertEquals("WizardStep_Welcome2", step(wizard));
        // welcome, the band's power, its status, its restart, then the scan
        next(wizard);
        // The step indicator reads "Pairing step 1" on the step after the welcome and is empty on
        // the one after that.
        assertEquals("Pairing step 1", ((android.widget.TextView) wizard.findViewById(R.id.wizard_step_indicator)).getText().toString());
        next(wizard);
        assertEquals("", ((android.widget.TextView) wizard.findViewById(R.id.wizard_step_indicator)).getText().toString());
        next(wizard);
        next(wizard);
        assertEquals("WizardStep_Scan", step(wizard));
        // The scan lists nothing until the band advertises; one advertisement gives exactly one
        // row.
        band.advertise();
        run(500);
        ListView list = wizard.findViewById(R.id.id_device_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        run(3000);
        // The band confirms the connection with live values: up to 20 rounds of one notification
        // and 500 ms, 10 s in all, before Confirm is required.
        for (int i = 0; i < 20 && !step(wizard).equals("WizardStep_Confirm"); i++) {
            band.notifyLive(0, 0, 1200, 50, 0, 255);
            run(500);
        }
        assertEquals("WizardStep_Confirm", step(wizard));
        press(wizard, R.id.setupwizard_secondary_button1);
        next(wizard);
        assertEquals("WizardStep_UserInfo", step(wizard));
        PreferenceFragment form = (PreferenceFragment) wizard.getFragmentManager().findFragmentByTag("UserSettings");
        tap(form, "setting_profile_name");
        ((EditTextPreference) form.findPreference("setting_profile_name")).getEditText().setText("Ann");
        ok();
        tap(form, "setting_profile_age");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 15);
        ok();
        tap(form, "setting_profile_gender");
        // The second gender choice, which the assertions below read back as female.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        run(200);
        // Height and weight are set directly on the dialog's wheel, which has the same view id in
        // both dialogs, then kept with OK.
        tap(form, "setting_profile_height");
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.feet_number_picker)).setValue(168);
        ok();
        tap(form, "setting_profile_weight");
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.feet_number_picker)).setValue(61);
        ok();
        AppSettings settings = AppSettings.getInstance(app);
        assertEquals("Ann", settings.getProfileName(true));
        assertEquals("female", settings.getGender(true));
        assertEquals(168f, settings.getHeight(true), 0.01f);
        assertEquals(61f, settings.getWeight(true), 0.01f);
        // The band picked in the scan is already the bound device, before the profile step is
        // left.
        assertEquals(band.address, settings.getBoundDevice().address);
        next(wizard);
        assertEquals("WizardStep_SetDevice", step(wizard));
        // the band's account login, its settings and the firmware check, on the server replacement
        for (int i = 0; i < 30 && step(wizard).equals("WizardStep_SetDevice"); i++) run(500);
        assertEquals("WizardStep_SetNotification", step(wizard));
        next(wizard);
        assertEquals("WizardStep_Finished", step(wizard));
        press(wizard, R.id.setupwizard_primary_button0);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // Hands the wizard's result to main as Android would when the wizard closes; main then has
        // to show the dashboard fragment.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        run(500);
        assertEquals("DashboardFragment", main.getSupportFragmentManager().findFragmentById(2131231196).getClass().getSimpleName());
    }

    @Test
    public void theWizardTurnedWithTheBandChosenKeepsItAndGoesOn() throws Exception {
        phone();
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:45", 80);
        band.install();
        // Built through its controller, not launch(), because the test needs recreate(), which
        // stands for the phone being turned; it is still recorded for tearDown.
        ActivityController<SetupWizardActivity> turned = Robolectric.buildActivity(SetupWizardActivity.class,
                new Intent(app, SetupWizardActivity.class)).setup();
        activities.add(0, turned);
        run(500);
        // Four Next taps go from the welcome step to the scan, as in the fresh-install test.
        for (int i = 0; i < 4; i++) next(turned.get());
        band.advertise();
        run(500);
        ListView list = turned.get().findViewById(R.id.id_device_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        run(3000);
        for (int i = 0; i < 20 && !step(turned.get()).equals("WizardStep_Confirm"); i++) {
            band.notifyLive(0, 0, 1200, 50, 0, 255);
            run(500);
        }
        assertEquals("WizardStep_Confirm", step(turned.get()));
        // After the configuration change, the chosen band has to still be the target device and
        // the wizard still on Confirm.
        turned.recreate();
        run(500);
        assertEquals(band.address, AppSettings.getInstance(app).getTargetDevice().address);
        assertEquals("WizardStep_Confirm", step(turned.get()));
        press(turned.get(), R.id.setupwizard_secondary_button1);
        next(turned.get());
        assertEquals("WizardStep_UserInfo", step(turned.get()));
    }

    @Test
    public void backAfterChoosingANamelessBandOfAnAddressNotListedKeepsItAndLeavesTheWizard() throws Exception {
        phone();
        // its profile is the band's, but neither name nor address tells its model
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:99:00:07", 80);
        // install() returns the band's device; its shadow's name is cleared, so the scan row
        // carries no name.
        shadowOf(band.install()).setName(null);
        SetupWizardActivity wizard = launch(SetupWizardActivity.class, new Intent(app, SetupWizardActivity.class));
        run(500);
        for (int i = 0; i < 4; i++) next(wizard);
        band.advertise();
        run(500);
        ListView list = wizard.findViewById(R.id.id_device_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Back comes straight after the tap, with no looper time, so the choice has to be stored
        // before the wizard finishes.
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
        assertEquals(band.address, AppSettings.getInstance(app).getTargetDevice().address);
        // opened again, as the settings' pairing row does, turned, then cancelled: that band stays
        ActivityController<SetupWizardActivity> again = Robolectric.buildActivity(SetupWizardActivity.class,
                new Intent(app, SetupWizardActivity.class)).setup();
        activities.add(0, again);
        again.recreate();
        // Tapped right after recreate, with no run; the stored target device has to survive both.
        again.get().findViewById(R.id.setupwizard_action_next).performClick();
        assertEquals(band.address, AppSettings.getInstance(app).getTargetDevice().address);
    }

    /** The band paired as the wizard leaves it. */
    private StandInBand pairedBand() {
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:42", 80);
        band.install();
        // Storing the band as the target device is what makes a later launch skip the wizard.
        StorageHelper.getInstance(app).setTargetDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, band.address, band.name));
        return band;
    }

    /** Lets time pass as the display would: a frame every 16 ms (the drawer slides by them). */
    private static void frames(Activity activity, int count) {
        View decor = activity.getWindow().getDecorView();
        // At least 1 by 1 pixel, since the window may not be laid out yet; drawing each frame lets
        // view animations such as the drawer's advance with the clock.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Opens the drawer, taps its row and lets the drawer slide shut; the screen then shown. */
    private static String tapDrawer(MainActivity main, int row) {
        DrawerLayout drawer = main.findViewById(2131231272);
        ListView list = main.findViewById(2131231608);
        // Opened without animation; 10 frames, 160 ms, let it settle before the row is clicked.
        drawer.openDrawer(list, false);
        frames(main, 10);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        // 60 frames, 960 ms, for the drawer to slide shut and the row's fragment to take the
        // container.
        frames(main, 60);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(2131231196);
        return shown.getClass().getSimpleName();
    }

    @Test
    public void aLaterStartOpensTheDashboardAndEachDrawerEntryItsScreenHelpItsPageExitEndsTheApp() throws Exception {
        phone();
        pairedBand();
        MainActivity main = launch(MainActivity.class, null);
        // Drains every intent main started; one with no component compares as the empty string, so
        // only a wizard start fails the test.
        for (Intent started = shadowOf(main).getNextStartedActivity(); started != null;
                started = shadowOf(main).getNextStartedActivity()) {
            assertNotEquals("a paired band: no wizard", SetupWizardActivity.class.getName(),
                    started.getComponent() != null ? started.getComponent().getClassName() : "");
        }
        // Indexed by drawer row: screens[r] is the fragment row r shows, for rows 0 to 7.
        String[] screens = {"DashboardFragment", "RecordPickerFragment", "FitnessPalsFragment", "GraphFragment",
                "SleepFragment", "TransferFragment", "SettingsFragment", "ReportFragment"};
        // Starts at row 1 because row 0's dashboard is already shown; row 0 is tapped last, after
        // row 10, to check the way back.
        for (int row = 1; row < screens.length; row++) {
            assertEquals("row " + row, screens[row], tapDrawer(main, row));
        }
        assertEquals("ExtraInfoFragment", tapDrawer(main, 10));
        assertEquals(screens[0], tapDrawer(main, 0));

        // Row 8 opens no fragment; it starts a view intent whose data contains "help".
        tapDrawer(main, 8);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString(), help.getDataString().contains("help"));

        assertFalse(main.isFinishing());
        // Row 9 finishes the main screen.
        tapDrawer(main, 9);
        assertTrue("exit ends the app", main.isFinishing());
    }

    /** The main screen of a later start, the band connected and in live mode as the dashboard keeps it. */
    private MainActivity liveMain(StandInBand band) throws InterruptedException {
        MainActivity main = launch(MainActivity.class, null);
        // Three seconds for the connection to the paired band to come up before live values are
        // sent.
        run(3000);
        live(band);
        return main;
    }

    private void live(StandInBand band) throws InterruptedException {
        // services.get(0) is the SensorService only because phone() hosts it first.
        SensorService service = (SensorService) services.get(0).get();
        // the dashboard asks for live values on its timer's next tick; the band sends them
        long since = System.currentTimeMillis();
        // Waits up to 20 s of wall-clock time for sensor state 2, which the assertion below calls
        // live; each round sends one live notification, runs one 100 ms step and sleeps 50 ms
        // more.
        while (service.getSnrState() != 2 && System.currentTimeMillis() - since < 20000) {
            band.notifyLive(0, 0, 1200, 50, 0, 255);
            run(100);
            Thread.sleep(50);
        }
        assertEquals("live", 2, service.getSnrState());
    }

    @Test
    public void settingsAreKeptAndSentToTheBandASleepWindowTooShortIsRefused() throws Exception {
        phone();
        StandInBand band = pairedBand();
        MainActivity main = liveMain(band);
        assertEquals("SettingsFragment", tapDrawer(main, 6));
        ListView rows = main.getSupportFragmentManager().findFragmentById(2131231196).getView().findViewById(android.R.id.list);
        AppSettings settings = AppSettings.getInstance(app);

        tapRow(rows, "setting_units");
        // The second choice in the units dialog, which the assertions read back as imperial.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        run(200);
        assertFalse("imperial units kept", settings.isMetric());
        // With imperial units the height summary turns into feet and inches, such as "5 ft 6 in".
        assertTrue(summary(rows, "setting_profile_height"), summary(rows, "setting_profile_height").matches("\\d+ ft \\d+ in"));

        // a sleep window ending 10 minutes after it starts is refused, the start kept as it was
        tapRow(rows, "setting_auto_sleep_mode_start");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(6, 50);
        ok();
        // The start hour stays 22, its value before this edit, and the latest toast is the refusal
        // message.
        assertEquals(22, settings.getAutoSleepStartTime()[0]);
        assertEquals(main.getString(2131559565), ShadowToast.getTextOfLatestToast());
        tapRow(rows, "setting_auto_sleep_mode_start");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(23, 0);
        ok();
        assertEquals(23, settings.getAutoSleepStartTime()[0]);

        // leaving the screen asks to send the changes; OK sends them to the band
        tapDrawer(main, 0);
        // Leaving the settings screen shows a dialog whose title recommends syncing; OK sends the
        // changes.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.we_recommend_you_to_sync), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2000);
        // settings record 2 (after records 0 and 1, 16 bytes each): the sleep window in minutes at 8
        int window = StandInBand.SETTINGS + 32 + 8;
        // Record 2 starts 2 × 16 = 32 bytes past SETTINGS. Start and end are little-endian 16-bit
        // minute counts: 23:00 is 1380, held as bytes 0x64 and 0x05, and 7:00 is 420.
        assertEquals(23 * 60, (band.memory.get(window) & 0xff) | (band.memory.get(window + 1) & 0xff) << 8);
        assertEquals(7 * 60, (band.memory.get(window + 2) & 0xff) | (band.memory.get(window + 3) & 0xff) << 8);
    }

    @Test
    public void syncFromTheOptionsMenuWhileTheBandIsNotLiveSaysSoTheSettingsGoOnceItIs() throws Exception {
        phone();
        StandInBand band = pairedBand();
        MainActivity main = launch(MainActivity.class, null);
        // One second and no live values, so the band is not live when the sync is requested.
        run(1000);
        assertEquals("SettingsFragment", tapDrawer(main, 6));
        ListView rows = main.getSupportFragmentManager().findFragmentById(2131231196).getView().findViewById(android.R.id.list);
        tapRow(rows, "setting_auto_sleep_mode_start");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(23, 0);
        ok();
        // leaving, the changes are put off (Later): the main screen offers the sync in its menu
        tapDrawer(main, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frames(main, 60);
        assertEquals("DashboardFragment", main.getSupportFragmentManager().findFragmentById(2131231196).getClass().getSimpleName());
        // With changes pending, the menu shows its sync item.
        assertTrue(optionsMenu(main).findItem(2131232089).isVisible());
        shadowOf(main).clickMenuItem(2131232089);
        run(1000);
        // the band sends no live values yet: the sync says it could not run
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DIALOG_CONFIG"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ERROR_IN_SYNC"));
        assertTrue(band.memory.isEmpty());
        // once the band is live the settings put off are sent, and the menu has nothing to sync
        live(band);
        // Once the band is live, the pending settings are sent with no second menu tap, and the
        // sync item hides again.
        run(2000);
        assertFalse(band.memory.isEmpty());
        assertFalse(optionsMenu(main).findItem(2131232089).isVisible());
    }

    @Test
    public void theDisplayTimeAndBrightnessPutOffWithLaterGoToTheBandWithTheMenusSync() throws Exception {
        phone();
        StandInBand band = pairedBand();
        MainActivity main = liveMain(band);
        assertEquals("SettingsFragment", tapDrawer(main, 6));
        ListView rows = main.getSupportFragmentManager().findFragmentById(2131231196).getView().findViewById(android.R.id.list);
        // the band's display lit 15 seconds; outside its bright hours (7 to 19) at level 3 of 10
        tapRow(rows, "setting_device_led_sec");
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.value)).setValue(15);
        ok();
        tapRow(rows, "setting_brightness");
        AlertDialog brightness = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView levels = brightness.getListView();
        // The second brightness choice opens a second dialog with a number wheel in its custom
        // view, set to 3 here.
        levels.performItemClick(levels.getAdapter().getView(1, null, levels), 1, 1);
        run(200);
        ((NumberPicker) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0)).setValue(3);
        // OK on the inner dialog first, then OK on the brightness dialog still open under it.
        ok();
        brightness.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(200);
        // leaving, the changes are put off (Later); the menu's sync sends them: settings record 7
        tapDrawer(main, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frames(main, 60);
        // Record 7 starts 7 × 16 = 112 bytes past SETTINGS.
        int display = StandInBand.SETTINGS + 7 * 16;
        // No byte at that address yet: Later held the change back.
        assertNull(band.memory.get(display));
        shadowOf(main).clickMenuItem(2131232089);
        run(3000);
        // Two 16-bit words, high first, each little-endian: 15000000 is 0x00E4E1C0, so the band
        // holds bytes 0xE4, 0x00 at display and 0xC0, 0xE1 at display + 2.
        assertEquals("lit, in microseconds", 15000000, word(band, display) << 16 | word(band, display + 2));
        // Hours are counted in half hours: 7:00 is 14 and 19:00 is 38.
        assertEquals("bright from 7:00, in half hours", 14, band.memory.get(display + 8) & 0xff);
        assertEquals("until 19:00", 38, band.memory.get(display + 9) & 0xff);
        assertEquals("level 5 within, in percent", 50, band.memory.get(display + 10) & 0xff);
        assertEquals("level 3 outside", 30, band.memory.get(display + 11) & 0xff);
        assertFalse(optionsMenu(main).findItem(2131232089).isVisible());
    }

    private static int word(StandInBand band, int at) {
        // Reads a little-endian 16-bit value; & 0xff keeps each byte unsigned, so bytes 0xC0 and
        // 0xE1 give 0xE1C0 = 57792 rather than a negative number.
        return (band.memory.get(at) & 0xff) | (band.memory.get(at + 1) & 0xff) << 8;
    }

    /** A phone signed in to the server replacement, its pushes delivered as FCM delivers them. */
    private void signedInWithPushes() throws Exception {
        phone();
        // Registers and signs in an account on the server replacement synchronously, so a current
        // access token exists for the next lines.
        com.branotix.ilib.net.v2.ApiClient.bindThirdParty("bea@example.org", "secret", "Bea",
                com.branotix.ilib.net.v2.GenderTypes.GenderCode.FEMALE, null).sendSync();
        UserProfile me = new UserProfile();
        // The saved profile's uid is the signed-in user's id, taken from that token.
        me.uid = String.valueOf(com.branotix.ilib.net.v2.NetAccessToken.getCurrent().getUserId());
        UserProfile.saveProfile(app, me);
        // Each push the server replacement sends is handed to the app's FCM service as a delivered
        // message.
        server.setPushListener((uid, from, data) -> com.branotix.ilib.gcm.FcmTokenService.deliver(app, from, data));
    }

    @Test
    public void theCarePairingWizardShowsTheServersKeyAndMovesOnOnceTheCarerPairs() throws Exception {
        signedInWithPushes();

        Activity wizard = launch(com.branotix.fenvazo.ui.settings.BindCareWizardActivity.class,
                new Intent(app, com.branotix.fenvazo.ui.settings.BindCareWizardActivity.class));
        run(1000);
        StringBuilder key = new StringBuilder();
        // The four digit views, read in order, form the pairing key the wizard shows.
        for (int id : new int[] {R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4}) {
            assertTrue(wizard.findViewById(id).isShown());
            key.append(((android.widget.TextView) wizard.findViewById(id)).getText());
        }
        assertEquals(4, key.length());
        // A wrong key is refused and the shown one accepted; the wizard has then moved to page 1
        // of its pager.
        assertFalse(server.pairCarer("0000", "Carl"));
        assertTrue(server.pairCarer(key.toString(), "Carl"));
        run(500);
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) wizard.findViewById(R.id.wizardPager)).getCurrentItem());
        // Next on that page finishes the wizard with RESULT_OK.
        wizard.findViewById(R.id.nextButton).performClick();
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    @Test
    public void theCarePairingKeyStillShowsAfterThePhoneIsTurned() throws Exception {
        signedInWithPushes();
        ActivityController<com.branotix.fenvazo.ui.settings.BindCareWizardActivity> turned =
                Robolectric.buildActivity(com.branotix.fenvazo.ui.settings.BindCareWizardActivity.class,
                        new Intent(app, com.branotix.fenvazo.ui.settings.BindCareWizardActivity.class)).setup();
        activities.add(0, turned);
        run(1000);
        // Turned after the key was first shown; four digits have to be shown again, and they still
        // pair.
        turned.recreate();
        run(1000);
        StringBuilder key = new StringBuilder();
        for (int id : new int[] {R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4}) {
            assertTrue(turned.get().findViewById(id).isShown());
            key.append(((android.widget.TextView) turned.get().findViewById(id)).getText());
        }
        assertEquals(4, key.length());
        assertTrue(server.pairCarer(key.toString(), "Carl"));
        run(500);
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) turned.get().findViewById(R.id.wizardPager)).getCurrentItem());
    }

    @Test
    public void theDashboardsHintAndTheSettingsRowsAndChoicesSayWhatTheyDo() throws Exception {
        phone();
        StandInBand band = pairedBand();
        // a band without a display: its live records carry no screen
        band.screen = 0;
        // With screen set to 0 the band's live records carry no screen, and the dashboard answers
        // with the toast checked below.
        MainActivity main = liveMain(band);
        // Four more seconds for the dashboard to get those live records and show its hint.
        run(4000);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Your band has no display"));
        assertEquals("SettingsFragment", tapDrawer(main, 6));
        ListView rows = main.getSupportFragmentManager().findFragmentById(2131231196).getView().findViewById(android.R.id.list);
        assertEquals("Style 4", summary(rows, "setting_style"));
        assertEquals("On, for the band worn normally", summary(rows, "setting_gesture_screen_on"));
        tapRow(rows, "setting_wake_screen");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Single tap", ((android.widget.TextView) choices.getAdapter().getView(0, null, choices)).getText().toString());
        // The second choice is stored as DOUBLE and becomes the row's summary.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        run(200);
        assertEquals("Double tap", summary(rows, "setting_wake_screen"));
        assertEquals("DOUBLE", AppSettings.getInstance(app).getWakeScreen());
        // the connection-lost alert's second choice switches the spoken notice
        tapRow(rows, "setting_connection_lost_alert");
        choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View spoken = choices.getAdapter().getView(1, null, choices);
        // A choice row's text is in its item_tv_24 view, not in the row itself.
        assertEquals("Spoken notice", ((android.widget.TextView) spoken.findViewById(R.id.item_tv_24)).getText().toString());
    }

    private static String summary(ListView rows, String key) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            // String.valueOf turns a missing summary into "null" rather than failing here.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return String.valueOf(((Preference) item).getSummary());
        }
        // A key with no row fails the test with the key in the message.
        throw new AssertionError("no row " + key);
    }

    @Test
    public void sosOpensAfterTheButtonIsHeldThreeSeconds() throws Exception {
        phone();
        // a care band, whose main screen has the SOS button
        StandInBand band = new StandInBand("Wristcare HR", "00:18:8C:62:00:43", 80);
        band.install();
        // Stored as the target device with this characteristic, the care band gives the main
        // screen its SOS button.
        StorageHelper.getInstance(app).setTargetDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1080, band.address, band.name));
        MainActivity main = launch(MainActivity.class, null);
        run(1000);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the problem dialogs and others the start opened
        }
        // The SOS control lives in the action view of an item in a freshly built options menu.
        View sos = optionsMenu(main).findItem(2131232013).getActionView().findViewById(2131231074);
        // a short press only tells how
        sos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        run(1000);
        // Up one second after the down: a short press, after which 3 s pass with no activity
        // started.
        sos.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
        run(3000);
        assertNull(shadowOf(main).getNextStartedActivity());
        // held for three seconds, the SOS screen opens
        sos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Down with no up: nothing is started at 2.5 s, and the SOS screen is started by 3.1 s.
        run(2500);
        assertNull(shadowOf(main).getNextStartedActivity());
        run(600);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SOSActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void eachProblemEventOpensItsDialog() throws Exception {
        phone();
        UhOhEvent.IssueType[] issues = {UhOhEvent.IssueType.APP_KILLED_BY_SYSTEM,
                UhOhEvent.IssueType.NLS_SERVICE_INCONSISTENT, UhOhEvent.IssueType.BLE_SCAN_FAILED};
        Class<?>[] dialogs = {DialogAppProblem.class, DialogNotifyProblem.class, DialogBTProblem.class};
        for (int i = 0; i < issues.length; i++) {
            // the watchdog's broadcast, as the manifest's receiver gets it
            app.sendBroadcast(new Intent("com.branotix.uhoh.ACTION_UHOHEVENT").setPackage(app.getPackageName())
                    .putExtra("uhoh-content", new UhOhEvent(issues[i], null)));
            // Idling the main looper lets the manifest's receiver handle the broadcast before the
            // started activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Read from the application, since the receiver starts the dialog outside any
            // activity.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(dialogs[i].getName(), started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity dialog = launch((Class<? extends Activity>) dialogs[i], started);
            // issues[i] and dialogs[i] pair by index; each dialog has to stay open with its event.
            assertFalse(issues[i].name(), dialog.isFinishing());
        }
    }

    /** Opened with no event, OK reconnects the notification listener and closes the dialog. */
    @Test
    public void theNotificationProblemDialogWithNoEventClosesOnOk() {
        // A null intent opens the dialog with no event extra.
        DialogNotifyProblem dialog = launch(DialogNotifyProblem.class, null);
        dialog.findViewById(R.id.button1).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aNumberSettingOtherThanHeightOrWeightOpensItsWheelAndKeepsThePick() throws Exception {
        Activity activity = launch(Activity.class, null);
        // A bare preference screen on a blank activity, so the setting classes can be tried
        // outside the settings screen.
        PreferenceManager manager = new PreferenceManager(activity, 100);
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        SettingSeekBar number = new SettingSeekBar(activity, Robolectric.buildAttributeSet().build());
        number.setKey("setting_number");
        screen.addPreference(number);
        number.performClick(screen);
        NumberPicker wheel = ShadowDialog.getLatestDialog().findViewById(R.id.feet_number_picker);
        // A key with no stored value starts the wheel at 8; OK stores the pick as an int under the
        // key.
        assertEquals(8, wheel.getValue());
        wheel.setValue(5);
        ok();
        assertEquals(5, manager.getSharedPreferences().getInt("setting_number", 0));
        SettingSeekBar2 other = new SettingSeekBar2(activity, Robolectric.buildAttributeSet().build());
        other.setKey("setting_number2");
        screen.addPreference(other);
        // the phone turned before its dialog was ever opened
        other.saveHierarchyState(new Bundle());
        // Saving state before its dialog was ever created must not stop the dialog from opening on
        // a click, with its wheel at 50.
        other.performClick(screen);
        wheel = ShadowDialog.getLatestDialog().findViewById(R.id.setting_seekbar_value);
        assertEquals(50, wheel.getValue());
        wheel.setValue(70);
        ok();
        assertEquals(70, manager.getSharedPreferences().getInt("setting_number2", 0));
    }

    @Test
    public void theRingtoneDialogsOkTurnsItsSwitchOn() throws Exception {
        Activity activity = launch(Activity.class, null);
        SettingSwitchPreference sound = new SettingSwitchPreference(activity, Robolectric.buildAttributeSet().build());
        // The switch starts disabled; OK in the ringtone dialog has to both check and enable it.
        sound.setEnabled(false);
        ui.dialog.RingtonePreferenceDialog dialog = new ui.dialog.RingtonePreferenceDialog();
        dialog.setPreference(sound);
        dialog.show(activity.getFragmentManager(), "ringtone");
        run(200);
        ok();
        assertTrue(sound.isChecked());
        assertTrue(sound.isEnabled());
    }

    /** The main screen's options menu, as its action bar builds it. */
    private static Menu optionsMenu(MainActivity main) {
        // Built afresh on each call, so item visibility reflects the activity's state at that
        // moment.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Taps the settings row of that key, as a finger would. */
    private static void tapRow(ListView list, String key) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Only the first row with that key is tapped; 200 ms of looper time then let its
                // dialog show.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                run(200);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps the form's row of that key, as a finger would. */
    private static void tap(PreferenceFragment form, String key) throws InterruptedException {
        // Same search as tapRow, over a PreferenceFragment's list, used for the wizard's profile
        // form.
        ListView list = form.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                run(200);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Presses OK on the dialog shown. */
    private static void ok() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(200);
    }
}
