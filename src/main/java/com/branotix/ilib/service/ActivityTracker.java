package com.branotix.ilib.service;

import android.content.Context;

import app.training.TimeRange;
import app.training.DayRecord;
import app.training.HistoryEntry;
import app.training.HealthStore;
import app.training.HeartRateSample;
import app.training.HistorySettings;
import app.training.WorkoutSample;
import app.training.WorkoutSummary2;
import app.training.CacheItem;
import logging.Logger;
import app.fitness.AppSettings;
import util.NetworkUtils;
import util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

// Record types: 104 steps, 105 calories, 107 sleep states, 109 distance.
public class ActivityTracker {
    /**
     * Tag passed to Logger by every log call in this class.
     */
    private static final String TAG;
    /**
     * Class-wide monitor held by the static store helpers and by deleteDiaryRecords,
     * deleteDayHistory and loadRecords, so those record reads, sums and deletions run one at a
     * time across all instances.
     */
    private static Object LOCK;
    /**
     * Highest cadence seen by processSample; init starts it at -1, so the first nonnegative
     * cadence replaces it.
     */
    public long maxCadence;
    /**
     * Flags of the sample processed this tick, -1 when there is none; onTick resets it to -1 at
     * the start of each tick, and processSample copies it into each StateRecord.
     */
    private short sampleFlags;
    public long eventAverage;
    /**
     * Ticks left before a step-counter or tracker session counts as stopped. It is set to 31 on
     * every tick with a real sample and decremented later in that same tick, so speed is cleared
     * on the 30th following tick without a sample.
     */
    private short idleCountdown;
    public long extraValue;
    /**
     * Epoch second of the latest non-empty sample, 0 when unknown. onTick measures the interval
     * between samples from it, and resume and the idle transition zero it so that no interval is
     * measured across a pause.
     */
    private long lastSampleSec;
    /**
     * Running sum and count of nonzero cadences; avgCadence is their integer quotient, and restore
     * rebuilds the sum as count × stored average.
     */
    private long cadenceSum;
    private long deviceFlags;
    private long cadenceCount;
    /**
     * When false on a sleep device, updateCalorie adds no calories for the tick.
     */
    private boolean trackingActive;
    /**
     * Restored as eventCount × eventAverage together with eventTotal, so the average can be
     * continued after a restart.
     */
    private long eventWeightedSum;
    /**
     * Sleep state toggled by setSleeping. While it is true, addStepEvent adds mark offsets to
     * sample flags, and updateCalories skips its first-call baseline reload.
     */
    private boolean sleeping;
    private long eventTotal;
    /**
     * Session start in epoch seconds. DayBucket offsets and totalElapsed are seconds relative to
     * it, so an absolute time is startTime + offset. combineDay temporarily swaps it for a day
     * start.
     */
    private long startTime;
    /**
     * Set by processSample when the sample has no steps, no events and flags -1; onTick then
     * treats the tick as having no sample.
     */
    private boolean emptySample;
    /**
     * End of the last sleep segment relative to startTime, plus one. The stored diary duration is
     * the larger of this and totalElapsed.
     */
    private long segmentsEnd;
    private boolean idleReported;
    private Context appContext;
    /**
     * Epoch second of the previous tick. onTick measures its delta from here, so it must be
     * anchored (onEvent 1 or 2, resume, or restore) before ticks begin.
     */
    private long lastTickTime;
    /**
     * age, isMale, weightKg and heightCm come from AppSettings in init (weight defaults to 65 and
     * height to 175 when unset) or from the diary in restore, and they feed every calorie formula
     * here.
     */
    private int age;
    /**
     * Seconds credited to ticks that followed a non-resting tick; onTick adds the time since
     * movingSince.
     */
    public long movingTime;
    private boolean isMale;
    public double movingDistance;
    private float weightKg;
    /**
     * Epoch second from which the current non-resting stretch is credited, or -1 while resting.
     */
    private long movingSince;
    private float heightCm;
    /**
     * distanceMeters as it stood at the start of the tick, so the difference after the tick is the
     * distance credited to moving.
     */
    private double movingStartDistance;
    private short maxHeartRate;
    /**
     * Either 1.2 or 1.5, chosen in init from settings; it multiplies the basal rate to give
     * restingCaloriesPerSec.
     */
    private double restingFactor;
    private short prevCadence;
    /**
     * 55% of maxHeartRate; below it, calorieForHeartRate returns the resting rate.
     */
    private long hrThreshold;
    private short prevClimbHeight;
    /**
     * Basal rate from NetworkUtils.getCalorieRate. updateCalories checks device totals against
     * multiples of it.
     */
    private double basalRate;
    private boolean resetSteps;
    private double halfBasalRate;
    private boolean resetCalories;
    /**
     * basalRate × restingFactor. It is the per-second rate charged when not moving, and the floor
     * for heart-rate calories.
     */
    private double restingCaloriesPerSec;
    /**
     * Steps in this tick's sample, -1 when there is none. onTick resets it each tick, and
     * pushBucket stores it when no tracker is attached.
     */
    private short sampleSteps;
    /**
     * Largest plausible per-second calorie rate: the walking rate at 18000 m/h, raised to the
     * heart-rate rate at 1.5 × max heart rate when that is larger. updateCalories uses it to
     * reject or redistribute jumps.
     */
    private double maxCalorieRate;
    private long totalSampleSteps;
    /**
     * Nineteen per-second rates built in init: the resting rate in entries 0–2, then the walking
     * factors in ascending speed.
     */
    private double[] speedCalorieTable;
    private short prevSampleSteps;
    /**
     * True when settings supplied their own stride table; strideIndex then offsets cadence by 85
     * instead of 95.
     */
    private boolean customStrideTable;
    /**
     * Calories for the current tick as rounded by updateCalorie. It is -1 until set, and onTick
     * resets it to -1 at the start of each tick.
     */
    private double calorieValue;
    /**
     * Stride lengths in centimeters, indexed by strideIndex. The table needs at least 14 entries,
     * because the index reaches 13.
     */
    private int[] strideTable;
    private long calorieTotal;
    private boolean sleepDevice;
    private double prevCalorieValue;
    private HealthStore store;
    /**
     * Steps gained from the tracker since the last bucket, -1 when there are none. updateSteps
     * adds to it, and pushBucket consumes it and resets it to -1.
     */
    private short deviceSteps;
    private int bufferLimit;
    WorkoutTracker.CalorieModel profile;
    /**
     * Device step total from the last reading; updateSteps measures each new reading's gain
     * against it.
     */
    private long lastDeviceSteps;
    public long diaryId;
    private long lastStepTime;
    /**
     * Number of slots in buckets (2880 after init). Data mapped to a slot at or beyond it is
     * dropped.
     */
    private int maxBucketCount;
    /**
     * OR of device-type bits from the diary's stored tags plus those added by setDevice;
     * isStepCounter and hasTrackerDevice test it.
     */
    public long flags;
    private short prevDeviceSteps;
    /**
     * True when the current zone offset differs from the diary's stored one. A negative calorie
     * gain is then discarded instead of being redistributed.
     */
    private boolean timeZoneChanged;
    private boolean stepsDirty;
    public long lastTick;
    private double deviceCalories;
    /**
     * Offset, in seconds from startTime, that closes the current bucket. Ticks before it are
     * queued, and the first tick reaching or passing it commits the bucket, after which it
     * advances by bucketSeconds.
     */
    private long nextBucketTime;
    /**
     * Seconds from startTime to the latest tick, summed from tick deltas; it becomes each tick's
     * bucket offset.
     */
    public long totalElapsed;
    private long lastDeviceCalories;
    /**
     * distanceMeters truncated to whole meters.
     */
    public long totalDistance;
    private long lastCalorieTime;
    public double currentDistance;
    private double prevDeviceCalories;
    /**
     * Fixed-size history of intervals. Slots below bucketIndex hold committed values, and -1 in a
     * field means no data for that interval.
     */
    private DayBucket[] buckets;
    /**
     * Seconds asleep, summed by setSleeping at each wake-up.
     */
    public long sleepTime;
    private boolean caloriesDirty;
    private long diaryEnd;
    /**
     * Length of the latest completed sleep. applySleepSegments removes it again for a lone stage-4
     * segment.
     */
    private long lastSleepSpan;
    private short prevSampleMode;
    private long sleepStart;
    private short prevSampleFlags;
    private long sleepState2Time;
    private long prevSpeed;
    private long sleepState1Time;
    private long prevPace;
    private long sleepState3Time;
    private long prevSampleSec;
    /**
     * Sleep time not covered by states 1–3, recomputed as sleepTime minus their sum before saving.
     */
    private long sleepOtherTime;
    /**
     * Session distance in meters, summed from sample distances in onTick.
     */
    private double distanceMeters;
    /**
     * Sleep rating from 0 to 5; applySleepSegments lowers it by at most one step per call.
     */
    private long sleepScore;
    /**
     * Meters gained since the last bucket, -1 when there are none. pushBucket stores it in
     * centimeters and resets it.
     */
    private double bucketDistance;
    /**
     * Current speed in meters per hour (sample meters × 3600 / seconds), -1 when unknown.
     */
    public long speed;
    private double activeDistance;
    /**
     * Seconds per kilometer, computed as 3600000 / speed; it is -1 when speed is 0 or unknown.
     * Example: 5040 m/h gives 714.
     */
    public long pace;
    private long activeTime;
    public long maxSpeed;
    private String tagName;
    private long paceAtMaxSpeed;
    private String tagInfo;
    /**
     * distanceMeters × 3600 / totalElapsed, capped at maxSpeed.
     */
    public long avgSpeed;
    private boolean noSamples;
    /**
     * Speed over the intervals between samples only; updateActiveSpeed clamps it.
     */
    public long activeSpeed;
    /**
     * True once a stop has been recorded, so the idle StateRecord is queued only once per stop; a
     * new sample clears it.
     */
    private boolean idle;
    public long activePace;
    /**
     * Speed derived from the latest sample. Values below 1000 m/h are set to 0, and onTick copies
     * it into speed.
     */
    private long sampleSpeed;
    public long eventCount;
    private short climbHeightCm;
    public short cadence;
    /**
     * Climbs still to be charged; updateCalorie adds their energy and then zeroes the count.
     */
    public long climbCount;
    public long avgCadence;
    private short sampleMode;
    /**
     * Holds the single StepSample being filled for the current second. addStepEvent writes to it,
     * and onTick consumes and clears it.
     */
    private SampleSlot[] sampleSlots = new SampleSlot[1];
    /**
     * StateRecords produced by processSample and by idle transitions; clearPendingRecords empties
     * the list at session end.
     */
    private ArrayList<StateRecord> pendingRecords = new ArrayList<>();
    /**
     * Guards buckets, bucketIndex and the readers that turn them into record lists.
     */
    private Object bucketLock = new Object();
    /**
     * Length of one bucket in seconds. init sets 60, and restore takes the saved value from the
     * history settings.
     */
    private short bucketSeconds = 60;
    /**
     * Tick buckets queued until the current interval closes; addBucket then sums them into one
     * slot.
     */
    private ArrayList<DayBucket> pendingBuckets = new ArrayList<>();
    /**
     * Number of slots in use. Readers iterate over 0..bucketIndex-1, and each commit sets it to
     * the committed slot plus one.
     */
    private short bucketIndex = 0;

    static {
        TAG = "a";
        LOCK = new Object();
    }

    /**
     * Turns the distance field of the used buckets into a record list. Each bucket with data
     * yields (startTime + offset, value), and the first empty bucket after data yields one gap
     * marker, so a run of empty buckets costs one marker and leading empty buckets cost none.
     * Example: distances 5, -1, -1, 7 give (t0,5), (t1,-10000), (t3,7). A single-entry list is
     * discarded when bucket 0's offset equals startTime.
     */
    private ArrayList<TimeRange> combinedDistance(boolean log) {
        ArrayList<TimeRange> list = new ArrayList<>();
        synchronized (bucketLock) {
            int gap = 1;
            for (int i = 0; i < bucketIndex; i++) {
                if (this.buckets[i].distance != -1L) {
                    if (log) {
                        Date date = new Date((startTime + this.buckets[i].offset) * 1000L);
                        long year = date.getYear() + 1900;
                        long month = date.getMonth() + 1;
                        long day = date.getDate();
                        Logger.print(TAG,
                                "W:COMBINED_T(" + i + ") dist = " + this.buckets[i].distance + "(cm) ... " + year + "/"
                                + month + "/" + day + " " + date.getHours() + ":" + date.getMinutes() + ":"
                                + date.getSeconds() + " ... " + this.buckets[i].offset + " (sec)");
                    }
                    DayBucket[] buckets = this.buckets;
                    long distance = buckets[i].distance;
                    list.add(new TimeRange(startTime + buckets[i].offset, buckets[i].distance));
                    gap = 0;
                } else if (gap == 0) {
                    if (log) {
                        Date date = new Date((startTime + this.buckets[i].offset) * 1000L);
                        long year = date.getYear() + 1900;
                        long month = date.getMonth() + 1;
                        long day = date.getDate();
                        Logger.print(TAG,
                                "W:COMBINED_T(" + i + ") dist loss data ... " + year + "/" + month + "/" + day + " "
                                + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds() + " ... "
                                + this.buckets[i].offset + " (sec)");
                    }
                    // -10000 is the gap marker; mergeCombined, restoreHistory, summarizeDiary and
                    // the step and calorie baselines all skip it.
                    list.add(new TimeRange(startTime + this.buckets[i].offset, -10000L));
                    gap = 1;
                }
            }
            if (list.size() == 1 && this.buckets[0].offset == startTime) {
                list.clear();
            }
            return list;
        }
    }

    /**
     * Same conversion as combinedDistance over the distance field. The two differ only in the
     * DIARY_T prefix of their log lines; saveHistory uses this one.
     */
    private ArrayList<TimeRange> diaryDistance(boolean log) {
        ArrayList<TimeRange> list = new ArrayList<>();
        synchronized (bucketLock) {
            int gap = 1;
            for (int i = 0; i < bucketIndex; i++) {
                if (this.buckets[i].distance != -1L) {
                    if (log) {
                        Date date = new Date((startTime + this.buckets[i].offset) * 1000L);
                        long year = date.getYear() + 1900;
                        long month = date.getMonth() + 1;
                        long day = date.getDate();
                        Logger.print(TAG,
                                "W:DIARY_T(" + i + ") dist = " + this.buckets[i].distance + "(cm) ... " + year + "/"
                                + month + "/" + day + " " + date.getHours() + ":" + date.getMinutes() + ":"
                                + date.getSeconds() + " ... " + this.buckets[i].offset + " (sec)");
                    }
                    DayBucket[] buckets = this.buckets;
                    long distance = buckets[i].distance;
                    list.add(new TimeRange(startTime + buckets[i].offset, buckets[i].distance));
                    gap = 0;
                } else if (gap == 0) {
                    if (log) {
                        Date date = new Date((startTime + this.buckets[i].offset) * 1000L);
                        long year = date.getYear() + 1900;
                        long month = date.getMonth() + 1;
                        long day = date.getDate();
                        Logger.print(TAG,
                                "W:DIARY_T(" + i + ") dist loss data ... " + year + "/" + month + "/" + day + " "
                                + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds() + " ... "
                                + this.buckets[i].offset + " (sec)");
                    }
                    list.add(new TimeRange(startTime + this.buckets[i].offset, -10000L));
                    gap = 1;
                }
            }
            if (list.size() == 1 && this.buckets[0].offset == startTime) {
                list.clear();
            }
            return list;
        }
    }

    /**
     * Builds the step record list the same way, over the steps field, where -1 is the empty value.
     * combineDay reads it back after merging a day's records.
     */
    private ArrayList<TimeRange> combinedSteps(boolean log) {
        ArrayList<TimeRange> list = new ArrayList<>();
        synchronized (bucketLock) {
            int gap = 1;
            for (int i = 0; i < bucketIndex; i++) {
                if (this.buckets[i].steps != -1) {
                    if (log) {
                        Date date = new Date((startTime + this.buckets[i].offset) * 1000L);
                        long year = date.getYear() + 1900;
                        long month = date.getMonth() + 1;
                        long day = date.getDate();
                        Logger.print(TAG,
                                "W:COMBINED_T(" + i + ") steps = " + (int) this.buckets[i].steps + "(steps) ... " + year
                                + "/" + month + "/" + day + " " + date.getHours() + ":" + date.getMinutes() + ":"
                                + date.getSeconds() + " ... " + this.buckets[i].offset + " (sec)");
                    }
                    DayBucket[] buckets = this.buckets;
                    short steps = buckets[i].steps;
                    list.add(new TimeRange(startTime + buckets[i].offset, buckets[i].steps));
                    gap = 0;
                } else if (gap == 0) {
                    if (log) {
                        Date date = new Date((startTime + this.buckets[i].offset) * 1000L);
                        long year = date.getYear() + 1900;
                        long month = date.getMonth() + 1;
                        long day = date.getDate();
                        Logger.print(TAG,
                                "W:COMBINED_T(" + i + ") steps loss data ... " + year + "/" + month + "/" + day + " "
                                + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds() + " ... "
                                + this.buckets[i].offset + " (sec)");
                    }
                    list.add(new TimeRange(startTime + this.buckets[i].offset, -10000L));
                    gap = 1;
                }
            }
            if (list.size() == 1 && this.buckets[0].offset == startTime) {
                list.clear();
            }
            return list;
        }
    }

    /**
     * Step list in the same form as combinedSteps, logged under DIARY_T; saveHistory writes it
     * with type 104.
     */
    private ArrayList<TimeRange> diarySteps(boolean log) {
        ArrayList<TimeRange> list = new ArrayList<>();
        synchronized (bucketLock) {
            int gap = 1;
            for (int i = 0; i < bucketIndex; i++) {
                if (this.buckets[i].steps != -1) {
                    if (log) {
                        Date date = new Date((startTime + this.buckets[i].offset) * 1000L);
                        long year = date.getYear() + 1900;
                        long month = date.getMonth() + 1;
                        long day = date.getDate();
                        Logger.print(TAG,
                                "W:DIARY_T(" + i + ") steps = " + (int) this.buckets[i].steps + "(steps) ... " + year
                                + "/" + month + "/" + day + " " + date.getHours() + ":" + date.getMinutes() + ":"
                                + date.getSeconds() + " ... " + this.buckets[i].offset + " (sec)");
                    }
                    DayBucket[] buckets = this.buckets;
                    short steps = buckets[i].steps;
                    list.add(new TimeRange(startTime + buckets[i].offset, buckets[i].steps));
                    gap = 0;
                } else if (gap == 0) {
                    if (log) {
                        Date date = new Date((startTime + this.buckets[i].offset) * 1000L);
                        long year = date.getYear() + 1900;
                        long month = date.getMonth() + 1;
                        long day = date.getDate();
                        Logger.print(TAG,
                                "W:DIARY_T(" + i + ") steps loss data ... " + year + "/" + month + "/" + day + " "
                                + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds() + " ... "
                                + this.buckets[i].offset + " (sec)");
                    }
                    list.add(new TimeRange(startTime + this.buckets[i].offset, -10000L));
                    gap = 1;
                }
            }
            if (list.size() == 1 && this.buckets[0].offset == startTime) {
                list.clear();
            }
            return list;
        }
    }

    public static void printSleepRecords(ArrayList<TimeRange> list) {}

    /**
     * Estimates a per-second calorie rate from heart rate with a linear formula in heart rate,
     * weight and age whose coefficients depend on gender. The result is floored at
     * restingCaloriesPerSec, and below hrThreshold the resting rate is returned directly. Example:
     * male, 70 kg, age 30, heart rate 120: 120×0.6309 − 55.0969 + 70×0.1988 = 34.53; adding
     * 30×0.2017 gives 40.58; ×1000/4.184/60 gives 161.6, returned as 161.
     */
    private long calorieForHeartRate(short heartRate) {
        double calories;
        if (heartRate >= hrThreshold) {
            double base;
            double ageFactor;
            if (isMale) {
                base = heartRate * 0.6309 + -55.0969 + weightKg * 0.1988;
                ageFactor = 0.2017;
            } else {
                base = heartRate * 0.4472 + -20.4022 - weightKg * 0.1263;
                ageFactor = 0.074;
            }
            // Multiplies the combined value by 1000 and divides it by 4.184 and by 60; the result
            // is compared directly with restingCaloriesPerSec as the same kind of rate.
            calories = (base + age * ageFactor) * 1000.0 / 4.184 / 60.0;
            double minimum = restingCaloriesPerSec;
            if (calories < minimum) {
                calories = minimum;
            }
        } else {
            calories = restingCaloriesPerSec;
        }
        // The cast truncates toward zero rather than rounding.
        return (long) calories;
    }

    /**
     * Maps a cadence to a stride-table index in steps of 10, starting at 85 for a custom table and
     * 95 for the default, clamped to 0..13. Java division truncates toward zero, so with the
     * default table cadences 86 to 104 all give index 0 (86 yields −9/10, which is 0), while 85 or
     * less takes the negative branch and also returns 0. Examples with the default table: 120 → 2,
     * 300 → 13, unset -1 → 0.
     */
    private int strideIndex(long cadence) {
        boolean custom = customStrideTable;
        int index = 0;
        int computed;
        if (custom) {
            computed = (int) ((cadence - 85L) / 10L);
            if (computed < 0) {
                return index;
            }
            if (computed > 13) {
                return 13;
            }
        } else {
            computed = (int) ((cadence - 95L) / 10L);
            if (computed < 0) {
                return index;
            }
            if (computed > 13) {
                return 13;
            }
        }
        index = computed;
        return index;
    }

    /**
     * Looks up a per-kilogram factor by whole km/h band (below 4 km/h uses the lowest factor, 18
     * and above the highest) and scales it by weight × 1000 / 3600. Example: 65 kg at 6.5 km/h
     * falls in the 6.0 band with factor 4.39, giving 65 × 4390 / 3600 = 79.26. The same factors
     * fill speedCalorieTable.
     */
    private static double walkingCalorieRate(float weight, double speedKmh) {
        return weight * ((speedKmh >= 18.0 ? 18.76
                : speedKmh >= 17.0 ? 17.37
                : speedKmh >= 16.0 ? 15.98
                : speedKmh >= 15.0 ? 15.36
                : speedKmh >= 14.0 ? 14.99
                : speedKmh >= 13.0 ? 13.59
                : speedKmh >= 12.0 ? 12.49
                : speedKmh >= 11.0 ? 11.28
                : speedKmh >= 10.0 ? 10.35
                : speedKmh >= 9.0 ? 9.52
                : speedKmh >= 8.0 ? 7.99 : speedKmh >= 7.0 ? 5.96 : speedKmh >= 6.0 ? 4.39
                : speedKmh >= 5.0 ? 3.42 : speedKmh >= 4.0 ? 2.99 : 2.44)
                * 1000.0) / 3600.0;
    }

    /**
     * Bit 8 of flags; setDevice falls back to this bit when WorkoutTracker reports no device flags.
     */
    private boolean isStepCounter() {
        return (flags & 8L) != 0L;
    }

