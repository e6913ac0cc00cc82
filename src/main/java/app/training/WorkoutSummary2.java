/*
 * Holds one workout's summary values as plain fields and converts them to and from a flat JSON
 * object with short keys. parseJson fills an existing instance from JSON text and reports success
 * as a boolean. toJson writes the instance back, adding a header whose user id comes from the
 * stored profile when a Context is given. The keys it writes for summary values are the ones
 * parseJson reads, so its output can be parsed again, with zone counts carried as a count key
 * followed by numbered keys.
 */
package app.training;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

import app.fitness.UserProfile;

public class WorkoutSummary2 implements Serializable {
 
    private static final String TAG = WorkoutSummary2.class.getSimpleName();

 
   /**
    * Protected, so only this package and subclasses can set the id; parseJson never sets it, so a
    * parsed instance keeps whatever id it already had.
    */
   protected void setWorkoutId(long workoutId) { this.workoutId = workoutId; }
    public long getWorkoutId() { return workoutId; }
    public void setActiveDistance(double activeDistance) { this.activeDistance = activeDistance; }
    public double getActiveDistance() { return activeDistance; }
    public void setActiveTime(long activeTime) { this.activeTime = activeTime; }
    public long getActiveTime() { return activeTime; }
    public void setAge(int age) { this.age = age; }
    public int getAge() { return age; }
    public void setAvgCadence(long avgCadence) { this.avgCadence = avgCadence; }
    public long getAvgCadence() { return avgCadence; }
    public void setAvgHeartRate(short avgHeartRate) { this.avgHeartRate = avgHeartRate; }
    public short getAvgHeartRate() { return avgHeartRate; }
    public void setAvgMovingSpeed(long avgMovingSpeed) { this.avgMovingSpeed = avgMovingSpeed; }
    public long getAvgMovingSpeed() { return avgMovingSpeed; }
    public void setAvgPace(long avgPace) { this.avgPace = avgPace; }
    public long getAvgPace() { return avgPace; }
    public void setAvgSpeed(long avgSpeed) { this.avgSpeed = avgSpeed; }
    public long getAvgSpeed() { return avgSpeed; }
    public void setCadenceCount(long cadenceCount) { this.cadenceCount = cadenceCount; }
    public long getCadenceCount() { return cadenceCount; }
    public void setCalories(long calories) { this.calories = calories; }
    public long getCalories() { return calories; }
    /**
     * getActiveFlag derives its result from this value, so changing it also changes that flag.
     */
    public void setCompleteFlag(long completeFlag) { this.completeFlag = completeFlag; }
    public long getCompleteFlag() { return completeFlag; }
    public void setDropHeight(long dropHeight) { this.dropHeight = dropHeight; }
    public long getDropHeight() { return dropHeight; }
    public void setRiseHeight(long riseHeight) { this.riseHeight = riseHeight; }
    public long getRiseHeight() { return riseHeight; }
    public void setDeviceDistance(double deviceDistance) { this.deviceDistance = deviceDistance; }
    public double getDeviceDistance() { return deviceDistance; }
    public void setDistance(double distance) { this.distance = distance; }
    public double getDistance() { return distance; }
    public void setDistanceAccuracy(long distanceAccuracy) { this.distanceAccuracy = distanceAccuracy; }
    public long getDistanceAccuracy() { return distanceAccuracy; }
    public void setDuration(long duration) { this.duration = duration; }
    public long getDuration() { return duration; }
    /**
     * Stores the caller's list itself, not a copy; passing null makes the next getZoneCounts build
     * the seven default zones, while an empty list stays empty.
     */
    public void setZoneCounts(ArrayList<Integer> zoneCounts) { this.zoneCounts = zoneCounts; }
    // Lazily creates seven zones, each marked -1 (no data)
    public ArrayList<Integer> getZoneCounts() {
        // The default list is kept in the field, so every later read returns that same list and
        // changes made through it stay on the summary.
        if (this.zoneCounts == null) {
            zoneCounts = new ArrayList<Integer>();
            for (int ii = 0; ii < 7; ii++) {
                zoneCounts.add(Integer.valueOf(-1));
            }
        }
        return this.zoneCounts;
    }
    public void setHeading(long heading) { this.heading = heading; }
    public long getHeading() { return heading; }
    public void setHeight(float height) { this.height = height; }
    public float getHeight() { return height; }
    /**
     * Neither toJson nor parseJson touches this value, so it is not carried through the JSON form;
     * as a non-transient field it is still part of Java serialization.
     */
    protected void setSessionStart(long sessionStart) { this.sessionStart = sessionStart; }
    protected long getSessionStart() { return this.sessionStart; }
    public void setLocale(String locale) { this.locale = locale; }
    /**
     * Null strings read back as "", and toJson writes through these getters, so every string key
     * gets a value even when the field was never set.
     */
    public String getLocale() { return this.locale == null ? "" : this.locale; }
    public void setLocation(String location) { this.location = location; }
    public String getLocation() { return this.location == null ? "" : this.location; }
    public void setMaxAltitude(long maxAltitude) { this.maxAltitude = maxAltitude; }
    public long getMaxAltitude() { return maxAltitude; }
    public void setMaxCadence(long maxCadence) { this.maxCadence = maxCadence; }
    public long getMaxCadence() { return maxCadence; }
    public void setMaxHeartRate(short maxHeartRate) { this.maxHeartRate = maxHeartRate; }
    public short getMaxHeartRate() { return maxHeartRate; }
    public void setMaxSpeed(long maxSpeed) { this.maxSpeed = maxSpeed; }
    public long getMaxSpeed() { return maxSpeed; }
    public void setMinAltitude(long minAltitude) { this.minAltitude = minAltitude; }
    public long getMinAltitude() { return minAltitude; }
    public void setMinPace(long minPace) { this.minPace = minPace; }
    public long getMinPace() { return minPace; }
    public void setMode(long mode) { this.mode = mode; }
    public long getMode() { return mode; }
    public void setMovingDistance(double movingDistance) { this.movingDistance = movingDistance; }
    public double getMovingDistance() {return this.movingDistance;     }
    public void setMovingTime(long movingTime) { this.movingTime = movingTime; }
    public long getMovingTime() { return this.movingTime; }
    public void setOriginalDistance(double originalDistance) { this.originalDistance = originalDistance; }
    public double getOriginalDistance() { return originalDistance; }
    public void setRunCalories(long runCalories) { this.runCalories = runCalories; }
    public long getRunCalories() { return runCalories; }
    public void setSex(int sex) { this.sex = sex; }
    public int getSex() { return this.sex; }
    public void setShareComment(String shareComment) { this.shareComment = shareComment; }
    public String getShareComment() { return this.shareComment == null ? "" : this.shareComment; }
    /**
     * getUploadState returns this same field, so both names read and change one value.
     */
    public void setShareFlag(long shareFlag) { this.shareFlag = shareFlag; }
    public long getShareFlag() { return this.shareFlag; }
    public void setStrideLength(float strideLength) { this.strideLength = strideLength; }
    public float getStrideLength() { return this.strideLength; }
    public void setSteps(long steps) { this.steps = steps; }
    public long getSteps() { return this.steps; }
    public void setTime(long time) { this.time = time; }
    public long getTime() { return time; }
    public void setTimeZoneOffset(long timeZoneOffset) { this.timeZoneOffset = timeZoneOffset; }
    public long getTimeZoneOffset() { return timeZoneOffset; }
    public void setType(int type) { this.type = type; }
    public int getType() { return this.type; }
    public void setTypeDescription(String typeDescription) { this.typeDescription = typeDescription; }
    public String getTypeDescription() { return this.typeDescription == null ? "" : this.typeDescription; }
    public void setUnit(int unit) { this.unit = unit; }
    public int getUnit() { return unit; }
    public void setUserMaxHeartRate(short userMaxHeartRate) { this.userMaxHeartRate = userMaxHeartRate; }
    public short getUserMaxHeartRate() { return this.userMaxHeartRate; }
    public void setVo2Begin(long vo2Begin) { this.vo2Begin = vo2Begin; }
    public long getVo2Begin() { return this.vo2Begin; }
    public void setVo2End(long vo2End) { this.vo2End = vo2End; }
    public long getVo2End() { return this.vo2End; }
    public void setVo2Value(float vo2Value) { this.vo2Value = vo2Value; }
    public float getVo2Value() { return this.vo2Value; }
    public void setWeather(int weather) { this.weather = weather; }
    public int getWeather() { return this.weather; }
    public void setWeight(float weight) { this.weight = weight; }
    public float getWeight() { return this.weight; }

