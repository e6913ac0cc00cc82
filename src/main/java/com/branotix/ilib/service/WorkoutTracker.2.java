package com.branotix.ilib.service;

import android.content.Context;
import java.util.ArrayList;
import logging.Logger;
import app.fitness.AppSettings;

/**
 * Keeps per-cadence stride data for a workout in 14 buckets and compares it with GPS and firmware
 * distances. Qualifying buckets are relearned into AppSettings.
 */
public class WorkoutTracker
{
    private static final String TAG;

    public static long[]    countsB;        // revised step count per stride bucket
    public static double[]  stepLengths;    // learned stride length per bucket, rounded to 0.01

    public static long      lastOffsetA;        // workout total distance (cm)
    public static long      lastOffsetB;        // workout total steps
    public static long      gpsTotalDistance;   // total GPS distance (cm)
    public static long      gpsTotalSteps;      // total GPS inc. steps
    public static long      lastOffsetE;        // total revise distance (cm)
    public static long      lastOffsetF;        // total revise steps
    public static long      fwDistance;         // firmware steps distance (cm)
    public static long      fwDistAccuracy;     // firmware distance percent (x10000)
    public static long      lastOffsetI;        // GPS signal loss rate (x10000)
    public static long      lastOffsetJ;        // step distance drop rate (x10000)
    public static long      lastOffsetK;        // step data drop rate (x10000)

    private static final int[][][][][] TABLE_DEFAULT;

    private double          avgSpeedKmh;

    public double           actionDistance;
    public long             totalSteps;

    private String          deviceName;

    private boolean         autoDetect;

    public int[]            indexes;

    private long            lastTimestamp;

    public long[]           stepTableCounts;

    private Context         appContext;

    private double          minStepLen;
    private double          maxStepLen;

    private double          gpsDistanceMeters;

    public int              sportType;

    private double          accumulatedDistance;
    private double          accumulatedSpeed;

    private double          fwStepsDistWithinGps;
    private double          lastUpdateValue;
    private double          curFwTotal;

    private long            dropSteps;
    private long            dropTimeMs;

    public int[]            refCountsTable1     = new int[7];

    private long[]          accumStepDistTbl    = new long[14];
    private long[]          accumStepCountTbl   = new long[14];
    private double[]        coeffs              = new double[14];
    private long[]          bucketTotals        = new long[14];

    private short           historyStep = 5;

    private Object          lock        = new Object();

    private ArrayList<ConnectionSnapshot> pendingList = new ArrayList<>();

    private ArrayList<ElapsedTimer> bucketList  = new ArrayList<>();

    double auxB;
    double auxD;
    double auxI;
    double auxL;

