/*
 * Tests WorkoutDetailsActivity opened with a workout_id extra on a run that saveWorkout writes
 * through HealthStore. Before each test, dropStore clears the store singletons and DataManager's
 * static caches by reflection, so records from an earlier test's database are not served. Each
 * test saves the run, opens the activity and idles the main looper. Some tests also idle every
 * live looper or poll with waitFor, because parts of each page are filled in later. The checks
 * cover the map page totals and route, the chart series picked, the time-axis unit, the extra plan
 * page and the per-kilometre stats table.
 */
package com.branotix.fenvazo.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;

import com.branotix.fenvazo.R;
import com.branotix.ilib.service.SensorService;
import com.branotix.fenvazo.ui.training_plan.PlanDetailFragment;

import app.history.HistoryItem;
import app.history.WorkoutChartOptionsFragment;
import app.history.WorkoutChartSettings;
import app.history.WorkoutMapFragment;
import app.training.DataManager;
import app.training.HealthStore;
import app.training.HistorySettings;
import app.training.SportWaypoint;
import app.training.TrainingPlan;
import app.training.WorkoutSummary2;

/** A finished workout's screen, opened as the history list opens it (extra workout_id). */
@RunWith(RobolectricTestRunner.class)
public class WorkoutDetailsActivityTest {
    /** 2023-11-14 22:13:20 UTC, the workout's start in seconds. */
    static final long START = 1_700_000_000L;
    /**
     * Assigned after dropStore in each setup; saveWorkout and the activity intent use it.
     */
    private Context context;

    @Before
    public void freshInstall() throws Exception {
        // Must run before anything opens the store, so the next HealthStore or DataManager starts
        // from empty statics.
        dropStore();
        context = RuntimeEnvironment.getApplication();
    }

    /** A fresh install: the store singletons and the store's caches of records go with the old app. */
    public static void dropStore() throws Exception {
        // Each pair names a class and one of its static fields, set to null. A missing class or
        // field throws, which fails the setup.
        for (String[] f : new String[][] { { "app.training.HealthStore", "dataManager" }, { "app.training.DataManager", "database" },
                { "app.training.DataManager", "cachedDayEntry" }, { "app.training.DataManager", "cachedEntry" },
                { "app.training.DataManager", "cachedRecord" } }) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Field.set unboxes the Long, so these fields must be long or Long; an int field would
        // throw IllegalArgumentException.
        for (String key : new String[] { "cachedDayKey", "cachedRecordKey", "cachedIdValue" }) {
            Field field = DataManager.class.getDeclaredField(key);
            field.setAccessible(true);
            field.set(null, -1L);
        }
        for (String key : new String[] { "cachedIdKey", "cachedEntryKey" }) {
            Field field = DataManager.class.getDeclaredField(key);
            field.setAccessible(true);
            field.set(null, 0L);
        }
    }

    /** A 30 minute, 5.23 km run of 30 fixes, stored as the workout engine stores one. */
    public static void saveWorkout(Context context, long start, int type) {
        // Totals are 5230 m in 1800 s with an average pace of 344 s per km. That matches 1800 /
        // 5.23 ≈ 344, shown as 5:44.
        HealthStore store = new HealthStore(context);
        WorkoutSummary2 w = new WorkoutSummary2();
        w.setTime(start);
        w.setDistance(5230.0);
        w.setDuration(1800);
        w.setAvgPace(344);
        w.setSteps(5100);
        w.setType(type);
        // The summary is keyed by the start time in seconds, the same value open passes as
        // workout_id.
        store.saveDatedEntry(start, w, start);
        ArrayList<SportWaypoint> route = new ArrayList<>();
        // Thirty fixes, one a minute. Latitude and longitude step 0.001, heart rate rises 110 to
        // 168, and distance reaches 29 × 175 = 5075 m. Speed is 9000 for the first 15 fixes and
        // 15000 after.
        for (int i = 0; i < 30; i++) {
            SportWaypoint p = new SportWaypoint();
            p.setTime(start + i * 60);
            p.setDuration(i * 60);
            p.setLatitude(25.03 + i * 0.001);
            p.setLongitude(121.56 + i * 0.001);
            p.setSpeed(i < 15 ? 9000 : 15000);
            p.setHeartRate(110 + i * 2);
            p.setDistance(i * 175);
            route.add(p);
        }
        store.saveTags(start, route);
        // Heart-rate count 30 matches the 30 fixes saved above, with intervals of 60 s and 100 m.
        HistorySettings settings = new HistorySettings();
        settings.setHeartRateCount(30);
        settings.setIntervalTime((short) 60);
        settings.setIntervalDist((short) 100);
        store.putRecord(start, settings);
    }

