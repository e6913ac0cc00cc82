package com.branotix.ilib.service;

import android.content.Context;

import app.training.CacheItem;
import app.training.DataManager;
import app.training.HealthStore;
import app.training.HeartRateSample;
import app.training.WorkoutSample;
import app.training.WorkoutSummary2;
import logging.Logger;

import java.util.ArrayList;
import java.util.Date;

public class DeviceUtil {
    private static final String TAG;
    private static final Boolean DEBUG;
    private static final int[] STRIDE_INDEX_TABLE;
    private static final int[] DISTANCE_TABLE;
    private static final int[] restHeartRateCutoffs;
    private long baseTime;
    private double baseValue;
    private boolean hasHeartRate;
    private String label;
    private boolean isActive;
    public long startTime;
    public long endTime;
    public long duration;
    public double distance;
    public int[] indexes;
    private long lastTime;
    private int hiCount;
    private boolean started;
    private Context appContext;
    private float maxHeightF;
    public int sportKind;
    private double accumulated;
    private SegmentState[] segmentStates = new SegmentState[5];
    private int[] indexes2 = new int[7];
    public int[] zoneCounts = new int[7];
    private double[] levelValues = new double[14];
    private short maxSegments = 5;
    private ArrayList<TrackEntry> entries = new ArrayList<>();
    double coefC;
    double coefF;
    double coefG;
    double coefH;
    double coefI;
    double coefJ;
    double coefK;
    double coefL;

    /**
     * Returns the six bounds that split heart rates into seven zones. Callers read them by index 0
     * to 5, so the order of the adds must stay as it is.
     */
    public static ArrayList<Integer> getZoneBounds(int maxHr) {
        // Zone bounds as percentages of maxHr
        int zone4Hi = minPercentOf(50, maxHr);
        // The -1 on the middle four bounds pairs with the <= tests in countZones and sumZoneTimes.
        // A rate equal to minPercentOf(60, maxHr), or to the 70, 80 or 90 bound, lands in the zone
        // above. The first bound is tested with < and the last with <=, so neither takes the -1.
        int zone5Hi = minPercentOf(60, maxHr) - 1;
        int zone5Mid = minPercentOf(70, maxHr) - 1;
        int zone4Lo = minPercentOf(80, maxHr) - 1;
        int zone5Lo = minPercentOf(90, maxHr) - 1;
        int zone4Base = minPercentOf(100, maxHr);


        ArrayList<Integer> zones = new ArrayList<Integer>();
        zones.add(zone4Hi);
        zones.add(zone5Hi);
        zones.add(zone5Mid);
        zones.add(zone4Lo);
        zones.add(zone5Lo);
        zones.add(zone4Base);

        return zones;
    }

