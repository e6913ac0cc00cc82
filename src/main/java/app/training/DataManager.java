/*
 * Fronts one HealthStore shared by every instance: the first constructor call opens it with the
 * application context, and most methods pass straight through to it or to the ActivityTracker,
 * ActivityTracker2 and RecordSyncer helpers. On top of that it keeps a per-day weight series in
 * grams that fills missing days by copying the nearest earlier known weight forward and storing
 * the copies. Four single-entry caches hold the last plan, entry, value and day entry for a few
 * hundred or thousand milliseconds. Plan updates recompute totals through fillRecordStats, clear
 * the plan cache and then run syncTrainingEvents over type 109 events.
 */
package app.training;

import android.content.Context;

import app.fitness.AppSettings;

import com.branotix.ilib.net.v2.NetworkInit;
import com.branotix.ilib.service.ActivityTracker;
import com.branotix.ilib.service.ActivityTracker2;
import com.branotix.ilib.service.RecordSyncer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.NetworkUtils;

public class DataManager {
    private final String TAG = DataManager.class.getSimpleName();
    /**
     * Static, so every DataManager shares one store and context; both stay null until a
     * constructor runs, and closeDatabase does nothing before then.
     */
    private static HealthStore database = null;
    private static Context context = null;

    /**
     * Each cache below is a key, a value and the System.currentTimeMillis() of the last load. A
     * load time of 0 is older than any limit, so the first call reloads even when its key equals
     * the starting key, such as id 0 for cachedEntryKey.
     */
    private static WorkoutSummary2 cachedDayEntry;
    private static long cachedDayKey = -1L;
    private static Long cachedDayTime = new Long(0L);
    private static long cachedIdValue = -1L;
    private static long cachedIdKey = 0L;
    private static Long cachedIdTime = new Long(0L);

    private static WorkoutSummary2 cachedEntry;
    private static long cachedEntryKey = 0L;
    private static Long cachedEntryTime = new Long(0L);
    private static TrainingPlan cachedRecord;
    private static long cachedRecordKey = -1L;
    private static Long cachedRecordTime = new Long(0L);

    /**
     * -1 means not yet computed; getDayValueForId and buildWeightJson fill it on demand, and
     * resetFirstDayId sets it back so the next call recomputes it.
     */
    private static int firstDayId = -1;
    /**
     * Overwritten with the current day id on every getDayValueForId and buildWeightJson call.
     */
    private static int todayId;

    /**
     * Only a construction while no store exists does any work; later calls ignore ctx. A null ctx
     * falls back to NetworkInit.getContext(), and the static field keeps the application context
     * rather than ctx itself.
     */
    public DataManager(Context ctx) {
        if (database == null) {
            Context appContext;
            if (ctx == null) {
                appContext = NetworkInit.getContext();
            } else {
                appContext = ctx.getApplicationContext();
            }

            if (appContext == null) {
                throw new RuntimeException("context can't be null");
            }

            context = appContext;
            database = new HealthStore(appContext);
        }

    }

    /** Closes the shared store's connection (it opens again at once, see CacheManager.closeDatabase). */
    public static void closeDatabase() {
        if (database != null) {
            database.closeDatabase();
        }
    }

    private long getEarliestPlanTime() {
        return database.getEarliestPlanTime();
    }

    private WeightRecord findWeightRecord(long dayId) {
        return database.findWeight(dayId);
    }

    public static void releaseService() {
        ActivityTracker2.endSession();
    }

    public static void resetFirstDayId() {
        firstDayId = -1;
    }

    /**
     * Picks the smaller of getEarliestWeightDay() and the day id of getEarliestPlanTime(), using
     * only whichever is nonzero. Returns -1 only when both are zero.
     */
    private int computeFirstDayId() {
        long earliestDay = this.getEarliestWeightDay();
        long earliestPlanTime = this.getEarliestPlanTime();
        // Example: weight day 19005 and a plan time whose day id is 18990 give 18990; with plan
        // time 0 and weight day 19005 neither branch changes earliestDay and 19005 is returned.
        if (earliestPlanTime != 0L && earliestDay != 0L) {
            earliestDay = Math.min(NetworkUtils.toDayId(earliestPlanTime), earliestDay);
        } else if (earliestPlanTime != 0L) {
            earliestDay = NetworkUtils.toDayId(earliestPlanTime);
        } else if (earliestDay == 0L) {
            return -1;
        }

        return (int) earliestDay;
    }

