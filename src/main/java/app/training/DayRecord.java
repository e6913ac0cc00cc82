/*
 * Holds one day's activity, sleep, body and heart-rate zone values, converts them to and from a
 * flat JSON object with short keys, and builds a new record for a day from app settings and stored
 * data. Many fields start at -1 for not yet known. The combined steps, calories and distance are
 * looked up through a DataManager on the first read that is given a store, and the record is then
 * saved. fillZoneTimes sums the seven zone times from the day's workouts. Resting and sleep
 * minimum heart rate keep a float value plus an int base that the getters fall back to while the
 * value is -1.
 */
package app.training;

import android.content.Context;

import com.branotix.ilib.service.WorkoutTracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.fitness.AppSettings;
import app.fitness.UserProfile;
import util.NetworkUtils;

public class DayRecord
{
   /**
    * Plain holder of whole-minute sleep figures filled by getSleepStages; as a non-static inner
    * class it can only be created through a DayRecord instance.
    */
   public class SleepStages {
     public long deepMinutes;
     public long lightMinutes;
     public long remMinutes;
     public long awakeMinutes;
     public long totalMinutes;
     /**
      * Percent of deep plus REM minutes in the total, truncated; 0 when the total is 0.
      */
     public long efficiency;
   }
  
  private long recordId;
  private long date;
  private long recordTime;
  private long duration;
  private long calories;
  private long deepSleepTime;
  private long liteSleepTime;
  private long remSleepTime;
  private long insoTime;
  private long totalSleepTime;
  private long sleepQuality;
  private long steps;
  private long activityLevel;
  private long extraId;
  private int sex;
  private int age;
  private float height;
  private float weight;
  private double distance;
  private long activeTime;   
  private long movingTime;
  private long maxSpeed;
  private long avgSpeed;
  private long avgMovingSpeed;
  private long minPace;
  private long avgPace;
  private float stepLength;
  private long jumps;   
  private long avgCadence;
  private long maxCadence;
  private long jumpAvgHeight;   
  private long cadenceCount;
  private long hardDegree;
  private long fatBurn;
  private double movingDistance;
  private double activeDistance;
  /**
   * Starts at the not-evaluated marker that updateCompFlags tests for; parseJson, setComFlag and
   * setGoalFlags overwrite it. A JSON without comflg sets it to 0, which counts as evaluated with
   * no goal reached.
   */
  private long comFlag = 0x00ff0000;
  /**
   * Any negative value means not loaded yet: getCompSteps, getCompCalories and getCompDistance
   * query the store only then, so a loaded 0 is kept and not asked for again.
   */
  private long compSteps = -1;
  private long compCalories = -1;
  private long convertedCalories;
  private double compDistance = -1;
  /**
   * Same starting marker as comFlag, but the code here only reads it from JSON, writes it to JSON
   * and copies it.
   */
  private long compFlag = 0x00ff0000;
 
  /**
   * Initial -1; buildForDay leaves it so, while parseJson writes 0 when dtid is missing.
   */
  private long dayTypeId = -1;
  private long timeZoneOffset = -100000;
  private String country;
  private short userMaxHeartRate = -1;
  /**
   * A year of -1 makes getResolvedTime fall back to date; buildForDay sets all three to -1, so its
   * records resolve to date.
   */
  private int year = -1;
  private int month = -1;
  private int day = -1;
  /**
   * Integer fallback for resting heart rate, used by getRestHr and getRestHrValue while
   * restHrValue is -1; -1 in both means none.
   */
  private int restHrBase   = -1;
  private long  restHrStart        = -1;
  private long  restHrEnd          = -1;
  private int restHrType = -1;
  /**
   * -1 marks a zone time not computed; fillZoneTimes keeps the stored times only when all seven
   * differ from -1.
   */
  private int zone0Time = -1;
  private int zone1Time = -1;
  private int zone2Time = -1;
  private int zone3Time = -1;
  private int zone4Time = -1;
  private int zone5Time = -1;
  private int zone6Time = -1;

