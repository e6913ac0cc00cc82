package googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.fitness.AppSettings;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;

import googlefit2.FitConnectionListener;
import googlefit2.FitDataPoint;
import googlefit2.FitResolutionObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Google Fit as the settings screen and the sync use it: switch on (sign-in and permissions),
 * upload a workout session with its steps, save the day's weight, switch off.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitSyncTest {

    private final List<String> events = new ArrayList<>();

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

    @Test
    public void enablesUploadsSavesWeightAndDisables() throws Exception {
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

        // the day's weight, saved twice: the second replaces the first
        manager.insertWeight(1700000000000L, 70.5f);
        assertEquals(70.5f, read(host, DataType.TYPE_WEIGHT, 1).get(0).getValue(Field.FIELD_WEIGHT).asFloat(), 0.01f);
        manager.insertWeight(1700000100000L, 71f);
        List<DataPoint> weights = read(host, DataType.TYPE_WEIGHT, 1);
        // the save runs in the background: wait for the replaced value, not for a fixed time
        for (int i = 0; i < 500 && weights.get(0).getValue(Field.FIELD_WEIGHT).asFloat() < 70.9f; i++) {
            weights = read(host, DataType.TYPE_WEIGHT, 1);
        }
        assertEquals(1, weights.size());
        assertEquals(71f, weights.get(0).getValue(Field.FIELD_WEIGHT).asFloat(), 0.01f);

        // switched off: access is revoked and the listener told
        manager.setEnabled(false);
        for (int i = 0; i < 100 && !events.contains("signIn11"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.contains("signIn11"));
        assertFalse(manager.isConnected());
    }
}