    private boolean saveDayRecord(WeightRecord record) {
        return database.saveRecord(record);
    }

    private void fillRecordStats(TrainingPlan trainingPlan) {
        List from = trainingPlan.getPlanDays();
        // Only a plan with at least one day is updated; otherwise its stored totals stay as they
        // were. setDayCount receives computeDaysDelta, a weight difference, setActiveDays the
        // count of days with nonzero amounts, and setCompletedDays the count of days up to today
        // whose first entry has a nonzero bgnTime.
        if ((from != null) && (from.size() > 0)){
            DayTotals totals = this.sumTotals(from);
            trainingPlan.setTotalDuration(totals.totalDuration);
            trainingPlan.setTotalDistance(totals.totalDistance);
            trainingPlan.setDayCount(this.computeDaysDelta(trainingPlan).intValue());
            trainingPlan.setActiveDays(this.countNonEmptyDays(from));
            trainingPlan.setCompletedDays(this.countActiveDays(from));
        }
    }

    public ArrayList<TimeRange> queryRangeSamples(DayRecord dayRecord, int type) {
        return ActivityTracker.getDiaryRecords(database, dayRecord, type);
    }

    public long findNearestTime(long from, long to, int type) {
        return ActivityTracker.sumRecords(database, from, to, type);
    }

    public ArrayList<DayRecord> getItemsInRange(long from, long to, long type) {
        ArrayList<DayRecord> items;
        // Spans longer than 86400 seconds use the range query; a span of at most one day looks up
        // a single day at the integer midpoint, so from 1000 and to 87399 look up 44199.
        if (to - from > 86400L) {
            items = ActivityTracker.findDiariesByStatus(database, from, to, type);
        } else {
            items = new ArrayList<>();
            DayRecord item = ActivityTracker.findDiaryForDayWithStatus(database, (from + to) / 2L, type);
            if (item != null) {
                items.add(item);
            }
        }

        return items;
    }

    public ArrayList<EventRecord> getEventsInRange(long from, long to) {
        return database.listSamples(from, to);
    }

    public ArrayList<WorkoutSample> getHistoryByType(long time, int type) {
        return database.listForPeriod(time, type);
    }

    public HistorySettings getRecordById(long id) {
        return database.findSettings(id);
    }

    public ArrayList<HeartRateSample> listEntriesAfter(long time) {
        return database.listNotes(time);
    }

    public ArrayList<HeartRateSample> getDailyRange(long from, long to) {
        return RecordSyncer.readSampleEntries(database, 1, from, to);
    }

    /** The latest day of that type (status) at or before time, or null. */
    public DayRecord getItemNearest(long time, long type) {
        ArrayList<DayRecord> days = database.getDiariesByStatus(0, time, type);
        return days.isEmpty() ? null : days.get(days.size() - 1);
    }

    public DayRecord getItemAt(long time, long type) {
        return ActivityTracker.findDiaryForDayWithStatus(database, time, type);
    }

    public TrainingPlan getCachedRecord(long id) {
        // A different id always reloads. The same id reloads only once the last load is more than
        // 5000 ms old, so a null result for that id is also kept that long. The key is stored on
        // both paths.
        if (id != cachedRecordKey) {
            cachedRecord = database.getPlanById(id);
            cachedRecordTime = System.currentTimeMillis();
        } else {
            synchronized(cachedRecordTime) {
                if (System.currentTimeMillis() - cachedRecordTime > 5000L) {
                    cachedRecord = database.getPlanById(id);
                    cachedRecordTime = System.currentTimeMillis();
                }
            }
        }

        cachedRecordKey = id;
        return cachedRecord;
    }

    public TrainingPlan.DayData getSummaryFor(long id) {
        return database.getDayData(id);
    }

    public ArrayList<EventRecord> getAllEvents() {
        return database.listTodayEntries();
    }

    public ArrayList<SportWaypoint> getItemsForDay(long time) {
        return database.getWaypoints(time);
    }

    public int getDayValue(long time) {
        // time is in seconds, matching getDayValueForId, which divides the clock's milliseconds by
        // 1000 for today.
        return this.getDayValueForId(NetworkUtils.toDayId(time));
    }

