package com.branotix.ilib.service;

import java.util.ArrayList;
import logging.DebugLog;
import app.training.WorkoutSample;

/**
 * Holds live workout figures plus two history buffers, one sampled by time and one by distance.
 * Each buffer is halved by pairwise merging once it reaches maxHistoryCount.
 */
public class DeviceUtil {
    private static final String TAG;
    private static final Boolean DEBUG;
    private static final int[] hrRateThresholds;
    private static final int[] minLimits;
    private long baseValue;
    public long curSpeed;
    private double hrHistDist;
    public long curPace;
    private double hrHistTime;
    public long aveSpeed;
    private double calorieRate;
    public short cadenceLevel;
    private double distanceRate;
    public long maxSpeed;
    public long minPace;
    public long aveMovingSpeed;
    public long avePace;
    private double movingDistance;
    public long startTime;
    private int maxHistoryCount;
    private long hrmEventTime;
    private String deviceId;
    private String deviceName;
    private short lastReadCount;
    private long rawTimeBound;
    private long lastSampleTime;
    private boolean sampling;
    private long lastSaveTime;
    /**
     * Guarded by calorieLock and filled up to histCountTime. Entries past that count may be null.
     */
    private HistorySample[] historyItems;
    private long savedSampleTime;
    private long rawDistBound;
    /**
     * Guarded by lock and filled up to histCountDist. Entries past that count may be null.
     */
    private HistorySample[] distEntries;
    public int sportType;
    public boolean active;
    private double pendingDistance;
    private String bluetoothAddress;
    private String gpsSource;
    private double coeffs[] = new double[14];
    private Object calorieLock = new Object();
    /**
     * Spacing of the time history. It starts at 5 and doubles on each compression.
     */
    private short historyStep = 5;
    private short histCountTime = 0;
    private Object lock = new Object();
    /**
     * Spacing of the distance history. It starts at 5 and doubles on each compression.
     */
    private short distInterval = 5;
    private short histCountDist = 0;
    double auxB;
    double coefC;
    double coefD;
    double coefE;
    double alphaF;
    double alphaG;
    double alphaH;
    double alphaI;

    /**
     * A run of samples grouped by one of the addSampleBy methods. Running sums are kept so that
     * means need no second pass over the samples.
     */
    class Segment {
        public ArrayList<Sample> samples;
        public long startTime;
        public long endTime2;
        public float score;
        public float sumD;
        public float sumE;
        public int count;                       // heart rate sum

        Segment()
        {
            samples = new ArrayList<Sample>();
            startTime = 0;
            endTime2 = 0;
            score = 0;
            sumD = 0;
            sumE = 0;
            count = 0;
        }

        /**
         * Recomputes and caches score from the segment's mean heart rate, altitude and distance.
         * An empty segment keeps its previous score, so it never divides by zero.
         */
        float saveAll()
        {
            int total = samples.size();
            if (total > 0) {
                // average segment value
                score = (float)getVo2Max(false, count / (float)total, cadence3, sumE / (float)total, sumD / (float)total);
            }
            return score;
        }
    };

    class Sample {
        public long time;
        public float distance;
        public float altitude;
        public int heartRate;

        Sample()
        {
            time = 0;
            distance = 0;
            altitude = 0;
            heartRate = 0;
        }

        /**
         * Passes altitude as the speed argument and distance as the distance argument of
         * getVo2Max. A 0 result means the sample falls below the first heart-rate threshold.
         */
        double computeMetric(boolean flog)
        {
            return getVo2Max(flog, heartRate, cadence3, altitude, distance);
        }
    };