    /**
     * True when any of bit 0x1 or bits 0x10 through 0x1000 is set. Bits 0x2, 0x4 and 0x8 do not
     * count, so a step counter alone (0x8) is not a tracker. A tracker makes pushBucket and
     * addBucket use device step and calorie values.
     */
    private boolean hasTrackerDevice() {
        long flags = this.flags;
        return (1L & flags) != 0L || (0x10L & flags) != 0L || (0x20L & flags) != 0L || (0x40L & flags) != 0L
                || (0x80L & flags) != 0L || (0x100L & flags) != 0L || (0x200L & flags) != 0L
                || (0x800L & flags) != 0L || (0x400L & flags) != 0L || (flags & 0x1000L) != 0L;
    }

    /**
     * Turns the tick's StepSample into speed, cadence and distance. It first saves the previous
     * tick's cadence, steps, mode and flags (addBucket's fillers read prevSampleSteps), then
     * accumulates step and event totals and derives a speed from the stride distance over the
     * interval. For a non-empty sample it then replaces that speed with one computed from the
     * sample's averaged cadence, queues a StateRecord and returns the sample's own distance in
     * meters; an empty sample returns 0.
     */
    private double processSample(long time, long interval, StepSample sample) {
        new Date(sample.timeMs);
        prevCadence = this.cadence;
        prevClimbHeight = climbHeightCm;
        prevSampleSteps = sampleSteps;
        prevSampleMode = sampleMode;
        prevSampleFlags = sampleFlags;
        int steps = sample.steps;
        int events = sample.eventCount;
        long stepCount = steps;
        // Meters from steps × stride in centimeters / 100; example: 2 steps at a 70 cm stride give
        // 1.4 m.
        double distance = strideLength((long) sample.cadence) * stepCount / 100.0;
        short none = -1;
        emptySample = steps == 0 && events == 0 && sample.flags == -1;
        if (steps != 0) {
            long total = totalSampleSteps;
            // -1 means no total yet, so the first count replaces it instead of being added to it.
            if (total == -1L) {
                totalSampleSteps = stepCount;
            } else {
                totalSampleSteps = total + stepCount;
            }
        }
        if (events != 0) {
            long count = this.eventCount;
            this.eventCount = count == -1L ? events : count + events;
        }
        long newSpeed;
        // Without a measured interval the previous sample speed carries over; otherwise meters ×
        // 3600 / seconds gives meters per hour, so 1.4 m over 1 s is 5040 m/h.
        if (interval == 0L) {
            newSpeed = this.sampleSpeed;
        } else {
            newSpeed = (long) (distance * 3600.0 / interval);
        }
        if (newSpeed == -1L) {
            this.cadence = 0;
        } else {
            // Cadence back-computed from speed as meters per minute divided by stride in meters:
            // 5040 m/h at a 70 cm stride is 84 m/min / 0.7 = 120 steps per minute.
            this.cadence = (short) (int) (newSpeed / 60.0 / (strideLength((long) sample.cadence) / 100.0));
        }
        // Speed implied by the derived cadence; the measured speed is raised to it when lower.
        long minSpeed = (long) (this.cadence / 60.0 * strideLength((long) sample.cadence) / 100.0 * 3600.0);
        if (newSpeed <= minSpeed) {
            newSpeed = minSpeed;
        }
        this.sampleSpeed = newSpeed;
        // Speeds under 1000 m/h count as standing still.
        if (newSpeed < 1000L) {
            this.sampleSpeed = 0L;
        }
        sampleFlags = sample.flags;
        sampleMode = sample.mode;
        short currentCadence = this.cadence;
        // Only nonzero cadences enter the average, and avgCadence is the integer mean of all of
        // them so far.
        if (currentCadence != 0) {
            long sum = cadenceSum += (long) currentCadence;
            long count = cadenceCount + 1L;
            cadenceCount = count;
            if (count != 0L) {
                avgCadence = (short) (int) (sum / count);
            }
        }
        if (maxCadence < currentCadence) {
            maxCadence = currentCadence;
        }
        sampleSteps = steps != 0 ? (short) sample.steps : none;
        // An empty sample stops here. Totals and cadence statistics are updated, but no record is
        // queued and the cadence-based speed below is not computed.
        if (emptySample) {
            return 0.0;
        }
        new Date(lastSampleSec * 1000L);
        double strideMeters = strideLength((long) sample.cadence) / 100.0;
        float sampleCadence = sample.cadence;
        double sampleDistance = sample.distanceCm / 100.0;
        lastSampleSec = sample.timeMs / 1000L;
        // The final sample speed comes from the step cadence: stride in meters × steps per second
        // × 3600. Example: 70 cm at 120 steps/min gives 0.7 × 2 × 3600 = 5040 m/h; the float cast
        // happens before the × 3600.
        this.sampleSpeed = (long) ((float) (strideMeters * (sampleCadence / 60.0)) * 3600.0);
        this.cadence = (short) (int) sampleCadence;
        // The record carries the sample's second, the speed in its end-time slot, steps, cadence
        // as kind, events as total, climb height as state, and flags and mode.
        StateRecord record = new StateRecord();
        record.setStartTime(sample.timeMs / 1000L);
        record.setEndTime(this.sampleSpeed);
        record.setCount(steps);
        record.setKind(this.cadence);
        record.setTotal(events);
        record.setState(climbHeightCm);
        record.setFlag(sampleFlags);
        record.setMode(sampleMode);
        pendingRecords.add(record);
        // The returned meters come from the sample's accumulated distanceCm, not from the stride
        // estimate above.
        return sampleDistance;
    }

    /**
     * Adds each record's value into the bucket for its interval, at index (record time −
     * startTime) / bucketSeconds, using the steps, calories or distance field chosen by type; an
     * empty field (-1) is replaced, otherwise the value is summed. Gap markers are skipped, a null
     * entry stops the scan, negative indexes clamp to 0, and an index at or beyond maxBucketCount
     * ends the merge and is returned unchanged. Otherwise it returns the last index used plus one
     * (1 for an empty list), which combineDay stores as bucketIndex. Example: records 125 s and
     * 130 s after startTime, 60 s buckets: both go to slot 2 and the result is 3.
     */
    private int mergeCombined(ArrayList<TimeRange> list, int type, boolean log) {
        int size = list.size();
        int i = 0;
        int index = 0;
        while (i < size) {
            TimeRange point = list.get(i);
            if (point != null) {
                long value = point.getEnd();
                merge: {
                    if (value != -10000L) {
                        long offset = point.getStart() - startTime;
                        index = (int) (offset / bucketSeconds);
                        if (index < 0) {
                            if (log) {
                                Logger.print(TAG, "   --> @@@ ERROR n:" + index + " --> 0");
                            }
                            index = 0;
                        }
                        if (index >= maxBucketCount) {
                            if (log) {
                                Logger.print(TAG,
                                        "   --> @@@ ERROR COMBINED_T(" + index + ") YValue = " + value + ", XValue = "
                                        + offset + "(sec) ... index > _mMaxHistoryDataCount:" + maxBucketCount);
                            }
                            return index;
                        }
                        String message;
                        String tag;
                        // Types other than 104, 105 and 109 leave the buckets untouched.
                        if (type != 104) {
                            long year;
                            long month;
                            Date date;
                            StringBuilder builder;
                            long day;
                            DayBucket bucket;
                            if (type != 105) {
                                if (type != 109) {
                                    break merge;
                                }
                                DayBucket[] buckets = this.buckets;
                                if (buckets[index].distance == -1L) {
                                    buckets[index].distance = value;
                                } else {
                                    buckets[index].distance += value;
                                }
                                if (!log) {
                                    break merge;
                                }
                                date = new Date((startTime + offset) * 1000L);
                                year = date.getYear() + 1900;
                                month = date.getMonth() + 1;
                                int dayOfMonth = date.getDate();
                                tag = TAG;
                                builder = new StringBuilder();
                                builder.append("R:COMBINED_T(");
                                builder.append(index);
                                builder.append(") dist  = ");
                                DayBucket current = this.buckets[index];
                                day = dayOfMonth;
                                builder.append(current.distance);
                                builder.append(" (");
                                builder.append(value);
                                builder.append(")(cm), ");
                                bucket = this.buckets[index];
                            } else {
                                DayBucket[] buckets = this.buckets;
                                if (buckets[index].calories == -1L) {
                                    buckets[index].calories = value;
                                } else {
                                    buckets[index].calories += value;
                                }
                                if (!log) {
                                    break merge;
                                }
                                date = new Date((startTime + offset) * 1000L);
                                year = date.getYear() + 1900;
                                month = date.getMonth() + 1;
                                day = date.getDate();
                                tag = TAG;
                                builder = new StringBuilder();
                                builder.append("R:COMBINED_T(");
                                builder.append(index);
                                builder.append(") calorie  = ");
                                builder.append(this.buckets[index].calories);
                                builder.append(" (");
                                builder.append(value);
                                builder.append(")(cal), ");
                                bucket = this.buckets[index];
                            }
                            message = builder.append(bucket.offset).append("(sec) ... ").append(year).append("/")
                                    .append(month).append("/").append(day).append(" ").append(date.getHours())
                                    .append(":").append(date.getMinutes()).append(":").append(date.getSeconds())
                                    .append(" ... ").append(offset).append("(sec)").toString();
                            Logger.print(tag, message);
                        } else {
                            DayBucket[] buckets = this.buckets;
                            DayBucket bucket;
                            int steps;
                            if (buckets[index].steps == -1) {
                                bucket = buckets[index];
                                steps = (int) value;
                            } else {
                                bucket = buckets[index];
                                // Step sums are stored as a short, so they wrap above 32767.
                                steps = bucket.steps + (short) (int) value;
                            }
                            bucket.steps = (short) steps;
                            if (log) {
                                Date date = new Date((startTime + offset) * 1000L);
                                long year = date.getYear() + 1900;
                                int month = date.getMonth();
                                long day = date.getDate();
                                tag = TAG;
                                message = "R:COMBINED_T(" + index + ") steps  = " + (int) this.buckets[index].steps
                                        + " (" + value + ")(steps), " + this.buckets[index].offset + "(sec) ... " + year
                                        + "/" + (long) (month + 1) + "/" + day + " " + date.getHours() + ":"
                                        + date.getMinutes() + ":" + date.getSeconds() + " ... " + offset + "(sec)";
                                Logger.print(tag, message);
                            }
                        }
                    }
                }
                i++;
                continue;
            }
            if (log) {
                Logger.print(TAG, "   @@@ ERROR item " + i + " is null");
            }
            break;
        }
        index++;
        return index;
    }

    /**
     * Reloads saved records into buckets whose offsets restore has just rebuilt. A record's slot
     * is its time relative to startTime and firstOffset divided by bucketSeconds, plus one when
     * there is a remainder and more than one interval has passed. Example: 60 s buckets,
     * firstOffset 29, a record 150 s after startTime: 121 / 60 = 2, remainder 1, so slot 3. A slot
     * that already holds a value pushes the record to the next slot, and the value overwrites
     * rather than adds.
     */
    private void restoreHistory(ArrayList<TimeRange> list, int type, long firstOffset, boolean log) {
        int size = list.size();
        if (log) {
            Logger.print(TAG, "   -->recItemOffsetTime: " + firstOffset + ", _mIntervalT: " + (int) this.bucketSeconds);
        }
        int i = 0;
        while (i < size) {
            TimeRange point = list.get(i);
            if (point != null) {
                long value = point.getEnd();
                if (value != -10000L) {
                    long relative = point.getStart() - startTime - firstOffset;
                    short seconds = this.bucketSeconds;
                    int index = (int) (relative / seconds);
                    if (relative % seconds != 0L && relative > seconds) {
                        index++;
                    }
                    long offset = relative + firstOffset;
                    if (index < 0) {
                        if (log) {
                            Logger.print(TAG, "   --> @@@ ERROR n:" + index + " --> 0");
                        }
                        index = 0;
                    }
                    // Records past the last slot end the restore; the rest of the list is not
                    // applied.
                    if (index >= maxBucketCount) {
                        if (log) {
                            Logger.print(TAG,
                                    "   --> @@@ ERROR HISTORY_T(" + index + ") YValue = " + value + ", XValue = "
                                    + offset + "(sec) ... index > _mMaxHistoryDataCount:" + maxBucketCount);
                        }
                        return;
                    }
                    if (type != 104) {
                        if (type != 105) {
                            if (type == 109) {
                                DayBucket[] buckets = this.buckets;
                                String tag;
                                StringBuilder builder;
                                // Calories and distance treat both -1 and 0 as an empty slot;
                                // steps below treat only -1 as empty.
                                if (buckets[index].distance != -1L && buckets[index].distance != 0L) {
                                    index++;
                                    if (log) {
                                        Date date = new Date((startTime + offset) * 1000L);
                                        long year = date.getYear() + 1900;
                                        long month = date.getMonth() + 1;
                                        int dayOfMonth = date.getDate();
                                        tag = TAG;
                                        builder = new StringBuilder();
                                        builder.append("R:DIARY_T(");
                                        builder.append(index);
                                        builder.append(") dist  = ");
                                        builder.append(value / 100.0);
                                        builder.append("(m), ");
                                        builder.append(this.buckets[index].offset);
                                        builder.append("(sec) ... ");
                                        builder.append(year);
                                        builder.append("/");
                                        builder.append(month);
                                        builder.append("/");
                                        builder.append((long) dayOfMonth);
                                        builder.append(" ");
                                        builder.append(date.getHours());
                                        builder.append(":");
                                        builder.append(date.getMinutes());
                                        builder.append(":");
                                        builder.append(date.getSeconds());
                                        builder.append(" --> NEXT ... ");
                                        Logger.print(tag, builder.append(offset).append("(sec)").toString());
                                    }
                                } else if (log) {
                                    Date date = new Date((startTime + offset) * 1000L);
                                    long year = date.getYear() + 1900;
                                    long month = date.getMonth() + 1;
                                    int dayOfMonth = date.getDate();
                                    tag = TAG;
                                    builder = new StringBuilder();
                                    builder.append("R:DIARY_T(");
                                    builder.append(index);
                                    builder.append(") dist  = ");
                                    builder.append(value / 100.0);
                                    builder.append("(m), ");
                                    builder.append(this.buckets[index].offset);
                                    builder.append("(sec) ... ");
                                    builder.append(year);
                                    builder.append("/");
                                    builder.append(month);
                                    builder.append("/");
                                    builder.append((long) dayOfMonth);
                                    builder.append(" ");
                                    builder.append(date.getHours());
                                    builder.append(":");
                                    builder.append(date.getMinutes());
                                    builder.append(":");
                                    builder.append(date.getSeconds());
                                    builder.append(" ... ");
                                    Logger.print(tag, builder.append(offset).append("(sec)").toString());
                                }
                                this.buckets[index].distance = value;
                            }
                        } else {
                            DayBucket[] buckets = this.buckets;
                            if (buckets[index].calories != -1L && buckets[index].calories != 0L) {
                                index++;
                                if (log) {
                                    Date date = new Date((startTime + offset) * 1000L);
                                    long year = date.getYear() + 1900;
                                    int month = date.getMonth();
                                    int dayOfMonth = date.getDate();
                                    Logger.print(TAG,
                                            "R:DIARY_T(" + index + ") calorie  = " + value + "(cal), "
                                            + this.buckets[index].offset + "(sec) ... " + year + "/"
                                            + (long) (month + 1) + "/" + (long) dayOfMonth + " " + date.getHours()
                                            + ":" + date.getMinutes() + ":" + date.getSeconds() + " --> NEXT ... "
                                            + offset + "(sec)");
                                }
                            } else if (log) {
                                Date date = new Date((startTime + offset) * 1000L);
                                long year = date.getYear() + 1900;
                                int month = date.getMonth();
                                long day = date.getDate();
                                Logger.print(TAG,
                                        "R:DIARY_T(" + index + ") calorie  = " + value + "(cal), "
                                        + this.buckets[index].offset + "(sec) ... " + year + "/" + (long) (month + 1)
                                        + "/" + day + " " + date.getHours() + ":" + date.getMinutes() + ":"
                                        + date.getSeconds() + " ... " + offset + "(sec)");
                            }
                            this.buckets[index].calories = value;
                        }
                    } else {
                        if (this.buckets[index].steps == -1) {
                            if (log) {
                                Date date = new Date((startTime + offset) * 1000L);
                                long year = date.getYear() + 1900;
                                int month = date.getMonth();
                                long day = date.getDate();
                                Logger.print(TAG,
                                        "R:DIARY_T(" + index + ") steps  = " + value + "(steps), "
                                        + this.buckets[index].offset + "(sec) ... " + year + "/" + (long) (month + 1)
                                        + "/" + day + " " + date.getHours() + ":" + date.getMinutes() + ":"
                                        + date.getSeconds() + " ... " + offset + "(sec)");
                            }
                        } else {
                            index++;
                            if (log) {
                                Date date = new Date((startTime + offset) * 1000L);
                                long year = date.getYear() + 1900;
                                int month = date.getMonth() + 1;
                                long day = date.getDate();
                                Logger.print(TAG,
                                        "R:DIARY_T(" + index + ") steps  = " + value + "(steps), "
                                        + this.buckets[index].offset + "(sec) ... " + year + "/" + (long) month + "/"
                                        + day + " " + date.getHours() + ":" + date.getMinutes() + ":"
                                        + date.getSeconds() + " --> NEXT ... " + offset + "(sec)");
                            }
                        }
                        this.buckets[index].steps = (short) (int) value;
                    }
                }
                i++;
                continue;
            }
            if (log) {
                Logger.print(TAG, "   @@@ ERROR item " + i + " is null");
            }
            break;
        }
    }

    /**
     * Reads the diary's step, calorie and distance records over the diary's day range (through
     * loadRecords) and restores each type into the buckets. Nothing happens when the diary is
     * missing, and only the calorie pass logs.
     */
    private void loadHistory(long firstOffset) {
        long startMillis = System.currentTimeMillis();
        new Date(startMillis);
        if (store.getDiary(diaryId) != null) {
            ArrayList<TimeRange> steps = loadRecords(diaryId, 104);
            if (steps != null && steps.size() > 0) {
                restoreHistory(steps, 104, firstOffset, false);
            }
            ArrayList<TimeRange> calories = loadRecords(diaryId, 105);
            if (calories != null && calories.size() > 0) {
                restoreHistory(calories, 105, firstOffset, true);
            }
            ArrayList<TimeRange> distances = loadRecords(diaryId, 109);
            if (distances != null && distances.size() > 0) {
                restoreHistory(distances, 109, firstOffset, false);
            }
        }
        long endMillis = System.currentTimeMillis();
        new Date(endMillis);
    }

    /**
     * Copies the session's profile, sleep, speed, cadence and device totals into the stored diary,
     * then hands it to finalizeDiary, which writes it through summarizeDiary. The diary must
     * already exist in the store. Duration is the larger of totalElapsed and segmentsEnd, the
     * seven zone times are written as -1, and the stride length is the table value for cadence
     * 100.
     */
    private void saveDiary(boolean rebuild) {
        DayRecord diary = store.getDiary(diaryId);
        diary.setId(diaryId);
        diary.setAge(age);
        diary.setGender(isMale ? 1 : 0);
        diary.setWeight(weightKg);
        diary.setHeight(heightCm);
        diary.setMaxHeartRate(maxHeartRate);
        diary.setStartTime(startTime);
        diary.setSleepTime(sleepTime);
        diary.setSleepState2Time(this.sleepState2Time);
        diary.setSleepState3Time(sleepState3Time);
        diary.setSleepState1Time(sleepState1Time);
        // sleepOtherTime is recomputed here as sleepTime minus the three staged totals.
        diary.setSleepOtherTime(sleepOtherTime = sleepTime - (this.sleepState2Time + sleepState1Time + sleepState3Time));
        diary.setSleepScore(sleepScore);
        long elapsed = this.totalElapsed;
        long end = segmentsEnd;
        diary.setDuration(elapsed < end ? end : elapsed);
        diary.setDistance(totalDistance);
        diary.setMovingTime(movingTime);
        diary.setMovingDistance(movingDistance);
        diary.setMaxSpeed(maxSpeed);
        diary.setAvgSpeed(avgSpeed);
        diary.setPaceAtMaxSpeed(paceAtMaxSpeed);
        diary.setActiveTime(activeTime);
        diary.setActiveDistance(activeDistance);
        diary.setActiveSpeed(activeSpeed);
        diary.setActivePace(activePace);
        diary.setStrideLength(strideLength(100L));
        diary.setEventCount(eventCount);
        diary.setCadenceCount(cadenceCount);
        diary.setAvgCadence(this.avgCadence);
        diary.setMaxCadence(maxCadence);
        diary.setEventAverage(eventAverage);
        diary.setExtraValue(extraValue);
        diary.setDeviceSteps(lastDeviceSteps);
        diary.setDeviceCalories(lastDeviceCalories);
        diary.setZoneTime1(-1);
        diary.setZoneTime2(-1);
        diary.setZoneTime3(-1);
        diary.setZoneTime4(-1);
        diary.setZoneTime5(-1);
        diary.setZoneTime6(-1);
        diary.setZoneTime7(-1);
        finalizeDiary(diary, rebuild);
    }

    /**
     * Rebuilds one record type for the diary's day. It deletes the day's stored history of that
     * type, gathers records with workout samples spliced in (loadDayRecords), and merges them into
     * the buckets with startTime temporarily set to the day start, so offsets count from there. It
     * then reads the merged list back and stores it. summarizeDiary resets the buckets before the
     * three calls, and startTime is put back afterward so the live session keeps its own origin.
     */
    private void combineDay(DayRecord diary, int type) {
        deleteDayHistory(diary, type);
        ArrayList<SummaryRange> ranges = collectWorkouts(diary);
        ArrayList<TimeRange> records;
        // Types other than steps, calories and distance produce no records, so nothing is stored
        // for them.
        if (type != 104 && type != 105 && type != 109) {
            records = new ArrayList<>();
        } else {
            records = loadDayRecords(diary, type, ranges);
        }
        if (records.size() > 0) {
            long savedStart = startTime;
            startTime = diary.getDayStart();
            bucketIndex = (short) mergeCombined(records, type, true);
            ArrayList<TimeRange> combined = type == 104 ? combinedSteps(false)
                    : type == 105 ? combinedCalories(true) : combinedDistance(false);
            startTime = savedStart;
            store.putRecords(type, combined);
        }
    }

    private void clearPendingRecords() {
        if (pendingRecords.size() > 0) {
            pendingRecords.clear();
        }
    }

