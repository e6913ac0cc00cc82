/*
 * Robolectric tests of the local SQLite storage through HealthStore and DataManager. Before each
 * test the shared store objects are dropped by reflection, so both classes are built again for the
 * current test application. The tests write day records, workouts, laps, waypoints, messages,
 * events and blobs and read them back. They also copy and restore the raw database file, run the
 * XML export and import, and build, link and total a training plan. The last two tests run
 * EventLoggerService end to end and check the XML import and export of single tables on an
 * in-memory database.
 */
package app.training;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.branotix.ilib.service.EventLoggerService;

import util.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    /**
     * A time in epoch seconds, used as a day's date and, with offsets such as + 3600, as workout
     * times; + 86400 is the next day.
     */
    private static final long DAY = 1_700_000_000L;
    private Context context;
    private DataManager dm;
    private HealthStore store;

    /** Each test gets a fresh install: the store singletons are dropped along with the old app. */
    @Before
    public void freshInstall() throws Exception {
        // Each pair names a class and one of its private static fields; both fields are set to
        // null so the constructors below build the stores anew for this test's application.
        for (String[] f : new String[][] { { "app.training.HealthStore", "dataManager" }, { "app.training.DataManager", "database" } }) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        dm = new DataManager(context);
        store = new HealthStore(context);
    }

    /**
     * Saves a 5230 m, 1800 s workout with seven zone counts under the given id and start time, and
     * returns the id the stored workout reports, which the plan test shows can differ from the id
     * passed in.
     */
    private long saveWorkout(long id, long time) {
        WorkoutSummary2 w = new WorkoutSummary2();
        w.setTime(time);
        w.setDistance(5230.0);
        w.setDuration(1800);
        w.setZoneCounts(new ArrayList<>(Arrays.asList(10, 20, 30, 40, 50, 60, 70)));
        assertTrue(store.saveDatedEntry(id, w, time));
        return w.getWorkoutId();
    }

    private void saveDay(long date, long steps) {
        DayRecord d = new DayRecord();
        d.setDate(date);
        d.setSteps(steps);
        assertTrue(store.saveItem(d));
    }

    @Test
    public void freshInstallCreatesEveryTableAndRecordsReadBack() {
        // Opens the database file read-only and collects every table name listed in sqlite_master.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("q60_db_v01.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Set<String> tables = new HashSet<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        db.close();
        for (String t : new String[] { "DiaryInfo", "ReportTimeInfo", "GroupTimeInfo", "DeviceInfo", "ChartExInfo", "DevEventInfo",
                "LoggerServiceInfo", "EventLoggerInfo", "SportCacheInfo", "SportGraphInfoAccess", "SportHistorySetting",
                "SportHeartRateInfo", "SportWaypointInfo", "SportWorkoutInfo", "FitPalsMsgInfo", "WeightInfo", "SportLapsInfo",
                "TrainingInfo", "TrainingDayData", "TrainingWeekData", "TrainingItem", "TrainingAction", "SportHRZoneInfo", "BlobInfo" }) {
            // The table name is the failure message, so a missing table is named in the report.
            assertTrue(t, tables.contains(t));
        }

        saveDay(DAY, 8123);
        DayRecord day = store.findLog(DAY);
        assertEquals(8123, day.getSteps());

        // Id and time are both DAY + 3600, and the workout is then found by that id.
        long workoutId = saveWorkout(DAY + 3600, DAY + 3600);
        WorkoutSummary2 workout = store.findEntryById(workoutId);
        assertEquals(5230.0, workout.getDistance(), 0.0);
        assertEquals(Arrays.asList(10, 20, 30, 40, 50, 60, 70), workout.getZoneCounts());

        Group lap = new Group();
        lap.lapIndex = 1;
        lap.lapDistance = 1000;
        lap.lapStartTime = DAY + 3600;
        lap.lapStopTime = DAY + 3900;
        assertTrue(store.saveGroups(workoutId, new ArrayList<>(Arrays.asList(lap))));
        ArrayList<Group> laps = dm.getSamplesSince(workoutId);
        assertEquals(1, laps.size());
        // The lap ran from DAY + 3600 to DAY + 3900, so 300 s must survive the round trip.
        assertEquals(300, laps.get(0).lapStopTime - laps.get(0).lapStartTime);

        SportWaypoint p = new SportWaypoint();
        p.setTime(DAY + 3610);
        p.setLatitude(25.03);
        p.setLongitude(121.56);
        p.setHeartRate(131);
        assertTrue(store.saveTags(workoutId, new ArrayList<>(Arrays.asList(p))));
        // getItemsForDay is given the workout id and must return the saved waypoint with its
        // longitude and heart rate intact.
        SportWaypoint back = dm.getItemsForDay(workoutId).get(0);
        assertEquals(121.56, back.getLongitude(), 1e-9);
        assertEquals(131, back.getHeartRate());

        int today = NetworkUtils.currentDayId();
        assertTrue(dm.saveDayValue(71500, today));
        // The value is stored under today's day id and read back by the same id.
        assertEquals(71500, dm.getDayValueForId(today));

        Message m = new Message();
        m.setSenderId(7);
        m.setReceiverId(9);
        m.setText("hello");
        m.setDate(DAY);
        store.insertMessage(m);
        assertEquals("hello", store.getMessagesBySender(7).get(0).getText());

        store.insertNote(new EventRecord(DAY, 2, 8123L));
        assertEquals(8123L, dm.getAllEvents().get(0).getLongValue());

        assertTrue(dm.saveBlob(DAY, 8, new byte[] { 1, 2, 3 }, true));
        // The range DAY - 1 to DAY + 1 brackets the saved time and the 8 matches the saved one, so
        // the blob's three bytes come back.
        assertArrayEquals(new byte[] { 1, 2, 3 }, dm.getBlobsInRange(DAY - 1, DAY + 1, 8).get(0).blob);
    }

    @Test
    public void rawCopyAndXmlBackupRoundTripTheData() throws Exception {
        saveDay(DAY, 5000);
        long workoutId = saveWorkout(DAY + 600, DAY + 600);
        File copy = new File(context.getCacheDir(), "export.db");
        // backupTo copies the database to a cache file; the day saved after the copy must vanish
        // once restoreFrom copies the file back.
        assertTrue("raw export", dm.backupTo(copy.getPath()));
        saveDay(DAY + 86400, 6000);
        assertTrue("raw import", dm.restoreFrom(copy.getPath()));
        assertNull("a day saved after the export is gone", store.findLog(DAY + 86400));
        assertEquals(5000, store.findLog(DAY).getSteps());

        // each of the sixteen export steps runs under the lock that restoreFrom and closeDatabase take
        Field manager = HealthStore.class.getDeclaredField("dataManager");
        manager.setAccessible(true);
        Object lock = manager.get(null);
        ArrayList<Boolean> locked = new ArrayList<>();
        // setRange(0, 160, ...) registers a callback that records, at each progress report,
        // whether the running thread holds the monitor of the object taken from HealthStore's
        // static field.
        store.setRange(0, 160, progress -> locked.add(Thread.holdsLock(lock)));
        // The range starts ten seconds before DAY and ends one second short of a day later,
        // covering the saved day and workout.
        ArrayList<File> files = store.exportFiles(DAY - 10, DAY + 86399, false);
        assertEquals(java.util.Collections.nCopies(16, true), locked);
        assertTrue(files.size() > 0);
        ArrayList<File> copies = new ArrayList<>();
        File dir = new File(context.getFilesDir(), "backup");
        dir.mkdirs();
        // The exported files are moved into files/backup, and import reads them from there, not
        // from where export wrote them.
        for (File f : files) {
            File to = new File(dir, f.getName());
            assertTrue(f.renameTo(to));
            copies.add(to);
        }
        // This day, saved after the export and inside its range, is the one the count of one below
        // must exclude.
        saveDay(DAY + 7200, 1);
        assertTrue(store.importFiles(copies));
        ArrayList<DayRecord> days = store.listLogs(DAY - 10, DAY + 86399);
        assertEquals("the range is replaced by the backup", 1, days.size());
        assertEquals(5000, days.get(0).getSteps());
        ArrayList<WorkoutSummary2> workouts = store.listRangeSummaries(DAY - 10, DAY + 86399, 0);
        assertEquals(1, workouts.size());
        assertEquals(Arrays.asList(10, 20, 30, 40, 50, 60, 70), workouts.get(0).getZoneCounts());
    }

    @Test
    public void trainingPlanGeneratedSavedUpdatedAndListed() {
        TrainingPlan plan = new TrainingPlan();
        // saveRecord stores the empty plan first to obtain the positive id that generate is given.
        long id = dm.saveRecord(plan);
        assertTrue(id > 0);
        int first = NetworkUtils.toDayId(DAY);
        // Days first to first + 13 inclusive make the fourteen plan days.
        TrainingPlan.WeekStats week = plan.generate(id, "10k in 2 weeks", first, first + 13);
        assertEquals(14, plan.getPlanDays().size());
        int active = 0;
        for (TrainingPlan.DayRecord d : week.days) {
            d.typeId = 1;
            d.typeName = "Run";
            if (d.active) active++;
        }
        assertEquals(week.count, active);
        plan.fill(1200, 1800, 2400, week.days, 0);
        assertTrue(dm.replaceRecord(id, plan));

        assertEquals("10k in 2 weeks", dm.getAllRecords().get(0).getName());
        TrainingPlan stored = dm.getCachedRecord(id);
        assertEquals(14, stored.getPlanDays().size());
        // Two weeks of the active days: with week.count = 3 that is 6 sessions.
        assertEquals("two weeks of sessions", 2 * week.count, stored.getTotalDays());
        TrainingPlan.DayData run = null;
        for (TrainingPlan.PlanDay d : stored.getPlanDays()) {
            // run ends as the first session of the first day that has any.
            if (!d.items.isEmpty() && run == null) run = d.items.get(0);
        }
        assertEquals("Run", run.typeName);
        assertEquals(1, run.actions.size());

        // With bgnTime equal to the time and id of the workout saved next, the totals after
        // updateRecord take that workout's 5230 m and 1800 s.
        run.bgnTime = DAY + 600;
        assertTrue(dm.saveRecords(new ArrayList<>(Arrays.asList(run))));
        saveWorkout(DAY + 600, DAY + 600);
        stored = dm.getCachedRecord(id);
        stored.setStatus(1);
        assertTrue(dm.updateRecord(id, stored));
        TrainingPlan listed = dm.getAllRecords().get(0);
        assertEquals(1, listed.getStatus());
        assertEquals("the linked workout's distance", 5230, listed.getTotalDistance());
        assertEquals(1800, listed.getTotalDuration());

        // a second run, whose workout id is not its start time, is found by that start time
        TrainingPlan.DayData second = null;
        for (TrainingPlan.PlanDay d : stored.getPlanDays()) {
            // second ends as the first session of the last day whose first session has no start
            // time yet.
            if (!d.items.isEmpty() && d.items.get(0).bgnTime == 0) second = d.items.get(0);
        }
        second.bgnTime = DAY + 90000;
        assertTrue(dm.saveRecords(new ArrayList<>(Arrays.asList(second))));
        // Id 0 makes the stored workout get an id other than its time, which the assertion checks.
        assertTrue(saveWorkout(0, DAY + 90000) != DAY + 90000);
        assertTrue(dm.updateRecord(id, stored));
        // 2 × 5230 = 10460 m, so the second session counted too.
        assertEquals("both runs' distance", 2 * 5230, dm.getAllRecords().get(0).getTotalDistance());

        // the plan as read back right after an update is the updated one
        TrainingPlan renamed = dm.getAllRecords().get(0);
        renamed.setBasicInfo(id, "10k in 3 weeks", renamed.getGoal(), renamed.getLevel());
        assertTrue(dm.updateRecord(id, renamed));
        assertEquals("10k in 3 weeks", dm.getPlan(id).getName());
    }

    @Test
    public void eventLoggerServiceWritesLoggedEventsIntoTheEventTableAndHandsThemOn() throws Exception {
        // logEvent only starts the service; the test then builds and runs the service by hand from
        // the captured intent.
        EventLoggerService.logEvent(context, new EventRecord(DAY, 2, 8123L));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EventLoggerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(EventLoggerService.class, started).create().startCommand(0, 1);
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The broadcast may be sent after startCommand returns, so the test waits up to 200 × 10
        // ms.
        for (int i = 0; i < 200 && sent.isEmpty(); i++) {
            Thread.sleep(10);
            sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        }
        EventRecord event = dm.getAllEvents().get(0);
        assertEquals(2, event.getType());
        assertEquals(8123L, event.getLongValue());
        // the stored event, its key with it, goes to the receivers of USER_EVENT (notification, dashboards)
        assertEquals("com.branotix.fenvazo.USER_EVENT", sent.get(0).getAction());
        EventRecord handed = new EventRecord();
        // The JSON extra is parsed back into an EventRecord whose key must match the stored row's
        // key.
        handed.fromJson(sent.get(0).getStringExtra("MA_USER_EVENT_DATA"));
        assertEquals(event.getDbKey(), handed.getDbKey());
    }

    @Test
    public void graphImportSkipsANonNumericPointAndAFailedChartExportListsNoFile() throws Exception {
        // SQLiteDatabase.create(null) gives an in-memory database, so these tables start empty on
        // every run.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        WorkoutGraphStore graphs = new WorkoutGraphStore(db);
        graphs.createTable(db);
        File file = new File(context.getCacheDir(), "SportGraphInfo(0).xml");
        String point = "<Point><workout_id>5</workout_id><chart_type>1</chart_type><x>%s</x><y>20</y></Point>";
        // Two points are written, one with x of 10 and one with ten; the import must still succeed
        // and keep only the numeric one.
        java.nio.file.Files.write(file.toPath(), ("<SportGraphInfo><Version>1</Version>" + String.format(point, "10")
                + String.format(point, "ten") + "</SportGraphInfo>").getBytes("UTF-8"));
        assertTrue(graphs.importXml(file, new ArrayList<>()));
        assertEquals(1, graphs.getPointsForWorkout(5).size());

        ChartInfoStore charts = new ChartInfoStore(db);
        charts.createTable(db);
        // The target directory was never created, and the export must then list no file.
        assertTrue(charts.exportToXml(new ArrayList<>(), new File(context.getCacheDir(), "missing")).isEmpty());
    }
}
