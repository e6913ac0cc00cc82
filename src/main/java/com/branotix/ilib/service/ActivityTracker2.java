/*
 * Turns the records a band uploads into stored day records, workouts and mode events, and also
 * runs a live phone-tracked workout session and a sedentary check. onRecordsDownloaded splits the
 * records into four lists held in fields and starts a thread that runs analyzeSleep. analyzeSleep
 * picks a rebuild start from stored day records, deletes stored data after it, merges all timed
 * items into one sorted list and runs sleep analysis on each marked range. It then hands day and
 * workout items to saveWorkouts, saveDayRecords and saveDeviceEvents, and may upload minutes to
 * Google Fit. The last saved mode state goes into the stored share info and is read back by the
 * next sync, so an open workout mode carries over. Live sessions run through onSessionStart, a
 * one-second Handler tick and onSessionStop on the static session, while onMeasurement feeds step
 * totals to checkSedentary under a lock.
 */
package com.branotix.ilib.service;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Toast;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.jpod.HeartRateRecord;
import com.branotix.bluetooth.le.profile.jpod.JPodActionRecord;
import com.branotix.bluetooth.le.profile.jpod.JPodListRecord;
import com.branotix.bluetooth.le.profile.jpod.JPodRecord;
import com.branotix.bluetooth.le.profile.jpod.LocationRecord;
import com.branotix.bluetooth.le.profile.commands.Q60Measure;
import com.branotix.bluetooth.le.profile.commands.Q6xHRMeasure;

import app.ble.gatt.BleGattConnection;
import googlefit.DataShareInfo;
import googlefit.GoogleFitManager;
import googlefit2.FitDataPoint;
import gps.LocationFilter;
import hrm.Hrm10Measure;
import logging.Logger;
import app.fitness.AppSettings;
import sync.DownloadListener;
import sync.SyncCallback;
import sync.WorkoutCallback;
import app.training.CacheItem;
import app.training.DayRecord;
import app.training.DevEvent;
import app.training.HealthStore;
import app.training.HeartRateSample;
import app.training.HistoryEntry;
import app.training.SedentaryState;
import app.training.TimeRange;
import app.training.WorkoutSummary2;
import util.NetworkUtils;
import util.DownloadProgress;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Most state lives in static fields and is shared by every instance, including ones built with the
 * public constructor. Instance fields hold the listener, the observer and the working state of one
 * analysis.
 */
public class ActivityTracker2 implements SyncCallback, WorkoutCallback {

    private static final String TAG = "z";

    /**
     * Receives stage and percentage progress and the final SyncResult; when it is null every
     * report is skipped, but the analysis still runs.
     */
    private DownloadListener listener;
    /**
     * Gets session start, tick and stop calls for the live workout; may be null, and each call
     * checks for that.
     */
    private LocationRequestObserver uiListener;

    /**
     * The four record lists are replaced only by onRecordsDownloaded, then read and cleared by
     * analyzeSleep on its worker thread. analyzeSleep expects all four to be set, and it runs only
     * from the thread that onRecordsDownloaded starts after filling them.
     */
    private List<JPodListRecord> sleepRecords = null;
    private List<JPodActionRecord> activityRecords = null;
    private List<HeartRateRecord> pulseRecords = null;
    private List<LocationRecord> locationRecords = null;

    /**
     * Set by analyzeSleep for its whole run. Both analyzeSleep and onRecordsDownloaded check it,
     * so a second download reports status 3 instead of replacing lists that are in use.
     */
    private boolean analyzing = false;
    /**
     * True while the worker thread from onRecordsDownloaded is inside analyzeSleep; read through
     * isSyncing.
     */
    private static boolean syncing;
    /**
     * Day records written by the last saveDayRecords run, reread from the store; analyzeSleep
     * uploads the ones whose upload state is still 1.
     */
    private ArrayList<DayRecord> savedSessions = new ArrayList<DayRecord>();
    /**
     * Start and end of the window being rebuilt, in epoch seconds. analyzeSleep moves sleepStart
     * several times, and later steps use only records at or after its current value.
     */
    private long sleepStart;
    private long sleepEnd;
    /**
     * Seven days in seconds (7 * 86400 = 604800), recomputed by the constructor. analyzeSleep
     * reads mode changes around today's midnight minus this span.
     */
    private static long retentionSeconds;
    private static long retentionDays = 7;
    /**
     * Time of the last device item used by analyzeSleep. Trailing actions after it are trimmed,
     * the Google Fit upload stops before its minute, and lastSyncTime defaults to one second
     * before it.
     */
    private long cutoffTime;
    /**
     * Number of day records closed by saveDayRecords in the last run; zero makes the final
     * SyncResult status 2.
     */
    private int recordCount;
    /**
     * processedItems and itemCount turn both save loops into one 12 to 98 percent progress value.
     */
    private long processedItems;
    private long itemCount;
    private long progressValue;
    private long lastProgress;
    private long workoutCount;
    /**
     * Mode state exchanged with the stored DataShareInfo. It is read to see whether a mode range
     * was left open at the last sync, and written back from the last saved mode event.
     */
    private int shareState;
    /**
     * In milliseconds. It is stored in the share info, and syncGoogleFit reads it back as the
     * point after which the next upload starts.
     */
    private long lastSyncTime;
    /**
     * Copy of deviceAddress made at the start of each analysis; it is compared with the stored
     * share info address and with the device lists of stored workouts and day records.
     */
    private String activeAddress;
    private String userName;
    private String deviceAddress;
    /**
     * Replaced by getInstance whenever it receives a non-null context. HealthStore and AppSettings
     * are built from it, so getInstance with a context must come before any analysis, session or
     * sedentary check.
     */
    private static Context appContext;

    /**
     * Live session state shared statically. onSessionStart creates it, and the tick, the session
     * callbacks and onFilterLocation use it, so onSessionStart must run before any of them.
     */
    private static Handler timeHandler;
    private static LocationFilter locationFilter;
    private static long startTime;
    private static LocationRequest session;
    private static long sessionId;
    private static int deviceType;
    private static boolean hrmMode;
    public static boolean flagN;

    /**
     * One-second tick for the live session. While the session state is 1 it feeds the current
     * second to the tracker, it re-posts itself until the state is 3, and it notifies the observer
     * on every run. onSessionStop removes it from the Handler, so a tick already queued does not
     * run after stop.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            WorkoutTracker tracker = session.getTracker();
            if (session.getState() == 1) {
                long now_sec = System.currentTimeMillis() / 1000L;
                new Date(now_sec * 1000L);
                tracker.processSample(System.currentTimeMillis() / 1000L);
            }
            // Only state 3 ends the chain; any other state keeps the one-second chain going, even
            // when no sample is processed.
            if (session.getState() != 3) {
                Logger.log(TAG, "timeHandler.postDelayed()");
                timeHandler.postDelayed(this, 1000L);
            }
            if (ActivityTracker2.this.uiListener != null) {
                ActivityTracker2.this.uiListener.onTick(session, 0, null);
            }
        }
    };

    /**
     * True while a downloaded batch is being analyzed on the worker thread.
     */
    static public boolean isSyncing() {
        return syncing;
    }

    /**
     * Reads stored history between from and upTo and passes each event through addTransitionEvent
     * in order. A run of one code collapses to its first event, and every change of code adds a
     * closing event for the previous code. The events from the store's list are retyped in place
     * and returned in the new list.
     */
    static public ArrayList<DevEvent> fetchDeviceEvents(HealthStore store, long from, long upTo) {
        ArrayList<DevEvent> events = store.listHistory(from, upTo);
        ArrayList<DevEvent> states = new ArrayList<DevEvent>();
        int lastState = -1;
        int size = events.size();

        for (int i = 0; i < size; i++) {
            DevEvent event = events.get(i);
            lastState = addTransitionEvent(states, event, lastState);
        }

        return states;
    }

    /**
     * The holder class creates the single instance on first access, so every call returns the same
     * object. A null context leaves the stored context as it was.
     */
    static ActivityTracker2 getInstance(Context context) {
        ActivityTracker2 instance;
        synchronized (ActivityTracker2.class) {
            instance = SingletonHolder.INSTANCE;
            if (context != null) appContext = context;
        }
        return instance;
    }

    private static class SingletonHolder {
        private static final ActivityTracker2 INSTANCE = new ActivityTracker2();
    }

    /**
     * Each construction recomputes the shared retentionSeconds from retentionDays.
     */
    public ActivityTracker2() {
        retentionSeconds = retentionDays * 86400L;
    }

    /**
     * Guards measuringPaused against onMeasurement. onMeasurement uses tryLock, so a measurement
     * that arrives while the lock is held is skipped instead of waiting.
     */
    private static ReentrantLock measureLock = new ReentrantLock();
    private static boolean measuringPaused = false;

    /**
     * While paused, onMeasurement neither updates the step total nor runs checkSedentary.
     */
    public static void setMeasuringPaused(boolean paused) {
        try {
            measureLock.lock();
            measuringPaused = paused;
        } finally {
            measureLock.unlock();
        }
    }

    /**
     * Sedentary-check state shared by all instances. dailyState is loaded once from the store,
     * lastStepCount is the latest step total from a measurement, and minuteValues holds 180 slots,
     * one per elapsed second and newest first, with -1 marking an empty slot (see checkSedentary).
     */
    private static SedentaryState dailyState = null;
    private static HealthStore database = null;
    private static long lastStepCount = 0;
    private static float[] minuteValues = new float[180];
    private static long sedentaryTime = 0;
    private static float recentActivity = 0;
    private static float longActivity = 0;

    /**
     * Step sum of the newest 60 slots at the last checkSedentary call, or 0 after a reset;
     * getLongActivity gives the sum of all 180 slots in the same way.
     */
    public static long getRecentActivity() {
        return (long) recentActivity;
    }

    public static long getLongActivity() {
        return (long) longActivity;
    }

    /**
     * Seconds from the start of the current sedentary period to the wall-clock time of the last
     * check; 0 while no period has begun.
     */
    public static long getSedentaryTime() {
        return sedentaryTime;
    }

    /**
     * Builds the shared store from appContext on first use, then loads the settings once from db,
     * or from that store when db is null. Later calls return the cached object and ignore db. The
     * result is null while neither store is available.
     */
    public static SedentaryState getDailyState(HealthStore db) {
        if (database == null && appContext != null) {
            database = new HealthStore(appContext);
        }

        if (dailyState == null) {
            HealthStore store = (db == null) ? database : db;
            if (store != null) dailyState = store.getSettings();

            // The buffer is cleared when the state is first loaded; the loop starts at slot 1, so
            // slot 0 keeps its value.
            for (int i = 1; i < minuteValues.length; i++) {
                minuteValues[i] = -1;
            }
        }

        return dailyState;
    }

    /**
     * Time of the last toast in seconds, plus which kind it was: toastReady is true after a title
     * call and false after a content call. A call of the other kind than the last shows at once; a
     * call of the same kind needs 5 seconds since lastToastTime.
     */
    private static long lastToastTime = 0;
    static boolean toastReady = true;
    /** Debug builds keep the band syncing during a workout; their toasts carry the caller's tag. */
    public static final boolean KEEP_SYNC_ON = false;