    /**
     * setup takes the activity through create, start and resume, and the idle then runs the posts
     * made while the pages were built.
     */
    private WorkoutDetailsActivity open() {
        Intent intent = new Intent(context, WorkoutDetailsActivity.class).putExtra("workout_id", START);
        WorkoutDetailsActivity a = Robolectric.buildActivity(WorkoutDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Looks only at the manager's direct fragments, not their children, and returns the first
     * instance of the type or null.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * Retries the check up to 100 times, idling the main looper first and sleeping 50 ms after
     * each failure, so about 5 s at most. Only AssertionError is retried; the last one is
     * rethrown.
     */
    private static void waitFor(Runnable check) throws InterruptedException {
        AssertionError last = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                last = e;
                Thread.sleep(50);
            }
        }
        throw last;
    }

    @Test
    public void totalsDetailsAndRouteOnTheFirstPage() throws Exception {
        saveWorkout(context, START, 0);
        WorkoutDetailsActivity a = open();

        WorkoutMapFragment page = find(a.getSupportFragmentManager(), WorkoutMapFragment.class);
        // 1800 s is shown as 00:30:00, 5230 m as 5.23 and 344 s per km as 5:44.
        assertEquals("00:30:00", ((TextView) page.getView().findViewById(R.id.chartSecondsLabel)).getText().toString());
        assertEquals("5.23", ((TextView) page.getView().findViewById(R.id.chartDistanceLabel)).getText().toString());
        assertEquals("5:44", ((TextView) page.getView().findViewById(R.id.chartMinLabel)).getText().toString());

        // The detail list lives in a child fragment of the map page, and its rows arrive later,
        // hence the wait for more than 3.
        ListView rows = ((ListFragment) page.getChildFragmentManager().findFragmentById(R.id.detailFragment)).getListView();
        waitFor(() -> assertTrue(rows.getAdapter().getCount() > 3));
        HistoryRow title = ((HistoryItem) rows.getAdapter().getItem(0)).getRow();
        assertEquals(HistoryRow.TYPE_DESCRIPTION, title.type);
        // Type 0 takes the first sport name as the title row.
        assertEquals(context.getResources().getStringArray(R.array.sport_names)[0], title.title);
        boolean steps = false;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            HistoryRow r = ((HistoryItem) rows.getAdapter().getItem(i)).getRow();
            // Row id 6 carries the step count. If several rows had that id, the last one would
            // decide.
            if (r.rowId == 6) steps = "5100".equals(r.subtitle);
        }
        assertTrue(steps);