    /**
     * Saves the bucket layout (slot count, slots in use, interval and next boundary) under the
     * diary so restore can rebuild the offsets, then appends the step, calorie and distance lists
     * built from the buckets. Empty lists are not written. onEvent calls it before it clears the
     * buckets.
     */
    private void saveHistory() {
        long startMillis = System.currentTimeMillis();
        new Date(startMillis);
        HistorySettings config = new HistorySettings();
        config.setMaxHistoryCount(maxBucketCount);
        config.setHistCountTime(bucketIndex);
        config.setIntervalTime(bucketSeconds);
        config.setRawTimeBound(nextBucketTime);
        store.saveHistoryConfig(diaryId, config);
        ArrayList<TimeRange> steps = diarySteps(true);
        if (steps.size() > 0) {
            store.addRecords(104, steps);
        }
        ArrayList<TimeRange> calories = diaryCalories(false);
        if (calories.size() > 0) {
            store.addRecords(105, calories);
        }
        ArrayList<TimeRange> distances = diaryDistance(false);
        if (distances.size() > 0) {
            store.addRecords(109, distances);
        }
        printSleepRecords(loadRecords(diaryId, 107));
        long endMillis = System.currentTimeMillis();
        new Date(endMillis);
    }

    /**
     * Writes only the start time, sleep totals and duration to the stored diary and leaves its
     * other fields as stored; applySleepSegments calls it before adding sleep-state records.
     */
    private void updateDiaryTime() {
        DayRecord diary = store.getDiary(diaryId);
        diary.setId(diaryId);
        diary.setStartTime(startTime);
        diary.setSleepTime(sleepTime);
        diary.setSleepState2Time(this.sleepState2Time);
        diary.setSleepState3Time(sleepState3Time);
        diary.setSleepState1Time(sleepState1Time);
        diary.setSleepOtherTime(sleepOtherTime = sleepTime - (this.sleepState2Time + sleepState1Time + sleepState3Time));
        long elapsed = this.totalElapsed;
        long end = segmentsEnd;
        diary.setDuration(elapsed < end ? end : elapsed);
        store.updateDiary(diary);
    }

    /**
     * Computes this tick's calories from speed. With a known nonzero speed, the first five seconds
     * at most are charged at calorieRate for that speed and any remainder at the resting rate;
     * without speed every second is resting. Example: 8 s at 6500 m/h, 65 kg, resting rate 20:
     * 79.26 × 5 + 20 × 3 = 456.3, stored as 456. calorieTotal then accumulates calorieValue.
     */
    private void updateCalorie(long seconds, boolean resting) {
        // A sleep device adds nothing while tracking is off.
        if (sleepDevice && !trackingActive) {
            Logger.print(TAG, "\t\t   !!! DEV_SLEEP ... skip update calorie !!!");
            return;
        }
        long currentSpeed = this.speed;
        double calories;
        if (currentSpeed != -1L && currentSpeed != 0L) {
            double moving;
            double rest;
            if (seconds <= 5L) {
                moving = calorieRate(restingCaloriesPerSec, weightKg, currentSpeed) * seconds;
                rest = 0.0;
            } else {
                moving = calorieRate(restingCaloriesPerSec, weightKg, currentSpeed) * 5.0;
                rest = restingCaloriesPerSec * (seconds - 5L);
            }
            calories = moving + rest;
        } else {
            calories = restingCaloriesPerSec * seconds;
        }
        long climbs = this.climbCount;
        if (climbs != 0L) {
            // Each pending climb adds weight × climb height in meters × 9.8 × 0.24, truncated;
            // example: 65 kg, 300 cm, 2 climbs → 917.
            calories += (double) (long) (weightKg * (climbHeightCm / 100.0) * 9.8 * 0.24 * climbs);
            this.climbCount = 0L;
        }
        // A zero result leaves calorieValue as it was, which onTick has set to -1 for the tick.
        if (calories != 0.0) {
            calorieValue = (long) (calories + 0.5);
        }
        calorieTotal = (long) (calorieTotal + calorieValue);
    }

    /**
     * Folds one tick's bucket into the interval slots. Buckets before nextBucketTime are queued,
     * and the first one at or past the boundary closes the interval: the queued buckets are summed
     * field by field into one slot, and nextBucketTime moves on by bucketSeconds. A field is -1
     * when no queued bucket had data for it. When a tick jumps over several intervals, a filler is
     * stored for each skipped boundary, and the method recurses to queue the bucket in its own
     * interval. A null bucket just flushes the queue.
     */
    private void addBucket(DayBucket bucket, long source) {
        DayBucket remaining = bucket;
        // Example with nextBucketTime 59: a bucket at 58 is queued; one at 59 is queued and
        // flushed into a slot, and the boundary becomes 119; one at 130 finds the queue empty,
        // stores a filler at 119 (boundary 179), and the recursive call then queues it.
        int flush = bucket != null && bucket.offset < this.nextBucketTime ? 0 : 1;
        DayBucket taken = null;
        if (bucket != null) {
            long offset = bucket.offset;
            long next = this.nextBucketTime;
            ArrayList<DayBucket> pending = this.pendingBuckets;
            // When a bucket lands past the boundary while others are queued, a -1 filler at the
            // boundary is queued, so the merged slot takes the boundary as its offset; the bucket
            // itself is kept for the recursive call.
            if (offset > next) {
                if (!pending.isEmpty()) {
                    ArrayList<DayBucket> queued = this.pendingBuckets;
                    long lastOffset = queued.get(queued.size() - 1).offset;
                    DayBucket filler = new DayBucket();
                    filler.steps = -1;
                    filler.calories = -1L;
                    filler.distance = -1L;
                    filler.offset = this.nextBucketTime;
                    this.pendingBuckets.add(filler);
                }
            } else {
                pending.add(bucket);
                remaining = null;
            }
        } else {
            remaining = null;
        }
        if (flush != 0) {
            if (this.pendingBuckets.isEmpty()) {
                if (remaining != null) {
                    // source is 0 for a tick without a sample, 1 for a sampled tick and 2 when a
                    // tracker device is present. A nonzero source makes the fillers carry the
                    // previous tick's step value; zero makes them carry the current one, which for
                    // a tracker is the value before its latest reading: the device's gain itself
                    // goes to the bucket alone.
                    int stepSource = (1L & source) != 0L ? 1 : 0;
                    int deviceSource = (2L & source) != 0L ? 1 : 0;
                    // One filler per skipped boundary. Each carries only a step value (see above),
                    // and calories and distance stay empty.
                    while (remaining.offset > this.nextBucketTime) {
                        DayBucket filler = new DayBucket();
                        filler.steps = stepSource == 0 && deviceSource == 0
                                ? hasTrackerDevice() ? prevDeviceSteps : sampleSteps
                                : hasTrackerDevice() ? prevDeviceSteps : prevSampleSteps;
                        filler.calories = -1L;
                        filler.distance = -1L;
                        filler.offset = this.nextBucketTime;
                        synchronized (bucketLock) {
                            Date date = new Date(startTime * 1000L);
                            // The first boundary is computed as in init: seconds left in the start
                            // minute minus one, or bucketSeconds − 1 when that is 0. The slot is
                            // (offset − firstOffset) / bucketSeconds, plus one on a remainder past
                            // the first interval; a start at :30 gives firstOffset 29, so offset
                            // 89 maps to slot 1.
                            long firstOffset = this.bucketSeconds - date.getSeconds() - 1;
                            if (firstOffset == 0L) {
                                firstOffset = this.bucketSeconds - 1;
                            }
                            long fillerOffset = filler.offset;
                            long relative = fillerOffset - firstOffset;
                            short seconds = this.bucketSeconds;
                            int index = (short) (int) (relative / seconds);
                            this.bucketIndex = (short) index;
                            if (relative % seconds != 0L && relative > seconds) {
                                index++;
                                this.bucketIndex = (short) index;
                            }
                            if (this.bucketIndex < 0) {
                                this.bucketIndex = 0;
                            }
                            int slot = this.bucketIndex;
                            int limit = this.maxBucketCount;
                            if (slot >= limit) {
                                // A full slot array returns here without recursing, so the pending
                                // bucket is lost.
                                return;
                            }
                            // If the previous slot already ends at or after this offset, the data
                            // joins that slot instead of opening a new one.
                            int previous = slot - 1;
                            if (previous < limit) {
                                if (previous >= 0) {
                                    DayBucket[] all = this.buckets;
                                    if (all[previous] != null && all[previous].offset >= fillerOffset) {
                                        slot = previous;
                                    }
                                }
                            } else {
                                slot = previous;
                            }
                            if (slot < limit) {
                                DayBucket[] all = this.buckets;
                                if (all[slot] == null) {
                                    all[slot] = new DayBucket();
                                }
                                // The new bucket absorbs what the slot already held, field by
                                // field, skipping -1 values (its own -1 adds nothing), and then replaces it.
                                DayBucket[] current = this.buckets;
                                if (current[slot].steps != -1) {
                                    filler.steps = (short) (Math.max(filler.steps, 0) + current[slot].steps);
                                }
                                if (current[slot].calories != -1L) {
                                    filler.calories = Math.max(filler.calories, 0L) + current[slot].calories;
                                }
                                if (current[slot].distance != -1L) {
                                    filler.distance = Math.max(filler.distance, 0L) + current[slot].distance;
                                }
                                current[slot] = filler;
                                slot++;
                                this.bucketIndex = (short) slot;
                                // Advancing the boundary on each pass ends the loop once the
                                // bucket's offset is no longer past it.
                                this.nextBucketTime += (long) this.bucketSeconds;
                            }
                        }
                    }
                }
            } else {
                this.pendingBuckets.size();
                int calorieCount = 0;
                int distanceCount = 0;
                int stepCount = 0;
                long calorieSum = 0L;
                long distanceSum = 0L;
                long stepSum = 0L;
                // Drains the whole queue. Fields equal to -1 are skipped, so they neither add to
                // the sum nor count toward it.
                while (!this.pendingBuckets.isEmpty()) {
                    taken = this.pendingBuckets.remove(0);
                    this.pendingBuckets.size();
                    short steps = taken.steps;
                    if (steps != -1) {
                        stepSum += (long) steps;
                        stepCount++;
                        stepCount = (short) stepCount;
                    }
                    long calories = taken.calories;
                    if (calories != -1L) {
                        calorieSum += calories;
                        calorieCount++;
                        calorieCount = (short) calorieCount;
                    }
                    long distance = taken.distance;
                    if (distance != -1L) {
                        distanceSum += distance;
                        distanceCount++;
                        distanceCount = (short) distanceCount;
                    }
                }
                DayBucket merged = new DayBucket();
                merged.steps = (short) (int) (stepCount == 0 ? -1L : stepSum);
                merged.calories = calorieCount == 0 ? -1L : calorieSum;
                merged.distance = distanceCount == 0 ? -1L : distanceSum;
                // The merged slot takes the offset of the last queued bucket. That is normally the
                // boundary (the filler or the bucket that reached it); on a null flush it is the
                // last tick's offset.
                merged.offset = taken.offset;
                synchronized (bucketLock) {
                    Date date = new Date(startTime * 1000L);
                    long candidate = this.bucketSeconds - date.getSeconds() - 1;
                    long firstOffset = candidate == 0L ? this.bucketSeconds - 1 : candidate;
                    long mergedOffset = merged.offset;
                    long relative = mergedOffset - firstOffset;
                    short seconds = this.bucketSeconds;
                    short index = this.bucketIndex = (short) (int) (relative / seconds);
                    if (relative % seconds != 0L && relative > seconds) {
                        this.bucketIndex = (short) (index + 1);
                    }
                    if (this.bucketIndex < 0) {
                        this.bucketIndex = 0;
                    }
                    int slot = this.bucketIndex;
                    int limit = this.maxBucketCount;
                    if (slot >= limit) {
                        return;
                    }
                    int previous = slot - 1;
                    if (previous < limit) {
                        if (previous >= 0) {
                            DayBucket[] all = this.buckets;
                            if (all[previous] != null && all[previous].offset >= mergedOffset) {
                                slot = previous;
                            }
                        }
                    } else {
                        slot = previous;
                    }
                    if (slot < limit) {
                        DayBucket[] all = this.buckets;
                        if (all[slot] == null) {
                            all[slot] = new DayBucket();
                        }
                        // As with fillers, the slot's existing contents are added into the merged
                        // bucket before it replaces them.
                        DayBucket[] current = this.buckets;
                        if (current[slot].steps != -1) {
                            merged.steps = (short) (Math.max(merged.steps, 0) + current[slot].steps);
                        }
                        if (current[slot].calories != -1L) {
                            merged.calories = Math.max(merged.calories, 0L) + current[slot].calories;
                        }
                        if (current[slot].distance != -1L) {
                            merged.distance = Math.max(merged.distance, 0L) + current[slot].distance;
                        }
                        current[slot] = merged;
                        this.bucketIndex = (short) (slot + 1);
                        this.nextBucketTime += (long) this.bucketSeconds;
                    }
                }
            }
        }
        // The bucket that crossed the boundary is offered again against the advanced boundary.
        if (remaining != null) {
            addBucket(remaining, source);
        }
    }

    /**
     * Summarizes the diary. When the diary started on a different calendar date from its day start
     * and runs into the day start, the diary for the start's date is summarized first. That diary
     * is searched from the start's local midnight to 86399 s later: the first one whose status is
     * not 2 is used, or the last one checked if none qualifies, and summarizeDiary ignores null.
     * The earlier day is always rebuilt; this one only when rebuild is set.
     */
    private void finalizeDiary(DayRecord diary, boolean rebuild) {
        long start = diary.getStartTime();
        long end = diary.getDuration() + start;
        long dayStart = diary.getDayStart();
        Date startDate = new Date(start * 1000L);
        Date dayDate = new Date(dayStart * 1000L);
        if (end >= dayStart
                && (startDate.getMonth() != dayDate.getMonth() || startDate.getDate() != dayDate.getDate())) {
            long previousDay = start
                    - (startDate.getHours() * 3600 + startDate.getMinutes() * 60 + startDate.getSeconds());
            long previousDayEnd = 86400L + previousDay - 1L;
            new Date(previousDay * 1000L);
            new Date(1000L * previousDayEnd);
            ArrayList<DayRecord> diaries = findDiaries(store, previousDay, previousDayEnd);
            DayRecord previous = null;
            while (diaries.size() > 0) {
                previous = diaries.remove(0);
                if (previous != null && previous.getStatus() != 2L) {
                    break;
                }
            }
            summarizeDiary(previous, true);
        }
        summarizeDiary(diary, rebuild);
    }

    /**
     * Deletes a type's records over the diary's span. For non-sleep types the span runs from the
     * day start (or the diary start, if earlier) through day start + 86399; for sleep states (107)
     * it covers the diary's own start and duration. Returns false for a null diary, otherwise the
     * store's result.
     */
    private boolean deleteDiaryRecords(DayRecord diary, int type) {
        if (diary == null) {
            return false;
        }
        synchronized (LOCK) {
            long start = diary.getStartTime();
            long from;
            long to;
            if (type != 107) {
                from = diary.getDayStart();
                to = 86400L + from - 1L;
                if (start < from) {
                    from = start;
                }
            } else {
                to = diary.getDuration() + start - 1L;
                from = start;
            }
            return store.deleteRecords(type, from, to);
        }
    }

    /**
     * Deletes a type's history over the diary's day start plus 86399 seconds; unlike
     * deleteDiaryRecords it calls deleteHistory and ignores the diary's start time.
     */
    private boolean deleteDayHistory(DayRecord diary, int type) {
        if (diary == null) {
            return false;
        }
        synchronized (LOCK) {
            diary.getStartTime();
            long dayStart = diary.getDayStart();
            return store.deleteHistory(type, dayStart, 86400L + dayStart - 1L);
        }
    }

