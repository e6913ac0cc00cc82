package com.branotix.ilib.service;

import android.content.Context;
import android.location.Location;
import fitness.EnergyCalculator;
import java.util.ArrayList;
import logging.Logger;
import profile.UserProfile;
import workout.LapRecord;
import workout.MarkerRecord;
import workout.SessionInfo;
import workout.SplitRecord;

/**
 * Tracks one workout: start() resets every field and loads the user profile, and onLocation()
 * filters each GPS fix and derives speed, grade and altitude. The lap position fields are static,
 * so every instance shares them.
 */
public class WorkoutTracker {
    private static final String TAG;
    private static final Boolean DEBUG;
    public static double lapLat;
    public static double lapLon;
    public static double[] lapLatHistory;
    public static double[] lapLonHistory;
    private static final int[] THRESHOLD_TABLE;
    private double lastPace;
    private long ascentDuration;
    private long lastAscentTime;
    private long heartRate55;
    private long lastHeartRateTime;
    private double ascentDistance;
    private long descentDuration;
    private double bmr;
    private long heartRateSum;
    private long ascentStartTime;
    private long lastDescentTime;
    private double halfBmr;
    private long lastCadenceTime;
    private long previousFixTime;
    private long flatDuration;
    private double activeBmr;
    public long totalSteps;
    private long lastFixTime;
    private long lastFlatTime;
    private double calorieRateLimit;
    public long totalCalories;
    private double lastLat;
    private long pauseDuration;
    private double[] speedCalorieTable;
    public long maxHeartRateSeen;
    private double lastLon;
    private long pauseStartTime;
    private int zone1Low;
    public long minHeartRateSeen;
    private long movingDuration;
    private int zone1High;
    private boolean firstHeartRate;
    private boolean altitudeReady;
    private long movingStartTime;
    private int zone2High;
    private double minAltitude;
    private long lastMovingTime;
    private int zone3High;
    public long avgHeartRate;
    private double maxAltitude;
    private long lastStopTime;
    private int zone4High;
    public long lastHeartRate;
    private double startAltitude;
    private long stopStartTime;
    private int zone5High;
    public long maxCadence;
    private double endAltitude;
    private long stopDuration;
    private SessionInfo session;
    public short altitudeStep;
    private double totalAscent;
    private long idleDuration;
    public long avgCadence;
    private double totalDescent;
    private short idleCount;
    public long maxSpeed;
    private long altitudeSampleCount;
    private long lapStartTime;
    private double prevLat;
    public long avgSpeed;
    private short previousZone;
    private long lapDuration;
    private double prevLon;
    public long lastSpeed;
    private short currentZone;
    private long lapDistance;
    private double lastAltitude;
    public long lastCadence;
    private long lastZoneTime;
    private double speedSum;
    public long maxPace;
    private short pendingZone;
    private int speedCount;
    public long avgPace;
    private long zoneStartTime;
    private boolean lapPending;
    private int lapRecordLimit;
    private short lastStepRate;
    private long zoneEndTime;
    private long lapPauseDuration;
    private int splitRecordLimit;
    private short lastStrokeRate;
    private long zoneDuration;
    public long lapCount;
    private int markerRecordLimit;
    public short currentHeartRate;
    private double zoneCalories;
    public double lapCalories;
    private double lastCalorieRate;
    private long lastLapTime;
    public double calories;
    private long calorieTime;
    private double lastLapDistance;
    public long stepCount;
    private double stepDistance;
    public long lapStartDistance;
    private int rawBufferSize;
    public long currentCadence;
    private long lastStepTime;
    public long lapStartSteps;
    private boolean rawListEnabled;
    public short currentSpeedLevel;
    private String heartRateSource;
    public long currentSpeed;
    private String heartRateDeviceId;
    private boolean autoDetect;
    public long currentPace;
    private short heartRateState;
    private long rawListTimeBound;
    public long activeDuration;
    private long heartRateTime;
    public long activeDistance;
    private boolean heartRateLost;
    private boolean finished;
    public double activeCalories;
    private long heartRateTotal;
    private RawPoint[] rawTimeBuffer;
    private long heartRateCount;
    private long startTimeSec;
    private int heartRateErrorCount;
    private boolean isResume;
    private long rawListDistBound;
    private Context context;
    CalorieModel calorieModel;
    private int age;
    public int zoneIndex;
    private double accumulatedDistance;
    private double minSegmentLength;
    private boolean isMale;
    private String cadenceSource;
    private double segmentDistance;
    private RawPoint[] rawDistBuffer;
    private double maxStepLen;
    private float weight;
    private String cadenceDeviceId;
    private float lastStepLength;
    public long featureFlags;
    private float height;
    private boolean cadenceFirst;
    private double lastStepSpeed;
    private long lastStepCountTime;
    public long workoutId;
    private short maxHeartRate;
    private boolean cadenceLost;
    private double stepSpeedSum;
    private long stepSpeedCount;
    public int sportType;
    private int sampleIndex;
    private long lastCadenceEventTime;
    private double cadenceSum;
    public boolean isMetric;
    private int heartRateIndex;
    private double cadenceDistance;
    private double lastCadenceSpeed;
    public long dataFlags;
    private int lastIndex;
    private long cadenceStartTime;
    private double cadenceSpeedSum;
    public long pausedTime;
    private String gpsSource;
    private long cadenceDuration;
    private double maxCadenceSpeed;
    public long elapsedTime;
    private String deviceId;
    private long firstCadenceTime;
    private double cadenceAverage;
    private long lastTickTime;
    private boolean firstFix;
    private long lastSpeedTime;
    public long totalDistance;
    private boolean gpsLost;
    private long speedDuration;
    private long cadenceEventCount;
    public long totalDuration;
    private long gpsLostTime;
    private long firstSpeedTime;
    private long cadenceRevolutions;
    public long movingTime;
    private short gpsState;
    private long lastPowerTime;
    private double bmrFactor;
    private ArrayList<TrackSegment> trackSegments = new ArrayList<>();
    private SensorRecord[] slots = new SensorRecord[5];
    private float[] distanceResult = new float[1];
    private int[] zoneSampleCounts = new int[7];
    public int[] zoneSeconds = new int[7];
    private ArrayList<DistanceSegment> distanceSegments = new ArrayList<>();
    private double[] gradeTable = new double[14];
    private KalmanLocationFilter locationFilter = new KalmanLocationFilter(2.7F);
    private AltitudeKalmanFilter altitudeFilter = new AltitudeKalmanFilter(0.0);
    private ArrayList<LapRecord> lapRecords = new ArrayList<>();
    private ArrayList<SplitRecord> splitRecords = new ArrayList<>();
    private ArrayList<MarkerRecord> markerRecords = new ArrayList<>();
    private short rawTimeStep = 5;
    private ArrayList<RawPoint> rawTimeList = new ArrayList<>();
    private short rawTimeCount = 0;
    private short rawDistStep = 5;
    private ArrayList<RawPoint> rawDistList = new ArrayList<>();
    private short rawDistCount = 0;
    double paceFactor;
    double speedFactor;
    double cadenceFactor;
    double strideFactor;
    double gradeFactor;