    public int getDayValueForId(int dayId) {
        // Computed once and kept in the static field until resetFirstDayId.
        if (firstDayId == -1) {
            firstDayId = this.computeFirstDayId();
        }

        todayId = NetworkUtils.toDayId(Calendar.getInstance().getTimeInMillis() / 1000L);
        // Still -1 means neither a weight nor a plan exists, so the series starts today.
        if (firstDayId == -1) {
            firstDayId = todayId;
        }

        // Days before the first known day or after today have no value and give -1.
        if (dayId >= firstDayId && dayId <= todayId) {
            long dayKey = dayId;
            WeightRecord record = this.findWeightRecord(dayKey);
            if (record != null) {
                return (int) record.getWeight();
            } else {
                if (dayId == todayId) {
                    // Today with nothing stored takes the settings weight times 1000, so 72.5
                    // becomes 72500, and stores it so later calls find it.
                    int grams = Math.round(AppSettings.getInstance(context).getWeight() * 1000.0F);
                    this.saveDayRecord(new WeightRecord(dayKey, grams));
                    return grams;
                } else {
                    // Walk back to the nearest day with a known weight, then copy it forward
                    int day;
                    // The loop stops one of three ways: a stored weight at day (the loop
                    // condition), a day record in that day's second range whose weight is
                    // converted the same way (the break), or day dropping below firstDayId with
                    // record still null. When a day spans 86400 seconds the range passed is 86399
                    // long, so getItemsInRange takes its single-day lookup.
                    for (day = dayId; day >= firstDayId && (record = this.findWeightRecord(day)) == null; --day) {
                        ArrayList<DayRecord> items = this.getItemsInRange(NetworkUtils.dayIdToSeconds(day), NetworkUtils.dayIdToSeconds(day + 1) - 1L, 1L);
                        if (!items.isEmpty()) {
                            DayRecord item = items.get(0);
                            record = new WeightRecord(day, Math.round(item.getWeight() * 1000.0F));
                            break;
                        }
                    }

                    if (record == null) {
                        return -1;
                    } else {
                        int grams = (int) record.getWeight();

                        // Fills every day from the found one up to dayId, the found day included.
                        // Example: firstDayId 100, dayId 105 and a stored weight at 102 write that
                        // weight for days 102 to 105 and return it.
                        while (day <= dayId) {
                            this.saveDayRecord(new WeightRecord(day, record.getWeight()));
                            ++day;
                        }

                        return grams;
                    }
                }
            }
        } else {
            return -1;
        }
    }

    public long getEarliestWeightDay() {
        return database.getEarliestWeightTime();
    }

    public WorkoutSummary2 getCachedEntry(long id) {
        // 200 ms limit; while the cached value is null it is also re-queried on every call, which
        // getCachedRecord does not do.
        if (id != cachedEntryKey) {
            cachedEntry = database.findRecord(id);
            cachedEntryTime = System.currentTimeMillis();
        } else {
            synchronized(cachedEntryTime) {
                if (System.currentTimeMillis() - cachedEntryTime > 200L) {
                    cachedEntry = database.findRecord(id);
                    cachedEntryTime = System.currentTimeMillis();
                } else if (cachedEntry == null) {
                    cachedEntry = database.findRecord(id);
                }
            }
        }

        cachedEntryKey = id;
        return cachedEntry;
    }

    public long getValueByKey(long key) {
        return database.getDayTotal(key);
    }

    public long getCachedIdValue(long key) {
        // Same scheme with a 1000 ms limit and no null case, since the value is a primitive long.
        if (key != cachedIdKey) {
            cachedIdValue = database.getLastValue(key);
            cachedIdTime = System.currentTimeMillis();
        } else {
            synchronized(cachedIdTime) {
                if (System.currentTimeMillis() - cachedIdTime > 1000L) {
                    cachedIdValue = database.getLastValue(key);
                    cachedIdTime = System.currentTimeMillis();
                }
            }
        }

        cachedIdKey = key;
        return cachedIdValue;
    }

    public ArrayList<WorkoutSummary2> getEntriesInRange(long from, long to) {
        return database.listRangeSummaries(from, to, 1L);
    }