    /**
     * Checks whether the workout data is good enough, optionally rescales the added distances to
     * GPS, and relearns strides for buckets with enough new steps. Results go to the static totals
     * and, when something changed, to AppSettings.
     */
    private void reviseStepTable()
    {
        // Reset on every call, so it reads 0 unless this run relearns at least one bucket.
        fwDistance = 0L;

        // The table is revised only for the basic sport kinds and for sport type 2. For any other
        // type, only fwDistance is reset.
        if (SportType.isBasicKind(sportType) || sportType == 2)
        {
            long totalTableMetric   = 0L;
            long totalFlowTrace     = 0L;
            long totalGpsIncSteps   = 0L;

            for (int i = 0; i < 14; i++)
            {
                totalGpsIncSteps += bucketTotals[i];

                // New steps in this bucket, meaning the accumulated count minus the count already
                // stored in the table.
                long excess = accumStepCountTbl[i] - stepTableCounts[i];
                // Distance added to the bucket beyond what the stored count already accounts for
                // at the current stride. For example, accumulated 14000 cm over 200 steps, with
                // 100 stored steps at 70 cm, gives 7000 cm over 100 new steps.
                long trace  = (long) (accumStepDistTbl[i] - coeffs[i] * stepTableCounts[i]);

                totalTableMetric    += trace;
                totalFlowTrace      += excess;

                if (autoDetect)
                {
                    // lower bound of the bucket in steps per minute
                    int b = (i - 1) * 10 + 95;

                    if (i == 13)
                    {
                        Logger.logf(TAG, "MARU: 1-RAW-[%d]\t%d\t%d(cm)\t...+%d (+%d)\t+%d(cm) ... [>= %d(spm)]", i, stepTableCounts[i],
                                indexes[i], excess, bucketTotals[i], trace, b);
                    }
                    else
                    {
                        Logger.logf(TAG, "MARU: 1-RAW-[%d]\t%d\t%d(cm)\t...+%d (+%d)\t+%d(cm) ... [ < %d(spm)]", i, stepTableCounts[i],
                                indexes[i], excess, bucketTotals[i], trace, b);
                    }
                }
            }

            // GPS distance converted from metres to cm to match the other totals.
            double totalGoogleMetric = gpsDistanceMeters * 100.0;

            if (autoDetect)
            {
                String oT = TAG;

                Logger.log(oT, "MARU: ");
                Logger.log(oT, "MARU: ORIGINAL WORKOUT DATA:");
                Logger.logf(oT, "MARU: --> workout total dist.:    %f(m)", actionDistance);
                Logger.logf(oT, "MARU:     workout total steps.:   %d(step)", totalSteps);
                Logger.logf(oT, "MARU: --> total GPS distance:     %f(m)", totalGoogleMetric / 100.0);
                Logger.logf(oT, "MARU:     total GPS inc. steps:   %d(step)", totalGpsIncSteps);
                Logger.log(oT, "MARU: USING REVISE TABLE (raw data)");
                Logger.logf(oT, "MARU: ~~> total revise tbl dist.: %f(m) ... wk. data only ... using test data, %d(step)",
                        totalTableMetric / 100.0, totalFlowTrace);
                Logger.logf(oT, "MARU:     total revise tbl steps: %d(step)", totalFlowTrace);
            }

            // The workout totals and derived rates are kept in static fields, so they hold the
            // last call's values for all instances.
            long wkDistance = (long) (actionDistance * 100.0);
            lastOffsetA = wkDistance;
            long wkSteps = lastOffsetB = totalSteps;
            long gpsDistance = gpsTotalDistance = (long) totalGoogleMetric;
            gpsTotalSteps = totalGpsIncSteps;
            lastOffsetE = totalTableMetric;
            lastOffsetF = totalFlowTrace;

            double gpsDiff = wkDistance - gpsDistance;
            double gpsLossRate = (gpsDiff < 0.0 ? -gpsDiff : gpsDiff) / wkDistance;
            lastOffsetI = (long) (gpsLossRate * 10000.0);

            double reviseDistDiff = wkDistance - totalTableMetric;
            double distDropRate = (reviseDistDiff < 0.0 ? -reviseDistDiff : reviseDistDiff) / wkDistance;
            lastOffsetJ = (long) (distDropRate * 10000.0);

            double reviseStepDiff = wkSteps - totalFlowTrace;
            double stepDropRate = (reviseStepDiff < 0.0 ? -reviseStepDiff : reviseStepDiff) / wkSteps;
            lastOffsetK = (long) (stepDropRate * 10000.0);

            // Learning needs all three conditions: the GPS distance is within 10% of the workout
            // distance, and the added table distance and added table steps are each within 25% of
            // the workout totals.
            if (gpsLossRate <= 0.1 && distDropRate <= 0.25 && stepDropRate <= 0.25)
            {
                if (autoDetect && totalTableMetric != 0L && totalFlowTrace != 0L)
                {
                    double reviseDist = totalTableMetric;
                    double gpsDistRatio = (totalGoogleMetric >= reviseDist ? totalGoogleMetric - reviseDist : reviseDist - totalGoogleMetric) / reviseDist;
                    double gpsStepRatio = (double) (totalGpsIncSteps >= totalFlowTrace ? totalGpsIncSteps - totalFlowTrace : totalFlowTrace - totalGpsIncSteps) / totalFlowTrace;
                    boolean gpsConsistent = gpsDistRatio <= 0.1 && gpsStepRatio <= 0.1;

                    String oT = TAG;
                    Logger.log(oT, "MARU: ");
                    Logger.logf(oT, "MARU: ... (total_gps_dist - valid_dist_within_gps) / valid_dist_within_gps:  %f", gpsDistRatio);
                    Logger.logf(oT, "MARU: ... (total_gps_steps - valid_step_within_gps) / valid_step_within_gps: %f", gpsStepRatio);

                    // GPS-based scaling is skipped unless the GPS distance and GPS steps each
                    // agree with the added table totals within 10%. Otherwise the raw distances go
                    // on to learning unchanged.
                    if (gpsConsistent)
                    {
                        long estimatedGpsDist = 0L;

                        for (int i = 0; i < 14; i++)
                        {
                            long trace  = (long) (accumStepDistTbl[i] - coeffs[i] * stepTableCounts[i]);
                            long excess = accumStepCountTbl[i] - stepTableCounts[i];
                            // A bucket with fewer than 10 new steps keeps its existing stride.
                            // Adding 0.5 before truncating rounds a non-negative stride to the
                            // nearest cm.
                            int strideLen = (int) ((excess >= 10L ? (double) trace / excess : coeffs[i]) + 0.5);

                            estimatedGpsDist += bucketTotals[i] * strideLen;
                        }

                        String oT2 = TAG;
                        double estimatedDist = estimatedGpsDist;

                        Logger.logf(oT2, "MARU: ~~> estimate new GPS dist.: %f(m) ... using step_len, %d(step)", estimatedDist / 100.0, totalGpsIncSteps);
                        Logger.logf(oT2, "MARU:     total GPS inc. steps:   %d(step)", totalGpsIncSteps);
                        Logger.log(oT2, "MARU: ");

                        // A zero estimate would make the scale infinite, so scaling is skipped.
                        if (estimatedGpsDist > 0L)
                        {
                            // Ratio of measured GPS distance to distance predicted from strides.
                            // For example, 95000 cm against 100000 cm gives 0.95, and each
                            // bucket's added distance is multiplied by it.
                            double scale = totalGoogleMetric / estimatedDist;

                            Logger.logf(oT2, "MARU: ==> (total GPS distance)/(estimate new GPS dis) = (%f/%d) = %f", totalGoogleMetric, estimatedGpsDist,
                                    scale);
                            Logger.log(oT2, "MARU: ");

                            long stepLenDist    = 0L;
                            long scaledDist     = 0L;
                            long scaledSteps    = 0L;
                            long fwLenDist      = 0L;

                            for (int i = 0; i < 14; i++)
                            {
                                // The base distance is truncated to whole cm before the added part
                                // is taken from it.
                                long baseDist = (long) (stepTableCounts[i] * coeffs[i]);
                                long excess   = accumStepCountTbl[i] - stepTableCounts[i];
                                long addedDist;
                                double strideLen;

                                if (excess >= 10L)
                                {
                                    // Only the newly added distance is scaled. The base part from
                                    // stored steps is kept as is.
                                    addedDist = (long) ((accumStepDistTbl[i] - baseDist) * scale);
                                    int b = (i - 1) * 10 + 95;

                                    if (i == 13)
                                    {
                                        Logger.logf(TAG,
                                                "MARU: 2-SCALE-[%d]\t%d\t%d(cm)\t...+%d\t+%d --> +%d(cm) ... [>= %d(spm)]",
                                                i, stepTableCounts[i], indexes[i], excess, accumStepDistTbl[i] - baseDist, addedDist, b);
                                    }
                                    else
                                    {
                                        Logger.logf(TAG,
                                                "MARU: 2-SCALE-[%d]\t%d\t%d(cm)\t...+%d\t+%d --> +%d(cm) ... [ < %d(spm)]",
                                                i, stepTableCounts[i], indexes[i], excess, accumStepDistTbl[i] - baseDist, addedDist, b);
                                    }

                                    strideLen = (double) addedDist / excess;
                                }
                                else
                                {
                                    addedDist = accumStepDistTbl[i] - baseDist;
                                    strideLen = coeffs[i];
                                }

                                // The clamp is checked on the stride rounded to whole cm. When it
                                // applies, the added distance is rebuilt from the bucket's
                                // accumulated step count.
                                long roundedLen = (long) (strideLen + 0.5);
                                double roundedLenValue = roundedLen;

                                // clamp the stride length into [minStepLen, maxStepLen]
                                if (roundedLenValue < minStepLen)
                                {
                                    addedDist = (long) (minStepLen * accumStepCountTbl[i]);
                                    Logger.logf(TAG, "MARU: --> @@@ step_len too small --> %d change to %d(cm)", roundedLen,
                                            minStepLen);
                                }
                                else if (maxStepLen < roundedLenValue)
                                {
                                    addedDist = (long) (maxStepLen * accumStepCountTbl[i]);
                                    Logger.logf(TAG, "MARU: --> @@@ step_len too large --> %d change to %d(cm)", roundedLen,
                                            maxStepLen);
                                }

                                accumStepDistTbl[i] = baseDist + addedDist;

                                long newLen;

                                if (excess >= 10L)
                                {
                                    // The new stride covers all of the bucket's steps after
                                    // scaling and clamping, and is rounded to the nearest cm.
                                    double newStride = (double) accumStepDistTbl[i] / accumStepCountTbl[i];
                                    newLen = (long) (newStride + 0.5);
                                    Logger.logf(TAG, "MARU:           \t%f\t--> [%f(%d)] ==> %f(%d)", coeffs[i], strideLen, roundedLen, newStride,
                                            newLen);
                                }
                                else
                                {
                                    newLen = (long) (coeffs[i] + 0.5);
                                }

                                // These four totals are only logged.
                                scaledDist  += addedDist;
                                scaledSteps += excess;
                                stepLenDist += bucketTotals[i] * roundedLen;
                                fwLenDist   += bucketTotals[i] * newLen;
                            }

                            String oT3 = TAG;
                            Logger.log(oT3, "MARU: ");
                            Logger.log(oT3, "MARU: USING REVISE TABLE (scale):");
                            Logger.logf(oT3, "MARU: ==> total revise tbl dist.: %f(m) ... using scale data, %d(step)",
                                    scaledDist / 100.0, scaledSteps);
                            Logger.logf(oT3, "MARU:     total revise tbl steps: %d(step)", scaledSteps);
                            Logger.logf(oT3,
                                    "MARU: ~~> estimate new GPS dist.: %f(m) ... wk. data only (1) ... using step_len data, %d(step)",
                                    stepLenDist / 100.0, totalGpsIncSteps);
                            Logger.logf(oT3,
                                    "MARU: ==> estimate new GPS dist.: %f(m) ... inc org. data (1) ... using step_len data, %d(step)",
                                    fwLenDist / 100.0, totalGpsIncSteps);
                            Logger.log(oT3, "MARU: ");
                        }
                    }

                    // The candidate table starts as a copy of the current one, so buckets that
                    // learn nothing are persisted unchanged.
                    AppSettings appSettings = AppSettings.getInstance(appContext);
                    int[] tempBaseIndexes = new int[14];
                    long[] tempBaseCounts = new long[14];
                    long totalDistM = 0L;

                    for (int i = 0; i < 14; i++)
                    {
                        tempBaseIndexes[i] = indexes[i];
                        tempBaseCounts[i]  = stepTableCounts[i];
                        totalDistM += (long) (accumStepDistTbl[i] - coeffs[i] * stepTableCounts[i]);
                    }

                    long totalDistMeters = totalDistM / 100L;
                    long learnedDist;
                    long fwDist;
                    long fwDistPercentWithinGps;
                    long fwDistWithinGps;
                    boolean changeShift;

                    // At least 200 m of added distance is required before any bucket is relearned.
                    if (totalDistMeters >= 200L)
                    {
                        String oT2 = TAG;
                        Logger.log(oT2,
                                "MARU: %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                        Logger.logf(oT2, "MARU: DISTANCE: (%d(m) >= %d) --> MODIFY", totalDistMeters, 200);
                        Logger.log(oT2,
                                "MARU: %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

                        fwDist = 0L;
                        changeShift = false;
                        learnedDist = 0L;

                        for (int i = 0; i < 14; i++)
                        {
                            long refCosts = accumStepCountTbl[i] - stepTableCounts[i];

                            // Only buckets with 10 or more new steps get a new stride, which is
                            // total distance over total steps in cm.
                            if (refCosts >= 10L)
                            {
                                coeffs[i] = (double) accumStepDistTbl[i] / accumStepCountTbl[i];

                                if (coeffs[i] >= 255.0)
                                {
                                    coeffs[i] = 255.0;
                                }

                                tempBaseIndexes[i] = (int) (coeffs[i] + 0.5);
                                // The stored count is capped at 3000 steps.
                                tempBaseCounts[i]  = accumStepCountTbl[i] > 3000L ? 3000L : accumStepCountTbl[i];
                                changeShift = true;
                            }

                            double bucketTotal = bucketTotals[i];
                            // learnedDist uses the unrounded strides, while fwDist uses the
                            // rounded table values. Both are applied to the steps counted during
                            // GPS.
                            learnedDist += (long) (bucketTotal * coeffs[i]);
                            fwDist += bucketTotals[i] * tempBaseIndexes[i];
                            // The new-step count is recorded for every bucket, including those not
                            // relearned.
                            countsB[i] = refCosts;
                            // Rounds to two decimals. For example, 71.236 becomes 7124 and then
                            // 71.24.
                            stepLengths[i] = (long) (coeffs[i] * 100.0 + 0.5) / 100.0;
                        }

                        if (changeShift)
                        {
                            fwDistWithinGps = (long) (fwStepsDistWithinGps * 100.0);
                            long gpsTotal = gpsTotalDistance;

                            if (gpsTotal != 0L)
                            {
                                double diff = gpsTotal - fwDistWithinGps;
                                // Agreement as a fraction of GPS distance, times 10000. For
                                // example, 100000 cm GPS and 95000 cm firmware give 9500. The
                                // value goes negative when the gap exceeds the GPS distance.
                                fwDistPercentWithinGps = (long) ((gpsTotal - (diff < 0.0 ? -diff : diff)) / gpsTotal * 10000.0);
                            }
                            else
                            {
                                // -1 marks a percentage that could not be computed because the GPS
                                // total was 0.
                                fwDistPercentWithinGps = -1L;
                            }

                            long fwTotal = fwDistance = (long) (curFwTotal * 100.0);
                            long wkTotal = lastOffsetA;

                            if (wkTotal != 0L)
                            {
                                double diff = wkTotal - fwTotal;
                                fwDistAccuracy = (long) ((wkTotal - (diff < 0.0 ? -diff : diff)) / wkTotal * 10000.0);
                            }
                        }
                        else
                        {
                            // -1 marks values that were not computed on this run.
                            fwDistWithinGps = -1L;
                            fwDistPercentWithinGps = -1L;
                        }
                    }
                    else
                    {
                        String oT2 = TAG;
                        Logger.log(oT2,
                                "MARU: %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                        Logger.logf(oT2, "MARU: DISTANCE: (%d(m) < %d) --> SKIP", totalDistMeters, 200);
                        Logger.log(oT2,
                                "MARU: %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

                        changeShift = false;
                        fwDistWithinGps = -1L;
                        fwDistPercentWithinGps = -1L;
                        fwDist = 0L;
                        learnedDist = 0L;
                    }

                    String oT2 = TAG;
                    Logger.logf(oT2, "MARU: --> mWkTotalDistance:             %f(m)", lastOffsetA / 100.0);
                    Logger.logf(oT2, "MARU:     mWkTotalSteps:                %d(step)", lastOffsetB);
                    Logger.logf(oT2, "MARU:     !!! GPS SIGNAL LOSS RATE: %f%% ... ((wk_dist -  gps_dist) / wk_dist)%% !!!",
                            lastOffsetI / 100.0);
                    Logger.logf(oT2, "MARU: --> mWkTotalGPSDistance:          %f(m)", gpsTotalDistance / 100.0);
                    Logger.logf(oT2, "MARU:     mWkTotalGPSIncSteps:          %d(step)", gpsTotalSteps);

                    long gpsDistTotal = gpsTotalDistance;
                    long reviseDistTotal = lastOffsetE;
                    // Absolute gaps between the GPS totals and the added table totals, used only
                    // for logging. They are shown negated as DIFF values.
                    long g1 = gpsDistTotal - reviseDistTotal;

                    if (g1 < 0L)
                    {
                        g1 = -g1;
                    }

                    long h1 = gpsTotalSteps - lastOffsetF;

                    if (h1 < 0L)
                    {
                        h1 = -h1;
                    }

                    double distDiff = g1;

                    Logger.logf(oT2,
                            "MARU: --> mWkTotalReviseDistance:       %f(m) ... DIFF_DIST=%f(m) ... using scale data",
                            reviseDistTotal / 100.0, -(distDiff / 100.0));
                    Logger.logf(oT2, "MARU:     mWkTotalReviseSteps:          %d(step) ... DIFF_STEP=%d", lastOffsetF, -h1);
                    Logger.logf(oT2,
                            "MARU:     !!! STEP DIST DROP RATE: %f%% ... ((wk_dist - revise_dist) / wk_dist)%% !!!",
                            lastOffsetJ / 100.0);
                    Logger.logf(oT2,
                            "MARU:     !!! STEP DATA DROP RATE: %f%% ... ((wk_step - revise_step) / wk_step)%% !!!",
                            lastOffsetK / 100.0);
                    Logger.log(oT2, "MARU:");
                    Logger.logf(oT2,
                            "MARU: ~~> estimate new GPS dist.:       %f(m) ... learning data (2) ... using step_floating_len, %d(step)",
                            learnedDist / 100.0, totalGpsIncSteps);
                    Logger.logf(oT2,
                            "MARU: ==> estimate new GPS dist.:       %f(m) ... firmware res. (2) ... using step_len, %d(step)",
                            fwDist / 100.0, totalGpsIncSteps);
                    Logger.log(oT2, "MARU:");
                    Logger.logf(oT2, "MARU: --> mWkTotalFwStepsDist:          %f(m) = (prev_total:%f, cur_total:%f)",
                            fwDistance / 100.0, lastUpdateValue, curFwTotal);
                    Logger.logf(oT2, "MARU:     mWkTotalFwDistPercent:        %f%%", fwDistAccuracy / 100.0);
                    Logger.logf(oT2, "MARU:     lTotalFwStepsDistWithinGPS:   %f(m) ... internal using", fwDistWithinGps / 100.0);
                    Logger.logf(oT2, "MARU:     lTotalFwDistPercentWithinGPS: %f%% ..... internal using", fwDistPercentWithinGps / 100.0);

                    // The average stride of dropped steps is logged only when the step gap is
                    // nonzero, to avoid dividing by zero.
                    if (h1 != 0L)
                    {
                        Logger.logf(oT2, "MARU:     DropStepStrideLen:            %d(cm/step)", (long) (distDiff / h1));
                    }
                    else
                    {
                        Logger.log(oT2, "MARU:     DropStepStrideLen:            -(cm/step) ... DIFF_STEP=0");
                    }

                    Logger.logf(oT2, "MARU:     TotalDropStep:                %f(sec), %d(step)", dropTimeMs / 1000.0, dropSteps);
                    Logger.log(oT2,
                            "MARU: %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                    Logger.log(oT2, "MARU: ");

                    if (changeShift)
                    {
                        appSettings.setStepTableValues(tempBaseIndexes);
                        appSettings.setStepTableCounts(tempBaseCounts);
                        appSettings.setStepLengths(coeffs);
                        appSettings.setFwDistPercent(fwDistAccuracy);
                        appSettings.setStepTableUpdated(true);

                        Logger.log(oT2, "MARU: ==> (2) UPDATE StepTableValue[] & setting data...");
                        Logger.log(oT2, "MARU: ");
                    }
                    else
                    {
                        Logger.logf(oT2,
                                "MARU: ==> DROP detect data, StepTableValue[] ... NO changed or %d(m) < AUTODETECT_RUNNING_MIN_DIST(%d(m))",
                                totalDistMeters, 200);
                    }

                    for (int i = 0; i < 14; i++)
                    {
                        int b = (i - 1) * 10 + 95;

                        if (i == 13)
                        {
                            Logger.logf(TAG, "MARU: 3-FWTBL-[%d]\t%d\t%f (%d) ... [>= %d(spm)]", i, tempBaseCounts[i], coeffs[i], tempBaseIndexes[i],
                                    b);
                        }
                        else
                        {
                            Logger.logf(TAG, "MARU: 3-FWTBL-[%d]\t%d\t%f (%d) ... [ < %d(spm)]", i, tempBaseCounts[i], coeffs[i], tempBaseIndexes[i],
                                    b);
                        }
                    }

                    String oT3 = TAG;
                    Logger.log(oT3,
                            "MARU: %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                    Logger.log(oT3, "MARU: ");
                }
            }
            else
            {
                // This accuracy is local and only logged. fwDistAccuracy and fwDistance are not
                // changed on the rejected path.
                long distG = (long) (curFwTotal * 100.0);
                long distAcc;

                // The workout distance can be 0 on this path, so the division is guarded and -1 is
                // logged instead.
                if (wkDistance != 0L)
                {
                    double diff = wkDistance - distG;
                    distAcc = (long) ((wkDistance - (diff < 0.0 ? -diff : diff)) / wkDistance * 10000.0);
                }
                else
                {
                    distAcc = -1L;
                }

                String oT = TAG;
                Logger.log(oT,
                        "MARU: %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                Logger.log(oT,
                        "MARU: DATA NO GOOD (signal loss rate > 10%%, revise drop dist. > 25%%, revise drop step > 25%%) --> SKIP");
                Logger.log(oT,
                        "MARU: %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                Logger.logf(oT, "MARU: --> mWkTotalDistance:             %f(m)", lastOffsetA / 100.0);
                Logger.logf(oT, "MARU:     mWkTotalSteps:                %d(step)", lastOffsetB);
                Logger.logf(oT, "MARU:     !!! GPS SIGNAL LOSS RATE: %f%% ... ((wk_dist -  gps_dist) / wk_dist)%% !!!",
                        lastOffsetI / 100.0);
                Logger.logf(oT, "MARU: --> mWkTotalGPSDistance:          %f(m)", gpsTotalDistance / 100.0);
                Logger.logf(oT, "MARU:     mWkTotalGPSIncSteps:          %d(step)", gpsTotalSteps);

                long gpsDistTotal = gpsTotalDistance;
                long reviseDistTotal = lastOffsetE;
                long distDiff = gpsDistTotal - reviseDistTotal;
                long g1 = distDiff < 0L ? -distDiff : distDiff;
                long stepDiff = gpsTotalSteps - lastOffsetF;
                long h1 = stepDiff < 0L ? -stepDiff : stepDiff;
                double absDistDiff = g1;

                Logger.logf(oT, "MARU: --> mWkTotalReviseDistance:       %f(m) ... DIFF_DIST=%f(m) ... using scale data",
                        reviseDistTotal / 100.0, -(absDistDiff / 100.0));
                Logger.logf(oT, "MARU:     mWkTotalReviseSteps:          %d(step) ... DIFF_STEP=%d", lastOffsetF, -h1);
                Logger.logf(oT, "MARU:     !!! STEP DIST DROP RATE: %f%% ... ((wk_dist - revise_dist) / wk_dist)%% !!!",
                        lastOffsetJ / 100.0);
                Logger.logf(oT, "MARU:     !!! STEP DATA DROP RATE: %f%% ... ((wk_step - revise_step) / wk_step)%% !!!",
                        lastOffsetK / 100.0);
                Logger.log(oT, "MARU:");
                Logger.logf(oT, "MARU: --> mWkTotalFwStepsDist:          %f(m) = (prev_total:%f, cur_total:%f)",
                        distG / 100.0, lastUpdateValue, curFwTotal);
                Logger.logf(oT, "MARU:     mWkTotalFwDistPercent:        %f%%", distAcc / 100.0);

                if (h1 != 0L)
                {
                    Logger.logf(oT, "MARU:     DropStepStrideLen:            %d(cm/step)", (long) (absDistDiff / h1));
                }
                else
                {
                    Logger.log(oT, "MARU:     DropStepStrideLen:            -(cm/step) ... DIFF_STEP=0");
                }

                Logger.logf(oT, "MARU:     TotalDropStep:                %f(sec), %d(step)", dropTimeMs / 1000.0, dropSteps);
                Logger.log(oT,
                        "MARU: %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                Logger.log(oT, "MARU: ");
            }
        }
    }
}
