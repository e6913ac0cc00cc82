package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.ilib.service.ServiceCallback;
import com.branotix.ilib.service.SensorService;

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
import java.util.Date;
import java.util.List;

import app.ble.gatt.BleGattConnection;
import util.DownloadProgress;
import app.fitness.AppSettings;
import app.training.DayRecord;
import app.training.HealthStore;
import band.StandInBand;
import ble.BleEnvironment;
import ble.BleUuids;

/** The home dashboard in its four styles, as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Context context;
    private SensorService service;
    private ActivityController<MainActivity> main;
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void pairedBandAndFreshStore() throws Exception {
        for (String[] f : new String[][] { { "app.training.HealthStore", "dataManager" }, { "app.training.DataManager", "database" } }) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(context).saveDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:01", "Wristband HR"));
    }

    @After
    public void closeScreenAndServices() {
        if (main != null) main.pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
    }

    private <T extends Service> T host(Class<T> type) {
        Intent intent = new Intent(context, type);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.add(controller);
        T s = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, type), s.onBind(intent));
        return s;
    }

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
        DayRecord d = new DayRecord();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysBack);
        d.setDate(startOfToday() - daysBack * 86400L);
        d.setYear(day.get(Calendar.YEAR));
        d.setMonth(day.get(Calendar.MONTH) + 1);
        d.setDay(day.get(Calendar.DAY_OF_MONTH));
        d.setStatus(1);
        d.setSteps(steps);
        assertTrue(new HealthStore(context).saveItem(d));
    }

    private Fragment open(int style) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("setting_style", String.valueOf(style)).commit();
        if (main != null) main.pause().stop().destroy();
        if (service == null) {
            // the services MainActivity binds, as Android hands them to it
            service = host(SensorService.class);
            host(TTSService.class);
            host(LocService.class);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main.get().getSupportFragmentManager().findFragmentById(2131231196);
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static List<String> texts(Fragment f) {
        List<String> out = new ArrayList<>();
        texts(f.getView(), out);
        return out;
    }

    @Test
    public void eachStylePickedByItsSettingShowsTheStoredDay() {
        storeToday(4321);
        Class<?>[] styles = { DashboardFragment.class, DashboardFragment3.class, FragmentDashboard.class, DashboardFragment2.class };
        for (int style = 0; style < styles.length; style++) {
            Fragment dashboard = open(style);
            assertEquals(styles[style], dashboard.getClass());
            assertTrue(styles[style].getSimpleName() + " " + texts(dashboard), texts(dashboard).contains("4,321"));
        }
    }

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
        }
    }

    /** Bluetooth on and the paired band in range: MainActivity's service finds it once its scan ends. */
    private StandInBand bandInRange() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(context);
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
        Class<?>[] styles = { DashboardFragment.class, DashboardFragment3.class, FragmentDashboard.class, DashboardFragment2.class };
        for (int style = 0; style < styles.length; style++) {
            Fragment dashboard = open(style);
            if (style == 0) run(55000);
            band.notifyLive(0, 0, 5000 + style, 1, 0, 60 + style);
            run(1000);
            assertTrue(styles[style].getSimpleName() + " " + texts(dashboard), texts(dashboard).contains("5,00" + style));
            assertTrue(styles[style].getSimpleName() + " " + texts(dashboard), texts(dashboard).contains("6" + style));
        }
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
                sync.add("begin " + count + " " + status);
            }

            @Override
            public void onGattStatus(BleGattConnection connection, int valid) {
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
        assertTrue(button.isEnabled());
        button.performClick();
        run(30000);
        // the band's one stored page was read down (the stand-in's memory holds no valid record)
        assertEquals(List.of("begin 1 0", "end 0"), sync);
    }

    private static void swipe(View v, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
    }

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
    public void theDayShifterTheMonthViewAndASwipeChangeTheDayShown() {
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
        float y = status.getTop() + status.getHeight() / 2f;
        swipe(dashboard.getView(), 50, 300, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("1,111"));
        swipe(dashboard.getView(), 300, 50, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("4,321"));

        // the date opens the month view; a day picked there is shown
        main.get().findViewById(com.branotix.fenvazo.R.id.txtUiShowDate).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        if (yesterday.get(Calendar.DAY_OF_MONTH) > Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            main.get().findViewById(2131231869).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        View day = find(dashboard.getView(), v -> v.getTag() instanceof Date
                && ((Date) v.getTag()).getDate() == yesterday.get(Calendar.DAY_OF_MONTH));
        day.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(dashboard).toString(), texts(dashboard).contains("1,111"));
    }
}