    private String typeDescription = null;
    private String shareComment = null;
    private String location;
    private String locale = null;
    private double distance = 0;
    private double originalDistance = 0;
    private double movingDistance = 0;
    private double activeDistance = 0;
    private double deviceDistance = 0;
    private float height = 0;
    /**
     * A new instance starts the vo2 value, begin and end at -1, unlike the zero defaults of the
     * other numbers.
     */
    private float vo2Value = -1f;
    private float weight = 0;
    private float strideLength = 0;
    private int age = 0;
    private int sex = 0;
    private int type = 0;
    private int unit = 0;
    private int weather = 0;

    private long activeTime = 0;
    private long avgCadence = 0;
    private long avgMovingSpeed = 0;
    private long avgPace = 0;
    private long avgSpeed = 0;
    private long cadenceCount = 0;
    private long calories = 0;
    private long completeFlag = 0;
    private long duration = 0;
    private long distanceAccuracy = 0;
    private long dropHeight = 0;
    private long riseHeight = 0;
    private long heading = 0;
    private long mode = 0;
    private long maxAltitude = 0;
    private long maxCadence = 0;
    private long maxSpeed = 0;
    private long minAltitude = 0;
    private long minPace = 0;
    private long movingTime = 0;
    private long runCalories = 0;
    private long shareFlag = 0;
    /**
     * Has no initializer, so it starts at 0 like the other longs.
     */
    private long sessionStart;
    private long steps = 0;
    private long time = 0;
    private long timeZoneOffset = 0;
    private long vo2Begin = -1;
    private long vo2End = -1;
    private long workoutId = 0;