    /**
     * Appends one sample to the last segment, or opens a new segment when the distance strays
     * further than the threshold from that segment's running mean. Samples whose metric is 0 are
     * dropped after the split decision, so a freshly opened segment can stay empty. The next call
     * then restarts that empty segment at its own time.
     */
    private void addSampleByDistance(ArrayList<Segment> segments, double segmentDistanceTheshold, long sampleTime, float sampleDistance, float sampleAltitude, int sampleCount)
    {
        Segment currSegment;
        int currIndex = segments.size();
        float refValue = sampleDistance;
        if (currIndex == 0) {
            currSegment = new Segment();
            currSegment.startTime = sampleTime;
            currSegment.endTime2 = 0;
            segments.add(currSegment);
        } else {
            currSegment = segments.get(currIndex - 1);
            if (currSegment.samples.size() != 0)  {
                // endTime2 is the offset from the segment start to this sample. It is updated
                // before the split test, so a segment that is closed here still spans up to the
                // sample that ended it.
                currSegment.endTime2 = sampleTime - currSegment.startTime;
                refValue = currSegment.sumD / currSegment.samples.size();
            } else {
                currSegment.startTime = sampleTime;
                currSegment.endTime2 = 0;
            }
        }

        // While baseValue is 0 the difference is forced to 0, so no split ever happens and every
        // sample lands in one segment.
        float difference = (baseValue == 0) ? 0 : sampleDistance - refValue;
        if (difference < 0) difference = -difference;
        if (difference > segmentDistanceTheshold) {
            currSegment = new Segment();
            currSegment.startTime = sampleTime;
            currSegment.endTime2 = 0;
            segments.add(currSegment);
        }
        Sample newSample = new Sample();
        newSample.time = sampleTime;
        newSample.distance = sampleDistance;
        newSample.altitude = sampleAltitude;
        newSample.heartRate = sampleCount;

        if (newSample.computeMetric(false) != 0) {
            currSegment.sumD += sampleDistance;
            currSegment.sumE += sampleAltitude;
            currSegment.count += sampleCount;
            currSegment.samples.add(newSample);
        }
    }

    /**
     * Same flow as addSampleByDistance, but it splits on deviation from the segment's mean heart
     * rate.
     */
    private void addSampleByHeartRate(ArrayList<Segment> segments, int segmentDistanceTheshold, long sampleTime, float sampleDistance, float sampleAltitude, int sampleCount)
    {
        Segment currSegment;
        int currIndex = segments.size();
        float refValue = sampleCount;
        if (currIndex == 0) {
            currSegment = new Segment();
            currSegment.startTime = sampleTime;
            currSegment.endTime2 = 0;
            segments.add(currSegment);
        } else {
            currSegment = segments.get(currIndex - 1);
            if (currSegment.samples.size() != 0)  {
                currSegment.endTime2 = sampleTime - currSegment.startTime;
                // Both operands are int, so the mean is truncated before it is compared with the
                // threshold.
                refValue = currSegment.count / currSegment.samples.size();
            } else {
                currSegment.startTime = sampleTime;
                currSegment.endTime2 = 0;
            }
        }

        float difference = (baseValue == 0) ? 0 : sampleCount - refValue;
        if (difference < 0) difference = -difference;
        if (difference > segmentDistanceTheshold) {
            currSegment = new Segment();
            currSegment.startTime = sampleTime;
            currSegment.endTime2 = 0;
            segments.add(currSegment);
        }
        Sample newSample = new Sample();
        newSample.time = sampleTime;
        newSample.distance = sampleDistance;
        newSample.altitude = sampleAltitude;
        newSample.heartRate = sampleCount;

        if (newSample.computeMetric(false) != 0) {
            currSegment.sumD += sampleDistance;
            currSegment.sumE += sampleAltitude;
            currSegment.count += sampleCount;
            currSegment.samples.add(newSample);
        }
    }

    /**
     * Same flow as addSampleByDistance, but it splits on deviation from the segment's mean
     * altitude.
     */
    private void addSampleByAltitude(ArrayList<Segment> segments, int segmentDistanceTheshold, long sampleTime, float sampleDistance, float sampleAltitude, int sampleCount)
    {
        Segment currSegment;
        int currIndex = segments.size();
        float refValue = sampleAltitude;
        if (currIndex == 0) {
            currSegment = new Segment();
            currSegment.startTime = sampleTime;
            currSegment.endTime2 = 0;
            segments.add(currSegment);
        } else {
            currSegment = segments.get(currIndex - 1);
            if (currSegment.samples.size() != 0)  {
                currSegment.endTime2 = sampleTime - currSegment.startTime;
                refValue = currSegment.sumE / currSegment.samples.size();
            } else {
                currSegment.startTime = sampleTime;
                currSegment.endTime2 = 0;
            }
        }

        float difference = (baseValue == 0) ? 0 : sampleAltitude - refValue;
        if (difference < 0) difference = -difference;
        if (difference > segmentDistanceTheshold) {
            currSegment = new Segment();
            currSegment.startTime = sampleTime;
            currSegment.endTime2 = 0;
            segments.add(currSegment);
        }
        Sample newSample = new Sample();
        newSample.time = sampleTime;
        newSample.distance = sampleDistance;
        newSample.altitude = sampleAltitude;
        newSample.heartRate = sampleCount;

        if (newSample.computeMetric(false) != 0) {
            currSegment.sumD += sampleDistance;
            currSegment.sumE += sampleAltitude;
            currSegment.count += sampleCount;
            currSegment.samples.add(newSample);
        }
    }

