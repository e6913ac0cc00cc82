package com.branotix.ilib.service;

import android.content.Context;
import android.location.Location;
import logging.Logger;
import app.training.HealthStore;
import app.training.WorkoutSample;
import java.util.ArrayList;
import java.util.Date;

/**
 * Tracks a live workout: step and calorie totals from a band, heart-rate and location samples, and
 * history buckets read back from the HealthStore.
 */
public class DeviceUtil {

    private static final String TAG;
    private static final Boolean DEBUG;
    private double factorA;
    private long curSteps;
    private long initialCalorie;
    private long qdevSteps;
    private long lastTimestamp;
    private long cycleStart;
    private long deltaStart;
    private long lastStepTime;
    public long elapsedTime;
    private long curCalorie;
    private double caloriesLimit;
    public long curLapDistance;
    private double lastLat;
    private long elapsedMsAlt;
    private double lastLon;
    private long lastEventStamp;
    private long lastCalorieTime;
    private long calorieRollbackBase;
    private long lastGradeTime;
    private HealthStore database;
    private long lapBaseline;
    private int maxHistoryCount;
    private String bluetoothAddress;
    private String deviceName;
    private HistorySample[] historyItems;
    private long curStepsSecondary;
    private long syncTimestamp;
    private int heartRateCount;
    private Context appContext;
    private String btAddress;
    private String deviceName2;
    public long workoutId;
    public int zoneTotal;
    private double avgSpeed;
    private double avgSpeedKmh;
    public long dataFlags;
    private String gpsSource;
    private long lastUpdateStamp;
    private String deviceId;
    private boolean firstFix;
    public long totalDistance;
    private boolean calibrated;
    private long lastDistanceStamp;
    private long recordStart;
    private short strideZone;
    private long hrmElapsed;
    /**
     * Slot 0 holds the latest heart-rate task, 1 the latest location record and 4 the sensor
     * record used by setOfflineSyncData. Each call replaces its slot.
     */
    private ServiceData[] slots = new ServiceData[5];
    /**
     * Single-element output array reused by Location.distanceBetween, which writes the distance in
     * metres to index 0.
     */
    private float[] distanceResult = new float[1];
    /**
     * 7 HR zones
     */
    private int[] zoneCounts = new int[7];
    private double[] coeffs = new double[14];
    /**
     * History bucket width in the units of sample X. fillHistory2 divides by it, so it must not be
     * zero.
     */
    private short historyStep = 5;
    double auxB;
    double coefC;
    double coefD;
    double alphaI;

