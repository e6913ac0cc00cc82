/*
 * Prepares chart data for an inspect screen and hosts the child fragments that draw it. The static
 * helpers fill an InspectAttr: loadData builds the sample series and activity/sleep sessions for
 * one selected day, and buildSeries builds one bucket per day for week and month views. For day
 * buckets, fillEntryOnce computes each bucket's values on first use, and resolveSelection picks
 * the selected bucket, scanning forward for one that has data. The instance methods find child
 * fragments by container id and pass attributes and visibility only to those that are resumed.
 * They also set a page title and split the height of three panels on the first qualifying layout.
 */
package com.branotix.fenvazo.ui.inspect;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.branotix.fenvazo.R;

import app.fitness.AppSettings;
import app.training.DataManager;
import app.training.DayRecord;
import app.training.DevEvent;
import app.training.SyncConfig;
import app.training.TimeRange;
import app.training.WorkoutSummary2;
import app.util.AppUtils;
import util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Child fragments live in chart_container (main chart), chart_info_pane (summary) and
 * chart_summary_pane (chart summary). Every forwarding method checks that the target is resumed
 * before calling it.
 */
@SuppressLint("DefaultLocale")
public class InspectHostFragment extends InspectBaseFragment implements View.OnLayoutChangeListener {
    private static final String TAG = InspectHostFragment.class.getName();

    /**
     * Set by bindAttr from the page type: null for sleep, an empty string for unlisted pages, and
     * left unchanged when pageType is null.
     */
    String title;
    double scale;
    int pageIndex;

    /**
     * Returned as the root view by onCreateView except in InspectChartFragment instances. It is
     * the view whose height onLayoutChange splits between the three panels.
     */
    protected ViewGroup chartView;
    // Host 안에 담긴 View Group 들
    protected ViewGroup topPanel, middlePanel, bottomPanel;


    /**
     * A neighbouring chart fragment. onAttrUpdated forwards to it only when its class matches
     * chartClassFor for the current grouping and page.
     */
    protected WeakReference<InspectBaseFragment> hostRef;

    /**
     * Works out a bucket's own value from daily records, writing sum or max depending on the page.
     * Weight writes its average and sleep its seconds into sum, heart rate writes zone time into
     * max, and steps, distance and calories write sum through sumMetric. Any other page type, such
     * as PAGE_DURATION, leaves the bucket untouched.
     */
    private static void computeValue(DataManager dm, InspectAttr attr, InspectAttr.Bucket entry) {
        long value = 0;
        // Page code passed on to queryRangeSamples and sumMetric. sumMetric recognises only 104,
        // 109 and 105.
        int type = attr.currentPageCode();
        switch (attr.pageType) {
            case PAGE_WEIGHT: {
                // entry 기간 중 값이 있는 날자만을 대상으로 평균을 구한다.
                int startDay = NetworkUtils.dayIndex(entry.startMillis);
                int endDay = NetworkUtils.dayIndex(entry.endMillis);
                int count = 0;
                int sum = 0;
                // Both day indices are inclusive, and a day value of -1 means no reading. Example:
                // readings 70, -1 and 72 give count 2 and sum 142, so the bucket gets
                // Math.round(71.0) = 71.
                for (int idx = startDay; idx <= endDay; idx++) {
                    int waval = dm.getDayValueForId(idx);
                    if (waval != -1) {
                        count++;
                        sum +=  waval;
                    }
                }
                // -10000 is the same "no data" marker that bucketize and fillGaps use to break a
                // chart series.
                value = count == 0? -10000L: Math.round((double)sum / count);
                entry.sum = value;
                break;
            }

            case PAGE_SLEEP:
                // 인자로 받아온 entry 의 startMillis와 endMillis 를 확인하여
                // 그 기간 동안의 수면 시간을 모두 더한다.
                List<DayRecord> sleepInfos = dm.getItemsInRange(entry.startMillis, entry.endMillis, 1L);
                // Each record's totalMinutes is converted to seconds and null records are skipped.
                // Example: records of 420 and 30 minutes give 27000.
                Iterator<DayRecord> iterator = sleepInfos.iterator();
                while (iterator.hasNext()) {
                    DayRecord ev = iterator.next();
                    if (ev == null)
                        continue;
                    value += ev.getSleepStages().totalMinutes * 60L;
                }
                entry.sum = value;

                // The fallback runs only in day grouping when the records summed to zero. Its
                // result goes to max, so sum stays 0.
                if (value == 0 && attr.currentGrouping() == InspectAttr.Grouping.Days) {
                    // 수면 기록이 없으면 상태 4 구간 샘플 사이의 시간을 더한다.
                    DayRecord item = dm.getItemAt(entry.endMillis, 1L);
                    ArrayList<TimeRange> items = dm.queryRangeSamples(item, type);
                    TimeRange lastItem = null;
                    if (items != null) {
                        // Adds the start-time difference between each pair of consecutive samples
                        // that both carry value 4. Example: samples (1000,4), (1600,4) and
                        // (2200,2) add only 600.
                        for (TimeRange sample : items) {
                            if (lastItem != null) {
                                if (lastItem.getEnd() == 4 && sample.getEnd() == 4) {
                                    value += sample.getStart() - lastItem.getStart();
                                }
                            }
                            lastItem = sample;
                        }
                    }

                    entry.max = value;
                }
                break;

            case PAGE_HRATE:
                // Sums zone 3–6 times over every record in the bucket and clamps negative zone
                // times to 0. The total lands in max, and fillEntry compares it with the workout
                // duration that accumulateValues puts in sum.
                List<DayRecord> entries = dm.getItemsInRange(entry.startMillis, entry.endMillis, 1L);
                Iterator<DayRecord> iter = entries.iterator();
                int total = 0;
                while (iter.hasNext()) {
                    DayRecord ev = iter.next();
                    ev.fillZoneTimes(InspectUtils.appContext);
                    int zone3 = ev.getZone3Time();
                    int zone4 = ev.getZone4Time();
                    int zone5 = ev.getZone5Time();
                    int zone6 = ev.getZone6Time();

                    if (zone3 < 0)
                        zone3 = 0;
                    if (zone4 < 0)
                        zone4 = 0;
                    if (zone5 < 0)
                        zone5 = 0;
                    if (zone6 < 0)
                        zone6 = 0;

                    total += (zone3 + zone4 + zone5 + zone6);
                }
                entry.max = total;
                break;

            case PAGE_DISTANCE:
            case PAGE_STEP:
                // Steps and distance are summed with the page code, which sumMetric maps to the
                // matching per-record getter.
                sumMetric(dm, entry, type);
                break;

            case PAGE_COLORIE:
                sumMetric(dm, entry, type);

                // Rounds calories to the nearest thousand. 12499 gives round(12.499) = 12, so
                // 12000, while 12500 gives round(12.5) = 13, so 13000.
                entry.sum = Math.round((double) entry.sum / 1000D) * 1000L;
                break;
        }
    }