    private double getVo2Max(boolean flog, float hr, int cadence, double speed, double distance)
    {
        double dWeightHr, dVo2MaxRate, dVo2, dRetVo2;
        int h4count;
        float fHrbmp = hr;
        // Percentage of hr over the cadence argument, e.g. 150 / 200 * 100 = 75. The division is
        // done in float, so a cadence of 0 yields infinity rather than an exception, and the clamp
        // below then turns it into 100.
        double dHrInterval = fHrbmp / cadence * 100.0F;  // = dAveHR / nMaxHR * 100
        // Rates below the first threshold give 0. Callers treat a 0 result as "discard this
        // sample".
        if (dHrInterval < (double) hrRateThresholds[0])
        {
            if (flog)
            {
                DebugLog.print(TAG,"    --- _getVo2Max() >>>");
                DebugLog.printf(TAG,
                        "        dAveHR:%f, nMaxHR:%d ... dMaxHRRate_A:%f%% < %d%% --> DROP",
                        fHrbmp,
                        cadence,
                        dHrInterval,
                        hrRateThresholds[0]);
                DebugLog.print(TAG, "    --- _getVo2Max() = 0 <<<");
            }
            return 0.0;
        }
        if (flog)
        {
            DebugLog.print(TAG, "    --- _getVo2Max() >>>");
            DebugLog.printf(TAG, "        dAveHR:%f, nMaxHR:%d, dMovingSpd:%f, dGrade:%f",
                    fHrbmp,
                    cadence,
                    speed,
                    distance);
        }

        if ((double)hrRateThresholds[10] < dHrInterval)
        {
            if (flog) 
                DebugLog.printf(TAG,
                    "        ... dMaxHRRate_A:%f%% > %d%% --> as 100%%",
                    dHrInterval,
                    hrRateThresholds[10]);
            dHrInterval = 100.0;
        }
        if (flog)
            DebugLog.printf(TAG, 
                "        --(1)-> %f%% (dMaxHRRate_A) = %f/%d*100 (dAveHR/nMaxHR)*100", 
                dHrInterval, 
                fHrbmp, 
                cadence);
        // Scan from the top for the highest threshold that lies strictly below the rate. After the
        // clamp above, the rate is at most 100, so the bracket is at most [10]..[11].
        for (h4count = 10; h4count >= 0; h4count--)
        {
            if ((double)hrRateThresholds[h4count] < dHrInterval)
            {
                if (flog)
                    DebugLog.printf(TAG, 
                                            "        --(2)-> %d [%d] < dMaxHRRate_A < %d [%d]",
                    hrRateThresholds[h4count],
                    h4count,
                    hrRateThresholds[h4count + 1],
                    h4count + 1);
                break;
            }
        }
        // Linear interpolation inside the bracket found above. If that bracket runs from 60 to 70
        // in hrRateThresholds and from 40 to 50 in minLimits, the slope is 1.0 and a rate of 65
        // gives 45. Both tables must therefore hold an entry at h4count + 1, up to index 11.
        dWeightHr = (double)(minLimits[h4count + 1] - minLimits[h4count]) / (double)(hrRateThresholds[h4count + 1] - hrRateThresholds[h4count]);
        dVo2MaxRate = (double)minLimits[h4count] + (double)(dHrInterval - (double)hrRateThresholds[h4count]) * dWeightHr;      // dVo2MaxRate_B
        if (flog)
            DebugLog.printf(TAG, "        --(3)-> %f (dVo2MaxRate_B) = %d + (%f-%d)*%f",
                    dVo2MaxRate,
                    minLimits[h4count],
                    dHrInterval,
                    hrRateThresholds[h4count],
                    dWeightHr);
        // With distance 0 the second term drops out. For example, speed 200 gives 0.2 * 200 + 3.5
        // = 43.5.
        dVo2 = 0.2 * speed + 0.9 * speed * distance + 3.5;     // dVo2
        if (flog)
        {
            if (distance == 0.0)
                DebugLog.printf(TAG, "        --(4)-> %f (dVo2) = (0.2*%f) + 3.5",
                    dVo2,
                    speed);
            else 
                DebugLog.printf(TAG, "        --(4)-> %f (dVo2) = (0.2*%f) + (0.9*%f)*%f + 3.5",
                    dVo2,
                    speed,
                    speed,
                    distance);
        }
        // The result is a percentage of the interpolated rate, e.g. 43.5 * 100 / 50 = 87. It is
        // capped at 97.5.
        dRetVo2 = dVo2 * 100.0 / dVo2MaxRate;
        if (dRetVo2 >= 97.5)
        {
            if (flog)
                DebugLog.printf(TAG,
                        "        ==(5)=> dVo2Max (%f) is invalid value ... > 97.5%% set to 97.5%%",
                        dRetVo2);
            dRetVo2 = 97.5;
        }
        else 
            if (flog)
            DebugLog.printf(TAG, "        ==(5)=> dVo2Max = %f%%",
                dRetVo2);
        if (flog)
        {
            // h4count is reused here as a 0..6 zone in steps of 10 percent. This happens after the
            // interpolation is done and only feeds the log.
            h4count = dHrInterval < 50.0 ? 0 : (dHrInterval < 60.0 ? 1 : (dHrInterval < 70.0 ? 2 : (dHrInterval < 80.0 ? 3 : (dHrInterval < 90.0 ? 4 : (dHrInterval < 100.0 ? 5 : 6)))));
            DebugLog.printf(TAG, "                    dVo2Max = (%f/%f)*100",
                dVo2,
                dVo2MaxRate);
            DebugLog.printf(TAG, "        ........... %f (HR/SPD) = (%f/%f) Zone:%d Speed:%f(km/hr)",
                    (double)fHrbmp / (double)speed,
                    fHrbmp,
                    speed,
                    h4count,
                    speed / 1000.0 * 60.0);
        }
        if (flog)
            DebugLog.printf(TAG, "    --- _getVo2Max() = %f%% <<<",
                dRetVo2);
        return dRetVo2;
    }