        // The page's private map field is read by reflection, and the polyline is awaited because
        // the route is drawn later.
        Field mapField = WorkoutMapFragment.class.getDeclaredField("map");
        mapField.setAccessible(true);
        waitFor(() -> {
            try {
                assertEquals(1, ((GoogleMap) mapField.get(page)).getPolylines().size());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // One point per saved fix: 30.
        assertEquals(30, ((GoogleMap) mapField.get(page)).getPolylines().get(0).getPoints().size());
    }

    @Test
    public void chartPageTakesTheSeriesPicked() throws Exception {
        saveWorkout(context, START, 0);
        WorkoutDetailsActivity a = open();
        // The stats button moves the pager to page 1.
        a.findViewById(R.id.btn_workoutstats).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.viewPager.getCurrentItem());

        WorkoutChartOptionsFragment page = find(a.getSupportFragmentManager(), WorkoutChartOptionsFragment.class);
        page.getView().findViewById(R.id.chart2Button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the menu lists speed, pace, heart rate and altitude: heart rate is picked
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // The pick is saved as the first selection of the second chart.
        assertEquals(11, WorkoutChartSettings.load(context).selections[1][0]);
        ImageView icon = page.getView().findViewById(R.id.statsIcon2);
        assertEquals(R.drawable.ic_heart_outline_black_36dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // the chart loads the heart-rate series on its own thread, then shows it with its zones
        for (int i = 0; i < 3; i++) for (Looper looper : ShadowLooper.getAllLoopers()) if (!org.robolectric.util.ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) shadowOf(looper).idle();
        View chart = page.getChildFragmentManager().findFragmentById(R.id.chartFragment).getView();
        assertEquals(context.getString(R.string.heart_rate), ((TextView) chart.findViewById(R.id.primary_value)).getText().toString());
        assertEquals(View.VISIBLE, chart.findViewById(R.id.zone_legend).getVisibility());

        // the stats table below the chart: one line a kilometre, the last one for the 230 m left
        LinearLayout table = page.getView().findViewById(R.id.workoutStatsFragment).findViewById(R.id.stats_rows);
        // 5230 m gives five full kilometres plus one line for the last 230 m, so 6 lines.
        waitFor(() -> assertEquals(6, table.getChildCount()));
    }

    @Test
    public void chartSplitByTimeLabelsItsAxisInMinutes() throws Exception {
        saveWorkout(context, START, 0);
        WorkoutChartSettings picks = WorkoutChartSettings.load(context);
        picks.selections[0] = new int[] { 0, 5 };
        WorkoutChartSettings.save(context, picks);
        WorkoutDetailsActivity a = open();
        a.findViewById(R.id.btn_workoutstats).performClick();
        for (int i = 0; i < 3; i++) for (Looper looper : ShadowLooper.getAllLoopers()) if (!org.robolectric.util.ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) shadowOf(looper).idle();
        WorkoutChartOptionsFragment page = find(a.getSupportFragmentManager(), WorkoutChartOptionsFragment.class);
        View chart = page.getChildFragmentManager().findFragmentById(R.id.chartFragment).getView().findViewById(R.id.primary_chart);
        ArrayList<String> texts = new ArrayList<>();
        // A Canvas subclass that records each string passed to drawText instead of drawing it. The
        // bitmap is at least 1×1 for the same createBitmap limit.
        chart.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(chart.getWidth(), 1), Math.max(chart.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }
        });
        // the time axis's unit, drawn at its right end
        assertTrue(texts.toString(), texts.contains(context.getString(R.string.unit_min)));
    }

    @Test
    public void planPageOnAPlanDay() throws Exception {
        saveWorkout(context, START, 0);
        TrainingPlan plan = new TrainingPlan();
        // Days since the epoch: 1,700,000,000 / 86,400 = 19675, so the plan covers days 19675 to
        // 19688.
        int firstDay = (int) (START / 86400L);
        plan.generate(1, "10K", firstDay, firstDay + 13);
        TrainingPlan.DayRecord[] week = new TrainingPlan.DayRecord[7];
        // All seven weekdays are marked active for fill.
        for (int i = 0; i < 7; i++) {
            week[i] = plan.new DayRecord();
            week[i].active = true;
        }
        plan.fill(1800, 2400, 3000, week, 0);
        // Setting the first item's start to START ties that plan day to the saved workout.
        plan.getDays().get(0).items.get(0).bgnTime = START;
        new DataManager(context).saveRecord(plan);
        // Android would bind the manifest's SensorService for the plan day page; Robolectric is told which one.
        SensorService service = Robolectric.setupService(SensorService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SensorService.class), service.onBind(new Intent()));

        WorkoutDetailsActivity a = open();
        // A plan day adds a third page to the pager.
        assertEquals(3, a.viewPager.getAdapter().getCount());
        a.findViewById(R.id.btn_workouttraining).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(a.getSupportFragmentManager(), PlanDetailFragment.class) != null);
    }

    @Test
    public void statsTableSplitsASeriesRecordedFromItsStart() throws Exception {
        saveWorkout(context, START, 0);
        // the speed by distance, every 100 m from 0 m, as the workout engine saves its history:
        // 8 km/h for the first 3 km, then 12 km/h
        ArrayList<app.training.WorkoutSample> speeds = new ArrayList<>();
        // Samples every 100 m from 0 to 5200, then one at 5230, 54 in all. The step changes to 30
        // at 5200 so the last sample lands on the run's end. Samples up to and including 3000 m
        // carry 8000, later ones 12000.
        for (int m = 0; m <= 5230; m += m < 5200 ? 100 : 30) speeds.add(new app.training.WorkoutSample(m, m <= 3000 ? 8000 : 12000));
        new HealthStore(context).saveBatch(START, 1200, speeds);
        WorkoutDetailsActivity a = open();
        a.findViewById(R.id.btn_workoutstats).performClick();
        for (int i = 0; i < 3; i++) for (Looper looper : ShadowLooper.getAllLoopers()) if (!org.robolectric.util.ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) shadowOf(looper).idle();
        WorkoutChartOptionsFragment page = find(a.getSupportFragmentManager(), WorkoutChartOptionsFragment.class);
        LinearLayout table = page.getView().findViewById(R.id.workoutStatsFragment).findViewById(R.id.stats_rows);
        waitFor(() -> assertEquals(6, table.getChildCount()));
        // a line a kilometre (the last for the 230 m left), each with its speed in km/h
        for (int r = 0; r < 6; r++) {
            LinearLayout row = (LinearLayout) table.getChildAt(r);
            // The first three lines show 8.0 and the rest 12.0. The sample at exactly 3000 m still
            // carries 8000, so the third kilometre stays at 8.0.
            assertEquals(r < 3 ? "8.0" : "12.0", ((TextView) row.getChildAt(1)).getText().toString());
        }
    }
}