  /**
   * Integer fallback for the sleep minimum heart rate, used while sleepMinHrValue is -1.
   */
  private int sleepMinHrBase = -1;
  private float restHrValue = -1;
  private float sleepMinHrValue = -1;
  /**
   * Fills daily from the JSON text and returns true, or returns false with daily unchanged when
   * the text cannot be parsed. Absent keys take the org.json defaults: 0 for ints and longs, NaN
   * for doubles (so height, weight and the heart-rate floats become NaN), and an empty string for
   * cnty.
   */
  public static boolean parseJson(DayRecord daily, String jsonString)
  {
    try 
    {
      JSONObject jParentObject = new JSONObject(jsonString);

      // getString throws when OS is absent; the empty catch keeps that from failing the parse, and
      // the value is not kept.
      try { jParentObject.getString("OS"); } catch (Exception e) { /* NOP */ }

      // usr, ver and id are read but not stored, so daily keeps its own recordId.
      jParentObject.optString("usr");
      jParentObject.optInt ("ver");
      jParentObject.optLong ("id");

      daily.setDate(jParentObject.optLong ("dt"));
      daily.setRecordTime(jParentObject.optLong ("rectm"));
      daily.setDuration(jParentObject.optLong ("dur"));
      daily.setCalories(jParentObject.optLong ("cal"));
      daily.setSteps(jParentObject.optLong ("stp"));
      daily.setDeepSleepTime(jParentObject.optLong ("deeptm"));
      daily.setLiteSleepTime(jParentObject.optLong ("litetm"));
      daily.setRemSleepTime(jParentObject.optLong ("remtm"));
      daily.setInsoTime(jParentObject.optLong ("insotm"));
      daily.setTotalSleepTime(jParentObject.optLong ("totaltm"));
      daily.setSleepQuality(jParentObject.optLong ("slpqlty"));
      daily.setActivityLevel(jParentObject.optLong ("actlvl"));

      daily.setSex(jParentObject.optInt ("sex"));
      daily.setAge(jParentObject.optInt ("age"));
      daily.setHeight((float)jParentObject.optDouble ("ht"));
      daily.setWeight((float)jParentObject.optDouble("wt"));
      daily.setDistance(jParentObject.optDouble("dis"));
      daily.setMovingTime(jParentObject.optLong("motm"));
      daily.setMovingDistance(jParentObject.optDouble("modis"));
      daily.setActiveTime(jParentObject.optLong("acttm"));
      daily.setActiveDistance(jParentObject.optDouble("actdis"));
      daily.setMaxSpeed(jParentObject.optLong("maxspd"));
      daily.setAvgSpeed(jParentObject.optLong("avgspd"));
      daily.setAvgMovingSpeed(jParentObject.optLong("avgmospd"));
      daily.setMinPace(jParentObject.optLong("minpa"));
      daily.setAvgPace(jParentObject.optLong("avgpa"));
      daily.setStrideLength((float)jParentObject.optDouble ("stplen"));
      daily.setJumps(jParentObject.optLong("jmp"));   
      daily.setAvgCadence(jParentObject.optLong("stpavgcad"));
      daily.setMaxCadence(jParentObject.optLong("stpmaxcad"));
      daily.setJumpAvgHeight(jParentObject.optLong("jmpavght"));   
      daily.setCadenceCount(jParentObject.optLong("stpcadcnt"));
      daily.setHardDegree(jParentObject.optLong("hddeg"));
      daily.setFatBurn(jParentObject.optLong("fatburn"));

      // cmpflg goes to compFlag and comflg below goes to comFlag; the two keys differ by one
      // letter.
      daily.setCompFlag(jParentObject.optLong("cmpflg"));
      daily.setCompSteps(jParentObject.optLong("comstp"));
      daily.setCompCalories(jParentObject.optLong("comcal"));
      daily.setCompDistance(jParentObject.optDouble("comdis"));
      daily.setComFlag (jParentObject.optLong("comflg"));
      daily.setDayTypeId(jParentObject.optLong("dtid"));
      daily.setTimeZoneOffset(jParentObject.optLong("tmzo"));
      // dst defaults to -1 when absent, unlike the other longs, which default to 0.
      daily.setDstOffset(jParentObject.optLong("dst", -1));
      daily.setCountry(jParentObject.optString("cnty"));
      // The int is narrowed to short, so values outside the short range wrap.
      daily.setUserMaxHeartRate((short)jParentObject.optInt("usrmaxhr"));

      // Absent date keys give 0, not -1, so getResolvedTime then calls
      // NetworkUtils.fromYearMonthDay(0, 0, 0) instead of using date.
      daily.setYear(jParentObject.optInt ("yyyy"));
      daily.setMonth(jParentObject.optInt ("mm"));
      daily.setDay(jParentObject.optInt ("dd"));
      daily.setRestHrValue((float)jParentObject.optDouble("rhrval"));
      daily.setRestHrStart (jParentObject.optLong ("rhrbgn"));
      daily.setRestHrEnd (jParentObject.optLong ("rhrend"));
      daily.setRestHrType (jParentObject.optInt ("rhrtyp"));

      daily.setZone0Time(jParentObject.optInt ("zo0tm"));
      daily.setZone1Time(jParentObject.optInt ("zo1tm"));
      daily.setZone2Time(jParentObject.optInt ("zo2tm"));
      daily.setZone3Time(jParentObject.optInt ("zo3tm"));
      daily.setZone4Time(jParentObject.optInt ("zo4tm"));
      daily.setZone5Time(jParentObject.optInt ("zo5tm"));
      daily.setZone6Time(jParentObject.optInt ("zo6tm"));

      daily.setSleepMinHrValue((float)jParentObject.optDouble ("slpdpminhr"));
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Serializes the record as a JSON string, or returns an empty string when a put throws; org.json
   * rejects NaN and infinite numbers, so a record with NaN height or weight, as parseJson leaves
   * for missing keys, gives an empty string. With a non-null context, usr comes from the loaded
   * profile and a DataManager lets the combined getters load and save missing values as a side
   * effect; with a null context usr is "-1" and those values are written as stored.
   */
  public static String toJson(Context dc, DayRecord dayRecord)
  {
    String w1 = "";
    UserProfile user = null;
    DataManager db = null;
    if (null != dc)
    {
      user = UserProfile.load(dc);
      db = new DataManager(dc);
    }
    JSONObject jsonROOT = new JSONObject();

    try{
      jsonROOT.put("OS", "Android");
      jsonROOT.put("usr", (null != user) ? user.uid : "-1");
      jsonROOT.put("ver", 1);
      jsonROOT.put("id", dayRecord.getRecordId());
      jsonROOT.put("dt", dayRecord.getDate());
      jsonROOT.put("rectm", dayRecord.getRecordTime());
      jsonROOT.put("dur", dayRecord.getDuration());
      // The raw calorie count, not rounded to a thousand.
      jsonROOT.put("cal", dayRecord.getCalories(false));
      jsonROOT.put("stp", dayRecord.getSteps());
      jsonROOT.put("deeptm", dayRecord.getDeepSleepTime());
      jsonROOT.put("litetm", dayRecord.getLiteSleepTime());
      jsonROOT.put("remtm", dayRecord.getRemSleepTime());
      jsonROOT.put("insotm", dayRecord.getInsoTime());
      jsonROOT.put("totaltm", dayRecord.getTotalSleepTime());
      jsonROOT.put("slpqlty", dayRecord.getSleepQuality());
      jsonROOT.put("actlvl", dayRecord.getActivityLevel());

      jsonROOT.put("sex", dayRecord.getSex());
      jsonROOT.put("age", dayRecord.getAge());
      jsonROOT.put("ht", dayRecord.getHeight());
      jsonROOT.put("wt", dayRecord.getWeight());
      jsonROOT.put("dis", dayRecord.getDistance());
      jsonROOT.put("motm", dayRecord.getMovingTime());
      jsonROOT.put("modis", dayRecord.getMovingDistance());
      jsonROOT.put("acttm", dayRecord.getActiveTime());
      jsonROOT.put("actdis", dayRecord.getActiveDistance());   
      jsonROOT.put("maxspd", dayRecord.getMaxSpeed());
      jsonROOT.put("avgspd", dayRecord.getAvgSpeed());
      jsonROOT.put("avgmospd", dayRecord.getAvgMovingSpeed());
      jsonROOT.put("minpa", dayRecord.getMinPace());
      jsonROOT.put("avgpa", dayRecord.getAvgPace());
      jsonROOT.put("stplen", dayRecord.getStrideLength());
      jsonROOT.put("jmp", dayRecord.getJumps());   
      jsonROOT.put("stpavgcad", dayRecord.getAvgCadence());
      jsonROOT.put("stpmaxcad", dayRecord.getMaxCadence());
      jsonROOT.put("jmpavght", dayRecord.getJumpAvgHeight());   
      jsonROOT.put("stpcadcnt", dayRecord.getCadenceCount());
      jsonROOT.put("hddeg", dayRecord.getHardDegree());
      jsonROOT.put("fatburn", dayRecord.getFatBurn());

      jsonROOT.put("cmpflg", dayRecord.getCompFlag());
      jsonROOT.put("comstp", dayRecord.getCompSteps(db));
      jsonROOT.put("comcal", dayRecord.getCompCalories(db));
      jsonROOT.put("comdis", dayRecord.getCompDistance(db));
      jsonROOT.put("comflg", dayRecord.getComFlag());
      jsonROOT.put("dtid", dayRecord.getDayTypeId());
      jsonROOT.put("tmzo", dayRecord.getTimeZoneOffset());
      jsonROOT.put("dst", dayRecord.getDstOffset());
      jsonROOT.put("cnty", dayRecord.getCountry());
      jsonROOT.put("usrmaxhr", dayRecord.getUserMaxHeartRate());

      jsonROOT.put("yyyy", dayRecord.getYear());
      jsonROOT.put("mm", dayRecord.getMonth());
      jsonROOT.put("dd", dayRecord.getDay());
      // Writes the float value or, through getRestHrValue's fallback, the base; e.g. value -1 and
      // base 58 give 58.0. The second branch only runs when both are -1, and then also yields -1.
      double restHRValue = dayRecord.getRestHrValue();
      jsonROOT.put("rhrval", (restHRValue == -1) ? dayRecord.getRestHr() : restHRValue);
      jsonROOT.put("rhrbgn", dayRecord.getRestHrStart());
      jsonROOT.put("rhrend", dayRecord.getRestHrEnd());
      jsonROOT.put("rhrtyp", dayRecord.getRestHrType());

      jsonROOT.put("zo0tm", dayRecord.getZone0Time());
      jsonROOT.put("zo1tm", dayRecord.getZone1Time());
      jsonROOT.put("zo2tm", dayRecord.getZone2Time());
      jsonROOT.put("zo3tm", dayRecord.getZone3Time());
      jsonROOT.put("zo4tm", dayRecord.getZone4Time());
      jsonROOT.put("zo5tm", dayRecord.getZone5Time());
      jsonROOT.put("zo6tm", dayRecord.getZone6Time());

      // Same fallback as for rhrval, applied to the sleep minimum heart rate.
      double minHRValue = dayRecord.getSleepMinHrValue();
      jsonROOT.put("slpdpminhr", (minHRValue == -1) ? dayRecord.getSleepMinHr() : minHRValue);

      w1 = jsonROOT.toString();
    } catch (Exception e) {
      // NOP
    }

    return w1;
  }


  /**
   * Builds a new, unsaved record spanning tbegin to tend with sex, age, weight and height filled
   * and everything else at its initial value; sex is 1 only when the gender setting is "male",
   * else 0. A tbegin of 0 stands for the current day, whose start and end replace both arguments.
   */
  public static DayRecord buildForDay(Context context, DataManager db, long tbegin, long tend) {
    DayRecord takenSleep = new DayRecord();
    AppSettings sett = AppSettings.getInstance(context);

    float weight = -1.0f;
    float height = -1.0f;

    if (tbegin == 0) {
      tbegin = NetworkUtils.getDayStart(NetworkUtils.toSeconds(Calendar.getInstance().getTime()));
      tend = NetworkUtils.getDayEnd(tbegin);
    }
    long dur = tend - tbegin;

    takenSleep.setDate(tbegin);
    takenSleep.setYear(-1);
    takenSleep.setMonth(-1);
    takenSleep.setDay(-1);
    takenSleep.setRecordTime(tbegin);
    takenSleep.setDuration(dur);

    // fill in some parameters
    takenSleep.setSex(sett.getGender().equals("male") ? 1 : 0);

    int age = sett.getAge();
    takenSleep.setAge(age);

    // Uses the caller's store when given, otherwise opens one for this call.
    DataManager db2 = (db != null)? db : new DataManager(context);
    // A stored value of -1 leaves weight at -1; any other value is divided by 1000, e.g. 72500
    // gives 72.5.
    int weightObj = db2.getDayValue(tbegin);
    if (weightObj != -1)
      weight = (float) weightObj / 1000;

    // For today the settings supply the height and, when no stored value exists, the weight. For
    // other days the height comes from the record getItemNearest returns for tend and stays -1
    // when there is none, while a missing weight stays -1.
    if (NetworkUtils.isSameDay(NetworkUtils.toDate(tbegin), Calendar.getInstance().getTime())) {
      height = sett.getHeight();
      if (weight == -1.0f)
        weight = sett.getWeight();
    } else {
      DayRecord item = db2.getItemNearest(tend, 1);
      if (item != null)
        height = item.getHeight();
    }

    takenSleep.setWeight(weight);
    takenSleep.setHeight(height);
    return takenSleep;
  }

  public int getDay()
  {
    return day;
  }

  public void setActiveTime(long activeTime)
  {
    this.activeTime = activeTime;
  }

  public void setWeight(float weight)
  {
    this.weight = weight;
  }

  public long getRecordId()
  {
    return recordId;
  }

  public void setActivityLevel(long activityLevel)
  {
    this.activityLevel = activityLevel;
  }

  public void setYear(int year)
  {
    this.year = year;
  }

  /**
   * Returns date while year is -1, otherwise the time NetworkUtils builds from year, month and
   * day; only year is tested, so month and day are passed as they are.
   */
  public long getResolvedTime()
  {
    if (getYear() == -1)
      return getDate();
    else
      return NetworkUtils.fromYearMonthDay(getYear(), getMonth(), getDay());
      
  }

  public void setAge(int age)
  {
    this.age = age;
  }

  public void setZone0Time(int zone0Time)
  {
    this.zone0Time = zone0Time;
  }

  public double getDistance()
  {
    return distance;
  }

  public void setAvgMovingSpeed(long avgMovingSpeed)
  {
    this.avgMovingSpeed = avgMovingSpeed;
  }

  public void setZone1Time(int zone1Time)
  {
    this.zone1Time = zone1Time;
  }

  public long getDuration()
  {
    return duration;
  }

  public void setAvgPace(long avgPace)
  {
    this.avgPace = avgPace;
  }

  public void setZone2Time(int zone2Time)
  {
    this.zone2Time = zone2Time;
  }

  public long getFatBurn()
  {
    return fatBurn;
  }

  public void setAvgSpeed(long avgSpeed)
  {
    this.avgSpeed = avgSpeed;
  }

  public void setZone3Time(int zone3Time)
  {
    this.zone3Time = zone3Time;
  }

  public long getHardDegree()
  {
    return hardDegree;
  }

  public void setCalories(long calories)
  {
    this.calories = calories;
  }

  public void setZone4Time(int zone4Time)
  {
    this.zone4Time = zone4Time;
  }

  public float getHeight()
  {
    return height;
  }

  public void setCompCalories(long compCalories)
  {
    this.compCalories = compCalories;
  }

  public void setZone5Time(int zone5Time)
  {
    this.zone5Time = zone5Time;
  }

  public long getExtraId()
  {
    return extraId;
  }

  public void setCompDistance(double compDistance)
  {
    this.compDistance = compDistance;
  }

  public void setZone6Time(int zone6Time)
  {
    this.zone6Time = zone6Time;
  }

  public void setComFlag(long comFlag) { this.comFlag = comFlag; }

  /**
   * Resets all seven zone times to -1 and saves the record through a new DataManager, so the
   * stored copy also loses them and the next fillZoneTimes recomputes them.
   */
  public void clearZones(Context context)
  {
    DataManager dataManager = new DataManager(context);
    setZone0Time(-1);
    setZone1Time(-1);
    setZone2Time(-1);
    setZone3Time(-1);
    setZone4Time(-1);
    setZone5Time(-1);
    setZone6Time(-1);
    dataManager.saveItem(this);
  }

  public long getJumps()
  {
    return jumps;
  }

  public void setCompSteps(long compSteps)
  {
    this.compSteps = compSteps;
  }

  public long getMaxSpeed()
  {
    return maxSpeed;
  }

  public void setCompFlag(long compFlag) { this.compFlag = compFlag; }

  public long getMinPace()
  {
    return minPace;
  }

  public void setCountry(String country)
  {
    this.country = country;
  }

  public int getMonth()
  {
    return month;
  }

  public void setDate(long date)
  {
    this.date = date;
  }

  public double getMovingDistance() {
    return movingDistance;
  }

  public void setDayTypeId(long dayTypeId)
  {
    this.dayTypeId = dayTypeId;
  }

  public long getMovingTime()
  {
    return movingTime;
  }

  public void setDay(int day)
  {
    this.day = day;
  }

  public long getRestHrStart()
  {
    return restHrStart;
  }

  public void setRecordId(long recordId)
  {
    this.recordId = recordId;
  }

  /**
   * Builds text like "(52)[1],01:10:00-05:30:00": the number in parentheses is getSleepMinHr,
   * followed by the rest type and the start and end times formatted in the default time zone.
   */
  public String getRestHrSummary()
  {
    int  hr = getSleepMinHr();
    int rtype = getRestHrType();
    long    ts1 = getRestHrStart();
    long    ts2 = getRestHrEnd();

    DateFormat sdf = new SimpleDateFormat("HH:mm:ss",Locale.US);
    return String.format("(%d)[%d],%s-%s",hr,rtype, sdf.format(NetworkUtils.toDate(ts1)),
        sdf.format(NetworkUtils.toDate(ts2)));
  }

  public void setDistance(double distance)
  {
    this.distance = distance;
  }

  public long getRestHrEnd()
  {
    return restHrEnd;
  }

  public void setDuration(long duration)
  {
    this.duration = duration;
  }

  public int getRestHrType()
  {
    return restHrType;
  }

  public void setFatBurn(long fatBurn)
  {
    this.fatBurn = fatBurn;
  }

  /**
   * Rounds the float half up for positive values, e.g. 57.5 gives 58 and 57.4 gives 57; while the
   * value is -1 the int base is returned as is.
   */
  public int getRestHr()
  {
    if (restHrValue != -1)
      return (int)(restHrValue + 0.5);
    else
      return restHrBase;
  }

  public void setHardDegree(long hardDegree)
  {
    this.hardDegree = hardDegree;
  }

  /**
   * Returns the unrounded float, or the base widened to float while the value is -1.
   */
  public float getRestHrValue()
  {
    if (restHrValue != -1)
      return restHrValue;
    else
      return restHrBase;
  }

  public void setHeight(float height)
  {
    this.height = height;
  }

  public long getRecordTime()
  {
    return recordTime;
  }

  public void setExtraId(long extraId)
  {
    this.extraId = extraId;
  }

  public int getSex()
  {
    return sex;
  }

  public void setJumpAvgHeight(long jumpAvgHeight)
  {
    this.jumpAvgHeight = jumpAvgHeight;
  }

  /**
   * Same rounding and fallback as getRestHr, applied to the sleep minimum heart rate.
   */
  public int getSleepMinHr()
  {
    if (sleepMinHrValue != -1)
      return (int)(sleepMinHrValue + 0.5);
    else
      return sleepMinHrBase;
  }

  public void setJumps(long jumps)
  {
    this.jumps = jumps;
  }

  public float getSleepMinHrValue()
  {
    if (sleepMinHrValue != -1)
      return sleepMinHrValue;
    else
      return sleepMinHrBase;
  }

  public void setMaxSpeed(long maxSpeed)
  {
    this.maxSpeed = maxSpeed;
  }


  /**
   * Rates the given distance against a calorie-based threshold: 2 below it, 1 below twice it, 0
   * otherwise, and 2 for any distance up to 0. The 60 and the division by 60 cancel, so the
   * threshold is getCalorieRate(...) * 2 * movingTime; e.g. a rate of 0.02 and 600 give 24, so a
   * distance of 30 rates 1. The parameters shadow the fields of the same names.
   */
  public long rateDualCalorie(long movingDistance, long movingTime, long sleepTime, long steps)
  {
    if((long)movingDistance <= 0)
      return 2;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
    Calendar calStart = Calendar.getInstance();
    Calendar calEnd = Calendar.getInstance();

    double thresh = NetworkUtils.getCalorieRate(getSex() != 0, this.getWeight(), this.getHeight(),this.getAge()) * 2.0 * 60.0 * (movingTime / 60.0);
    if( (double) movingDistance < 1.0 * thresh)
      return 2;
    else if( (double) movingDistance < 2.0 * thresh)
      return 1;
    else
      return 0;

  }

  public long getDeepSleepTime()
  {
    return deepSleepTime;
  }

  public void setMinPace(long minPace)
  {
    this.minPace = minPace;
  }


  /**
   * Bounds come from the minutes of movingTime and the stride length field: below 60 * minutes *
   * stepLength / 100 rates 2, up to 90 * minutes * stepLength / 100 rates 1, and above that rates
   * 0. E.g. 600 and a stride of 70 give 420 and 630, so a distance of 500 rates 1. A stride of 0
   * makes every positive distance rate 0.
   */
  public long rateByCoef(long movingDistance, long movingTime, long sleepTime, long steps)
  {
    if((long)movingDistance <= 0)
      return 2;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
    Calendar calStart = Calendar.getInstance();
    Calendar calEnd = Calendar.getInstance();

    double thresh = movingTime / 60.0;
    if((double)movingDistance < 60.0 * thresh * this.stepLength / 100.0)
      return 2;
    else if((double)movingDistance <= thresh * 90 * this.stepLength / 100.0)
      return 1;
    else
      return 0;
  }
  /**
   * Stage minutes are truncated, e.g. 3659 seconds gives 60, while the total is rounded to the
   * nearest minute by adding 30 first; awake is what the total leaves after the three stages. E.g.
   * deep 3600, light 7200, REM 1800 and total 13500 give 60, 120, 30, a total of 225, awake 15 and
   * efficiency 40.
   */
  public SleepStages getSleepStages() {
    SleepStages stages = new SleepStages();
    stages.deepMinutes = deepSleepTime / 60;
    stages.lightMinutes = liteSleepTime / 60;
    stages.remMinutes = remSleepTime / 60;
    stages.totalMinutes = (long) (totalSleepTime + 30) / 60;
    stages.awakeMinutes = stages.totalMinutes - (stages.deepMinutes + stages.lightMinutes + stages.remMinutes);
    if (stages.totalMinutes == 0)
      stages.efficiency = 0;
    else
      stages.efficiency = (long) ((double)(stages.deepMinutes + stages.remMinutes) / (double) stages.totalMinutes * 100);
    return stages;
  }

  public void setMonth(int month)
  {
    this.month = month;
  }

  /**
   * Same scheme as rateByCoef without the stride: the bounds are 60 and 90 times the minutes of
   * movingTime, e.g. 600 gives 600 and 900.
   */
  public long rateByTime(long movingDistance, long movingTime, long sleepTime, long steps)
  {
    if((long)movingDistance <= 0)
      return 2;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
    Calendar calStart = Calendar.getInstance();
    Calendar calEnd = Calendar.getInstance();

    double thresh = movingTime / 60.0;
    if( (double) movingDistance < 60.0 * thresh)
      return 2;
    else if( (double) movingDistance <= thresh * 90)
      return 1;
    else
      return 0;

  }


  public long getInsoTime()
  {
    return insoTime;
  }

  public void setMovingDistance(double movingDistance)
  {
    this.movingDistance = movingDistance;
  }

  /**
   * Sums each zone's time over every workout of the resolved day, stores the sums and saves the
   * record. For today the zones are cleared and saved first, so they are recomputed on each call;
   * for other days the stored sums are kept when all seven are set. The day test uses the resolved
   * time before it is moved to the day start.
   */
  public void fillZoneTimes(Context context)
  {
    long tbegin = getResolvedTime();

    if (NetworkUtils.isSameDay(NetworkUtils.toDate(tbegin), Calendar.getInstance().getTime()))
      clearZones(context);

    int zt0 = getZone0Time();
    int zt1 = getZone1Time();
    int zt2 = getZone2Time();
    int zt3 = getZone3Time();
    int zt4 = getZone4Time();
    int zt5 = getZone5Time();
    int zt6 = getZone6Time();
    if (zt0 != -1 && zt1 != -1 && zt2 != -1 && zt3 != -1 && zt4 != -1 && zt5 != -1 && zt6 != -1)
      return;

    tbegin = NetworkUtils.getDayStart(tbegin);
    DataManager db = new DataManager(context);

    // sum the heart-rate zone times of all workouts of the day
    int multi[] = new int[7];
    // The end is the day start plus 86399, so the next day's start itself lies outside the range.
    List<WorkoutSummary2> items = db.getEntriesInRange(tbegin, tbegin + 86400L - 1);
    for (WorkoutSummary2 ws : items)
    {
      long sesssionId = ws.getWorkoutId();
      int hrMtx = ws.getUserMaxHeartRate();
      // A workout without a positive stored maximum heart rate gets one from WorkoutTracker, based
      // on its age and whether its sex is 1.
      if (hrMtx <= 0)
        hrMtx = WorkoutTracker.getMaxHeartRate(ws.getAge(), ws.getSex() == 1);
        // The list must hold at least seven values, one per zone in order, since indexes 0 to 6
        // are read.
        List<Integer> dd = WorkoutTracker.getHrZoneTimeFromDb(db, sesssionId, hrMtx);
      for (int i = 0; i < 7; i++)
        multi[i] += dd.get(i);
    }

    setZone0Time(multi[0]);
    setZone1Time(multi[1]);
    setZone2Time(multi[2]);
    setZone3Time(multi[3]);
    setZone4Time(multi[4]);
    setZone5Time(multi[5]);
    setZone6Time(multi[6]);
    db.saveItem(this);
  }

  public long getLiteSleepTime()
  {
    return liteSleepTime;
  }

  public void setMovingTime(long movingTime)
  {
    this.movingTime = movingTime;
  }

  public long getSleepQuality()
  {
    return sleepQuality;
  }

  public void setRestHrStart(long restHrStart)
  {
    this.restHrStart = restHrStart;
  }

  /**
   * Copies every value except recordId, date, extraId and convertedCalories. The combined getters
   * get a null store, so nothing is loaded or saved. The heart-rate bases take the source's
   * rounded getters, not its bases: value 57.6 with base -1 gives base 58 and value 57.6, and
   * value -1 with base 58 gives value 58.0.
   */
  public void copyFrom(DayRecord source)
  {
    this.recordTime = source.getRecordTime();
    this.duration = source.getDuration();
    this.calories = source.getCalories(false);
    this.steps = source.getSteps();
    this.deepSleepTime = source.getDeepSleepTime();
    this.liteSleepTime = source.getLiteSleepTime();
    this.remSleepTime = source.getRemSleepTime();
    this.insoTime = source.getInsoTime();
    this.totalSleepTime = source.getTotalSleepTime();
    this.sleepQuality = source.getSleepQuality();
    this.activityLevel = source.getActivityLevel();
    this.sex = source.getSex();
    this.age = source.getAge();
    this.height = source.getHeight();
    this.weight = source.getWeight();
    this.distance = source.getDistance();
    this.movingTime = source.getMovingTime();
    this.movingDistance = source.getMovingDistance();
    this.activeTime = source.getActiveTime();
    this.activeDistance = source.getActiveDistance();
    this.maxSpeed = source.getMaxSpeed();
    this.avgSpeed = source.getAvgSpeed();
    this.avgMovingSpeed = source.getAvgMovingSpeed();
    this.minPace = source.getMinPace();
    this.avgPace = source.getAvgPace();
    this.stepLength = source.getStrideLength();
    this.jumps = source.getJumps();
    this.avgCadence = source.getAvgCadence();
    this.maxCadence = source.getMaxCadence();
    this.jumpAvgHeight = source.getJumpAvgHeight();
    this.cadenceCount = source.getCadenceCount();
    this.hardDegree = source.getHardDegree();
    this.fatBurn = source.getFatBurn();
    this.compFlag = source.getCompFlag();
    this.compSteps = source.getCompSteps(null);
    this.compCalories = source.getCompCalories(null);
    this.compDistance = source.getCompDistance(null);
    this.comFlag = source.getComFlag();
    this.dayTypeId = source.getDayTypeId();
    this.timeZoneOffset = source.getTimeZoneOffset();
    this.dstOffset = source.getDstOffset();
    this.timeZoneId = source.getTimeZoneId();
    this.country = source.getCountry();
    this.userMaxHeartRate = source.getUserMaxHeartRate();
    this.year = source.getYear();
    this.month = source.getMonth();
    this.day = source.getDay();
    this.restHrBase = source.getRestHr();
    this.restHrStart = source.getRestHrStart();
    this.restHrEnd = source.getRestHrEnd();
    this.restHrType = source.getRestHrType();
    this.zone0Time = source.getZone0Time();
    this.zone1Time = source.getZone1Time();
    this.zone2Time = source.getZone2Time();
    this.zone3Time = source.getZone3Time();
    this.zone4Time = source.getZone4Time();
    this.zone5Time = source.getZone5Time();
    this.zone6Time = source.getZone6Time();
    this.sleepMinHrBase = source.getSleepMinHr();
    this.sleepMinHrValue = source.getSleepMinHrValue();
    this.restHrValue = source.getRestHrValue();
  }

  public long getRemSleepTime()
    {
        return remSleepTime;
    }

  public void setRestHrEnd(long restHrEnd)
  {
    this.restHrEnd = restHrEnd;
  }

  public long getTotalSleepTime()
  {
    return totalSleepTime;
  }

  public void setRestHrType(int restHrType)
  {
    this.restHrType = restHrType;
  }

  public double getActiveDistance() {
    return activeDistance;
  }

  public long getAvgCadence()
  {
    return avgCadence;
  }

  public void setRestHrBase(int restHrBase)
  {
    this.restHrBase = restHrBase;
  }

  public long getActiveTime()
  {
    return activeTime;
  }

  public long getCadenceCount()
  {
    return cadenceCount;
  }

  public void setRestHrValue(float restHrValue)
  {
    this.restHrValue = restHrValue;
  }

  public long getActivityLevel()
  {
    return activityLevel;
  }

  public float getStrideLength()
  {
    return stepLength;
  }

  public void setRecordTime(long recordTime)
  {
    this.recordTime = recordTime;
  }

  public int getAge()
  {
    return age;
  }

  public long getMaxCadence()
  {
    return maxCadence;
  }

  public void setSex(int sex)
  {
    this.sex = sex;
  }

  public long getAvgMovingSpeed()
  {
    return avgMovingSpeed;
  }

  public long getSteps()
  {
    return steps;
  }

  public void setSleepMinHrBase(int sleepMinHrBase)
  {
    this.sleepMinHrBase = sleepMinHrBase;
  }

  public long getAvgPace()
  {
    return avgPace;
  }

  public long getTimeZoneOffset()
  {
    return timeZoneOffset;
  }

  public void setSleepMinHrValue(float sleepMinHrValue)
  {
    this.sleepMinHrValue = sleepMinHrValue;
  }

  public long getAvgSpeed()
  {
    return avgSpeed;
  }

  public short getUserMaxHeartRate()
  {
    return userMaxHeartRate;
  }

  public void setDeepSleepTime(long deepSleepTime)
    {
        this.deepSleepTime = deepSleepTime;
    }

    /**
     * Divides height by 100 before squaring, e.g. weight 72.5 and height 180 give 72.5 / (1.8 *
     * 1.8), about 22.4; returns -1 when either value is the -1 marker.
     */
    public float computeBmi()
    {
      float weight = this.getWeight();
      float height = this.getHeight();
      float heightM = height / 100;

      if (weight == -1 || height == -1)
        return -1;
      else
        return weight / (heightM * heightM);
    }

  public float getWeight()
  {
    return weight;
  }

  public void setInsoTime(long insoTime)
  {
    this.insoTime = insoTime;
  }

  /**
   * Maps the rounded BMI to 1 below 19, 2 up to 24.9, 3 up to 29.9 and 4 above, e.g. 22.4 gives 2;
   * getCategory reverses this order.
   */
  public int getBmiCategory()
  {
    float bmi = (float) computeBmi();
    float roundedBmi = (float) NetworkUtils.round(bmi);
    int bmiCatg = 1;

    if (roundedBmi < 19)
      bmiCatg = 1;
    else if(roundedBmi <= 24.9)
      bmiCatg = 2;
    else if(roundedBmi <= 29.9)
      bmiCatg = 3;
    else
      bmiCatg = 4;
    return bmiCatg;
  }

  /** The BMI category from the top: 1 obese, 2 overweight, 3 normal, 4 underweight; 0 while the BMI is unknown (-1). */
  public int getCategory()
  {
    return computeBmi() == -1 ? 0 : 5 - getBmiCategory();
  }

  public int getYear()
  {
    return year;
  }

  public void setLiteSleepTime(long liteSleepTime)
  {
    this.liteSleepTime = liteSleepTime;
  }

  /**
   * Only sex 1 is passed as true here, while rateDualCalorie passes true for any non-zero sex.
   */
  public double computeRate() {
    boolean sex = getSex() == 1;
    double k = NetworkUtils.getCalorieRate(sex, getWeight(), getHeight(), getAge());
    return k;
  }

  public int getZone0Time()
  {
    return zone0Time;
  }

  public void setSleepQuality(long sleepQuality)
  {
    this.sleepQuality = sleepQuality;
  }

  /**
   * With bigCendl true, rounds to the nearest thousand with halves going up: 12499 gives 12000 and
   * 12500 gives 13000. With false, returns the stored value.
   */
  public long getCalories(boolean bigCendl)
  {
    long v1 = calories;
    if (bigCendl)
     v1 = 1000L * (long) (0.5 + v1 / 1000.0);

    return v1;
  }

  public int getZone1Time()
  {
    return zone1Time;
  }

  public void setRemSleepTime(long remSleepTime)
    {
        this.remSleepTime = remSleepTime;
    }

  /**
   * While compCalories is negative and a store is given, looks it up with findNearestTime over the
   * day of date and saves the whole record; a lookup that is still negative is repeated on the
   * next call. Without a store the stored value, possibly -1, is returned.
   */
  public long getCompCalories(DataManager db)
  {
    if (db != null && compCalories < 0)
    {
      compCalories = db.findNearestTime(NetworkUtils.getDayStart(getDate()),NetworkUtils.getDayEnd(getDate()),105);
      db.saveItem(this);
    }
    return compCalories;
  }

  public int getZone2Time()
  {
    return zone2Time;
  }

  public void setTotalSleepTime(long totalSleepTime)
  {
    this.totalSleepTime = totalSleepTime;
  }

  /**
   * Same lazy load as getCompCalories; the looked-up value is divided by 100.0, e.g. 1234 gives
   * 12.34.
   */
  public double getCompDistance(DataManager db)
  {
    if (db != null && compDistance < 0)
    {
      compDistance = (double)db.findNearestTime(NetworkUtils.getDayStart(getDate()),NetworkUtils.getDayEnd(getDate()),109) / 100.0;
      db.saveItem(this);
    }
    return compDistance;
  }

  public int getZone3Time()
  {
    return zone3Time;
  }

  public void setAvgCadence(long avgCadence)
  {
    this.avgCadence = avgCadence;
  }

  @Override
    public String toString()
    {
        return "ID:" + recordId + "Date:" + date + "Calories:" + calories + "DeepSleep:" + deepSleepTime + "LiteSleep" + liteSleepTime + "Steps: " + steps + "Level: " + activityLevel;
    }

  public long getComFlag() { return comFlag; };

  public int getZone4Time()
  {
    return zone4Time;
  }

  public void setCadenceCount(long cadenceCount)
  {
    this.cadenceCount = cadenceCount;
  }

  /**
   * Same lazy load as getCompCalories, for the step count.
   */
  public long getCompSteps(DataManager db)
  {
    if (db != null && compSteps < 0)
    {
      compSteps = db.findNearestTime(NetworkUtils.getDayStart(getDate()),NetworkUtils.getDayEnd(getDate()),104);
      db.saveItem(this);
    }
    return compSteps;
  }

  public int getZone5Time()
  {
    return zone5Time;
  }

  /**
   * The stride length is kept in stepLength, which rateByCoef reads directly.
   */
  public void setStrideLength(float strideLength)
  {
    this.stepLength = strideLength;
  }

  public long getCompFlag() { return compFlag; }

  public int getZone6Time()
  {
    return zone6Time;
  }

  public void setMaxCadence(long maxCadence)
  {
    this.maxCadence = maxCadence;
  }

  public long getJumpAvgHeight()
  {
    return jumpAvgHeight;
  }

  /**
   * Never returns null: a null country reads as the empty string, so toJson writes "" for it.
   */
  public String getCountry()
  {
    return (country == null) ? "" : country;
  }

  // 0x00ff0000 marks flags not yet evaluated; bit 0 = steps reached, bit 1 = calories reached
  public boolean updateCompFlags(Context context, DataManager db) {
    // While the marker is set, loads the combined totals (which may save the record) and compares
    // them to the goals from AppSettings. If either goal is met, the flag becomes the bits of the
    // met goals, the record is saved and true is returned; otherwise the marker stays so the next
    // call checks again, and false is returned. db must be non-null when a goal is met, since it
    // is used to save. E.g. goals of 10000 steps and 500 calories with 12000 and 300 give flag 1.
    if (this.comFlag == 0x00ff0000L) {
      long compCalories = getCompCalories(db);
      long compSteps = getCompSteps(db);
      AppSettings appSettings = AppSettings.getInstance(context);
      int calorieWin = appSettings.getCalorieGoal();
      int stepsWin = appSettings.getStepGoal();
      if (compCalories >= calorieWin || compSteps >= stepsWin) {
        this.comFlag = 0;
        if (compSteps >= stepsWin)
          this.comFlag |= 1;
        if (compCalories >= calorieWin)
          this.comFlag |= 2;
        db.saveItem(this);
        return true;
      }
      return false;
    } else {
      // Once evaluated, true when bit 0 or bit 1 is set; other bits are ignored.
      return ((this.comFlag & 1) != 0 || (this.comFlag & 2) != 0);
    }
  }

  public void setSteps(long steps)
  {
    this.steps = steps;
  }

  public long getDate()
  {
    return date;
  }

  /**
   * True for any value other than 0, including -1 when no store is given and nothing was loaded.
   */
  public boolean hasCompCalories(DataManager db) {
    return getCompCalories(db) != 0;
  }

  public void setTimeZoneOffset(long timeZoneOffset)
  {
    this.timeZoneOffset = timeZoneOffset;
  }

  public long getDayTypeId()
  {
    return dayTypeId;
  }

  public void setActiveDistance(double activeDistance)
  {
    this.activeDistance = activeDistance;
  }

  public void setUserMaxHeartRate(short userMaxHeartRate)
  {
    this.userMaxHeartRate = userMaxHeartRate;
  }


  // ---- the names the trackers and screens use, each on the field that holds the value ----

  /** -1 until the tracker fills the day's zone fields (dstOffset, time zone and its id). */
  private long dstOffset = -1;
  private String timeZoneId;

  /**
   * getId, setId and getItemId read and write recordId.
   */
  public long getId() { return recordId; }
  public void setId(long id) { this.recordId = id; }
  public long getItemId() { return recordId; }
  /** The start of the record (a day's midnight for a day record). */
  public long getDayStart() { return date; }
  /** The time of the record's first reading, which the trackers set. */
  public long getStartTime() { return recordTime; }
  public void setStartTime(long time) { this.recordTime = time; }
  /**
   * Same field as getDayStart.
   */
  public long getDayTime() { return date; }
  /** The day type: 1 a day record, 2 its backup, others as the trackers set them. */
  public long getStatus() { return dayTypeId; }
  public void setStatus(long status) { this.dayTypeId = status; }
  public long getTimeZone() { return timeZoneOffset; }
  public void setTimeZone(long offset) { this.timeZoneOffset = offset; }
  public long getDstOffset() { return dstOffset; }
  public void setDstOffset(long offset) { this.dstOffset = offset; }
  public String getTimeZoneId() { return timeZoneId; }
  public void setTimeZoneId(String id) { this.timeZoneId = id; }
  /**
   * getGender and setGender share the sex field with getSex and setSex.
   */
  public int getGender() { return sex; }
  public void setGender(int gender) { this.sex = gender; }
  public short getMaxHeartRate() { return userMaxHeartRate; }
  public void setMaxHeartRate(short rate) { this.userMaxHeartRate = rate; }
  /**
   * These read and write the raw float without the base fallback that getRestHrValue applies; e.g.
   * with value -1 and base 58 this reads -1.
   */
  public float getRestingHeartRate() { return restHrValue; }
  public void setRestingHeartRate(float rate) { this.restHrValue = rate; }
  /**
   * Writes the int base that the resting getters fall back to.
   */
  public void setAvgRestingHeartRate(int rate) { this.restHrBase = rate; }
  /**
   * Raw sleep minimum value, without the fallback to sleepMinHrBase.
   */
  public float getSleepHeartRate() { return sleepMinHrValue; }
  public void setSleepHeartRate(float rate) { this.sleepMinHrValue = rate; }
  /**
   * The sleep heart-rate start and end share restHrStart and restHrEnd with the resting-heart-rate
   * accessors.
   */
  public long getSleepHrStart() { return restHrStart; }
  public void setSleepHrStart(long time) { this.restHrStart = time; }
  public long getSleepHrEnd() { return restHrEnd; }
  public void setSleepHrEnd(long time) { this.restHrEnd = time; }
  /** Deep, light and REM sleep, the rest of the night awake, and the whole sleep, in seconds. */
  public long getSleepState1Time() { return deepSleepTime; }
  public void setSleepState1Time(long time) { this.deepSleepTime = time; }
  public long getSleepState2Time() { return liteSleepTime; }
  public void setSleepState2Time(long time) { this.liteSleepTime = time; }
  public long getSleepState3Time() { return remSleepTime; }
  public void setSleepState3Time(long time) { this.remSleepTime = time; }
  public long getSleepOtherTime() { return insoTime; }
  public void setSleepOtherTime(long time) { this.insoTime = time; }
  public long getSleepTime() { return totalSleepTime; }
  public void setSleepTime(long time) { this.totalSleepTime = time; }
  public long getSleepScore() { return sleepQuality; }
  public void setSleepScore(long score) { this.sleepQuality = score; }
  /**
   * Numbering here starts at 1: setZoneTime1 writes zone0Time, and so on up to setZoneTime7, which
   * writes zone6Time.
   */
  public void setZoneTime1(int time) { this.zone0Time = time; }
  public void setZoneTime2(int time) { this.zone1Time = time; }
  public void setZoneTime3(int time) { this.zone2Time = time; }
  public void setZoneTime4(int time) { this.zone3Time = time; }
  public void setZoneTime5(int time) { this.zone4Time = time; }
  public void setZoneTime6(int time) { this.zone5Time = time; }
  public void setZoneTime7(int time) { this.zone6Time = time; }
  /**
   * Active pace and speed share avgPace and avgSpeed; the pace at maximum speed is minPace.
   */
  public long getActivePace() { return avgPace; }
  public void setActivePace(long pace) { this.avgPace = pace; }
  public long getActiveSpeed() { return avgSpeed; }
  public void setActiveSpeed(long speed) { this.avgSpeed = speed; }
  public long getPaceAtMaxSpeed() { return minPace; }
  public void setPaceAtMaxSpeed(long pace) { this.minPace = pace; }
  /** Step events: their average cadence and their count. */
  public long getEventAverage() { return avgCadence; }
  public void setEventAverage(long value) { this.avgCadence = value; }
  public long getEventCount() { return cadenceCount; }
  public void setEventCount(long count) { this.cadenceCount = count; }
  /**
   * Same field as getExtraId, which TableHelper matches on.
   */
  public long getExtraValue() { return extraId; }
  public void setExtraValue(long value) { this.extraId = value; }
  /** The band's own totals, which the combined ones start from. */
  public void setDeviceSteps(long steps) { this.compSteps = steps; }
  public void setDeviceCalories(long calories) { this.compCalories = calories; }
  /**
   * Writes distance, the same field as setDistance.
   */
  public void setTotalDistance(double distance) { this.distance = distance; }
  /** Bit 0: steps goal reached, bit 1: calories goal reached. */
  public void setGoalFlags(long flags) { this.comFlag = flags; }
  /** The day's calories in kcal, as the activity tracker rounds them. */
  public void setConvertedCalories(long kcal) { this.convertedCalories = kcal; }
  /**
   * The int widens into the long activityLevel.
   */
  public void setIntensityLevel(int level) { this.activityLevel = level; }
  /** Uploaded (1) or not (0): the day's combined values have been loaded and saved. */
  public long getUploadState() { return compSteps >= 0 && compCalories >= 0 ? 1 : 0; }

  /**
   * Same as parseJson.
   */
  public static boolean parseFrom(DayRecord day, String json) {
    return parseJson(day, json);
  }

  /** Loads the combined values of the day again from the records and saves them. */
  public void refresh(Context context) {
    // After the reset each getter finds a negative value and a store, so all three lookups run and
    // the record is saved after each.
    DataManager db = new DataManager(context);
    compSteps = -1;
    compCalories = -1;
    compDistance = -1;
    getCompSteps(db);
    getCompCalories(db);
    getCompDistance(db);
  }

  /** Clears the stored heart-rate zone times and computes them again from the day's workouts. */
  public void reload(Context context) {
    // clearZones saves the -1 times, then fillZoneTimes finds them unset, recomputes and saves
    // again, so the store is written at least twice.
    clearZones(context);
    fillZoneTimes(context);
  }

  public static DayRecord load(Context context, DataManager db, long begin, long end) {
    // A begin of 0 builds a record for the current day; the result is not saved.
    return buildForDay(context, db, begin, end);
  }
}