    public WorkoutSummary2 getCachedDayEntry(long id) {
        // 200 ms limit; unlike getCachedEntry, a null result is not re-queried until it expires or
        // the id changes.
        if (id != cachedDayKey) {
            cachedDayEntry = database.findEntryById(id);
            cachedDayTime = System.currentTimeMillis();
        } else {
            synchronized(cachedDayTime) {
                if (System.currentTimeMillis() - cachedDayTime > 200L) {
                    cachedDayEntry = database.findEntryById(id);
                    cachedDayTime = System.currentTimeMillis();
                }
            }
        }

        cachedDayKey = id;
        return cachedDayEntry;
    }

    public ArrayList<Group> getSamplesSince(long time) {
        return database.listEntriesForDay(time);
    }

    public boolean setLabel(long id, String label) {
        // Clearing the key makes the next getCachedRecord reload the renamed plan instead of
        // serving the old one.
        cachedRecordKey = -1L;
        return database.renamePlan(id, label);
    }

    public DayRecord getItem(long time, boolean flag) {
        return ActivityTracker.computeRestingHeartRate(database, time, 0L, true, flag);
    }

    public boolean saveBlob(long time, long type, byte[] data, boolean replace) {
        return database.saveBlob(time, type, data, replace);
    }

    public boolean removeEntry(long id) {
        return database.markDone(id);
    }

    public Long computeDaysDelta(TrainingPlan plan) {
        // GregorianCalendar months start at 0, hence the minus one on the plan's month fields.
        long endTime = NetworkUtils.toSeconds((new GregorianCalendar(plan.endYear, plan.endMonth - 1, plan.endDay)).getTime());
        long now = NetworkUtils.toSeconds(Calendar.getInstance().getTime());
        long startTime = NetworkUtils.toSeconds((new GregorianCalendar(plan.startYear, plan.startMonth - 1, plan.startDay)).getTime());
        // getDayValue may itself store fill-forward weight records. -1 means no weight is known
        // for the start day: the settings weight is saved for it, firstDayId is reset so that
        // earlier day can become the first day, and 0 is returned.
        long startWeight = this.getDayValue(startTime);
        if (startWeight == -1L) {
            this.saveDayValueForTime(Math.round(AppSettings.getInstance(context).getWeight() * 1000.0F), startTime);
            resetFirstDayId();
            return 0L;
        } else {
            // Otherwise the change from the start weight to the weight on today or the end date,
            // whichever is earlier; 72500 at the start and 71000 now give -1500.
            return this.getDayValue(Math.min(now, endTime)) - startWeight;
        }
    }

    public boolean saveDayValueForTime(int value, long time) {
        return this.saveDayValue(value, NetworkUtils.toDayId(time));
    }

    /**
     * bgnTime 0 means an entry has no linked record. A getCachedIdValue result of -1 also skips
     * the entry. Both totals accumulate in int.
     */
    public DayTotals sumTotals(List<TrainingPlan.PlanDay> days) {
        int duration = 0;
        int distance = 0;

        // day.items must not be null here, unlike in the counting methods. Null entries inside
        // it are skipped.
        for (TrainingPlan.PlanDay day : days) {
            // Each key goes through two caches: bgnTime to an id via getCachedIdValue (1000 ms),
            // then the id to a summary via getCachedDayEntry (200 ms), so a key repeated soon
            // after reuses the cached results.
            for (TrainingPlan.DayData entry : day.items) {
                if (entry == null) {
                    continue;
                }

                long key = entry.bgnTime;
                long id;
                if (key != 0L) {
                    id = this.getCachedIdValue(key);
                } else {
                    id = -1L;
                }

                if (id != -1L) {
                    WorkoutSummary2 summary = this.getCachedDayEntry(id);
                    if (summary != null) {
                        duration += summary.getDuration();
                        distance += summary.getDistance();
                    }
                }
            }
        }

        DayTotals totals = new DayTotals();
        totals.totalDuration = duration;
        totals.totalDistance = distance;
        return totals;
    }

    /**
     * value is stored as given, in the same grams getDayValueForId returns.
     */
    public boolean saveDayValue(int value, int dayId) {
        long dayKey = dayId;
        return this.saveDayRecord(new WeightRecord(dayKey, value));
    }

    public long saveRecord(TrainingPlan plan) {
        return database.insertProfile(plan);
    }

    public boolean removeRecords(long from, long to, long type) {
        return database.removeBlobs(from, to, type);
    }

    public boolean saveEntry(TrainingPlan.PlanDay day) {
        return database.updatePlanDay(day);
    }

    public boolean removeRecord(long id) {
        return database.deleteBlob(id);
    }