    /**
     * Places each time-based sample into its history bucket and stores Y in the field selected by
     * mode.
     */
    private void fillHistory2(ArrayList<WorkoutSample> items, int mode) {
        boolean first = false;
        int histTimeStepMs;
        for (int n = 0, jd = items.size(); n < jd; ++n) {
            WorkoutSample data = items.get(n);
            // A null item stops processing of the remaining items in the list.
            if (data == null) {
                if (DEBUG) Logger.log(TAG, "   @@@ ERROR item " + n + " is null");
                break;
            }
            long yval = data.getY();
            // Samples whose Y is -10000 are skipped and leave their bucket unchanged.
            if (yval == -10000L) continue;
            long xval = data.getX();
            // first is decided only by item 0 and then applies to every item. When the list starts
            // at x=0, x maps to ceil(x/5): 0 to 0, 5 to 1, 7 to 2. Otherwise it maps to
            // ceil(x/5)-1: 5 to 0, 7 to 1, 10 to 1.
            if (n == 0 && xval == 0L) first = true;
            int index;
            if (first)
                index = (int) (xval / historyStep);
            else
                index = (int) (xval / historyStep) - 1;

            histTimeStepMs = (int) (xval % historyStep);
            if (histTimeStepMs != 0) ++index;
            // x=0 in a list that does not start at 0 yields -1, so it is clamped into bucket 0.
            if (index < 0) {
                if (DEBUG)
                    Logger.log(TAG, "   @@@ ERROR n:" + index + " --> 0");
                index = 0;
            }
            // An out-of-range index ends the whole list, not just this item.
            if (index >= maxHistoryCount) {
                if (DEBUG)
                    Logger.log(TAG, "   @@@ ERROR HISTORY_T(" + index + ") YValue = " + yval + ", XValue = " + xval + "(sec) ... index > _mMaxHistoryDataCount:" + maxHistoryCount);
                return;
            }

            // A mode not listed here writes nothing. Heart rate and steps are cast to short, so
            // values outside its range wrap.
            switch (mode) {
                case 1100:
                    if (DEBUG)
                        Logger.log(TAG, "HISTORY_T(" + index + ") spd = " + yval + "(m/hr), " + xval + "(sec)");
                    historyItems[index].speed = yval;
                    break;
                case 1101:
                    if (DEBUG)
                        Logger.log(TAG, "HISTORY_T(" + index + ") pace = " + yval + "(sec/km), " + xval + "(sec)");
                    historyItems[index].pace = yval;
                    break;
                case 1102:
                    if (DEBUG)
                        Logger.log(TAG, "HISTORY_T(" + index + ") alt = " + yval + "(m), " + xval + "(sec)");
                    historyItems[index].altitude = yval;
                    break;
                case 1103:
                    if (DEBUG)
                        Logger.log(TAG, "HISTORY_T(" + index + ") hrm = " + yval + "(bpm), " + xval + "(sec)");
                    historyItems[index].heartRate = (short) yval;
                    break;
                case 1107:
                    if (DEBUG)
                        Logger.log(TAG, "HISTORY_T(" + index + ") steps = " + yval + "(steps), " + xval + "(sec)");
                    historyItems[index].steps = (short) yval;
                    break;
                case 1108:
                    if (DEBUG)
                        Logger.log(TAG, "HISTORY_T(" + index + ") cal = " + (yval / 1000.0) + "(kcal), " + xval + "(sec)");
                    historyItems[index].calorie = yval;
                    break;
                case 1120:
                    if (DEBUG)
                        Logger.log(TAG, "HISTORY_T(" + index + ") dis = " + yval + "(cm), " + xval + "(sec)");
                    historyItems[index].distance = yval;
                    break;
            }
        }
    }

