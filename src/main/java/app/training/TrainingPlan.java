package app.training;

import java.util.ArrayList;

/**
 * A training plan as the TrainingInfo table stores it, with its days (TrainingDayData), each day's
 * exercises (TrainingItem) and their actions (TrainingAction), and its weeks (TrainingWeekData).
 * The inner classes are not static: each belongs to a plan (plan.new PlanDay()).
 */
public class TrainingPlan {

    /** One exercise of a plan day (a TrainingItem row). */
    public class DayData {
        public long id;
        public int style;
        public long bgnTime;
        public double reachRate;
        public String comment;
        public int degree;
        public int workoutType;
        public String typeName;
        public ArrayList<TrainingAction> actions = new ArrayList<>();

        /** The planned seconds of the exercise: its actions' times (condition 0, -9999 when unset); 0 marks a rest. */
        public long getAmount() {
            long seconds = 0;
            for (TrainingAction action : actions) {
                if (action.valueAt(0) > 0) seconds += action.valueAt(0);
            }
            return seconds;
        }

        /** The exercise's workout type (the sport, as SportTypeDialog maps its rows). */
        public int getWorkoutType() { return workoutType; }
        /**
         * The exercise's kind, its style (TrainingStyle): the numbering TrainingListBuilder reads and
         * PlanAttr labels (0 a rest day's, 1 a timed session's, 3 reps, 4 and 11 distances), an index
         * into R.array.day_types.
         */
        public int getDayType() { return style; }

        /** The seconds the actions ask for (condition 0), unset (-9999) ones left out. */
        public long getTotalTime() {
            long total = 0;
            for (TrainingAction action : actions) {
                if (action.getValue(0) != -9999) total += action.getValue(0);
            }
            return total;
        }

        /** The number of sets: the actions, a repeated group's copies included. */
        public int getTotalSets() { return actions.size(); }
    }

    /** One day of the plan (a TrainingDayData row). */
    public class PlanDay {
        public long id;
        public long planId;
        public long order;
        public int year;
        public int month;
        public int day;
        public int weekday;
        public boolean hardDay;
        public boolean finished;
        public ArrayList<DayData> items = new ArrayList<>();
    }

    /** One week of the plan (a TrainingWeekData row). */
    public class ProfileUpdate {
        public long id;
        public long trainingId;
        public int weekType;
        public long duration;
        public long distance;
    }

    /** One step of an exercise (a TrainingAction row): what to do and until which bound. */
    public class TrainingAction {
        public int actionType;
        public boolean isAnd;
        public long[] conditions = new long[8];
        public int boundType;
        public long boundUpper;
        public long boundLower;
        public int loopCount;
        public int loopIndex;
        public int trainingStyle;
        public int trainingDegree;
        /** Set for an action the user skipped; a skipped action shows no text. */
        public boolean skipped;

        /** The action's i-th condition value. */
        public long getValue(int i) { return conditions[i]; }
        public long valueAt(int i) { return conditions[i]; }
        public long getLowerLimit() { return boundLower; }
        public long lowerBound() { return boundLower; }
        public long getUpperLimit() { return boundUpper; }
        public long upperBound() { return boundUpper; }
        /** The bounds as levels (-9999 when unset): the action starts at the lower and ends at the upper. */
        public long getStartLevel() { return boundLower; }
        public long getEndLevel() { return boundUpper; }
    }

    /** A weekday in the plan wizard: whether it is a training day, whether a hard one, and its sport. */
    public class DayRecord {
        public boolean active;
        public boolean primary;
        public int typeId;
        public String typeName;
    }

    /** Counts of a generated plan: training days and the two target ranges. */
    public class WeekStats {
        public int count;
        public int rangeOneLow;
        public int rangeOneHigh;
        public int rangeTwoLow;
        public int rangeTwoHigh;
        public DayRecord[] days;
    }

    /** A kind of exercise by workout type and name. */
    public class Exercise {
        public int type;
        public String name;
    }

    private long id = -1;
    private long createTime;
    private String name;
    private int goal;
    private int level;
    private int hardDay;
    private int status;
    private long trainingEndTime;
    private long completeTimeDuration;
    private long completeDistance;
    private int weightDiff;
    private int totalCount;
    private int finishCount;
    public int startYear;
    public int startMonth;
    public int startDay;
    public int endYear;
    public int endMonth;
    public int endDay;
    private ArrayList<PlanDay> dayDataList = new ArrayList<>();
    private ArrayList<ProfileUpdate> weekDataList = new ArrayList<>();