    /**
     * Resets all session state. A value of -1 marks "no value yet" for times and extremes, and
     * -9999 marks "no previous reading" for last-seen values. Code that tests these sentinels
     * depends on start() running before the first sample.
     */
    public void start(int sportType, Context context, long startTimeMs, SessionInfo session, long featureFlags,
            long workoutId, boolean isResume) {
        // Truncates to whole seconds, so 12345678 ms becomes 12345 s.
        startTimeSec = startTimeMs / 1000L;
        this.isResume = isResume;
        rawBufferSize = 2880;
        rawTimeBuffer = new RawPoint[2880];
        rawDistBuffer = new RawPoint[2880];
        lapRecordLimit = 20;
        splitRecordLimit = 25;
        markerRecordLimit = 40;
        lapRecords.clear();
        splitRecords.clear();
        markerRecords.clear();
        lapLat = 0.0;
        lapLon = 0.0;
        // The history arrays are static and allocated only once. Later sessions reuse them and
        // zero them below.
        if (lapLatHistory == null) {
            lapLatHistory = new double[20];
        }
        if (lapLonHistory == null) {
            lapLonHistory = new double[20];
        }
        // Assumes both history arrays hold at least 20 entries.
        for (int i = 0; i < 20; i++) {
            lapLatHistory[i] = 0.0;
            lapLonHistory[i] = 0.0;
        }
        rawListEnabled = true;
        this.rawTimeStep = 5;
        rawDistStep = 5;
        rawListTimeBound = 5;
        rawListDistBound = 5;
        if (DEBUG) {
            String tag = TAG;
            // Prints the bound as h:m:s, so the bound of 5 logs as "0:0:5".
            Logger.debug(tag, "_mRawLstTimeBound: " + rawListTimeBound / 3600L + ":" + rawListTimeBound % 3600L / 60L
                    + ":" + rawListTimeBound % 60L);
            Logger.debug(tag, "_mRawLstDistBound: " + rawListDistBound + "(m)");
        }
        rawTimeList.clear();
        rawDistList.clear();
        rawTimeCount = 0;
        rawDistCount = 0;
        sampleIndex = 0;
        heartRateIndex = 0;
        lastIndex = -1;
        this.workoutId = workoutId;
        this.sportType = sportType;
        pausedTime = 0L;
        elapsedTime = 0L;
        lastTickTime = -1L;
        totalDistance = 0L;
        lastPace = -1.0;
        lastCadenceTime = -1L;
        totalSteps = 0L;
        totalCalories = 0L;
        maxHeartRateSeen = -1L;
        minHeartRateSeen = -1L;
        firstHeartRate = true;
        avgHeartRate = -1L;
        maxCadence = -1L;
        lastHeartRate = -9999L;
        altitudeStep = -1;
        avgCadence = -1L;
        maxSpeed = -1L;
        avgSpeed = -1L;
        lastSpeed = -9999L;
        lastCadence = -9999L;
        maxPace = -1L;
        avgPace = -1L;
        lastStepRate = -1;
        lastStrokeRate = -1;
        currentHeartRate = -1;
        setStatus(0);
        calories = 0.0;
        stepCount = 0L;
        currentCadence = -1L;
        this.currentSpeedLevel = -1;
        currentSpeed = -1L;
        currentPace = -1L;
        activeDuration = 0L;
        activeDistance = 0L;
        activeCalories = 0.0;
        totalDuration = 0L;
        this.movingTime = 0L;
        lastHeartRateTime = -1L;
        heartRateSum = 0L;
        // Computed before any sample arrives. onLocation() later ORs further bits into this value.
        dataFlags = computeDataFlags(session, featureFlags);
        // Only slots 0, 1 and 4 are cleared here; slots 2 and 3 keep whatever they held before.
        SensorRecord[] records = this.slots;
        records[0] = null;
        records[1] = null;
        records[4] = null;
        sampleIndex = 0;
        gpsSource = null;
        deviceId = null;
        firstFix = true;
        gpsLost = false;
        gpsLostTime = -1L;
        gpsState = 0;
        ascentDuration = 0L;
        ascentDistance = 0.0;
        ascentStartTime = 0L;
        previousFixTime = 0L;
        lastLat = -1.0;
        lastLon = -1.0;
        altitudeReady = false;
        minAltitude = -1.0;
        maxAltitude = -1.0;
        startAltitude = -1.0;
        endAltitude = -1.0;
        prevLat = -1.0;
        prevLon = -1.0;
        lastAltitude = -9999.0;
        speedSum = 0.0;
        speedCount = 0;
        altitudeSampleCount = 0L;
        totalAscent = 0.0;
        totalDescent = 0.0;
        previousZone = -1;
        currentZone = -1;
        lastZoneTime = -9999L;
        pendingZone = -1;
        zoneStartTime = -1L;
        zoneEndTime = -1L;
        zoneDuration = 0L;
        zoneCalories = 0.0;
        accumulatedDistance = 0.0;
        segmentDistance = 0.0;
        lastStepSpeed = -1.0;
        stepSpeedSum = 0.0;
        cadenceSum = 0.0;
        this.lastCadenceSpeed = -1.0;
        cadenceSpeedSum = 0.0;
        maxCadenceSpeed = -1.0;
        cadenceAverage = 0.0;
        cadenceEventCount = 0L;
        cadenceRevolutions = 0L;
        lastCalorieRate = -1.0;
        calorieTime = 0L;
        stepDistance = 0.0;
        lastStepTime = 0L;
        heartRateSource = null;
        this.heartRateDeviceId = null;
        heartRateState = 0;
        heartRateTime = 0L;
        heartRateLost = false;
        heartRateTotal = 0L;
        heartRateCount = 0L;
        heartRateErrorCount = 0;
        cadenceSource = null;
        cadenceDeviceId = null;
        cadenceFirst = true;
        cadenceLost = false;
        this.lastCadenceEventTime = -1L;
        this.cadenceDistance = 0.0;
        cadenceStartTime = -1L;
        cadenceDuration = 0L;
        firstCadenceTime = -1L;
        lastSpeedTime = -1L;
        speedDuration = 0L;
        firstSpeedTime = -1L;
        lastPowerTime = -1L;
        lastAscentTime = -1L;
        descentDuration = 0L;
        lastDescentTime = -1L;
        flatDuration = 0L;
        lastFlatTime = -1L;
        pauseDuration = 0L;
        pauseStartTime = -1L;
        movingDuration = 0L;
        movingStartTime = -1L;
        lastMovingTime = -1L;
        lastFixTime = -1L;
        lastStopTime = -1L;
        stopStartTime = -1L;
        stopDuration = 0L;
        idleDuration = 0L;
        idleCount = 0;
        lapStartTime = 0L;
        lapDuration = 0L;
        lapDistance = 0L;
        lapPending = false;
        lapPauseDuration = 0L;
        this.context = context;
        UserProfile profile = UserProfile.getInstance(context);
        // Any gender string other than "male", in any letter case, is treated as not male.
        isMale = profile.getGender().equalsIgnoreCase("male");
        // The birthday array must hold at least three entries, passed in index order 0, 1, 2.
        int[] birthday = profile.getBirthday();
        this.age = UserProfile.ageFromBirthday(birthday[0], birthday[1], birthday[2]);
        float storedWeight = profile.getWeight();
        // A stored value of -1 means the profile has no value, so 65 kg is used. The same rule
        // gives 175 cm for height below.
        this.weight = storedWeight == -1.0F ? 65.0F : storedWeight;
        float storedHeight = profile.getHeight();
        height = storedHeight == -1.0F ? 175.0F : storedHeight;
        // Any unit string other than "imperial" selects metric.
        isMetric = !profile.getUnitSystem().equalsIgnoreCase("imperial");
        // Both zone arrays have 7 entries, while only five zone bounds are read below.
        for (int i = 0; i < 7; i++) {
            zoneSampleCounts[i] = 0;
            zoneSeconds[i] = 0;
        }
        zoneIndex = 0;
        boolean autoMaxHeartRate = profile.isAutoMaxHeartRate();
        int estimatedMaxHeartRate = estimateMaxHeartRate(this.age, isMale);
        // With the auto flag set, the estimate from age and gender is used. Otherwise the stored
        // maximum is narrowed to a short.
        this.maxHeartRate = autoMaxHeartRate ? (short) estimatedMaxHeartRate : (short) profile.getMaxHeartRate();
        short userMaxHeartRate = this.maxHeartRate;
        // The list must hold at least six values. Zone n runs from the previous zone's high + 1 up
        // to its own high, as the debug lines show.
        ArrayList<Integer> zones = heartRateZones(userMaxHeartRate);
        zone1Low = zones.get(0).intValue();
        zone1High = zones.get(1).intValue();
        zone2High = zones.get(2).intValue();
        zone3High = zones.get(3).intValue();
        zone4High = zones.get(4).intValue();
        zone5High = zones.get(5).intValue();
        Boolean debug = DEBUG;
        if (debug) {
            String tag = TAG;
            Logger.debugf(tag, "    Max HR:  %d", (int) userMaxHeartRate);
            Logger.debugf(tag, "    HRZone1: %d ~ %d", zone1Low, zone1High);
            Logger.debugf(tag, "    HRZone2: %d ~ %d", zone1High + 1, zone2High);
            Logger.debugf(tag, "    HRZone3: %d ~ %d", zone2High + 1, zone3High);
            Logger.debugf(tag, "    HRZone4: %d ~ %d", zone3High + 1, zone4High);
            Logger.debugf(tag, "    HRZone5: %d ~ %d", zone4High + 1, zone5High);
        }
        bmrFactor = isLightActivity(profile) ? 1.2 : 1.5;
        // Truncates toward zero, so a max HR of 190 gives 104.5, stored as 104.
        heartRate55 = (long) (this.maxHeartRate * 0.55);
        double basalRate = EnergyCalculator.basalMetabolicRate(isMale, this.weight, height, this.age);
        bmr = basalRate;
        halfBmr = 0.5 * basalRate;
        // activeBmr is assigned inside this argument. It must be set here because the speed table
        // below reads it. At this point the limit is the per-second rate for the 18000 speed
        // input.
        calorieRateLimit = CalorieCalculator.caloriesPerSecond(activeBmr = basalRate * bmrFactor, this.weight, 18000L);
        short maxHr = this.maxHeartRate;
        // Heart rate ceiling used for the calorie limit: 1.5 x max HR, capped at 270
        short heartRateLimit = (short) (int) (maxHr * 1.5);
        // With a max HR of 190, 285 is cut to 270. With 170, the value 255 is kept.
        if (heartRateLimit > 270) {
            heartRateLimit = 270;
        }
        double maxHrValue = maxHr;
        // Falls back to the default model for the gender when building from the profile returns
        // null.
        if ((calorieModel = buildCalorieModel(maxHrValue, isMale, this.weight, height, this.age)) == null) {
            calorieModel = defaultCalorieModel(isMale);
        }
        long heartRateCalories = heartRateCalorieLimit(heartRateLimit);
        if (debug) {
            String tag = TAG;
            Logger.debug(tag,
                    "            55%MHR:" + heartRate55 + ", 1xBMR:" + bmr + "(cal), 0.5xBMR:" + halfBmr + "(cal), "
                    + bmrFactor + "xBMR:" + activeBmr + "(cal)");
            Logger.debug(tag,
                    "            SPD01:" + CalorieCalculator.caloriesPerSecond(activeBmr, this.weight, 1000L)
                    + " (cal/sec), SPD03:" + CalorieCalculator.caloriesPerSecond(activeBmr, this.weight, 3000L)
                    + " (cal/sec)");
            Logger.debug(tag,
                    "            SPD04:" + CalorieCalculator.caloriesPerSecond(activeBmr, this.weight, 4000L)
                    + " (cal/sec), SPD05:" + CalorieCalculator.caloriesPerSecond(activeBmr, this.weight, 5000L)
                    + " (cal/sec)");
            Logger.debug(tag,
                    "            SPD06:" + CalorieCalculator.caloriesPerSecond(activeBmr, this.weight, 6000L)
                    + " (cal/sec), SPD07:" + CalorieCalculator.caloriesPerSecond(activeBmr, this.weight, 7000L)
                    + " (cal/sec)");
            Logger.debug(tag,
                    "            SPD09:" + CalorieCalculator.caloriesPerSecond(activeBmr, this.weight, 9000L)
                    + " (cal/sec), SPD11:" + CalorieCalculator.caloriesPerSecond(activeBmr, this.weight, 11000L)
                    + " (cal/sec)");
            Logger.debug(tag,
                    "            SPD14:" + CalorieCalculator.caloriesPerSecond(activeBmr, this.weight, 14000L)
                    + " (cal/sec),<SPD18:" + CalorieCalculator.caloriesPerSecond(activeBmr, this.weight, 17999L)
                    + " (cal/sec)");
            Logger.debug(tag, "            SPD LIMIT:" + calorieRateLimit + " (cal/sec) ... >= SPD18");
            Logger.debug(tag,
                    "            HR  LIMIT:" + heartRateCalories + " (cal/sec) ... HRLimit:" + (int) heartRateLimit
                    + "(UserMaxHR:" + (int) this.maxHeartRate + ")");
        }
        double speedLimit = calorieRateLimit;
        double heartRateLimitRate = heartRateCalories;
        // The limit becomes the larger of the speed-based and heart-rate-based per-second rates.
        if (speedLimit < heartRateLimitRate) {
            calorieRateLimit = heartRateLimitRate;
        }
        // Calories per second by speed step; the first three steps use the active BMR rate
        double[] table = new double[19];
        speedCalorieTable = table;
        double bmrRate = activeBmr;
        table[0] = bmrRate;
        table[1] = bmrRate;
        table[2] = bmrRate;
        float userWeight = this.weight;
        // Each entry is weight times a per-hour figure divided by 3600, which gives a per-second
        // figure. For 65 kg, entry 3 is 65 * 2440 / 3600, about 44.06.
        table[3] = userWeight * 2440.0 / 3600.0;
        table[4] = userWeight * 2990.0 / 3600.0;
        table[5] = userWeight * 3420.0 / 3600.0;
        table[6] = userWeight * 4390.0 / 3600.0;
        table[7] = userWeight * 5960.0 / 3600.0;
        table[8] = userWeight * 7990.0 / 3600.0;
        table[9] = userWeight * 9520.0 / 3600.0;
        table[10] = userWeight * 10350.0 / 3600.0;
        table[11] = userWeight * 11280.0 / 3600.0;
        table[12] = userWeight * 12490.0 / 3600.0;
        table[13] = userWeight * 13590.0 / 3600.0;
        table[14] = userWeight * 14990.0 / 3600.0;
        table[15] = userWeight * 15360.0 / 3600.0;
        table[16] = userWeight * 15980.0 / 3600.0;
        table[17] = userWeight * 17370.0 / 3600.0;
        table[18] = userWeight * 18760.0 / 3600.0;
        loadProfile(profile);
        resetCounters();
        finished = false;
        minSegmentLength = 30.0;
        // Example: 175 cm gives 227.5.
        maxStepLen = (float) (height * 1.3);
        lapCount = 0L;
        lapCalories = 0.0;
        lastLapTime = -1L;
        lastLapDistance = -1.0;
        // -9999 marks that no lap has started yet. This keeps it distinct from a real start
        // distance or step count of 0.
        lapStartDistance = -9999L;
        lapStartSteps = -9999L;
        lastStepLength = 0.0F;
        lastStepCountTime = 0L;
        stepSpeedCount = 0L;
        this.session = session;
        this.featureFlags = featureFlags;
    }