    /**
     * Adds workout totals within the bucket's range into whichever field computeValue did not use.
     * For most pages this is max; for heart rate, workout duration goes into sum, because zone
     * time already sits in max. Sleep returns with no change, although the workouts are still
     * fetched first.
     */
    private static void accumulateValues(DataManager dm, InspectAttr attr, InspectAttr.Bucket entry) {
        List<WorkoutSummary2> workouts = dm.getEntriesInRange(entry.startMillis, entry.endMillis);

        if (attr.pageType == InspectAttr.PageType.PAGE_SLEEP)
            return;

        // The target field is zeroed first, so calling this again on the same bucket replaces the
        // total instead of adding to it.
        if (attr.pageType == InspectAttr.PageType.PAGE_HRATE)
            entry.sum = 0;
        else
            entry.max = 0;

        for (WorkoutSummary2 w : workouts) {
            switch (attr.pageType) {
                case PAGE_DURATION:
                    entry.max += w.getDuration();
                    break;
                case PAGE_STEP:
                    // Negative step counts are clamped to 0 so they cannot lower the total.
                    entry.max += Math.max(0, w.getSteps());
                    break;
                case PAGE_DISTANCE:
                    // Distance is scaled by 100 as in sumMetric and buildSeries. The compound
                    // assignment truncates the double result to long.
                    entry.max += w.getDistance() * 100.0;
                    break;
                case PAGE_COLORIE:
                    entry.max += w.getCalories();
                    break;

                case PAGE_HRATE:
                    entry.sum += w.getDuration();
                    break;
            }
        }
    }


    /**
     * Sets attr.selectedBucket. The forward scan runs only while InspectAttr.initialized is set,
     * in day grouping, and when rangeStart is not today. In every other case it takes today's
     * bucket or the bucket for rangeStart. The flag is cleared afterwards, so the scan happens
     * once per initialisation.
     */
    private static void resolveSelection(InspectAttr attr) {
        InspectAttr.TimeBuckets series = attr.summaryGroups;
        long time = attr.rangeStart;
        Date todayDate, selDate;
        InspectAttr.Bucket firstPartEntry = null;

        if (InspectAttr.initialized && attr.currentGrouping() == InspectAttr.Grouping.Days) {
            todayDate = NetworkUtils.toDate(series.todayMillis);
            selDate = NetworkUtils.toDate(time);
            if (!NetworkUtils.isSameDay(todayDate, selDate)) {
                // A fresh DataManager serves the scan, since the caller passes none.
                DataManager dm = new DataManager(InspectUtils.appContext);
                firstPartEntry = series.getForTime(time);
                while (true) {
                    // 유효 값이 있는 entry 를 찾기 위해 다음 항목을 조사한다.
                    fillEntryOnce(dm, attr, firstPartEntry);
                    int idx = firstPartEntry.getLabelId();
                    // The scan stops at the first bucket with any nonzero sum or max.
                    if (firstPartEntry.sum != 0 || firstPartEntry.max != 0) {
                        break;
                    } else {
                        // Moves to the next label id, creating the bucket if it does not exist
                        // yet.
                        firstPartEntry = series.getOrCreate(++idx);
                    }

                    // This early return leaves both InspectAttr.initialized and
                    // attr.selectedBucket unchanged.
                    if (series.isReady())
                        return;

                    Date other = NetworkUtils.toDate(firstPartEntry.startMillis);
                    if (!NetworkUtils.isSameDay(other, selDate)) {
                        // 현재 선택 일자와 다른 날자를 찾았다면 원래 항목을 다시 가져 오도록 한다.
                        firstPartEntry = series.getForTime(time);
                        break;
                    }
                }
            } else {
                // 파라메터 값의 날자가 현재 날자와 같다면
                // 오늘 항목을 얻는다.
                firstPartEntry = series.getForTime(series.todayMillis);
            }
        }

        if (firstPartEntry == null)
            firstPartEntry = series.getForTime(time);


        InspectAttr.initialized = false;
        attr.selectedBucket = firstPartEntry;
    }