    private short avgHeartRate = 0;
    private short maxHeartRate = 0;
    private short userMaxHeartRate = 0;
    /**
     * Null until setZoneCounts is called or getZoneCounts first fills it.
     */
    private ArrayList<Integer> zoneCounts = null;



    /**
     * Fills the given summary in place and returns true, or false when any exception is thrown,
     * such as for text that is not a JSON object or a null summary. Setters already called are not
     * undone. Absent keys take the opt defaults of 0 for numbers and "" for strings, so a missing
     * key overwrites an earlier value instead of keeping it.
     */
    public static boolean parseJson (WorkoutSummary2 summary, String json) {

        try {
            JSONObject obj = new JSONObject(json);
            try {
                // A missing "OS" key throws here and is swallowed, so it does not make the whole
                // parse fail.
                obj.getString("OS");
            } catch (Exception e) { }

            // Header fields are read but not stored
            obj.optString("usr");
            obj.optInt("ver");
            obj.optLong("wkid");

            summary.setType(obj.optInt("typ"));
            summary.setTime(obj.optLong("tm"));
            summary.setDuration(obj.optLong("dur"));
            summary.setCalories(obj.optLong("cal"));
            summary.setRunCalories(obj.optLong("runcal"));
            // Absent double keys fall back to 0 (or -1 for "vo2val" below) rather than NaN, so
            // toJson can still write every value.
            summary.setDistance(obj.optDouble("dis", 0));
            summary.setOriginalDistance(obj.optDouble("orgdis", 0));
            summary.setMaxSpeed(obj.optLong("maxspd"));
            summary.setAvgSpeed(obj.optLong("avgspd"));
            summary.setAvgMovingSpeed(obj.optLong("avgmospd"));
            summary.setMaxAltitude(obj.optLong("maxalt"));
            summary.setMinPace(obj.optLong("minpa"));
            summary.setAvgPace(obj.optLong("avgpa"));
            // The cast keeps only the low 16 bits and nothing is range-checked: 70000 becomes
            // 70000 - 65536 = 4464.
            summary.setMaxHeartRate((short) obj.optInt("maxhr"));
            summary.setAvgHeartRate((short) obj.optInt("avghr"));
            summary.setUnit(obj.optInt("unit"));
            summary.setSex(obj.optInt("sex"));
            summary.setAge(obj.optInt("age"));
            // The double is narrowed to float, so the value read is the nearest float, which is
            // what toJson wrote for a float field.
            summary.setHeight((float) obj.optDouble("ht", 0));
            summary.setWeight((float) obj.optDouble("wt", 0));
            summary.setMovingTime(obj.optLong("motm"));
            summary.setMovingDistance(obj.optDouble("modis", 0));
            summary.setActiveTime(obj.optLong("acttm"));
            summary.setActiveDistance(obj.optDouble("actdis", 0));
            summary.setHeading(obj.optLong("hddeg"));
            summary.setStrideLength((float) obj.optDouble("stplen", 0));
            summary.setSteps(obj.optLong("stp"));
            summary.setAvgCadence(obj.optLong("avgcad"));
            summary.setMaxCadence(obj.optLong("maxcad"));
            summary.setCadenceCount(obj.optLong("cadcnt"));
            summary.setRiseHeight(obj.optLong("risht"));
            summary.setDropHeight(obj.optLong("drpht"));
            summary.setLocation(obj.optString("loc"));
            summary.setMode(obj.optLong("mode"));
            summary.setCompleteFlag(obj.optLong("cmpflg"));
            summary.setShareFlag(obj.optLong("shflg"));
            summary.setShareComment(obj.optString("shcmt"));
            summary.setTypeDescription(obj.optString("typdes"));
            summary.setTimeZoneOffset(obj.optLong("tmzooff"));
            // The key is "local", matching what toJson writes for the locale.
            summary.setLocale(obj.optString("local"));
            summary.setWeather(obj.optInt("wethr"));
            summary.setMinAltitude(obj.optLong("minalt"));
            // Same 16-bit cast as the other heart rate fields.
            summary.setUserMaxHeartRate((short) obj.optInt("usrmaxhr"));
            summary.setDeviceDistance(obj.optDouble("devdis", 0));
            summary.setDistanceAccuracy(obj.optLong("disacc"));

            // A new list always replaces the old one; with no "zocnt" key the count is 0 and the
            // list is empty, not null, so getZoneCounts will not supply the seven defaults
            // afterwards.
            ArrayList<Integer> zoneCounts = new ArrayList<Integer>();
            int cnt = obj.optInt("zocnt");
            // For "zocnt": 3 this reads zo0, zo1 and zo2; a missing zoN key adds 0, and a zero or
            // negative count adds nothing.
            for (int ii=0; ii<cnt; ii++)
                zoneCounts.add(Integer.valueOf(obj.optInt(String.format("zo%d",ii))));
            summary.setZoneCounts(zoneCounts);

            // Absent vo2 keys give -1 for the value and 0 for begin and end, not the -1 defaults
            // a new instance starts with for begin and end.
            summary.setVo2Value((float) obj.optDouble("vo2val", -1));
            summary.setVo2Begin(obj.optLong("vo2bgn"));
            summary.setVo2End(obj.optLong("vo2end"));

            return true;

        } catch (Exception e) {
            return false;
        }
    }



