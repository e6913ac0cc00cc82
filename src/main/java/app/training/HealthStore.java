/*
 * Fronts one storage manager: every data call made on a HealthStore is handed to a single
 * CacheManager shared by all instances, and most methods return its result unchanged. The first
 * constructor call builds the manager from its Context, and later instances reuse it, so a Context
 * passed afterwards is not used. A few methods change their input first, by writing an id into a
 * record, building a fresh record or copying a list. The lower block maps the names the trackers
 * call onto the methods above. Typed TimeRange records go through two separate families of calls:
 * type-numbered and kind-numbered.
 */
package app.training;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class HealthStore {
    /**
     * Static, so every HealthStore shares this one manager; volatile, so a thread that reads it as
     * non-null outside the lock also sees the object fully built by the thread that assigned it
     * under the lock.
     */
    private static volatile CacheManager dataManager;
    private final String tag = HealthStore.class.getSimpleName();

    /**
     * Double-checked locking: the outer null test skips the lock once the manager exists, and the
     * inner test, made while holding the class lock, stops two threads that both saw null from
     * each creating a manager. Only the call that creates the manager has its context used, and
     * the manager stays in the static field beyond any single HealthStore.
     */
    public HealthStore(Context context) {
        if (dataManager == null) {
            synchronized (HealthStore.class) {
                if (dataManager == null) {
                    dataManager = new CacheManager(context);
                }
            }
        }
    }

    /**
     * Acts on the shared manager, so it reaches every HealthStore instance and not only this one;
     * the field is never reset, so constructors called later keep the same manager.
     */
    public void closeDatabase() {
        dataManager.closeDatabase();
    }

    public void removeEntryById(long id) {
        dataManager.deleteWorkout(id);
    }

    public ArrayList<WorkoutSummary2> listRangeSummaries(long start, long end, long interval) {
        return dataManager.getRecordsBetween(start, end, interval);
    }

    public boolean backupTo(String fileName) {
        return dataManager.backupTo(fileName);
    }

    ArrayList<Group> listEntriesForDay(long date) {
        return dataManager.getEntriesSince(date);
    }

    public ArrayList<File> exportFiles(long startDate, long endDate, boolean zipResult) {
        return dataManager.collectFiles(startDate, endDate, zipResult);
    }

    boolean renamePlan(long id, String name) {
        return dataManager.renamePlan(id, name);
    }

    ArrayList<WorkoutSummary2> listByTime(long date) {
        return dataManager.getRecordsAfter(date);
    }

    public boolean saveBlob(long id, long timestamp, byte[] data, boolean compress) {
        return dataManager.saveBlob(id, timestamp, -1, data, compress);
    }

    public boolean restoreFrom(String fileName) {
        return dataManager.restoreFrom(fileName);
    }

    public boolean saveSyncConfig(long diaryId, SyncConfig config) {
        return dataManager.saveSyncConfig(diaryId, config);
    }

    public boolean importFiles(ArrayList<File> fileList) {
        return dataManager.cleanFiles(fileList);
    }

    boolean markDone(long id) {
        // Marks the event read (ReadFlag 1), so it leaves the unread events that listTodayEntries gives.
        return dataManager.updateReadFlag(id, 1L);
    }

    public ArrayList<EventRecord> listAll() {
        return dataManager.getAllItems();
    }

    public boolean saveBatch(long id, int type, ArrayList<WorkoutSample> entries) {
        return dataManager.saveGraphPoints(id, type, entries);
    }

    ArrayList<WorkoutSample> listForId(long id) {
        return dataManager.getGraphPoints(id);
    }

    public boolean putRecord(long id, HistorySettings news) {
        return dataManager.updateState(id, news);
    }

    public ArrayList<Message> getMessagesBySender(long senderId) {
        return dataManager.getMessagesBySender(senderId);
    }

    public boolean saveSettings(SedentaryState settings) {
        return dataManager.saveSettings(settings);
    }

    public ArrayList<Message> getConversation(long senderId, long receiverId) {
        return dataManager.getConversation(senderId, receiverId);
    }

    public void setRange(int start, int end, StatusListener statusUpdater) {
        dataManager.setProgress(start, end, statusUpdater);
    }

    ArrayList<TrainingPlan> listAllRecords() {
        return dataManager.getAllSnapshots();
    }

    boolean saveRecord(WeightRecord entry) {
        return dataManager.insertRecord(entry);
    }

    public ArrayList<Message> getMessagesInRange(long senderId, long receiverId, long start, long end) {
        return dataManager.getMessagesInRange(senderId, receiverId, start, end);
    }

    public boolean setPreference(long id, CacheItem entry) {
        return dataManager.updateEntry(id, entry);
    }

    public ArrayList<BlobTable.BlobRecord> queryTotals(long start, long end, long interval) {
        return dataManager.getSummaries(start, end, interval);
    }

    boolean updatePlanDay(TrainingPlan.PlanDay day) {
        return dataManager.updatePlanDay(day);
    }

    /**
     * Head of the type-numbered family, together with addBatch, deleteByType and sumValues;
     * getRecords, addRecords and deleteRecords in the tracker block reach these, while sumRecords
     * goes to the manager directly.
     */
    public ArrayList<TimeRange> queryCounts(int type, long start, long end) {
        return dataManager.getByType(type, start, end);
    }

    /**
     * The entry's own record id is the key, so the same DayRecord object supplies both where it is
     * stored and what is stored; updateDiary, updateDayRecord and createDayRecord all go through
     * here.
     */
    public boolean saveItem(DayRecord entry) {
        return dataManager.updateFile(entry.getRecordId(), entry);
    }

    public SyncConfig findItem(long id) {
        return dataManager.getDetail(id);
    }

    public boolean updateItem(long id, TrainingPlan newEntry) {
        return dataManager.updateSnapshot(id, newEntry);
    }

    /**
     * Reaches countByType; sumRecords in the tracker block reaches sumReports instead, so the two
     * are separate manager paths for the same type and range arguments.
     */
    public long sumValues(int type, long start, long end) {
        return dataManager.countByType(type, start, end);
    }

    public boolean saveItems(ArrayList<TrainingPlan.DayData> entries) {
        return dataManager.insertAll(entries);
    }

    /**
     * Head of the kind-numbered family, together with insertByKind, deleteByKind and sumByType;
     * the recent-record names in the tracker block (getRecentRecords, putRecords, deleteHistory,
     * sumRecentRecords) use these.
     */
    public ArrayList<TimeRange> listSummaries(int type, long start, long end) {
        return dataManager.getByKind(type, start, end);
    }

    boolean replaceItem(long id, TrainingPlan newEntry) {
        return dataManager.replaceSnapshot(id, newEntry);
    }

    /**
     * Despite its name this belongs to the kind-numbered family beside listSummaries, and the
     * tracker block calls it as sumRecentRecords; the type-numbered sum is sumValues.
     */
    public long sumByType(int type, long start, long end) {
        return dataManager.sumByType(type, start, end);
    }

    boolean replaceItems(ArrayList<TrainingPlan.ProfileUpdate> entries) {
        return dataManager.updateAll(entries);
    }

    public long latestId() {
        return dataManager.totalCount();
    }

    /**
     * Writes id into the caller's entry before saving, so the object passed in keeps that id
     * afterwards; createWorkoutId depends on this, passing 0 and then reading the id back from the
     * same object.
     */
    public boolean saveDatedEntry(long id, WorkoutSummary2 entry, long date) {
        entry.setWorkoutId(id);
        return dataManager.updateRecord(entry, date);
    }

    public ArrayList<DevEvent> listHistory(long start, long end) {
        return dataManager.getBetween(start, end);
    }

    public ArrayList<HistoryEntry> listReminders(long timestamp) {
        return dataManager.getDevices(timestamp);
    }

    public ArrayList<DayRecord> listLogs(long start, long end) {
        return dataManager.listFiles(start, end);
    }

    public DayRecord findLog(long id) {
        return dataManager.getFileOrNull(id);
    }

    public ArrayList<DayRecord> queryLogs(long start, long end, long limit) {
        return dataManager.getFilesBetween(start, end, limit);
    }

    public long countAll() {
        return dataManager.getFileCount();
    }

    public long totalCount() {
        return dataManager.fileTotal();
    }

    public boolean addBatch(int type, ArrayList<TimeRange> entries) {
        return dataManager.insertByType(type, entries);
    }

    public ArrayList<EventRecord> listSamples(long timestamp, long count) {
        return dataManager.getStatuses(timestamp, count);
    }

    public boolean insertByKind(int kind, ArrayList<TimeRange> entries) {
        return dataManager.insertByKind(kind, entries);
    }

    public BlobTable.BlobRecord findSample(long id) {
        return dataManager.getBlob(id);
    }

    public boolean addItem(DevEvent item) {
        return dataManager.insertItem(item);
    }

    public ArrayList<WorkoutSample> listForPeriod(long workoutId, int chartType) {
        return dataManager.getGraphPointsByChart(workoutId, chartType);
    }

    public boolean saveByKey(long id, HistoryEntry entry) {
        return dataManager.insertDevice(id, entry);
    }

    public HistorySettings findSettings(long id) {
        return dataManager.getSettingFor(id);
    }

    public long insertNote(EventRecord entry) {
        return dataManager.insertStatus(entry);
    }

    public ArrayList<HeartRateSample> listNotes(long id) {
        return dataManager.getHeartRates(id);
    }

    public long insertMessage(Message message) {
        return dataManager.insertMessage(message);
    }

    public ArrayList<HeartRateSample> listNotesRange(long start, long end) {
        return dataManager.getHeartRatesBetween(start, end);
    }

    public boolean saveGroups(long id, ArrayList<Group> groups) {
        return dataManager.insertEntries(id, groups);
    }

    public DayRecord getCurrentSettings() {
        return dataManager.getFirstFile();
    }

    public boolean saveNotes(long timestamp, ArrayList<HeartRateSample> entries) {
        // A shallow copy through the raw ArrayList type: the manager receives a list separate from
        // the caller's, so later adds or removes on the caller's list do not change it, while the
        // HeartRateSample objects inside are shared by both.
        ArrayList clonedEntries = (ArrayList) entries.clone();
        return dataManager.saveHeartRates(timestamp, clonedEntries);
    }

    DayRecord findLogRange(long start, long end) {
        return dataManager.getFileBetween(start, end);
    }

    public boolean saveTags(long timestamp, ArrayList<SportWaypoint> tags) {
        // Same shallow copy as in saveNotes: the list is separate from the caller's, but the
        // SportWaypoint objects are shared.
        ArrayList clonedTags = (ArrayList) tags.clone();
        return dataManager.insertWaypoints(timestamp, clonedTags);
    }

    public TrainingPlan getActiveProfile() {
        return dataManager.getLatestSnapshot();
    }

    public void clearAll() {
        dataManager.clearListener();
    }

    public TrainingPlan getPlanByStatus(int status) {
        return dataManager.getPlanByStatus(status);
    }

    public long countRows(long id) {
        return dataManager.getFileSize(id);
    }

    public WorkoutSummary2 findEntryById(long id) {
        return dataManager.getRecordFor(id);
    }

    long insertProfile(TrainingPlan profile) {
        return dataManager.insertSnapshot(profile);
    }

    public SedentaryState getSettings() {
        return dataManager.getSettings();
    }

    public long countForDay(long eventId, int index) {
        return dataManager.getCount(eventId, index);
    }

    public TrainingPlan getPlanById(long id) {
        return dataManager.getPlanById(id);
    }

    public void deleteMessagesBySender(long senderId) {
        dataManager.deleteMessagesBySender(senderId);
    }

    public long getEarliestPlanTime() {
        return dataManager.getEarliestPlanTime();
    }

    public void deleteMessagesByReceiver(long receiverId) {
        dataManager.deleteMessagesByReceiver(receiverId);
    }

    public TrainingPlan.DayData getDayData(long id) {
        return dataManager.getDayData(id);
    }

    public boolean removeBlobs(long start, long end, long type) {
        return dataManager.removeBlobs(start, end, type);
    }

    public long getLatestPlanTime() {
        return dataManager.getLatestPlanTime();
    }

    public boolean deleteBlob(long id) {
        return dataManager.deleteBlob(id);
    }

    ArrayList<EventRecord> listTodayEntries() {
        return dataManager.getStatus(0);
    }

    public void deleteMessage(long id) {
        dataManager.deleteMessage(id);
    }

    public ArrayList<SportWaypoint> getWaypoints(long workoutId) {
        return dataManager.getWaypoints(workoutId);
    }

    public boolean deleteGraphPoints(long workoutId) {
        return dataManager.deleteGraphPoints(workoutId);
    }

    WeightRecord findWeight(long id) {
        return dataManager.findWeight(id);
    }

    public boolean deleteByType(int type, long start, long end) {
        return dataManager.deleteByType(type, start, end);
    }

    long getEarliestWeightTime() {
        return dataManager.getEarliestWeightTime();
    }

    public boolean deleteByKind(int kind, long start, long end) {
        return dataManager.deleteByKind(kind, start, end);
    }

    public WorkoutSummary2 findNote(long id) {
        return dataManager.getRecordByKey(id);
    }

    public boolean deleteDeviceEventsBetween(long start, long end) {
        return dataManager.deleteRange(start, end);
    }

    public ArrayList<CacheItem> listNotesForDay(long timestamp) {
        return dataManager.getEntriesFor(timestamp);
    }

    public boolean removeAll(ArrayList<DayRecord> entries) {
        return dataManager.removeAll(entries);
    }

    long getDayTotal(long size) {
        return dataManager.sumFlags(size);
    }

    public boolean removeNote(long timestamp) {
        return dataManager.removeFile(timestamp);
    }

    long getLastValue(long size) {
        return dataManager.getRecordSize(size);
    }

    public boolean hasRecord(long dataId) {
        return dataManager.removeSetting(dataId);
    }

    public ArrayList<WorkoutSummary2> listRecords(long returnToCurrent, long outlineId) {
        return dataManager.getRecordsRange(returnToCurrent, outlineId);
    }

    void clearFor(long timestamp) {
        dataManager.removeSnapshot(timestamp);
    }

    public WorkoutSummary2 findRecord(long timestamp) {
        return dataManager.getRecord(timestamp);
    }

    // ---- the names the trackers use, each on the method above that does the work ----

    /** Typed records as they come (TimeRange(time, value)): steps 104, calories 105, distance 109, sleep states 107. */
    public ArrayList<TimeRange> getRecords(int type, long from, long to) {
        return queryCounts(type, from, to);
    }

    /**
     * Goes straight to the manager's sumReports rather than through sumValues, unlike its
     * neighbours getRecords, addRecords and deleteRecords, which reuse the methods above.
     */
    public long sumRecords(int type, long from, long to) {
        return dataManager.sumReports(type, from, to);
    }

    public boolean addRecords(int type, ArrayList<TimeRange> records) {
        return addBatch(type, records);
    }

    public boolean deleteRecords(int type, long from, long to) {
        return deleteByType(type, from, to);
    }

    /** The combined records of recent days, from getRecentStartTime on. */
    public ArrayList<TimeRange> getRecentRecords(int type, long from, long to) {
        return listSummaries(type, from, to);
    }

    public long sumRecentRecords(int type, long from, long to) {
        return sumByType(type, from, to);
    }

    public boolean putRecords(int type, ArrayList<TimeRange> records) {
        return insertByKind(type, records);
    }

    public boolean deleteHistory(int type, long from, long to) {
        return deleteByKind(type, from, to);
    }

    /** The time of the earliest combined record, or 0. */
    public long getRecentStartTime() {
        return dataManager.getGroupStart();
    }

    public DayRecord getDiary(long id) {
        return dataManager.getFileById(id);
    }

    /**
     * Same lookup as getDiary by record id; the two names give identical results.
     */
    public DayRecord getDayRecord(long id) {
        return getDiary(id);
    }

    public DayRecord getLatestDiary() {
        return dataManager.getLastFile();
    }

    public ArrayList<DayRecord> getDiaries(long from, long to) {
        return listLogs(from, to);
    }

    public ArrayList<DayRecord> getDiariesByStatus(long from, long to, long dayType) {
        return queryLogs(from, to, dayType);
    }

    /**
     * Same path as updateDayRecord: the record is stored under its own record id.
     */
    public boolean updateDiary(DayRecord day) {
        return saveItem(day);
    }

    public boolean updateDayRecord(DayRecord day) {
        return saveItem(day);
    }

    /** Saves an empty day starting at dayStart; returns its id, or -1. */
    public long createDayRecord(long dayStart) {
        // A fresh record with only its date set; saveItem keys it by whatever record id it holds
        // at that point.
        DayRecord day = new DayRecord();
        day.setDate(dayStart);
        // The id is read from day after a successful save, so it is the value the record holds
        // once the manager has handled it; a failed save gives -1.
        return saveItem(day) ? day.getRecordId() : -1L;
    }

    /**
     * Same as createDayRecord, including the -1 on a failed save.
     */
    public long createDiary(long dayStart) {
        return createDayRecord(dayStart);
    }

    public boolean deleteDiary(long id) {
        return removeNote(id);
    }

    /**
     * Identical to deleteDayRecords; both hand the whole list to removeAll in one call.
     */
    public boolean deleteDiaries(ArrayList<DayRecord> days) {
        return removeAll(days);
    }

    public boolean deleteDayRecords(ArrayList<DayRecord> days) {
        return removeAll(days);
    }

    public ArrayList<WorkoutSummary2> getSummaries(long from, long to, long interval) {
        return listRangeSummaries(from, to, interval);
    }

    public WorkoutSummary2 getSummary(long id) {
        return findEntryById(id);
    }

    /** Saves a new workout of that type starting at time; returns its id, or -1. */
    public long createWorkoutId(long time, int type) {
        WorkoutSummary2 workout = new WorkoutSummary2();
        workout.setTime(time);
        workout.setType(type);
        // Time serves both as the workout's start and as the date argument; saveDatedEntry first
        // writes 0 into the workout as its id, and the value returned is read back from the
        // workout after a successful save, with -1 marking a failed one.
        return saveDatedEntry(0L, workout, time) ? workout.getWorkoutId() : -1L;
    }

    public ArrayList<WorkoutSummary2> listWorkouts(long from, long to) {
        return listRecords(from, to);
    }

    /** The latest day record, or null before the first. */
    public DayRecord getLatestRecord() {
        return getLatestDiary();
    }

    /** Removes the workouts of that mode that never ran (no duration), left by sessions that did not end. */
    public void cleanupWorkouts(long mode) {
        // Scans every workout that listByTime(0L) gives and deletes matches one at a time by id,
        // one manager call each; the loop only reads the list, so deleting rows does not disturb
        // the iteration. Example: with mode 3, a mode-3 workout of duration 0 is removed, a mode-3
        // workout of 120 stays, and a mode-1 workout of 0 stays.
        for (WorkoutSummary2 w : listByTime(0L)) {
            // The <= test treats a negative duration the same as zero.
            if (w.getMode() == mode && w.getDuration() <= 0) {
                removeEntryById(w.getWorkoutId());
            }
        }
    }

    public void deleteWorkout(long id) {
        removeEntryById(id);
    }

    /** Clears a workout's stored history points (before the tracker writes them again); the workout stays. */
    public void clearSportData(long id) {
        // Reaches the same manager call as deleteGraphPoints but drops its boolean result; callers
        // that need the outcome use deleteGraphPoints.
        dataManager.deleteGraphPoints(id);
    }

    public ArrayList<WorkoutSample> getSummaryValues(long workoutId, int chartType) {
        return listForPeriod(workoutId, chartType);
    }

    /**
     * Returns the same list as getWorkoutDevices: both pass the workout id to listNotesForDay as
     * its timestamp argument.
     */
    public ArrayList<CacheItem> getSummaryTags(long workoutId) {
        return listNotesForDay(workoutId);
    }

    public ArrayList<CacheItem> getWorkoutDevices(long workoutId) {
        return listNotesForDay(workoutId);
    }

    public HistorySettings getHistoryConfig(long workoutId) {
        return findSettings(workoutId);
    }

    public boolean saveHistoryConfig(long workoutId, HistorySettings settings) {
        return putRecord(workoutId, settings);
    }

    public boolean addTag(long diaryId, HistoryEntry device) {
        return saveByKey(diaryId, device);
    }

    public ArrayList<HistoryEntry> getTags(long diaryId) {
        return listReminders(diaryId);
    }

    public ArrayList<HeartRateSample> queryHeartRates(long from, long to) {
        return listNotesRange(from, to);
    }

    public boolean saveDeviceEvent(DevEvent event) {
        return addItem(event);
    }

    public boolean deleteEventsBetween(long from, long to) {
        // Reaches the manager's removeRange, a separate call from the deleteRange behind
        // deleteDeviceEventsBetween.
        return dataManager.removeRange(from, to);
    }
}