    /**
     * Returns the sample interval from the selected record's summary, or 5 when there is no
     * summary. loadData uses it as the padding step for fillGaps.
     */
    private static int resolveRate(DataManager dm, long selectedId) {
        SyncConfig sumEvent = dm.getItemSummary(selectedId);
        if (sumEvent == null)
            return 5;

        return sumEvent.getInterval();
    }

    /**
     * Groups time-ordered (time, value) samples into windows of rate seconds starting at
     * startTime. Each output point is a window start with the sum of its valid values, or -10000
     * when it has none. Example with start 0 and rate 600: (0,5), (300,-10000), (650,7), (1900,2)
     * give (0,5), (600,7), (1800,2), (2400,-10000). The empty window at 1200 gets no point.
     */
    private static List<TimeRange> bucketize(long startTime, List<TimeRange> procItems, int defaultRate) {
        if (defaultRate == 0)
            return null;

        int rate = defaultRate; // rate 간격으로 버킷화

        List<TimeRange> outItem = new ArrayList<>();
        Iterator<TimeRange> iteratorProc = procItems.iterator();

        long bucketSum = 0;
        int bucketCount = 0;

        long bh = startTime + rate;
        long lastTime = startTime;
        while (iteratorProc.hasNext()) {
            TimeRange k = iteratorProc.next();
            long pTime = k.getStart();  // epoch key, sec
            long pVal = k.getEnd();  // -10000L :계측값이 없는 구간
            if (pTime >= bh) {
                long v = bucketCount == 0? -10000L: bucketSum;  // 버킷에 계측값 존재하면 그 합을 넣고 없으면 -10000L (그래프 시리즈 break)
                outItem.add(new TimeRange(lastTime, v));
                // Advances window by window until the window holds pTime. Windows skipped here
                // produce no output point.
                while (pTime >= bh) {
                    lastTime = bh;
                    bh += rate;
                }
                // The sample that opens a new window seeds its sum, unless the sample is itself a
                // gap marker.
                if (pVal != -10000L) {
                    bucketSum = pVal;
                    bucketCount = 1;
                }
                else {
                    bucketSum = 0;
                    bucketCount = 0;
                }
            }
            else {
                if (pVal != -10000L) {
                    bucketSum += pVal;
                    bucketCount++;
                }
            }
        }

        // Flushes the window that was still open when the input ran out.
        long v = bucketCount == 0 ? -10000L : bucketSum; // 버킷에 계측값 존재하면 그 합을 넣고 없으면 -10000L (그래프 시리즈 break)
        outItem.add(new TimeRange(lastTime, v));

        // Closes the series with a break point at the end of the last window.
        long ts = bh;
        outItem.add(new TimeRange(ts, -10000L));

        return outItem;
    }