    /**
     * Builds one JSON object from the summary and returns its text, or "" when any step throws,
     * since the exception is swallowed; callers must treat "" as failure. The user id is taken
     * from the loaded profile when context is not null and a profile loads, otherwise it is "-1".
     */
    public static String toJson(Context context, WorkoutSummary2 summary) {

        UserProfile userProfile = (context != null) ? UserProfile.load(context) : null;
        String uid = userProfile != null ? userProfile.uid : "-1";
        String result = "";
        JSONObject jsonMan = new JSONObject();
        try {
            jsonMan.put("OS", "Android");
            jsonMan.put("usr", uid);
            // The version is written as 1 whatever the summary holds.
            jsonMan.put("ver", 1);
            jsonMan.put("wkid", summary.getWorkoutId());
            jsonMan.put("typ", summary.getType());
            jsonMan.put("tm", summary.getTime());
            jsonMan.put("dur", summary.getDuration());
            jsonMan.put("cal", summary.getCalories());
            jsonMan.put("runcal", summary.getRunCalories());
            // JSONObject.put throws for NaN or infinite doubles and for floats widened to double.
            // One such value turns the whole result into "".
            jsonMan.put("dis", summary.getDistance());
            jsonMan.put("orgdis", summary.getOriginalDistance());
            jsonMan.put("maxspd", summary.getMaxSpeed());
            jsonMan.put("avgspd", summary.getAvgSpeed());
            jsonMan.put("avgmospd", summary.getAvgMovingSpeed());
            jsonMan.put("maxalt", summary.getMaxAltitude());
            jsonMan.put("minpa", summary.getMinPace());
            jsonMan.put("avgpa", summary.getAvgPace());
            jsonMan.put("maxhr", summary.getMaxHeartRate());
            jsonMan.put("avghr", summary.getAvgHeartRate());
            jsonMan.put("unit", summary.getUnit());
            jsonMan.put("sex", summary.getSex());
            jsonMan.put("age", summary.getAge());
            // The float is widened to double, so 1.8f is written as 1.7999999523162842, and
            // parseJson's cast back to float gives 1.8f again.
            jsonMan.put("ht", summary.getHeight());
            jsonMan.put("wt", summary.getWeight());
            jsonMan.put("motm", summary.getMovingTime());
            jsonMan.put("modis", summary.getMovingDistance());
            jsonMan.put("acttm", summary.getActiveTime());
            jsonMan.put("actdis", summary.getActiveDistance());
            jsonMan.put("hddeg", summary.getHeading());
            jsonMan.put("stplen", summary.getStrideLength());
            jsonMan.put("stp", summary.getSteps());
            jsonMan.put("avgcad", summary.getAvgCadence());
            jsonMan.put("maxcad", summary.getMaxCadence());
            jsonMan.put("cadcnt", summary.getCadenceCount());
            jsonMan.put("risht", summary.getRiseHeight());
            jsonMan.put("drpht", summary.getDropHeight());
            // Goes through the getter, so a null location is written as "" instead of leaving the
            // key out.
            jsonMan.put("loc", summary.getLocation());
            jsonMan.put("mode", summary.getMode());
            jsonMan.put("cmpflg", summary.getCompleteFlag());
            jsonMan.put("shflg", summary.getShareFlag());
            jsonMan.put("shcmt", summary.getShareComment());
            jsonMan.put("typdes", summary.getTypeDescription());
            jsonMan.put("tmzooff", summary.getTimeZoneOffset());
            jsonMan.put("local", summary.getLocale());
            jsonMan.put("wethr", summary.getWeather());
            jsonMan.put("minalt", summary.getMinAltitude());
            jsonMan.put("usrmaxhr", summary.getUserMaxHeartRate());
            jsonMan.put("devdis", summary.getDeviceDistance());
            jsonMan.put("disacc", summary.getDistanceAccuracy());

            // Reading through the getter creates and stores the seven default zones on a summary
            // that has none, so this call can change the summary, and zo0 to zo6 are then written
            // as -1.
            ArrayList<Integer> zoneCounts = summary.getZoneCounts();
            int cnt = zoneCounts.size();
            jsonMan.put("zocnt", cnt);
            for (int ii=0; ii<cnt; ii++)
                jsonMan.put(String.format("zo%d",ii), zoneCounts.get(ii).intValue());

            // A summary that never had a vo2 value writes -1 here, and vo2bgn and vo2end also
            // write -1 from their defaults.
            jsonMan.put("vo2val", summary.getVo2Value());
            jsonMan.put("vo2bgn", summary.getVo2Begin());
            jsonMan.put("vo2end", summary.getVo2End());

            // Runs only after every put has succeeded, so the result is either the whole object or
            // stays "".
            result = jsonMan.toString();

        }
        catch (Exception e) { }

        return result;
    }