    /**
     * Reads each sample kind separately for the current workout. Null or empty lists are skipped.
     */
    private void loadHistoryFromDb() {
        long startTime = System.currentTimeMillis();
        Date d = new Date(startTime);
        if (DEBUG) Logger.log(TAG, ">>> _ReadHistoryDataFmDB ... " + d.getHours() + ":" + d.getMinutes() + ":" + d.getSeconds());
        ArrayList<WorkoutSample> list = database.listForPeriod(workoutId, 1103);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read HISTORY data (hrm/time) fm DB (" + list.size() + ")");
            fillHistory2(list, 1103);
        }
        list = database.listForPeriod(workoutId, 1102);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read HISTORY data (alt/time) fm DB (" + list.size() + ")");
            fillHistory2(list, 1102);
        }
        list = database.listForPeriod(workoutId, 1107);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read HISTORY data (step/time) fm DB (" + list.size() + ")");
            fillHistory2(list, 1107);
        }
        list = database.listForPeriod(workoutId, 1108);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read HISTORY data (calorie/time) fm DB (" + list.size() + ")");
            fillHistory2(list, 1108);
        }
        list = database.listForPeriod(workoutId, 1100);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read HISTORY data (spd/time) fm DB (" + list.size() + ")");
            fillHistory2(list, 1100);
        }
        list = database.listForPeriod(workoutId, 1101);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read HISTORY data (pace/time) fm DB (" + list.size() + ")");
            fillHistory2(list, 1101);
        }
        list = database.listForPeriod(workoutId, 1120);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read HISTORY data (dis/time) fm DB (" + list.size() + ")");
            fillHistory2(list, 1120);
        }
        list = database.listForPeriod(workoutId, 1203);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read SPORT data (hrm/dist) fm DB (" + list.size() + ")");
            fillHistory(list, 1203);
        }
        list = database.listForPeriod(workoutId, 1202);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read SPORT data (alt/dist) fm DB (" + list.size() + ")");
            fillHistory(list, 1202);
        }
        list = database.listForPeriod(workoutId, 1207);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read SPORT data (step/dist) fm DB (" + list.size() + ")");
            fillHistory(list, 1207);
        }
        list = database.listForPeriod(workoutId, 1208);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read SPORT data (calorie/dist) fm DB (" + list.size() + ")");
            fillHistory(list, 1208);
        }
        list = database.listForPeriod(workoutId, 1200);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read SPORT data (spd/dist) fm DB (" + list.size() + ")");
            fillHistory(list, 1200);
        }
        list = database.listForPeriod(workoutId, 1201);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read SPORT data (pace/dist) fm DB (" + list.size() + ")");
            fillHistory(list, 1201);
        }
        list = database.listForPeriod(workoutId, 1220);
        if (list != null && list.size() > 0) {
            if (DEBUG) Logger.log(TAG, "    --> read SPORT data (time/dist) fm DB (" + list.size() + ")");
            fillHistory(list, 1220);
        }
        // HR histogram
        list = database.listForPeriod(workoutId, 0);
        // The zone list is applied only when it has exactly 7 entries, matching zoneCounts. Each Y
        // is taken per thousand of heartRateCount. Example: Y 250 with 400 readings gives 0.25*400
        // = 100.
        if (list != null && list.size() == 7) {
            if (DEBUG) Logger.log(TAG, "    --> read SPORT data (HR zone list) fm DB (" + list.size() + ")");
            for (int i = 0; i < list.size(); ++i) {
                WorkoutSample item = list.get(i);
                long percent = item.getY();
                zoneCounts[i] = (int) ((float) percent / 1000.0 * heartRateCount);
                if (DEBUG) Logger.log(TAG, "    [" + i + "]: " + zoneCounts[i] + " ... " + (double) percent / 100.0f + "%");
            }
        }
        long endTime = System.currentTimeMillis();
        d = new Date(endTime);
        if (DEBUG) Logger.log(TAG, "<<< _ReadHistoryDataFmDB ... " + d.getHours() + ":" + d.getMinutes() + ":" + d.getSeconds() + " (" + (endTime - startTime) / 1000.0 + " sec.)");
    }

    /**
     * Seeds the step and calorie baselines so that later updateSteps and updateCalorie calls take
     * deltas instead of the first-record branch. -1 marks current counts as not yet known.
     */
    public void initQBand(long timestamp, long epochSec, long initialSteps) {
        lastCalorieTime = timestamp;
        lastStepTime = timestamp;
        lastEventStamp = epochSec;
        cycleStart = initialSteps;
        // hrmElapsed is taken from initialSteps only while it is still -1, so repeated init calls
        // keep the first value.
        if (hrmElapsed == -1L) hrmElapsed = initialSteps;
        elapsedMsAlt = epochSec;
        qdevSteps = initialSteps;
        curCalorie = -1L;
        curSteps = -1L;
        if (DEBUG) {
            Date d = new Date(1000L * timestamp);
            int year = d.getYear() + 1900;
            Logger.log(TAG, "--> QBAND init - " + year + "/" + (d.getMonth() + 1) + "/" + d.getDate() + " "
                    + d.getHours() + ":" + d.getMinutes() + ":" + d.getSeconds()
                    + ", pre_calorie: " + lastEventStamp / 1000.0
                    + ", pre_steps: " + cycleStart);
        }
    }

    public void updateCalorie(long nowSec, long rawCalories) {
        // Holds the current-calorie value from before this reading.
        lastEventStamp = curCalorie;
        long intervalSec = 0L;
        long cal = 0L;
        // A zero time means no earlier record, so no delta is taken and the current count stays
        // -1.
        if (lastCalorieTime == 0L) {
            Date d = new Date(1000L * nowSec);
            if (DEBUG) {
                int year = d.getYear() + 1900;
                Logger.log(TAG, "[FRED]     ### initial workout's calorie record ### "
                        + year + "/" + (d.getMonth() + 1) + "/" + d.getDate() + " "
                        + d.getHours() + ":" + d.getMinutes() + ":" + d.getSeconds());
            }
            curCalorie = -1L;
        } else {
            long total;
            intervalSec = nowSec - lastCalorieTime;
            // A negative delta means the device total went backwards. The first time (negative
            // calorieRollbackBase), the raw value counts as a fresh start from zero on top of the
            // old total. Later readings take their delta from the last raw value. Example: total
            // 5000 then raw 300 gives base 300, total 5300 and delta 300; raw 450 next gives delta
            // 150 and total 5450.
            cal = rawCalories - elapsedMsAlt;
            if (cal < 0L) {
                if (calorieRollbackBase < 0L) {
                    if (DEBUG) {
                        Date d = new Date(1000L * nowSec);
                        int year = d.getYear() + 1900;
                        Logger.log(TAG, "[FRED]     !!! new :" + rawCalories + " < old :" + elapsedMsAlt + " --> data rollback --> workout maybe over MIDNIGHT: 00:00:00 !!! "
                                + year + "/" + (d.getMonth() + 1) + "/" + d.getDate() + " "
                                + d.getHours() + ":" + d.getMinutes() + ":" + d.getSeconds());
                    }
                    calorieRollbackBase = rawCalories;
                    total = elapsedMsAlt + rawCalories;
                    cal = rawCalories;
                } else {
                    cal = rawCalories - calorieRollbackBase;
                    calorieRollbackBase = rawCalories;
                    total = elapsedMsAlt + cal;
                }
            } else {
                total = rawCalories;
            }
            if (cal >= 0L) {
                // Long division happens before the cast, so the rate is truncated to whole units
                // per second. A zero interval gives rate 0, which is always accepted.
                double rate = intervalSec != 0L ? (double) (cal / intervalSec) : 0.0f;
                // A too-fast increase discards the current calorie count (-1). The next accepted
                // delta restarts it from that delta alone, while the total is still updated below.
                if (rate > caloriesLimit) {
                    if (DEBUG) {
                        Date d = new Date(1000L * nowSec);
                        int year = d.getYear() + 1900;
                        Logger.log(TAG, "           !!! new:" + total + ", old:" + elapsedMsAlt
                                + " ... (" + rate + " (cal/sec)) --> increment too fast (something wrong) --> reset cur calorie !!! "
                                + year + "/" + (d.getMonth() + 1) + "/" + d.getDate() + " "
                                + d.getHours() + ":" + d.getMinutes() + ":" + d.getSeconds());
                    }
                    curCalorie = -1L;
                } else {
                    curCalorie = curCalorie != -1L ? curCalorie + cal : cal;
                }
            }
            // From here rawCalories holds the reconciled total, which becomes the baseline in
            // elapsedMsAlt for the next delta.
            rawCalories = total;
        }
        lastCalorieTime = nowSec; // 更新時戳
        // initialCalorie is set once, from the first reconciled total, while it is still -1.
        if (initialCalorie == -1L) { // 第一次記錄
            initialCalorie = rawCalories;
            if (DEBUG) Logger.log(TAG, "           --> QBAND init calorie:  " + (initialCalorie / 1000.0) + " (kcal)");
        }
        elapsedMsAlt = rawCalories; // 更新總卡路里
        if (DEBUG) {
            Logger.log(TAG, "           --> POD total calorie:   " + (lastDistanceStamp / 1000.0) + " (kcal)");
            Logger.log(TAG, "           --> QBAND total calorie: " + elapsedMsAlt / 1000.0
                    + " (kcal) ... (QBAND cur. cal: " + curCalorie + ")");
        }
    }

    public void onLocationUpdate(Location locData) {
        // The source and device id are assigned only on the first location update.
        if (gpsSource == null) {
            gpsSource = "";
            deviceId = "DEV-GPS";
        }
        dataFlags |= 0x2000L;
        long locTime = locData.getTime();
        // -9999 stands in when the fix has no altitude.
        double altitude = locData.hasAltitude() ? locData.getAltitude() : -9999.0f;
        LocationRecord rec = new LocationRecord();
        rec.time = locTime;
        rec.latitude = locData.getLatitude();
        rec.longitude = locData.getLongitude();
        rec.speed = locData.hasAltitude() ? locData.getAltitude() : -9999.0f;
        rec.distance = altitude;
        rec.accuracy = locData.getSpeed();
        rec.heading = locData.getBearing();
        rec.type = 0;
        slots[1] = rec;
        double dist = 0.0f;
        // -1 latitude means no earlier point, so the first fix gives zero increment.
        if (!firstFix && lastLat != -1.0f) {
            Location.distanceBetween(lastLat, lastLon, rec.latitude, rec.longitude, distanceResult);
            dist = distanceResult[0];
        }
        if (DEBUG) {
            Logger.log(TAG, " ");
            Logger.logf(TAG, "                      device speed:           %f (km/hr)", rec.accuracy * 3.6d);
            Logger.logf(TAG, "                      pre(lat, lon):          (%f, %f)", lastLat, lastLon);
            Logger.logf(TAG, "                      cur(lat, lon, alt):     (%f, %f, %f)(ALT:%s)", rec.latitude, rec.longitude, rec.distance, locData.hasAltitude() ? "T" : "F");
            Logger.logf(TAG, "                      inc_dis = %f ... h_acc: %f", dist, locData.getAccuracy());
            Logger.logf(TAG, "                      total_dis:              %f", totalDistance + dist);
        }
    }

    public void setOfflineHeartRate(long timestamp, long rate) {
        dataFlags |= getDeviceTypeFlag(appContext, false);
        // Address and name are copied only once, on the first heart-rate sample.
        if (bluetoothAddress == null) {
            bluetoothAddress = btAddress;
            deviceName = deviceName2;
            if (DEBUG) Logger.log(TAG, "DEVICE TYPE is Q6xHR/Q8x QBand+HR, Q7xHR/Q8x/Q9x QWatch+HR ... " + deviceName + " (addr:" + bluetoothAddress + ")");
        }
        ServiceTask task = new ServiceTask();
        // The timestamp arrives in seconds and is stored in milliseconds.
        task.time = 1000L * timestamp;
        task.priority = (int) rate;
        // A zero rate is stored as -1.
        if (task.priority == 0) task.priority = -1;
        if (DEBUG) Logger.log(TAG, "SetQBandOfflineHrmData (QBAND) ... heart rate: " + task.priority + " (bpm)");
        slots[0] = task;
    }

    public void updateSteps(long nowSec, long curSteps) {
        long intervalSec = 0L;
        long steps = 0L;
        if (lastStepTime == 0L) {
            Date d = new Date(1000L * nowSec);
            if (DEBUG) {
                int year = d.getYear() + 1900;
                Logger.log(TAG, "[FRED]     ### initial workout's step record ### "
                        + year + "/" + (d.getMonth() + 1) + "/" + d.getDate() + " "
                        + d.getHours() + ":" + d.getMinutes() + ":" + d.getSeconds());
            }
            this.curSteps = -1L;
        } else {
            long total;
            intervalSec = nowSec - lastStepTime;
            // The parameter curSteps shadows the field, so this.curSteps is the running current
            // count and the bare name is the raw reading, which is overwritten with the reconciled
            // total before being stored in qdevSteps.
            steps = curSteps - qdevSteps;
            if (steps < 0L) {
                if (lastGradeTime < 0L) {
                    if (DEBUG) {
                        Date d = new Date(1000L * nowSec);
                        int year = d.getYear() + 1900;
                        Logger.log(TAG, "[FRED]     !!! new :" + curSteps + " < old :" + qdevSteps + " --> data rollback --> workout maybe over MIDNIGHT: 00:00:00 !!! "
                                + year + "/" + (d.getMonth() + 1) + "/" + d.getDate() + " "
                                + d.getHours() + ":" + d.getMinutes() + ":" + d.getSeconds());
                    }
                    lastGradeTime = curSteps;
                    total = qdevSteps + curSteps;
                    steps = curSteps;
                } else {
                    steps = curSteps - lastGradeTime;
                    lastGradeTime = curSteps;
                    total = qdevSteps + steps;
                }
            } else {
                total = curSteps;
            }
            if (steps >= 0L) {
                // Whole steps per second, truncated. 550 steps in 100 s gives 5 and is kept; 600
                // in 100 s gives 6 and is rejected.
                double rate = intervalSec != 0L ? (double) (steps / intervalSec) : 0.0f; // 每秒幾步
                if (rate > 5.0f) { // 秒步數大於 5 表示跳動不連續無效
                    if (DEBUG) {
                        Date d = new Date(1000L * nowSec);
                        int year = d.getYear() + 1900;
                        Logger.log(TAG, "           !!! new:" + total + ", old:" + qdevSteps
                                + " ... (" + rate + " (step/sec)) --> increment too fast (something wrong) --> reset cur steps !!! "
                                + year + "/" + (d.getMonth() + 1) + "/" + d.getDate() + " "
                                + d.getHours() + ":" + d.getMinutes() + ":" + d.getSeconds());
                    }
                    this.curSteps = -1L; // 當次步數無效
                } else {
                    this.curSteps = this.curSteps != -1L ? this.curSteps + steps : steps; // 當次步數增加
                }
            }
            curSteps = total;
        }
        lastStepTime = nowSec; // 更新時戳
        qdevSteps = curSteps; // 更新總步數
        if (DEBUG) {
            Logger.log(TAG, "           --> POD total steps:   " + lastUpdateStamp + " (steps)");
            Logger.log(TAG, "           --> QDEV total steps:  " + qdevSteps + " (steps) ... (QBAND cur. steps: " + this.curSteps + ")");
        }
    }

    /**
     * The timestamp is in milliseconds. Samples that fall in the same second as the record are
     * accumulated into it.
     */
    public void setOfflineSyncData(long timestamp, int zoneCode, short rawValue) {
        SensorRecord rec = (SensorRecord) slots[4];
        if (rec == null) {
            rec = resetQBandData(timestamp);
        }
        Date dOrg = new Date(rec.time);
        Date dAdd = new Date(timestamp);
        if (DEBUG) {
            Logger.log(TAG, "SetQBandOfflineSyncData() ... " + dOrg.getHours() + ":" + dOrg.getMinutes() + ":" + dOrg.getSeconds());
            Logger.log(TAG, "                       " + dAdd.getHours() + ":" + dAdd.getMinutes() + ":" + dAdd.getSeconds());
        }
        long orgSec = rec.time / 1000L;
        long addSec = timestamp / 1000L;
        // Times are compared in whole seconds. A sample older than the current record is dropped;
        // a newer second resets the record before accumulating.
        if (orgSec > addSec) {
            if (DEBUG) Logger.log(TAG, "SetQBandOfflineSyncData() ... ERROR ! ... org:" + orgSec + ", add:" + addSec);
            return;
        }
        if (orgSec < addSec) {
            resetQBandData(timestamp);
            orgSec = addSec;
        }
        if (orgSec == addSec) {
            rec.time = timestamp; // 更新時戳
            // Only zone code 2001 adds data. Any other code in the same second just moves the
            // record time forward.
            if (zoneCode == 2001) {
                rec.status += 2;    // 記錄"步數"
                if (DEBUG) Logger.log(TAG, "!!! OFFLINE --> FM: stride table !!! ... DISTANCE = (step count)*(stride length)");
                long stride = 0L;
                if (rawValue != 0) stride = rawValue;
                // Distance in cm for this sample is twice the value zoneValueAt returns for the
                // raw value, matching the two steps added above.
                int distance = (int) (zoneValueAt(stride) * 2L);
                rec.mode += distance; // 記錄"距離" (cm)
                accumulateStep(zoneIndexOf(rawValue), 2L, distance / 100.0);
                // -1 means no cadence yet. Otherwise this is a running average that halves the old
                // value's weight each time: 160 then 170 gives 165.
                rec.heading = (float) rec.heading == -1.0f ? rawValue : ((float) rec.heading + rawValue) / 2.0f; // 記錄"步頻" (spm)
                rec.accuracy = rec.heading;
                rec.speed = -1.0f;
                rec.satellites = 0;
                if (DEBUG) {
                    Logger.log(TAG, "    +steps:  " + rec.status + " ... +2");
                    Logger.log(TAG, "    +cadence:" + rec.heading + " (spm)");
                    Logger.log(TAG, "    +dist:   " + rec.mode + " (cm)");
                }
            }
        }
    }

}
