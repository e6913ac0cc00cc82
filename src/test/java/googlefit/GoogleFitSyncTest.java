package googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import ble.BleUuids;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.inspect.InspectAttr;
import com.branotix.fenvazo.ui.inspect.InspectController;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.fenvazo.ui.settings.SettingsFragment;
import com.branotix.ilib.service.SensorService;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;

import googlefit2.FitConnectionListener;
import googlefit2.FitDataPoint;
import googlefit2.FitResolutionObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Google Fit as the settings screen, the weight page and the sync use it: switch on (sign-in and
 * permissions), a weight entered on the weight page, switch off; a workout session with its steps
 * as the band sync (ActivityTracker2) hands it to GoogleFitManager.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitSyncTest {

    private final List<String> events = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    private List<DataPoint> read(FragmentActivity host, DataType type, int expected) throws InterruptedException {
        List<DataPoint> points = new ArrayList<>();
        for (int i = 0; i < 300 && points.size() != expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            points = Fitness.getHistoryClient(host, GoogleSignIn.getLastSignedInAccount(host))
                    .readData(new DataReadRequest.Builder().read(type).setTimeRange(0, Long.MAX_VALUE / 2, TimeUnit.MILLISECONDS).build())
                    .getResult().getDataSet(type).getDataPoints();
        }
        return points;
    }

    /** The services MainActivity binds, as Android hands them over. */
    private void hostServices(Context context) {
        for (Class<? extends Service> type : java.util.Arrays.asList(SensorService.class, TTSService.class, LocService.class)) {
            Intent intent = new Intent(context, type);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            services.add(service);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(context, type), service.get().onBind(intent));
        }
    }

    /** Taps the settings row of the key, as a finger would, then lets three seconds pass. */
    private static void tapRow(Fragment settings, String key) {
        ListView rows = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The (absent) Google screen the app started for a result covers it, then answers OK. */
    private void okOnGoogleScreen() {
        Intent asked = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause();
        shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK, asked);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeTheApp() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        StorageHelper.instance = null;
        java.lang.reflect.Field settings = AppSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
    }

    /**
     * The settings screen's Google Fit switch: on signs in with the fitness permissions, a weight
     * entered on the weight page then goes to Google Fit, and off revokes access.
     */
    @Test
    public void theSettingsSwitchSignsInAndOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        StorageHelper.getInstance(context).saveDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:01", "Wristband HR"));
        hostServices(context);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.selectFunction(MainActivity.FUN_PREFS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Fragment settings = main.getSupportFragmentManager().findFragmentById(2131231196);
        SwitchPreference fit = (SwitchPreference) ((SettingsFragment) settings).findPreference("setting_google_fit");

        tapRow(settings, "setting_google_fit");
        okOnGoogleScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fit.isChecked());
        assertTrue(GoogleFitManager.getInstance().isConnected());
        assertTrue(AppSettings.getInstance(context).isGoogleFitEnabled());

        // the day's weight, entered on the weight page as its row opens the weight dialog, goes to Google Fit
        main.replaceFragmentWithBack(InspectController.newInstance(0, InspectAttr.PageType.PAGE_WEIGHT, 1700000000000L, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.summary_row_weight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog weight = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) weight.findViewById(R.id.first_weight_value)).setText("71");
        ((TextView) weight.findViewById(R.id.second_weight_value)).setText("5");
        weight.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<DataPoint> saved = read(main, DataType.TYPE_WEIGHT, 1);
        assertEquals(1, saved.size());
        assertEquals(71.5f, saved.get(0).getValue(Field.FIELD_WEIGHT).asFloat(), 0.01f);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the switch takes no second tap within two seconds of the wall clock
        Thread.sleep(2100);
        tapRow(settings, "setting_google_fit");
        for (int i = 0; i < 100 && fit.isChecked(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(fit.isChecked());
        assertFalse(GoogleFitManager.getInstance().isConnected());
        assertFalse(AppSettings.getInstance(context).isGoogleFitEnabled());
    }

    /** Connected, as the settings switch leaves it: a workout session with its steps, as the band sync hands it over. */
    @Test
    public void uploadsAWorkoutSessionWithItsSteps() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GoogleFitManager.init(host);
        GoogleFitManager manager = GoogleFitManager.getInstance();
        manager.setResolutionObserver(new FitResolutionObserver() { });

        // the settings switch: the setting on, the listener in, the account checked, then enabled
        AppSettings.getInstance(host).setGoogleFitEnabled(true);
        manager.setListener(new FitConnectionListener() {
            @Override
            public void onSignInResult(int status) {
                events.add("signIn" + status);
            }

            @Override
            public void onConnectionResult(int status) {
                events.add("connection" + status);
            }
        });
        manager.checkAccount(new AuthCallback() {
            @Override
            public void onSuccess() {
                manager.setEnabled(true);
            }

            @Override
            public void onFailure() {
            }
        });
        ShadowActivity.IntentForResult signIn = shadowOf(host).getNextStartedActivityForResult();
        manager.onResult(signIn.requestCode, Activity.RESULT_OK);
        assertTrue(manager.isConnected());
        assertEquals("connection5", events.get(events.size() - 1));

        // a workout: two stretches with steps and a heart rate
        ArrayList<FitDataPoint> points = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            FitDataPoint point = new FitDataPoint();
            point.setActivityType(2);
            point.setStartTime(1700000000000L + i * 60000);
            point.setEndTime(1700000059000L + i * 60000);
            point.setSteps(100 + i);
            point.setCalories(5000);
            FitDataPoint.Sample rate = new FitDataPoint.Sample();
            rate.start = point.getStartTime();
            rate.end = point.getEndTime();
            rate.value = 120;
            point.getHeartRates().add(rate);
            points.add(point);
        }
        assertTrue(manager.insertActivities("Walk", points));
        List<DataPoint> steps = read(host, DataType.TYPE_STEP_COUNT_DELTA, 2);
        assertEquals(201, steps.get(0).getValue(Field.FIELD_STEPS).asInt() + steps.get(1).getValue(Field.FIELD_STEPS).asInt());
        assertEquals(2, read(host, DataType.TYPE_HEART_RATE_BPM, 2).size());
    }
}