    /**
     * Builds an altitude profile against distance from the distance history. Entries with altitude
     * -9999 count as missing. Each run of missing entries produces one -10000 marker, and only
     * after at least one real point, so leading gaps produce nothing.
     */
    private ArrayList<WorkoutSample> getAltitudeByDistance(boolean flog)
    {
        boolean bSkip = true;
        WorkoutSample localStepSample;
        ArrayList<WorkoutSample> localAltArrayList = new ArrayList<WorkoutSample>();
        // Same lock as compressDistanceHistory, so the buffer cannot be halved while it is being
        // read.
        synchronized (lock)
        {
            for (int i = 0; i < histCountDist; ++i)
            {
                if (distEntries[i].altitude != -9999L)
                {
                    if (flog && DEBUG)
                        DebugLog.print(TAG, "HISTORY_D(" + i + ") alt  = " + distEntries[i].altitude + "(m), " + distEntries[i].elapsedDistance + "(m)");
                    localStepSample = new WorkoutSample(distEntries[i].elapsedDistance, distEntries[i].altitude);
                    localAltArrayList.add(localStepSample);
                    bSkip = false;
                }
                else if (bSkip == false)
                {
                    bSkip = true;
                    if (flog && DEBUG)
                        DebugLog.print(TAG, "HISTORY_D(" + i + ") alt  = loss data, " + distEntries[i].elapsedDistance + "(m)");
                    localStepSample = new WorkoutSample(distEntries[i].elapsedDistance, -10000);     // on/off
                    localAltArrayList.add(localStepSample);
                }
            }
            // A lone point is discarded when the first history entry sits at distance 0.
            if ((localAltArrayList.size() == 1) && (distEntries[0].elapsedDistance == 0))
            {
                localAltArrayList.clear();
            }
            return localAltArrayList;
        }
    }