    /**
     * Only applies in day grouping. If the record at the bucket end has status 1, sum and max are
     * zeroed and true is returned, so fillEntry skips all computation but still marks the bucket
     * selected.
     */
    private static boolean isEmptyDay(InspectAttr attr, DataManager dm, InspectAttr.Bucket entry) {
        if (attr.currentGrouping() != InspectAttr.Grouping.Days)
            return false;

        // 일별 보기에서 데이터가 없는 날(status 1)이면
        // 값을 0 으로 두고 연산을 하지 않는다.
        DayRecord item = dm.getItemAt(entry.endMillis, 0);
        if (item != null) {
            if (item.getStatus() == 1) {
                entry.sum = entry.max = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Pads the samples so the chart breaks across gaps. A -10000 point is added at startTime or
     * endTime if the data does not reach them, and further -10000 points are inserted every
     * defaultRate seconds inside wider gaps. Example with rate 60: samples at 0 and 200 become 0,
     * 60, 120, 180, 200. Returns null for null or empty input.
     */
    private static List<TimeRange> fillGaps(long startTime, long endTime,
                                        List<TimeRange> orignItem, int defaultRate, int groupSize) {
        if (orignItem == null)
            return null;

        int sz = orignItem.size();
        if (sz == 0)
            return null;

        // 범위의 시작과 끝에 값이 없는 항목을 붙인다.
        List<TimeRange> baseItems = new ArrayList<>();
        baseItems.addAll(orignItem);

        List<TimeRange> itemInRange = new ArrayList<>();

        TimeRange fi = baseItems.get(0);
        if (fi.getStart() > startTime)
            baseItems.add(0, new TimeRange(startTime, -10000L));

        TimeRange li = baseItems.get(baseItems.size() - 1);
        if (li.getStart() < endTime)
            baseItems.add(new TimeRange(endTime, -10000L));

        Iterator<TimeRange> iterator = baseItems.iterator();
        Long lastTime = null;

        while (iterator.hasNext()) {
            TimeRange k = iterator.next();
            long pTime = k.getStart();  // epoch key, sec
            long pVal = k.getEnd();  // -10000L :계측값이 없는 구간
            if (lastTime == null)
                lastTime = pTime;
            // The strict comparison adds no padding when samples are exactly one rate apart. The
            // defaultRate check keeps a zero rate from looping forever.
            while (defaultRate != 0 && (lastTime + defaultRate) < pTime) { // 측정값 없는 구간은 rate 간격으로 -10000L 을 채운다
                lastTime += defaultRate;
                itemInRange.add(new TimeRange(lastTime, -10000L));
            }

            itemInRange.add(new TimeRange(pTime, pVal));
            lastTime = pTime;
        }

        return itemInRange;
    }


    /**
     * Does nothing, and leaves selected unset so a later call retries, when attr.zoneData is not
     * the controller's current reference. In workout-history mode only workout totals are used.
     * Otherwise the bucket's own value is computed first and workout totals are added after.
     */
    private static void fillEntry(DataManager dm, InspectAttr attr, InspectAttr.Bucket entry) {
        if (attr.zoneData != InspectController.currentRef.get())
            return;

        if (!isEmptyDay(attr, dm, entry)) {

            if(attr.historyMode == InspectAttr.HistoryMode.WORKOUT_HISTORY) {
                //workout history
                accumulateValues(dm, attr, entry);
            }
            else {

                computeValue(dm, attr, entry);

                // workout 값을 entry 에 반영
                accumulateValues(dm, attr, entry);

                if (attr.pageType == InspectAttr.PageType.PAGE_HRATE) {
                    // When zone time (max) exceeds workout duration (sum), the records are
                    // reloaded and computeValue runs again. For heart rate that rewrites only max,
                    // so the workout sum stays.
                    if (entry.max > entry.sum) {
                        // 레코드를 다시 읽은 뒤 값을 다시 계산한다.
                        List<DayRecord> entries = dm.getItemsInRange(entry.startMillis, entry.endMillis, 1L);
                        Iterator<DayRecord> iter = entries.iterator();
                        while (iter.hasNext()) {
                            DayRecord ev = iter.next();
                            ev.reload(InspectUtils.appContext);
                        }
                        computeValue(dm, attr, entry);
                    }
                }
            }
        }

        // 이 명령은 반드시 마지막에 위치해야 한다.
        entry.selected = true;
    }

    /**
     * Builds the detail series for attr.selectedPoint, which must be non-null because getRecordId
     * is called on it directly. Samples come from the selected record, or an empty list when its
     * id is 0. Non-sleep pages also get their session lists. Step, calorie and distance series are
     * then padded and bucketed into 600-second windows.
     */
    static void loadData(DataManager dm, InspectAttr attr) {
        DayRecord selected = attr.selectedPoint;
        long startTime = attr.windowStart;
        long endTime = attr.windowEnd;
        long t0 = System.currentTimeMillis();


        int pageCode = attr.currentPageCode();

        attr.cachedGroups = selected.getRecordId() == 0L
                ? new ArrayList<>()
                : dm.queryRangeSamples(selected, pageCode);

        if (attr.pageType != InspectAttr.PageType.PAGE_SLEEP) {
            collectSegments(dm, attr, startTime, endTime);
        }

        // 걸음, 거리 항목의 경우
        // 데이터 유무에 따라서 이 항목이 평가 되어야 한다.
        if (attr.pageType == InspectAttr.PageType.PAGE_STEP || attr.pageType == InspectAttr.PageType.PAGE_DISTANCE) {
            boolean hasData = false;
            for (TimeRange el : attr.cachedGroups) {
                // Both 0 and -10000 count as no data, so a step or distance day made only of zeros
                // is emptied.
                if (el.getEnd() != 0 && el.getEnd() != -10000L) {
                    hasData = true;
                    break;
                }
            }
            if (!hasData) {
                // 값이 없으면 빈 목록으로 만든다.
                attr.cachedGroups = new ArrayList<>();
            }
        }

        if (attr.pageType == InspectAttr.PageType.PAGE_SLEEP) {
            // 수면 샘플의 시작 시각을 분 단위로 맞춘다.

            List<TimeRange> cachedGroups = attr.cachedGroups;
            if (cachedGroups != null) {
                for (TimeRange e : cachedGroups) {
                    e.setStart(InspectAttr.roundToMinute(e.getStart()));
                }
            }
        }


        // Weight, heart-rate and sleep samples keep their original spacing; only the three summed
        // metrics are re-bucketed.
        switch (attr.pageType) {
            case PAGE_STEP:
            case PAGE_COLORIE:
            case PAGE_DISTANCE: {
                // 빈 구간을 채운 뒤 600초 단위로 버킷화한다.
                int rate = resolveRate(dm, selected.getRecordId());
                int maxNonActiveRate = 600;

                List<TimeRange> itemsA = fillGaps(startTime, endTime, attr.cachedGroups, rate, maxNonActiveRate);

                if (itemsA != null)
                    itemsA = bucketize(startTime, itemsA, maxNonActiveRate);

                // fillGaps or bucketize return null for empty input or a zero rate. The chart then
                // gets an empty list instead.
                if (itemsA == null)
                    itemsA = new ArrayList<>();

                attr.cachedGroups = itemsA;
                break;
            }
        }
    }

    /**
     * Builds attr.sessions, the active spans carrying type, steps and calories, from workouts or
     * from outdoor start/stop events. It also builds attr.filteredSessions from sleep-state sample
     * runs. Throughout, a Session's durationMillis holds an end time, not a length. Events are
     * read 24*60*60 beyond each side of the window, and workouts and sleep samples 172800, which
     * is twice that.
     */
    private static void collectSegments(DataManager dm, InspectAttr attr, long startTime, long endTime) {
        InspectAttr.Session currPeriod = null;
        List<DevEvent> evictQueue = dm.getTimeSeries(startTime - 24*60*60, endTime + 24*60*60);
        InspectAttr.Session activeSession = null;

        List<InspectAttr.Session> outActive = new ArrayList<>();
        List<InspectAttr.Session> outRaw = new ArrayList<>();

        boolean hasWorkouts = false;

        long lastRecordMillis = dm.getLastId();
        // The loop body runs once. Workouts are used only when startTime is at or after
        // toStartMillis of the last id; otherwise outdoor events are used instead.
        if (lastRecordMillis != 0) {
            while (true) {
                if (startTime < NetworkUtils.toStartMillis(lastRecordMillis)) {
                    break;
                }

                hasWorkouts = true;
                break;
            }
        }

        // 운동 기록이 있으면 기간 안의 운동을 활동 구간으로 추가한다.
        List<WorkoutSummary2> workouts = null;
        if (hasWorkouts) {
            workouts = dm.getEntriesInRange(startTime - 172800L, endTime + 172800L);
        }
        if (workouts != null) {
            for (WorkoutSummary2 w : workouts) {
                long ws = w.getStartTime();
                long we = ws + w.getDuration();
                // Workouts that do not overlap the window are skipped. A kept workout's end time
                // is its start plus its duration.
                if (ws > endTime || we < startTime)
                    continue;

                InspectAttr.Session session = new InspectAttr.Session();
                // w.getType() must be a valid ActivityType ordinal, since values() is indexed
                // directly.
                session.type = InspectAttr.ActivityType.values()[w.getType()];
                session.startMillis = ws;
                session.durationMillis = we;
                session.steps = Math.max(0L, w.getSteps());
                session.calories = w.getCalories();
                session.distance = (long) (w.getDistance() * 100.0);
                outActive.add(session);
            }
        }

        for (DevEvent dateTime : evictQueue) {
            long t = dateTime.getDateTime();
            int sq = (int) dateTime.getEventType();


            switch (sq) {
                // 101 opens a plain session unless it lies after the window, and 102 stores its
                // end time and releases it. A session still open when the events end carries into
                // the sleep pass below, where it can be extended or flushed into filteredSessions.
                case 101:
                    if (t > endTime)
                        break;

                    activeSession = new InspectAttr.Session();
                    activeSession.startMillis = t;
                    break;

                case 102:
                    if (t < startTime)
                        activeSession = null;

                    if (activeSession != null) {
                        activeSession.durationMillis = t;
                        activeSession = null;
                    }
                    break;

                case 301:
                case 351:
                    if (!hasWorkouts) {
                        if (t > endTime)
                            break;

                        currPeriod = new InspectAttr.Session();
                        currPeriod.type = InspectAttr.ActivityType.OUTDOOR_RUNNING_WALKING;
                        currPeriod.startMillis = t;
                    }
                    break;

                case 302:
                case 352:
                    if (t < startTime)
                        currPeriod = null;

                    if (currPeriod != null) {
                        currPeriod.durationMillis = t;
                        long rs = currPeriod.startMillis;
                        long re = currPeriod.durationMillis;
                        // Outdoor spans shorter than 300 are dropped. Kept spans are widened to
                        // whole minutes before steps (104) and calories (105) are aggregated,
                        // using the same codes sumMetric uses.
                        if (re - rs >= 300L) {
                            rs = InspectAttr.floorToMinute(rs);
                            re = InspectAttr.ceilToMinute(re);
                            currPeriod.steps = dm.getAggregate(104, rs, re);
                            currPeriod.calories = dm.getAggregate(105, rs, re);
                            outActive.add(currPeriod);
                        }
                        currPeriod = null;
                    }
                    break;
            }
        }

        DayRecord it = attr.selectedPoint;
        int type = InspectAttr.pageCode(InspectAttr.PageType.PAGE_SLEEP);
        List<TimeRange> events = dm.queryRangeSamples(it, type);

        // 샘플이 2개이고 첫 번째 상태가 4 이면 그 구간을 그대로 사용한다.
        if(events != null && events.size() == 2 && events.get(0).getEnd() == 4) {
            activeSession = new InspectAttr.Session();
            activeSession.startMillis = events.get(0).getStart();
            activeSession.durationMillis = events.get(1).getStart();
        }
        else {
            // Each valid sample opens a span reaching to the next sample's start, or extends the
            // current span when that span ends where the valid sample starts. When two neighbours
            // share a value, the span is flushed and the next sample starts fresh. Example:
            // (100,4), (200,3), (300,-10000) give one span, 100 to 300, flushed after the loop.
            List<TimeRange> items = dm.getSampleRange(type, startTime - 172800L, endTime + 172800L);
            if (items != null) {
                TimeRange prevItem = null;
                for (TimeRange el : items) {
                    if (prevItem != null && prevItem.getEnd() != -10000L) {

                        if (activeSession != null) {
                            if (activeSession.durationMillis == prevItem.getStart()) {
                                // 기간이 연속되면 구간을 연장한다.
                                activeSession.durationMillis = el.getStart();
                            } else {
                                // 기간이 중간에 끊기면 즉시 추가
                                outRaw.add(activeSession);
                                activeSession = null;
                            }
                        }

                        if (activeSession == null) {
                            activeSession = new InspectAttr.Session();
                            activeSession.startMillis = prevItem.getStart();
                            activeSession.durationMillis = el.getStart();
                        }
                        if (prevItem.getEnd() == el.getEnd()) {
                            outRaw.add(activeSession);
                            activeSession = null;
                            prevItem = null;

                            continue;
                        }
                    }
                    prevItem = el;
                }
            }
        }

        // Flushes the span that was still open when the samples ended.
        if (activeSession != null)
            outRaw.add(activeSession);

        // The chart draws and details the active ones (typed, with their steps) as its sessions,
        // and greys the bars inside the raw (sleep) spans.
        attr.sessions = outActive;
        attr.filteredSessions = outRaw;
    }

    /**
     * Returns null in day grouping. Otherwise it creates one bucket per day from rangeStart to
     * rangeEnd, using ZoneBucket for heart rate, and fills them from daily records or, for weight,
     * from day values. It also sets the series anchor, maxTime and minTime. Every bucket is marked
     * selected, so fillEntryOnce will not recompute them.
     */
    @Nullable
    static InspectAttr.TimeBuckets buildSeries(DataManager dm, InspectAttr attr) {
        InspectAttr.PageType type = attr.pageType;

        long s = attr.rangeStart;
        long e = attr.rangeEnd;

        if (attr.currentGrouping() == InspectAttr.Grouping.Days)
            return null;

        long historyMillis;
        InspectAttr.TimeBuckets summaryGroups = new InspectAttr.TimeBuckets();
        GregorianCalendar cal = new GregorianCalendar();

        List<DayRecord> items = null;

        if (type != InspectAttr.PageType.PAGE_WEIGHT) {
            items = dm.getItemsInRange(s, e, 1L);
        }
        summaryGroups.setGrouping(attr.currentGrouping());

        int idx = 0;
        while (true) {
            long start = NetworkUtils.addDays(idx, s);
            if (start > e)
                break;

            InspectAttr.Bucket entry;
            boolean isHeartRate = type == InspectAttr.PageType.PAGE_HRATE;
            if (isHeartRate) {
                entry = new InspectAttr.ZoneBucket();
            } else {
                entry = new InspectAttr.Bucket();
            }
            summaryGroups.putBucket(idx, entry);
            entry.startMillis = start;
            cal.setTime(NetworkUtils.toDate(start));

            // Calendar.MONTH is zero-based, so March (2) becomes 3.
            int month = cal.get(Calendar.MONTH) - 0 + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);

            entry.label = "month:" + month;
            entry.subLabel = "day:" + day;

            entry.setLabelId(idx);
            entry.selected = true;
            idx++;
        }

        double sum = 0;
        long iu = 0;

        // 날자 시리즈의 각 항목에
        // 테이블에서 추출한 값을 입력
        double after = 0;
        if (type != InspectAttr.PageType.PAGE_WEIGHT) {
            Iterator<DayRecord> iter = items.iterator();
            while (iter.hasNext()) {
                DayRecord ev = iter.next();
                if (ev == null)
                    continue;

                long time = ev.getDayTime();
                // The index is days since rangeStart. getOrCreate also covers records that fall
                // outside the buckets created above.
                int index = AppUtils.daysBetween(time, s);

                InspectAttr.Bucket entry = summaryGroups.getOrCreate(index);

                // Records failing this check are skipped for every page, leaving their bucket's
                // sum as it was.
                if (!ev.hasCompCalories(dm))
                    continue;

                // PageType 순번에 따라 분기
                double value = 0;
                long v;
                // Branches are bound to PageType declaration order, so reordering the enum changes
                // which branch runs.
                switch (type.ordinal()) {
                    case 6:
                        // 심박 구간별 시간
                        ev.fillZoneTimes(InspectUtils.appContext);

                        InspectAttr.ZoneBucket ze = null;
                        int hr0 = ev.getZone0Time();
                        int hr1 = ev.getZone1Time();
                        int hr2 = ev.getZone2Time();
                        int hr3 = ev.getZone3Time();
                        int hr4 = ev.getZone4Time();
                        int hr5 = ev.getZone5Time();
                        int hr6 = ev.getZone6Time();

                        if (entry instanceof InspectAttr.ZoneBucket)
                            ze = (InspectAttr.ZoneBucket)entry;
                        else
                            summaryGroups.putBucket(index, ze = new InspectAttr.ZoneBucket(entry));

                        // Folds the seven zone times into five after clamping negatives: zones
                        // 0+1, 2, 3, 4, and 5+6. Example: 10, 5, 20, 30, 15, 8, 2 become [15, 20,
                        // 30, 15, 10].
                        ze.zoneValues = new long[5];
                        hr0 = Math.max(hr0, 0);
                        hr1 = Math.max(hr1, 0);
                        ze.zoneValues[0] = hr0 + hr1;
                        hr2 = Math.max(hr2, 0);
                        ze.zoneValues[1] = hr2;
                        hr3 = Math.max(hr3, 0);
                        ze.zoneValues[2] = hr3;
                        hr4 = Math.max(hr4, 0);
                        ze.zoneValues[3] = hr4;
                        hr5 = Math.max(hr5, 0);
                        hr6 = Math.max(hr6, 0);
                        ze.zoneValues[4] = hr5 + hr6;

                        ze.zoneStart = ev.getRestHr();
                        ze.zoneEnd = Math.max(-1, ev.getSleepMinHr());

                        historyMillis = summaryGroups.maxTime;
                        // maxTime tracks the largest per-day total of folded zones 1–4, leaving
                        // out folded zone 0.
                        summaryGroups.maxTime = Math.max(historyMillis, ze.zoneValues[1] + ze.zoneValues[2] + ze.zoneValues[3] + ze.zoneValues[4]);
                        break;
                    case 0:
                        v = ev.getCompSteps(dm);
                        value = Math.max(0L, v);
                        break;
                    case 1:
                        v = ev.getCompCalories(dm);
                        value = Math.max(0L, v);
                        break;
                    case 4:
                        value = ev.getCompDistance(dm);
                        value = Math.max(0, value);
                        value *= 100;
                        break;
                    case 2:
                        value = ev.getTotalSleepTime();
                        // Sleep also stores deep plus REM time in count and sleep efficiency in
                        // min.
                        entry.count = ev.getDeepSleepTime() + ev.getRemSleepTime();

                        entry.min = ev.getSleepStages().efficiency;
                        break;
                    default:
                        break;
                }
                after += value;
                // Unmatched pages store 0, and the cast truncates fractional values.
                entry.sum = (long) value;

                // iu counts days with a positive value; it is the divisor for the average below.
                if (entry.sum > 0)
                    iu++;
            }
        }
        else {
            //몸무게 Summary
            for (Integer k : summaryGroups.keys()) {
                InspectAttr.Bucket entry = summaryGroups.getOrCreate(k);
                // idx is reused to hold the weight value, where -1 means that day has none.
                idx = dm.getDayValue(entry.startMillis);
                if (idx == -1)
                    continue;

                double value = idx;
                after += value;
                entry.sum = (long) value;

                if (entry.sum > 0)
                    iu++;
            }
        }

        summaryGroups.anchor = (long) after;
        if (type == InspectAttr.PageType.PAGE_HRATE)
            summaryGroups.maxTime = summaryGroups.maxTime == 0? -1: summaryGroups.maxTime;
        else
            summaryGroups.maxTime = iu != 0 ? Math.round(after / iu) : -1;

        AppSettings prf = AppSettings.getInstance(InspectUtils.appContext);

        // Only steps and calories have a goal line; other pages leave minTime as it was.
        switch (type) {
            case PAGE_STEP:
                summaryGroups.minTime = prf.getStepGoal();
                break;
            case PAGE_COLORIE:
                summaryGroups.minTime = prf.getCalorieGoal();
                break;
        }

        return summaryGroups;
    }

    static void refreshSelection(InspectAttr attr) {
        resolveSelection(attr);
    }

    /**
     * Sums per-record steps (104), distance × 100 (109) or calories (105). A null or empty record
     * list leaves sum untouched, and any other code leaves sum at 0.
     */
    private static void sumMetric(DataManager dm, InspectAttr.Bucket entry, int code) {
        List<DayRecord> entries = dm.getItemsInRange(entry.startMillis, entry.endMillis, 1L);
        if (entries == null || entries.isEmpty())
            return;

        entry.sum = 0;

        Iterator<DayRecord> iter = entries.iterator();
        while (iter.hasNext()) {
            DayRecord ev = iter.next();
            switch (code) {
                case 104:
                    entry.sum += ev.getCompSteps(dm);
                    break;
                case 109:
                    entry.sum += ev.getCompDistance(dm) * 100;
                    break;
                case 105:
                    entry.sum += ev.getCompCalories(dm);
                    break;
            }
        }
    }

    /**
     * Locks on the bucket so two callers cannot fill it at the same time. Because fillEntry sets
     * selected last, a caller that waited then sees a finished bucket and returns.
     */
    static void fillEntryOnce(DataManager dm, InspectAttr attr, InspectAttr.Bucket entry) {
        synchronized (entry) {
            if (!entry.selected)
                fillEntry(dm, attr, entry);
        }
    }

    /**
     * Forwards the new attributes to the hostRef fragment only if it is resumed and is an instance
     * of the class chartClassFor picks. With a null attr, the selected fragment is shown and the
     * neighbour still receives null.
     */
    @Override
    protected void onAttrUpdated(InspectAttr attr) {
        // 그래프와 요약 화면에 대한 update 처리

        InspectBaseFragment neighbor = this.hostRef != null ? this.hostRef.get() : null;

        if (attr != null) {
            Class<?> cls = chartClassFor(attr.currentGrouping(), attr.pageType);

            if (!cls.isInstance(neighbor))
                neighbor = null;
        }
        else {//Attr 이 null 인 경우
            findHostFragment().showSelectedFragment();
        }

        if(neighbor != null && neighbor.isResumed())
            neighbor.onAttrUpdated(attr);
    }

    /**
     * Rebinds the resumed main and summary children, then derives the title from the page. Weight
     * picks a short or long label depending on InspectUtils.useShortLabel, and distance uses the
     * unit text.
     */
    @Override
    protected void bindAttr(InspectAttr attr) {
        InspectBaseFragment child = getMainChild();
        InspectSummaryFragment summaryChild = getSummaryChild();

        if (isFragmentResumed(child)) {
            child.bindAttr(attr);
        }
        if (isFragmentResumed(summaryChild)) {
            summaryChild.bindAttr(attr);
        }

        if (attr != null) {
            if (attr.pageType != null) {
                int sid;
                switch(attr.pageType) {
                    case PAGE_WEIGHT:
                        sid = InspectUtils.useShortLabel ? 2131559355 : 2131559358;
                        title = getString(sid);
                        break;
                    case PAGE_HRATE:
                        sid = 2131559718;
                        title = getString(sid);
                        break;
                    case PAGE_STEP:
                        sid = 2131559362;
                        title = getString(sid);
                        break;
                    case PAGE_COLORIE:
                        sid = 2131559354;
                        title = getString(sid);
                        break;
                    case PAGE_DISTANCE:
                        title = InspectUtils.getDistanceUnit();
                        break;
                    case PAGE_SLEEP:
                        title = null;
                        break;

                    default:
                        title = "";
                        break;
                }
            }


        }
    }

    /**
     * Only the main child hears about visibility changes; the chart summary is reached through
     * setChartVisibility.
     */
    @Override
    protected void onVisibilityChanged(boolean flag) {

        InspectBaseFragment child = getMainChild();
        if (isFragmentResumed(child)) {
            child.onVisibilityChanged(flag);
        }
    }

    /**
     * Returns the main child only when it is an instance of cls, otherwise null.
     */
    protected InspectBaseFragment getChildOfType(Class cls) {
        InspectBaseFragment child = getMainChild();
        if (cls.isInstance(child))
            return (InspectBaseFragment)child;

        return null;
    }

    protected InspectSummaryFragment getSummaryChild() {
        FragmentManager cfm = getChildFragmentManager();
        return (InspectSummaryFragment) cfm.findFragmentById(R.id.chart_info_pane);
    }

    /**
     * Day grouping maps weight, heart rate and the remaining pages to their own chart types. Weeks
     * and Months share one chart, except heart rate. Any other grouping returns null.
     */
    Class<? extends InspectBaseFragment> chartClassFor(InspectAttr.Grouping grouping, InspectAttr.PageType pageType) {
        Class<? extends InspectBaseFragment> chartClass = null;
        switch (grouping) {
            case Days:
                switch (pageType) {
                    case PAGE_WEIGHT:
                        chartClass = BmiFragment.class;
                        break;
                    case PAGE_HRATE:
                        chartClass = InspectTabsFragment.class;
                        break;
                    default:
                        chartClass = TimeChartFragment.class;
                        break;
                }
                break;

            case Weeks:
            case Months:
                if (pageType == InspectAttr.PageType.PAGE_HRATE)
                    chartClass = HeartRateFragment.class;
                else
                    chartClass = InspectWeeklyFragment.class;
                break;
        }

        return chartClass;
    }

    /**
     * Returns null unless the chart-summary child is resumed.
     */
    View getChartView() {
        SummaryFragment child = getChartChild();
        if (!isFragmentResumed(child))
            return null;

        return child.chart;
    }


    protected SummaryFragment getChartChild() {
        FragmentManager cfm = getChildFragmentManager();
        return (SummaryFragment) cfm.findFragmentById(R.id.chart_summary_pane);
    }


    protected TimeChartFragment getDetailChild() {
        return (TimeChartFragment) getChildOfType(TimeChartFragment.class);
    }

    protected InspectBaseFragment getMainChild() {
        FragmentManager cfm = getChildFragmentManager();
        return (InspectBaseFragment) cfm.findFragmentById(R.id.chart_container);
    }

    protected void resetChart() {
        SummaryFragment child = getChartChild();
        if(isFragmentResumed(child))
            child.refreshChart();
    }

    public void refreshDetail() {
        TimeChartFragment child = getDetailChild();
        if (!isFragmentResumed(child))
            return;

        child.resetValueViews();
    }

    protected void updateChart(InspectAttr attr) {
        SummaryFragment child = getChartChild();
        if (isFragmentResumed(child))
            child.onAttrUpdated(attr);
    }

    public void refreshChart() {
        SummaryFragment child = getChartChild();
        if (!isFragmentResumed(child))
            return;

        child.updateCursorInfo();
    }

    void setChartMessage(boolean flag, String message) {
        SummaryFragment child = getChartChild();
        if (isFragmentResumed(child))
            child.refreshCursor(flag, message);
    }

    void setChartVisibility(boolean visible) {
        SummaryFragment child = getChartChild();
        if (isFragmentResumed(child))
            child.onVisibilityChanged(visible);
    }

    /**
     * The superclass result is discarded. InspectChartFragment instances return no root view, and
     * other instances return chartView as it stands.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        super.onCreateView(inflater, container, state);

        View rootView = null;

        // 이 프래그먼트는 자체 View 가 없음
        if (this instanceof InspectChartFragment) {
            rootView = null;
        }
        else {
            rootView = chartView;
        }

        return rootView;
    }

    /**
     * Rebinds on every resume, so the children and the title reflect the latest attributes.
     */
    @Override
    public void onResume() {
        super.onResume();
        bindAttr(attr);

    }

    /**
     * Removes itself on the first layout while resumed, so the split happens at most once even
     * when the height is below the threshold. At 1425 or more, height is split 8:3:8 out of 19.
     * Example: 1900 gives 800, 300 and 800.
     */
    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        if (!isResumed())
            return;

        v.removeOnLayoutChangeListener(this);
        if (v == chartView) {
            int largeHeight;
            int height = chartView.getHeight();
            if (height >= 1425) {
                largeHeight = height * 8 / 19;
                int smallHeight = height * 3 / 19;
                ViewGroup.LayoutParams params = topPanel.getLayoutParams();
                params.height = largeHeight;
                topPanel.setLayoutParams(params);
                params = middlePanel.getLayoutParams();
                params.height = smallHeight;
                middlePanel.setLayoutParams(params);
                params = bottomPanel.getLayoutParams();
                params.height = largeHeight;
                bottomPanel.setLayoutParams(params);
            }
        }
    }


}