    public TrainingPlan() {
    }

    /** Sessions a week for each plan type (0 none, 1 get fitter, 2 lose weight, 3 stay in shape). */
    private static final int[] SESSIONS = { 3, 3, 4, 3 };
    /** Minutes a session, low and high, for each plan type. */
    private static final int[][] SESSION_MINUTES = { { 20, 30 }, { 30, 45 }, { 40, 60 }, { 30, 40 } };
    /** The weekdays (0 Monday) that get a session, for 1 to 7 sessions a week. */
    private static final int[][] WEEKDAYS = { { 2 }, { 1, 4 }, { 0, 2, 4 }, { 0, 2, 4, 6 }, { 0, 1, 3, 4, 6 },
            { 0, 1, 2, 3, 4, 6 }, { 0, 1, 2, 3, 4, 5, 6 } };

    /**
     * Starts a plan of that type and length: its weeks, and what the wizard proposes for each
     * week: the sessions, the minutes a session and a week (in seconds) and the weekdays to train,
     * the first of them the hard day.
     */
    public WeekStats build(long id, String title, int planType, int weeks) {
        int type = planType >= 0 && planType < SESSIONS.length ? planType : 0;
        setBasicInfo(id, title, planType, level);
        weekDataList = new ArrayList<>();
        for (int w = 0; w < weeks; w++) {
            ProfileUpdate week = new ProfileUpdate();
            week.trainingId = id;
            week.weekType = planType;
            weekDataList.add(week);
        }
        WeekStats stats = new WeekStats();
        stats.count = SESSIONS[type];
        stats.rangeOneLow = SESSION_MINUTES[type][0] * 60;
        stats.rangeOneHigh = SESSION_MINUTES[type][1] * 60;
        stats.rangeTwoLow = stats.rangeOneLow * stats.count;
        stats.rangeTwoHigh = stats.rangeOneHigh * stats.count;
        stats.days = weekdays(stats.count);
        return stats;
    }

    private DayRecord[] weekdays(int sessions) {
        DayRecord[] days = new DayRecord[7];
        for (int i = 0; i < 7; i++) days[i] = new DayRecord();
        int[] on = WEEKDAYS[Math.max(1, Math.min(7, sessions)) - 1];
        for (int i = 0; i < on.length; i++) {
            days[on[i]].active = true;
            days[on[i]].primary = i == 0;
        }
        return days;
    }