    /**
     * Time-based counterpart of getAltitudeByDistance, read under calorieLock to match
     * compressTimeHistory.
     */
    private ArrayList<WorkoutSample> getAltitudeByTime(boolean flog)
    {
        boolean bSkip = true;
        WorkoutSample localTimeSample;
        ArrayList<WorkoutSample> localAltArrayList = new ArrayList<WorkoutSample>();
        synchronized (calorieLock)
        {
            for (int i = 0; i < histCountTime; ++i)
            {
                if (historyItems[i].altitude != -9999L)
                {
                    if (flog && DEBUG)
                        DebugLog.print(TAG, "HISTORY_T(" + i + ") alt = " + historyItems[i].altitude + "(m), " + historyItems[i].elapsedTime + "(sec)");
                    localTimeSample = new WorkoutSample(historyItems[i].elapsedTime, historyItems[i].altitude);
                    localAltArrayList.add(localTimeSample);
                    bSkip = false;
                }
                else if (bSkip == false)
                {
                    bSkip = true;
                    if (flog && DEBUG)
                        DebugLog.print(TAG, "HISTORY_T(" + i + ") alt loss data, " + historyItems[i].elapsedTime + "(sec)");
                    localTimeSample = new WorkoutSample(historyItems[i].elapsedTime, -10000);     // on/off
                    localAltArrayList.add(localTimeSample);
                }
            }
            if ((localAltArrayList.size() == 1) && (historyItems[0].elapsedTime == 0))
            {
                localAltArrayList.clear();
            }
            return localAltArrayList;
        }
    }

    /**
     * Same gap handling as getAltitudeByDistance, with calorie -1 as the missing marker.
     */
    private ArrayList<WorkoutSample> getCalorieByDistance(boolean flog)
    {
        boolean bSkip = true;
        WorkoutSample localStepSample;
        ArrayList<WorkoutSample> localAltArrayList = new ArrayList<WorkoutSample>();
        synchronized (lock)
        {
            for (int i = 0; i < histCountDist; ++i)
            {
                if (distEntries[i].calorie != -1L)
                {
                    if (flog && DEBUG)
                        DebugLog.print(TAG, "HISTORY_D(" + i + ") calorie = " + ((double)distEntries[i].calorie / 1000) + "(kcal), " + distEntries[i].elapsedDistance + "(m)");
                    localStepSample = new WorkoutSample(distEntries[i].elapsedDistance, distEntries[i].calorie);
                    localAltArrayList.add(localStepSample);
                    bSkip = false;
                }
                else if (bSkip == false)
                {
                    bSkip = true;
                    if (flog && DEBUG)
                        DebugLog.print(TAG, "HISTORY_D(" + i + ") steps loss data, " + distEntries[i].elapsedDistance + "(m)");
                    localStepSample = new WorkoutSample(distEntries[i].elapsedDistance, -10000);     // on/off
                    localAltArrayList.add(localStepSample);
                }
            }
            if ((localAltArrayList.size() == 1) && (distEntries[0].elapsedDistance == 0))
            {
                localAltArrayList.clear();
            }
            return localAltArrayList;
        }
    }