    /**
     * Fields keep their declared defaults; zoneCounts stays null until it is set or read.
     */
    public WorkoutSummary2() {
    }

    @Override
    public String toString() {
        // Shows only start time, calories and duration as raw numbers, without units.
        return "Time: " + time +
                " Calories: " + calories +
                " Duration: " + duration;
    }

    /** 1 while the workout is running, that is not complete yet. */
    public int getActiveFlag() {
        // Only 0 gives 1; any other value, such as 1 or -1, gives 0.
        return completeFlag == 0 ? 1 : 0;
    }

    /**
     * These return the same fields as getAvgSpeed, getAvgPace and getTime, so either name reads
     * one value.
     */
    public long getAverageSpeed() { return avgSpeed; }
    public long getAveragePace() { return avgPace; }
    public long getStartTime() { return time; }

    /** Uploaded to the friends server (1) or not (0), kept as the share flag. */
    public long getUploadState() { return shareFlag; }

    /**
     * Not among the JSON keys, so toJson and parseJson leave it out; it starts at 0.
     */
    private long offlineInitSteps;

    /** The band's step count when an offline workout began. */
    public long getOfflineInitSteps() { return offlineInitSteps; }
    public void setOfflineInitSteps(long steps) { this.offlineInitSteps = steps; }
}