    /**
     * Filters the fix, derives speed and altitude, and stores the result in slot 1. It also
     * overwrites the latitude, longitude and altitude of the passed Location, so the caller sees
     * the filtered values afterwards.
     */
    public void onLocation(Location location) {
        // Only the first fix after start() sets the source labels.
        if (gpsSource == null) {
            gpsSource = "";
            deviceId = "HS-GPS";
        }
        // Marks that location data has been received in this session.
        dataFlags |= 2L;
        double reportedSpeed = location.getSpeed();
        long time = location.getTime();
        float bearing = location.getBearing();
        locationFilter.process(location.getLatitude(), location.getLongitude(), location.getAccuracy(), time);
        double lat = locationFilter.getLatitude();
        double lon = locationFilter.getLongitude();
        double lastLatitude;
        double derivedSpeed;
        double rawIncrement;
        double kalmanIncrement;
        // On the first fix, or while lastLat still holds -1, there is no previous point. Both
        // increments are then 0 and the reported speed is used.
        if (!firstFix && (lastLatitude = lastLat) != -1.0) {
            Location.distanceBetween(lastLatitude, lastLon, lat, lon, distanceResult);
            kalmanIncrement = distanceResult[0];
            long previousTime = previousFixTime;
            if (previousTime != 0L) {
                // Metres divided by milliseconds, scaled to m/s. For example, 12 m over 4000 ms
                // gives 3 m/s.
                derivedSpeed = kalmanIncrement / (time - previousTime) * 1000.0;
            } else {
                derivedSpeed = reportedSpeed;
            }
            // Distance to the unfiltered coordinates. Here it is only logged, next to the filtered
            // increment.
            Location.distanceBetween(lastLat, lastLon, location.getLatitude(), location.getLongitude(), distanceResult);
            rawIncrement = distanceResult[0];
        } else {
            derivedSpeed = reportedSpeed;
            kalmanIncrement = 0.0;
            rawIncrement = 0.0;
        }
        Boolean debug = DEBUG;
        if (debug) {
            String tag = TAG;
            Logger.debug(tag, "                      org_inc_dis    = " + rawIncrement + " ... h_acc:"
                    + location.getAccuracy());
            Logger.debug(tag, "                      kalman_inc_dis = " + kalmanIncrement);
        }
        // At low speed the reported speed is replaced by the filtered one when it is clearly higher
        float speed = (float) (reportedSpeed > 5.0 || reportedSpeed <= 1.05 * derivedSpeed ? reportedSpeed : derivedSpeed);
        boolean hasAltitude = location.hasAltitude();
        double newAltitude = -9999.0;
        if (hasAltitude) {
            double altitude = location.getAltitude();
            // The grade distance is measured from prevLat/prevLon, not from lastLat/lastLon used
            // for the horizontal increment.
            Location.distanceBetween(prevLat, prevLon, lat, lon, distanceResult);
            double altitudeDistance = distanceResult[0];
            if (debug) {
                Logger.debug(TAG, "                      kalman_inc_dis = " + altitudeDistance + " (for alt)");
            }
            // Running mean of speed since the last filter switch. If the mean calls for a
            // different noise level, the new filter takes over the old filter's state and the mean
            // restarts from zero.
            double averageSpeed = (speedSum += (double) speed) / ++speedCount;
            AltitudeKalmanFilter candidate = new AltitudeKalmanFilter(averageSpeed);
            if (!altitudeFilter.hasSameNoiseLevel(candidate)) {
                candidate.copyFrom(altitudeFilter);
                speedSum = 0.0;
                speedCount = 0;
                altitudeFilter = candidate;
                if (debug) {
                    Logger.debug(TAG, "                      change speed: " + averageSpeed * 3.6 + " (km/hr)");
                }
            }
            altitudeFilter.beginUpdate();
            double previousAltitude = lastAltitude;
            float finalGrade = 0.0F;
            float originalGrade;
            // Rise over run: 3 m over 50 m gives 0.06. With no previous altitude (-9999) or zero
            // distance, the grade is 0, which avoids dividing by zero.
            if (previousAltitude != -9999.0 && altitudeDistance != 0.0) {
                originalGrade = (float) ((altitude - previousAltitude) / altitudeDistance);
            } else {
                originalGrade = 0.0F;
            }
            if (debug) {
                Logger.debug(TAG, "                      try to get altitude ... acc_parm:"
                        + originalGrade * 100.0F * 1.25);
            }
            // The filter is indexed by cumulative distance, including this fix's filtered
            // increment.
            altitudeFilter.update(totalDistance + kalmanIncrement, altitude, originalGrade, time);
            if (debug) {
                Logger.debug(TAG, "                      org_altitude:" + altitude + " --> new_altitude:"
                        + altitudeFilter.getAltitude());
            }
            newAltitude = altitudeFilter.getAltitude();
            double referenceAltitude = lastAltitude;
            float grade;
            if (referenceAltitude != -9999.0 && altitudeDistance != 0.0) {
                grade = (float) ((newAltitude - referenceAltitude) / altitudeDistance);
            } else {
                grade = 0.0F;
            }
            double gradeLimit = altitudeFilter.getGradeLimit();
            // The largest altitude change allowed over this distance. For example, 20 m at a limit
            // of 0.1 allows 2 m.
            double altitudeBound = altitudeDistance * gradeLimit;
            // Clamp the filtered altitude when the grade exceeds the filter's limit
            boolean usingExtrapolation = false;
            // The limit is applied in both directions. A rise or a drop at or beyond the limit is
            // cut to exactly the bound from the last altitude.
            if (grade >= 0.0F) {
                if (grade >= gradeLimit) {
                    if (debug) {
                        Logger.debug(TAG,
                                "                      !!! rising x >= " + gradeLimit * 100.0 + "%: " + altitudeDistance
                                + " (dis) ... " + (newAltitude - lastAltitude) + " (alt), org_grade: "
                                + originalGrade * 100.0F + "% --> grade: " + grade * 100.0F + "% ... alt bound"
                                + altitudeBound + "(m)");
                    }
                    newAltitude = lastAltitude + altitudeBound;
                    usingExtrapolation = true;
                }
            } else if (-grade >= gradeLimit) {
                if (debug) {
                    Logger.debug(TAG,
                            "                      !!! droping x >= " + gradeLimit * 100.0 + "%: " + altitudeDistance
                            + " (dis) ... " + (newAltitude - lastAltitude) + " (alt), org_grade: "
                            + originalGrade * 100.0F + "% --> grade: " + grade * 100.0F + "% ... alt bound"
                            + altitudeBound + "(m)");
                }
                newAltitude = lastAltitude - altitudeBound;
                usingExtrapolation = true;
            }
            if (debug) {
                Logger.debugf(TAG,
                        "                      dGrade: %f = (%f-%f)/%f ... (dNewAltitude-_mLastAltitudeForAlt)/dAltDistance",
                        grade, newAltitude, lastAltitude, altitudeDistance);
            }
            // After clamping, the filter is reset and fed the clamped altitude, so its state
            // matches the value that is kept. The grade is recomputed from the clamped altitude.
            if (usingExtrapolation) {
                if (debug) {
                    Logger.debug(TAG, "                      retry again (get altitude)");
                }
                altitudeFilter.reset();
                double retryReference = lastAltitude;
                if (retryReference != -9999.0 && altitudeDistance != 0.0) {
                    finalGrade = (float) ((newAltitude - retryReference) / altitudeDistance);
                }
                altitudeFilter.update(totalDistance + kalmanIncrement, newAltitude, finalGrade, time);
                if (debug) {
                    String tag = TAG;
                    Logger.debug(tag, "                      org_altitude:" + newAltitude + " --> new_altitude:"
                            + altitudeFilter.getAltitude());
                    Logger.debugf(tag,
                            "                      RetryAgain --> dGrade: %f = (%f-%f)/%f ... (dNewAltitude-_mLastAltitudeForAlt)/dAltDistance",
                            finalGrade, newAltitude, lastAltitude, altitudeDistance);
                }
                newAltitude = altitudeFilter.getAltitude();
            } else {
                finalGrade = grade;
            }
            if (debug) {
                Logger.debug(TAG,
                        "                      (delta_alt:" + (newAltitude - location.getAltitude()) * 100.0 / 100.0
                        + ", acc_parm:" + finalGrade * 100.0F * 1.25 + ")");
            }
            // Samples are dispatched only for fixes that carry an altitude.
            dispatchSamples(time, finalGrade, speed, altitudeStep);
        }
        // A record is built for every fix. Its altitude stays -9999 when the fix has no altitude.
        LocationRecord record = new LocationRecord();
        record.timestamp = time;
        record.latitude = lat;
        double longitude = record.longitude = lon;
        record.rawAltitude = location.getAltitude();
        record.altitude = newAltitude;
        record.speed = speed;
        record.heading = bearing;
        record.type = sampleIndex;
        slots[1] = record;
        if (debug) {
            String tag = TAG;
            Logger.debug(tag, " ");
            Logger.debug(tag, "                      orginal speed:          " + reportedSpeed * 3.6 + " (km/hr)");
            Logger.debug(tag, "                      trans. speed:           " + speed * 3.6 + " (km/hr)");
            Logger.debug(tag, "                      pre(lat, lon):          " + lastLat + ", " + lastLon);
            Logger.debug(tag, "                      kalman (lat, lon, alt): " + record.latitude + ", "
                    + record.longitude + ", " + record.altitude);
            Logger.debug(tag, "                      (dis+" + kalmanIncrement + "=" + (totalDistance + kalmanIncrement)
                    + ")");
        }
        // This writes the filtered values back into the caller's Location object.
        location.setLatitude(lat);
        location.setLongitude(longitude);
        location.setAltitude(newAltitude);
        // Segments are recorded only when auto-detect is on and a previous fix time exists. After
        // start() lastFixTime is -1, so the first fix adds no segment.
        if (this.autoDetect && lastFixTime > 0L) {
            DistanceSegment segment = new DistanceSegment();
            segment.startTime = lastFixTime;
            segment.endTime = record.timestamp;
            segment.distance = kalmanIncrement;
            accumulatedDistance += kalmanIncrement;
            distanceSegments.add(segment);
        }
        // Updated after the segment is built, so each segment spans from the previous fix to this
        // one.
        lastFixTime = record.timestamp;
    }
}