    // Merges neighbouring distance history entries in pairs, halving the count and doubling the interval.
    private void compressDistanceHistory()
    {
        // Runs only once the buffer is full. Pairs (0,1), (2,3) and so on are merged, which
        // assumes maxHistoryCount is even so that i + 1 stays in range.
        if (histCountDist >= maxHistoryCount)
        {
            synchronized (this.lock)
            {
                // Smoothing happens inside the same lock and before the pairs are merged, so it
                // sees the uncompressed entries.
                smoothDistanceHistory();
                if (DEBUG)
                    DebugLog.print(TAG, ">>> compress HISTORY data (dist)(count:" + histCountDist + ")");
                int k = 0;
                for (int i = 0; i < maxHistoryCount; i += 2)
                {
                    HistorySample historyItem_i = distEntries[i];
                    HistorySample historyItem_i_1 = distEntries[i + 1];
                    HistorySample historyItem_k = new HistorySample();
                    // Each field follows the same rule. If both values are present they are
                    // combined; if only one is present it is kept; if both are missing the marker
                    // stays. Cadence, altitude, heart rate, pace and speed are averaged.
                    if ((historyItem_i.cadence != -1) && (historyItem_i_1.cadence != -1))
                        historyItem_k.cadence = (short)((historyItem_i.cadence + historyItem_i_1.cadence) / 2);
                    else if (historyItem_i.cadence == -1)
                        if (historyItem_i_1.cadence == -1)
                            historyItem_k.cadence = -1;
                        else historyItem_k.cadence = historyItem_i_1.cadence;
                    else historyItem_k.cadence = historyItem_i.cadence;
                    if ((historyItem_i.altitude != -9999L) && (historyItem_i_1.altitude != -9999L))
                        historyItem_k.altitude = ((historyItem_i.altitude + historyItem_i_1.altitude) / 2);
                    else if (historyItem_i.altitude == -9999L)
                        if (historyItem_i_1.altitude == -9999L)
                            historyItem_k.altitude = -9999L;
                        else historyItem_k.altitude = historyItem_i_1.altitude;
                    else historyItem_k.altitude = historyItem_i.altitude;
                    if ((historyItem_i.heartRate != -1) && (historyItem_i_1.heartRate != -1))
                        historyItem_k.heartRate = (short)((historyItem_i.heartRate + historyItem_i_1.heartRate) / 2);
                    else if (historyItem_i.heartRate == -1)
                        if (historyItem_i_1.heartRate == -1)
                            historyItem_k.heartRate = -1;
                        else historyItem_k.heartRate = historyItem_i_1.heartRate;
                    else historyItem_k.heartRate = historyItem_i.heartRate;
                    // Steps, calorie and moveTime are totals per interval, so they are summed
                    // instead of averaged.
                    if ((historyItem_i.steps != -1) && (historyItem_i_1.steps != -1))
                        historyItem_k.steps = (short)(historyItem_i.steps + historyItem_i_1.steps);
                    else if (historyItem_i.steps == -1)
                        if (historyItem_i_1.steps == -1)
                            historyItem_k.steps = -1;
                        else historyItem_k.steps = historyItem_i_1.steps;
                    else historyItem_k.steps = historyItem_i.steps;
                    if ((historyItem_i.calorie != -1) && (historyItem_i_1.calorie != -1))
                        historyItem_k.calorie = (historyItem_i.calorie + historyItem_i_1.calorie);
                    else if (historyItem_i.calorie == -1)
                        if (historyItem_i_1.calorie == -1)
                            historyItem_k.calorie = -1;
                        else historyItem_k.calorie = historyItem_i_1.calorie;
                    else historyItem_k.calorie = historyItem_i.calorie;
                    if ((historyItem_i.pace != -1L) && (historyItem_i_1.pace != -1L))
                        historyItem_k.pace = (historyItem_i.pace + historyItem_i_1.pace) / 2;
                    else if (historyItem_i.pace == -1L)
                        if (historyItem_i_1.pace == -1L)
                            historyItem_k.pace = -1;
                        else historyItem_k.pace = historyItem_i_1.pace;
                    else historyItem_k.pace = historyItem_i.pace;
                    if ((historyItem_i.movingSpeed != -1L) && (historyItem_i_1.movingSpeed != -1L))
                        historyItem_k.movingSpeed = (historyItem_i.movingSpeed + historyItem_i_1.movingSpeed) / 2;
                    else if (historyItem_i.movingSpeed == -1L)
                        if (historyItem_i_1.movingSpeed == -1L)
                            historyItem_k.movingSpeed = -1;
                        else historyItem_k.movingSpeed = historyItem_i_1.movingSpeed;
                    else historyItem_k.movingSpeed = historyItem_i.movingSpeed;
                    if ((historyItem_i.moveTime != -1L) && (historyItem_i_1.moveTime != -1L))
                        historyItem_k.moveTime = (historyItem_i.moveTime + historyItem_i_1.moveTime);
                    else if (historyItem_i.moveTime == -1L)
                        if (historyItem_i_1.moveTime == -1L)
                            historyItem_k.moveTime = -1;
                        else historyItem_k.moveTime = historyItem_i_1.moveTime;
                    else historyItem_k.moveTime = historyItem_i.moveTime;
                    // Elapsed time and distance are taken from the later entry of the pair, so
                    // each merged entry marks the end of its doubled span.
                    historyItem_k.elapsedTime = historyItem_i_1.elapsedTime;
                    historyItem_k.elapsedDistance = historyItem_i_1.elapsedDistance;
                    distEntries[k++] = historyItem_k;
                }
                histCountDist = (short) k;

                // Slots past the new count are cleared. Readers must stay within histCountDist.
                while (k < maxHistoryCount)
                    distEntries[k++] = null;
                // The bound moves by the old interval before the interval doubles, e.g. 5 is added
                // and the interval becomes 10.
                rawDistBound += distInterval;
                distInterval *= 2;
                if (DEBUG)
                    DebugLog.print(TAG, "<<< compress HISTORY data [dist:" + distInterval + "(m)][count:" + histCountDist + "]");
            }
        }
    }