    /**
     * Lays out the plan's days from day id firstDayId to lastDayId (both included), one PlanDay a day,
     * and returns the proposed week for them.
     */
    public WeekStats generate(long planId, String planName, int firstDayId, int lastDayId) {
        setBasicInfo(planId, planName, goal, level);
        dayDataList = new ArrayList<>();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        for (int d = firstDayId, order = 0; d <= lastDayId; d++, order++) {
            cal.clear();
            cal.set(1970, java.util.Calendar.JANUARY, 1);
            cal.add(java.util.Calendar.DAY_OF_MONTH, d);
            PlanDay day = new PlanDay();
            day.planId = planId;
            day.order = order;
            day.year = cal.get(java.util.Calendar.YEAR);
            day.month = cal.get(java.util.Calendar.MONTH) + 1;
            day.day = cal.get(java.util.Calendar.DAY_OF_MONTH);
            day.weekday = (cal.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7;
            dayDataList.add(day);
            if (order == 0) {
                startYear = day.year;
                startMonth = day.month;
                startDay = day.day;
            }
            endYear = day.year;
            endMonth = day.month;
            endDay = day.day;
        }
        return build(planId, planName, goal, (dayDataList.size() + 6) / 7);
    }

    /**
     * Gives each laid-out day that the week's sets mark active one exercise of the set's sport, a
     * timed session (kind 1): lowSeconds to highSeconds long, or hardSeconds on the hard day.
     * degree is the exercise's level.
     */
    public void fill(int lowSeconds, int highSeconds, int hardSeconds, DayRecord[] sets, int degree) {
        for (PlanDay day : dayDataList) {
            DayRecord set = sets != null && day.weekday < sets.length ? sets[day.weekday] : null;
            day.items = new ArrayList<>();
            if (set == null || !set.active) {
                continue;
            }
            day.hardDay = set.primary;
            DayData item = new DayData();
            item.style = 1;
            item.degree = degree;
            item.workoutType = set.typeId;
            item.typeName = set.typeName;
            TrainingAction action = new TrainingAction();
            java.util.Arrays.fill(action.conditions, -9999);
            action.actionType = 3;
            action.conditions[0] = set.primary ? hardSeconds : (lowSeconds + highSeconds) / 2;
            action.boundLower = -9999;
            action.boundUpper = -9999;
            item.actions.add(action);
            day.items.add(item);
        }
        totalCount = 0;
        for (PlanDay day : dayDataList) {
            if (!day.items.isEmpty()) totalCount++;
        }
    }

    public void setBasicInfo(long id, String name, int goal, int level) {
        this.id = id;
        this.name = name;
        this.goal = goal;
        this.level = level;
    }

    /** Takes the start and end dates from the first and last day when the record has none. */
    public void load() {
        if (startYear == 0 && !dayDataList.isEmpty()) {
            PlanDay first = dayDataList.get(0);
            PlanDay last = dayDataList.get(dayDataList.size() - 1);
            startYear = first.year;
            startMonth = first.month;
            startDay = first.day;
            endYear = last.year;
            endMonth = last.month;
            endDay = last.day;
        }
    }

    public long getId() { return id; }
    public long getTrainingId() { return id; }
    public long getPlanId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
    public String getName() { return name; }
    public String getTitle() { return name; }
    public void setName(String name) { this.name = name; }
    public int getGoal() { return goal; }
    public int getPlanType() { return goal; }
    public int getType() { return goal; }
    public int getLevel() { return level; }
    public int getLevelType() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getHardDay() { return hardDay; }
    public void setHardDay(int hardDay) { this.hardDay = hardDay; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public long getTrainingEndTime() { return trainingEndTime; }
    public void setTrainingEndTime(long time) { this.trainingEndTime = time; }
    public long getCompleteTimeDuration() { return completeTimeDuration; }
    public long getTotalDuration() { return completeTimeDuration; }
    public void setCompleteTimeDuration(long duration) { this.completeTimeDuration = duration; }
    public void setTotalDuration(long duration) { this.completeTimeDuration = duration; }
    public long getCompleteDistance() { return completeDistance; }
    public long getTotalDistance() { return completeDistance; }
    public void setCompleteDistance(long distance) { this.completeDistance = distance; }
    public void setTotalDistance(long distance) { this.completeDistance = distance; }
    public int getWeightDiff() { return weightDiff; }
    public int getDaysDelta() { return weightDiff; }
    public void setWeightDiff(int weightDiff) { this.weightDiff = weightDiff; }
    public void setDayCount(int days) { this.weightDiff = days; }
    public int getTotalCount() { return totalCount; }
    public int getTotalDays() { return totalCount; }
    public void setTotalCount(int count) { this.totalCount = count; }
    public void setActiveDays(int count) { this.totalCount = count; }
    public int getFinishCount() { return finishCount; }
    public int getCompletedDays() { return finishCount; }
    public void setFinishCount(int count) { this.finishCount = count; }
    public void setCompletedDays(int count) { this.finishCount = count; }
    public int getBgnYear() { return startYear; }
    public void setBgnYear(int year) { this.startYear = year; }
    public int getBgnMonth() { return startMonth; }
    public void setBgnMonth(int month) { this.startMonth = month; }
    public int getBgnDay() { return startDay; }
    public void setBgnDay(int day) { this.startDay = day; }
    public int getEndYear() { return endYear; }
    public void setEndYear(int year) { this.endYear = year; }
    public int getEndMonth() { return endMonth; }
    public void setEndMonth(int month) { this.endMonth = month; }
    public int getEndDay() { return endDay; }
    public void setEndDay(int day) { this.endDay = day; }
    public ArrayList<PlanDay> getDayDataList() { return dayDataList; }
    public ArrayList<PlanDay> getDays() { return dayDataList; }
    public ArrayList<PlanDay> getPlanDays() { return dayDataList; }
    public ArrayList<PlanDay> getExerciseRefs() { return dayDataList; }
    public void setDayDataList(ArrayList<PlanDay> days) { this.dayDataList = days; }
    public ArrayList<ProfileUpdate> getWeekDataList() { return weekDataList; }
    public ArrayList<ProfileUpdate> getWeekData() { return weekDataList; }
    public ArrayList<ProfileUpdate> getProfiles() { return weekDataList; }
    public void setWeekDataList(ArrayList<ProfileUpdate> weeks) { this.weekDataList = weeks; }
}