    public boolean saveItem(DayRecord item) {
        return database.saveItem(item);
    }

    public boolean deleteById(long id) {
        return database.hasRecord(id);
    }

    public void syncTrainingEvents() {
        ArrayList<TrainingPlan> plans = database.listAllRecords();
        long trainingId = -1L;

        // Only the first plan with status 1, in list order, supplies trainingId; -1 remains when
        // none has it.
        for (int i = 0; i < plans.size(); ++i) {
            TrainingPlan plan = plans.get(i);
            if (plan.getStatus() == 1) {
                trainingId = plan.getTrainingId();
                break;
            }
        }

        ArrayList<EventRecord> events = database.listAll();
        // With such a plan, type 109 events whose JSON training_id differs are passed to
        // database.hasRecord; without one, every type 109 event is. Text that is not JSON or lacks
        // training_id throws JSONException, which is printed, and that event is skipped.
        if (trainingId != -1L) {
            for (int i = 0; i < events.size(); ++i) {
                EventRecord event = events.get(i);
                if (event.getType() == 109L) {
                    try {
                        JSONObject json = new JSONObject(event.getTextValue());
                        if (json.getLong("training_id") != trainingId) {
                            database.hasRecord(event.getDbKey());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            for (int i = 0; i < events.size(); ++i) {
                EventRecord event = events.get(i);
                if (event.getType() == 109L) {
                    database.hasRecord(event.getDbKey());
                }
            }
        }

    }

    public void deleteTrainingEvents(long trainingId) {
        // Keys are gathered in a first pass over the event list, then each is passed to
        // database.hasRecord, and clearFor runs for the training id last. Events with unreadable
        // JSON are printed and left out.
        ArrayList<EventRecord> events = database.listAll();
        ArrayList<Long> keys = new ArrayList<>();

        for (int i = 0; i < events.size(); ++i) {
            EventRecord event = events.get(i);
            if (event.getType() == 109L) {
                try {
                    JSONObject json = new JSONObject(event.getTextValue());
                    if (json.getLong("training_id") == trainingId) {
                        keys.add(Long.valueOf(event.getDbKey()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        while (keys.size() > 0) {
            database.hasRecord(keys.remove(0));
        }

        database.clearFor(trainingId);
    }

    public boolean updateRecord(long id, TrainingPlan plan) {
        // fillRecordStats writes the computed totals into plan before it is stored, so the
        // caller's object changes too. The cache key is cleared after the write so the next
        // getCachedRecord reads the new row, and syncTrainingEvents then runs against the updated
        // plan list.
        this.fillRecordStats(plan);
        boolean result = database.updateItem(id, plan);
        cachedRecordKey = -1L;
        this.syncTrainingEvents();
        return result;
    }

    public void clearData(long id) {
        database.removeEntryById(id);
    }

    public boolean saveRecords(ArrayList<TrainingPlan.DayData> entries) {
        // syncTrainingEvents runs whatever the save returned.
        boolean result = database.saveItems(entries);
        this.syncTrainingEvents();
        return result;
    }

    public boolean backupTo(String fileName) {
        return database.backupTo(fileName);
    }

    public boolean replaceRecord(long id, TrainingPlan plan) {
        // Same order as updateRecord: totals, store, cache key cleared, events synced.
        this.fillRecordStats(plan);
        boolean result = database.replaceItem(id, plan);
        cachedRecordKey = -1L;
        this.syncTrainingEvents();
        return result;
    }

    public ArrayList<WorkoutSummary2> getAllDayEntries() {
        return database.listByTime(1L);
    }

    public ArrayList<DevEvent> getTimeSeries(long from, long to) {
        return ActivityTracker2.fetchDeviceEvents(database, from, to);
    }

    public boolean saveSeries(ArrayList<TrainingPlan.ProfileUpdate> updates) {
        return database.replaceItems(updates);
    }

    /**
     * Stops at the first day after today, so this relies on days being in date order. A day counts
     * when its first entry has a nonzero bgnTime.
     */
    public int countActiveDays(List<TrainingPlan.PlanDay> days) {
        int today = NetworkUtils.currentDayId();
        int count = 0;

        for (TrainingPlan.PlanDay day : days) {
            if (today < NetworkUtils.planDayId(day)) {
                break;
            }

            List<TrainingPlan.DayData> entries = day.items;
            if (entries != null && entries.size() != 0 && entries.get(0).bgnTime != 0L) {
                ++count;
            }
        }

        return count;
    }

    public boolean saveEntryWithTime(long id, WorkoutSummary2 summary, long time) {
        return database.saveDatedEntry(id, summary, time);
    }

    public int countNonEmptyDays(List<TrainingPlan.PlanDay> days) {
        // A day counts when the amounts of its entries add up to nonzero: amounts 3 and 0 count, 0
        // and 0 do not, nor do 5 and -5. Days with null or empty items are skipped.
        int count = 0;

        for (TrainingPlan.PlanDay day : days) {
            List<TrainingPlan.DayData> entries = day.items;
            if (entries != null && entries.size() != 0) {
                long total = 0L;

                for (TrainingPlan.DayData entry : entries) {
                    total += entry.getAmount();
                }

                if (total == 0L) {
                    continue;
                }

                ++count;
            }
        }

        return count;
    }

    public String buildWeightJson() {
        // Same lazy setup of firstDayId and todayId as getDayValueForId.
        if (firstDayId == -1) {
            firstDayId = this.computeFirstDayId();
        }

        todayId = NetworkUtils.toDayId(Calendar.getInstance().getTimeInMillis() / 1000L);
        if (firstDayId == -1) {
            firstDayId = todayId;
        }

        String result = "";

        try {
            // Covers at most the last 14 days
            int minDayId = Math.max(firstDayId, todayId - 14 + 1);
            JSONArray weights = new JSONArray();
            for (int day = minDayId; day <= todayId; ++day) {
                // Each call may store fill-forward weight records, and unknown days appear as -1.
                weights.put(this.getDayValueForId(day));
            }

            // Produces {"ver":1,"minDayID":...,"weight_g":[...]}; on a JSONException the empty
            // string is returned.
            JSONObject json = new JSONObject();
            json.put("ver", 1);
            json.put("minDayID", minDayId);
            json.put("weight_g", weights);
            result = json.toString();
        } catch (JSONException e) {
        }

        return result;
    }

    public boolean restoreFrom(String fileName) {
        return database.restoreFrom(fileName);
    }

    public void runSync(AppSettings settings) {
        RecordSyncer.syncNetDb(null, database, settings, 0L);
    }

    public ArrayList<EventRecord> getEventList() {
        return database.listAll();
    }

    public ArrayList<WorkoutSample> getSummariesSince(long time) {
        return database.listForId(time);
    }

    public ArrayList<TrainingPlan> getAllRecords() {
        return database.listAllRecords();
    }

    public ArrayList<BlobTable.BlobRecord> getBlobsInRange(long from, long to, long type) {
        return database.queryTotals(from, to, type);
    }

    public SyncConfig getItemSummary(long id) {
        return database.findItem(id);
    }

    public long getAggregate(int type, long from, long to) {
        return database.sumValues(type, from, to);
    }

    public ArrayList<TimeRange> getSampleRange(int type, long from, long to) {
        return ActivityTracker.getRecords(database, type, from, to);
    }

    public long getLastId() {
        return database.latestId();
    }

    /**
     * Inner non-static class, so it needs an enclosing DataManager instance.
     */
    // ---- the names the screens use, each on the method that does the work ----

    public TrainingPlan getPlan(long id) {
        // Served from the plan cache, so a plan changed by calls that do not clear cachedRecordKey
        // can come back stale for up to 5000 ms.
        return getCachedRecord(id);
    }

    public boolean updateTrainingPlan(long id, TrainingPlan plan) {
        return updateRecord(id, plan);
    }

    public boolean updatePlanDay(TrainingPlan.PlanDay day) {
        return saveEntry(day);
    }

    /**
     * Goes through saveRecords, so syncTrainingEvents runs after the save.
     */
    public boolean addDayData(ArrayList<TrainingPlan.DayData> entries) {
        return saveRecords(entries);
    }

    /**
     * Same one-day cutoff as getItemsInRange: spans up to 86400 seconds look up a single day.
     */
    public ArrayList<DayRecord> getRecordsBetween(long from, long to, long dayType) {
        return getItemsInRange(from, to, dayType);
    }

    /**
     * Holds the two int sums from sumTotals, which fillRecordStats copies onto the plan.
     */
    public class DayTotals {
        public int totalDuration;
        public int totalDistance;

        public DayTotals() {
        }
    }
}