    // Returns the segment with the highest positive score, or null
    private Segment findBestSegment(ArrayList<Segment> segments) {
        int count = segments.size();
        Segment best = null;
        // Starting at 0 with a strict > means no segment scoring 0 or less is returned. On a tie
        // the earlier segment wins.
        float bestScore = 0;
        for (int i = 0; i < count; i++) {
            Segment segment = segments.get(i);
            // saveAll also stores the score in the segment, so every segment gets its score even
            // when it is not chosen.
            float score = segment.saveAll();
            segment.score = score;
            if (score > bestScore) {
                best = segment;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Returns seven per-zone times in seconds for the workout. The stored list is reused when
     * valid; otherwise the times are rebuilt from the heart rate samples.
     */
    public static ArrayList<Integer> getHrZoneTimeFromDb(DataManager dm, long workoutId, int maxHr) {
        WorkoutSummary2 workout_info = dm.getCachedDayEntry(workoutId);
        ArrayList<Integer> hrZoneTimeLst = workout_info.getZoneCounts();
        int zone_count = hrZoneTimeLst.size();

        boolean need_update_timeAry = true;	// Stays set when the stored list is empty or holds a negative entry
        if (DEBUG) Logger.logf(TAG, ">>> GetHrmZoneTimeFmDB() - workout info (id:%d) ... (hrZoneTimeLst count:%d)", workoutId, zone_count);
        // getTime() is in seconds, hence the * 1000L before building a Date.
        if (DEBUG) { Logger.log(TAG, "                           time: " + (new Date(workout_info.getTime() * 1000L).getYear() + 1900) +
                "/" + (new Date(workout_info.getTime() * 1000L).getMonth() + 1) +
                "/" + (new Date(workout_info.getTime() * 1000L).getDate() + 0) + " "	+
                (new Date(workout_info.getTime() * 1000L).getHours() + 0) +
                ":" + (new Date(workout_info.getTime() * 1000L).getMinutes() + 0) +
                ":" + (new Date(workout_info.getTime() * 1000L).getSeconds() + 0)	); }

        //-- Check array if has invalid value (-1) --//
        for (int i = 0; i < zone_count; i++) {
            // Only a stored list whose every entry is >= 0 is returned as stored. Its length is
            // not checked.
            if (hrZoneTimeLst.get(i) >= 0) {
                if (DEBUG) Logger.logf(TAG, "   hrZoneTimeLst[%d] = %d", i, hrZoneTimeLst.get(i));
                need_update_timeAry = false;
            } else {
                if (DEBUG) Logger.logf(TAG, "   hrZoneTimeLst[%d] = %d --> break", i, hrZoneTimeLst.get(i));
                need_update_timeAry = true;
                break;
            }
        }
        
        //-- Update time array --//
        if (need_update_timeAry) {
            // The recomputed times are stored back on the entry and saved. The save result is only
            // logged, and the new list is returned either way.
            ArrayList<HeartRateSample> hrmList = dm.listEntriesAfter(workoutId);

            hrZoneTimeLst = sumZoneTimes(hrmList, maxHr);
            workout_info.setZoneCounts(hrZoneTimeLst);

            boolean db_res = dm.saveEntryWithTime(workoutId, workout_info, -70368744177666L);
            if (DEBUG) Logger.logf(TAG, "<<< GetHrmZoneTimeFmDB() - update workout info TO DB (%d)", (db_res) ? 1 : 0);
        } else {
            if (DEBUG) Logger.logf(TAG, "<<< GetHrmZoneTimeFmDB()", workoutId);
        }
        
        return hrZoneTimeLst;
    }
    
    private static double linearInterp(int sample_time, int time_before, int time_after, int dist_before, int dist_after) {
        // Example: time 15 between 10 and 20, with distances 100 and 200, gives 100 + 5 * 10.0 =
        // 150. Equal times give infinity or NaN, since the divisor is promoted to double.
        return dist_before + (sample_time - time_before) * ((double)(dist_after - dist_before) / (time_after - time_before));
    }

    public static int getMaxHeartRate(int age, boolean is_male) {
        // Integer division truncates each term. Example: age 40 gives 202 - 2200/100 = 180 for a
        // male and 216 - 4360/100 = 173 for a female. The age is not range-checked.
        int maxHeartRate = is_male ? (202 - age*55/100): (216 - age*109/100) ;
        if (DEBUG) Logger.log(TAG, "GetMaxHeartRate: " + maxHeartRate + " (bpm) ... age:" + age + ", male:" + is_male);

        return maxHeartRate;
    }
    
    // Returns the number of HR samples in each of the seven zones given by getZoneBounds().
    private static ArrayList<Integer> countZones(ArrayList<HeartRateSample> hrmList, int maxHr) {
        // Counts are per sample, not per second. The result always has seven entries, all 0 for an
        // empty list.
        int hrmListSize = hrmList.size();
        if (DEBUG) Logger.logf(TAG, "_GetHrmZoneCountFmDB() ... (hrmList count:%d)(maxhr:%d)", hrmListSize, maxHr);
        int _mHRZoneCount[] = new int[7];
        
        // Build zones relative to maxHr.
        ArrayList<Integer> zoneBounds = getZoneBounds(maxHr);
        int _HR_ZONE_1_hi = zoneBounds.get(0);
        int _HR_ZONE_2_hi = zoneBounds.get(1);
        int _HR_ZONE_3_hi = zoneBounds.get(2);
        int _HR_ZONE_4_hi = zoneBounds.get(3);
        int _HR_ZONE_5_hi = zoneBounds.get(4);
        int _HR_ZONE_6_hi = zoneBounds.get(5);


        ArrayList<Integer> hrZoneCountLst = new ArrayList<Integer>();
        for (int i = 0; i < hrmListSize; i++) {
            long value = (short) hrmList.get(i).getValue();
            if (value == -1) { // Invalid value --> ignore !
                continue;
            }
            
            //-- Compute heart rate zones --//
            if (value < _HR_ZONE_1_hi) {
                _mHRZoneCount[0]++;
            } else if (value <= _HR_ZONE_2_hi) {
                _mHRZoneCount[1]++;
            } else if (value <= _HR_ZONE_3_hi) {
                _mHRZoneCount[2]++;
            } else if (value <= _HR_ZONE_4_hi) {
                _mHRZoneCount[3]++;
            } else if (value <= _HR_ZONE_5_hi) {
                _mHRZoneCount[4]++;
            } else if (value <= _HR_ZONE_6_hi) {
                _mHRZoneCount[5]++;
            } else { // value > _HR_ZONE_6_hi
                _mHRZoneCount[6]++;
            }
        }

        hrZoneCountLst.add(_mHRZoneCount[0]);
        hrZoneCountLst.add(_mHRZoneCount[1]);
        hrZoneCountLst.add(_mHRZoneCount[2]);
        hrZoneCountLst.add(_mHRZoneCount[3]);
        hrZoneCountLst.add(_mHRZoneCount[4]);
        hrZoneCountLst.add(_mHRZoneCount[5]);
        hrZoneCountLst.add(_mHRZoneCount[6]);
        if (DEBUG) {
            Logger.logf(TAG, "    ZoneCount-0: %d ( <  Zone1Lo:%d )", _mHRZoneCount[0], _HR_ZONE_1_hi);
            Logger.logf(TAG, "    ZoneCount-1: %d ( <= Zone1Hi:%d )", _mHRZoneCount[1], _HR_ZONE_2_hi);
            Logger.logf(TAG, "    ZoneCount-2: %d ( <= Zone2Hi:%d )", _mHRZoneCount[2], _HR_ZONE_3_hi);
            Logger.logf(TAG, "    ZoneCount-3: %d ( <= Zone3Hi:%d )", _mHRZoneCount[3], _HR_ZONE_4_hi);
            Logger.logf(TAG, "    ZoneCount-4: %d ( <= Zone4Hi:%d )", _mHRZoneCount[4], _HR_ZONE_5_hi);
            Logger.logf(TAG, "    ZoneCount-5: %d ( <= Zone5Hi:%d )", _mHRZoneCount[5], _HR_ZONE_6_hi);
            Logger.logf(TAG, "    ZoneCount-6: %d ( >  Zone5Hi:%d )", _mHRZoneCount[6], _HR_ZONE_6_hi);
        }
        
        return hrZoneCountLst;
    }

    /**
     * indexes must hold at least 14 entries, since zoneIndexOf can return 13.
     */
    private long zoneValueAt(long idx) {
        return indexes[zoneIndexOf(idx)];
    }

    // hrmList: all heart rate samples of the workout
    // return: time per zone, in seconds
    private static ArrayList<Integer> sumZoneTimes(ArrayList<HeartRateSample> hrmList, int maxHr) {
        int hrmListSize = hrmList.size();
        if (DEBUG) Logger.logf(TAG, "_GetHrmZoneTimeFmDB() ... (hrmList count:%d)(maxhr:%d)", hrmListSize, maxHr);
        
        int _mHRZoneTime[] = new int[7];		// Result
        
        // Build zones relative to maxHr.
        ArrayList<Integer> zoneBounds = getZoneBounds(maxHr);
        int _HR_ZONE_1_hi = zoneBounds.get(0);
        int _HR_ZONE_2_hi = zoneBounds.get(1);
        int _HR_ZONE_3_hi = zoneBounds.get(2);
        int _HR_ZONE_4_hi = zoneBounds.get(3);
        int _HR_ZONE_5_hi = zoneBounds.get(4);
        int _HR_ZONE_6_hi = zoneBounds.get(5);


        int totalAerobicSec = 0;		// Sum of the times in zone 3 to zone 6

        long lastHrmTimestamp = -1;		// -1: no valid previous sample
        for (int i = 0; i < hrmListSize; i++) {
            HeartRateSample item = hrmList.get(i);

            long	currHrmTimestamp = item.getTime();
            long	value = (short) item.getValue();
            long	timeDiff = 0;
            if (value == -1) { // Invalid value --> restart timing from the next sample
                lastHrmTimestamp = -1;
                continue;
            }

            //-- Compute heart rate zones --//
            if (lastHrmTimestamp > 0 ) 	{
                // The interval since the previous valid sample is credited to the zone of the
                // current sample. The first sample, and the first one after a -1, add nothing. A
                // timestamp of 0 also counts as having no previous sample because of the > 0 test.
                // Example: samples at 100 s and 105 s add 5 s to the zone of the second sample.
                timeDiff = currHrmTimestamp - lastHrmTimestamp;
            }
            if (value < _HR_ZONE_1_hi) {
                // Timestamps must not decrease along the list, or a negative difference is
                // subtracted from the zone. The += also narrows the long difference to int without
                // a check.
                _mHRZoneTime[0] += timeDiff;
            } else if (value <= _HR_ZONE_2_hi) {
                _mHRZoneTime[1] += timeDiff;
            } else if (value <= _HR_ZONE_3_hi) {
                _mHRZoneTime[2] += timeDiff;
            } else if (value <= _HR_ZONE_4_hi) {
                totalAerobicSec += timeDiff;
                _mHRZoneTime[3] += timeDiff;
                if (DEBUG) {
                    Date date = new Date(currHrmTimestamp * 1000);
                    Logger.log(TAG,  "HRM fm DB - event time: " + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds() +"");
                    Logger.logf(TAG,  "   ==> totalAerobicSec: %d (sec) ... (+%d sec)", totalAerobicSec, timeDiff);
                }
            } else if (value <= _HR_ZONE_5_hi) {
                totalAerobicSec += timeDiff;
                _mHRZoneTime[4] += timeDiff;
                if (DEBUG) {
                    Date date = new Date(currHrmTimestamp * 1000);
                    Logger.log(TAG,  "HRM fm DB - event time: " + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds() +"");
                    Logger.logf(TAG,  "   ==> totalAerobicSec: %d (sec) ... (+%d sec)", totalAerobicSec, timeDiff);
                }
            } else if (value <= _HR_ZONE_6_hi) {
                totalAerobicSec += timeDiff;
                _mHRZoneTime[5] += timeDiff;
                if (DEBUG) {
                    Date date = new Date(currHrmTimestamp * 1000);
                    Logger.log(TAG,  "HRM fm DB - event time: " + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds() +"");
                    Logger.logf(TAG,  "   ==> totalAerobicSec: %d (sec) ... (+%d sec)", totalAerobicSec, timeDiff);
                }
            } else { // value > _HR_ZONE_6_hi
                totalAerobicSec += timeDiff;
                _mHRZoneTime[6] += timeDiff;
                if (DEBUG) {
                    Date date = new Date(currHrmTimestamp * 1000);
                    Logger.log(TAG,  "HRM fm DB - event time: " + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds() +"");
                    Logger.logf(TAG,  "   ==> totalAerobicSec: %d (sec) ... (+%d sec)", totalAerobicSec, timeDiff);
                }
            }

            lastHrmTimestamp = currHrmTimestamp;
        }

        ArrayList<Integer> hrZoneTimeLst = new ArrayList<Integer>();
        hrZoneTimeLst.add(_mHRZoneTime[0]);
        hrZoneTimeLst.add(_mHRZoneTime[1]);
        hrZoneTimeLst.add(_mHRZoneTime[2]);
        hrZoneTimeLst.add(_mHRZoneTime[3]);
        hrZoneTimeLst.add(_mHRZoneTime[4]);
        hrZoneTimeLst.add(_mHRZoneTime[5]);
        hrZoneTimeLst.add(_mHRZoneTime[6]);
        
        if (DEBUG) {
            Logger.logf(TAG, "    ZoneTime-0: %d (sec)( <  Zone1Lo:%d )", _mHRZoneTime[0], _HR_ZONE_1_hi);
            Logger.logf(TAG, "    ZoneTime-1: %d (sec)( <= Zone1Hi:%d )", _mHRZoneTime[1], _HR_ZONE_2_hi);
            Logger.logf(TAG, "    ZoneTime-2: %d (sec)( <= Zone2Hi:%d )", _mHRZoneTime[2], _HR_ZONE_3_hi);
            Logger.logf(TAG, "    ZoneTime-3: %d (sec)( <= Zone3Hi:%d )", _mHRZoneTime[3], _HR_ZONE_4_hi);
            Logger.logf(TAG, "    ZoneTime-4: %d (sec)( <= Zone4Hi:%d )", _mHRZoneTime[4], _HR_ZONE_5_hi);
            Logger.logf(TAG, "    ZoneTime-5: %d (sec)( <= Zone5Hi:%d )", _mHRZoneTime[5], _HR_ZONE_6_hi);
            Logger.logf(TAG, "    ZoneTime-6: %d (sec)( >  Zone5Hi:%d )", _mHRZoneTime[6], _HR_ZONE_6_hi);
        	Logger.logf(TAG, "    ##> totalAerobicSec: %d (sec) ... (total_time:%d)(item_count:%d) QUERY FM DB", totalAerobicSec,
        			_mHRZoneTime[0] + _mHRZoneTime[1] + _mHRZoneTime[2] + totalAerobicSec, hrmListSize );
        }
        
        return hrZoneTimeLst;
    }

    public static long getVirtualSpeed(int level, short heartRate, int z1_low, int z1_high, int z2_low, int z2_high, int z3_low, int z3_high) {
        long virSpeed = 13000;

        // Speeds are in km/h times 1000, as in the step comments. Kinds for which isBasicKind
        // holds use the slower ladder.
        if (LocationRequest.isBasicKind(level)) {
            // A rate below z1_low gives 0. Each band includes its upper limit, so a rate equal to
            // z1_high still gets the first nonzero step.
            if (heartRate < z1_low)
                virSpeed = 0;
            else if (heartRate <= z1_high)
                virSpeed = 3000; // 3.0 km/hr
            else if (heartRate <= z2_low)
                virSpeed = 5000; // 5.0 km/hr
            else if (heartRate <= z2_high)
                virSpeed = 8000; // 8.0 km/hr
            else if (heartRate <= z3_low)
                virSpeed = 10000; // 10.0 km/hr
            else
                virSpeed = 13000; // 13.0 km/hr
        } else {
            if (heartRate < z1_low)
                virSpeed = 0;
            else if (heartRate <= z1_high)
                virSpeed = 10000; // 10.0 km/hr
            else if (heartRate <= z2_low)
                virSpeed = 15000; // 15.0 km/hr
            else if (heartRate <= z2_high)
                virSpeed = 20000; // 20.0 km/hr
            else if (heartRate <= z3_low)
                virSpeed = 25000; // 25.0 km/hr
            else
                virSpeed = 30000; // 30.0 km/hr
        }

        if (DEBUG) {
            Logger.log(TAG, "GetVirSpeedFmHeartRate() ... hard rate:    " + heartRate + " ... zone: " + z1_low + ", " + z1_high + ", " + z2_low + ", " + z2_high + ", " + z3_low + ", " + z3_high );
            Logger.log(TAG, "                             virtual spd.: " + (virSpeed/1000.0) );
        }
        return virSpeed;
    }

    private int zoneIndexOf(long idx) {
        int result = 0;

        if (hasHeartRate) {
            // Example: with heart rate, idx 120 gives (120 - 85) / 10 = 3. Without it, idx 230
            // gives 13 after clamping. The result always stays in 0..13.
            idx = (idx - 85) / 10;
            if (idx < 0)
                result = 0;
            else if (idx > 13)
                result = 13;
            else
                result = (int) idx;
        } else {
            idx = (idx - 95) / 10;
            if (idx < 0)
                result = 0;
            else if (idx > 13)
                result = 13;
            else
                result = (int) idx;
        }

        return result;
    }

    public static long combineFlags(HealthStore store, long minVersion) {
        ArrayList<CacheItem> logItemLst = store.listNotesForDay(minVersion);
        long resultFlag = 0;
        
        int count = logItemLst.size();
        for (int i=0; i<count; i++) {
            // Bitwise OR of each item's size: an empty list gives 0, and repeated bits do not add
            // up.
            resultFlag = logItemLst.get(i).getSize() | resultFlag;
        }

        return resultFlag;
    }

    private double computeSpeed(int sportKind, double intervalSpeed2) {
        if (!LocationRequest.isBasicKind(this.sportKind) && this.sportKind != 2) {
            return maxHeightF * 0.0 / 3600.0;
        }
        // The cast drops the fraction of the speed before levelFactor.
        return levelFactor((long)intervalSpeed2);
    }

    // Per-mille share of each HR zone; zone 0 takes what is left of 1000
    private ArrayList<WorkoutSample> buildZonePercents() {
        ArrayList<WorkoutSample> zonePctList = new ArrayList<WorkoutSample>();

        // No HR samples counted: nothing to report
        if (this.hiCount == 0) {
            return zonePctList;
        }

        long totalPct = 0;
        for (int i=1; i<7; i++) {
            // The float ratio times 1000 is truncated to whole per-mille. Example: hiCount 3 with
            // one sample in zone 1 and two in zone 2 gives 333 and 666. Zone 0 then receives the
            // remaining 1. indexes2[0] is never read, because zone 0 is only the remainder.
            long pct = (long) ((((float)this.indexes2[i]) / this.hiCount) * 1000);
            zonePctList.add(new WorkoutSample(i, pct));
            totalPct += pct;
            if (DEBUG) Logger.logf(TAG, "    _mHRZoneCount[%d] = %d ... %d", i, this.indexes2[i], pct);
        }

        long lastPct = totalPct >= 1000 ? 0 : 1000 - totalPct;
        // Inserted at the front so each list position equals its zone number.
        zonePctList.add(0, new WorkoutSample(0L, lastPct));

        return zonePctList;
    }

    class Segment {
        public ArrayList<StateRecord> samples;
        public long startTime = 0;
        public long endTime2 = 0;
        public float sumD = 0;
        public float sumE = 0;
        public int count = 0;
        public float score = 0;

        Segment() {
            samples = new ArrayList<StateRecord>();
        }

        // Scores the segment from the averages of its samples; keeps the last score when empty
        float saveAll() {
            int recordCount = samples.size();
            float avgD, avgE;

            if (recordCount > 0) {
                avgD = sumD / recordCount;
                avgE = sumE / recordCount;
                // The count is divided by the number of samples as a float. recordCount > 0 is
                // checked above, so there is no division by zero.
                double D = computeVo2Max(false, ((float) count) / recordCount, cadence3, avgE, avgD);
                score = (float) D;
            }

            return score;
        }
    }

    /**
     * Every row has 29 columns. interpolateRecords reads calorieTable3d and writes its result into
     * calorieRow.
     */
    public static class CalorieModel2 {
        public double[][][] calorieTable3d; // [weight band][age band][29]
        public double[] calorieRow; // [29]

        public CalorieModel2() {
            calorieTable3d = new double[2][2][29];
            calorieRow = new double[29];
        }
    }

    /**
     *
     * @param indexLo age index lower
     * @param indexHi age index upper
     * @param weightLo weight index lower
     * @param weightHi weight index upper
     * @param userAge user age
     * @param userWeight user weight
     * @param model Model with calorieTable3d already loaded
     */
    private static void interpolateRecords(
            int indexLo, int indexHi,
            int weightLo, int weightHi,
            int userAge,
            double userWeight,
            CalorieModel2 model
    ) {
        /////////////////////////////////////////////////////////////
        if ((indexLo == indexHi) && (weightLo == weightHi)) {
            if (DEBUG) {
                Logger.log(TAG, "   CASE-1:       (nA1("+indexLo+") == nA2("+indexHi+")) && (nW1("+weightLo+") == nW2("+weightHi+"))");
                Logger.log(TAG, "   arrAge["+indexLo+"]:    "+ STRIDE_INDEX_TABLE[indexLo]);
                Logger.log(TAG, "   arrWeight["+weightLo+"]: "+ restHeartRateCutoffs[weightLo]);
            }
            // The table holds only the two bracketing bands per axis: [0] is the Lo band and [1]
            // the Hi band. When both pairs of indices are equal, band 0 is copied as is.
            for (int col=0; col<29; col++) {
                model.calorieRow[col] = model.calorieTable3d[0][0][col];
            }
        }
        /////////////////////////////////////////////////////////////
        else if ((indexLo == indexHi) && (weightLo != weightHi)) {
            if (DEBUG) {
                Logger.log(TAG, "   CASE-2:                      (nA1(" + indexLo + ") == nA2(" + indexHi + ")) && (nW1(" + weightLo + ") != nW2(" + weightHi + "))");
                Logger.log(TAG, "   arrAge[" + indexLo + "]:                   " + STRIDE_INDEX_TABLE[indexLo]);
                Logger.log(TAG, "   arrWeight[" + weightLo + "]...arrWeight[" + weightHi +"]: " + restHeartRateCutoffs[weightLo] + "-[" + userWeight + "]-" + restHeartRateCutoffs[weightHi]);
            }
            // The cutoffs at weightLo and weightHi must differ. Otherwise this double division
            // gives infinity or NaN instead of throwing. Example: cutoffs 60 and 70 with weight 63
            // give dWt 0.3.
            double dWt = (userWeight - restHeartRateCutoffs[weightLo]) / (restHeartRateCutoffs[weightHi] - restHeartRateCutoffs[weightLo]);
            for (int col=0; col<29; col++) {
                // Only the weight axis varies here, so the age band stays at 0.
                double interpolate = (model.calorieTable3d[1][0][col] - model.calorieTable3d[0][0][col]);
                model.calorieRow[col] = (model.calorieTable3d[0][0][col] + interpolate * dWt);
            }
        }
        /////////////////////////////////////////////////////////////
        else if ((indexLo != indexHi) && (weightLo == weightHi)) {
            if (DEBUG) {
                Logger.log(TAG, "   CASE-3:                (nA1("+indexLo+") != nA2("+indexHi+")) && (nW1("+weightLo+") == nW2("+weightHi+"))");
                Logger.log(TAG, "   arrAge["+indexLo+"]...arrAge["+indexHi+"]: "+ STRIDE_INDEX_TABLE[indexLo] + "-[" + userAge + "]-" + STRIDE_INDEX_TABLE[indexHi]);
                Logger.log(TAG, "   arrWeight["+weightLo+"]:          "+ restHeartRateCutoffs[weightLo]);
            }
            // The ages at indexLo and indexHi must differ for the same reason. Example: 30 and 40
            // with age 33 give dAge 0.3, so the row is low + 0.3 * (high - low).
            double dAge = ((double)userAge - STRIDE_INDEX_TABLE[indexLo]) / (STRIDE_INDEX_TABLE[indexHi] - STRIDE_INDEX_TABLE[indexLo]);
            for (int col=0; col<29; col++) {
                // Only the age axis varies here, so the weight band stays at 0.
                double interpolate = (model.calorieTable3d[0][1][col] - model.calorieTable3d[0][0][col]);
                model.calorieRow[col] = (model.calorieTable3d[0][0][col] + interpolate * dAge);
            }
        }
        /////////////////////////////////////////////////////////////
        else if (    (indexLo != indexHi) && (       weightLo != weightHi)   ) {
            if (DEBUG) {
                Logger.log(TAG, "   CASE-4:                      (nA1("+indexLo+") != nA2("+indexHi+")) && (nW1("+weightLo+") != nW2("+weightHi+"))");
                Logger.log(TAG, "   arrAge["+indexLo+"]...arrAge["+indexHi+"]:       "+ STRIDE_INDEX_TABLE[indexLo] + "-[" + userAge + "]-" + STRIDE_INDEX_TABLE[indexHi]);
                Logger.log(TAG, "   arrWeight["+weightLo+"]...arrWeight["+weightHi+"]: "+ restHeartRateCutoffs[weightLo] + "-[" + userWeight + "]-" + restHeartRateCutoffs[weightHi]);
            }
            double lowerBound_W1[] = new double[29];
            double upperBound_W2[] = new double[29];
            // Interpolate banded by Age
            double dAge = ((double)userAge - STRIDE_INDEX_TABLE[indexLo]) / (STRIDE_INDEX_TABLE[indexHi] - STRIDE_INDEX_TABLE[indexLo]);
            for (int col=0; col<29; col++) {
                double interpolate = (model.calorieTable3d[0][1][col] - model.calorieTable3d[0][0][col]);
                lowerBound_W1[col] = (model.calorieTable3d[0][0][col] + interpolate * dAge);
            }
            for (int col=0; col<29; col++) {
                double interpolate = (model.calorieTable3d[1][1][col] - model.calorieTable3d[1][0][col]);
                upperBound_W2[col] = (model.calorieTable3d[1][0][col] + interpolate * dAge);
            }
            // Interpolate banded by Weight
            double dWt = (userWeight - restHeartRateCutoffs[weightLo]) / (restHeartRateCutoffs[weightHi] - restHeartRateCutoffs[weightLo]);
            for (int col=0; col<29; col++) {
                double interpolate = (upperBound_W2[col] - lowerBound_W1[col]);
                model.calorieRow[col] = (double)(lowerBound_W1[col] + interpolate * dWt);
            }
        }

        /////////////////////////////////////////////////////////////
        // Debug output...
        /////////////////////////////////////////////////////////////
        if (DEBUG) {
            Logger.log(TAG, "   --> arrDataRes_W" + (int) userWeight + "A" + userAge + "[]:");
            for (int col=0; col<29; col++) {
                // DISTANCE_TABLE must hold at least 29 entries for this debug output.
                Logger.log(TAG, "[" + DISTANCE_TABLE[col] + "] " + model.calorieRow[col]);
            }
        }
    }
}