    // Merges neighbouring time history entries in pairs, halving the count and doubling the interval.
    private void compressTimeHistory()
    {
        // Time-based counterpart of compressDistanceHistory, guarded by calorieLock rather than
        // lock. It sums moveLength where the distance version sums moveTime.
        if (histCountTime >= maxHistoryCount)
        {
            synchronized (calorieLock)
            {
                smoothPaceHistory();
                if (DEBUG)
                    DebugLog.print(TAG, ">>> compress HISTORY data (time)(count:" + histCountTime + ")");
                int k = 0;
                for (int i = 0; i < maxHistoryCount; i += 2)
                {
                    HistorySample historyItem_i = historyItems[i];
                    HistorySample historyItem_i_1 = historyItems[i + 1];
                    HistorySample historyItem_k = new HistorySample();
                    if ((historyItem_i.cadence != -1) && (historyItem_i_1.cadence != -1))
                        historyItem_k.cadence = (short)((historyItem_i.cadence + historyItem_i_1.cadence) / 2);
                    else if (historyItem_i.cadence == -1)
                        if (historyItem_i_1.cadence == -1)
                            historyItem_k.cadence = -1;
                        else historyItem_k.cadence = historyItem_i_1.cadence;
                    else historyItem_k.cadence = historyItem_i.cadence;
                    if ((historyItem_i.altitude != -9999L) && (historyItem_i_1.altitude != -9999L))
                        historyItem_k.altitude = ((historyItem_i.altitude + historyItem_i_1.altitude) / 2);
                    else if (historyItem_i.altitude == -9999L)
                        if (historyItem_i_1.altitude == -9999L)
                            historyItem_k.altitude = -9999L;
                        else historyItem_k.altitude = historyItem_i_1.altitude;
                    else historyItem_k.altitude = historyItem_i.altitude;
                    if ((historyItem_i.heartRate != -1) && (historyItem_i_1.heartRate != -1))
                        historyItem_k.heartRate = (short)((historyItem_i.heartRate + historyItem_i_1.heartRate) / 2);
                    else if (historyItem_i.heartRate == -1)
                        if (historyItem_i_1.heartRate == -1)
                            historyItem_k.heartRate = -1;
                        else historyItem_k.heartRate = historyItem_i_1.heartRate;
                    else historyItem_k.heartRate = historyItem_i.heartRate;
                    if ((historyItem_i.steps != -1) && (historyItem_i_1.steps != -1))
                        historyItem_k.steps = (short)(historyItem_i.steps + historyItem_i_1.steps);
                    else if (historyItem_i.steps == -1)
                        if (historyItem_i_1.steps == -1)
                            historyItem_k.steps = -1;
                        else historyItem_k.steps = historyItem_i_1.steps;
                    else historyItem_k.steps = historyItem_i.steps;
                    if ((historyItem_i.calorie != -1) && (historyItem_i_1.calorie != -1))
                        historyItem_k.calorie = (historyItem_i.calorie + historyItem_i_1.calorie);
                    else if (historyItem_i.calorie == -1)
                        if (historyItem_i_1.calorie == -1)
                            historyItem_k.calorie = -1;
                        else historyItem_k.calorie = historyItem_i_1.calorie;
                    else historyItem_k.calorie = historyItem_i.calorie;
                    if ((historyItem_i.pace != -1L) && (historyItem_i_1.pace != -1L))
                        historyItem_k.pace = (historyItem_i.pace + historyItem_i_1.pace) / 2;
                    else if (historyItem_i.pace == -1L)
                        if (historyItem_i_1.pace == -1L)
                            historyItem_k.pace = -1;
                        else historyItem_k.pace = historyItem_i_1.pace;
                    else historyItem_k.pace = historyItem_i.pace;
                    if ((historyItem_i.movingSpeed != -1L) && (historyItem_i_1.movingSpeed != -1L))
                        historyItem_k.movingSpeed = (historyItem_i.movingSpeed + historyItem_i_1.movingSpeed) / 2;
                    else if (historyItem_i.movingSpeed == -1L)
                        if (historyItem_i_1.movingSpeed == -1L)
                            historyItem_k.movingSpeed = -1;
                        else historyItem_k.movingSpeed = historyItem_i_1.movingSpeed;
                    else historyItem_k.movingSpeed = historyItem_i.movingSpeed;
                    if ((historyItem_i.moveLength != -1L) && (historyItem_i_1.moveLength != -1L))
                        historyItem_k.moveLength = (historyItem_i.moveLength + historyItem_i_1.moveLength);
                    else if (historyItem_i.moveLength == -1L)
                        if (historyItem_i_1.moveLength == -1L)
                            historyItem_k.moveLength = -1;
                        else historyItem_k.moveLength = historyItem_i_1.moveLength;
                    else historyItem_k.moveLength = historyItem_i.moveLength;
                    historyItem_k.elapsedTime = historyItem_i_1.elapsedTime;
                    historyItem_k.elapsedDistance = historyItem_i_1.elapsedDistance;
                    historyItems[k++] = historyItem_k;
                }
                histCountTime = (short) k;
                while (k < maxHistoryCount)
                    historyItems[k++] = null;
                // The bound grows by the old step before the step doubles, e.g. 5 s is added and
                // the step becomes 10 s.
                rawTimeBound += historyStep;
                historyStep *= 2;
                if (DEBUG)
                    DebugLog.print(TAG, "<<< compress HISTORY data [time:" + historyStep + "(sec)][count:" + histCountTime + "]");
            }
        }
    }