    /**
     * With a context, brief mode on and a title, only the title is shown, and nothing at all when
     * isA is set. In every other case with content, the content is shown centered, headed by the
     * title and a separator line when there is a title. Example, brief mode on and no title:
     * content at second 100 shows, content at 103 is skipped (same kind, under 5 s). A null
     * context shows nothing.
     */
    public static void showToast(Context ctx, String title, String content, boolean isA) {
        long nowSec = System.currentTimeMillis() / 1000;
        boolean showAlert = true;

        if (ctx != null) {
            AppSettings settings = AppSettings.getInstance(ctx);
            showAlert = settings.isBriefMode();

            if (showAlert && title != null) {
                if (!isA) {
                    if (!toastReady || (nowSec - lastToastTime) >= 5L) {
                        Toast.makeText(ctx, title, Toast.LENGTH_LONG).show();
                        lastToastTime = nowSec;
                    }
                    toastReady = true;
                }
            } else if (content != null) {
                if (toastReady || (nowSec - lastToastTime) >= 5L) {
                    if (title != null) {
                        String text = (title + "\n") + "---\n";
                        content = text + content;
                    }

                    Toast toast = Toast.makeText(ctx, content, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    lastToastTime = nowSec;
                }
                toastReady = false;
            }
        }

        if (!showAlert) {
            new ArrayList<String>().add("cur_time");
            new ArrayList<Long>().add(nowSec);
        }
    }

    private long pendingStart;
    private long pendingEnd;
    private long pendingValue;
    private long pendingMark;

    /**
     * Passed to DownloadListener.onComplete. status is 0 when analysis saved at least one day
     * record, 2 when nothing was saved or nothing was downloaded, and 3 when an analysis was
     * already running; count is the number of day records saved.
     */
    public static class SyncResult {
        long status = 0;
        long count = 0;

        SyncResult() {
        }

        public long getStatus() {
            return this.status;
        }
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setObserver(LocationRequestObserver uiListener) {
        this.uiListener = uiListener;
    }

    /**
     * Asks the live session's tracker to save what it holds; does nothing when no session or
     * tracker exists.
     */
    public static void endSession() {
        LocationRequest sample = session;
        if (sample != null) {
            WorkoutTracker tracker = sample.getTracker();
            if (tracker != null) {
                tracker.saveAll();
            }
        }
    }

    /**
     * Sleeps delayMs whenever step is a multiple of every, including step 0, so long loops pause
     * regularly. Example: throttle(i, 500, 10) pauses 10 ms at i = 0, 500, 1000 and so on. every
     * must not be zero. An interrupt ends the sleep early and is swallowed, which leaves the
     * thread's interrupt flag cleared.
     */
    public static void throttle(int step, int every, int delayMs) {
        if (step % every == 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns the code of event, or lastState unchanged when the code repeats; in that case event
     * is not added. After a known state, a change first adds a closing event at the new event's
     * time, typed from the previous code, then retypes event from its own code. Example: 523 at t1
     * then 522 at t2 gives 0x65 at t1, then 0x66 and 0xC9 both at t2.
     */
    private static int addTransitionEvent(ArrayList<DevEvent> list, DevEvent event, int lastState) {
        int code = (int) event.getEventType();
        long time = event.getDateTime();
        if (lastState == code) return lastState;

        if (lastState != -1) {
            DevEvent trackingEvent = new DevEvent();
            trackingEvent.setDateTime(time);
            switch (lastState) {
                case 522:
                    trackingEvent.setEventType(0xCA);
                    break;
                case 523:
                    trackingEvent.setEventType(0x66);
                    break;
                case 524:
                    trackingEvent.setEventType(0x12E);
                    break;
                case 525:
                    trackingEvent.setEventType(0x192);
                    break;
                case 526:
                    trackingEvent.setEventType(0x160);
                    break;
            }
            trackingEvent.setEventValue(0);
            list.add(trackingEvent);
        }

        // Only codes 522 to 526 are retyped here; an event with any other code is added with its
        // own type.
        switch (code) {
            case 522:
                event.setEventType(0xC9);
                break;
            case 523:
                event.setEventType(0x65);
                break;
            case 524:
                event.setEventType(0x12D);
                break;
            case 525:
                event.setEventType(0x191);
                break;
            case 526:
                event.setEventType(0x15F);
                break;
        }

        list.add(event);
        return code;
    }

    //analyze sleep data
    private void analyzeSleep() {
        // Rebuilds day records, workouts and mode events from the four record lists. In order:
        // pick the rebuild start, delete stored data after it, sort items by category, write heart
        // rates, pair marks, rate action windows, fill calories per minute, merge and sort, run
        // sleep analysis per marked range, match mode ranges with stored workouts, split items
        // into day and workout lists, then save, share and report. A call while another is running
        // only reports status 3.
        if (this.analyzing) {
            if (this.listener != null) {
                SyncResult result = new SyncResult();
                result.count = 0;
                result.status = 3;
                this.listener.onComplete(0, result);
            }
            return;
        }

        this.analyzing = true;

        // Resets the same WorkoutTracker statics as onSessionStart, so workouts rebuilt here start
        // from unset values.
        WorkoutTracker.lastOffsetA = -1;
        WorkoutTracker.lastOffsetB = -1;
        WorkoutTracker.gpsTotalDistance = -1;
        WorkoutTracker.gpsTotalSteps = -1;
        WorkoutTracker.lastOffsetE = -1;
        WorkoutTracker.lastOffsetF = -1;
        WorkoutTracker.fwDistance = -1;
        WorkoutTracker.fwDistAccuracy = -1;
        WorkoutTracker.lastOffsetI = -1;
        WorkoutTracker.lastOffsetJ = -1;
        WorkoutTracker.lastOffsetK = -1;

        HealthStore store = new HealthStore(appContext);

        long now_ms = System.currentTimeMillis();
        long now_sec = now_ms / 1000;
        Date date = new Date(now_ms);
        // Local midnight today: the local hours, minutes and seconds are taken off now. Example:
        // at 14:30:15 that is 14 * 3600 + 30 * 60 + 15 = 52215 seconds back.
        long begin_time = now_sec - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());

        // Today's midnight minus the seven-day retention span.
        long cutoff = begin_time - retentionSeconds;

        pendingStart = pendingEnd = pendingValue = pendingMark = 0;

        ArrayList<DevEvent> modeEvents = new ArrayList<DevEvent>();
        ArrayList<SortableRecord> sleepMarks = new ArrayList<SortableRecord>();

        // Mode changes are read only within one day on either side of cutoff, which is enough to
        // tell whether a marked range crosses it.
        long rangeStart = cutoff - 86400;
        long rangeEnd = cutoff + 86400;

        // collect sleep mode changes around the retention boundary
        int recNum = this.sleepRecords.size();
        // First pass. Category 0x200 items with codes 522 to 526 become mode events as they are.
        // Category 0x30000 items are mapped by the second byte of their code; for example 0x0A12 &
        // 0xff00 = 0x0A00 gives 523. All other items are ignored here.
        int itemIndex = 0;
        for (int j = 0; j < recNum; j++) {
            List<JPodListRecord.Item> items = this.sleepRecords.get(j).getItems();
            int listSize = items.size();

            for (int k = 0; k < listSize; k++) {
                JPodListRecord.Item item = items.get(k);
                // The item's resolved address is divided by 1000 and compared with epoch seconds,
                // so it is used as a time in milliseconds, here and in the later passes.
                long time_sec = item.getResolvedAddress() / 1000;
                throttle(itemIndex++, 500, 10);

                if (time_sec < rangeStart || time_sec >= rangeEnd) continue;

                // getHighBits selects the category and getLowBits the code within it.
                int cat = item.getHighBits();
                int code = item.getLowBits();

                if (cat == 0x200) {
                    switch (code) {
                        case 522:
                        case 523:
                        case 524:
                        case 525:
                        case 526:
                            DevEvent event = new DevEvent();
                            event.setDateTime(time_sec);
                            event.setEventType(code);
                            event.setEventValue(0);
                            modeEvents.add(event);
                            break;
                    }
                } else if (cat == 0x30000) {
                    int mapped = -1;
                    switch (code & 0xff00) {
                        case 0x300:
                            mapped = 522;
                            break;
                        case 0x500:
                            mapped = 525;
                            break;
                        case 0xa00:
                            mapped = 523;
                            break;
                        case 0xb00:
                            mapped = 524;
                            break;
                        case 0x1c00:
                            mapped = 526;
                            break;
                    }
                    if (mapped != -1) {
                        DevEvent evt = new DevEvent();
                        evt.setDateTime(time_sec);
                        evt.setEventType(mapped);
                        evt.setEventValue(0);
                        modeEvents.add(evt);
                    }
                }
            }
        }

        // Pairs mode events into marks: a 523 opens a type 101 mark and the next event with any
        // other code closes it with a 102. A pair shorter than 300 s loses its open mark, because
        // the mark is removed and not put back, so sleepMarks ends with whole pairs plus at most
        // one open mark.
        int eventCount = modeEvents.size();
        boolean trackingState = false;

        for (int ii = 0; ii < eventCount; ii++) {
            DevEvent currentEvent = modeEvents.get(ii);
            int evtCode = (int) currentEvent.getEventType();
            long time_sec = currentEvent.getDateTime();

            if (trackingState && evtCode != 523) {
                SortableRecord last = sleepMarks.remove(sleepMarks.size() - 1);

                if ((time_sec - last.time) >= 300) {
                    Date lastDate = new Date(last.time * 1000);
                    sleepMarks.add(last);

                    // The first split point is the last second of the day after the opening day
                    // (midnight + 172800 - 1); later ones fall at each following midnight.
                    // Example: open on day 1 at 23:00 and close on day 3 at 02:00 gives 102 at day
                    // 2 23:59:59, 101 at day 3 00:00:00, then 102 at 02:00. A close on day 2 needs
                    // no split.
                    long dayEnd = last.time - (lastDate.getHours() * 3600 + lastDate.getMinutes() * 60 + lastDate.getSeconds()) + 172800 - 1;

                    // split the open sleep range at every midnight
                    while (time_sec > dayEnd) {
                        SortableRecord item = new SortableRecord();
                        item.time = dayEnd;
                        item.distance = dayEnd;
                        item.type = 102;
                        item.duration = 0;
                        item.valid = true;
                        sleepMarks.add(item);

                        SortableRecord next = new SortableRecord();
                        next.distance = next.time = dayEnd + 1;
                        next.type = 101;
                        next.duration = 0;
                        next.valid = true;
                        sleepMarks.add(next);

                        Date nextDate = new Date(next.time * 1000);
                        dayEnd = next.time - (nextDate.getHours() * 3600 + nextDate.getMinutes() * 60 + nextDate.getSeconds()) + 86400 - 1;
                    }

                    SortableRecord item = new SortableRecord();
                    item.time = time_sec;
                    item.distance = time_sec;
                    item.type = 102;
                    item.duration = 0;
                    item.valid = true;
                    sleepMarks.add(item);
                }

                trackingState = false;
            }

            if (!trackingState && evtCode == 523) {
                //add begin marker
                SortableRecord beginMark = new SortableRecord();
                beginMark.time = time_sec;
                beginMark.distance = time_sec;
                beginMark.type = 101;
                beginMark.duration = 0;
                beginMark.valid = true;
                sleepMarks.add(beginMark);
                trackingState = true;
            }
        }

        // Finds pairs that straddle cutoff (begin before it, end at or after it) and moves
        // workoutEnd back to their begin, so a range crossing the retention boundary is rebuilt
        // whole. Example: cutoff 1000 and a pair 900..1200 give workoutEnd 900.
        int markCount = sleepMarks.size();
        long workoutEnd = cutoff;
        for (int i = 0; i < markCount - 1; i++) {
            SortableRecord beginMark = sleepMarks.get(i);
            SortableRecord endMark = sleepMarks.get(i + 1);
            if (beginMark.type == 101 && endMark.type == 102) {
                long beginTime = beginMark.time;
                if (beginTime < workoutEnd && endMark.time >= workoutEnd) {
                    workoutEnd = beginTime;
                }
            }
        }

        // Both lists are cleared here and refilled below for the full rebuild window.
        modeEvents.clear();
        sleepMarks.clear();

        // Progress values 0 to 12 mark stages of this method; the save loops then report 12 to 98
        // percent, and the end reports 98, 99 and 100.
        this.recordCount = 0;
        reportProgress(0);

        ArrayList<DevEvent> allEvents = new ArrayList<DevEvent>();
        new ArrayList<Object>();
        new ArrayList<Object>();
        new ArrayList<Object>();
        new ArrayList<Object>();
        new ArrayList<Object>();
        new ArrayList<Object>();
        ArrayList<Location> locationList = new ArrayList<Location>();
        ArrayList<SortableRecord> stepEvents = new ArrayList<SortableRecord>();
        ArrayList<SortableRecord> calorieEvents = new ArrayList<SortableRecord>();
        ArrayList<SortableRecord> buttonEvents = new ArrayList<SortableRecord>();
        ArrayList<DevEvent> wakeEvents = new ArrayList<DevEvent>();

        this.sleepStart = 0;
        this.sleepEnd = 0;

        // sleepStart and sleepEnd become the first and the last item time over all list records,
        // skipping empty ones; with no items both stay 0.
        recNum = this.sleepRecords.size();
        for (int j = 0; j < recNum; j++) {
            List<JPodListRecord.Item> items = this.sleepRecords.get(j).getItems();
            if (items.size() != 0) {
                this.sleepStart = items.get(0).getResolvedAddress() / 1000 + 0;
            }
            if (this.sleepStart != 0) break;
        }

        for (int j = recNum - 1; j >= 0; j--) {
            List<JPodListRecord.Item> items = this.sleepRecords.get(j).getItems();
            int listSize = items.size();
            if (listSize != 0) {
                this.sleepEnd = items.get(listSize - 1).getResolvedAddress() / 1000 + 0;
            }
            if (this.sleepEnd != 0) break;
        }

        // The rebuild never starts before workoutEnd, that is the retention boundary or the start
        // of a range crossing it.
        if (this.sleepStart < workoutEnd) {
            this.sleepStart = workoutEnd;
        }

        Date startDate = new Date(this.sleepStart * 1000);
        // Local midnight of the rebuild start; stored day records are looked up from there.
        long workoutBegin = this.sleepStart - (startDate.getHours() * 3600 + startDate.getMinutes() * 60 + startDate.getSeconds());

        // Status 2 day records from that midnight on are set to status 1, and the start moves to
        // the latest end among them (never below workoutBegin). ActivityTracker.deleteRange is
        // then called from there to now. With no status 2 records, status 1 records only move the
        // start to their latest end.
        ArrayList<DayRecord> logs = store.queryLogs(workoutBegin, now_sec, 2L);
        if (!logs.isEmpty()) {
            int logCount = logs.size();

            long end = workoutBegin;
            for (int idx = 0; idx < logCount; idx++) {
                DayRecord log = logs.get(idx);
                long endTime = log.getStartTime() + log.getDuration();
                if (endTime >= end) end = endTime;

                log.setStatus(1L);
                store.updateDayRecord(log);
            }
            this.sleepStart = end;

            ActivityTracker.deleteRange(store, end, now_sec);
        } else {
            logs = store.queryLogs(workoutBegin, now_sec, 1L);
            if (!logs.isEmpty()) {
                int logCount = logs.size();

                long end = workoutBegin;
                for (int idx = 0; idx < logCount; idx++) {
                    DayRecord log = logs.get(idx);
                    long endTime = log.getStartTime() + log.getDuration();
                    if (endTime >= end) end = endTime;
                }

                this.sleepStart = end;
            }
        }

        // The span after the start is emptied for the rebuild: status 1 records queried from one
        // second after the start to now are deleted, as are all status 0 and status 2 records up
        // to now and the stored events from rebuildStart on.
        long rebuildStart = this.sleepStart + 1;
        logs = store.queryLogs(rebuildStart, now_sec, 1L);
        if (logs != null && logs.size() > 0) store.deleteDayRecords(logs);

        logs = store.queryLogs(0, now_sec, 0L);
        if (logs != null && logs.size() > 0) store.deleteDayRecords(logs);

        logs = store.queryLogs(0, now_sec, 2L);
        if (logs != null && logs.size() > 0) store.deleteDayRecords(logs);

        store.deleteEventsBetween(rebuildStart, now_sec);

        // Fixed copy of the rebuild start. sleepStart keeps moving later on, while sleepBegin
        // bounds which items, heart rates and locations are read.
        long sleepBegin = this.sleepStart;
        AppSettings userProfile = AppSettings.getInstance(appContext);
        boolean male = userProfile.getGender().equalsIgnoreCase("male");
        int[] birthday = userProfile.getBirthday();
        long age = AppSettings.getAge(birthday[0], birthday[1], birthday[2]);
        float weight = userProfile.getWeight();
        // Unset weight and height (-1) fall back to 65 and 175 for the calorie rate. energy is
        // later used as an amount per second: it is multiplied by 60 per minute and by the
        // remaining seconds of a day.
        if (weight == -1.0F) {
            weight = 65.0F;
        }
        float height = userProfile.getHeight();
        double energy = NetworkUtils.getCalorieRate(male, weight, height == -1.0F ? 175.0F : height, (int) age);

        // sort the device events of the new range by category
        long lastTime = sleepBegin;
        // Second pass over all items. An item is used only if its time lies between the last used
        // item's time and now, so an item earlier than the one before it is skipped; lastTime
        // starts at sleepBegin.
        int eventIndex = 0;
        recNum = this.sleepRecords.size();
        for (int j = 0; j < recNum; j++) {
            List<JPodListRecord.Item> items = this.sleepRecords.get(j).getItems();
            int listSize = items.size();

            for (int ii = 0; ii < listSize; ii++) {
                JPodListRecord.Item item = items.get(ii);
                long time_ms = item.getResolvedAddress();
                long time_sec = time_ms / 1000 + 0;

                int category = item.getHighBits();
                int code = item.getLowBits();

                boolean skip = !(time_sec >= lastTime && time_sec <= now_sec);

                Date itemDate = new Date(time_ms);
                itemDate.getYear();
                itemDate.getMonth();
                itemDate.getDate();

                throttle(eventIndex++, 500, 10);

                int mapped = -1;
                if (category == 0x30000) {
                    switch (code & 0xff00) {
                        case 0x300:
                            mapped = 522;
                            break;
                        case 0x500:
                            mapped = 525;
                            break;
                        case 0xa00:
                            mapped = 523;
                            break;
                        case 0xb00:
                            mapped = 524;
                            break;
                        case 0x1c00:
                            mapped = 526;
                            break;
                    }
                    if (mapped != -1) code = mapped;
                }

                if (skip) continue;

                // Routing by category. 0 and 0x400 go to allEvents, and code 1 or 0x401 also go to
                // wakeEvents. 0x200 and 0x30000 go to allEvents, and their mode codes also go to
                // modeEvents. 0x500 codes 0x501 and 0x502 become button records (duration 1 for
                // 0x502). 0x1000000 and 0x2000000 become calorie (1002) and step (1003) readings
                // valued by the code. Other categories are dropped but still advance lastTime.
                switch (category) {
                    case 0: {
                        DevEvent event = new DevEvent();
                        event.setDateTime(time_sec);
                        event.setEventType(code);
                        event.setEventValue(0);
                        allEvents.add(event);

                        if (code == 1) wakeEvents.add(event);
                        break;
                    }
                    case 0x200: {
                        switch (code) {
                            case 522:
                            case 523:
                            case 524:
                            case 525:
                            case 526:
                                DevEvent modeEvent = new DevEvent();
                                modeEvent.setDateTime(time_sec);
                                modeEvent.setEventType(code);
                                modeEvent.setEventValue(0);
                                modeEvents.add(modeEvent);
                                break;
                        }

                        DevEvent event = new DevEvent();
                        event.setDateTime(time_sec);
                        event.setEventType(code);
                        event.setEventValue(0);
                        allEvents.add(event);
                        break;
                    }
                    case 0x400: {
                        DevEvent event = new DevEvent();
                        event.setDateTime(time_sec);
                        event.setEventType(code);
                        event.setEventValue(0);
                        allEvents.add(event);

                        if (code == 0x401) wakeEvents.add(event);
                        break;
                    }
                    case 0x500: {
                        if (code == 0x501 || code == 0x502) {
                            SortableRecord buttonEvent = new SortableRecord();
                            buttonEvent.time = time_sec;
                            buttonEvent.distance = time_ms / 1000.0;
                            buttonEvent.type = 3001;
                            buttonEvent.duration = code == 0x502 ? 1 : 0;
                            buttonEvents.add(buttonEvent);
                        }
                        break;
                    }
                    case 0x30000: {
                        if (mapped != -1) {
                            DevEvent modeEvent = new DevEvent();
                            modeEvent.setDateTime(time_sec);
                            modeEvent.setEventType(code);
                            modeEvent.setEventValue(0);
                            modeEvents.add(modeEvent);
                        }

                        DevEvent event = new DevEvent();
                        event.setDateTime(time_sec);
                        event.setEventType(code);
                        event.setEventValue(0);
                        allEvents.add(event);
                        break;
                    }
                    case 0x1000000: {
                        SortableRecord calorieEvent = new SortableRecord();
                        calorieEvent.time = time_sec;
                        calorieEvent.distance = time_ms / 1000.0;
                        calorieEvent.type = 1002;
                        calorieEvent.duration = code;
                        calorieEvents.add(calorieEvent);
                        break;
                    }
                    case 0x2000000: {
                        SortableRecord stepEvent = new SortableRecord();
                        stepEvent.time = time_sec;
                        stepEvent.distance = time_ms / 1000.0;
                        stepEvent.type = 1003;
                        stepEvent.duration = code;
                        stepEvents.add(stepEvent);
                        break;
                    }
                    default:
                        break;
                }

                lastTime = time_sec;
            }
        }

        if (this.sleepRecords != null) {
            this.sleepRecords.clear();
        }
        // The time of the last used item, or sleepBegin when no item was used.
        this.cutoffTime = lastTime;
        reportProgress(1);

        // heart rate samples, with short gaps filled in
        int pulseCount = this.pulseRecords.size();
        // Heart rates are kept only up to a margin before a wake event: 240 s before a code 1
        // event and 180 s before a 1025 (0x401) event. The first wake event of either kind sets
        // the limit; with none, the limit is now.
        int wakeCount = wakeEvents.size();
        RecordSyncer.NibbleRecordBlock writer = new RecordSyncer.NibbleRecordBlock();
        int wakeIndex = 0;
        long wakeTime = 0;
        long hrLimit = now_sec;
        while (wakeIndex < wakeCount) {
            DevEvent wake = wakeEvents.get(wakeIndex++);
            long wakeType = wake.getEventType();
            if (wakeType == 1) {
                wakeTime = wake.getDateTime();
                hrLimit = wakeTime - 240;
                break;
            }
            if (wakeType == 1025) {
                wakeTime = wake.getDateTime();
                hrLimit = wakeTime - 180;
                break;
            }
        }

        SortableRecord current = new SortableRecord();
        SortableRecord interpolated = new SortableRecord();
        SortableRecord previous = new SortableRecord();
        long firstHrTime = 0;
        int pulseIndex = 0;
        int hrCount = 0;
        long lastHrTime = 0;
        long lastHrSaved = 0;

        // A sample must lie in [sleepBegin, now] and must not be earlier than the last written
        // one; equal times pass. A sample after the limit but not after its wake time is dropped.
        // A sample past the wake time moves on to the next wake event and is checked again (j--).
        // Once the wake events run out, the limit becomes now, so the retry ends.
        for (int r = 0; r < pulseCount; r++) {
            List<HeartRateRecord.HeartRateSample> items = this.pulseRecords.get(r).getSamples();
            int listSize = items.size();

            for (int j = 0; j < listSize; j++) {
                HeartRateRecord.HeartRateSample item = items.get(j);
                long hrTime = item.getEpochTime() / 1000 + 0;
                throttle(pulseIndex++, 250, 10);
                if (pulseIndex % 500 == 0) {
                    reportProgress(1);
                }

                if (hrTime < sleepBegin || hrTime > now_sec || lastHrTime > hrTime) continue;

                // previous starts at time 0, so the first written sample has no gap fill.
                if (hrTime <= hrLimit) {
                    current.time = hrTime;
                    current.type = 1004;
                    long rate = item.bpm;
                    current.duration = rate;
                    long gap = hrTime - previous.time;
                    // A gap of 2 to 5 seconds gets one point per missing second. The fill rate is
                    // the average of both when both are positive, the new rate when only it is
                    // positive, and the previous rate when the new one is 0 or less (-1 if that is
                    // not positive either). Example: 60 at t=100 and 70 at t=103 write 65 at 101
                    // and 102, then 70 at 103.
                    if (1 < gap && gap <= 5) {
                        if (rate > 0) {
                            if (previous.duration > 0) {
                                rate = (previous.duration + rate) / 2;
                            }
                        } else {
                            rate = previous.duration;
                            if (rate <= 0) {
                                rate = -1;
                            }
                        }

                        for (int n = 1; n < gap; n++) {
                            interpolated.time = previous.time + n;
                            interpolated.type = 1004;
                            interpolated.duration = rate;
                            writer.add(store, 1, interpolated.time, (int) rate);
                            if (hrCount == 0) {
                                firstHrTime = interpolated.time;
                            }
                            hrCount++;
                        }
                    }

                    writer.add(store, 1, current.time, (int) current.duration);
                    if (hrCount == 0) {
                        firstHrTime = current.time;
                    }
                    hrCount++;
                    previous.time = current.time;
                    previous.type = current.type;
                    previous.duration = current.duration;
                    lastHrTime = hrTime;
                    lastHrSaved = current.time;
                } else if (hrTime > wakeTime) {
                    // move on to the next wake event and check this sample again
                    wakeTime = 0;
                    hrLimit = now_sec;
                    while (wakeIndex < wakeCount) {
                        DevEvent wake = wakeEvents.get(wakeIndex++);
                        long wakeType = wake.getEventType();
                        if (wakeType == 1) {
                            wakeTime = wake.getDateTime();
                            hrLimit = wakeTime - 240;
                            break;
                        }
                        if (wakeType == 1025) {
                            wakeTime = wake.getDateTime();
                            hrLimit = wakeTime - 180;
                            break;
                        }
                    }
                    j--;
                }
            }
        }

        // The block is flushed once, after the last sample, and then the heart-rate list is
        // released.
        writer.flush(store, 1);
        if (this.pulseRecords != null) {
            this.pulseRecords.clear();
        }
        reportProgress(2);

        int locRecords = this.locationRecords.size();
        if (locRecords > 0) {
            long firstLocTime = 0;
            for (int r = 0; r < locRecords; r++) {
                List<Location> locs = this.locationRecords.get(r).getLocations();
                if (locs.size() > 0) {
                    firstLocTime = locs.get(0).getTime() / 1000;
                }
                if (firstLocTime != 0) break;
            }
            long lastLocTime = 0;
            for (int r = locRecords - 1; r >= 0; r--) {
                List<Location> locs = this.locationRecords.get(r).getLocations();
                int locSize = locs.size();
                if (locSize > 0) {
                    lastLocTime = locs.get(locSize - 1).getTime() / 1000;
                }
                if (lastLocTime != 0) break;
            }
        }

        int locIndex = 0;
        long lastLocationTime = 0;
        // Locations in [sleepBegin, now] are kept in order, skipping any that is earlier than the
        // last kept one, so locationList is sorted by time; the range scans in the workout
        // matching depend on that.
        for (int r = 0; r < locRecords; r++) {
            List<Location> locs = this.locationRecords.get(r).getLocations();
            int locSize = locs.size();
            for (int j = 0; j < locSize; j++) {
                Location location = locs.get(j);
                long locTime = location.getTime() / 1000 + 0;
                throttle(locIndex++, 250, 10);
                if (locIndex % 500 == 0) {
                    reportProgress(2);
                }
                if (locTime >= sleepBegin && locTime <= now_sec && lastLocationTime <= locTime) {
                    locationList.add(location);
                    lastLocationTime = locTime;
                }
            }
        }

        int locCount = locationList.size();
        if (locCount != 0) {
            long firstTime = locationList.get(0).getTime() / 1000;
            long lastTimeLoc = locationList.get(locCount - 1).getTime() / 1000;
        }
        if (this.locationRecords != null) {
            this.locationRecords.clear();
        }
        reportProgress(3);

        ArrayList<SortableRecord> activeMarks = new ArrayList<SortableRecord>();
        ArrayList<SortableRecord> modeMarks = new ArrayList<SortableRecord>();

        // allEvents becomes alternating marks: code 1 opens a type 1 mark, the next event with any
        // other code closes it with type 2, and repeated 1s add nothing. Example: codes 1, 1, 5 at
        // times 10, 20 and 30 give type 1 at 10 and type 2 at 30.
        int allCount = allEvents.size();
        boolean active = false;
        for (int i = 0; i < allCount; i++) {
            DevEvent event = allEvents.get(i);
            int code = (int) event.getEventType();
            long time = event.getDateTime();
            throttle(i, 500, 10);
            if (active && code != 1) {
                SortableRecord item = new SortableRecord();
                item.time = time;
                item.distance = time;
                item.type = 2;
                item.duration = 0;
                item.valid = true;
                activeMarks.add(item);
                active = false;
            }
            if (!active && code == 1) {
                SortableRecord item = new SortableRecord();
                item.time = time;
                item.distance = time;
                item.type = 1;
                item.duration = 0;
                item.valid = true;
                activeMarks.add(item);
                active = true;
            }
        }
        reportProgress(4);

        // Same pairing and day splitting as the first pass, now over the whole rebuild window.
        // Unlike activeMarks, a 101..102 pair shorter than 300 s is removed.
        int modeCount = modeEvents.size();
        boolean sleeping = false;
        for (int i = 0; i < modeCount; i++) {
            DevEvent event = modeEvents.get(i);
            int code = (int) event.getEventType();
            long time = event.getDateTime();
            if (sleeping && code != 523) {
                SortableRecord last = sleepMarks.remove(sleepMarks.size() - 1);
                if (time - last.time >= 300) {
                    Date lastDate = new Date(last.time * 1000);
                    lastDate.getYear();
                    lastDate.getMonth();
                    lastDate.getDate();
                    sleepMarks.add(last);
                    long dayEnd = last.time - (lastDate.getHours() * 3600 + lastDate.getMinutes() * 60 + lastDate.getSeconds()) + 172800 - 1;
                    while (time > dayEnd) {
                        SortableRecord item = new SortableRecord();
                        item.time = dayEnd;
                        item.distance = dayEnd;
                        item.type = 102;
                        item.duration = 0;
                        item.valid = true;
                        sleepMarks.add(item);

                        SortableRecord next = new SortableRecord();
                        next.distance = next.time = dayEnd + 1;
                        next.type = 101;
                        next.duration = 0;
                        next.valid = true;
                        sleepMarks.add(next);

                        Date nextDate = new Date(next.time * 1000);
                        Logger.log(TAG, "    --> (" + sleepMarks.size() + ") >>> ENTER_USR_SLEEP event >>> ... "
                                + (nextDate.getYear() + 1900) + "/" + (nextDate.getMonth() + 1) + "/" + nextDate.getDate()
                                + " " + nextDate.getHours() + ":" + nextDate.getMinutes() + ":" + nextDate.getSeconds());
                        dayEnd = next.time - (nextDate.getHours() * 3600 + nextDate.getMinutes() * 60 + nextDate.getSeconds()) + 86400 - 1;
                    }

                    SortableRecord item = new SortableRecord();
                    item.time = time;
                    item.distance = time;
                    item.type = 102;
                    item.duration = 0;
                    item.valid = true;
                    sleepMarks.add(item);
                }
                sleeping = false;
            }
            if (!sleeping && code == 523) {
                SortableRecord item = new SortableRecord();
                item.time = time;
                item.distance = time;
                item.type = 101;
                item.duration = 0;
                item.valid = true;
                sleepMarks.add(item);
                sleeping = true;
            }
        }
        reportProgress(4);

        // Taken before the share info checks below, which compare addresses with equals, so
        // deviceAddress must already be set by onRecordsDownloaded.
        this.activeAddress = this.deviceAddress;
        GoogleFitManager fitManager = GoogleFitManager.getInstance();
        // shareState starts at 302 and takes the stored state only when the stored share info
        // carries this band's address. A stored 301 comes from a last saved mode event of 524 (see
        // the end of this method), so an opening 301 mark is placed one second after sleepBegin.
        this.shareState = 302;
        if (fitManager != null) {
            DataShareInfo info = fitManager.getShareInfo(appContext);
            String address = info.getAddress();
            if (this.activeAddress.equals(address)) {
                this.shareState = info.getState();
            }
        }

        boolean inMode;
        if (this.shareState == 301 && sleepBegin != 0) {
            SortableRecord item = new SortableRecord();
            item.distance = item.time = sleepBegin + 1;
            item.type = 301;
            item.duration = 0;
            item.valid = false;
            modeMarks.add(item);
            inMode = true;
        } else {
            inMode = false;
        }
        // Mode 524 ranges: a 524 opens a 301 mark one second after its event, and any other mode
        // code closes it with a 302 at the event time; these marks have valid false. Example: 524
        // at 1000 and 522 at 4000 give 301 at 1001 and 302 at 4000. The split step later copies a
        // calorie or step reading at the mark's second or the one before into the workout.
        for (int i = 0; i < modeCount; i++) {
            DevEvent event = modeEvents.get(i);
            int code = (int) event.getEventType();
            long time = event.getDateTime();
            if (inMode && code != 524) {
                SortableRecord item = new SortableRecord();
                item.time = time;
                item.distance = time;
                item.type = 302;
                item.duration = 0;
                item.valid = false;
                modeMarks.add(item);
                inMode = false;
            }
            if (!inMode && code == 524) {
                SortableRecord item = new SortableRecord();
                item.distance = item.time = time + 1;
                item.type = 301;
                item.duration = 0;
                item.valid = false;
                modeMarks.add(item);
                inMode = true;
            }
        }

        // Same for 526 ranges, with marks 351 and 352; the default 352 is used when the stored
        // share info belongs to another address.
        this.shareState = 352;
        if (fitManager != null) {
            DataShareInfo info = fitManager.getShareInfo(appContext);
            String address = info.getAddress();
            if (this.activeAddress.equals(address)) {
                this.shareState = info.getState();
            }
        }
        modeCount = modeEvents.size();
        if (this.shareState == 351 && sleepBegin != 0) {
            SortableRecord item = new SortableRecord();
            item.distance = item.time = sleepBegin + 1;
            item.type = 351;
            item.duration = 0;
            item.valid = false;
            modeMarks.add(item);
            inMode = true;
        } else {
            inMode = false;
        }
        for (int i = 0; i < modeCount; i++) {
            DevEvent event = modeEvents.get(i);
            int code = (int) event.getEventType();
            long time = event.getDateTime();
            if (inMode && code != 526) {
                SortableRecord item = new SortableRecord();
                item.time = time;
                item.distance = time;
                item.type = 352;
                item.duration = 0;
                item.valid = false;
                modeMarks.add(item);
                inMode = false;
            }
            if (!inMode && code == 526) {
                SortableRecord item = new SortableRecord();
                item.distance = item.time = time + 1;
                item.type = 351;
                item.duration = 0;
                item.valid = false;
                modeMarks.add(item);
                inMode = true;
            }
        }
        // Sorted because the two passes add 30x and 35x marks in separate runs.
        SortableRecord.sortByTime(modeMarks);
        reportProgress(5);

        // device actions, accepted per 60 second window by activity level
        ArrayList<SortableRecord> actionItems = new ArrayList<SortableRecord>();
        // Action types 2, 3 and 5 become records 2001, 2002 and 2003, logged as run, jump and
        // sleep motion; other action types are skipped.
        ArrayList<SortableRecord> pendingActions = new ArrayList<SortableRecord>();
        Logger.log(TAG, "SLEEP:  ");
        Logger.log(TAG, "SLEEP: >>> create record items >>>");
        Logger.log(TAG, "SLEEP: ---- action ----");
        Logger.log(TAG, "SLEEP: --> check interval: 60 (sec), min action time: 5 (sec), action level: 500(weight/min)");
        int actionRecords = this.activityRecords.size();
        long actionTime = 0;
        long resetCount = 0;
        long actionLevel = 0;
        int actionIndex = 0;
        long lastDuration = 0;
        long lastSampleTime = 0;
        long checkStart = 0;
        long lastStepTime = -1;
        long lastSpm = 0;
        long runCount = 0;
        int recIndex = 0;
        // A record's samples must lie between the last kept sample and the start of the next
        // record, or one day after its own start for the last record. Samples outside that are
        // logged and dropped, as are samples before sleepBegin.
        while (recIndex < actionRecords) {
            JPodActionRecord record = this.activityRecords.get(recIndex);
            int sampleCount = record.getActionCount();
            long recStart = record.getAdjustedClockUs() / 1000 + 0;
            Date recDate = new Date(recStart * 1000);
            Logger.log(TAG, "SLEEP: record[" + recIndex + "](id:" + record.getId() + ") ... sample count: " + sampleCount + " ... "
                    + (recDate.getYear() + 1900) + "/" + (recDate.getMonth() + 1) + "/" + recDate.getDate() + " "
                    + recDate.getHours() + ":" + recDate.getMinutes() + ":" + recDate.getSeconds());
            recIndex++;
            long recEnd;
            if (recIndex < actionRecords) {
                recEnd = this.activityRecords.get(recIndex).getAdjustedClockUs() / 1000 + 0;
            } else {
                recEnd = recStart + 86400;
            }

            for (int s = 0; s < sampleCount; s++) {
                JPodActionRecord.Action item = record.getAction(s);
                throttle(actionIndex++, 500, 10);
                int itemType = item.type;
                if (itemType != 2 && itemType != 3 && itemType != 5) continue;

                long sampleMs = record.getActionAdjustedClockUs(item);
                long sampleSec = sampleMs / 1000 + 0;
                if (sampleSec < sleepBegin) continue;

                // lastSampleTime only moves forward, so a sample older than the previous kept one
                // is dropped even within one record.
                if (!(lastSampleTime <= sampleSec && sampleSec <= recEnd)) {
                    Date dropDate = new Date(sampleSec * 1000);
                    Logger.log(TAG, "SLEEP: ==> drop sample(" + s + ") ... " + (dropDate.getYear() + 1900) + "/"
                            + (dropDate.getMonth() + 1) + "/" + dropDate.getDate() + " " + dropDate.getHours() + ":"
                            + dropDate.getMinutes() + ":" + dropDate.getSeconds() + " ... invalid time !!!");
                    continue;
                }

                // checkStart opens a window at the first kept sample. When a sample comes 60 s or
                // more after it, the window closes: duration is the last sample minus the window
                // start plus the last sample's own duration, and evaluate is actionLevel / 500 per
                // minute of that duration.
                if (checkStart == 0) {
                    checkStart = sampleSec;
                }
                long elapsed = sampleSec - checkStart;
                long baseActionTime = actionTime;
                if (elapsed >= 60) {
                    Date fromDate = new Date(checkStart * 1000);
                    Date toDate = new Date(sampleSec * 1000);
                    Logger.log(TAG, "SLEEP:  ");
                    Logger.log(TAG, "SLEEP: --> check time > 60sec (" + elapsed + " sec.): "
                            + (fromDate.getMonth() + 1) + "/" + fromDate.getDate() + " "
                            + fromDate.getHours() + ":" + fromDate.getMinutes() + ":" + fromDate.getSeconds()
                            + " ~ " + (toDate.getMonth() + 1) + "/" + toDate.getDate() + " "
                            + toDate.getHours() + ":" + toDate.getMinutes() + ":" + toDate.getSeconds());
                    long duration = lastSampleTime - checkStart + lastDuration;
                    double evaluate = actionLevel / 500.0 / (duration / 60.0);
                    double rounded = (long) (evaluate * 10.0) / 10.0;
                    // A window with at least 5 action seconds and evaluate of 1 or more is
                    // accepted by clearing valid on its records. Both kinds go on to actionItems
                    // and differ only in that flag. Example: 30 run samples 2 s apart give level
                    // 6000 over 59 s, so evaluate is about 12 and the window is accepted. A lone
                    // jump gives evaluate 60 but only 1 action second, so it is dropped.
                    if (actionTime >= 5 && evaluate >= 1.0) {
                        for (int n = 0; n < pendingActions.size(); n++) {
                            pendingActions.get(n).valid = false;
                        }
                        Logger.log(TAG, "SLEEP:     ACCEPT ITEM (count: " + pendingActions.size() + ") ... action_time: "
                                + actionTime + ", duration: " + duration + ", action_level: " + actionLevel
                                + ", evaluate: " + rounded);
                    } else if (rounded >= 1.0) {
                        Logger.log(TAG, "SLEEP:     * DROP ITEM >= 1 (count: " + pendingActions.size() + ") ... [x action_time]: "
                                + actionTime + ", duration: " + duration + ", action_level: " + actionLevel
                                + ", evaluate: " + rounded);
                    } else {
                        Logger.log(TAG, "SLEEP:     * DROP ITEM < 1 (count: " + pendingActions.size() + ") ... action_time: "
                                + actionTime + ", duration: " + duration + ", action_level: " + actionLevel
                                + ", [x evaluate]: " + rounded);
                    }

                    for (int n = 0; n < pendingActions.size(); n++) {
                        SortableRecord pending = pendingActions.get(n);
                        Date pendingDate = new Date(pending.time * 1000);
                        String when = (pendingDate.getYear() + 1900) + "/" + (pendingDate.getMonth() + 1) + "/" + pendingDate.getDate()
                                + " " + pendingDate.getHours() + ":" + pendingDate.getMinutes() + ":" + pendingDate.getSeconds();
                        switch (pending.type) {
                            case 2001:
                                Logger.log(TAG, "SLEEP:     (" + n + ") - " + when + " ... QDEV_ACTION_RUN");
                                break;
                            case 2002:
                                Logger.log(TAG, "SLEEP:     (" + n + ") - " + when + " ... QDEV_ACTION_JUMP");
                                break;
                            case 2003:
                                Logger.log(TAG, "SLEEP:     (" + n + ") - " + when + " ... QDEV_ACTION_SLEEPMOTION (" + pending.duration + ")");
                                break;
                            default:
                                break;
                        }
                    }

                    // The window's records move to actionItems. The sample that closed it starts
                    // the next window with level 0, and baseActionTime 0 makes that window's
                    // action time start from this sample's own duration.
                    actionItems.addAll(pendingActions);
                    pendingActions.clear();
                    checkStart = sampleSec;
                    actionLevel = 0;
                    baseActionTime = 0;
                }

                // A motion sample counts its target value as action seconds and adds target * 100
                // to the level; a jump counts 1 second and adds 500; a run counts 1 second and
                // adds 200.
                long dur;
                if (item.type == 5) {
                    dur = item.getGotoTarget();
                } else {
                    dur = 1;
                }
                long newActionTime = baseActionTime + dur;
                SortableRecord action = new SortableRecord();
                action.time = sampleSec;
                lastDuration = dur;
                action.distance = sampleMs / 1000.0;
                action.valid = true;
                int actionType = item.type;
                if (actionType != 2) {
                    if (actionType == 3) {
                        action.type = 2002;
                        action.duration = item.getJumpSteps();
                        actionLevel += 500;
                    } else if (actionType == 5) {
                        action.type = 2003;
                        action.duration = item.getGotoTarget();
                        actionLevel += action.duration * 100;
                    }
                } else {
                    // Run cadence uses the step time from the action clock in milliseconds. A
                    // first step, or a gap of 2350 ms or more, starts a new run: resetCount goes
                    // up, and lastSpm and runCount go back to 0.
                    long stepMs = record.getActionClockUs(item) / 1000;
                    double interval = stepMs - lastStepTime;
                    if (lastStepTime == -1 || interval >= 2350.0) {
                        resetCount++;
                        lastSpm = 0;
                        runCount = 0;
                    }
                    long newSpm;
                    long spm;
                    if (interval != 0.0) {
                        // Raw cadence is 60000 / interval, doubled; an interval of 1000 ms gives
                        // 120. It is held within 15% of the last cadence, with the upper bound
                        // kept in 32..255. Example: last 100 gives bounds 85..115, so 130 becomes
                        // 115, 90 stays 90 and 70 becomes 85. After a reset the last value is 0,
                        // so the result is capped at 32 and climbs about 15% per step.
                        long rawSpm = (long) (1.0 / interval * 1000.0 * 60.0) * 2;
                        Logger.logf(TAG, "SLEEP:     org. rpm:%d", rawSpm);
                        // limit the change against the previous cadence
                        long delta = 3 * lastSpm / 20;
                        long upper = lastSpm + delta;
                        long lower = lastSpm - delta;
                        if (upper < 32) {
                            upper = 32;
                        } else if (upper > 255) {
                            upper = 255;
                        }
                        if (rawSpm > upper) {
                            lower = upper;
                        } else if (rawSpm >= lower) {
                            lower = rawSpm;
                        }
                        Logger.logf(TAG, "SLEEP:     --> new. rpm:%d", lower);
                        newSpm = lower;
                        spm = newSpm;
                    } else {
                        spm = lastSpm;
                        newSpm = 0;
                    }
                    action.type = 2001;
                    // The first four steps of a run get cadence 0; from the fifth step on the
                    // record carries the cadence.
                    if (runCount >= 4) {
                        action.duration = spm;
                    } else {
                        action.duration = 0;
                    }
                    lastSpm = spm;
                    long newLevel = actionLevel + 200;
                    Date sampleDate = new Date(sampleSec * 1000);
                    String when = (sampleDate.getYear() + 1900) + "/" + (sampleDate.getMonth() + 1) + "/" + sampleDate.getDate()
                            + " " + sampleDate.getHours() + ":" + sampleDate.getMinutes() + ":" + sampleDate.getSeconds();
                    String span = (lastStepTime / 1000) % 1000 + "'" + lastStepTime % 1000 + "\"~"
                            + (stepMs / 1000) % 1000 + "'" + stepMs % 1000 + "\"";
                    if (runCount >= 4) {
                        Logger.log(TAG, "SLEEP:     --> sampleItem[" + s + "] - " + when + " - " + span + " ... (org.val:"
                                + item.value + ")(spm:" + newSpm + "--> " + action.duration + ") ... " + interval + "(ms)");
                    } else {
                        Logger.log(TAG, "SLEEP:     --> sampleItem[" + s + "] - " + when + " - " + span + " ... (org.val:"
                                + item.value + ")(spm:" + newSpm + "--> 0) ... " + interval + "(ms) ... 60cm");
                    }
                    runCount++;
                    lastStepTime = stepMs;
                    actionLevel = newLevel;
                }

                Date actionDate = new Date(action.time * 1000);
                String when = (actionDate.getYear() + 1900) + "/" + (actionDate.getMonth() + 1) + "/" + actionDate.getDate()
                        + " " + actionDate.getHours() + ":" + actionDate.getMinutes() + ":" + actionDate.getSeconds();
                switch (action.type) {
                    case 2001:
                        Logger.log(TAG, "SLEEP:     --> (" + s + ") - " + when + " ... QDEV_ACTION_RUN (spm:" + action.duration
                                + "), act_level: " + actionLevel);
                        break;
                    case 2002:
                        Logger.log(TAG, "SLEEP:     --> (" + s + ") - " + when + " ... QDEV_ACTION_JUMP, act_level: " + actionLevel);
                        break;
                    case 2003:
                        Logger.log(TAG, "SLEEP:     --> (" + s + ") - " + when + " ... QDEV_ACTION_SLEEPMOTION (" + action.duration
                                + "), act_level: " + actionLevel);
                        break;
                    default:
                        break;
                }
                pendingActions.add(action);
                actionTime = newActionTime;
                lastSampleTime = sampleSec;
            }
        }

        if (this.activityRecords != null) {
            this.activityRecords.clear();
        }
        Logger.log(TAG, "SLEEP:     step reset count: " + resetCount);
        // The last, still open window is rated the same way if it has any duration. With no kept
        // sample the duration is 0 - 0 + 0, and nothing is added.
        long finalDuration = lastSampleTime - checkStart + lastDuration;
        if (finalDuration > 0) {
            double evaluate = actionLevel / 500.0 / (finalDuration / 60.0);
            double rounded = (long) (evaluate * 10.0) / 10.0;
            if (actionTime >= 5 && evaluate >= 1.0) {
                for (int n = 0; n < pendingActions.size(); n++) {
                    pendingActions.get(n).valid = false;
                }
                Logger.log(TAG, "SLEEP:     ACCEPT ITEM (count: " + pendingActions.size() + ") ... action_time: "
                        + actionTime + ", duration: " + finalDuration + ", action_level: " + actionLevel
                        + ", evaluate: " + rounded);
            } else if (rounded >= 1.0) {
                Logger.log(TAG, "SLEEP:     * DROP ITEM >= 1 (count: " + pendingActions.size() + ") ... [x action_time]: "
                        + actionTime + ", duration: " + finalDuration + ", action_level: " + actionLevel
                        + ", evaluate: " + rounded);
            } else {
                Logger.log(TAG, "SLEEP:     * DROP ITEM < 1 (count: " + pendingActions.size() + ") ... action_time: "
                        + actionTime + ", duration: " + finalDuration + ", action_level: " + actionLevel
                        + ", [x evaluate]: " + rounded);
            }

            for (int n = 0; n < pendingActions.size(); n++) {
                SortableRecord pending = pendingActions.get(n);
                Date pendingDate = new Date(pending.time * 1000);
                String when = (pendingDate.getYear() + 1900) + "/" + (pendingDate.getMonth() + 1) + "/" + pendingDate.getDate()
                        + " " + pendingDate.getHours() + ":" + pendingDate.getMinutes() + ":" + pendingDate.getSeconds();
                switch (pending.type) {
                    case 2001:
                        Logger.log(TAG, "SLEEP:     (" + n + ") - " + when + " ... QDEV_ACTION_RUN");
                        break;
                    case 2002:
                        Logger.log(TAG, "SLEEP:     (" + n + ") - " + when + " ... QDEV_ACTION_JUMP");
                        break;
                    case 2003:
                        Logger.log(TAG, "SLEEP:     (" + n + ") - " + when + " ... QDEV_ACTION_SLEEPMOTION (" + pending.duration + ")");
                        break;
                    default:
                        break;
                }
            }
            actionItems.addAll(pendingActions);
            pendingActions.clear();
        }
        Logger.log(TAG, "SLEEP: ---- action ----");
        Logger.log(TAG, "SLEEP:     (record items count:" + actionItems.size() + ")");
        Logger.log(TAG, "SLEEP: <<< create record items <<<");
        Logger.log(TAG, "SLEEP:  ");

        // Trailing action records later than cutoffTime are removed from the end, so actions do
        // not reach past the last device item used.
        if (this.cutoffTime != 0 && !actionItems.isEmpty()) {
            while (actionItems.size() != 0) {
                int lastIndex = actionItems.size() - 1;
                if (this.cutoffTime >= actionItems.get(lastIndex).time) break;
                actionItems.remove(lastIndex);
            }
        }
        reportProgress(5);
        allEvents.size();

        // calories, filled per minute between device readings
        ArrayList<SortableRecord> calorieItems = new ArrayList<SortableRecord>();
        // The factor is 1.2 or 1.5, depending on what WorkoutTracker.useLowCalorieFactor says for
        // the profile. For devices that WorkoutTracker.isSpecialDevice picks, readings are used as
        // they are. Otherwise maxRate from ActivityTracker.calorieRate is the highest per-second
        // rise accepted between two readings.
        double factor = WorkoutTracker.useLowCalorieFactor(userProfile) ? 1.2 : 1.5;
        if (WorkoutTracker.isSpecialDevice(appContext)) {
            calorieItems.addAll(calorieEvents);
            calorieEvents.clear();
        } else {
            double maxRate = ActivityTracker.calorieRate(factor * energy, weight, 18000L);
            long prevTime;
            // With no stored record at all, the first reading is filled from its own midnight
            // starting at 0. Otherwise the total before it comes from stored type 105 sums: at the
            // previous time if that is on another day, else at the reading.
            if (store.getLatestRecord() == null) {
                prevTime = 0;
            } else {
                prevTime = sleepBegin;
            }
            int calCount = calorieEvents.size();
            if (calCount > 0) {
                long firstCalTime = calorieEvents.get(0).time;
                Date firstDate = new Date(firstCalTime * 1000);
                firstDate.getYear();
                firstDate.getMonth();
                firstDate.getDate();
                long firstDayStart = firstCalTime - (firstDate.getHours() * 3600 + firstDate.getMinutes() * 60 + firstDate.getSeconds());
                long prevValue;
                if (prevTime == 0) {
                    prevTime = firstDayStart - 1;
                    prevValue = 0;
                } else if (NetworkUtils.isDifferentDay(prevTime, firstCalTime)) {
                    prevValue = ActivityTracker.sumDayRecordsAt(store, prevTime, 105);
                } else {
                    prevValue = ActivityTracker.sumDayRecordsAt(store, firstCalTime, 105);
                }

                // Readings are running day totals, and each one is spread over the time since the
                // previous one. Example: 100 at 10:00:00 then 130 at 10:05:00 is 0.1 per second,
                // so points 106, 112, 118 and 124 are added at each minute, then the 130 reading;
                // filling stops once 90 s or less remain.
                for (int i = 0; i < calCount; i++) {
                    SortableRecord calRec = calorieEvents.get(i);
                    long base = prevValue;
                    long calTime = calRec.time;
                    long value = calRec.duration;
                    long segStart;
                    // When a reading falls on a new day, the old day is finished at the resting
                    // rate from the previous time to 23:59:59, and the new day's fill starts at
                    // its midnight from 0. Example: 1000 at 23:57:00 with 0.02 per second gives
                    // 1001 at 23:58, 1002 at 23:59 and 1003 at 23:59:59, since each minute adds
                    // (long) 1.2 = 1.
                    if (NetworkUtils.isDifferentDay(calTime, prevTime)) {
                        // finish the previous day with the resting rate
                        Date prevDate = new Date(prevTime * 1000);
                        long dayEnd = prevTime - (prevDate.getHours() * 3600 + prevDate.getMinutes() * 60 + prevDate.getSeconds()) + 86399;
                        long cursor = prevTime;
                        double perMinute = energy * 60.0;
                        int fillIndex = 0;
                        long remain;
                        while (true) {
                            remain = dayEnd - cursor;
                            if (remain <= 60) break;
                            cursor += 60;
                            base += (long) perMinute;
                            throttle(fillIndex++, 500, 10);
                            if (fillIndex % 500 == 0) {
                                reportProgress(6);
                            }
                            SortableRecord fill = new SortableRecord();
                            fill.time = cursor;
                            fill.distance = cursor;
                            fill.type = 1002;
                            fill.duration = base;
                            calorieItems.add(fill);
                        }
                        if (dayEnd > cursor) {
                            SortableRecord fill = new SortableRecord();
                            fill.time = dayEnd;
                            fill.distance = dayEnd;
                            fill.type = 1002;
                            fill.duration = base + (long) (remain * energy);
                            calorieItems.add(fill);
                        }
                        Date calDate = new Date(calRec.time * 1000);
                        segStart = calRec.time - (calDate.getHours() * 3600 + calDate.getMinutes() * 60 + calDate.getSeconds());
                        base = 0;
                        prevTime = calRec.time;
                    } else {
                        segStart = prevTime;
                        prevTime = calTime;
                    }

                    long span = prevTime - segStart;
                    if (span > 0) {
                        double rate = (double) (value - base) / span;
                        // A negative rate or one above maxRate gets no fill points; the reading
                        // itself is still added, and it becomes the base for the next one.
                        if (!(rate < 0.0) && !(rate > maxRate)) {
                            double perMinute = rate * 60.0;
                            int fillIndex = 0;
                            int step = 1;
                            while (prevTime - segStart > 90) {
                                long next = segStart + 60;
                                long fillValue = base + (long) (step * perMinute);
                                throttle(fillIndex++, 500, 10);
                                // Fill points are added only while they stay below the reading, so
                                // a fill never passes the reading's value.
                                if (fillValue < value) {
                                    SortableRecord fill = new SortableRecord();
                                    fill.time = next;
                                    fill.distance = next;
                                    fill.type = 1002;
                                    fill.duration = fillValue;
                                    calorieItems.add(fill);
                                }
                                step++;
                                segStart = next;
                            }
                        }
                    }
                    calorieItems.add(calRec);
                    prevValue = value;
                }
                calorieEvents.clear();
            }
        }
        reportProgress(7);

        // merged collects all timed records. sleepMarks and modeMarks are added but kept, because
        // later steps read them again. The records are shared, so mark times changed through
        // merged also show in sleepMarks.
        ArrayList<SortableRecord> merged = new ArrayList<SortableRecord>();
        if (!activeMarks.isEmpty()) {
            merged.addAll(activeMarks);
            activeMarks.clear();
        }
        if (!sleepMarks.isEmpty()) {
            merged.addAll(sleepMarks);
        }
        if (!calorieItems.isEmpty()) {
            merged.addAll(calorieItems);
            calorieItems.clear();
        }
        if (!stepEvents.isEmpty()) {
            merged.addAll(stepEvents);
            stepEvents.clear();
        }
        if (!modeMarks.isEmpty()) {
            merged.addAll(modeMarks);
        }
        if (!buttonEvents.isEmpty()) {
            merged.addAll(buttonEvents);
            buttonEvents.clear();
        }
        if (!actionItems.isEmpty()) {
            merged.addAll(actionItems);
            actionItems.clear();
        }
        if (!merged.isEmpty()) {
            SortableRecord.sortByTime(merged);
            // Type 9001 records are added at the first and last device event when those lie
            // outside merged, so day processing covers the full event span; nothing is added when
            // merged is empty.
            if (!allEvents.isEmpty()) {
                long firstEvent = allEvents.get(0).getDateTime();
                if (firstEvent < merged.get(0).time) {
                    SortableRecord item = new SortableRecord();
                    item.time = firstEvent;
                    item.distance = firstEvent;
                    item.type = 9001;
                    item.duration = 0;
                    item.valid = true;
                    merged.add(0, item);
                }
                long lastEvent = allEvents.get(allEvents.size() - 1).getDateTime();
                if (lastEvent > merged.get(merged.size() - 1).time) {
                    SortableRecord item = new SortableRecord();
                    item.time = lastEvent;
                    item.distance = lastEvent;
                    item.type = 9001;
                    item.duration = 0;
                    item.valid = true;
                    merged.add(item);
                }
            }
        }
        reportProgress(8);

        // sleepStart and sleepEnd widen to cover the written heart rates and the merged records.
        if (hrCount != 0) {
            if (this.sleepStart > firstHrTime) {
                this.sleepStart = firstHrTime;
            }
            if (this.sleepEnd < lastHrSaved) {
                this.sleepEnd = lastHrSaved;
            }
        }
        if (!merged.isEmpty()) {
            long firstMerged = merged.get(0).time;
            if (this.sleepStart > firstMerged) {
                this.sleepStart = firstMerged;
            }
            long lastMerged = merged.get(merged.size() - 1).time;
            if (this.sleepEnd < lastMerged) {
                this.sleepEnd = lastMerged;
            }
        }

        // Then sleepStart moves past the end of any status 1 record of its own day, so the replay
        // starts after what that record already covers.
        Date dayDate = new Date(this.sleepStart * 1000);
        long dayStart = this.sleepStart - (dayDate.getHours() * 3600 + dayDate.getMinutes() * 60 + dayDate.getSeconds());
        ArrayList<DayRecord> dayRecords = store.queryLogs(dayStart, dayStart + 86399, 1L);
        if (!dayRecords.isEmpty()) {
            for (int i = 0; i < dayRecords.size(); i++) {
                DayRecord dayRecord = dayRecords.get(i);
                long end = dayRecord.getStartTime() + dayRecord.getDuration();
                if (end > this.sleepStart) {
                    this.sleepStart = end;
                }
            }
        }

        // Taken here and used for the workout search below, even though sleepStart can still move
        // before then.
        Date analysisDate = new Date(this.sleepStart * 1000);
        new Date(this.sleepEnd * 1000);
        Logger.log(TAG, "SLP_ANALYSIS: >>> (PRE.) SLEEP ANALYSIS >>> ###########################################");
        int mergedCount = merged.size();
        ArrayList<SleepAnalyzer.SleepSample> sleepPoints = new ArrayList<SleepAnalyzer.SleepSample>();
        ArrayList<SleepAnalyzer.SleepSample> actionPoints = new ArrayList<SleepAnalyzer.SleepSample>();
        new SleepAnalyzer();
        SortableRecord sleepBeginMark = null;
        boolean inSleep = false;
        // Sleep analysis per marked range. From a 101 to the next 102, button, run, jump and
        // motion records add samples. Weights on the sleep list: long press 3, short press 2, run
        // 20, jump 30, motion its own value; the action list gets 1 per press, run or jump.
        // Records before sleepStart are skipped.
        for (int i = 0; i < mergedCount; i++) {
            SortableRecord rec = merged.get(i);
            long recTime = rec.time;
            if (recTime < this.sleepStart) continue;

            Date recDate = new Date(rec.time * 1000);
            String when = (recDate.getYear() + 1900) + "/" + (recDate.getMonth() + 1) + "/" + recDate.getDate() + " "
                    + recDate.getHours() + ":" + recDate.getMinutes() + ":" + recDate.getSeconds();
            short recType = rec.type;
            if (recType == 101) {
                Logger.log(TAG, "SLP_ANALYSIS:     (" + i + ") - " + when + " ... ENTER_USR_SLEEP_EVENT ... zZ.z.Z");
                if (!inSleep) {
                    sleepPoints = new ArrayList<SleepAnalyzer.SleepSample>();
                    actionPoints = new ArrayList<SleepAnalyzer.SleepSample>();
                    SleepAnalyzer.SleepSample point = new SleepAnalyzer.SleepSample();
                    point.timestamp = recTime;
                    point.duration = 1;
                    point.ignored = false;
                    sleepPoints.add(point);
                    sleepBeginMark = rec;
                    inSleep = true;
                }
            } else if (recType == 102) {
                Logger.log(TAG, "SLP_ANALYSIS:     (" + i + ") - " + when + " ... LEAVE_USR_SLEEP_EVENT ... zZ.z.Z");
                if (inSleep) {
                    SleepAnalyzer.SleepSample point = new SleepAnalyzer.SleepSample();
                    point.timestamp = recTime;
                    point.duration = 1;
                    point.ignored = false;
                    sleepPoints.add(point);

                    SleepAnalyzer.SleepResult result;
                    if (sleepPoints.isEmpty() && actionPoints.isEmpty()) {
                        result = null;
                    } else {
                        // The range's stored heart rates, type 1 as written above, go to
                        // SleepAnalyzer.analyzeSleep with both sample lists, and the lists are
                        // cleared for the next range.
                        ArrayList<SortableRecord> hrmList = RecordSyncer.readSampleList(store, 1, sleepBeginMark.time, rec.time);
                        result = SleepAnalyzer.analyzeSleep(sleepPoints, actionPoints, hrmList);
                        Logger.logf(TAG, "SLP_ANALYSIS:      <== sleep pattern analysis (HrmList count:%d)", hrmList.size());
                        Logger.log(TAG, "SLP_ANALYSIS:  ");
                        sleepPoints.clear();
                        actionPoints.clear();
                    }

                    if (result != null) {
                        if (sleepBeginMark != null) {
                            int segCount = result.segments.size();
                            if (segCount != 0) {
                                Logger.log(TAG, "SLP_ANALYSIS: ### CHANGE USR's SLEEP RANGE ###");
                                Date orgBegin = new Date(sleepBeginMark.time * 1000);
                                Logger.log(TAG, "SLP_ANALYSIS: ORG-BGN: " + (orgBegin.getYear() + 1900) + "/" + (orgBegin.getMonth() + 1) + "/"
                                        + orgBegin.getDate() + " " + orgBegin.getHours() + ":" + orgBegin.getMinutes() + ":" + orgBegin.getSeconds());
                                Date orgEnd = new Date(rec.time * 1000);
                                Logger.log(TAG, "SLP_ANALYSIS: ORG-END: " + (orgEnd.getYear() + 1900) + "/" + (orgEnd.getMonth() + 1) + "/"
                                        + orgEnd.getDate() + " " + orgEnd.getHours() + ":" + orgEnd.getMinutes() + ":" + orgEnd.getSeconds());
                                // With a single stage-4 segment (logged as no wear), the segment
                                // is stretched to the marked range. Otherwise the marks move to
                                // the first segment's start and the last segment's end. The
                                // segments are attached to the opening mark, and saveDayRecords
                                // applies them to the day record.
                                SleepAnalyzer.SleepSegment segment = result.segments.get(0);
                                if (segCount == 1 && segment.stage == 4) {
                                    segment.start = sleepBeginMark.time;
                                    sleepBeginMark.segments = result.segments;
                                    segment.end = rec.time;
                                } else {
                                    sleepBeginMark.time = segment.start;
                                    sleepBeginMark.segments = result.segments;
                                    segment = result.segments.get(segCount - 1);
                                    rec.time = segment.end;
                                }
                                int state = segment.stage;
                                if (state == 4) {
                                    Logger.log(TAG, "SLP_ANALYSIS: ==> NO_WEAR ... change region");
                                } else if (state != 0) {
                                    Logger.logf(TAG, "SLP_ANALYSIS: ==> %d ... keep region", state);
                                } else {
                                    Logger.log(TAG, "SLP_ANALYSIS: ==> AWAKEN ... keep region");
                                }
                                Date newBegin = new Date(sleepBeginMark.time * 1000);
                                Logger.log(TAG, "SLP_ANALYSIS: --> BGN: " + (newBegin.getYear() + 1900) + "/" + (newBegin.getMonth() + 1) + "/"
                                        + newBegin.getDate() + " " + newBegin.getHours() + ":" + newBegin.getMinutes() + ":" + newBegin.getSeconds());
                                Date newEnd = new Date(rec.time * 1000);
                                Logger.log(TAG, "SLP_ANALYSIS: --> END: " + (newEnd.getYear() + 1900) + "/" + (newEnd.getMonth() + 1) + "/"
                                        + newEnd.getDate() + " " + newEnd.getHours() + ":" + newEnd.getMinutes() + ":" + newEnd.getSeconds());
                            }
                        } else {
                            result.segments = null;
                        }
                    }
                }
                inSleep = false;
            } else if (recType == 3001) {
                if (inSleep) {
                    Logger.log(TAG, "SLP_ANALYSIS:     (" + i + ") - " + when + " ... USER_BUTTONPRESS (" + rec.duration + ")");
                    if (rec.duration != 0) {
                        // Each sample carries rec.valid, so windows accepted in the action step
                        // reach the analyzer with valid false.
                        actionPoints.add(new SleepAnalyzer.SleepSample(recTime, 1L, SleepAnalyzer.SleepSample.TYPE_LONG_PRESS, rec.valid));
                        sleepPoints.add(new SleepAnalyzer.SleepSample(recTime, 3L, SleepAnalyzer.SleepSample.TYPE_LONG_PRESS, rec.valid));
                    } else {
                        actionPoints.add(new SleepAnalyzer.SleepSample(recTime, 1L, SleepAnalyzer.SleepSample.TYPE_SHORT_PRESS, rec.valid));
                        sleepPoints.add(new SleepAnalyzer.SleepSample(recTime, 2L, SleepAnalyzer.SleepSample.TYPE_SHORT_PRESS, rec.valid));
                    }
                }
            } else if (recType == 2001) {
                if (inSleep) {
                    Logger.log(TAG, "SLP_ANALYSIS:     (" + i + ") - " + when + " ... QDEV_ACTION_RUN (spm:"
                            + rec.duration + "), drop:" + rec.valid + ", ignore_dis:" + rec.moving);
                    actionPoints.add(new SleepAnalyzer.SleepSample(recTime, 1L, SleepAnalyzer.SleepSample.TYPE_STEP, rec.valid));
                    sleepPoints.add(new SleepAnalyzer.SleepSample(recTime, 20L, SleepAnalyzer.SleepSample.TYPE_STEP, rec.valid));
                }
            } else if (recType == 2002) {
                if (inSleep) {
                    Logger.log(TAG, "SLP_ANALYSIS:     (" + i + ") - " + when + " ... QDEV_ACTION_JUMP --> drop:" + rec.valid);
                    actionPoints.add(new SleepAnalyzer.SleepSample(recTime, 1L, SleepAnalyzer.SleepSample.TYPE_STEP, rec.valid));
                    sleepPoints.add(new SleepAnalyzer.SleepSample(recTime, 30L, SleepAnalyzer.SleepSample.TYPE_STEP, rec.valid));
                }
            } else if (recType == 2003) {
                if (inSleep) {
                    Logger.log(TAG, "SLP_ANALYSIS:     (" + i + ") - " + when + " ... QDEV_ACTION_SLEEPMOTION ("
                            + rec.duration + ") --> drop:" + rec.valid);
                    sleepPoints.add(new SleepAnalyzer.SleepSample(recTime, rec.duration, SleepAnalyzer.SleepSample.TYPE_MOVEMENT, rec.valid));
                }
            }

            throttle(i, 1000, 10);
            if (i % 1000 == 0) {
                reportProgress(8);
            }
        }

        // Samples left here come from a 101 without a closing 102; they are discarded without
        // analysis.
        if (!sleepPoints.isEmpty() || !actionPoints.isEmpty()) {
            Logger.log(TAG, "SLP_ANALYSIS: @@@ something wrong (loss LEAVE_USR_SLEEP_EVENT) @@@");
            sleepPoints.clear();
            actionPoints.clear();
        }
        Logger.log(TAG, "SLP_ANALYSIS: <<< (PRE.) SLEEP ANALYSIS <<< ###########################################");
        reportProgress(9);

        ArrayList<SortableRecord> ranges = new ArrayList<SortableRecord>();
        int sleepMarkCount = sleepMarks.size();
        long rangeBeginTime = 0;
        // Marks at or after sleepStart add a type 1001 record whenever NetworkUtils.isDifferentDay
        // reports the last opening time and the mark apart; its time is the opening and its
        // duration the mark time. saveDayRecords treats 1001 as a split that closes the open day
        // record. The shared records make these use the analyzed times.
        for (int i = 0; i < sleepMarkCount; i++) {
            SortableRecord mark = sleepMarks.get(i);
            long markTime = mark.time;
            if (markTime >= this.sleepStart) {
                if (mark.type == 101) {
                    rangeBeginTime = markTime;
                }
                if (NetworkUtils.isDifferentDay(rangeBeginTime, markTime)) {
                    SortableRecord range = new SortableRecord();
                    range.time = rangeBeginTime;
                    range.type = 1001;
                    range.duration = markTime;
                    range.valid = true;
                    ranges.add(range);
                }
            }
        }
        sleepMarks.clear();
        if (!ranges.isEmpty()) {
            merged.addAll(0, ranges);
        }
        SortableRecord.sortByTime(merged);
        ranges.clear();
        reportProgress(10);

        // match workout mode marks with existing workouts
        this.workoutCount = 0;
        // Stored workouts are searched from midnight of the day before sleepStart's day to the end
        // of today.
        long searchFrom = this.sleepStart - (analysisDate.getHours() * 3600 + analysisDate.getMinutes() * 60 + analysisDate.getSeconds()) - 86400;
        long searchTo = now_sec - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds()) + 86400 - 1;
        ArrayList<SortableRecord> gpsItems = new ArrayList<SortableRecord>();
        ArrayList<Location> usedLocations = new ArrayList<Location>();
        ArrayList<SortableRecord> workoutHrm = new ArrayList<SortableRecord>();
        ArrayList<WorkoutSummary2> workouts = store.getSummaries(searchFrom, searchTo, 1L);
        long workoutTotal = workouts.size();
        int modeMarkCount = modeMarks.size();
        SortableRecord lastMark = null;
        SortableRecord modeStart = null;
        boolean inWorkout = false;
        boolean overlaps = false;
        // Each opening mark (301 or 351) is checked against stored mode 1 workouts. If one
        // contains it, an earlier opening still pending has its device workout deleted, and
        // modeStart is cleared; otherwise the mark becomes modeStart. overlaps carries the result
        // to the closing mark.
        for (int i = 0; i < modeMarkCount; i++) {
            SortableRecord mark = modeMarks.get(i);
            long markTime = mark.time;
            if (markTime >= this.sleepStart) {
                Date markDate = new Date(mark.time * 1000);
                markDate.getYear();
                markDate.getMonth();
                markDate.getDate();
                short markType = mark.type;
                if (markType == 301 || markType == 351) {
                    boolean hit = false;
                    for (int w = 0; w < workoutTotal; w++) {
                        WorkoutSummary2 workout = workouts.get(w);
                        if (workout.getMode() == 1L) {
                            long start = workout.getTime();
                            long end = workout.getDuration() + start;
                            if (start <= mark.time && mark.time <= end) {
                                hit = true;
                                break;
                            }
                        }
                    }
                    if (hit) {
                        if (modeStart != null) {
                            WorkoutSummary2 found = findRecentWorkout(store, modeStart.time, this.activeAddress);
                            if (found != null) {
                                store.deleteWorkout(found.getWorkoutId());
                            }
                        }
                        modeStart = null;
                    } else {
                        modeStart = mark;
                    }
                    overlaps = hit;
                    inWorkout = true;
                } else if (markType == 302 || markType == 352) {
                    // A closing mark ends the range. If a type 1 workout contains the close, or
                    // starts or ends inside the range, the range is dropped along with the device
                    // workout near its start. Otherwise modeStart.duration gets the range length in
                    // seconds, and the range's heart rates and fixes are collected.
                    if (inWorkout && !overlaps) {
                        for (int w = 0; w < workoutTotal; w++) {
                            WorkoutSummary2 workout = workouts.get(w);
                            if (workout.getMode() == 1L) {
                                long start = workout.getTime();
                                long end = start + workout.getDuration();
                                long markAt = mark.time;
                                if (start <= markAt && markAt <= end) {
                                    overlaps = true;
                                    break;
                                }
                                long beginAt = modeStart.time;
                                if (beginAt <= start && start <= markAt || beginAt <= end && end <= markAt) {
                                    overlaps = true;
                                    break;
                                }
                            }
                        }
                        if (overlaps) {
                            if (modeStart != null) {
                                WorkoutSummary2 found = findRecentWorkout(store, modeStart.time, this.activeAddress);
                                if (found != null) {
                                    store.deleteWorkout(found.getWorkoutId());
                                }
                            }
                        } else if (modeStart != null) {
                            long endAt = mark.time;
                            long beginAt = modeStart.time;
                            // A kept range adds to workoutCount, which decides whether
                            // saveWorkouts runs at all.
                            modeStart.duration = endAt - beginAt;
                            this.workoutCount += 1;
                            workoutHrm.addAll(RecordSyncer.readSampleList(store, 1, beginAt, endAt));
                            int locTotal = locationList.size();
                            int li = 0;
                            while (li < locTotal) {
                                // locationList is sorted, so the scan skips locations before the
                                // range start and then takes those up to the closing time.
                                long locTime = locationList.get(li).getTime() / 1000;
                                if (modeStart.time <= locTime) break;
                                li++;
                            }
                            for (; li < locTotal; li++) {
                                Location location = locationList.get(li);
                                long locTime = location.getTime() / 1000;
                                if (locTime <= mark.time) {
                                    SortableRecord gps = new SortableRecord();
                                    gps.distance = location.getTime();
                                    gps.type = 1009;
                                    gps.time = locTime;
                                    // gps.duration is the fix's index in usedLocations. locationList
                                    // is replaced with that list below, and saveWorkouts indexes
                                    // into it.
                                    gps.duration = usedLocations.size();
                                    usedLocations.add(location);
                                    gpsItems.add(gps);
                                }
                            }
                        }
                    }
                    modeStart = null;
                    inWorkout = false;
                    overlaps = false;
                }
            }
            lastMark = mark;
        }
        modeMarks.clear();

        // A range still open after the last mode mark ends at that mark, or at the last merged
        // record when the last mark is the opening itself. If it overlaps a stored workout, a 522
        // mode event is appended at the end, so saveDeviceEvents saves it last and the shared
        // state becomes 201 rather than an open mode. Otherwise the range is kept like a closed
        // one.
        if (inWorkout && !overlaps) {
            if (lastMark == modeStart) {
                lastMark = merged.get(merged.size() - 1);
            }
            SortableRecord endMark = lastMark;
            Date endDate = new Date(endMark.time * 1000);
            endDate.getYear();
            endDate.getMonth();
            endDate.getDate();
            boolean hit = overlaps;
            for (int w = 0; w < workoutTotal; w++) {
                WorkoutSummary2 workout = workouts.get(w);
                if (workout.getMode() == 1L) {
                    long start = workout.getTime();
                    long end = workout.getDuration() + start;
                    long endAt = endMark.time;
                    if (start <= endAt && endAt <= end) {
                        hit = true;
                        break;
                    }
                    long beginAt = modeStart.time;
                    if (beginAt <= start && start <= endAt || beginAt <= end && end <= endAt) {
                        hit = true;
                        break;
                    }
                }
            }
            if (hit) {
                if (modeStart != null) {
                    WorkoutSummary2 found = findRecentWorkout(store, modeStart.time, this.activeAddress);
                    if (found != null) {
                        store.deleteWorkout(found.getWorkoutId());
                    }
                }
                DevEvent event = new DevEvent();
                event.setDateTime(endMark.time);
                event.setEventType(522L);
                event.setEventValue(0L);
                modeEvents.add(event);
            } else if (modeStart != null) {
                long endAt = endMark.time;
                long beginAt = modeStart.time;
                modeStart.duration = endAt - beginAt;
                this.workoutCount += 1;
                workoutHrm.addAll(RecordSyncer.readSampleList(store, 1, beginAt, endAt));
                int locTotal = locationList.size();
                int li;
                for (li = 0; li < locTotal; li++) {
                    long locTime = locationList.get(li).getTime() / 1000;
                    if (modeStart.time <= locTime) break;
                }
                for (; li < locTotal; li++) {
                    Location location = locationList.get(li);
                    long locTime = location.getTime() / 1000;
                    if (locTime <= endMark.time) {
                        SortableRecord gps = new SortableRecord();
                        gps.distance = location.getTime();
                        gps.type = 1009;
                        gps.time = locTime;
                        gps.duration = usedLocations.size();
                        usedLocations.add(location);
                        gpsItems.add(gps);
                    }
                }
            }
        }

        // locationList is replaced by the used locations, in the order their gps records index
        // them. With no used location it keeps its contents, and no gps record points into it.
        if (!usedLocations.isEmpty()) {
            locationList.clear();
            locationList.addAll(usedLocations);
            usedLocations.clear();
        }

        if (merged.size() != 0) {
            ArrayList<SortableRecord> workoutMarks = new ArrayList<SortableRecord>();
            // Stored mode 1 workouts in the window add 8001/8002 begin and end marks and can pull
            // sleepStart back to their start. The two passes then set moving on run records that
            // lie between a workout mark and the nearest step reading (1003), first forward from
            // the mark, then backward.
            ArrayList<WorkoutSummary2> recent = store.getSummaries(this.sleepStart - 60, this.sleepEnd, 1L);
            int recentCount = recent.size();
            for (int i = 0; i < recentCount; i++) {
                WorkoutSummary2 workout = recent.get(i);
                long start = workout.getTime();
                long end = workout.getDuration() + start;
                if (start < this.sleepStart) {
                    this.sleepStart = start;
                }
                SortableRecord begin = new SortableRecord();
                begin.type = 8001;
                begin.time = start;
                workoutMarks.add(begin);
                SortableRecord finish = new SortableRecord();
                finish.time = end;
                finish.type = 8002;
                workoutMarks.add(finish);
            }
            if (workoutMarks.size() != 0) {
                merged.addAll(workoutMarks);
                SortableRecord.sortByTime(merged);
            }

            // runs inside a stored workout keep their distance
            int total = merged.size();
            boolean inside = false;
            // A workout mark turns inside on; a step reading turns it off again; other records
            // leave it as it is.
            for (int i = 0; i < total; i++) {
                SortableRecord rec = merged.get(i);
                short recType = rec.type;
                if (recType != 8001 && recType != 8002) {
                    if (recType == 1003) {
                        inside = false;
                    }
                } else {
                    inside = true;
                }
                if (inside && recType == 2001 && !rec.moving) {
                    rec.moving = inside;
                }
                throttle(i, 1000, 10);
                if (i % 1000 == 0) {
                    reportProgress(10);
                }
            }
            for (int i = merged.size() - 1; i >= 0; i--) {
                SortableRecord rec = merged.get(i);
                short recType = rec.type;
                if (recType != 8001 && recType != 8002) {
                    if (recType == 1003) {
                        inside = false;
                    }
                } else {
                    inside = true;
                }
                if (inside && recType == 2001 && !rec.moving) {
                    rec.moving = inside;
                }
                throttle(i, 1000, 10);
                if (i % 1000 == 0) {
                    reportProgress(10);
                }
            }
        }
        reportProgress(11);

        // Workout heart rates and gps records enter merged only now, after sleep analysis, and the
        // list is sorted again.
        if (!workoutHrm.isEmpty()) {
            merged.addAll(workoutHrm);
            workoutHrm.clear();
        }
        if (!gpsItems.isEmpty()) {
            merged.addAll(gpsItems);
            gpsItems.clear();
        }
        SortableRecord.sortByTime(merged);
        int total = merged.size();
        long firstTime;
        // firstTime, the earliest merged time or 0, is where the Google Fit upload starts when
        // there is no stored last sync time; 0 skips the upload.
        if (!merged.isEmpty()) {
            firstTime = merged.get(0).time;
            long lastMergedTime = merged.get(merged.size() - 1).time;
        } else {
            firstTime = 0;
        }

        ArrayList<SortableRecord> dayItems = new ArrayList<SortableRecord>();
        ArrayList<SortableRecord> workoutItems = new ArrayList<SortableRecord>();
        SortableRecord lastSteps = null;
        SortableRecord lastCalories = null;
        boolean inWorkoutRange = false;
        // Split into day and workout lists for records at or after sleepStart. Day-only types: 1,
        // 2, 101, 102, 1001, 2003, 9001. Heart rates (1004) and locations (1009) go only to
        // workouts. Calorie, step, run and jump records go to the day, and also to the workout
        // inside an accepted range. Types 3001, 8001 and 8002 are dropped.
        for (int i = 0; i < total; i++) {
            SortableRecord rec = merged.get(i);
            if (rec.time < this.sleepStart) continue;

            throttle(i, 1000, 10);
            switch (rec.type) {
                case 1:
                case 2:
                case 101:
                case 102:
                case 1001:
                case 2003:
                case 9001:
                    dayItems.add(rec);
                    break;
                // Ranges accepted above carry their length in duration, and others keep 0. An
                // accepted opening first copies in a calorie or step reading at the mark's second
                // or the one before, which catches a reading at the 524 or 526 event itself. Both
                // accepted and rejected openings are passed on, and saveWorkouts ignores the zero
                // ones.
                case 301:
                case 351:
                    inWorkoutRange = rec.duration != 0;
                    if (inWorkoutRange) {
                        if (lastCalories != null) {
                            if (lastCalories.time == rec.time || lastCalories.time + 1 == rec.time) {
                                workoutItems.add(lastCalories);
                            }
                        }
                        if (lastSteps != null) {
                            if (lastSteps.time == rec.time || lastSteps.time + 1 == rec.time) {
                                workoutItems.add(lastSteps);
                            }
                        }
                    }
                    workoutItems.add(rec);
                    break;
                case 302:
                case 352:
                    workoutItems.add(rec);
                    inWorkoutRange = false;
                    break;
                case 1002:
                    dayItems.add(rec);
                    // Readings inside an accepted range are added to both lists, so day and
                    // workout trackers see the same running totals.
                    if (inWorkoutRange) {
                        workoutItems.add(rec);
                    }
                    lastCalories = rec;
                    break;
                case 1003:
                    dayItems.add(rec);
                    if (inWorkoutRange) {
                        workoutItems.add(rec);
                    }
                    lastSteps = rec;
                    break;
                case 1004:
                case 1009:
                    if (inWorkoutRange) {
                        workoutItems.add(rec);
                    }
                    break;
                case 2001:
                case 2002:
                    dayItems.add(rec);
                    if (inWorkoutRange) {
                        workoutItems.add(rec);
                    }
                    break;
                default:
                    break;
            }
        }

        allEvents.clear();
        merged.clear();
        System.gc();
        // itemCount covers both lists, so progress runs from 12 to 98 across saveWorkouts and then
        // saveDayRecords.
        this.itemCount = dayItems.size() + workoutItems.size();
        reportProgress(12);
        this.lastProgress = -1;
        this.processedItems = 0;
        // Workouts are saved before days. saveWorkouts indexes into locationList, so the list must
        // still hold the used locations at this point.
        if (this.workoutCount != 0) {
            saveWorkouts(store, workoutItems, locationList);
        }
        workoutItems.clear();
        locationList.clear();
        System.gc();
        saveDayRecords(store, dayItems);
        dayItems.clear();
        System.gc();

        // The last saved mode event sets the share state stored below: 522 gives 201, 523 gives
        // 101, 524 gives 301, 525 gives 401 and 526 gives 351. The next sync reads 301 or 351 back
        // as a range still open.
        int lastIndex = saveDeviceEvents(store, modeEvents);
        if (lastIndex != -1) {
            int state = -1;
            switch ((int) modeEvents.get(lastIndex).getEventType()) {
                case 522:
                    state = 201;
                    break;
                case 523:
                    state = 101;
                    break;
                case 524:
                    state = 301;
                    break;
                case 525:
                    state = 401;
                    break;
                case 526:
                    state = 351;
                    break;
                default:
                    break;
            }
            if (state != -1) {
                this.shareState = state;
            }
        }
        reportProgress(98);
        modeEvents.clear();

        // In milliseconds; syncGoogleFit replaces it with the end of the data it handled.
        this.lastSyncTime = (this.cutoffTime - 1) * 1000;
        // Google Fit runs only when merged had records and the profile enables it. A pending
        // weight is sent once, stamped at today's midnight, and its pending flag is cleared.
        if (firstTime != 0 && userProfile.isGoogleFitEnabled()) {
            syncGoogleFit(store, firstTime, fitManager);
            GoogleFitManager.getInstance().flush();
            if (userProfile.isWeightPending()) {
                float bodyWeight = userProfile.getWeight();
                userProfile.setWeightPending(false);
                Date todayDate = new Date(begin_time * 1000);
                long todayStart = begin_time - (todayDate.getHours() * 3600 + todayDate.getMinutes() * 60 + todayDate.getSeconds());
                GoogleFitManager.getInstance().insertWeight(todayStart * 1000, bodyWeight);
            }
        }

        DataShareInfo shareInfo = new DataShareInfo();
        shareInfo.setState(this.shareState);
        shareInfo.setLastSyncTime(this.lastSyncTime);
        shareInfo.setAddress(this.activeAddress);
        if (fitManager != null) {
            fitManager.saveShareInfo(appContext, shareInfo);
        }
        reportProgress(99);

        // Day records saved in this run that still have upload state 1 are uploaded; then
        // RecordSyncer.syncNetDb runs with the current time.
        int savedCount = this.savedSessions.size();
        for (int i = 0; i < savedCount; i++) {
            DayRecord dayRecord = store.getDayRecord(this.savedSessions.get(i).getId());
            if (dayRecord != null && dayRecord.getUploadState() == 1L) {
                ActivityTracker.uploadDayRecord(store, dayRecord);
            }
        }
        RecordSyncer.syncNetDb(appContext, store, userProfile, System.currentTimeMillis() / 1000L);
        // analyzing is cleared before the final progress and result, so a listener that reacts to
        // onComplete can start another sync.
        this.analyzing = false;
        reportProgress(100);

        // The shared sedentary state is stamped with the current time and saved after every
        // analysis.
        if ((dailyState = getDailyState(null)) != null) {
            long updateTime = System.currentTimeMillis() / 1000L;
            dailyState.setUpdateTime(updateTime);
            EventLoggerService.saveState(database, dailyState, true, 11);
        }

        // status is 2 when no day record was saved and 0 otherwise; count is the number of day
        // records saved.
        if (this.listener != null) {
            SyncResult result = new SyncResult();
            int count = this.recordCount;
            result.count = count;
            result.status = count == 0 ? 2L : 0L;
            this.listener.onComplete(0, result);
        }
    }

    /**
     * Replays day items in time order into ActivityTracker objects, one per day record, creating a
     * record or resuming a stored status 1 one. A day change or a 1001 split closes the open
     * tracker, which adds its record to savedSessions and counts it. Between items the tracker is
     * ticked each minute up to the item's time; sleep marks switch its sleeping state and apply
     * the analyzed segments when sleep ends.
     */
    private void saveDayRecords(HealthStore store, ArrayList<SortableRecord> dayItems) {
        this.savedSessions.clear();
        int listSize = dayItems.size();
        ActivityTracker tracker = null;
        long trackerTime = 0;
        ArrayList<SleepAnalyzer.SleepSegment> segments = null;
        DayRecord resumedDay = null;
        long recordDay = 0;

        for (int i = 0; i < listSize; i++, this.processedItems++) {
            SortableRecord origin = dayItems.get(i);
            // Maps processed items to 12..98; with itemCount 1000 and 500 processed this is 500 *
            // 86 / 1000 + 12 = 55. It is reported when it changes or on every 50th item.
            // processedItems is in the loop update, so skipped items advance it too.
            long progress = (long) (this.processedItems * 86.0 / this.itemCount) + 12;
            this.progressValue = progress;
            if (progress != this.lastProgress || (i % 50) == 0) {
                this.lastProgress = progress;
                reportProgress(progress);
            }

            long itemSec = origin.time;
            long itemMs = itemSec * 1000;
            Date date = new Date(itemMs);
            // Day index = (year - 1) * 372 + (month - 1) * 31 + (day - 1), giving every month 31
            // days. It is only compared, never subtracted, so the gaps it leaves between months do
            // not matter.
            long itemDay = ((date.getYear() + 1900) - 1) * 372 + ((date.getMonth() + 1) - 1) * 31 + (date.getDate() - 1);

            boolean newDay;
            long begin;
            long end;
            // Before any tracker exists, an ordinary item starts a new day at its own time; a 1001
            // item instead sets trackerTime and goes through the split handling.
            if (trackerTime == 0 && origin.type != 1001) {
                begin = itemSec;
                end = begin;
                tracker = null;
                newDay = true;
            } else {
                if (trackerTime == 0) trackerTime = itemSec;
                end = itemSec;

                Date activityDate = new Date(trackerTime * 1000);
                long trackerDay = ((activityDate.getYear() + 1900) - 1) * 372 + ((activityDate.getMonth() + 1) - 1) * 31 + (activityDate.getDate() - 1);

                // After a stored record was resumed, a new day starts only once the item is past
                // that record's own day.
                newDay = trackerDay < itemDay;
                if (newDay && resumedDay != null) {
                    newDay = recordDay < itemDay;
                }

                boolean rangeSplit;
                // A 1001 record carries its start in time and its end in duration, and it always
                // closes the open tracker. An ordinary item from an earlier day than the tracker
                // is skipped.
                if (origin.type == 1001) {
                    begin = origin.time;
                    itemSec = origin.duration;
                    rangeSplit = true;
                } else {
                    itemSec = end;
                    begin = itemSec;
                    rangeSplit = false;
                }

                if (!newDay && !rangeSplit) {
                    if (trackerDay != itemDay && trackerDay > itemDay) {
                        continue;
                    }
                } else if (tracker != null) {
                    // close the open day before a new one starts
                    tracker.onEvent(2, trackerTime);
                    tracker.setSleeping(false, trackerTime);
                    if (segments != null) {
                        tracker.applySleepSegments(segments);
                    }
                    tracker.onEvent(rangeSplit ? 3 : 4, trackerTime);

                    DayRecord saved = store.getDayRecord(tracker.diaryId);
                    this.savedSessions.add(saved);

                    this.recordCount++;
                    tracker = null;
                    segments = null;
                }
            }

            if (tracker == null) {
                // A new day covers the item's local day. Otherwise the day of itemSec is used,
                // which for a 1001 record is the day of the range end.
                long dayStart;
                long dayEnd;
                if (newDay) {
                    dayStart = end - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
                    dayEnd = dayStart + 86400 - 1;
                    begin = end;
                } else {
                    Date beginDate = new Date(itemSec * 1000);
                    dayStart = itemSec - (beginDate.getHours() * 3600 + beginDate.getMinutes() * 60 + beginDate.getSeconds());
                    dayEnd = dayStart + 86400 - 1;
                }

                // A status 1 record for the same day, found by the day's middle second, is resumed
                // only if it ends at or before this item; an item before its end is skipped and no
                // tracker is opened for it.
                DayRecord storedDay = ActivityTracker.findDiaryForDayWithStatus(store, (dayStart + dayEnd) / 2, 1L);
                boolean ownDevice;
                if (storedDay != null) {
                    ArrayList<HistoryEntry> notes = store.getTags(storedDay.getId());
                    ownDevice = false;
                    for (int n = 0; n < notes.size(); n++) {
                        HistoryEntry note = notes.get(n);
                        // ownDevice is set when a tag of device type 1, 16, 32 or 64 carries this
                        // band's address. It is also true when the day has no stored record, and
                        // init receives its negation.
                        if (note.getDeviceType() == 1L || note.getDeviceType() == 32L || note.getDeviceType() == 16L || note.getDeviceType() == 64L) {
                            String address = note.getBtAddress();
                            if (this.activeAddress.equalsIgnoreCase(address)) {
                                ownDevice = true;
                                break;
                            }
                        }
                    }
                    if (storedDay.getStartTime() + storedDay.getDuration() <= end) {
                        resumedDay = storedDay;
                    } else {
                        resumedDay = null;
                        continue;
                    }
                } else {
                    ownDevice = true;
                    resumedDay = null;
                }

                long key;
                if (resumedDay == null) {
                    // A new record is created at the day's midnight, and is resumed at the item's
                    // time. A stored one is restored, resumed at end and starts from its own start
                    // time.
                    key = store.createDayRecord(dayStart);
                    storedDay = store.getDayRecord(key);
                } else {
                    key = resumedDay.getId();
                    begin = resumedDay.getStartTime();
                }

                if (resumedDay != null) {
                    // The resumed record is backed up (the copy kept as status 2, the record set to 0) before the new tracker resumes it.
                    ActivityTracker.backupDiary(store, resumedDay);
                }

                tracker = new ActivityTracker();
                tracker.init(appContext, begin * 1000, store, key, !ownDevice);
                if (resumedDay == null) {
                    tracker.resume(itemMs / 1000L);
                    resumedDay = storedDay;
                } else {
                    tracker.restore(resumedDay);
                    tracker.resume(end);
                }
                tracker.setDevice(this.userName, this.deviceAddress);
                tracker.onEvent(1, end);

                // recordDay keeps the record's own day index for the new-day test above, and
                // onEvent(1) has just opened the day at end.
                Date resumedDate = new Date(resumedDay.getDayStart() * 1000);
                recordDay = (resumedDate.getYear() + 1900 - 1) * 372 + ((resumedDate.getMonth() + 1) - 1) * 31 + (resumedDate.getDate() - 1);
                trackerTime = end;
            }

            short markType = origin.type;
            boolean changed;
            // An opening mark starts sleep only if analysis attached segments to it; an opening
            // without segments leaves the state as it is.
            if (markType == 101) {
                ArrayList<SleepAnalyzer.SleepSegment> markSegments = origin.segments;
                if (markSegments != null && markSegments.size() != 0) {
                    changed = tracker.setSleeping(true, end);
                    segments = origin.segments;
                } else {
                    changed = false;
                }
            } else if (markType == 102) {
                changed = tracker.setSleeping(false, end);
            } else {
                changed = false;
            }

            // Segments are applied when setSleeping reports a change and the tracker is no longer
            // sleeping, then dropped.
            if (changed && !tracker.isSleeping()) {
                if (segments != null) {
                    tracker.applySleepSegments(segments);
                }
                segments = null;
            }

            // Time only moves forward: each whole minute up to the item gets a tick, plus a last
            // tick at the item when the gap is not a whole number of minutes. Example: from 1000
            // to 1150, ticks come at 1060, 1120 and 1150. An item older than trackerTime is not
            // applied.
            if (trackerTime > end) {
                new Date(trackerTime * 1000).getYear();
            } else if (trackerTime < end) {
                long gap = end - trackerTime;
                long minutes = gap / 60;
                boolean exact = (gap % 60) == 0;
                for (int tick = 0; tick < minutes; tick++) {
                    trackerTime += 60;
                    tracker.onTick(trackerTime);
                }

                if (!exact) {
                    tracker.onTick(end);
                }
                trackerTime = end;
            }

            if (trackerTime == end) {
                // Items apply only at trackerTime. Type 1 resumes and leaves sleep, type 2 enters
                // sleep; both come from the code 1 pairs built in analyzeSleep. 1002 and 1003 pass
                // running totals and 9001 adds a tick. Runs and jumps pass their value with the
                // negated valid flag and the moving flag, and motion records count only while
                // sleeping.
                switch (origin.type) {
                    case 1:
                        tracker.resume(trackerTime);
                        tracker.setSleeping(false, trackerTime);
                        break;
                    case 2:
                        tracker.setSleeping(true, trackerTime);
                        break;
                    case 1002:
                        tracker.updateCalories(trackerTime, origin.duration);
                        break;
                    case 1003:
                        tracker.updateSteps(trackerTime, origin.duration);
                        break;
                    case 9001:
                        tracker.onTick(end);
                        break;
                    case 2001:
                        tracker.isSleeping();
                        tracker.addStepEvent(itemMs, 2001, (short) (int) origin.duration, !origin.valid, origin.moving);
                        break;
                    case 2002:
                        tracker.isSleeping();
                        tracker.addStepEvent(itemMs, 2002, (short) (int) origin.duration, !origin.valid, origin.moving);
                        break;
                    case 2003:
                        if (tracker.isSleeping()) {
                            tracker.addStepEvent(itemMs, 2003, (short) 0, !origin.valid, origin.moving);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // The last open tracker is closed like a day change, with event 4.
        if (tracker != null) {
            tracker.onEvent(2, trackerTime);
            tracker.setSleeping(false, trackerTime);
            if (segments != null) {
                tracker.applySleepSegments(segments);
            }
            tracker.onEvent(4, trackerTime);

            DayRecord saved = store.getDayRecord(tracker.diaryId);
            this.savedSessions.add(saved);

            this.recordCount++;
        }
    }

    /**
     * Wraps the value in a DownloadProgress for the listener; values are stage numbers, then save
     * percentages, then 98 to 100.
     */
    private void reportProgress(long value) {
        if (this.listener != null) {
            DownloadProgress tick = new DownloadProgress();
            tick.setCurrent(value);
            this.listener.onProgress(tick);
        }
    }

    /**
     * Uploads minute data from the store to Google Fit through fitManager. Steps, calories and
     * distance from ActivityTracker.getRecords, plus heart rates read an hour at a time, are
     * summed per minute. Minutes with data are grouped into one FitDataPoint while the activity
     * class stays the same, the day does not change and the group is under 30 minutes. Points are
     * sent at each day change and at the end.
     */
    private void syncGoogleFit(HealthStore database, long start_time, GoogleFitManager fitManager) {
        long now_sec = System.currentTimeMillis() / 1000L;

        Logger.log(TAG, " ");
        Logger.log(TAG, ">>> GoogleFit: ENABLE >>>");

        String sourceName = "BtAddr-" + this.activeAddress;
        // The upload ends before cutoffTime's minute. It starts after the stored last sync time
        // when there is one, else at start_time.
        long end_time = this.cutoffTime;

        long lastSync;
        if (fitManager != null) {
            lastSync = fitManager.getShareInfo(appContext).getLastSyncTime() / 1000L;
        } else {
            lastSync = 0;
        }
        if (lastSync != 0) {
            start_time = lastSync + 1;
        }

        // Both ends are cut to whole minutes: rangeStart to the start of its minute, rangeEnd to
        // the second before end_time's minute. Example: an end at 10:15:42 gives 10:14:59.
        long rangeStart = start_time - new Date(start_time * 1000).getSeconds();
        long rangeEnd = end_time - new Date(end_time * 1000).getSeconds() - 1;

        // The three lists hold step, calorie and distance entries; below, TimeRange.getEnd serves
        // as each entry's value.
        ArrayList<TimeRange> stepData = ActivityTracker.getRecords(database, 104, rangeStart, rangeEnd);
        ArrayList<TimeRange> calorieData = ActivityTracker.getRecords(database, 105, rangeStart, rangeEnd);
        ArrayList<TimeRange> distanceData = ActivityTracker.getRecords(database, 109, rangeStart, rangeEnd);

        long heartRateWindowEnd = rangeStart + 3600;
        ArrayList<HeartRateSample> bpm = database.queryHeartRates(rangeStart, heartRateWindowEnd);

        // The minute walk starts at the earliest first entry of any list, cut to its minute,
        // rather than at rangeStart.
        long tmpTime;
        if (!stepData.isEmpty() && stepData.get(0).getStart() < rangeEnd) {
            tmpTime = stepData.get(0).getStart();
        } else {
            tmpTime = rangeEnd;
        }
        if (!calorieData.isEmpty()) {
            TimeRange firstCalories = calorieData.get(0);
            if (firstCalories.getStart() < tmpTime) {
                tmpTime = firstCalories.getStart();
            }
        }
        if (!distanceData.isEmpty()) {
            TimeRange firstDistance = distanceData.get(0);
            if (firstDistance.getStart() < tmpTime) {
                tmpTime = firstDistance.getStart();
            }
        }
        if (!bpm.isEmpty()) {
            HeartRateSample firstHeartRate = bpm.get(0);
            if (firstHeartRate.getTime() < tmpTime) {
                tmpTime = firstHeartRate.getTime();
            }
        }

        long groupStart = tmpTime - new Date(tmpTime * 1000).getSeconds();

        ArrayList<FitDataPoint.Sample> intradayHRRecords = new ArrayList<FitDataPoint.Sample>();
        // If no point is sent, lastSyncTime stays at rangeEnd in milliseconds.
        this.lastSyncTime = rangeEnd * 1000;
        ArrayList<FitDataPoint> minuteBuckets = new ArrayList<FitDataPoint>();
        ArrayList<FitDataPoint> fitData = new ArrayList<FitDataPoint>();

        // The loop ends once a minute passes rangeEnd, after the last group is flushed, or on the
        // 121st round in which every list is empty.
        int idleRounds = 120;
        long minuteEnd = groupStart + 59;
        long groupDuration = 0;
        long minuteStart = groupStart;
        int lastActivity = 0;
        int packageId = 0;

        while (true) {
            // Heart rates are topped up by one more hour whenever fewer than 60 remain and the
            // loaded window ends before rangeEnd.
            if (bpm.size() < 60L && heartRateWindowEnd < rangeEnd) {
                long next = heartRateWindowEnd + 1;
                heartRateWindowEnd = next + 3600;
                bpm.addAll(database.queryHeartRates(next, heartRateWindowEnd));
            }
            if (stepData.isEmpty() && calorieData.isEmpty() && distanceData.isEmpty() && bpm.isEmpty() && --idleRounds < 0) {
                break;
            }

            throttle(packageId++, 200, 10);
            if (packageId % 200 == 0) {
                reportProgress(99);
            }

            long steps;
            long calories;
            long distance;
            if (minuteStart <= rangeEnd) {
                steps = 0;
                // Entries starting at or before the minute's end are consumed and their end values
                // summed; an entry with end -10000 is consumed without adding to the sum.
                while (!stepData.isEmpty()) {
                    TimeRange range = stepData.get(0);
                    if (range == null || range.getStart() > minuteEnd) break;
                    if (range.getEnd() != -10000L) {
                        range.getStart();
                        steps += range.getEnd();
                    }
                    stepData.remove(0);
                }

                calories = 0;
                while (!calorieData.isEmpty()) {
                    TimeRange range = calorieData.get(0);
                    if (range == null || range.getStart() > minuteEnd) break;
                    if (range.getEnd() != -10000L) {
                        range.getStart();
                        calories += range.getEnd();
                    }
                    calorieData.remove(0);
                }

                distance = 0;
                while (!distanceData.isEmpty()) {
                    TimeRange range = distanceData.get(0);
                    if (range == null || range.getStart() > minuteEnd) break;
                    if (range.getEnd() != -10000L) {
                        range.getStart();
                        distance += range.getEnd();
                    }
                    distanceData.remove(0);
                }

                // Heart rates with value -1 are consumed but not kept.
                if (!bpm.isEmpty()) {
                    while (!bpm.isEmpty()) {
                        HeartRateSample sampleItem = bpm.get(0);
                        if (sampleItem == null || sampleItem.getTime() > minuteEnd) break;

                        long sampleTime = sampleItem.getTime();
                        long sampleRate = sampleItem.getValue();
                        if (sampleRate != -1L) {
                            FitDataPoint.Sample sample = new FitDataPoint.Sample();
                            sample.start = sampleTime * 1000;
                            sample.value = sampleRate;
                            intradayHRRecords.add(sample);
                        }
                        bpm.remove(0);
                    }

                    // each sample lasts until the next one starts
                    long nextStart = 0;
                    // Walking backward sets each end 1 ms before the next start, and start + 999
                    // for the last one. A sample sharing its start with the next one gets an end
                    // before its start and is removed, so of equal starts the last is kept.
                    // Example: samples at 0, 5000 and 10000 ms get ends 4999, 9999 and 10999.
                    for (int i = intradayHRRecords.size() - 1; i >= 0; i--) {
                        FitDataPoint.Sample hrSample = intradayHRRecords.get(i);
                        hrSample.end = nextStart == 0 ? hrSample.start + 999L : nextStart - 1L;
                        if (hrSample.start > hrSample.end) {
                            intradayHRRecords.remove(i);
                        }
                        nextStart = hrSample.start;
                    }

                    // The last sample is removed, and the rest are averaged into one sample from
                    // the first start to the last end; in the example above the first two are
                    // averaged over 0..9999 ms.
                    if (intradayHRRecords.size() > 0) {
                        intradayHRRecords.remove(intradayHRRecords.size() - 1);
                    }

                    if (intradayHRRecords.size() > 0) {
                        FitDataPoint.Sample average = new FitDataPoint.Sample();
                        average.start = intradayHRRecords.get(0).start;
                        average.end = intradayHRRecords.get(intradayHRRecords.size() - 1).end;
                        int count = 0;
                        long sum = 0;
                        while (intradayHRRecords.size() > 0) {
                            sum = (long) (sum + intradayHRRecords.remove(0).value);
                            count++;
                        }
                        if (count > 0) {
                            average.value = sum / count;
                            intradayHRRecords.add(average);
                        }
                    }
                }
            } else {
                steps = 0;
                calories = 0;
                distance = 0;
            }

            // Activity class from the minute's steps: 30 to 90 gives 2, 91 to 339 gives 1,
            // anything else 0.
            int activity;
            if (30L <= steps && steps <= 90L) {
                activity = 2;
            } else if (90L < steps && steps < 340L) {
                activity = 1;
            } else {
                activity = 0;
            }

            int bucketCount = minuteBuckets.size();
            if (bucketCount != 0) {
                Date groupDate = new Date(groupStart * 1000);
                Date minuteDate = new Date(minuteStart * 1000);
                boolean dayChanged = groupDate.getDate() != minuteDate.getDate();
                // The open group is flushed when the day changes, the minute passes rangeEnd, the
                // activity class differs from the previous minute's, or the group has run 1800 s.
                // Its buckets are summed into one point with distance divided by 100, and a group
                // with nothing in it is dropped.
                if (dayChanged || !(minuteStart <= rangeEnd && activity == lastActivity && groupDuration < 1800L)) {
                    ArrayList<FitDataPoint.Sample> heartRates = new ArrayList<FitDataPoint.Sample>();
                    long startMs = minuteBuckets.get(0).getStartTime();
                    long endMs = minuteBuckets.get(bucketCount - 1).getEndTime();
                    long calorieSum = 0;
                    long stepSum = 0;
                    long distanceSum = 0;
                    while (!minuteBuckets.isEmpty()) {
                        FitDataPoint bucket = minuteBuckets.get(0);
                        minuteBuckets.remove(0);
                        stepSum += bucket.getSteps();
                        calorieSum += bucket.getCalories();
                        distanceSum = (long) (distanceSum + bucket.getDistance());
                        heartRates.addAll(bucket.getHeartRates());
                    }
                    if (stepSum != 0L || calorieSum != 0L || distanceSum != 0L || heartRates.size() != 0) {
                        FitDataPoint point = new FitDataPoint();
                        point.setActivityType(lastActivity);
                        point.setStartTime(startMs);
                        point.setEndTime(endMs);
                        point.setSteps(stepSum);
                        point.setCalories(calorieSum);
                        point.setDistance(distanceSum / 100.0);
                        point.setHeartRates(heartRates);
                        fitData.add(point);
                    }
                    groupDuration = 0;
                }
                // At a day change the points so far are sent, and lastSyncTime becomes the last
                // point's end.
                if (dayChanged && !fitData.isEmpty()) {
                    fitData.get(0).getStartTime();
                    this.lastSyncTime = fitData.get(fitData.size() - 1).getEndTime();
                    if (fitManager != null) {
                        fitManager.insertActivities(sourceName, fitData);
                    }
                    fitData = new ArrayList<FitDataPoint>();
                }
            }

            if (minuteStart > rangeEnd) {
                break;
            }

            // Only minutes with data become buckets, and groupStart follows the latest one, so the
            // day test compares the last bucket's day with the current minute.
            if (steps != 0L || calories != 0L || distance != 0L || intradayHRRecords.size() != 0) {
                FitDataPoint bucketPoint = new FitDataPoint();
                bucketPoint.setStartTime(minuteStart * 1000);
                bucketPoint.setEndTime(minuteEnd * 1000);
                bucketPoint.setSteps(steps);
                bucketPoint.setCalories(calories);
                bucketPoint.setDistance(distance);
                bucketPoint.setHeartRates(intradayHRRecords);
                minuteBuckets.add(bucketPoint);
                groupStart = minuteStart;
            }

            // groupDuration counts every minute since the last flush, empty minutes too.
            groupDuration += minuteEnd - minuteStart + 1;
            minuteStart = minuteEnd + 1;
            minuteEnd = minuteStart + 59;
            intradayHRRecords = new ArrayList<FitDataPoint.Sample>();
            lastActivity = activity;
        }

        if (!fitData.isEmpty()) {
            fitData.get(0).getStartTime();
            this.lastSyncTime = fitData.get(fitData.size() - 1).getEndTime();
            if (fitManager != null) {
                fitManager.insertActivities(sourceName, fitData);
            }
        }

        Logger.log(TAG, "<<< GoogleFit: ENABLE <<< ... " + ((System.currentTimeMillis() / 1000L) - now_sec) + " sec");
        Logger.log(TAG, " ");
    }

    /**
     * Stores each event with code 522 to 526 and returns the index of the last such event, or -1
     * when there is none; the store's save results do not change the returned index.
     */
    private int saveDeviceEvents(HealthStore store, ArrayList<DevEvent> events) {
        Logger.log(TAG, "_SaveDeviceEventToDB() ... count:" + events.size());

        boolean flag = true;
        int count = events.size();
        if (count == 0) flag = false;

        int result = -1;
        for (int i = 0; i < count; i++) {
            DevEvent item = events.get(i);

            switch ((int) item.getEventType()) {
                case 522:
                case 523:
                case 524:
                case 525:
                case 526:
                    flag = store.saveDeviceEvent(item) && flag;
                    result = i;
                    break;
                default:
                    flag = false;
                    break;
            }
        }

        return result;
    }

    /**
     * Replays workout items into WorkoutTracker objects. An accepted opening (301 or 351 with
     * nonzero duration) starts one, reusing a recent device workout from findRecentWorkout or
     * creating a new id; a closing 302 or 352 ends it. Between items the tracker gets one sample
     * per second.
     */
    private void saveWorkouts(HealthStore store, ArrayList<SortableRecord> workoutItems, ArrayList<Location> locations) {
        long now_ms = System.currentTimeMillis();
        Date nowDate = new Date(now_ms);
        long now_sec = now_ms / 1000;
        // Today's index, with the same day formula as saveDayRecords; closes after today are not
        // taken.
        long today = (nowDate.getYear() + 1900 - 1L) * 372L + (nowDate.getMonth() + 1 - 1L) * 31L + (nowDate.getDate() - 1L);

        ArrayList<Integer> keptIds = new ArrayList<Integer>();

        int listSize = workoutItems.size();

        WorkoutTracker tracker = null;
        long trackerTime = 0;
        long caloryValue = -1;
        long stepValue = -1;
        boolean withLocations = false;

        for (int i = 0; i < listSize; i++) {
            SortableRecord item = workoutItems.get(i);
            long itemSec = item.time;
            long itemMs = itemSec * 1000;

            Date itemDate = new Date(itemMs);
            long itemDay = (itemDate.getYear() + 1900 - 1) * 372 + ((itemDate.getMonth() + 1 - 1) * 31) + (itemDate.getDate() - 1);

            short itemType = item.type;
            // The latest calorie and step readings are remembered so a workout opening after them
            // starts from those totals; both go back to -1 when a workout closes.
            if (itemType == 1002) {
                caloryValue = item.duration;
            }
            if (itemType == 1003) {
                stepValue = item.duration;
            }

            // Pre-increment, so this loop counts an item before computing progress, unlike
            // saveDayRecords.
            long progress = (long) ((++this.processedItems) * 86.0 / this.itemCount) + 12;
            this.progressValue = progress;
            if (progress != this.lastProgress || (i % 50) == 0) {
                this.lastProgress = progress;
                reportProgress(progress);
            }

            throttle(i, 5, 10);
            if (trackerTime == 0) {
                tracker = null;
            } else {
                Date trackerDate = new Date(trackerTime * 1000);
                long trackerDay = (trackerDate.getYear() + 1900 - 1) * 372 + ((trackerDate.getMonth() + 1 - 1) * 31) + (trackerDate.getDate() - 1);

                // A close is taken only when the item's day is not after today and not before the
                // tracker's day; the tracker then goes through mode 2 and then mode 3 with the
                // finishing flag.
                if (itemDay <= today && trackerDay <= itemDay) {
                    short type = item.type;
                    if ((type == 302 || type == 352) && tracker != null) {
                        tracker.setMode(2, trackerTime, false);
                        short endType = item.type;
                        tracker.setMode(3, trackerTime, endType == 302 || endType == 352);

                        // keep only workouts of at least a minute with activity
                        if (tracker.totalDuration >= 60L && tracker.movingTime != 0L) {
                            keptIds.add(Integer.valueOf((int) tracker.workoutId));
                        } else {
                            store.deleteWorkout(tracker.workoutId);
                        }
                        tracker = null;
                        stepValue = -1;
                        caloryValue = -1;
                    }
                }
            }

            if (tracker == null) {
                short type = item.type;
                // Only openings accepted in analyzeSleep start a workout. When a recent device
                // workout exists, unset start totals come from store sums for calories and steps,
                // from the day's midnight to the end of the item's minute.
                if ((type == 301 || type == 351) && item.duration != 0L) {
                    WorkoutSummary2 workout = findRecentWorkout(store, itemSec, this.activeAddress);
                    if (workout != null) {
                        long dayStart = itemSec - (itemDate.getHours() * 3600 + itemDate.getMinutes() * 60 + itemDate.getSeconds());
                        long minuteEnd = itemSec - itemDate.getSeconds() + 59;
                        if (caloryValue == -1L) {
                            caloryValue = store.sumValues(105, dayStart, minuteEnd);
                        }
                        if (stepValue == -1L) {
                            stepValue = store.sumValues(104, dayStart, minuteEnd);
                        }
                    }

                    long workoutId;
                    long start_time;
                    int sport;
                    if (workout == null) {
                        workoutId = store.createWorkoutId(itemSec, 0);
                        start_time = itemSec;
                        sport = 0;
                    } else {
                        start_time = workout.getTime();
                        sport = (int) workout.getType();
                        workoutId = workout.getWorkoutId();
                    }

                    tracker = new WorkoutTracker();
                    long start_ms = start_time * 1000;
                    // Started with 2L where onSessionStart passes 1L; findRecentWorkout accepts
                    // only summaries whose mode is 2.
                    tracker.start(sport, appContext, start_ms, store, workoutId, 2L, true);
                    new Date(start_ms).getYear();
                    if (workout == null) {
                        tracker.resetSession(itemSec);
                    } else {
                        tracker.restoreOldWorkoutInfo(workout);
                        tracker.resetSession(itemSec);
                    }
                    tracker.setBtDevice(this.userName, this.deviceAddress);
                    tracker.initQBand(start_time, caloryValue, stepValue);
                    tracker.setMode(1, itemSec, false);

                    // Locations are applied only inside 351 ranges.
                    withLocations = item.type == 351;
                    trackerTime = itemSec;
                }
            }

            if (tracker != null) {
                // Items in the future or before trackerTime are not applied. Otherwise each second
                // up to the item gets processSample, but a gap over 6 s processes only 7 seconds
                // and then resets the session at the item. Example: from 100 to 103 processes 100,
                // 101 and 102; from 100 to 120 processes 100..106 and resets at 120.
                if (itemSec > now_sec) {
                    new Date(itemMs).getYear();
                    new Date(now_sec * 1000).getYear();
                } else if (trackerTime <= itemSec) {
                    if (trackerTime != itemSec) {
                        long limit = 6L + trackerTime;
                        if (limit < itemSec) {
                            for (; trackerTime <= limit; trackerTime++) {
                                tracker.processSample(trackerTime);
                            }
                            tracker.resetSession(itemSec);
                            trackerTime = itemSec;
                        } else {
                            for (; trackerTime < itemSec; trackerTime++) {
                                tracker.processSample(trackerTime);
                            }
                        }
                    }
                } else {
                    new Date(trackerTime * 1000).getYear();
                }

                if (trackerTime == itemSec) {
                    short appliedType = item.type;
                    if (appliedType == 302 || appliedType == 352) {
                        tracker.processSample(itemSec);
                    } else if (appliedType == 1009) {
                        if (withLocations) {
                            // The record's duration is the location's index into locations, as
                            // built in analyzeSleep.
                            tracker.onLocation(locations.get((int) item.duration));
                        }
                    } else if (appliedType == 2001 || appliedType == 2002) {
                        tracker.setOfflineSyncData(itemMs, appliedType, (short) (int) item.duration);
                    } else {
                        switch (appliedType) {
                            case 1002:
                                tracker.updateCalorie(trackerTime, item.duration);
                                break;
                            case 1003:
                                tracker.updateSteps(trackerTime, item.duration);
                                break;
                            case 1004:
                                tracker.setOfflineHeartRate(trackerTime, item.duration);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // A workout still open after the last item is closed without the finishing flag. It is
        // kept if it has any moving time; the 60 s minimum does not apply here.
        if (tracker != null) {
            tracker.setMode(2, trackerTime, false);
            tracker.setMode(3, trackerTime, false);

            long moving = tracker.movingTime;
            long id = tracker.workoutId;
            if (moving == 0L) {
                store.deleteWorkout(id);
            } else {
                keptIds.add(Integer.valueOf((int) id));
            }
        }
    }

    /**
     * Updates the rolling step buffer from the latest step total, then either resets the sedentary
     * period or raises an alert. The buffer holds one slot per second for the last 180 seconds,
     * newest first. Each call shifts old slots by the elapsed seconds and spreads the steps since
     * the last call evenly over the new ones.
     */
    private void checkSedentary(long now_ms) {
        AppSettings userProfile = AppSettings.getInstance(appContext);
        if (!userProfile.isSedentaryAlertEnabled())
            return;

        if ((dailyState = getDailyState(null)) == null)
            return;

        long now_sec = now_ms / 1000;
        long time_threshold = userProfile.getSedentaryMinutes() * 60;

        long begin_time = dailyState.getBeginTime();
        long last_check = dailyState.getLastCheckTime();

        boolean stepChanged = false;
        float total = 0.0F;
        float recentSteps = 0.0F;
        boolean reset = true;
        boolean alert = false;

        // A zero begin time, a last check in the future or a gap of 240 minutes or more skips the
        // update and leaves reset true, so a new period starts now; the first call after loading
        // starts tracking this way.
        if (begin_time != 0L && now_sec >= last_check) {
            float[] shiftedValues = new float[180];
            for (int i = 0; i < 180; i++) {
                shiftedValues[i] = -1.0F;
            }

            long step_base = dailyState.getStepBase();
            long alert_time = dailyState.getAlertTime();

            if (!((now_sec - last_check) / 60.0 >= 240.0)) {
                // shift the stored values by the elapsed time
                for (int i = 0; i < 180; i++) {
                    // Slot i moves to i + the elapsed seconds; slots pushed past 179 are dropped.
                    if (minuteValues[i] != -1.0F) {
                        int val_pos = (int) (now_sec - (last_check - i));
                        if (val_pos < 0) break;
                        if (val_pos < 180) {
                            shiftedValues[val_pos] = minuteValues[i];
                        }
                    }
                }

                // On a new day the count restarts: step_base becomes 0 and the last check moves to
                // today's midnight, so the rate covers the steps since midnight.
                if (NetworkUtils.isDifferentDay(now_sec, last_check)) {
                    Date nowDate = new Date(now_sec * 1000);
                    last_check = now_sec - (nowDate.getHours() * 3600 + nowDate.getMinutes() * 60 + nowDate.getSeconds());
                    stepChanged = true;
                    step_base = 0;
                } else {
                    stepChanged = step_base != lastStepCount;
                }

                // The steps since step_base are spread evenly over the elapsed seconds, in at most
                // the newest 180 slots; a base of -1 counts the whole total. Example: last check
                // 1000, now 1010, base 500 and count 530 give 3 per slot in slots 0 to 9. Within
                // the same second the difference is added to slot 0.
                if (now_sec > last_check) {
                    float stepRate = (step_base == -1L ? lastStepCount : (float) lastStepCount - step_base) / (now_sec - last_check);
                    int makeStep = (int) (now_sec - last_check);
                    if (makeStep > 180) {
                        makeStep = 180;
                    }
                    for (int i = 0; i < makeStep; i++) {
                        shiftedValues[i] = stepRate;
                    }
                } else {
                    shiftedValues[0] += (float) (lastStepCount - step_base);
                }

                minuteValues = shiftedValues;

                total = 0.0F;
                for (int i = 0; i < 180; i++) {
                    if (minuteValues[i] != -1.0F) {
                        total += minuteValues[i];
                    }
                }
                recentSteps = 0.0F;
                for (int i = 0; i < 60; i++) {
                    if (minuteValues[i] != -1.0F) {
                        recentSteps += minuteValues[i];
                    }
                }

                // Reset when the newest 60 slots hold 20 or more steps, all 180 hold 40 or more,
                // or over 3 minutes passed with more than 40 steps since the base. In the example
                // above the newest slots hold 30, so the period resets.
                reset = recentSteps >= 20.0F || total >= 40.0F
                        || (now_sec - last_check) / 60.0 > 3.0 && lastStepCount - step_base > 40L;

                // Without a reset, the first alert needs the threshold since the period began, and
                // later ones need the threshold since the previous alert.
                alert = !reset && (alert_time == 0L ? now_sec - begin_time >= time_threshold : now_sec - alert_time >= time_threshold);
            }
        }

        recentActivity = (float) (reset ? 0.0 : recentSteps);
        longActivity = (float) (!reset ? total : 0.0);
        // A reset clears the buffer and starts a new period at now, with the current count as
        // base. Otherwise the base follows the count whenever it changed, so the next rate covers
        // only the steps after this call.
        if (reset) {
            dailyState.reset();
            for (int i = 0; i < 180; i++) {
                minuteValues[i] = -1.0F;
            }
            dailyState.setBeginTime(now_sec);
            dailyState.setStepBase(lastStepCount);
            begin_time = now_sec;
        } else if (stepChanged) {
            dailyState.setStepBase(lastStepCount);
        }

        dailyState.setLastCheckTime(now_sec);
        long current_sec = System.currentTimeMillis() / 1000;
        // Measured from the wall clock, while now_sec comes from the measurement's timestamp.
        sedentaryTime = begin_time == 0L ? 0L : current_sec - begin_time;

        // The alert time becomes now on an alert and 0 on a reset, so the next alert waits a full
        // threshold either way.
        if (alert || reset) {
            long sedentary_begin = reset ? 0L : now_sec;
            dailyState.setAlertTime(sedentary_begin);
        }

        // An alert is logged as event 107 with its times; otherwise only the state is saved under
        // 107.
        if (alert) {
            long sedentary_time = now_sec - begin_time;
            long reset_check = reset ? 1L : 0L;
            ArrayList<String> keys = new ArrayList<String>();
            keys.add("cur_time");
            keys.add("begin_time");
            keys.add("sedentariness_time");
            keys.add("reset_check");

            ArrayList<Long> values = new ArrayList<Long>();
            values.add(Long.valueOf(now_sec));
            values.add(Long.valueOf(begin_time));
            values.add(Long.valueOf(sedentary_time));
            values.add(Long.valueOf(reset_check));

            EventLoggerService.logEvent(appContext, database, dailyState, now_sec, 107, true, keys, values);
        } else {
            EventLoggerService.saveState(database, dailyState, true, 107);
        }
    }

    /**
     * Only summaries of mode 2 are considered, in the order the store lists them. The first one
     * passing the time and upload tests ends the search: it is returned when one of its devices
     * has this address (ignoring case), otherwise null. A workout still running at openTime has a
     * negative gap and also passes. Example: a workout ending at 09:40 and openTime 09:43 give 180
     * s, which passes.
     */
    private WorkoutSummary2 findRecentWorkout(HealthStore store, long openTime, String address) {
        // Looks for a device workout recorded by address that ended no more than 300 s before
        // openTime. The search covers midnight of the previous day to the end of openTime's day.
        Date date = new Date(openTime * 1000);
        long begin = openTime - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
        long end = begin + 86400 - 1;
        long mark = begin - 86400;

        new Date(mark * 1000);
        new Date(end * 1000);

        ArrayList<WorkoutSummary2> workouts = store.listWorkouts(mark, end);
        while (workouts.size() > 0) {
            WorkoutSummary2 workout = workouts.remove(0);

            long startSec = workout.getTime();
            long duration = workout.getDuration();
            long endSec = startSec + duration;

            Date start = new Date(startSec * 1000);
            new Date(endSec * 1000);
            start.getYear();

            if (workout.getMode() == 1L || workout.getMode() != 2L) {
                continue;
            }

            long workoutId = workout.getWorkoutId();
            // only a workout that ended shortly before and was not uploaded yet
            if (openTime - (workout.getTime() + workout.getDuration()) <= 300L && duration + (openTime - endSec) < 86400L && workout.getUploadState() == 0L) {
                ArrayList<CacheItem> devices = store.getWorkoutDevices(workoutId);
                boolean found = false;
                for (int i = 0; i < devices.size(); i++) {
                    if (address.equalsIgnoreCase(devices.get(i).getAddress())) {
                        found = true;
                        break;
                    }
                }
                if (found) return workout;
                break;
            }
        }

        return null;
    }

    /**
     * Passes the static session's current state to its tracker with the current time, and sets the
     * finishing flag for state 3.
     */
    @Override
    public void onSessionState(LocationRequest request) {
        WorkoutTracker tracker = session.getTracker();
        boolean finished = session.getState() == 3;
        tracker.setMode(session.getState(), System.currentTimeMillis() / 1000L, finished);
    }

    /**
     * Locations reach the tracker only while the session state is 1.
     */
    @Override
    public void onSessionLocation(LocationRequest request, Location location) {
        if (session.getState() == 1) {
            session.getTracker().onLocation(location);
        }
    }

    /**
     * Only Q60Measure values are used: getSteps(true) becomes lastStepCount, and checkSedentary
     * runs with the measurement's timestamp as its time in milliseconds. A call that finds the
     * lock taken or measuring paused does nothing.
     */
    @Override
    public void onMeasurement(UUID uuid, Object o, BleDevice device) {
        if (o instanceof Q60Measure && measureLock.tryLock()) {
            try {
                if (!measuringPaused) {
                    Q60Measure measure = (Q60Measure) o;
                    long time = measure.getTimestamp();
                    lastStepCount = measure.getSteps(true);
                    checkSedentary(time);
                }
            } finally {
                measureLock.unlock();
            }
        }
    }

    /**
     * Sets up a live session: resets the tracker statics, builds a location filter, calls
     * store.cleanupWorkouts(1L), creates a workout id, starts the session's tracker with 1L and
     * posts the first tick. new Handler() binds to the calling thread's Looper, so the call must
     * come from a thread that has one, and the tick runs on that thread.
     */
    @Override
    public void onSessionStart(int type, int mode) {
        WorkoutTracker.lastOffsetA = -1;
        WorkoutTracker.lastOffsetB = -1;
        WorkoutTracker.gpsTotalDistance = -1;
        WorkoutTracker.gpsTotalSteps = -1;
        WorkoutTracker.lastOffsetE = -1;
        WorkoutTracker.lastOffsetF = -1;
        WorkoutTracker.fwDistance = -1;
        WorkoutTracker.fwDistAccuracy = -1;
        WorkoutTracker.lastOffsetI = -1;
        WorkoutTracker.lastOffsetJ = -1;
        WorkoutTracker.lastOffsetK = -1;
        startTime = SystemClock.elapsedRealtime();
        timeHandler = new Handler();
        locationFilter = new LocationFilter();
        deviceType = type;
        int model = AppSettings.getInstance(appContext).getDeviceModel();
        // For device models 18 and 19, heart rates come from Q6xHRMeasure values; otherwise from
        // Hrm10Measure values (see onSessionMeasurement).
        hrmMode = model == 18 || model == 19;
        // The filter starts strict, with an accuracy limit of 15; onFilterLocation relaxes it to
        // 50 after the first accepted location.
        locationFilter.setInterval(2000L);
        locationFilter.setMode(2);
        locationFilter.setMinAccuracy(15);
        locationFilter.setSpeedRange(0.11111112F, 277.7778F);
        HealthStore store = new HealthStore(appContext);
        store.cleanupWorkouts(1L);
        long now_ms = System.currentTimeMillis();
        // The id is shared by the session, its tracker and onSessionStop, which deletes it on
        // discard.
        long id = sessionId = store.createWorkoutId(now_ms / 1000L, type);
        (session = new LocationRequest(type, id, mode)).setStartTime(now_ms);
        session.getTracker().start(deviceType, appContext, now_ms, store, sessionId, 1L, true);
        timeHandler.postDelayed(timeRunnable, 1000L);
        if (this.uiListener != null) {
            this.uiListener.onSessionStarted(session, 0);
        }
    }

    /**
     * Sorts the records into action, list, heart-rate and location lists. With none at all it
     * reports status 2, and while an analysis runs it reports status 3 and keeps the current
     * lists. Otherwise it swaps in the new lists, stores the band's name and address for tagging,
     * and starts a thread that runs analyzeSleep with syncing set. The thread is built first but
     * started only at the end.
     */
    @Override
    public void onRecordsDownloaded(List<JPodRecord> list, BleDevice device) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                new Date(System.currentTimeMillis());
                syncing = true;
                ActivityTracker2.this.analyzeSleep();
                syncing = false;
            }
        };
        List<JPodActionRecord> actionList = new ArrayList<JPodActionRecord>();
        List<JPodListRecord> listRecords = new ArrayList<JPodListRecord>();
        List<HeartRateRecord> heartRateList = new ArrayList<HeartRateRecord>();
        List<LocationRecord> locationList = new ArrayList<LocationRecord>();
        for (JPodRecord record : list) {
            if (record instanceof JPodActionRecord) {
                actionList.add((JPodActionRecord) record);
                continue;
            }
            if (record instanceof JPodListRecord) {
                listRecords.add((JPodListRecord) record);
                continue;
            }
            if (record instanceof HeartRateRecord) {
                heartRateList.add((HeartRateRecord) record);
                continue;
            }
            if (record instanceof LocationRecord) {
                locationList.add((LocationRecord) record);
            }
        }
        new Date(System.currentTimeMillis());
        // Records of other types are ignored, so a batch holding only those counts as empty.
        if (listRecords.size() == 0 && actionList.size() == 0 && heartRateList.size() == 0 && locationList.size() == 0) {
            if (this.listener != null) {
                SyncResult result = new SyncResult();
                result.count = 0;
                result.status = 2;
                this.listener.onComplete(0, result);
            }
            return;
        }
        // While an analysis is running, its record lists stay untouched and status 3 is reported.
        if (this.analyzing) {
            if (this.listener != null) {
                SyncResult result = new SyncResult();
                result.count = 0;
                result.status = 3;
                this.listener.onComplete(0, result);
            }
            return;
        }
        // The old lists are cleared before the new ones take their place, so nothing from the
        // previous batch is analyzed again.
        if (this.sleepRecords != null) {
            this.sleepRecords.clear();
        }
        this.sleepRecords = listRecords;
        if (this.activityRecords != null) {
            this.activityRecords.clear();
        }
        this.activityRecords = actionList;
        if (this.pulseRecords != null) {
            this.pulseRecords.clear();
        }
        this.pulseRecords = heartRateList;
        if (this.locationRecords != null) {
            this.locationRecords.clear();
        }
        this.locationRecords = locationList;
        device.getModel();
        this.userName = device.getName();
        this.deviceAddress = device.getAddress();
        thread.start();
    }

    /**
     * Stops the tick first. A discard deletes the workout. Otherwise the tracker is moved to state
     * 2 if it is not there, then to state 3 with the finishing flag, in that order. The observer
     * gets 204 for a discard and 0 otherwise.
     */
    @Override
    public void onSessionStop(LocationRequest request, boolean discard) {
        timeHandler.removeCallbacks(timeRunnable);
        startTime = 0L;
        int code = 0;
        if (discard) {
            new HealthStore(appContext).deleteWorkout(sessionId);
        } else {
            long now_sec = System.currentTimeMillis() / 1000L;
            WorkoutTracker tracker = session.getTracker();
            if (session.getState() != 2) {
                session.setState(2);
                tracker.setMode(session.getState(), now_sec, false);
            }
            session.setState(3);
            tracker.setMode(session.getState(), now_sec, true);
        }
        if (this.uiListener != null) {
            this.uiListener.onSessionStopped(session, discard ? 204 : code);
        }
    }

    /**
     * Pause, resume and command results need no work here.
     */
    @Override
    public void onPause() {
    }

    /**
     * Restamps the location: the previous time plus the elapsed realtime between the two locations
     * in ms, or the wall clock for the first one. Elapsed realtime is monotonic, so times keep
     * rising even if the wall clock jumps. The filter's status and the location go to the tracker,
     * whose answer is returned.
     */
    @Override
    public boolean onFilterLocation(LocationRequest request, Location location, Location previous) {
        if (previous != null) {
            long elapsed = (location.getElapsedRealtimeNanos() - previous.getElapsedRealtimeNanos()) / 1000000L;
            location.setTime(previous.getTime() + elapsed);
        } else {
            location.setTime(System.currentTimeMillis());
        }
        // After the filter accepts a location, the accuracy limit is relaxed from 15 to 50 for the
        // rest of the session.
        if (locationFilter.accept(location, previous) && locationFilter.getMinAccuracy() != 50) {
            locationFilter.setMinAccuracy(50);
        }
        return session.getTracker().acceptLocation(locationFilter.getStatus(), location);
    }

    /**
     * Measurements count only while the session state is 1. Without hrmMode, an Hrm10Measure goes
     * to the tracker with the session's device info. A Q6xHRMeasure hands over its heart rate in
     * hrmMode and is passed on as a Q60Measure. A plain Q60Measure passes the session's last
     * stored measure instead of o.
     */
    @Override
    public void onSessionMeasurement(LocationRequest request, UUID uuid, Object o, BleDevice device) {
        device.getSerial();
        if (!hrmMode && o instanceof Hrm10Measure) {
            if (session.getState() == 1) {
                session.getTracker().onHrm10HeartRate(session.getDeviceInfo(), device);
            }
        } else if (o instanceof Q6xHRMeasure) {
            Q6xHRMeasure measure = (Q6xHRMeasure) o;
            if (session.getState() == 1) {
                WorkoutTracker tracker = session.getTracker();
                if (hrmMode && measure.hasHeartRate()) {
                    tracker.onQBandHeartRate(measure, device);
                }
                tracker.onMeasure((Q60Measure) o, device);
            }
        } else if (o instanceof Q60Measure) {
            if (session.getState() == 1) {
                session.getTracker().onMeasure((Q60Measure) session.getLastMeasure(), device);
            }
        }
    }

    @Override
    public void onCommandResult(BleGattConnection operation, BleDevice device, int result, int value) {
    }

    @Override
    public void onResume() {
    }
}