    /**
     * Picks a sleeping heart rate into result from candidate windows. For each window it walks
     * minutes backward from window.lastIndex while their midpoints lie inside the window, skipping
     * states 2 and 4, and builds a block around each minute from earlier and later minutes that
     * are not moving, not in states 2 or 4, and within roughly 900 s. A block qualifies when its
     * average lies in [threshold, upperBound), it has at least 3 minutes, max/avg and avg/min stay
     * at or below 1.3, and, with 7 or fewer valid days, it is below the current result.
     */
    private static void selectSleepHeartRate(RestingResult result, boolean overnight, int validDays, int count,
            int hrLimit, double resting, double avgResting, double typical, int extraWindows,
            ArrayList<SleepWindow> windows, ArrayList<HeartRateMinute> minutes) {
        // threshold is 105% of the averaged resting rate, or 105% of this day's resting rate when
        // that is known and higher; 999 marks an unknown rate throughout. upperBound is twice the
        // average, capped at hrLimit. Example: avgResting 60 and resting 65 give threshold 68.25
        // and upperBound 120.
        double lowerBound = avgResting * 1.05;
        double upperBound = 2.0 * avgResting;
        double threshold;
        if (lowerBound < resting && resting != 999.0) {
            threshold = resting * 1.05;
        } else {
            threshold = lowerBound;
        }
        double limit = hrLimit;
        if (upperBound > limit) {
            upperBound = limit;
        }
        int size = windows.size();
        ArrayList<RestingCandidate> candidates = new ArrayList<>();
        int lastWindow = -1;
        double bestValue = 999.0;
        for (int w = 0; w < size; w++) {
            SleepWindow window = windows.get(w);
            long windowStart = window.start;
            long windowEnd = window.end;
            for (int idx = window.lastIndex; idx >= 0; idx--) {
                HeartRateMinute minute = minutes.get(idx);
                long mid = minute.mid;
                if (mid >= windowStart) {
                    if (windowStart > mid || mid >= windowEnd) {
                        break;
                    }
                    int state = minute.state;
                    if (state != 2 && state != 4) {
                        long rangeStart = minute.start;
                        int duration = minute.duration;
                        int half = duration / 2;
                        double sum = minute.value;
                        long rangeEnd = duration + rangeStart;
                        // span, (900 − duration) / 2, serves both as the number of neighbors tried
                        // on each side and as the seconds of reach before rangeStart and after
                        // rangeEnd.
                        int span = (900 - duration) / 2;
                        long spanLength = span;
                        long earliest = rangeStart - spanLength;
                        if (earliest < windowStart) {
                            earliest = windowStart;
                        }
                        int lastIdx = idx;
                        double min = sum;
                        double max = min;
                        HeartRateMinute first = minute;
                        int step = 1;
                        int samples = 1;
                        while (true) {
                            int prevIdx;
                            if (step <= span) {
                                prevIdx = idx - step;
                                if (prevIdx >= 0) {
                                    HeartRateMinute prev = minutes.get(prevIdx);
                                    long prevStart = prev.start;
                                    long prevEnd = prev.duration + prevStart;
                                    // An earlier minute joins only if it ends before the block's
                                    // current first minute. Minutes in states 2 or 4, and moving
                                    // minutes, are passed over without ending the walk.
                                    if (prevEnd >= earliest) {
                                        if (prevEnd < first.start) {
                                            int prevState = prev.state;
                                            if (prevState != 2 && prevState != 4 && !prev.moving) {
                                                double value = prev.value;
                                                if (value < min) {
                                                    min = value;
                                                }
                                                if (value > max) {
                                                    max = value;
                                                }
                                                sum += value;
                                                samples++;
                                                first = prev;
                                                rangeStart = prevStart;
                                            }
                                        }
                                        step++;
                                        lastIdx = prevIdx;
                                        continue;
                                    }
                                } else {
                                    prevIdx = lastIdx;
                                }
                            } else {
                                prevIdx = lastIdx;
                            }
                            // Forward reach ends span seconds past the block or at the window end,
                            // whichever comes first.
                            long latest = spanLength + rangeEnd;
                            if (latest > windowEnd) {
                                latest = windowEnd;
                            }
                            HeartRateMinute last = minute;
                            for (int j = 1; j <= span; j++) {
                                int nextIdx = idx + j;
                                if (nextIdx >= count) {
                                    break;
                                }
                                HeartRateMinute next = minutes.get(nextIdx);
                                long nextStart = next.start;
                                if (latest < nextStart) {
                                    break;
                                }
                                if (last.start + last.duration < nextStart) {
                                    int nextState = next.state;
                                    if (nextState != 2 && nextState != 4 && !next.moving) {
                                        rangeEnd = nextStart + next.duration;
                                        double value = next.value;
                                        if (value < min) {
                                            min = value;
                                        }
                                        if (value > max) {
                                            max = value;
                                        }
                                        sum += value;
                                        samples++;
                                        last = next;
                                    }
                                }
                            }
                            double sampleCount = samples;
                            // The added 0.5 raises the mean by half a beat before it is compared.
                            double average = sum / sampleCount + 0.5;
                            // A block averaging under threshold may take in one more earlier
                            // minute, if that minute is not moving and starts less than 180 s
                            // before earliest; this can lift the average.
                            if (average < threshold && --prevIdx >= 0) {
                                HeartRateMinute before = minutes.get(prevIdx);
                                if (!before.moving && earliest - 180L < before.start) {
                                    double value = before.value;
                                    if (value < min) {
                                        min = value;
                                    }
                                    if (value > max) {
                                        max = value;
                                    }
                                    samples++;
                                    average = (average * sampleCount + value) / samples;
                                }
                            }
                            // spread is the larger of max/average and average/min; a block ranging
                            // from 54 to 66 around 60 has spread 1.1.
                            double spread = max / average;
                            double spreadLow = average / min;
                            if (!(spread > spreadLow)) {
                                spread = spreadLow;
                            }
                            // With more than 7 valid days any block may qualify; with 7 or fewer
                            // it must also beat the current result.
                            int accept = validDays <= 7 && !(average < result.value) ? 0 : 1;
                            if (threshold <= average && average < upperBound && accept != 0 && samples >= 3
                                    && spread <= 1.3) {
                                int direct;
                                // With little history, a qualifying block in an overnight window,
                                // or in a primary window on other days, goes straight into result.
                                // The break leaves only the block loop, so earlier minutes are
                                // still tried and must beat it.
                                if (overnight) {
                                    direct = validDays <= 7 ? 1 : 0;
                                } else {
                                    direct = validDays <= 7 && window.primary ? 1 : 0;
                                }
                                if (direct != 0) {
                                    result.value = average;
                                    result.start = rangeStart;
                                    result.end = rangeEnd;
                                    break;
                                }
                                // Otherwise a primary window adds every qualifying block as a
                                // candidate, while a non-primary window keeps one candidate,
                                // replaced whenever a later block in the same window averages
                                // lower.
                                if (window.primary) {
                                    RestingCandidate candidate = new RestingCandidate();
                                    candidate.start = rangeStart;
                                    candidate.end = rangeEnd;
                                    candidate.primary = window.primary;
                                    candidate.longEnough = window.longEnough;
                                    candidate.value = average;
                                    candidate.deviation = average > typical ? average - typical : typical - average;
                                    candidate.state = minute.state;
                                    candidates.add(candidate);
                                    break;
                                }
                                if (lastWindow != w) {
                                    RestingCandidate candidate = new RestingCandidate();
                                    candidate.start = rangeStart;
                                    candidate.end = rangeEnd;
                                    candidate.primary = window.primary;
                                    candidate.longEnough = window.longEnough;
                                    candidate.value = average;
                                    candidate.deviation = average > typical ? average - typical : typical - average;
                                    candidate.state = minute.state;
                                    candidates.add(candidate);
                                    bestValue = average;
                                    lastWindow = w;
                                    break;
                                }
                                if (average < bestValue) {
                                    RestingCandidate candidate = candidates.get(candidates.size() - 1);
                                    candidates.remove(candidates.size() - 1);
                                    double previousValue = candidate.value;
                                    candidate.start = rangeStart;
                                    candidate.end = rangeEnd;
                                    candidate.primary = window.primary;
                                    candidate.longEnough = window.longEnough;
                                    candidate.value = average;
                                    candidate.deviation = average > typical ? average - typical : typical - average;
                                    candidate.state = minute.state;
                                    candidates.add(candidate);
                                    bestValue = average;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Candidate pass. Bounds come from the typical sleeping rate: ±5% with over 14 days of
        // history, ±10% otherwise. The lower bound is that low value when it is not below
        // avgResting (else 105% of avgResting), raised to 105% of resting when higher; the upper
        // bound is capped at hrLimit. The lowest in-bounds primary candidate below result is
        // taken. Failing that, candidates are sorted with RestingCandidate.sort, and the first
        // non-primary one that is long enough (any, with 3 or more extra windows) and lies above
        // avgResting and within hrLimit wins.
        if (!candidates.isEmpty()) {
            double low;
            double factor;
            if (validDays > 14) {
                low = 0.95 * typical;
                factor = 1.05;
            } else {
                low = 0.9 * typical;
                factor = 1.1;
            }
            double high = typical * factor;
            if (!(low < avgResting) || avgResting == 999.0) {
                lowerBound = low;
            }
            if (lowerBound < resting && resting != 999.0) {
                lowerBound = resting * 1.05;
            }
            if (high > limit) {
                high = limit;
            }
            int candidateCount = candidates.size();
            int found = 0;
            for (int i = 0; i < candidateCount; i++) {
                RestingCandidate candidate = candidates.get(i);
                if (candidate.primary) {
                    double value = candidate.value;
                    if (value < result.value && lowerBound <= value && value <= high) {
                        result.value = value;
                        result.start = candidate.start;
                        result.end = candidate.end;
                        found = 1;
                    }
                }
            }
            if (found == 0 && !candidates.isEmpty()) {
                RestingCandidate.sort(candidates);
                for (int i = 0; i < candidateCount; i++) {
                    RestingCandidate candidate = candidates.get(i);
                    if ((extraWindows >= 3 ? true : candidate.longEnough) && !candidate.primary) {
                        double value = candidate.value;
                        if (avgResting < value && value <= limit) {
                            result.value = value;
                            result.start = candidate.start;
                            result.end = candidate.end;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Cleans a raw diary list in two passes. Phase 1 walks the list from its end, skips backup
     * diaries (status 2) and drops an entry whose date equals that of the entry kept just before
     * it; the result is in reverse input order. The date is the stored year, month and day when
     * all are set, otherwise the day start shifted from the diary's zone to the current one. Phase
     * 2 keeps diaries whose day falls between the local dates of from and to, inclusive.
     */
    private static ArrayList<DayRecord> filterDiaries(HealthStore store, ArrayList<DayRecord> diaries, long from,
            long to, boolean removeDuplicates) {
        long zoneOffset = Utils.getTimeZoneOffset();
        Logger.print(TAG, "PHASE-1: DROP redundance items");
        ArrayList<DayRecord> valid = new ArrayList<>();
        if (diaries != null && !diaries.isEmpty()) {
            int i = diaries.size() - 1;
            int lastYear = 0;
            int lastMonth = 0;
            int lastDay = 0;
            for (; i >= 0; i--) {
                DayRecord diary = diaries.get(i);
                if (diary.getStatus() == 2L) {
                    Logger.printf(TAG, "    (%d)  DIARY (ID:%d) ignore this item...", i, diary.getId());
                } else {
                    int year = diary.getYear();
                    int month = diary.getMonth();
                    int day = diary.getDay();
                    long dayStart = diary.getDayStart();
                    Date date = new Date(dayStart * 1000L);
                    if (year > 0 && month > 0 && day > 0) {
                        String tag = TAG;
                        Logger.printf(tag, "    (%d)  YYYY/MM/DD:  %d/%d/%d (%d/%d/%d %d:%d:%d DIARY TIMEZONE:+%f)", i,
                                year, month, day, date.getYear() + 1900, date.getMonth() + 1, date.getDate(),
                                date.getHours(), date.getMinutes(), date.getSeconds(), diary.getTimeZone() / 3600.0);
                        Logger.printf(tag, "         DIARY (ID:%d) DATE: %d/%d/%d", diary.getId(), year, month, day);
                        Logger.printf(tag, "         (steps: %d)(cal: %f kcal)(duration: %d)(complete: %d)",
                                diary.getSteps(), diary.getCalories(false) / 1000.0, diary.getDuration(),
                                diary.getStatus());
                    } else {
                        int utcYear = date.getYear() + 1900;
                        int utcMonth = date.getMonth() + 1;
                        int utcDay = date.getDate();
                        String tag = TAG;
                        Logger.printf(tag, "    (%d)  UTC_TIME:    ... (%d/%d/%d %d:%d:%d DIARY TIMEZONE:+%f)", i,
                                utcYear, utcMonth, utcDay, date.getHours(), date.getMinutes(), date.getSeconds(),
                                diary.getTimeZone() / 3600.0);
                        // Example: a diary written at +9 h and read at +1 h is shifted by +8 h
                        // (28800 s) before its date is taken.
                        long shift = diary.getTimeZone() - zoneOffset;
                        Date shifted = new Date((dayStart + shift) * 1000L);
                        year = shifted.getYear() + 1900;
                        month = shifted.getMonth() + 1;
                        day = shifted.getDate();
                        Logger.printf(tag, "         DIARY (%d) DATE: %d/%d/%d ... (%+f to APP TIMEZONE:%+f)",
                                diary.getId(), year, month, day, shift / 3600.0, zoneOffset / 3600.0);
                        Logger.printf(tag, "         (steps: %d)(cal: %f kcal)(duration: %d)(complete: %d)",
                                diary.getSteps(), diary.getCalories(false) / 1000.0, diary.getDuration(),
                                diary.getStatus());
                    }
                    // Only neighbors in this reverse walk are compared, so two entries for one
                    // date separated by another date both survive this phase.
                    if (lastYear == year && lastMonth == month && lastDay == day) {
                        Logger.print(TAG, "         ==> ### REDUNDANCE ITEM ###");
                    } else {
                        Logger.print(TAG, "         ==> !!! VALID ITEM !!!");
                        valid.add(diary);
                        lastYear = year;
                        lastMonth = month;
                        lastDay = day;
                    }
                }
            }
        }
        Logger.print(TAG, "PHASE-2: SELECT correct DiaryInfo");
        ArrayList<DayRecord> selected = new ArrayList<>();
        if (!valid.isEmpty()) {
            int size = valid.size();
            Date fromDate = new Date(from * 1000L);
            int fromYear = fromDate.getYear() + 1900;
            int fromMonth = fromDate.getMonth() + 1;
            int fromDay = fromDate.getDate();
            Date toDate = new Date(to * 1000L);
            int toYear = toDate.getYear() + 1900;
            int toMonth = toDate.getMonth() + 1;
            int toDay = toDate.getDate();
            // The range bounds are the local midnights of the dates of from and to, with the end
            // extended by 86399 s to cover the whole last day.
            long rangeStart = NetworkUtils.toSeconds(new GregorianCalendar(fromYear, fromMonth - 1, fromDay).getTime());
            long rangeEnd = NetworkUtils.toSeconds(new GregorianCalendar(toYear, toMonth - 1, toDay).getTime()) + 86399L;
            DayRecord previous = null;
            for (int i = 0; i < size; i++) {
                DayRecord diary = valid.get(i);
                int year = diary.getYear();
                int month = diary.getMonth();
                int day = diary.getDay();
                int diaryYear;
                int diaryMonth;
                int diaryDay;
                int hasDate;
                long diaryTime;
                // A diary with a stored date is placed at that date's local midnight. Otherwise
                // its day start is used, shifted to the current zone when the stored zone is
                // within ±1 day.
                if (year != -1 && month != -1 && day != -1) {
                    diaryTime = NetworkUtils.toSeconds(new GregorianCalendar(year, month - 1, day).getTime());
                    String tag = TAG;
                    Logger.printf(tag, "         CASE-3: yyyy/mm/dd (%d/%d/%d) is valid", year, month, day);
                    Date diaryDate = new Date(diaryTime * 1000L);
                    diaryYear = diaryDate.getYear() + 1900;
                    diaryMonth = diaryDate.getMonth() + 1;
                    diaryDay = diaryDate.getDate();
                    Logger.printf(tag, "         DIARY (%d) DATE: %d/%d/%d", diary.getId(), diaryYear, diaryMonth,
                            diaryDay);
                    hasDate = 1;
                } else {
                    diaryTime = diary.getDayStart();
                    long zone = diary.getTimeZone();
                    if (-86400L < zone && zone < 86400L) {
                        diaryTime += zone - zoneOffset;
                        Date diaryDate = new Date(diaryTime * 1000L);
                        diaryYear = diaryDate.getYear() + 1900;
                        diaryMonth = diaryDate.getMonth() + 1;
                        diaryDay = diaryDate.getDate();
                        String tag = TAG;
                        Logger.print(tag, "         CASE-1: time zone is valid");
                        Logger.printf(tag, "         DIARY (%d) DATE: %d/%d/%d", diary.getId(), diaryYear, diaryMonth,
                                diaryDay);
                    } else {
                        Date diaryDate = new Date(diaryTime * 1000L);
                        diaryYear = diaryDate.getYear() + 1900;
                        diaryMonth = diaryDate.getMonth() + 1;
                        diaryDay = diaryDate.getDate();
                        String tag = TAG;
                        Logger.print(tag, "         CASE-2: time zone is invalid");
                        Logger.printf(tag, "         DIARY (%d) DATE: %d/%d/%d", diary.getId(), diaryYear, diaryMonth,
                                diaryDay);
                    }
                    hasDate = 0;
                }
                if (rangeStart <= diaryTime && diaryTime <= rangeEnd) {
                    String tag = TAG;
                    Logger.print(tag, "         ==> !!! YYYY/MM/DD SELECT !!!");
                    int keep;
                    // De-duplication needs a stored date on this diary and compares the previously
                    // kept diary's stored date with this one. The longer duration survives, the
                    // current diary losing ties, and the loser is deleted from the store as well
                    // as from the result.
                    if (removeDuplicates && hasDate != 0 && previous != null) {
                        int previousYear = previous.getYear();
                        int previousMonth = previous.getMonth();
                        int previousDay = previous.getDay();
                        if (previousYear == diaryYear && previousMonth == diaryMonth && previousDay == diaryDay) {
                            long duration = diary.getDuration();
                            if (previous.getDuration() >= duration) {
                                long id = diary.getId();
                                if (store.deleteDiary(id)) {
                                    Logger.printf(tag, "==> del redundant diaryInfo (%d) fm DB ... delete ok", id);
                                } else {
                                    Logger.printf(tag, "==> del redundant diaryInfo (%d) fm DB ... !!! DB ERROR !!!",
                                            id);
                                }
                                keep = 0;
                            } else {
                                if (!selected.isEmpty()) {
                                    long id = previous.getId();
                                    if (store.deleteDiary(id)) {
                                        Logger.printf(tag, "==> del redundant diaryInfo (%d) fm DB ... delete ok", id);
                                    } else {
                                        Logger.printf(tag,
                                                "==> del redundant diaryInfo (%d) fm DB ... !!! DB ERROR !!!", id);
                                    }
                                    selected.remove(selected.size() - 1);
                                }
                                keep = 1;
                            }
                        } else {
                            keep = 1;
                        }
                    } else {
                        keep = 1;
                    }
                    if (keep != 0) {
                        selected.add(diary);
                        previous = diary;
                    }
                } else {
                    Logger.print(TAG, "         ==> ### YYYY/MM/DD INCORRECT ###");
                }
            }
        }
        return selected;
    }

    /**
     * Lists the workout summaries from the two days up to the end of the diary's day that have
     * steps and are either type 1 or carry a tag of size 8192, clipped to the day. A workout
     * inside the day keeps its span; one starting inside and ending later ends at the day end; one
     * starting earlier and ending inside starts at the day start; one covering the whole day
     * becomes the whole day; one ending before the day start is skipped. loadDayRecords consumes
     * the ranges in list order.
     */
    private ArrayList<SummaryRange> collectWorkouts(DayRecord diary) {
        long dayStart = diary.getDayStart();
        long dayEnd = 86400L + dayStart - 1L;
        ArrayList<SummaryRange> ranges = new ArrayList<>();
        ArrayList<WorkoutSummary2> summaries = store.getSummaries(dayEnd - 172800L, dayEnd, 1L);
        long count = summaries.size();
        for (int i = 0; i < count; i++) {
            WorkoutSummary2 summary = summaries.get(i);
            long start = summary.getTime();
            long end = start + summary.getDuration();
            long type = summary.getType();
            int include = 1;
            int isTypeOne;
            if (type == 1L) {
                isTypeOne = 1;
            } else {
                isTypeOne = 0;
            }
            check: {
                if (isTypeOne == 0) {
                    ArrayList<CacheItem> tags = store.getSummaryTags(summary.getWorkoutId());
                    int size = tags.size();
                    for (int j = 0; j < size; j++) {
                        CacheItem tag = tags.get(j);
                        logTagType(tag.getSize());
                        if (tag.getSize() == 8192L) {
                            break check;
                        }
                    }
                }
                include = isTypeOne;
            }
            if (summary.getSteps() != 0L && include != 0) {
                SummaryRange range;
                if (dayStart > start || end > dayEnd) {
                    SummaryRange partial;
                    if (dayStart <= start && dayEnd < end && start < dayEnd) {
                        partial = new SummaryRange();
                        partial.summaryId = summary.getWorkoutId();
                        partial.start = start;
                        partial.end = dayEnd;
                        ranges.add(partial);
                        continue;
                    }
                    if (start >= dayStart || end > dayEnd || dayStart > end) {
                        if (start >= dayStart || dayEnd >= end) {
                            continue;
                        }
                        partial = new SummaryRange();
                        partial.summaryId = summary.getWorkoutId();
                        partial.start = dayStart;
                        partial.end = dayEnd;
                        ranges.add(partial);
                        continue;
                    }
                    range = new SummaryRange();
                    range.summaryId = summary.getWorkoutId();
                    range.start = dayStart;
                } else {
                    range = new SummaryRange();
                    range.summaryId = summary.getWorkoutId();
                    range.start = start;
                }
                range.end = end;
                ranges.add(range);
            }
        }
        return ranges;
    }

    /**
     * Keeps a single backup per day. It removes existing backups for the diary's day start,
     * creates a new diary at that day start, and copies the original into it with status 2. When
     * that save succeeds it copies the history settings and, if those exist, the device tags, then
     * sets the original's status to 0 and saves it.
     */
    public static void backupDiary(HealthStore store, DayRecord diary) {
        long id = diary.getId();
        deleteBackupDiaries(store, diary);
        long backupId = store.createDiary(diary.getDayStart());
        DayRecord backup = store.getDiary(backupId);
        backup.copyFrom(diary);
        backup.setStatus(2L);
        if (store.updateDiary(backup)) {
            HistorySettings config = store.getHistoryConfig(id);
            if (config != null) {
                HistorySettings copy = new HistorySettings();
                copy.setMaxHistoryCount(config.getMaxHistoryCount());
                copy.setHistCountTime(config.getHistCountTime());
                copy.setIntervalTime(config.getTimeInterval());
                copy.setRawTimeBound(config.getRawTimeBound());
                store.saveHistoryConfig(backupId, copy);
                ArrayList<HistoryEntry> tags = store.getTags(id);
                if (tags != null) {
                    int size = tags.size();
                    for (int i = 0; i < size; i++) {
                        HistoryEntry tag = tags.get(i);
                        HistoryEntry tagCopy = new HistoryEntry();
                        tagCopy.setDeviceType(tag.getDeviceType());
                        tagCopy.setAliasName(tag.getAliasName());
                        tagCopy.setBtAddress(tag.getBtAddress());
                        store.addTag(backupId, tagCopy);
                    }
                }
            }
            diary.setStatus(0L);
            store.updateDiary(diary);
        }
    }

    /**
     * Gathers a day's records of one type. Steps, or a day without workouts, come straight from
     * the store over day start to day start + 86400. For other types the day is stitched around
     * the workout ranges: stored records fill the gaps, and inside a range the workout's own
     * samples (value type 1108 for calories, 1120 otherwise) are used, placed at summary time +
     * sample x. Example, in seconds after the day start: a workout clipped to 3600–7199 yields
     * stored records for 0–3599, workout samples for 3600–7199, then stored records from 7200 on.
     */
    private ArrayList<TimeRange> loadDayRecords(DayRecord diary, int type, ArrayList<SummaryRange> ranges) {
        long from = diary.getDayStart();
        long dayEnd = from + 86400L;
        int size = ranges.size();
        if (size != 0 && type != 104) {
            ArrayList<TimeRange> records = new ArrayList<>();
            int i = 0;
            while (i < size) {
                SummaryRange range = ranges.get(i);
                long rangeStart = range.start;
                if (from == rangeStart) {
                    WorkoutSummary2 summary = store.getSummary(range.summaryId);
                    HealthStore source;
                    long summaryId;
                    int valueType;
                    if (type == 105) {
                        source = store;
                        summaryId = range.summaryId;
                        valueType = 1108;
                    } else {
                        source = store;
                        summaryId = range.summaryId;
                        valueType = 1120;
                    }
                    ArrayList<WorkoutSample> samples = source.getSummaryValues(summaryId, valueType);
                    int sampleCount;
                    if (samples == null) {
                        sampleCount = 0;
                    } else {
                        sampleCount = samples.size();
                    }
                    if (summary != null && sampleCount > 0) {
                        long summaryStart = summary.getTime();
                        for (int j = 0; j < sampleCount; j++) {
                            WorkoutSample sample = samples.get(j);
                            long time = summaryStart + sample.getX();
                            if (range.start <= time && time <= range.end) {
                                records.add(new TimeRange(time, sample.getY()));
                            }
                        }
                    }
                    from = range.end + 1L;
                } else {
                    // When the cursor is before the range, the gap is read from the store and the
                    // same range is visited again with the cursor at its start, so the workout
                    // branch then runs.
                    if (from < rangeStart) {
                        ArrayList<TimeRange> stored = store.getRecords(type, from, rangeStart - 1L);
                        if (stored != null && stored.size() != 0) {
                            records.addAll(stored);
                        }
                        from = range.start;
                        continue;
                    }
                    // A range starting before the cursor contributes no samples; the cursor just
                    // jumps past its end.
                    from = 1L + range.end;
                }
                i++;
            }
            if (from < dayEnd) {
                ArrayList<TimeRange> stored = store.getRecords(type, from, dayEnd);
                if (stored != null && stored.size() != 0) {
                    records.addAll(stored);
                }
            }
            return records;
        }
        return store.getRecords(type, from, dayEnd);
    }

    /** Sends one day's totals to the server, under the day's midnight shifted by the zone offset, as UploadTask keys a day. */
    public static void uploadDayRecord(HealthStore store, DayRecord day) {
        try {
            org.json.JSONArray data = new org.json.JSONArray().put(new org.json.JSONObject()
                    .put("begin", day.getDayStart() + com.branotix.fenvazo.ui.pals.PalsHelper.getTimezoneOffsetSeconds())
                    .put("steps", day.getSteps()).put("calories", day.getCalories(false)).put("distance", day.getDistance()));
            com.branotix.ilib.net.v2.ApiRequest request = com.branotix.ilib.net.v2.ApiClient.uploadDailyStats(data, null);
            // A null request sends nothing, and JSON errors are only logged.
            if (request != null) {
                request.execute();
            }
        } catch (org.json.JSONException e) {
            Logger.printf(TAG, "uploadDayRecord: %s", e);
        }
    }

    /**
     * Finds status-2 diaries whose day start equals this diary's (the query's from and to are both
     * the day start) and deletes them in one call, logging the outcome.
     */
    public static void deleteBackupDiaries(HealthStore store, DayRecord diary) {
        long dayStart;
        long dayEnd = dayStart = diary.getDayStart();
        ArrayList<DayRecord> backups = store.getDiariesByStatus(dayStart, dayEnd, 2L);
        if (backups != null && backups.size() > 0) {
            if (store.deleteDiaries(backups)) {
                Logger.printf(TAG, "==> delete backup diaryInfo (count:%d) to DB ... delete ok", backups.size());
            } else {
                Logger.printf(TAG, "==> delete backup diaryInfo (count:%d) to DB ... !!! DB ERROR !!!",
                        backups.size());
            }
        }
    }

    /**
     * Reads a type's records for the diary with this id over the same span as deleteDiaryRecords.
     * Returns null when the diary is missing, and an empty list when the store returns null.
     */
    private ArrayList<TimeRange> loadRecords(long id, int type) {
        DayRecord diary = store.getDiary(id);
        if (diary == null) {
            return null;
        }
        synchronized (LOCK) {
            long start = diary.getStartTime();
            long from;
            long to;
            if (type != 107) {
                from = diary.getDayStart();
                to = 86400L + from - 1L;
                if (start < from) {
                    from = start;
                }
            } else {
                to = diary.getDuration() + start - 1L;
                from = start;
            }
            ArrayList<TimeRange> list = store.getRecords(type, from, to);
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        }
    }

    /**
     * Removes sleep states and step, calorie and distance history in [from, to]; returns false
     * without touching the store when the range is empty or reversed.
     */
    public static boolean deleteRange(HealthStore store, long from, long to) {
        if (from >= to) {
            return false;
        }
        synchronized (LOCK) {
            store.deleteRecords(107, from, to);
            store.deleteHistory(104, from, to);
            store.deleteHistory(105, from, to);
            store.deleteHistory(109, from, to);
            return true;
        }
    }

    /**
     * Per-second calories at a speed in meters per hour: the walking table at 3000 m/h and above,
     * the resting rate below, truncated to two decimals. Example: 65 kg at 6500 m/h gives 79.2639,
     * returned as 79.26.
     */
    public static double calorieRate(double resting, float weight, long speed) {
        return (long) ((speed >= 3000L ? walkingCalorieRate(weight, speed / 1000.0) : resting) * 100.0) / 100.0;
    }

    /**
     * ORs the device types of all tags stored for the diary; with no tags the result is 0.
     */
    public static long getTagFlags(HealthStore store, long id) {
        ArrayList<HistoryEntry> tags = store.getTags(id);
        long flags = 0L;
        for (int i = 0; i < tags.size(); i++) {
            flags |= tags.get(i).getDeviceType();
        }
        return flags;
    }

    /**
     * Stride in centimeters for a cadence, looked up through strideIndex.
     */
    private long strideLength(long cadence) {
        return strideTable[strideIndex(cadence)];
    }

    /**
     * Reads records for a range, split between a recent store and the main store at the local
     * midnight of the store's recent start time. Ranges after that midnight come wholly from the
     * recent store, ranges crossing it are read from both and concatenated, and earlier ranges and
     * sleep states (107) come only from the main store. A null result becomes an empty list.
     * Example: recent start at 14:20 splits at 00:00 of that day.
     */
    public static ArrayList<TimeRange> getRecords(HealthStore store, int type, long from, long to) {
        ArrayList<TimeRange> list;
        synchronized (LOCK) {
            if (type != 107) {
                long recentStart = store.getRecentStartTime();
                if (recentStart > 0L) {
                    Date date = new Date(1000L * recentStart);
                    long recentDay = recentStart
                            - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
                    if (recentDay < from) {
                        list = store.getRecentRecords(type, from, to);
                    } else if (to >= recentDay) {
                        list = store.getRecords(type, from, recentDay - 1L);
                        list.addAll(store.getRecentRecords(type, recentDay, to));
                    } else {
                        list = store.getRecords(type, from, to);
                    }
                } else {
                    list = store.getRecords(type, from, to);
                }
            } else {
                list = store.getRecords(type, from, to);
            }
            if (list == null) {
                list = new ArrayList<>();
            }
        }
        return list;
    }

    /**
     * The range is the whole day (86400 s from the day start) for non-sleep types and the diary's
     * own span for sleep states; a null diary gives null.
     */
    public static ArrayList<TimeRange> getDiaryRecords(HealthStore store, DayRecord diary, int type) {
        if (diary == null) {
            return null;
        }
        long from = diary.getStartTime();
        long length;
        if (type != 107) {
            from = diary.getDayStart();
            length = 86400L;
        } else {
            length = diary.getDuration();
        }
        return getRecords(store, type, from, length + from - 1L);
    }

    /**
     * Sums a type over a range with the same recent/main split as getRecords. Calorie sums are
     * rounded to the nearest 1000, so 123456 becomes 123000 and 123600 becomes 124000.
     */
    public static long sumRecords(HealthStore store, long from, long to, int type) {
        synchronized (LOCK) {
            System.currentTimeMillis();
            long recentStart = store.getRecentStartTime();
            long total;
            if (recentStart > 0L) {
                Date date = new Date(recentStart * 1000L);
                long recentDay = recentStart - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
                if (recentDay < from) {
                    total = store.sumRecentRecords(type, from, to);
                } else if (to >= recentDay) {
                    long older = store.sumRecords(type, from, recentDay - 1L);
                    total = store.sumRecentRecords(type, recentDay, to) + older;
                } else {
                    total = store.sumRecords(type, from, to);
                }
            } else {
                total = store.sumRecords(type, from, to);
            }
            if (type != 104 && type == 105) {
                total = (long) (total / 1000.0 + 0.5) * 1000L;
            }
            return total;
        }
    }

    /**
     * A custom table is used when settings enable one and supply it; otherwise the default table
     * from WorkoutTracker.readStrideProfile is used.
     */
    private void loadStrideTable(AppSettings settings) {
        // The assignment records whether settings supplied a table; strideIndex reads that flag to
        // pick its cadence offset.
        if (customStrideTable = settings.getStrideTable() != null) {
            strideTable = settings.getStrideTable();
        } else {
            strideTable = null;
        }
        if (strideTable == null) {
            strideTable = WorkoutTracker.readStrideProfile(settings, false).intSamples;
        }
    }

    /**
     * Sums a type over the local calendar day that contains the diary's day start.
     */
    public static long sumDayRecords(HealthStore store, DayRecord diary, int type) {
        long dayStart = diary.getDayStart();
        Date date = new Date(1000L * dayStart);
        date.getYear();
        date.getMonth();
        date.getDate();
        long midnight = dayStart - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
        return sumRecords(store, midnight, 86400L + midnight - 1L, type);
    }

    /**
     * Queries diaries one day wider on each side of [from, to] and lets filterDiaries keep those
     * whose date falls inside, without deleting duplicates.
     */
    public static ArrayList<DayRecord> findDiaries(HealthStore store, long from, long to) {
        return filterDiaries(store, store.getDiaries(from - 86399L, 86399L + to), from, to, false);
    }

    /**
     * Same widening, restricted to one status; duplicates on a date are resolved by deleting the
     * shorter diary from the store.
     */
    public static ArrayList<DayRecord> findDiariesByStatus(HealthStore store, long from, long to, long status) {
        return filterDiaries(store, store.getDiariesByStatus(from - 86399L, to + 86399L, status), from, to, true);
    }

    /**
     * Derives a diary's resting heart rate, its sleeping heart rate and window, and a 30-day
     * average resting rate. Heart-rate samples from 14 h before to 12 h after the local midnight
     * of the diary's end are averaged per minute, marked as moving from step records, and tagged
     * with sleep states. Candidate windows are built around sleep-state runs on overnight days, or
     * before the evening on other days, and selectSleepHeartRate picks the sleeping rate. Unknown
     * values are 999 inside this method and -1 when stored.
     */
    public static DayRecord computeRestingHeartRate(HealthStore store, long id, long since, boolean reset,
            boolean save) {
        RestingResult result = new RestingResult();
        ArrayList<HeartRateMinute> minutes = new ArrayList<>();
        DayRecord diary = store.getDiary(id);
        if (diary == null) {
            return null;
        }
        // A stored resting rate of 0 or below means unknown; 999 marks unknown in every heart-rate
        // comparison that follows.
        double resting = diary.getRestingHeartRate();
        int hasResting;
        if (resting <= 0.0) {
            resting = 999.0;
            hasResting = 0;
        } else {
            hasResting = 1;
        }
        // reset starts the search with an empty result; otherwise the stored sleeping rate and
        // window seed result, so only a better block replaces them.
        if (reset) {
            result.value = 999.0;
            result.start = 0L;
            result.end = 0L;
        } else {
            if ((result.value = diary.getSleepHeartRate()) <= 0.0) {
                result.value = 999.0;
            }
            if ((result.start = diary.getSleepHrStart()) < 0L) {
                result.start = 0L;
            }
            if ((result.end = diary.getSleepHrEnd()) < 0L) {
                result.end = 0L;
            }
        }
        if (since == 0L && !save) {
            result.value = 999.0;
            result.start = 0L;
            result.end = 0L;
        }
        long dayStart = diary.getDayStart();
        long start = diary.getStartTime();
        long end = start + diary.getDuration();
        Date endDate = new Date(end * 1000L);
        // endDay is the local midnight of the diary's end. Example: an end at 07:00 on day D reads
        // samples from D−1 10:00 to D 12:00.
        long endDay = end - (endDate.getHours() * 3600 + endDate.getMinutes() * 60 + endDate.getSeconds());
        long rangeStart = endDay - 50400L;
        long rangeEnd = endDay + 43200L;
        // With an existing window and a since time, the search starts one hour before since, but
        // never earlier than one hour before the day start.
        if (result.start > 0L && since > 0L) {
            rangeStart = (since < dayStart ? dayStart : since) - 3600L;
        }
        HeartRateMinute minute = new HeartRateMinute();
        ArrayList<HeartRateSample> samples = RecordSyncer.readSampleEntries(store, 1, rangeStart, rangeEnd);
        int sampleCount = samples.size();
        for (int i = 0; i < sampleCount; i++) {
            HeartRateSample sample = samples.get(i);
            // Samples are grouped by minute start (time floored to 60 s), and the sums are divided
            // by counts below; samples must arrive in time order for a minute to collect all of
            // its samples.
            long minuteStart = sample.getTime() / 60L * 60L;
            if (minute.start == minuteStart) {
                minute.value += (double) sample.getValue();
                minute.count++;
            } else {
                minute = new HeartRateMinute();
                minute.start = minuteStart;
                minute.value = sample.getValue();
                minute.count = 1;
                minutes.add(minute);
            }
        }
        long dayStartMs;
        Date dayDate = new Date(dayStartMs = dayStart * 1000L);
        // nightStart is 02:00 on the local date of the day start; 120 or more minutes with
        // midpoints between 02:00 and 06:00 make this an overnight day.
        long nightStart = dayStart - (dayDate.getHours() * 3600 + dayDate.getMinutes() * 60 + dayDate.getSeconds())
                + 7200L;
        long nightEnd = nightStart + 14400L;
        int minuteCount = minutes.size();
        int nightMinutes = 0;
        for (int i = 0; i < minuteCount; i++) {
            HeartRateMinute current = minutes.get(i);
            long mid = current.start + current.duration / 2;
            current.mid = mid;
            current.value /= (double) current.count;
            if (nightStart <= mid && mid <= nightEnd) {
                nightMinutes++;
            }
        }
        boolean overnight;
        if (nightMinutes >= 120) {
            overnight = true;
        } else {
            overnight = false;
        }
        samples.clear();
        System.gc();
        // Each step record at time t marks the minutes whose midpoint lies in [t − 59, t). A
        // nonzero count makes a minute moving, and the next two minutes also become moving when
        // their midpoints fall within 120 s after its end. The cursor m only moves forward, so
        // both lists must be in time order.
        ArrayList<TimeRange> steps = getRecords(store, 104, rangeStart, rangeEnd);
        if (steps != null && !steps.isEmpty()) {
            int stepCount = steps.size();
            int m = 0;
            for (int i = 0; i < stepCount; i++) {
                TimeRange point = steps.get(i);
                long value = point.getEnd();
                if (value != -10000L) {
                    long time = point.getStart();
                    long from = time - 59L;
                    for (; m < minuteCount; m++) {
                        HeartRateMinute current = minutes.get(m);
                        long mid = current.mid;
                        if (mid >= from) {
                            if (from > mid || mid >= time) {
                                break;
                            }
                            current.steps = (int) value;
                            boolean moving;
                            if (value != 0L) {
                                moving = true;
                            } else {
                                moving = false;
                            }
                            current.moving = moving;
                            if (moving) {
                                long movingEnd = current.start + current.duration + 120L;
                                int next = m + 1;
                                if (next < minuteCount) {
                                    HeartRateMinute following = minutes.get(next);
                                    if (following.mid <= movingEnd) {
                                        following.moving = true;
                                    }
                                }
                                int afterNext = m + 2;
                                if (afterNext < minuteCount) {
                                    HeartRateMinute following = minutes.get(afterNext);
                                    if (following.mid <= movingEnd) {
                                        following.moving = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        ArrayList<TimeRange> sleepStates = store.getRecords(107, start, end);
        if (sleepStates == null) {
            sleepStates = new ArrayList<>();
        } else {
            printSleepRecords(sleepStates);
        }
        long dayMillis;
        Date todayDate = new Date(dayMillis = dayStartMs);
        long today = dayStart - (todayDate.getHours() * 3600 + todayDate.getMinutes() * 60 + todayDate.getSeconds());
        new ArrayList<>();
        // History covers status-1 diaries dated in the 30 days before this day; this lookup also
        // deletes duplicate diaries for a date.
        ArrayList<DayRecord> history = findDiariesByStatus(store, today - 2592000L, today + 86400L - 1L - 86400L, 1L);
        int historyCount = history.size();
        double restingSum = 0.0;
        int restingDays = 0;
        for (int i = 0; i < historyCount; i++) {
            DayRecord day = history.get(i);
            double value = day.getRestingHeartRate();
            // Resting averages use days whose resting rate is neither 0 nor -1, taking its
            // absolute value, and only values at most half the age- and gender-based maximum.
            if (((value != 0.0 ? 1 : 0) & (value != -1.0 ? 1 : 0)) != 0) {
                if (!(value > 0.0)) {
                    value = -value;
                }
                if (value <= (int) (WorkoutTracker.getMaxHeartRate(day.getAge(), day.getGender() != 0) * 0.5)) {
                    restingSum += value;
                    restingDays++;
                }
            }
        }
        double avgResting;
        if (restingDays != 0) {
            avgResting = restingSum / restingDays;
            // With history present, this day's stored resting rate leaves the average; only a
            // value recomputed from tonight's sleeping minutes is folded in.
            hasResting = 0;
        } else {
            avgResting = 999.0;
        }
        double sleepSum = 0.0;
        int sleepDays = 0;
        for (int i = 0; i < historyCount; i++) {
            DayRecord day = history.get(i);
            double value = day.getSleepHeartRate();
            // sleepSum becomes the mean sleeping rate of history days above avgResting and at most
            // the lower of 1.5 × avgResting and half the maximum.
            if (value != 0.0 && value != -1.0) {
                int limit = (int) (WorkoutTracker.getMaxHeartRate(day.getAge(), day.getGender() != 0) * 0.5);
                double cap = 1.5 * avgResting;
                double limitValue = limit;
                if (limitValue < cap) {
                    cap = limitValue;
                }
                if (avgResting < value && value <= cap) {
                    sleepSum += value;
                    sleepDays++;
                }
            }
        }
        if (sleepDays > 0) {
            sleepSum /= (double) sleepDays;
        }
        double typicalSum = 0.0;
        int typicalDays = 0;
        for (int i = 0; i < historyCount; i++) {
            DayRecord day = history.get(i);
            double value = day.getSleepHeartRate();
            // typical is the mean of history sleeping rates between avgResting and half the
            // maximum; once 8 such days are accepted, a further day must also lie within 90%–105%
            // of sleepSum.
            if (((value != 0.0 ? 1 : 0) & (value != -1.0 ? 1 : 0)) != 0) {
                int limit = (int) (WorkoutTracker.getMaxHeartRate(day.getAge(), day.getGender() != 0) * 0.5);
                if (avgResting < value && value <= limit) {
                    double ratio;
                    if (typicalDays > 7) {
                        ratio = value / sleepSum;
                    } else {
                        ratio = 1.0;
                    }
                    if (0.9 <= ratio && ratio <= 1.05) {
                        typicalSum += value;
                        typicalDays++;
                    }
                }
            }
        }
        double typical = typicalDays != 0 ? typicalSum / typicalDays : -1.0;
        int stateCount = sleepStates.size();
        // Each pair of consecutive sleep-state records gives the first record's state to minutes
        // whose midpoint falls between their starts. When two records share a start, both are
        // passed over as interval starts.
        if (stateCount >= 2) {
            int m = 0;
            for (int i = 0; i < stateCount - 1; i++) {
                TimeRange current = sleepStates.get(i);
                int next = i + 1;
                TimeRange following = sleepStates.get(next);
                long from = current.getStart();
                long to = following.getStart();
                if (from == to) {
                    i = next;
                } else {
                    int state = (int) current.getEnd();
                    for (; m < minuteCount; m++) {
                        HeartRateMinute hrMinute = minutes.get(m);
                        long mid = hrMinute.mid;
                        if (mid >= from) {
                            if (from > mid || mid >= to) {
                                break;
                            }
                            hrMinute.state = state;
                        }
                    }
                }
            }
        }
        ArrayList<HeartRateMinute> sleepingMinutes = new ArrayList<>();
        int hrLimit = (int) (WorkoutTracker.getMaxHeartRate(diary.getAge(), diary.getGender() != 0) * 0.5);
        for (int i = 0; i < minuteCount; i++) {
            HeartRateMinute hrMinute = minutes.get(i);
            int state = hrMinute.state;
            if (state == 1 || state == 2 || state == 3) {
                sleepingMinutes.add(hrMinute);
            }
        }
        // Up to 31 sleeping minutes (states 1–3) at or below hrLimit, taken in
        // HeartRateMinute.sort order, give tonight's resting rate.
        HeartRateMinute.sort(sleepingMinutes);
        double lowestSum = 0.0;
        int lowestCount = 0;
        for (int i = 0; i < sleepingMinutes.size(); i++) {
            double value = sleepingMinutes.get(i).value;
            if (value <= hrLimit) {
                lowestSum += value;
                if (++lowestCount > 30) {
                    break;
                }
            }
        }
        if (lowestCount > 0) {
            resting = lowestSum / lowestCount;
            hasResting = 1;
        }
        sleepingMinutes.clear();
        // The day's resting rate joins the history mean as one more day: (resting + sum) / (days +
        // 1), so 58 with 60 and 62 gives 60.
        if (hasResting != 0) {
            if (restingDays == 0) {
                avgResting = resting;
            } else {
                avgResting = (resting + restingSum) / (restingDays + 1);
            }
        }
        if (avgResting != 999.0) {
            double reference;
            if (resting != 999.0) {
                reference = resting;
            } else {
                reference = avgResting;
            }
            // Minutes at or below 120% of the reference rate get level 0, and those at or above
            // 130% get level 1; minutes in between keep their previous level.
            double highLevel = 1.3 * reference;
            double lowLevel = 1.2 * reference;
            int count = minutes.size();
            for (int i = 0; i < count; i++) {
                HeartRateMinute hrMinute = minutes.get(i);
                double value = hrMinute.value;
                int level;
                if (value <= lowLevel) {
                    level = 0;
                } else {
                    if (!(value >= highLevel)) {
                        continue;
                    }
                    level = 1;
                }
                hrMinute.level = level;
            }
            ArrayList<SleepWindow> primaryWindows = new ArrayList<>();
            ArrayList<SleepWindow> windows = new ArrayList<>();
            int year = diary.getYear();
            int month = diary.getMonth();
            int day = diary.getDay();
            Date dateOfDay;
            // The day's calendar date comes from the stored date when set, otherwise from the day
            // start.
            if (year != -1 && month != -1 && day != -1) {
                dateOfDay = new Date(year -= 1900, --month, day);
            } else {
                dateOfDay = new Date(dayMillis);
            }
            long midnight = dateOfDay.getTime() / 1000L
                    - (dateOfDay.getHours() * 3600 + dateOfDay.getMinutes() * 60 + dateOfDay.getSeconds());
            long previousMidnight = midnight - 86400L;
            long searchStart;
            long searchEnd;
            // Overnight: the search runs from the previous noon to this noon. Runs of sleep states
            // that start with state 2 (or with 2 or 3 after the first run) are extended across the
            // following 2 and 3 records. A run of at least 300 s whose minutes are not both over
            // 30% level 1 and averaging above the mid level anchors a primary window.
            if (overnight) {
                searchStart = previousMidnight + 43200L;
                searchEnd = midnight + 43200L;
                if (stateCount >= 2) {
                    int skip = 0;
                    int started = 0;
                    int m = 0;
                    int next;
                    for (int i = 0; i < stateCount - 1; i = next + 1) {
                        TimeRange current = sleepStates.get(i);
                        next = i + 1;
                        TimeRange following = sleepStates.get(next);
                        long from = current.getStart();
                        long to = following.getStart();
                        if (skip != 0) {
                            if (from == to) {
                                skip = 0;
                                continue;
                            }
                        } else {
                            int state = (int) current.getEnd();
                            if (started != 0 ? state == 3 || state == 2 : state == 2) {
                                int nextState = (int) following.getEnd();
                                while (nextState == 3 || nextState == 2) {
                                    int afterNext = i + 2;
                                    if (afterNext < stateCount) {
                                        TimeRange point = sleepStates.get(afterNext);
                                        to = point.getStart();
                                        nextState = (int) point.getEnd();
                                        i++;
                                    } else {
                                        break;
                                    }
                                }
                                if (to - from >= 300L) {
                                    double sum = 0.0;
                                    int inRange = 0;
                                    int firstIdx = -1;
                                    int highCount = 0;
                                    for (; m < count; m++) {
                                        HeartRateMinute hrMinute = minutes.get(m);
                                        long mid = hrMinute.mid;
                                        if (mid >= from) {
                                            if (from > mid || mid >= to) {
                                                break;
                                            }
                                            if (firstIdx == -1) {
                                                firstIdx = m;
                                            }
                                            sum += hrMinute.value;
                                            inRange++;
                                            if (hrMinute.level == 1) {
                                                highCount++;
                                            }
                                        }
                                    }
                                    if (inRange > 0) {
                                        double inRangeCount = inRange;
                                        if (!(highCount / inRangeCount > 0.3)
                                                || !(sum / inRangeCount > (lowLevel + highLevel) / 2.0)) {
                                            skip = 1;
                                        } else {
                                            skip = 0;
                                        }
                                    } else {
                                        skip = 0;
                                    }
                                    // From the run's first minute, the walk goes back to the first
                                    // minute in the search range that had steps, follows a gap
                                    // over 175 s, or is the first minute. A primary window then
                                    // runs from the minute after it (or from it, at index 0) to
                                    // the end of the run's first minute, cut to 1799 s with
                                    // lastIndex moved back to match.
                                    if (skip != 0) {
                                        HeartRateMinute anchor = minutes.get(firstIdx);
                                        int back = firstIdx - 1;
                                        while (back >= 0) {
                                            HeartRateMinute prev = minutes.get(back);
                                            if (prev.steps > 0 || (anchor.start - prev.start > 175L || back == 0)) {
                                                long prevStart = prev.start;
                                                if (searchStart <= prevStart && prevStart + prev.duration <= searchEnd) {
                                                    SleepWindow window = new SleepWindow();
                                                    window.start = back == 0 ? prev.start : anchor.start;
                                                    HeartRateMinute firstMinute = minutes.get(firstIdx);
                                                    long windowEnd = window.end = firstMinute.start
                                                            + firstMinute.duration;
                                                    long windowStart = window.start;
                                                    if (windowEnd - windowStart > 1800L) {
                                                        window.end = windowStart + 1799L;
                                                        for (; firstIdx >= 0; firstIdx--) {
                                                            HeartRateMinute candidate = minutes.get(firstIdx);
                                                            if (candidate.start + candidate.duration <= window.end) {
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    window.lastIndex = firstIdx;
                                                    window.primary = true;
                                                    primaryWindows.add(window);
                                                    break;
                                                }
                                            }
                                            back--;
                                            anchor = prev;
                                        }
                                    }
                                    next = i;
                                } else {
                                    next = i;
                                }
                                started = 1;
                                continue;
                            }
                        }
                        next = i;
                    }
                }
            } else {
                // Daytime: the search runs from 10:00 to 22:00 of the previous day, walking back
                // from the last minute the same way to anchor one primary window.
                searchStart = previousMidnight + 36000L;
                searchEnd = midnight - 7200L;
                if (!minutes.isEmpty()) {
                    int last = minutes.size() - 1;
                    HeartRateMinute anchor = minutes.get(last);
                    int back = last - 1;
                    while (back >= 0) {
                        HeartRateMinute prev = minutes.get(back);
                        if (prev.steps > 0 || (anchor.start - prev.start > 175L || back == 0)) {
                            long prevStart = prev.start;
                            if (searchStart <= prevStart && prevStart + prev.duration <= searchEnd) {
                                SleepWindow window = new SleepWindow();
                                window.start = back == 0 ? prev.start : anchor.start;
                                HeartRateMinute lastMinute = minutes.get(last);
                                long windowEnd = window.end = lastMinute.start + lastMinute.duration;
                                long windowStart = window.start;
                                if (windowEnd - windowStart > 1800L) {
                                    window.end = windowStart + 1799L;
                                    for (; last >= 0; last--) {
                                        HeartRateMinute candidate = minutes.get(last);
                                        if (candidate.start + candidate.duration <= window.end) {
                                            break;
                                        }
                                    }
                                }
                                window.lastIndex = last;
                                window.primary = true;
                                primaryWindows.add(window);
                                break;
                            }
                        }
                        back--;
                        anchor = prev;
                    }
                }
            }
            // Secondary windows: minutes before the first primary window's start are scanned
            // backward. A minute without steps and above 105% of the reference ends a window that
            // starts just after the nearest earlier minute with steps inside the search range; the
            // window is kept when it lasts at least 900 s.
            int primaryCount = primaryWindows.size();
            double movingLimit = reference * 1.05;
            int extraWindows;
            if (primaryCount > 0) {
                SleepWindow first = primaryWindows.get(0);
                long before = first.start - 60L;
                int idx = first.lastIndex - 1;
                HeartRateMinute found = null;
                for (; idx >= 0; idx--) {
                    found = minutes.get(idx);
                    if (found.start <= before) {
                        break;
                    }
                }
                if (found != null) {
                    long firstEnd = first.end;
                    // A primary window of at least 900 s is long enough to be passed on; overnight
                    // days also pass a non-primary copy and count it in extraWindows.
                    if (firstEnd - first.start >= 900L) {
                        first.longEnough = true;
                        windows.add(first);
                        if (overnight) {
                            SleepWindow copy = new SleepWindow();
                            copy.start = first.start;
                            copy.end = first.end;
                            copy.lastIndex = first.lastIndex;
                            copy.primary = false;
                            copy.longEnough = true;
                            windows.add(copy);
                            extraWindows = 1;
                        } else {
                            extraWindows = 0;
                        }
                    } else {
                        extraWindows = 0;
                    }
                    for (; idx >= 0; idx--) {
                        HeartRateMinute current = minutes.get(idx);
                        if (current.steps <= 0 && !(current.value <= movingLimit)) {
                            for (int j = idx; j >= 0; j--) {
                                HeartRateMinute walk = minutes.get(j);
                                if (walk.steps > 0) {
                                    long walkStart = walk.start;
                                    if (searchStart <= walkStart && walkStart + walk.duration <= searchEnd) {
                                        SleepWindow window = new SleepWindow();
                                        window.start = walk.start + walk.duration + 1L;
                                        HeartRateMinute endMinute = minutes.get(idx);
                                        long windowEnd = endMinute.start + endMinute.duration;
                                        window.end = windowEnd;
                                        window.lastIndex = idx;
                                        long windowStart = window.start;
                                        if (windowEnd - windowStart >= 900L) {
                                            // Overnight days add these as non-primary windows
                                            // counted in extraWindows; other days add them as
                                            // primary windows cut to 1799 s.
                                            if (overnight) {
                                                window.primary = false;
                                                windows.add(window);
                                                extraWindows++;
                                            } else {
                                                if (windowEnd - windowStart > 1800L) {
                                                    window.end = windowStart + 1799L;
                                                    for (; idx >= 0; idx--) {
                                                        HeartRateMinute candidate = minutes.get(idx);
                                                        if (candidate.start + candidate.duration <= window.end) {
                                                            break;
                                                        }
                                                    }
                                                    window.lastIndex = idx;
                                                }
                                                window.primary = true;
                                                windows.add(window);
                                            }
                                        }
                                        idx = j;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    extraWindows = 0;
                }
            } else {
                extraWindows = 0;
            }
            // Daytime days add further non-primary windows, with the search range moved two hours
            // later.
            if (!overnight) {
                long laterStart = searchStart + 7200L;
                long laterEnd = searchEnd + 7200L;
                if (primaryCount > 0) {
                    SleepWindow first = primaryWindows.get(0);
                    long before = first.start - 60L;
                    int idx = first.lastIndex - 1;
                    HeartRateMinute found = null;
                    for (; idx >= 0; idx--) {
                        found = minutes.get(idx);
                        if (found.start <= before) {
                            break;
                        }
                    }
                    if (found != null) {
                        for (; idx >= 0; idx--) {
                            HeartRateMinute current = minutes.get(idx);
                            if (current.steps <= 0 && !(current.value <= movingLimit)) {
                                for (int j = idx; j >= 0; j--) {
                                    HeartRateMinute walk = minutes.get(j);
                                    if (walk.steps > 0) {
                                        long walkStart = walk.start;
                                        if (laterStart <= walkStart && walkStart + walk.duration < laterEnd) {
                                            SleepWindow window = new SleepWindow();
                                            window.start = walk.start + walk.duration + 1L;
                                            HeartRateMinute endMinute = minutes.get(idx);
                                            long windowEnd = window.end = endMinute.start + endMinute.duration;
                                            window.lastIndex = idx;
                                            if (windowEnd - window.start >= 900L) {
                                                extraWindows++;
                                                window.primary = false;
                                                windows.add(window);
                                            }
                                            idx = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // typicalDays is passed as the number of valid history days, and count as the number
            // of minutes.
            selectSleepHeartRate(result, overnight, typicalDays, count, hrLimit, resting, avgResting, typical,
                    extraWindows, windows, minutes);
        }
        float restingValue;
        // Stored values use -1 for unknown, and the average is rounded to whole beats.
        if (resting != 999.0 && !(resting <= 0.0)) {
            restingValue = (float) resting;
        } else {
            restingValue = -1.0F;
        }
        diary.setRestingHeartRate(restingValue);
        double sleepValue = result.value;
        diary.setSleepHeartRate((float) (sleepValue == 999.0 ? -1.0 : sleepValue));
        diary.setSleepHrStart(result.start);
        diary.setSleepHrEnd(result.end);
        diary.setAvgRestingHeartRate((int) (avgResting + 0.5));
        if (save) {
            store.updateDiary(diary);
        }
        return diary;
    }

    /**
     * Finds the status-1 diary for the local day that contains time.
     */
    public static DayRecord findDiaryForDay(HealthStore store, long time) {
        return findDiaryForDayWithStatus(store, time, 1L);
    }

    /**
     * Compares stored dates with the date at the middle of the local day containing time; returns
     * the first match, or null.
     */
    public static DayRecord findDiaryForDayWithStatus(HealthStore store, long time, long status) {
        Date date = new Date(time * 1000L);
        date.getYear();
        date.getMonth();
        date.getDate();
        long dayStart = time - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
        long dayEnd = dayStart + 86399L;
        Date middle = new Date((dayStart + dayEnd) / 2L * 1000L);
        int year = middle.getYear() + 1900;
        int month = middle.getMonth() + 1;
        int day = middle.getDate();
        ArrayList<DayRecord> diaries = findDiariesByStatus(store, dayStart, dayEnd, status);
        DayRecord found = null;
        if (diaries != null && diaries.size() != 0) {
            for (int i = 0; i < diaries.size(); i++) {
                DayRecord diary = diaries.get(i);
                if (diary.getYear() == year && diary.getMonth() == month && diary.getDay() == day) {
                    return diary;
                }
            }
            return found;
        }
        return found;
    }

    /**
     * Sums a type over the local day containing time from the main store only, without the
     * recent-store split of sumRecords.
     */
    public static long sumDayRecordsAt(HealthStore store, long time, int type) {
        synchronized (LOCK) {
            Date date = new Date(1000L * time);
            date.getYear();
            date.getMonth();
            date.getDate();
            long midnight = time - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
            return store.sumRecords(type, midnight, 86400L + midnight - 1L);
        }
    }

    public static void logTagType(long type) {}

    /**
     * Recomputes a diary's totals and ratings and saves them. With rebuild, the buckets are reset
     * and each type is recombined from stored records and workouts before reading; otherwise
     * records are read by diaryId. Steps are totaled for the day and for the last hour, 15 minutes
     * and 5 minutes before the diary end, then combined with calories into an intensity level.
     * Goal flags and status are set, and the resting heart rate is recomputed.
     */
    private void summarizeDiary(DayRecord diary, boolean rebuild) {
        if (diary == null) {
            return;
        }
        diary.getDayStart();
        if (rebuild) {
            int next;
            for (int i = 0; i < maxBucketCount; i = next) {
                DayBucket bucket = new DayBucket();
                next = i + 1;
                // Offsets here count from the day start (59, 119, … for 60 s buckets), matching
                // combineDay, which sets startTime to the day start.
                bucket.offset = this.bucketSeconds * next - 1;
                buckets[i] = bucket;
            }
            combineDay(diary, 104);
            combineDay(diary, 105);
            combineDay(diary, 109);
        }
        ArrayList<TimeRange> steps;
        if (rebuild) {
            steps = getDiaryRecords(store, diary, 104);
        } else {
            steps = loadRecords(diaryId, 104);
        }
        long lastHour = diary.getStartTime() + diary.getDuration() - 3600L;
        long lastQuarter = diary.getStartTime() + diary.getDuration() - 900L;
        long lastFive = diary.getStartTime() + diary.getDuration() - 300L;
        long hourSteps;
        long quarterSteps;
        long fiveSteps;
        long totalSteps;
        if (steps != null) {
            int size = steps.size();
            totalSteps = 0L;
            hourSteps = 0L;
            quarterSteps = 0L;
            fiveSteps = 0L;
            for (int i = 0; i < size; i++) {
                TimeRange point = steps.get(i);
                if (point.getEnd() != -10000L) {
                    totalSteps += point.getEnd();
                    if (point.getStart() > lastHour) {
                        hourSteps += point.getEnd();
                        if (point.getStart() > lastQuarter) {
                            quarterSteps += point.getEnd();
                            if (point.getStart() > lastFive) {
                                fiveSteps += point.getEnd();
                            }
                        }
                    }
                }
            }
        } else {
            totalSteps = 0L;
            hourSteps = 0L;
            quarterSteps = 0L;
            fiveSteps = 0L;
        }
        diary.setSteps(totalSteps);
        ArrayList<TimeRange> calories;
        if (rebuild) {
            calories = getDiaryRecords(store, diary, 105);
        } else {
            calories = loadRecords(diaryId, 105);
        }
        int size = calories.size();
        long secondsOfDay;
        long dayCalories;
        if (size != 0) {
            TimeRange last = calories.get(size - 1);
            Date date = new Date(last.getStart() * 1000L);
            // Seconds since local midnight of the last calorie record; the day's calories are
            // rated against resting calories for that long.
            secondsOfDay = date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds();
            if (rebuild) {
                dayCalories = sumDayRecords(store, diary, 105);
            } else {
                dayCalories = sumDayRecordsAt(store, last.getStart(), 105);
            }
        } else {
            dayCalories = 0L;
            secondsOfDay = 0L;
        }
        diary.setCalories(dayCalories);
        ArrayList<TimeRange> distances;
        if (rebuild) {
            distances = getDiaryRecords(store, diary, 109);
        } else {
            distances = loadRecords(diaryId, 109);
        }
        int distanceCount = distances.size();
        long dayDistance;
        if (distanceCount != 0) {
            TimeRange last = distances.get(distanceCount - 1);
            Date date = new Date(1000L * last.getStart());
            date.getHours();
            date.getMinutes();
            date.getSeconds();
            dayDistance = rebuild ? sumDayRecords(store, diary, 109) : sumDayRecordsAt(store, last.getStart(), 109);
        } else {
            dayDistance = 0L;
        }
        // Distance records are summed in centimeters and stored in meters.
        diary.setTotalDistance(dayDistance / 100.0);
        int fiveLevel;
        // Each window maps to a level from 1 to 5; for example, 200 steps in the last 5 minutes is
        // level 2, and 1300 in the last hour is level 3.
        if (fiveSteps > 900L) {
            fiveLevel = 5;
        } else if (fiveSteps >= 600L) {
            fiveLevel = 4;
        } else if (fiveSteps >= 300L) {
            fiveLevel = 3;
        } else if (fiveSteps >= 150L) {
            fiveLevel = 2;
        } else {
            fiveLevel = 1;
        }
        int quarterLevel;
        if (quarterSteps > 1500L) {
            quarterLevel = 5;
        } else if (quarterSteps >= 900L) {
            quarterLevel = 4;
        } else if (quarterSteps >= 450L) {
            quarterLevel = 3;
        } else if (quarterSteps >= 300L) {
            quarterLevel = 2;
        } else {
            quarterLevel = 1;
        }
        int hourLevel;
        if (hourSteps > 4000L) {
            hourLevel = 5;
        } else if (hourSteps >= 2500L) {
            hourLevel = 4;
        } else if (hourSteps >= 1200L) {
            hourLevel = 3;
        } else if (hourSteps >= 700L) {
            hourLevel = 2;
        } else {
            hourLevel = 1;
        }
        int dayLevel;
        if (totalSteps > 12500L) {
            dayLevel = 5;
        } else if (totalSteps >= 10000L) {
            dayLevel = 4;
        } else if (totalSteps >= 7500L) {
            dayLevel = 3;
        } else if (totalSteps >= 5000L) {
            dayLevel = 2;
        } else {
            dayLevel = 1;
        }
        // The levels are chained so that fiveLevel ends as the highest of the day, hour, quarter
        // and five-minute levels. Example: 8000, 1300, 500 and 200 steps give levels 3, 3, 3 and
        // 2, so the result is 3.
        if (hourLevel >= dayLevel) {
            dayLevel = hourLevel;
        }
        if (quarterLevel < dayLevel) {
            quarterLevel = dayLevel;
        }
        if (fiveLevel < quarterLevel) {
            fiveLevel = quarterLevel;
        }
        double caloriesValue = dayCalories;
        diary.setConvertedCalories(Utils.convertCalories(dayCalories));
        int calorieLevel;
        if (dayCalories != 0L && secondsOfDay != 0L) {
            // Calories relative to resting calories for the part of the day elapsed; example:
            // 1,500,000 at 12:00 with a resting rate of 25 gives 1,500,000 / 1,080,000 = 1.39,
            // level 4.
            double ratio = caloriesValue / (restingCaloriesPerSec * secondsOfDay);
            if (ratio > 1.438) {
                calorieLevel = 5;
            } else if (ratio >= 1.292) {
                calorieLevel = 4;
            } else if (ratio >= 1.146) {
                calorieLevel = 3;
            } else if (ratio >= 1.0) {
                calorieLevel = 2;
            } else {
                calorieLevel = 1;
            }
        } else {
            calorieLevel = 1;
        }
        int stepsLead;
        if (fiveLevel >= calorieLevel) {
            stepsLead = 1;
        } else {
            stepsLead = 0;
        }
        if (stepsLead == 0) {
            fiveLevel = calorieLevel;
        }
        // Intensity is the higher of the step and calorie levels. When calories lead, the day
        // total is under 1,000,000 and the calorie level exceeds the hour level by 2 or more, it
        // is lowered by one.
        diary.setIntensityLevel(stepsLead == 0 && dayCalories < 1000000L && calorieLevel - hourLevel >= 2
                ? fiveLevel - 1 : fiveLevel);
        AppSettings settings = AppSettings.getInstance(appContext);
        int calorieGoal = settings.getCalorieGoal();
        long stepGoal = settings.getStepGoal();
        long complete = 1L;
        long goals;
        // goalFlags: bit 1 when the step goal is met, bit 2 when the calorie goal is met, 0 when
        // neither is.
        if (totalSteps < stepGoal && dayCalories < calorieGoal) {
            goals = 0L;
        } else {
            if (totalSteps >= stepGoal) {
                goals = 1L;
            } else {
                goals = 0L;
            }
            if (dayCalories >= calorieGoal) {
                goals |= 2L;
            }
        }
        diary.setGoalFlags(goals);
        // Status becomes 1 after a rebuild and 0 otherwise.
        diary.setStatus(!rebuild ? 0L : complete);
        store.updateDiary(diary);
        // The resting heart rate is recomputed from an empty result and saved each time.
        computeRestingHeartRate(store, diary.getId(), 0L, true, true);
    }

    /**
     * Packs the tick's values into a DayBucket at offset totalElapsed. Distance is in centimeters
     * from bucketDistance. Steps and calories come from the tracker's accumulated values when a
     * tracker is attached, and from the sample and updateCalorie otherwise. The tracker values and
     * bucketDistance are then reset to -1, so each gain lands in one bucket only.
     */
    private void pushBucket(long source) {
        DayBucket bucket = new DayBucket();
        double distance = this.bucketDistance;
        bucket.distance = distance != -1.0 ? (long) (distance * 100.0) : -1L;
        double calories;
        if (hasTrackerDevice()) {
            bucket.steps = deviceSteps;
            calories = this.deviceCalories;
        } else {
            bucket.steps = sampleSteps;
            calories = calorieValue;
        }
        bucket.calories = (long) calories;
        bucket.offset = totalElapsed;
        addBucket(bucket, source);
        if (hasTrackerDevice()) {
            deviceSteps = -1;
            this.deviceCalories = -1.0;
        }
        this.bucketDistance = -1.0;
    }

    /**
     * Sets activeSpeed to 95% of maxSpeed when it has reached the max, and to 0 below 1000 m/h,
     * then derives activePace in seconds per kilometer; example: 5040 m/h gives 3600000 / 5040 =
     * 714.
     */
    private void updateActiveSpeed() {
        long current = activeSpeed;
        long max = this.maxSpeed;
        if (current >= max) {
            activeSpeed = (long) (max * 0.95);
        } else if (current < 1000L) {
            activeSpeed = 0L;
        }
        long updated = activeSpeed;
        if (updated != 0L) {
            activePace = 3600000L / updated;
        } else {
            activePace = -1L;
        }
    }

    /**
     * Builds the calorie record list the same way as combinedDistance, over the calories field;
     * combineDay reads it back for type 105.
     */
    private ArrayList<TimeRange> combinedCalories(boolean log) {
        ArrayList<TimeRange> list = new ArrayList<>();
        synchronized (bucketLock) {
            int gap = 1;
            for (int i = 0; i < bucketIndex; i++) {
                if (this.buckets[i].calories != -1L) {
                    if (log) {
                        Date date = new Date((startTime + this.buckets[i].offset) * 1000L);
                        long year = date.getYear() + 1900;
                        long month = date.getMonth() + 1;
                        long day = date.getDate();
                        Logger.print(TAG,
                                "W:COMBINED_T(" + i + ") calorie = " + this.buckets[i].calories + "(cal) ... " + year
                                + "/" + month + "/" + day + " " + date.getHours() + ":" + date.getMinutes() + ":"
                                + date.getSeconds() + " ... " + this.buckets[i].offset + " (sec)");
                    }
                    DayBucket[] buckets = this.buckets;
                    long calories = buckets[i].calories;
                    list.add(new TimeRange(startTime + buckets[i].offset, buckets[i].calories));
                    gap = 0;
                } else if (gap == 0) {
                    if (log) {
                        Date date = new Date((startTime + this.buckets[i].offset) * 1000L);
                        long year = date.getYear() + 1900;
                        long month = date.getMonth() + 1;
                        long day = date.getDate();
                        Logger.print(TAG,
                                "W:COMBINED_T(" + i + ") calorie loss data ... " + year + "/" + month + "/" + day + " "
                                + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds() + " ... "
                                + this.buckets[i].offset + " (sec)");
                    }
                    list.add(new TimeRange(startTime + this.buckets[i].offset, -10000L));
                    gap = 1;
                }
            }
            if (list.size() == 1 && this.buckets[0].offset == startTime) {
                list.clear();
            }
            return list;
        }
    }

    /**
     * Calorie list in the same form, logged under DIARY_T; saveHistory writes it with type 105.
     */
    private ArrayList<TimeRange> diaryCalories(boolean log) {
        ArrayList<TimeRange> list = new ArrayList<>();
        synchronized (bucketLock) {
            int gap = 1;
            for (int i = 0; i < bucketIndex; i++) {
                if (this.buckets[i].calories != -1L) {
                    if (log) {
                        Date date = new Date((startTime + this.buckets[i].offset) * 1000L);
                        long year = date.getYear() + 1900;
                        long month = date.getMonth() + 1;
                        long day = date.getDate();
                        Logger.print(TAG,
                                "W:DIARY_T(" + i + ") calorie = " + this.buckets[i].calories + "(cal) ... " + year
                                + "/" + month + "/" + day + " " + date.getHours() + ":" + date.getMinutes() + ":"
                                + date.getSeconds() + " ... " + this.buckets[i].offset + " (sec)");
                    }
                    DayBucket[] buckets = this.buckets;
                    long calories = buckets[i].calories;
                    list.add(new TimeRange(startTime + buckets[i].offset, buckets[i].calories));
                    gap = 0;
                } else if (gap == 0) {
                    if (log) {
                        Date date = new Date((startTime + this.buckets[i].offset) * 1000L);
                        long year = date.getYear() + 1900;
                        long month = date.getMonth() + 1;
                        long day = date.getDate();
                        Logger.print(TAG,
                                "W:DIARY_T(" + i + ") calorie loss data ... " + year + "/" + month + "/" + day + " "
                                + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds() + " ... "
                                + this.buckets[i].offset + " (sec)");
                    }
                    list.add(new TimeRange(startTime + this.buckets[i].offset, -10000L));
                    gap = 1;
                }
            }
            if (list.size() == 1 && this.buckets[0].offset == startTime) {
                list.clear();
            }
            return list;
        }
    }

    /**
     * Applies finished sleep segments. Each segment's length is added to the state 1, 2 or 3
     * total, a record with its stage is appended at each segment start, and a closing record at
     * the last segment's end; they are written after the existing sleep-state records, which first
     * get a gap marker at their last record's start. The sleep is then scored from 1 to 5 by the
     * time in states 2 and 3.
     */
    public void applySleepSegments(ArrayList<SleepAnalyzer.SleepSegment> segments) {
        if (segments.isEmpty()) {
            return;
        }
        long startMillis = System.currentTimeMillis();
        new Date(startMillis);
        int size = segments.size();
        int score = 1;
        if (size != 0) {
            // Stored relative to startTime plus one, so the diary duration covers the last
            // segment's end.
            segmentsEnd = segments.get(size - 1).end - startTime + 1L;
        }
        updateDiaryTime();
        ArrayList<TimeRange> records = new ArrayList<>();
        ArrayList<TimeRange> states;
        synchronized (bucketLock) {
            states = loadRecords(diaryId, 107);
            if (states != null && states.size() > 0) {
                if (!states.isEmpty()) {
                    TimeRange last = states.get(states.size() - 1);
                    states.add(new TimeRange(last.getStart(), -10000L));
                }
            } else {
                states = new ArrayList<>();
            }
        }
        SleepAnalyzer.SleepSegment segment = null;
        int count = segments.size();
        for (int i = 0; i < count; i++) {
            segment = segments.get(i);
            long length = segment.end - segment.start;
            int state = segment.stage;
            if (state != 1) {
                if (state != 2) {
                    if (state != 3) {
                        // A single stage-4 segment is rewritten to the last sleep span starting at
                        // sleepStart, and that span is subtracted from sleepTime; its length
                        // counts toward no stage total.
                        if (state == 4 && count == 1) {
                            long total = this.sleepTime;
                            long span = this.lastSleepSpan;
                            this.sleepTime = total - span;
                            segment.end = (segment.start = sleepStart) + span;
                        }
                    } else {
                        sleepState3Time += length;
                    }
                } else {
                    this.sleepState2Time += length;
                }
            } else {
                sleepState1Time += length;
            }
            states.add(new TimeRange(segment.start, state));
        }
        sleepOtherTime = this.sleepTime - (this.sleepState2Time + sleepState1Time + sleepState3Time);
        if (segment != null) {
            states.add(new TimeRange(segment.end, segment.stage));
            records.addAll(states);
            synchronized (bucketLock) {
                store.addRecords(107, records);
            }
        }
        long total = this.sleepTime;
        if (total != 0L) {
            // At least 8 h of sleep is rated by absolute time in states 2 and 3: 4 h or more → 5,
            // 3.6 h → 4, 3.2 h → 3, 2.8 h → 2, otherwise 1. Shorter sleep compares their share
            // with thresholds that fall as sleep gets longer.
            double deep = this.sleepState2Time + sleepState3Time;
            double ratio = deep / total;
            if (total >= 28800.0) {
                if (!(deep >= 14400.0)) {
                    if (deep >= 12960.0) {
                        score = 4;
                    } else if (deep >= 11520.0) {
                        score = 3;
                    } else if (deep >= 10080.0) {
                        score = 2;
                    }
                } else {
                    score = 5;
                }
            } else {
                double step;
                double level5;
                double level4;
                double level3;
                double base;
                double level2;
                if (total >= 23400.0) {
                    // Example: 7 h (25200 s) gives step 0.0133 and thresholds 0.527, 0.477, 0.427
                    // and 0.377, so a 0.45 share scores 3.
                    step = (total - 23400.0) / 5400.0 * 0.04;
                    level5 = 0.54 - step;
                    level4 = 0.49 - step;
                    level3 = 0.44 - step;
                    base = 0.39;
                    level2 = base - step;
                } else if (!(total >= 14400.0)) {
                    if (total >= 5400.0) {
                        // Example: 3 h (10800 s) gives step 0.09 and thresholds 0.86, 0.81, 0.76
                        // and 0.71.
                        double shortStep = (total - 5400.0) / 9000.0 * 0.15;
                        level5 = 0.95 - shortStep;
                        level4 = 0.9 - shortStep;
                        level3 = 0.85 - shortStep;
                        level2 = 0.8 - shortStep;
                    } else {
                        double shortStep = (total - 0L) / 5400.0 * 0.05;
                        level5 = 1.0 - shortStep;
                        level4 = 0.95 - shortStep;
                        level3 = 0.9 - shortStep;
                        level2 = 0.85 - shortStep;
                    }
                } else {
                    step = (total - 14400.0) / 9000.0 * 0.26;
                    level5 = 0.8 - step;
                    level4 = 0.75 - step;
                    level3 = 0.7 - step;
                    base = 0.65;
                    level2 = base - step;
                }
                if (!(ratio >= level5)) {
                    if (ratio >= level4) {
                        score = 4;
                    } else if (ratio >= level3) {
                        score = 3;
                    } else if (ratio >= level2) {
                        score = 2;
                    }
                } else {
                    score = 5;
                }
            }
        } else {
            // No sleep time scores 0.
            score = 0;
        }
        long level = score;
        long previous = this.sleepScore;
        // A lower score lowers the stored one by only one step per call; stored 5 with a new 2
        // becomes 4.
        if (level < previous) {
            this.sleepScore = previous - 1L;
        } else {
            this.sleepScore = level;
        }
        long endMillis = System.currentTimeMillis();
        new Date(endMillis);
    }

    /**
     * Starts an empty sample for timeMs in the single slot, replacing any sample already there;
     * cadence and flags of -1 mark no data, and the counts start at 0.
     */
    public StepSample newSample(long timeMs) {
        StepSample sample = new StepSample();
        sample.timeMs = timeMs;
        sample.rate = -1.0F;
        sample.cadence = -1.0F;
        sample.steps = 0;
        sample.state = 0;
        sample.eventCount = 0;
        sample.flags = -1;
        sampleSlots[0] = sample;
        return sample;
    }

    /**
     * Restarts after a pause. The gap since the last tick is added to totalElapsed, speed returns
     * to unknown, and the session is marked idle so no further idle record is queued. Sample
     * timing is cleared so the next interval is not measured across the pause.
     */
    public void resume(long time) {
        lastSampleSec = 0L;
        prevSampleSec = 0L;
        long last = lastTickTime;
        long delta = last == 0L ? 0L : time - last;
        speed = -1L;
        totalElapsed += delta;
        lastTickTime = time;
        prevSpeed = -1L;
        prevSampleSec = 0L;
        idle = true;
        idleCountdown = 0;
        sampleSpeed = -1L;
    }

    /**
     * Resets all session state for a diary and loads the user profile. It must run before restore,
     * onTick and the update methods, since it allocates the 2880 buckets, sets store and diaryId,
     * and computes the calorie rates. reset makes the next updateSteps and updateCalories reload
     * their baselines from the store.
     */
    public void init(Context context, long startTimeMs, HealthStore store, long diaryId, boolean reset) {
        sleepDevice = WorkoutTracker.isSpecialDevice(context);
        deviceFlags = 0L;
        trackingActive = true;
        sleeping = false;
        resetSteps = reset;
        resetCalories = reset;
        startTime = startTimeMs / 1000L;
        maxBucketCount = 2880;
        this.bucketSeconds = 60;
        buckets = new DayBucket[2880];
        for (int i = 0; i < maxBucketCount; i++) {
            buckets[i] = new DayBucket();
        }
        Date date = new Date(startTime * 1000L);
        // First boundary: seconds left in the start minute minus one, so a start at :30 closes the
        // first bucket at offset 29; a start at :59 gives 0, which is replaced by 59.
        if ((nextBucketTime = this.bucketSeconds - date.getSeconds() - 1) == 0L) {
            nextBucketTime = this.bucketSeconds - 1;
        }
        pendingBuckets.clear();
        bucketIndex = 0;
        bufferLimit = 20;
        pendingRecords.clear();
        lastTick = 0L;
        segmentsEnd = 0L;
        this.totalElapsed = 0L;
        totalDistance = 0L;
        currentDistance = -1.0;
        speed = -1L;
        pace = -1L;
        this.maxSpeed = -1L;
        paceAtMaxSpeed = -1L;
        avgSpeed = -1L;
        activeSpeed = -1L;
        activePace = -1L;
        eventCount = -1L;
        this.cadence = -1;
        this.avgCadence = -1L;
        maxCadence = -1L;
        extraValue = 0L;
        sampleSteps = -1;
        totalSampleSteps = 0L;
        prevSampleSteps = -1;
        calorieValue = -1.0;
        calorieTotal = 0L;
        prevCalorieValue = -1.0;
        deviceSteps = -1;
        lastDeviceSteps = 0L;
        prevDeviceSteps = -1;
        lastStepTime = 0L;
        stepsDirty = false;
        deviceCalories = -1.0;
        lastDeviceCalories = 0L;
        prevDeviceCalories = -1.0;
        lastCalorieTime = 0L;
        caloriesDirty = false;
        this.sleepTime = 0L;
        sleepStart = 0L;
        this.sleepState2Time = 0L;
        sleepState1Time = 0L;
        sleepState3Time = 0L;
        sleepOtherTime = 0L;
        sleepScore = 0L;
        this.flags = getTagFlags(store, diaryId);
        sampleSlots[0] = null;
        prevCadence = -1;
        prevSampleMode = -1;
        prevSampleFlags = -1;
        prevSpeed = -1L;
        this.prevPace = -1L;
        prevSampleSec = 0L;
        distanceMeters = 0.0;
        this.bucketDistance = -1.0;
        this.activeDistance = 0.0;
        activeTime = 0L;
        tagName = null;
        tagInfo = null;
        noSamples = true;
        idle = false;
        sampleSpeed = -1L;
        climbCount = 0L;
        sampleMode = -1;
        sampleFlags = -1;
        idleCountdown = 0;
        lastSampleSec = 0L;
        cadenceSum = 0L;
        cadenceCount = 0L;
        eventWeightedSum = 0L;
        eventTotal = 0L;
        idleReported = false;
        lastTickTime = 0L;
        appContext = context;
        AppSettings settings = AppSettings.getInstance(context);
        isMale = settings.getGender().equalsIgnoreCase("male");
        int[] birthday = settings.getBirthday();
        age = AppSettings.calcAge(birthday[0], birthday[1], birthday[2]);
        float weight = settings.getWeight();
        weightKg = weight == -1.0F ? 65.0F : weight;
        float height = settings.getHeight();
        heightCm = height == -1.0F ? 175.0F : height;
        restingFactor = WorkoutTracker.useLowCalorieFactor(settings) ? 1.2 : 1.5;
        maxHeartRate = (short) (settings.isAutoMaxHeartRate() ? WorkoutTracker.getMaxHeartRate(age, isMale)
                : settings.getMaxHeartRate());
        hrThreshold = (long) (maxHeartRate * 0.55);
        double basal = NetworkUtils.getCalorieRate(isMale, weightKg, heightCm, age);
        basalRate = basal;
        halfBasalRate = 0.5 * basal;
        // restingCaloriesPerSec is assigned here, before calorieForHeartRate below reads it as its
        // floor.
        maxCalorieRate = calorieRate(restingCaloriesPerSec = basal * restingFactor, weightKg, 18000L);
        short maxHr = maxHeartRate;
        // The peak heart rate is 1.5 × max, capped at 270; its calorie rate raises maxCalorieRate
        // when higher.
        short peakHr = (short) (int) (maxHr * 1.5);
        if (peakHr > 270) {
            peakHr = 270;
        }
        double maxHrValue = maxHr;
        if ((profile = WorkoutTracker.getCalorieModel(maxHrValue, isMale, weightKg, heightCm, age)) == null) {
            profile = WorkoutTracker.defaultCalorieModel(isMale);
        }
        long peakCalories = calorieForHeartRate(peakHr);
        double currentMax = maxCalorieRate;
        double peak = peakCalories;
        if (currentMax < peak) {
            maxCalorieRate = peak;
        }
        // Entries 0–2 hold the resting rate, and entries 3–18 hold the walking factors in
        // ascending order, each as weight × factor × 1000 / 3600.
        double[] table = new double[19];
        speedCalorieTable = table;
        double restingRate = restingCaloriesPerSec;
        table[0] = restingRate;
        table[1] = restingRate;
        table[2] = restingRate;
        float bodyWeight = weightKg;
        table[3] = bodyWeight * 2440.0 / 3600.0;
        table[4] = bodyWeight * 2990.0 / 3600.0;
        table[5] = bodyWeight * 3420.0 / 3600.0;
        table[6] = bodyWeight * 4390.0 / 3600.0;
        table[7] = bodyWeight * 5960.0 / 3600.0;
        table[8] = bodyWeight * 7990.0 / 3600.0;
        table[9] = bodyWeight * 9520.0 / 3600.0;
        table[10] = bodyWeight * 10350.0 / 3600.0;
        table[11] = bodyWeight * 11280.0 / 3600.0;
        table[12] = bodyWeight * 12490.0 / 3600.0;
        table[13] = bodyWeight * 13590.0 / 3600.0;
        table[14] = bodyWeight * 14990.0 / 3600.0;
        table[15] = bodyWeight * 15360.0 / 3600.0;
        table[16] = bodyWeight * 15980.0 / 3600.0;
        table[17] = bodyWeight * 17370.0 / 3600.0;
        table[18] = bodyWeight * 18760.0 / 3600.0;
        loadStrideTable(settings);
        movingTime = 0L;
        movingDistance = 0.0;
        movingSince = -1L;
        movingStartDistance = -1.0;
        this.store = store;
        this.diaryId = diaryId;
        long zoneOffset = Utils.getTimeZoneOffset();
        boolean unchanged = false;
        this.timeZoneChanged = false;
        DayRecord diary = store.getDiary(diaryId);
        if (diary != null) {
            long dayStart = diary.getDayStart();
            long dayStartMs;
            new Date(dayStartMs = dayStart * 1000L);
            long dstOffset = diary.getDstOffset();
            long diaryZone = diary.getTimeZone();
            diary.getTimeZoneId();
            int update;
            // dstOffset -1 means the diary has no zone data yet. DST offset, zone and zone id are
            // filled with current values, which also keeps timeZoneChanged false.
            if (dstOffset == -1L) {
                diary.setDstOffset(Utils.getDstOffset(dayStart));
                diary.setTimeZone(zoneOffset);
                diary.setTimeZoneId(Utils.getTimeZoneId());
                diaryZone = zoneOffset;
                update = 1;
            } else {
                update = 0;
            }
            this.timeZoneChanged = zoneOffset != diaryZone ? true : unchanged;
            int year = diary.getYear();
            int month = diary.getMonth();
            int day = diary.getDay();
            // A missing stored date is derived from the day start shifted from the diary's zone to
            // the current one.
            if (year == -1 || month == -1 || day == -1) {
                Date utcDate = new Date(dayStartMs);
                utcDate.getYear();
                utcDate.getMonth();
                utcDate.getDate();
                Date localDate = new Date((dayStart + (diaryZone - zoneOffset)) * 1000L);
                int localYear = localDate.getYear() + 1900;
                int localMonth = localDate.getMonth() + 1;
                int localDay = localDate.getDate();
                diary.setYear(localYear);
                diary.setMonth(localMonth);
                diary.setDay(localDay);
                update = 1;
            }
            // The diary takes the current zone, while the flag stays set for this session.
            if (this.timeZoneChanged) {
                diary.setTimeZone(zoneOffset);
                update = 1;
            }
            if (update != 0) {
                this.store.updateDiary(diary);
            }
        }
        if (diary != null) {
            this.diaryEnd = diary.getStartTime() + diary.getDuration();
        }
    }

    public boolean isSleeping() {
        return sleeping;
    }

    /**
     * Advances the session to time. It consumes the pending sample (processSample), adds its
     * distance, updates speed, pace, averages and active distance, and charges calories once. It
     * also runs the idle countdown for step counters and trackers, credits moving time, and
     * finally pushes one bucket. lastTickTime must be anchored first, otherwise the first delta is
     * measured from 0.
     */
    public void onTick(long time) {
        new Date(time * 1000L);
        long delta = time - lastTickTime;
        lastTickTime = time;
        lastTick = time;
        this.totalElapsed += delta;
        // Per-tick values start empty; the previous tick's calorieValue is kept in
        // prevCalorieValue.
        sampleSteps = -1;
        prevCalorieValue = calorieValue;
        calorieValue = -1.0;
        sampleMode = -1;
        sampleFlags = -1;
        SampleSlot[] slots = sampleSlots;
        SampleSlot slot = slots[0];
        double gained = 0.0;
        double sampleDistance;
        long interval;
        long source;
        if (slot != null) {
            StepSample sample = (StepSample) slots[0];
            long sampleSec = sample.timeMs / 1000L;
            long last;
            // The interval is measured only when both previous sample times are known.
            if (prevSampleSec != 0L && (last = lastSampleSec) != 0L) {
                interval = sampleSec - last;
            } else {
                interval = 0L;
            }
            sampleDistance = processSample(time, interval, sample);
            if (emptySample) {
                sampleSlots[0] = null;
                source = 0L;
            } else {
                idle = false;
                // source tells addBucket which step value fillers carry: 2 with a tracker, 1 for
                // another sampled tick, 0 without a sample.
                source = hasTrackerDevice() ? 2L : 1L;
                idleCountdown = 31;
            }
        } else {
            sampleDistance = 0.0;
            source = 0L;
            interval = 0L;
        }
        double distance = this.distanceMeters;
        movingStartDistance = distance;
        currentDistance = distance;
        int hasSpeed;
        if (sampleSlots[0] != null) {
            prevSpeed = this.speed;
            prevPace = this.pace;
            if ((this.speed = sampleSpeed) != -1L) {
                hasSpeed = 1;
            } else {
                hasSpeed = 0;
            }
            double rate;
            if (interval == 0L) {
                rate = 0.0;
            } else {
                // rate scales the sample distance credited to active distance: seconds since
                // prevSampleSec per interval second, clamped to 0–10; equal spacing gives 1.
                rate = (double) (lastSampleSec - prevSampleSec) / interval;
            }
            if (rate > 10.0) {
                rate = 10.0;
            } else if (rate < 0.0) {
                rate = 0.0;
            }
            if (hasSpeed != 0) {
                gained = sampleDistance * rate;
            } else {
                interval = 0L;
            }
            prevSampleSec = lastSampleSec;
            // Total distance grows by the sample's distance whether or not speed is known.
            double total = this.distanceMeters = distance + sampleDistance;
            double bucket = this.bucketDistance;
            if (bucket == -1.0) {
                this.bucketDistance = sampleDistance;
            } else {
                this.bucketDistance = bucket + sampleDistance;
            }
            totalDistance = (long) total;
        } else {
            interval = 0L;
            hasSpeed = 0;
        }
        if (hasSpeed != 0) {
            long currentSpeed = this.speed;
            if (currentSpeed != 0L && currentSpeed != -1L) {
                this.pace = 3600000L / currentSpeed;
            } else {
                this.pace = -1L;
            }
            long currentPace = this.pace;
            // maxSpeed rises whenever speed exceeds it, and paceAtMaxSpeed keeps the pace at that
            // moment when moving.
            if (this.maxSpeed < currentSpeed) {
                this.maxSpeed = currentSpeed;
                if (currentSpeed != 0L) {
                    paceAtMaxSpeed = currentPace;
                }
            }
        }
        long elapsed = this.totalElapsed;
        if (elapsed != 0L) {
            // Example: 1500 m over 1200 s gives 4500 m/h, then capped at maxSpeed.
            long average = avgSpeed = (long) (this.distanceMeters * 3600.0 / elapsed);
            long max = this.maxSpeed;
            if (average > max) {
                avgSpeed = max;
            }
        }
        if (interval != 0L) {
            double active = activeDistance += gained;
            long activeSeconds = activeTime + interval;
            activeTime = activeSeconds;
            if (activeSeconds != 0L) {
                // activeSpeed is active meters × 3600 / active seconds, then clamped by
                // updateActiveSpeed.
                activeSpeed = (long) (active * 3600.0 / activeSeconds);
                updateActiveSpeed();
            }
        }
        // A tick with a sample charges calories here; a tick without one charges them below, so
        // each tick charges exactly once.
        if (source != 0L) {
            updateCalorie(delta, false);
        }
        SampleSlot[] currentSlots = sampleSlots;
        if (currentSlots[0] != null) {
            noSamples = false;
        }
        currentSlots[0] = null;
        int stopped;
        // Step counters and trackers count as stopped once the countdown runs out; other devices
        // never stop here.
        if (isStepCounter() || hasTrackerDevice()) {
            short countdown = idleCountdown;
            if (countdown > 0) {
                idleCountdown = (short) (countdown - 1);
            }
            if (idleCountdown == 0) {
                sampleSpeed = -1L;
                cadence = -1;
                stopped = 1;
            } else {
                stopped = 0;
            }
        } else {
            stopped = 0;
        }
        int clearSpeed;
        if (hasSpeed == 0) {
            // Without a new speed, a running step-counter or tracker session keeps the last sample
            // speed until the countdown ends.
            if (isStepCounter() || hasTrackerDevice()) {
                if (stopped != 0) {
                    clearSpeed = 1;
                } else {
                    this.speed = sampleSpeed;
                    clearSpeed = 0;
                }
            } else {
                clearSpeed = 0;
            }
            if (clearSpeed != 0) {
                this.speed = -1L;
                prevSampleSec = 0L;
            }
            long currentSpeed = this.speed;
            if (currentSpeed != 0L && currentSpeed != -1L) {
                this.pace = 3600000L / currentSpeed;
            } else {
                this.pace = -1L;
            }
            if (this.maxSpeed < currentSpeed) {
                this.maxSpeed = currentSpeed;
                if (currentSpeed != 0L) {
                    paceAtMaxSpeed = this.pace;
                }
            }
        } else {
            clearSpeed = 0;
        }
        // On the first stopped tick an idle StateRecord with speed -1 and no steps is queued.
        if (stopped != 0 && !idle) {
            idle = true;
            lastSampleSec = 0L;
            StateRecord record = new StateRecord();
            record.setStartTime(time);
            record.setEndTime(-1L);
            record.setCount(0);
            record.setKind((short) -1);
            record.setFlag((short) 0);
            pendingRecords.add(record);
        }
        if (clearSpeed != 0 && !idleReported) {
            idleReported = true;
        }
        boolean resting;
        if (source == 0L) {
            // A tick without a sample is resting for devices other than step counters and
            // trackers, and for those once they have stopped.
            if (!isStepCounter() && !hasTrackerDevice() || stopped != 0) {
                resting = true;
            } else {
                resting = false;
            }
            updateCalorie(delta, resting);
        } else {
            resting = false;
        }
        // Moving time and distance accrue only when the previous tick left movingSince set, that
        // is, when it was not resting; the distance gained is this tick's sample distance.
        long since = movingSince;
        if (since != -1L) {
            double gainedDistance = this.distanceMeters - movingStartDistance;
            movingTime += time - since;
            movingDistance += gainedDistance;
        }
        double startDistance;
        if (resting) {
            movingSince = -1L;
            startDistance = -1.0;
        } else {
            movingSince = time;
            startDistance = this.distanceMeters;
        }
        movingStartDistance = startDistance;
        pushBucket(source);
    }

    /**
     * Reloads a session from a stored diary. It must follow init, which sets store and diaryId and
     * allocates buckets. Totals, speeds, and cadence and event statistics are copied back, with
     * running sums rebuilt from averages. When history settings exist, bucket offsets for slots
     * 0..bucketIndex+1 are laid out from the first boundary and the saved records are restored
     * into them.
     */
    public void restore(DayRecord diary) {
        age = diary.getAge();
        int gender = diary.getGender();
        int i = 0;
        isMale = gender != 0;
        weightKg = diary.getWeight();
        heightCm = diary.getHeight();
        diary.getMaxHeartRate();
        startTime = diary.getStartTime();
        this.sleepTime = diary.getSleepTime();
        this.sleepState2Time = diary.getSleepState2Time();
        sleepState1Time = diary.getSleepState1Time();
        sleepState3Time = diary.getSleepState3Time();
        sleepOtherTime = diary.getSleepOtherTime();
        sleepScore = diary.getSleepScore();
        totalElapsed = diary.getDuration();
        // lastTickTime resumes at the diary's end, so the next tick's delta continues the
        // duration.
        lastTickTime = diary.getStartTime() + totalElapsed;
        distanceMeters = totalDistance = (long) diary.getDistance();
        movingTime = diary.getMovingTime();
        movingDistance = diary.getMovingDistance();
        movingSince = -1L;
        movingStartDistance = -1.0;
        calorieTotal = diary.getCalories(false);
        lastDeviceCalories = diary.getCalories(false);
        maxSpeed = diary.getMaxSpeed();
        avgSpeed = diary.getAvgSpeed();
        paceAtMaxSpeed = diary.getPaceAtMaxSpeed();
        activeTime = diary.getActiveTime();
        activeDistance = diary.getActiveDistance();
        activeSpeed = diary.getActiveSpeed();
        activePace = diary.getActivePace();
        totalSampleSteps = diary.getSteps();
        lastDeviceSteps = diary.getSteps();
        this.eventCount = diary.getEventCount();
        cadenceCount = (int) diary.getCadenceCount();
        long average = avgCadence = diary.getAvgCadence();
        cadenceSum = cadenceCount * average;
        maxCadence = diary.getMaxCadence();
        long eventAverageValue = eventAverage = diary.getEventAverage();
        long events = this.eventCount;
        eventTotal = events > 0L ? events : 0L;
        eventWeightedSum = events > 0L ? events * eventAverageValue : 0L;
        extraValue = diary.getExtraValue();
        HistorySettings config = store.getHistoryConfig(diaryId);
        if (config != null) {
            maxBucketCount = config.getMaxHistoryCount();
            bucketIndex = config.getHistCountTime();
            bucketSeconds = config.getTimeInterval();
            nextBucketTime = config.getRawTimeBound();
            Date date = new Date(startTime * 1000L);
            long firstOffset = bucketSeconds - date.getSeconds() - 1;
            if (firstOffset == 0L) {
                firstOffset = bucketSeconds - 1;
            }
            // Slot i ends at firstOffset + i × bucketSeconds; with a 60 s interval and firstOffset
            // 29, slot 2 ends at 149.
            for (; i <= bucketIndex + 1; i++) {
                DayBucket bucket = new DayBucket();
                bucket.offset = bucketSeconds * i + firstOffset;
                if (i < maxBucketCount) {
                    buckets[i] = bucket;
                }
            }
            loadHistory(firstOffset);
        }
    }

    /**
     * Adds the device's mode bits to flags, using 8 (the step-counter bit) when WorkoutTracker
     * reports none. Name and info are kept from the first call.
     */
    public void setDevice(String info, String name) {
        if ((deviceFlags = WorkoutTracker.getDeviceTypeFlag(appContext, true)) == 0L) {
            deviceFlags = 8L;
        }
        flags |= deviceFlags;
        if (this.tagName == null) {
            this.tagName = name;
            this.tagInfo = info;
        }
    }

    public void setTracking(boolean active, long time) {
        if (trackingActive != active) {
            trackingActive = active;
        }
    }

    /**
     * Turns a device's running calorie total into per-tick calories in deviceCalories, which
     * pushBucket stores. Readings older than the last one are ignored. The first reading (when
     * awake), or one after a reset, reloads the baseline from the day's stored calories.
     * Suspicious jumps near midnight, new days, and some drops reset deviceCalories to -1. On
     * other than sleep devices, drops and fast rises are absorbed by rescaling today's buckets so
     * that buckets plus deviceCalories match the device total.
     */
    public void updateCalories(long time, long calories) {
        long previousTime = lastCalorieTime;
        if (time < previousTime) {
            return;
        }
        prevDeviceCalories = this.deviceCalories;
        int reload;
        if (previousTime == 0L && !sleeping) {
            new Date(time * 1000L);
            reload = 1;
        } else {
            reload = 0;
        }
        // After a reset, a non-sleep device's reading is ignored while it is below half the basal
        // rate times the seconds since midnight; with a basal rate of 1.0 at 08:00, anything under
        // 14400 is skipped.
        if (resetCalories) {
            if (!sleepDevice) {
                Date date = new Date(time * 1000L);
                long sinceMidnight = time
                        - (time - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds()));
                if (calories < (long) (basalRate * sinceMidnight * 0.5)) {
                    date.getYear();
                    return;
                }
            }
            resetCalories = false;
            reload = 1;
        }
        if (reload != 0) {
            // With nothing stored for the day, counting starts at midnight from 0. Otherwise the
            // baseline is the stored day total, timed at the last real calorie record of the
            // latest diary's final day when one exists.
            long dayCalories = sumDayRecordsAt(store, time, 105);
            if (dayCalories == 0L) {
                Date date = new Date(time * 1000L);
                lastCalorieTime = time - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
                dayCalories = 0L;
            } else {
                lastCalorieTime = time;
                this.lastDeviceCalories = calories;
                DayRecord latest = store.getLatestDiary();
                if (latest != null) {
                    long end = latest.getStartTime() + latest.getDuration();
                    Date date = new Date(end * 1000L);
                    long endDay = end - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
                    ArrayList<TimeRange> list = store.getRecords(105, endDay, end);
                    if (list != null && !list.isEmpty()) {
                        for (int i = list.size() - 1; i >= 0; i--) {
                            TimeRange point = list.get(i);
                            if (point.getEnd() != -10000L) {
                                lastCalorieTime = point.getStart();
                                break;
                            }
                        }
                    }
                }
            }
            this.lastDeviceCalories = dayCalories;
        }
        long fromTime = lastCalorieTime;
        long elapsed = time - fromTime;
        long gained = calories - this.lastDeviceCalories;
        boolean newDay = NetworkUtils.isDifferentDay(fromTime, time);
        lastCalorieTime = time;
        boolean fromSleepDevice = sleepDevice;
        double value = -1.0;
        double floor;
        if (!fromSleepDevice) {
            double rate;
            if (elapsed != 0L) {
                // gained / elapsed is long division, so the rate is truncated before it is
                // compared.
                rate = gained / elapsed;
            } else {
                rate = gained;
            }
            Date date = new Date(time * 1000L);
            long midnight = time - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
            long endOfDay = (23 - date.getHours()) * 3600 + (59 - date.getMinutes()) * 60
                    + (59 - date.getSeconds()) + time;
            double maxRate = maxCalorieRate;
            int earlyJump;
            // earlyJump is a rate above maxCalorieRate within 5 minutes after midnight; lateDrop
            // is a fall larger than 80000 × basal within 5 minutes before the day ends.
            if (rate > maxRate && time - midnight < 300L) {
                earlyJump = 1;
            } else {
                earlyJump = 0;
            }
            double gainedValue = gained;
            int lateDrop = gainedValue < -(basalRate * 80000.0) && endOfDay - time < 300L ? 1 : 0;
            int suspicious;
            if (earlyJump == 0 && lateDrop == 0) {
                suspicious = 0;
            } else {
                suspicious = 1;
            }
            // Bucket offsets count from startTime, so dayOffset selects the buckets after this
            // midnight (all of them when the session began today).
            if (!newDay && suspicious == 0) {
                long start = startTime;
                long dayOffset;
                if (midnight >= start) {
                    dayOffset = midnight - start;
                } else {
                    dayOffset = 0L;
                }
                if (gained >= 0L || !this.timeZoneChanged) {
                    // A drop: while the per-bucket share of (device total − today's positive
                    // buckets) is negative, that share is added to every bucket with data, clamped
                    // at 0. Single units are then added or removed, newest first, until the sum
                    // equals the total. Example: buckets 100, 100, 100 and a total of 240 give a
                    // share of −20, then 80 each, sum 240, and deviceCalories 0.
                    if (gained < 0L) {
                        Object lock;
                        lock = this.bucketLock;
                        long bucketSum;
                        synchronized (lock) {
                            bucketSum = 0L;
                            while (gained < 0L) {
                                int i = bucketIndex - 1;
                                bucketSum = 0L;
                                int counted = 0;
                                for (; i >= 0; i--) {
                                    DayBucket[] all = this.buckets;
                                    if (all[i].offset < dayOffset) {
                                        break;
                                    }
                                    if (all[i].calories != -1L && all[i].calories > 0L) {
                                        bucketSum += all[i].calories;
                                        counted++;
                                    }
                                }
                                gained = calories - bucketSum;
                                long perBucket;
                                if (counted != 0) {
                                    perBucket = gained / counted;
                                } else {
                                    perBucket = 0L;
                                }
                                if (perBucket >= 0L) {
                                    break;
                                }
                                for (int j = bucketIndex - 1; j >= 0; j--) {
                                    DayBucket[] all = this.buckets;
                                    if (all[j].offset < dayOffset) {
                                        break;
                                    }
                                    if (all[j].calories != -1L) {
                                        all[j].calories += perBucket;
                                        if (all[j].calories < 0L) {
                                            all[j].calories = 0L;
                                        }
                                    }
                                }
                            }
                            if (gained > 0L) {
                                for (int i = bucketIndex - 1; i >= 0; i--) {
                                    DayBucket[] all = this.buckets;
                                    if (all[i].offset < dayOffset) {
                                        break;
                                    }
                                    if (all[i].calories == -1L) {
                                        all[i].calories = 1L;
                                    } else {
                                        all[i].calories += 1L;
                                    }
                                    bucketSum += 1L;
                                    if (calories == bucketSum) {
                                        break;
                                    }
                                }
                            } else if (gained < 0L) {
                                for (int i = bucketIndex - 1; i >= 0; i--) {
                                    DayBucket[] all = this.buckets;
                                    if (all[i].offset < dayOffset) {
                                        break;
                                    }
                                    if (all[i].calories != -1L && all[i].calories > 0L) {
                                        all[i].calories -= 1L;
                                        bucketSum -= 1L;
                                    }
                                    if (calories == bucketSum) {
                                        break;
                                    }
                                }
                            }
                        }
                        // Both rescaling branches end with deviceCalories = device total − bucket
                        // sum, floored at 0, so the next bucket tops the day up to the device
                        // value.
                        double current = this.deviceCalories;
                        this.deviceCalories = current != -1.0 ? current + (calories - (bucketSum + (long) current))
                                : calories - bucketSum;
                        double updated = this.deviceCalories;
                        floor = 0.0;
                        if (updated < 0.0) {
                            this.deviceCalories = floor;
                        }
                    } else if (rate > maxRate) {
                        Object lock;
                        lock = this.bucketLock;
                        long bucketSum;
                        synchronized (lock) {
                            int i = bucketIndex - 1;
                            int counted = 0;
                            long sum = 0L;
                            for (; i >= 0; i--) {
                                DayBucket[] all = this.buckets;
                                if (all[i].offset < dayOffset) {
                                    break;
                                }
                                if (all[i].calories != -1L) {
                                    sum += all[i].calories;
                                }
                                counted++;
                            }
                            long missing = calories - sum;
                            long perBucket;
                            if (counted != 0) {
                                perBucket = missing / counted;
                            } else {
                                perBucket = 0L;
                            }
                            if (perBucket > 0L) {
                                for (int j = bucketIndex - 1; j >= 0; j--) {
                                    DayBucket[] all = this.buckets;
                                    if (all[j].offset < dayOffset) {
                                        break;
                                    }
                                    if (all[j].calories == -1L) {
                                        all[j].calories = perBucket;
                                    } else {
                                        all[j].calories += perBucket;
                                    }
                                }
                            }
                            int j = bucketIndex - 1;
                            bucketSum = 0L;
                            for (; j >= 0; j--) {
                                DayBucket[] all = this.buckets;
                                if (all[j].offset < dayOffset) {
                                    break;
                                }
                                if (all[j].calories != -1L) {
                                    bucketSum += all[j].calories;
                                }
                            }
                        }
                        double current = this.deviceCalories;
                        this.deviceCalories = current != -1.0 ? current + (calories - (bucketSum + (long) current))
                                : calories - bucketSum;
                        double updated = this.deviceCalories;
                        floor = 0.0;
                        if (updated < 0.0) {
                            this.deviceCalories = floor;
                        }
                    } else {
                        // A normal gain is added to deviceCalories.
                        double current = this.deviceCalories;
                        if (current != -1.0) {
                            value = current + gainedValue;
                            this.deviceCalories = value;
                        } else {
                            this.deviceCalories = gainedValue;
                        }
                    }
                } else {
                    // A drop after a zone change is discarded: the previous time and baseline are
                    // kept and no calories are produced.
                    lastCalorieTime = previousTime;
                    calories = this.lastDeviceCalories;
                    this.deviceCalories = -1.0;
                }
            } else {
                if (suspicious != 0) {
                    lastCalorieTime = previousTime;
                    calories = this.lastDeviceCalories;
                }
                this.deviceCalories = -1.0;
            }
        } else if (gained < 0L) {
            this.deviceCalories = value;
        } else if (newDay || (elapsed != 0L ? gained / elapsed : 0.0) > maxCalorieRate) {
            this.deviceCalories = value;
        } else {
            double current = this.deviceCalories;
            value = gained;
            if (current == -1.0) {
                this.deviceCalories = value;
            } else {
                floor = current + value;
                this.deviceCalories = floor;
            }
        }
        // The baseline becomes this reading, or stays at the previous baseline when the reading
        // was rejected as suspicious or after a zone change.
        this.lastDeviceCalories = calories;
    }

    /**
     * Turns a device's running step total into per-tick steps in deviceSteps. The first reading,
     * or one after a reset, reloads the baseline as updateCalories does. A gain is accepted on the
     * same day at up to 5 steps per second, or at any rate right after a reset. A faster jump
     * within 5 minutes after midnight is rejected and the baseline kept. Negative gains, new days
     * and other fast gains set deviceSteps to -1.
     */
    public void updateSteps(long time, long steps) {
        long previousTime = this.lastStepTime;
        if (time < previousTime) {
            return;
        }
        prevDeviceSteps = deviceSteps;
        int reload;
        if (previousTime == 0L) {
            new Date(time * 1000L);
            reload = 1;
        } else {
            reload = 0;
        }
        if ((resetSteps ? 1 : reload) != 0) {
            long daySteps = sumDayRecordsAt(store, time, 104);
            if (daySteps == 0L) {
                Date date = new Date(time * 1000L);
                this.lastStepTime = time - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
                this.lastDeviceSteps = 0L;
            } else {
                this.lastStepTime = time;
                this.lastDeviceSteps = steps;
                DayRecord latest = store.getLatestDiary();
                if (latest != null) {
                    long end = latest.getStartTime() + latest.getDuration();
                    Date date = new Date(end * 1000L);
                    long endDay = end - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
                    ArrayList<TimeRange> list = store.getRecords(104, endDay, end);
                    if (list != null && !list.isEmpty()) {
                        for (int i = list.size() - 1; i >= 0; i--) {
                            TimeRange point = list.get(i);
                            if (point.getEnd() != -10000L) {
                                this.lastStepTime = point.getStart();
                                break;
                            }
                        }
                    }
                }
                this.lastDeviceSteps = daySteps;
            }
        }
        long fromTime = this.lastStepTime;
        long elapsed = time - fromTime;
        long gained = steps - this.lastDeviceSteps;
        boolean newDay = NetworkUtils.isDifferentDay(fromTime, time);
        this.lastStepTime = time;
        if (gained >= 0L) {
            double rate;
            // Integer division truncates the rate: 359 steps in 60 s gives 5, which passes the
            // more-than-5 check.
            if (elapsed != 0L) {
                rate = gained / elapsed;
            } else {
                rate = gained;
            }
            Date date = new Date(1000L * time);
            long midnight = time - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
            boolean reset = resetSteps;
            int earlyJump;
            if (!reset && rate > 5.0 && time - midnight < 300L) {
                earlyJump = 1;
            } else {
                earlyJump = 0;
            }
            if (newDay || earlyJump != 0) {
                if (earlyJump != 0) {
                    this.lastStepTime = previousTime;
                    steps = this.lastDeviceSteps;
                }
                deviceSteps = -1;
            } else if (reset || !(rate > 5.0)) {
                short current = deviceSteps;
                // deviceSteps is a short, so accumulated gains wrap above 32767.
                deviceSteps = (short) (current != -1 ? current + (short) (int) gained : (int) gained);
            } else {
                deviceSteps = -1;
            }
        } else {
            deviceSteps = -1;
        }
        resetSteps = false;
        this.lastDeviceSteps = steps;
    }

    /**
     * Adds a step event to the sample for its second. Events older than the current sample's
     * second are ignored, and a later second starts a new sample. Type 2001 adds two steps, two
     * strides of distance for the given cadence, and folds the cadence into a running mean; type
     * 2003 clears the cadence. While sleeping, marked events add 200 (type 2001) or 100 (type
     * 2003) to the flags. Other types only update the time.
     */
    public void addStepEvent(long timeMs, int type, short value, boolean marked, boolean clearDistance) {
        StepSample sample = (StepSample) sampleSlots[0];
        if (sample == null) {
            sample = newSample(timeMs);
        }
        new Date(sample.timeMs);
        new Date(timeMs);
        long sampleSec = sample.timeMs / 1000L;
        long eventSec = timeMs / 1000L;
        if (sampleSec > eventSec) {
            return;
        }
        if (sampleSec < eventSec) {
            sample = newSample(timeMs);
            sampleSec = eventSec;
        }
        if (sampleSec == eventSec) {
            sample.timeMs = timeMs;
            sample.rate = -1.0F;
            if (type != 2001) {
                if (type == 2003) {
                    sample.cadence = -1.0F;
                    if (sleeping) {
                        if (sample.flags == -1) {
                            sample.flags = 0;
                        }
                        if (marked) {
                            sample.flags += 100;
                        }
                    }
                }
            } else {
                if (sleeping) {
                    if (sample.flags == -1) {
                        sample.flags = 0;
                    }
                    if (marked) {
                        sample.flags += 200;
                    }
                }
                sample.steps += 2;
                sample.distanceCm += (int) (strideLength(value == 0 ? 0L : value) * 2L);
                float cadence = sample.cadence;
                // Each new value is averaged with the running value, so later events weigh more:
                // 100, then 120, then 130 gives 110, then 120.
                sample.cadence = cadence == -1.0F ? value : (cadence + value) / 2.0F;
                sample.rate = -1.0F;
                sample.state = 0;
                // clearDistance discards all distance gathered so far for this sample.
                if (clearDistance) {
                    sample.distanceCm = 0;
                }
            }
        }
    }

    /**
     * Records sleep transitions and returns true only on a change. Falling asleep stores the
     * start; waking adds the span to sleepTime and keeps it in lastSleepSpan.
     */
    public boolean setSleeping(boolean sleeping, long time) {
        if (this.sleeping != sleeping) {
            this.sleeping = sleeping;
            if (sleeping) {
                this.sleepStart = time;
            } else {
                long span = lastSleepSpan = time - this.sleepStart;
                sleepTime += span;
            }
            return true;
        }
        return false;
    }

    /**
     * Drives the session: 1 re-anchors tick timing at time, 2 runs a tick, and 3 and 4 end the
     * session, saving the diary with a rebuild for 4 and without one for 3. Other values do
     * nothing.
     */
    public void onEvent(int event, long time) {
        if (event == 1) {
            lastTickTime = time;
            // Clearing prevSampleSec stops the next interval from being measured across the gap.
            prevSampleSec = 0L;
        } else if (event == 2) {
            // The first tick is anchored at its own time, so its delta is 0.
            if (lastTickTime == 0L) {
                lastTickTime = time;
            }
            onTick(time);
        } else if (event == 3 || event == 4) {
            long average = this.avgSpeed;
            long max = this.maxSpeed;
            if (average > max) {
                this.avgSpeed = max;
            }
            updateActiveSpeed();
            // Device tags are stored so later sessions of this diary get the same flags back
            // through getTagFlags.
            if (isStepCounter()) {
                HistoryEntry tag = new HistoryEntry();
                tag.setDeviceType(8L);
                tag.setAliasName(tagName);
                tag.setBtAddress(tagInfo);
                store.addTag(diaryId, tag);
            }
            if (hasTrackerDevice()) {
                HistoryEntry tag = new HistoryEntry();
                tag.setDeviceType(WorkoutTracker.getDeviceTypeFlag(appContext, false));
                tag.setAliasName(tagName);
                tag.setBtAddress(tagInfo);
                store.addTag(diaryId, tag);
            }
            clearPendingRecords();
            // Flushes the queued tick buckets into their slot.
            addBucket(null, 0L);
            DayRecord diary = store.getDiary(diaryId);
            if (diary != null) {
                if (diary.getStartTime() <= 0L) {
                    diary.setStartTime(startTime);
                }
                diary.setStatus(0L);
                long elapsed = this.totalElapsed;
                long end = segmentsEnd;
                diary.setDuration(elapsed < end ? end : elapsed);
                store.updateDiary(diary);
                // The day's stored step, calorie and distance records are removed before
                // saveHistory writes the full bucket lists.
                deleteDiaryRecords(diary, 104);
                deleteDiaryRecords(diary, 105);
                deleteDiaryRecords(diary, 109);
            }
            // Non-sleep devices rescale today's buckets to the device total (lastDeviceCalories)
            // as updateCalories does: even shares, positive or negative, are repeated until the
            // share is 0, then single units are added or removed newest first. Example: buckets
            // 100, 100, 100 with a total of 330 give a share of 10, so each becomes 110 and the
            // loop ends.
            if (!sleepDevice && diary != null) {
                long dayStart = diary.getDayStart();
                Date date = new Date(1000L * dayStart);
                long midnight = dayStart - (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds());
                long start = startTime;
                long dayOffset;
                if (midnight >= start) {
                    dayOffset = midnight - start;
                } else {
                    dayOffset = 0L;
                }
                // Spread the device calorie total over today's buckets.
                synchronized (bucketLock) {
                    while (true) {
                        int i = bucketIndex - 1;
                        long sum = 0L;
                        int counted = 0;
                        for (; i >= 0; i--) {
                            DayBucket[] all = this.buckets;
                            if (all[i].offset < dayOffset) {
                                break;
                            }
                            if (all[i].calories != -1L && all[i].calories > 0L) {
                                sum += all[i].calories;
                                counted++;
                            }
                        }
                        long difference = lastDeviceCalories - sum;
                        long perBucket;
                        if (counted != 0) {
                            perBucket = difference / counted;
                        } else {
                            perBucket = 0L;
                        }
                        // The share is 0 here, so the remainder is settled in single units.
                        if (perBucket >= 0L && perBucket <= 0L) {
                            if (difference > 0L) {
                                for (int j = bucketIndex - 1; j >= 0; j--) {
                                    DayBucket[] all = this.buckets;
                                    if (all[j].offset < dayOffset) {
                                        break;
                                    }
                                    if (all[j].calories == -1L) {
                                        all[j].calories = 1L;
                                    } else {
                                        all[j].calories += 1L;
                                    }
                                    sum += 1L;
                                    if (lastDeviceCalories == sum) {
                                        break;
                                    }
                                }
                            } else if (difference < 0L) {
                                for (int j = bucketIndex - 1; j >= 0; j--) {
                                    DayBucket[] all = this.buckets;
                                    if (all[j].offset < dayOffset) {
                                        break;
                                    }
                                    if (all[j].calories != -1L && all[j].calories > 0L) {
                                        all[j].calories -= 1L;
                                        sum -= 1L;
                                    }
                                    if (lastDeviceCalories == sum) {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        for (int j = bucketIndex - 1; j >= 0; j--) {
                            DayBucket[] all = this.buckets;
                            if (all[j].offset < dayOffset) {
                                break;
                            }
                            if (all[j].calories != -1L) {
                                all[j].calories += perBucket;
                                if (all[j].calories < 0L) {
                                    all[j].calories = 0L;
                                }
                            }
                        }
                    }
                }
            }
            // Buckets are written and then cleared, so saveDiary works from the stored records.
            saveHistory();
            synchronized (bucketLock) {
                for (int i = 0; i < bucketIndex; i++) {
                    this.buckets[i] = null;
                }
                bucketIndex = 0;
            }
            if (event == 3) {
                saveDiary(false);
            } else {
                saveDiary(true);
            }
        }
    }
}