    /**
     * Keeps the average moving speed below the maximum and rederives the average pace from it.
     */
    private void adjustAveragePace()
    {
        if (aveMovingSpeed >= maxSpeed)
        {
            if (DEBUG)
                DebugLog.printf(TAG, "           old ave. movespd:%f (km/hr) >= max. spd: %f (km/hr)",
                        aveMovingSpeed / 1000.0,
                        maxSpeed / 1000.0);
            // An average at or above the maximum is pulled down to 95 percent of it, e.g. a
            // maximum of 12000 gives 11400.
            aveMovingSpeed = (long)((double) maxSpeed * 0.95);
            if (DEBUG)
                DebugLog.printf(TAG, "       --> new ave. movespd:%f (km/hr) ... (max. spd)x95%%",
                        aveMovingSpeed / 1000.0);
        }
        else if (aveMovingSpeed < 1000)
            aveMovingSpeed = 0;
        if (aveMovingSpeed != 0)
        {
            if (DEBUG)
                DebugLog.printf(TAG, "           old ave. pace:   %d:%d:%d, min pace: %d:%d:%d",
                        avePace / 3600, (avePace % 3600) / 60, avePace % 60,
                        minPace / 3600, (minPace % 3600) / 60, minPace % 60);
            // The speed is logged divided by 1000 as km/h, so 3600000 / speed yields seconds per
            // km. For example, 10000 gives 360, printed as 0:6:0.
            avePace = (long)3600000L / aveMovingSpeed;
            if (DEBUG)
                DebugLog.printf(TAG, "       --> new ave. pace:   %d:%d:%d",
                        avePace / 3600, (avePace % 3600) / 60, avePace % 60);
        }
        else
        {
            if (DEBUG)
                DebugLog.printf(TAG, "           old ave. pace:   %d:%d:%d, min pace: %d:%d:%d",
                        avePace / 3600, (avePace % 3600) / 60, avePace % 60,
                        minPace / 3600, (minPace % 3600) / 60, minPace % 60);
            // -1 marks that there is no pace to show.
            avePace = -1;
            if (DEBUG)
                DebugLog.print(TAG, "       --> new ave. pace:   --:--:--");
        }
    }
}
