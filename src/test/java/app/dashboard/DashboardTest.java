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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.TTSService;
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
import java.util.List;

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

    @Test
    public void eachStyleShowsTheBandsLiveValues() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // frames run as the clock moves on (the heart beats as long as the band measures one)
        ShadowChoreographer.setPaused(true);
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:01", 77);
        band.install();
        Class<?>[] styles = { DashboardFragment.class, DashboardFragment3.class, FragmentDashboard.class, DashboardFragment2.class };
        for (int style = 0; style < styles.length; style++) {
            Fragment dashboard = open(style);
            // MainActivity connects the paired band once the scan ends
            if (style == 0) run(55000);
            band.notifyLive(0, 0, 5000 + style, 1, 0, 60 + style);
            run(1000);
            assertTrue(styles[style].getSimpleName() + " " + texts(dashboard), texts(dashboard).contains("5,00" + style));
            assertTrue(styles[style].getSimpleName() + " " + texts(dashboard), texts(dashboard).contains("6" + style));
        }
    }

    @Test
    public void theDayShifterChangesTheDayShown() {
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
    }
}
