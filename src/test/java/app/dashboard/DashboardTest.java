/*
 * Drives MainActivity's home dashboard under Robolectric, with its services hosted in-process and
 * a HealthStore filled per test. Some tests also use a StandInBand answering as the paired band,
 * or a PalServer as the backend. Each test picks a style through the setting_style preference and
 * reopens MainActivity through open. That call destroys the previous activity but hosts the
 * services only on its first call, so a band found once stays found across styles. Time moves
 * through run, which advances the main looper in 100 ms steps with short real sleeps. Assertions
 * read the visible text gathered by texts, or look views up by id.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.fenvazo.ui.pals.CompetitionResultActivity;
import com.branotix.fenvazo.ui.pals.FriendItem;
import com.branotix.fenvazo.ui.pals.PalsHelper;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;
import com.branotix.ilib.service.ServiceCallback;
import com.branotix.ilib.service.SensorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.ble.gatt.BleGattConnection;
import util.DownloadProgress;
import app.club.FriendCache;
import app.club.Leaderboard;
import app.club.UserStats;
import app.fitness.AppSettings;
import app.fitness.UserProfile;
import app.training.DataManager;
import app.training.DayRecord;
import app.training.EventRecord;
import app.training.HealthStore;
import band.StandInBand;
import ble.BleEnvironment;
import ble.BleUuids;
import palserver.PalServer;
import ui.dialog.WeightDialogFragment;

/** The home dashboard in its four styles, as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Context context;
    /**
     * The SensorService hosted by the first open; the sync test registers a listener on it.
     */
    private SensorService service;
    /**
     * The current MainActivity controller, replaced on each open and torn down after the test.
     */
    private ActivityController<MainActivity> main;
    /**
     * Every hosted service's controller, each destroyed in teardown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void pairedBandAndFreshStore() throws Exception {
        // HealthStore.dataManager and DataManager.database are static fields, which outlive
        // Robolectric's per-test application; nulling them by reflection keeps an earlier test's
        // store from being reused.
        for (String[] f : new String[][] { { "app.training.HealthStore", "dataManager" }, { "app.training.DataManager", "database" } }) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        // The paired device: feature characteristic, address and name. bandInRange builds its
        // StandInBand with the same address and name.
        AppSettings.getInstance(context).saveDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:01", "Wristband HR"));
    }

    @After
    public void closeScreenAndServices() {
        // Pause, stop, destroy: the lifecycle order for an activity that went through setup.
        if (main != null) main.pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
    }

    /**
     * Creates the service and registers the binder from its onBind for this intent, so a
     * bindService with a matching intent connects to this very instance. The controller is kept
     * for teardown.
     */
    private <T extends Service> T host(Class<T> type) {
        Intent intent = new Intent(context, type);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.add(controller);
        T s = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, type), s.onBind(intent));
        return s;
    }

    /**
     * Local midnight of today in epoch seconds, not millis, in the default time zone in force at
     * the call.
     */
    private static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private void storeToday(long steps) {
        storeDay(0, steps);
    }

    private void storeDay(int daysBack, long steps) {
        storeDay(daysBack, steps, 0);
    }

    /**
     * Writes a DayRecord for the day daysBack before today. The date is today's midnight minus
     * daysBack whole days, and the month is stored 1-based because Calendar.MONTH counts from 0.
     * Calories fill both calorie fields. For example, storeDay(1, 1111) stores yesterday with 1111
     * steps. The save must report success.
     */
    private void storeDay(int daysBack, long steps, long calories) {
        DayRecord d = new DayRecord();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysBack);
        d.setDate(startOfToday() - daysBack * 86400L);
        d.setYear(day.get(Calendar.YEAR));
        d.setMonth(day.get(Calendar.MONTH) + 1);
        d.setDay(day.get(Calendar.DAY_OF_MONTH));
        d.setStatus(1);
        d.setSteps(steps);
        d.setCalories(calories);
        d.setCompCalories(calories);
        assertTrue(new HealthStore(context).saveItem(d));
    }

    /**
     * Writes the style as a string preference before building the activity, so the new activity
     * reads the new style.
     */
    private Fragment open(int style) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("setting_style", String.valueOf(style)).commit();
        if (main != null) main.pause().stop().destroy();
        if (service == null) {
            // the services MainActivity binds, as Android hands them to it
            service = host(SensorService.class);
            host(TTSService.class);
            host(LocService.class);
        }
        // setup runs create, start and resume. Two seconds of looper time then let the first load
        // settle before the fragment at the fixed id is returned.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main.get().getSupportFragmentManager().findFragmentById(2131231196);
    }

    /**
     * Depth-first in child order; a Button is a TextView, so button labels are collected too.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        texts(v, out);
        return out;
    }

    private static List<String> texts(Fragment f) {
        List<String> out = new ArrayList<>();
        texts(f.getView(), out);
        return out;
    }

    @Test
    public void eachStylePickedByItsSettingShowsTheStoredDay() {
        storeToday(4321);
        // The index is the setting_style value: 0 to 3 select these four classes in order.
        Class<?>[] styles = { DashboardFragment.class, PercentageDashboardFragment.class, FragmentDashboard.class, BarDashboardFragment.class };
        for (int style = 0; style < styles.length; style++) {
            Fragment dashboard = open(style);
            assertEquals(styles[style], dashboard.getClass());
            // The stored 4321 steps must appear with a thousands separator. The failure message
            // lists everything that was shown.
            assertTrue(styles[style].getSimpleName() + " " + texts(dashboard), texts(dashboard).contains("4,321"));
        }
    }

    @Test
    public void anInactivityEventWithoutTextShowsInEachStyleAndInTheEventList() throws Exception {
        // An event one minute old whose text is empty.
        new HealthStore(context).insertNote(new EventRecord(System.currentTimeMillis() / 1000 - 60, 206, ""));
        // Styles 3 down to 0 each draw with the event present, and the last one left open is style
        // 0.
        for (int style = 3; style >= 0; style--) open(style);
        Fragment dashboard = main.get().getSupportFragmentManager().findFragmentById(2131231196);
        dashboard.getView().findViewById(com.branotix.fenvazo.R.id.action_button).performClick();
        run(1000);
        RecordListFragment events = (RecordListFragment) dashboard.getChildFragmentManager().findFragmentByTag("DIALOG_EVENT_VIEW");
        // Exactly one row in the dialog's list, found by its numeric id.
        assertEquals(1, ((ListView) events.getDialog().findViewById(2131231630)).getChildCount());
    }

    @Test
    public void theEventListMarksItsEventsReadAndKeepsListingThem() throws Exception {
        new HealthStore(context).insertNote(new EventRecord(System.currentTimeMillis() / 1000 - 60, 204, ""));
        Fragment dashboard = open(0);
        dashboard.getView().findViewById(com.branotix.fenvazo.R.id.action_button).performClick();
        run(1000);
        DataManager dm = new DataManager(context);
        // Once the list has been opened, getAllEvents returns nothing while getEventList still
        // holds the one event.
        assertEquals(0, dm.getAllEvents().size());
        assertEquals(1, dm.getEventList().size());
    }

    @Test
    public void theEventCardHidesItsCountWithNoEventsAndThePercentStyleWeighsCaloriesAgainstTheGoal() {
        // A goal of 1600000 with 1200000 calories stored today: 1200000 / 1600000 = 75%, and
        // styles 0 and 1 must both show it.
        AppSettings.getInstance(context).setCalorieGoal(1600000);
        storeDay(0, 5000, 1200000);
        Fragment dashboard = open(0);
        // With no event stored, the count holder is INVISIBLE and its number is not shown.
        assertEquals(View.INVISIBLE, dashboard.getView().findViewById(com.branotix.fenvazo.R.id.action_number_holder).getVisibility());
        assertTrue(texts(dashboard).toString(), !dashboard.getView().findViewById(com.branotix.fenvazo.R.id.action_number).isShown());
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("75%"));
        dashboard = open(1);
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("75%"));
    }

    /**
     * Each round advances the main looper 100 ms and sleeps 15 ms of real time so other threads
     * can progress. run(1000) is 10 rounds; run(55000) is 550 rounds, about 8 s of real sleep.
     */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
        }
    }

    /** Bluetooth on and the paired band in range: MainActivity's service finds it once its scan ends. */
    private StandInBand bandInRange() {
        // LE support and an enabled adapter are set before BleEnvironment is initialised from
        // them.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(context);
        // The scan, connect and location permissions are granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // frames run as the clock moves on (the heart beats as long as the band measures one)
        ShadowChoreographer.setPaused(true);
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:01", 77);
        band.install();
        return band;
    }

    @Test
    public void eachStyleShowsTheBandsLiveValues() throws Exception {
        StandInBand band = bandInRange();
        Class<?>[] styles = { DashboardFragment.class, PercentageDashboardFragment.class, FragmentDashboard.class, BarDashboardFragment.class };
        for (int style = 0; style < styles.length; style++) {
            Fragment dashboard = open(style);
            // Only the first open waits the 55 s for the scan to end. The service outlives later
            // opens, so the band stays found for styles 1 to 3.
            if (style == 0) run(55000);
            // Each style gets its own numbers, 5000 + style as the third value and 60 + style as
            // the sixth, so text left from the previous style cannot pass. Style 2 expects 5,002
            // and 62.
            band.notifyLive(0, 0, 5000 + style, 1, 0, 60 + style);
            run(1000);
            assertTrue(styles[style].getSimpleName() + " " + texts(dashboard), texts(dashboard).contains("5,00" + style));
            assertTrue(styles[style].getSimpleName() + " " + texts(dashboard), texts(dashboard).contains("6" + style));
        }
    }

    @Test
    public void theDefaultDashboardShowsTheModeOfTheBandsDisplayAndNoNoDisplayNotice() throws Exception {
        StandInBand band = bandInRange();
        Fragment dashboard = open(0);
        // 55 s lets the scan end and the band be found before the live record is sent.
        run(55000);
        band.notifyLive(0, 0, 10, 1, 0, 255);
        // 5 s is past the 3 s at which the notice would follow the live record.
        run(5000);
        // the notice for a band without a display (3 s after its live record) stays away
        String notice = String.format(context.getString(com.branotix.fenvazo.R.string.app_has_been_discontinued),
                context.getString(com.branotix.fenvazo.R.string.s_sensor_title), context.getString(com.branotix.fenvazo.R.string.pairing),
                context.getString(com.branotix.fenvazo.R.string.preference_goal), context.getString(com.branotix.fenvazo.R.string.event));
        assertTrue(!org.robolectric.shadows.ShadowToast.showedToast(notice));
        // the device icon shows the mode of the band's screen (3, the normal mode)
        android.widget.ImageView icon = dashboard.getView().findViewById(com.branotix.fenvazo.R.id.iconDeviceStateId);
        // The expected drawable is the one DayDrawables picks for the mode in band.screen's upper
        // byte.
        assertEquals(app.util.DayDrawables.getDrawableResId(band.screen >> 8, context),
                shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theBatteryIconShowsTheLevelTheBandReports() throws Exception {
        StandInBand band = bandInRange();
        Fragment dashboard = open(0);
        run(55000);
        // The battery level is set before the live record that reports it.
        band.setBattery(50);
        band.notifyLive(0, 0, 10, 1, 0, 255);
        run(1000);
        android.widget.ImageView icon = dashboard.getView().findViewById(com.branotix.fenvazo.R.id.modeIconId);
        // A level of 50 is expected to show the third entry, index 2, of the pic_sync_icon array.
        int half = context.getResources().obtainTypedArray(com.branotix.fenvazo.R.array.pic_sync_icon).getResourceId(2, 0);
        assertEquals(half, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSyncButtonStartsASync() throws Exception {
        StandInBand band = bandInRange();
        Fragment dashboard = open(0);
        run(55000);
        // what the service reports of a sync, as the dashboard hears it
        List<String> sync = new java.util.concurrent.CopyOnWriteArrayList<>();
        service.addMeasureListener(new ServiceCallback() {
            @Override
            public void onConnectionEvent(BleGattConnection connection, int count, int status) {
                // The start of a sync, recorded with its count and status.
                sync.add("begin " + count + " " + status);
            }

            @Override
            public void onGattStatus(BleGattConnection connection, int valid) {
                // The end of a sync, recorded with its validity value.
                sync.add("end " + valid);
            }

            @Override
            public void onDataReceived(BleGattConnection connection, Object record, int status) {
            }

            @Override
            public void onMessage(int msgId, Object arg1) {
            }

            @Override
            public void onProgress(int percent, DownloadProgress status) {
            }
        });
        band.notifyLive(0, 0, 10, 1, 0, 255);
        run(1000);
        Button button = dashboard.getView().findViewById(com.branotix.fenvazo.R.id.controlBotId);
        // The live record sent above must have enabled the button before it is clicked.
        assertTrue(button.isEnabled());
        button.performClick();
        // 30 s of looper time for the whole sync to run.
        run(30000);
        // the band's one stored page was read down (the stand-in's memory holds no valid record)
        assertEquals(List.of("begin 1 0", "end 0"), sync);
    }

    /**
     * The band in range, its clock reading yesterday's noon plus 1 s a second since; its one stored
     * record a list (type 7) of entries at 61 s, 121 s ... of its clock: each a clock in us (CSR word
     * order) and a code (0x2000000 | n: the step counter at n since midnight; 523: sleep mode on).
     */
    private StandInBand bandWithYesterdaysList(long... codes) {
        // bandInRange comes first; it builds the band whose firmware, clock and memory are set
        // below.
        StandInBand band = bandInRange();
        // its firmware, as pairing stored it
        AppSettings.getInstance(context).setFirmwareVersion(band.firmware);
        // Seconds since today's midnight plus 12 h is the time since yesterday's noon, taken in
        // microseconds and shifted right 16 bits. At 09:00 that is 75600 s, or 75600000000 µs,
        // before the shift.
        band.clockSeconds = (System.currentTimeMillis() / 1000 - startOfToday() + 12 * 3600) * 1000000L >> 16;
        // The page at 0x40000 opens with type byte 7 and a zero byte; entries follow from 0x40002.
        band.memory.put(0x40000, (byte) 7);
        band.memory.put(0x40001, (byte) 0);
        for (int k = 0; k < codes.length; k++) {
            // Entry k's clock: 61 s, 121 s, 181 s and so on, one minute apart, in microseconds.
            long clock = (60 * k + 61) * 1000000L;
            // Five 16-bit words per entry: a zero, the clock's high then low word, and the code's
            // high then low word. The byte casts below keep only the low 16 bits of each.
            long[] words = {0, clock >> 16, clock, codes[k] >> 16, codes[k]};
            for (int w = 0; w < words.length; w++) {
                // Each word is stored little-endian at 0x40002 + 10k + 2w. For example, entry 1's
                // clock high word lands at 0x4000E and 0x4000F.
                band.memory.put(0x40002 + 10 * k + 2 * w, (byte) words[w]);
                band.memory.put(0x40003 + 10 * k + 2 * w, (byte) (words[w] >> 8));
            }
        }
        return band;
    }

    /** The dashboard's sync button, once the band is found, then yesterday's page. */
    private Fragment syncThenYesterday(StandInBand band) throws Exception {
        Fragment dashboard = open(0);
        run(55000);
        // A live record first, so the sync button is usable.
        band.notifyLive(0, 0, 10, 1, 0, 60);
        run(1000);
        dashboard.getView().findViewById(com.branotix.fenvazo.R.id.controlBotId).performClick();
        run(30000);
        // The entries are dated yesterday by the band's clock, so the day shifter steps back one
        // day to show them.
        main.get().findViewById(com.branotix.fenvazo.R.id.btnActionPrevDay).performClick();
        run(1000);
        return dashboard;
    }

    @Test
    public void aSyncedDayWhoseFirstRecordIsTheStepCounterHasTheBandsCount() throws Exception {
        // the walk's minutes: the counter at 40, 100, 175, 260, 330 (the first reading is counted once)
        Fragment dashboard = syncThenYesterday(bandWithYesterdaysList(0x2000000 | 40, 0x2000000 | 100,
                0x2000000 | 175, 0x2000000 | 260, 0x2000000 | 330));
        // 330 is the last of the five counter readings.
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("330"));
    }

    @Test
    public void theStepsPageOfASyncedDayEndingInSleepModeDraws() throws Exception {
        // the counter, then the band set to sleep: a sleep span still open when the page is drawn
        Fragment dashboard = syncThenYesterday(bandWithYesterdaysList(0x2000000 | 120, 0x2000000 | 480, 523));
        // Opens the steps page for the shown day. Drawing the whole window into a bitmap runs
        // every view's draw code, and that must not throw here.
        dashboard.getView().findViewById(com.branotix.fenvazo.R.id.btnStepId).performClick();
        run(1000);
        View screen = main.get().getWindow().getDecorView();
        screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        // 480 is the counter's last reading before sleep mode.
        assertTrue(texts(screen).toString(), texts(screen).contains("480 steps"));
    }

    /** The begins of the user's daily records with steps on the server from the day before dayKey's to its end, and their total steps. */
    private static List<Long> daysOnServer(long uid, long dayKey) throws Exception {
        List<Long> begins = new ArrayList<>();
        // The user's step records as the server keeps them, with 0 and 100 passed as given.
        JSONArray kept = ApiClient.loadSteps(uid, 0, 100, null).sendSync().getJson().getJSONArray("data");
        for (int k = 0; k < kept.length(); k++) {
            long begin = kept.getJSONObject(k).getLong("begin");
            // Only begins within one day either side of dayKey with nonzero steps count, so an
            // upload of the same day under a second midnight would add a second begin.
            if (begin >= dayKey - 86400 && begin < dayKey + 86400 && kept.getJSONObject(k).getLong("steps") > 0) begins.add(begin);
        }
        // Appends the daily total from dayKey - 86400 to dayKey + 86399, so the list is the begins
        // followed by one total.
        begins.add(ApiClient.getRecords(dayKey - 86400, dayKey + 86399, "daily", "steps", 0, 0, 20, null).sendSync()
                .getJson().getJSONArray("data").getJSONObject(0).getLong("steps"));
        return begins;
    }

    @Test
    public void aSyncedDayReachesTheServerOnceUnderItsMidnight() throws Exception {
        // A server for this test alone; the finally block restores the default time zone, stops
        // the server and clears the token.
        PalServer server = new PalServer();
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            // a phone eight hours east of the server's clock
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Taipei"));
            // NetworkInit is set up again after the zone change, then pointed at this test's
            // server.
            NetworkInit.init(context);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
            NetAccessToken.setCurrent(null);
            ApiClient.bindThirdParty("cy@example.org", "secret", "Cy", GenderCode.MALE, null).sendSync();
            long uid = NetAccessToken.getCurrent().getUserId();
            UserProfile me = new UserProfile();
            me.uid = String.valueOf(uid);
            me.name = "Cy";
            UserProfile.saveProfile(context, me);
            // yesterday's walk: the counter at 25, 90, 210, 415; the server keys a day by its local midnight
            syncThenYesterday(bandWithYesterdaysList(0x2000000 | 25, 0x2000000 | 90, 0x2000000 | 210, 0x2000000 | 415));
            // Yesterday's date at the server's midnight. The phone's midnight is 16:00 of the day
            // before on a clock eight hours behind, so adding 8 h lands on 00:00 of the same date.
            long day = startOfToday() - 86400 + 8 * 3600;
            // Up to 300 rounds of 100 ms of looper time until that begin reaches the server.
            for (int i = 0; i < 300 && !daysOnServer(uid, day).contains(day); i++) run(100);
            // any other upload of the day had its time to arrive
            run(3000);
            // Exactly one begin, the expected one, then a total of 415, the last counter reading.
            assertEquals(List.of(day, 415L), daysOnServer(uid, day));
        } finally {
            java.util.TimeZone.setDefault(zone);
            server.stop();
            NetAccessToken.setCurrent(null);
        }
    }

    @Test
    public void theUvTileOpensTheUvDialogWhichSwipesThroughTheLevels() throws Exception {
        // a band with the UV sensor (feature set B)
        AppSettings.getInstance(context).saveDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1062, "00:18:8C:50:00:01", "Wristband HR"));
        StandInBand band = bandInRange();
        Fragment dashboard = open(0);
        run(55000);
        // The fifth live value is 50 here; the dialog is expected to open on level 5.
        band.notifyLive(0, 0, 10, 1, 50, 255);
        run(1000);
        dashboard.getView().findViewById(com.branotix.fenvazo.R.id.btnUVTipsId).performClick();
        run(1000);
        UvInfoDialogFragment uv = (UvInfoDialogFragment) dashboard.getChildFragmentManager().findFragmentByTag("DIALOG_UV_PROTECTION");
        View content = uv.getDialog().findViewById(com.branotix.fenvazo.R.id.intero_content);
        assertEquals("5", ((TextView) content.findViewById(com.branotix.fenvazo.R.id.uv_advice)).getText().toString());
        // A swipe from x 100 to x 500 moves the dialog on to level 6.
        swipe(content, 100, 500, 100);
        assertEquals("6", ((TextView) content.findViewById(com.branotix.fenvazo.R.id.uv_advice)).getText().toString());
    }

    @Test
    public void aBandThatCountedNoStepsForTheMoveReminderTimeRaisesANotificationAndTheDashboardListsIt() throws Exception {
        // The reminder is switched on before the activity and its services start.
        AppSettings.getInstance(context).setMoveReminderEnabled(true);
        // the tracker's check as stored a minute ago: the wearer has sat since 31 minutes, the band at 300 steps
        long now = System.currentTimeMillis() / 1000;
        app.training.SedentaryState sitting = new app.training.SedentaryState();
        sitting.setBeginTime(now - 31 * 60);
        sitting.setLastCheckTime(now - 60);
        sitting.setStepBase(300);
        new HealthStore(context).saveSettings(sitting);
        // ActivityTracker2 keeps its daily state in a static field. Nulling it keeps state from an
        // earlier test from standing in for the SedentaryState just saved.
        Field state = Class.forName("com.branotix.ilib.service.ActivityTracker2").getDeclaredField("dailyState");
        state.setAccessible(true);
        state.set(null, null);
        StandInBand band = bandInRange();
        Fragment dashboard = open(0);
        run(55000);
        // 300 steps, equal to the stored base: no steps since the sitting began 31 minutes ago.
        band.notifyLive(0, 0, 300, 1, 0, 60);
        run(1000);
        // then the wearer walks: the reminder's check starts over, with no further event
        band.notifyLive(0, 0, 400, 1, 0, 60);
        run(1000);

        // the tracker logged the reminder; the receiver posted its notification
        List<String> posted = new ArrayList<>();
        // Collects the text of every posted notification.
        for (android.app.Notification n : shadowOf(context.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            posted.add(n.extras.getString(android.app.Notification.EXTRA_TEXT));
        }
        assertTrue(posted.toString(), posted.contains("Sedentary time: Time to move"));
        // and the dashboard, told of it, shows it on its event card and lists it
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("Sedentary time: Time to move"));
        dashboard.getView().findViewById(com.branotix.fenvazo.R.id.action_button).performClick();
        run(1000);
        RecordListFragment events = (RecordListFragment) dashboard.getChildFragmentManager().findFragmentByTag("DIALOG_EVENT_VIEW");
        ListView list = events.getDialog().findViewById(2131231630);
        assertEquals(1, list.getChildCount());
        // The list row uses its own wording, which differs from the notification text.
        assertTrue(texts(list.getChildAt(0)).toString(), texts(list.getChildAt(0)).contains("Inactivity:time to move"));
    }

    @Test
    public void theEventListListsTheEventsDeletesOneAndAllAndOpensEachRowsAction() throws Exception {
        HealthStore store = new HealthStore(context);
        long now = System.currentTimeMillis() / 1000;
        // Events at now - 60, now - 50 and now - 70. By time the newest is the one at now - 50,
        // and the oldest carries a JSON span from a day ago to now.
        store.insertNote(new EventRecord(now - 60, 204, ""));
        store.insertNote(new EventRecord(now - 50, 108, ""));
        store.insertNote(new EventRecord(now - 70, 106, "{\"begin_time\":" + (now - 86400) + ",\"end_time\":" + now + "}"));
        Fragment dashboard = open(0);
        dashboard.getView().findViewById(com.branotix.fenvazo.R.id.action_button).performClick();
        run(1000);
        RecordListFragment events = (RecordListFragment) dashboard.getChildFragmentManager().findFragmentByTag("DIALOG_EVENT_VIEW");
        ListView list = events.getDialog().findViewById(2131231630);
        // A further second for the list to lay out its rows.
        run(1000);
        // newest first: the weight reminder, the low battery, the competition result
        assertEquals(3, list.getChildCount());

        // a row's action: the weight reminder asks for today's weight, the competition shows its result
        list.performItemClick(list.getChildAt(0), 0, 0);
        run(1000);
        assertTrue(events.getChildFragmentManager().findFragmentByTag("RECORD_TODAY_WEIGHT") instanceof WeightDialogFragment);
        // Row 2, the event at now - 70, has the view with this numeric id clicked; the next
        // activity started from MainActivity is checked.
        list.getChildAt(2).findViewById(2131230863).performClick();
        assertEquals(CompetitionResultActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // delete one, then all
        list.getChildAt(1).findViewById(2131230909).performClick();
        run(1000);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, new DataManager(context).getEventList().size());
        ((AlertDialog) events.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(1000);
        assertEquals(0, new DataManager(context).getEventList().size());
    }

    @Test
    public void theFriendsTopThreeShowsTheCachedBoardThenTheServersOne() throws Exception {
        PalServer server = new PalServer();
        try {
            NetworkInit.init(context);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
            // Today's start in seconds from PalsHelper; the uploaded day spans that start to start
            // + 86399.
            long today = PalsHelper.getTodayRange()[0].getTime() / 1000;
            // Ann is signed in; her friend Bob walked 9,000 steps today
            NetAccessToken.setCurrent(null);
            ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
            NetAccessToken ann = NetAccessToken.getCurrent();
            NetAccessToken.setCurrent(null);
            // While the second account is current it uploads its day and requests the first as a
            // friend; then the first account's token is restored and accepts.
            ApiClient.bindThirdParty("bob@example.org", "secret", "Bob", GenderCode.MALE, null).sendSync();
            FriendItem bob = new FriendItem();
            bob.uid = NetAccessToken.getCurrent().getUserId();
            bob.name = "Bob";
            ApiClient.uploadDailyStats(new JSONArray().put(new JSONObject().put("begin", today).put("end", today + 86399)
                    .put("steps", 9000).put("calories", 450).put("distance", 6750)), null).sendSync();
            ApiClient.requestFriend(ann.getUserId(), null).sendSync();
            NetAccessToken.setCurrent(ann);
            ApiClient.acceptFriend(bob.uid, null).sendSync();
            UserProfile me = new UserProfile();
            me.uid = String.valueOf(ann.getUserId());
            me.name = "Ann";
            UserProfile.saveProfile(context, me);
            // The friend list and a board are cached locally, so the dashboard has something to
            // show before the server answers.
            FriendCache.save(context, new FriendCache(Collections.singletonList(bob)));
            // the board fetched earlier today
            Leaderboard cached = Leaderboard.loadForTime(context, today, 0);
            UserStats earlier = new UserStats();
            earlier.userId = bob.uid;
            earlier.steps = 1234;
            cached.add(earlier);
            Leaderboard.saveBoard(context, cached, 0);

            Fragment dashboard;
            // The 1,234 asserted inside this block can therefore only come from the cached board.
            synchronized (server) {
                // the server answers only once this block is left
                dashboard = open(0);
                assertTrue(texts(dashboard).toString(), texts(dashboard).contains("1,234"));
            }
            // Up to 100 rounds of 100 ms for the server's 9,000 to replace the cached figure.
            for (int i = 0; i < 100 && !texts(dashboard).contains("9,000"); i++) run(100);
            assertTrue(texts(dashboard).toString(), texts(dashboard).contains("9,000"));
        } finally {
            server.stop();
            NetAccessToken.setCurrent(null);
        }
    }

    /**
     * Down, a move to the midpoint at +20 ms and up at +40 ms, all sharing the down time t. The
     * events go straight to v's dispatchTouchEvent.
     */
    private static void swipe(View v, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * Depth-first preorder: returns the first view that passes the test, v itself included, or
     * null.
     */
    private static View find(View v, java.util.function.Predicate<View> test) {
        if (test.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aDayOfNextMonthPickedInTheMonthViewLeavesEachStyleOnToday() throws Exception {
        storeToday(4321);
        // Style 0 opens the month view from txtUiShowDate; the other three open it from
        // txtCalendarLabel.
        int[] dateLabels = { com.branotix.fenvazo.R.id.txtUiShowDate, com.branotix.fenvazo.R.id.txtCalendarLabel,
                com.branotix.fenvazo.R.id.txtCalendarLabel, com.branotix.fenvazo.R.id.txtCalendarLabel };
        for (int style = 0; style < dateLabels.length; style++) {
            Fragment dashboard = open(style);
            dashboard.getView().findViewById(dateLabels[style]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // After this click the search below expects a day of next month to appear.
            dashboard.getView().findViewById(2131231742).performClick();
            Calendar next = Calendar.getInstance();
            next.add(Calendar.MONTH, 1);
            View day = null;
            for (int i = 0; i < 100 && day == null; i++) {
                run(100);
                // Date.getMonth and Calendar.MONTH both count from 0, so they compare directly.
                day = find(dashboard.getView(), v -> v.getTag() instanceof Date && ((Date) v.getTag()).getMonth() == next.get(Calendar.MONTH));
            }
            day.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Picking a day of next month must leave the stored today, 4,321, on screen.
            assertTrue(style + " " + texts(dashboard), texts(dashboard).contains("4,321"));
        }
    }

    @Test
    public void theDayShifterTheMonthViewAndASwipeChangeTheDayShown() throws Exception {
        // Yesterday 1111 and today 4321, so the shown totals tell the two days apart.
        storeDay(1, 1111);
        storeToday(4321);
        Fragment dashboard = open(0);
        assertTrue(texts(dashboard).contains("4,321"));
        main.get().findViewById(com.branotix.fenvazo.R.id.btnActionPrevDay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("1,111"));
        main.get().findViewById(com.branotix.fenvazo.R.id.btnActionNextDay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("4,321"));

        // a swipe to the right over the dashboard goes back a day, one to the left forward again
        View status = dashboard.getView().findViewById(com.branotix.fenvazo.R.id.statusTextId);
        // y is the vertical middle of the status text, so both swipes run across the dashboard at
        // that height.
        float y = status.getTop() + status.getHeight() / 2f;
        // From x 50 to x 300 is a swipe to the right, which goes back one day.
        swipe(dashboard.getView(), 50, 300, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("1,111"));
        // From x 300 to x 50 goes forward again.
        swipe(dashboard.getView(), 300, 50, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("4,321"));

        // the date opens the month view; a day picked there is shown
        main.get().findViewById(com.branotix.fenvazo.R.id.txtUiShowDate).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday's day of month exceeds today's only when today is the 1st. Yesterday is then
        // in the previous month, and the view with this numeric id is clicked before the search.
        if (yesterday.get(Calendar.DAY_OF_MONTH) > Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            main.get().findViewById(2131231869).performClick();
        }
        // the month's days are loaded on the view's own thread: its grid shows yesterday's month once they are
        View day = null;
        for (int i = 0; i < 100 && day == null; i++) {
            run(100);
            day = find(dashboard.getView(), v -> v.getTag() instanceof Date && ((Date) v.getTag()).getMonth() == yesterday.get(Calendar.MONTH)
                    && ((Date) v.getTag()).getDate() == yesterday.get(Calendar.DAY_OF_MONTH));
        }
        // The cell tagged with yesterday's date, found once the grid is loaded.
        day.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("1,111"));
    }
}
