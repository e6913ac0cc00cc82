/*
 * Builds, on a background thread, the SummaryItem rows for one training plan. There is a header
 * row, then seven stat rows totalled over the plan's started sessions, then up to three delta
 * rows: progress, zone and weight. A delta row is left out when its data is insufficient.
 * buildSummary loads the plan through DataManager, walks each PlanDay's DayData entries and finds
 * each session's cached WorkoutSummary2 by its begin time. The AsyncTaskLoader overrides keep the
 * latest result in items. onStartLoading redelivers that result and reloads only when content
 * changed or nothing is cached; onReset drops it.
 */
package app.summary;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.fitness.AppSettings;
import logging.Logger;
import app.training.DataManager;
import app.training.TrainingPlan;
import app.training.TrainingPlan.DayData;
import app.training.TrainingPlan.PlanDay;
import app.training.WorkoutSummary2;
import app.util.AppUtils2;

import com.branotix.ilib.service.WorkoutTracker;
import com.fenvazo.ui.workout.WorkoutFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SummaryLoader extends AsyncTaskLoader<List<SummaryItem>> {
    private static String TAG = "f";
    private long planId;
    List<SummaryItem> items;
    WorkoutFormatter formatter;
    boolean metric;

    /**
     * planId selects the plan record that buildSummary loads.
     */
    public SummaryLoader(Context context, long pid) {
        super(context);

        planId = pid;
        formatter = new WorkoutFormatter(getContext());
        metric = formatter.isMetric();
    }

    /**
     * Collects the average moving speed of each qualifying session into one of five heart-rate
     * zone lists. A session qualifies when it has started, is a cardio type, has a cached summary
     * of type 0, has both averages present and has a speed of at least 1000. Days and their
     * entries are walked in plan order, so each zone list keeps that order.
     */
    private SummaryItem buildZoneItem(final TrainingPlan plan) {
        DataManager dataManager;

        ArrayList<PlanDay> planEntries;
        ArrayList<Double> zone1Items = new ArrayList<>();
        ArrayList<Double> zone2Items = new ArrayList<>();
        ArrayList<Double> zone3Items = new ArrayList<>();
        ArrayList<Double> zone4Items = new ArrayList<>();
        ArrayList<Double> zone5Items = new ArrayList<>();
        ArrayList<ArrayList<Double>> zones = new ArrayList<>();
        zones.add(zone1Items);
        zones.add(zone2Items);
        zones.add(zone3Items);
        zones.add(zone4Items);
        zones.add(zone5Items);



        dataManager = new DataManager(getContext());


        planEntries = plan.getExerciseRefs();
        for(int j=0;j<planEntries.size();j++){
            PlanDay planEntry = planEntries.get(j);
            if(planEntry.items == null){
                continue;
            }
            for(int k=0;k<planEntry.items.size();k++){
                DayData dayData = planEntry.items.get(k);

                if (dayData.bgnTime <= 0) {
                    continue;
                }
                if(!isCardioType(dayData.workoutType)){
                    continue;
                }
                WorkoutSummary2 entry = dataManager.getCachedEntry(dataManager.getCachedIdValue(dayData.bgnTime));
                if (entry == null) {
                    continue;
                }
                if(entry.getType()!=0){
                    continue;
                }

                // A summary without a maximum heart rate (0 or less) falls back to
                // AppUtils2.getStoredLevel.
                int maxhr = entry.getUserMaxHeartRate();
                if(maxhr<=0){
                    maxhr = AppUtils2.getStoredLevel(getContext());
                }
                ArrayList<Integer> bounds = WorkoutTracker.getZoneBounds(maxhr);
                if(entry.getAvgHeartRate()!=-1 && entry.getAvgMovingSpeed()!=-1 && entry.getAvgMovingSpeed()>=1000){
                    short hr = entry.getAvgHeartRate();
                    Double speed=new Double(entry.getAvgMovingSpeed());
                    // Zone 1 includes both of its bounds; zones 2 to 5 exclude their lower bound
                    // and include their upper one. An average heart rate below bounds 0 or above
                    // bounds 5 adds the session to no zone.
                    if(hr>=bounds.get(0) && hr<=bounds.get(1)){
                        zone1Items.add(speed);
                    }else if(hr>bounds.get(1) && hr<=bounds.get(2)){
                        zone2Items.add(speed);
                    }else if(hr>bounds.get(2) && hr<=bounds.get(3)){
                        zone3Items.add(speed);
                    }else if(hr>bounds.get(3) && hr<=bounds.get(4)){
                        zone4Items.add(speed);
                    }else if(hr>bounds.get(4) && hr<=bounds.get(5)){
                        zone5Items.add(speed);
                    }
                }
            }
        }

        // A zone with at least two speeds contributes its percent change from first to last speed,
        // times its weight; the weights sum to 1.0. For example, a zone-3 first speed of 2000 and
        // last speed of 2200 give 10% × 0.35 = 3.5. If only that zone qualifies, the row shows
        // "3.50%". With no qualifying zone, null is returned.
        final double[] zoneWeights = new double[]{0.20,0.25,0.35,0.15,0.05};
        boolean hasMeaningfulValue = false;
        double totalWeight = 0;
        for(int j=0;j<zones.size();j++){
            ArrayList<Double> theZone = zones.get(j);
            if(theZone.size()>=2){

                double lastSpeed = theZone.get(theZone.size()-1).doubleValue();
                double firstSpeed = theZone.get(0).doubleValue();
                double diffSpeed = (lastSpeed - firstSpeed);

                double percentDiff = (diffSpeed/firstSpeed)*100;
                double diffWeight = percentDiff*zoneWeights[j];
                Logger.d(TAG,"Zone "+j+" Weight ===> "+diffWeight);
                totalWeight+=diffWeight;
                hasMeaningfulValue = true;
            }
        }
        if(hasMeaningfulValue){
            SummaryItem resultItem = new SummaryItem(this);
            resultItem.type = SummaryItem.TYPE_DELTA;
            resultItem.iconIndex = SummaryItem.ICON_ZONE;
            resultItem.title = getContext().getString(2131559579);
            resultItem.value = totalWeight;

            resultItem.valueText = String.format("%.2f%%",totalWeight);
            return resultItem;
        }

        return null;
    }


    /**
     * Compares the average session load of the plan's first three qualifying sessions with that of
     * its last three. A session qualifies when it has started, is a tracked type, has a cached
     * summary of type 0 and has a load above 0. The forward pass walks days from the start. The
     * backward pass walks days from the end, but the entries inside each day in forward order.
     */
    private SummaryItem buildProgressItem(final TrainingPlan plan){
        DataManager dataManager;

        ArrayList<PlanDay> planEntries;
        dataManager = new DataManager(getContext());

        ArrayList<Double> loadItems = new ArrayList<>();
        ArrayList<Double> secondSetItems = new ArrayList<>();

        DayData firstMatchingEntry=null;
        DayData lastMatchingEntry=null;

        planEntries = plan.getExerciseRefs();
        all_the_days:
        for(int j=0;j<planEntries.size();j++){
            PlanDay planEntry = planEntries.get(j);
            if(planEntry.items == null){
                continue;
            }
            for(int k=0;k<planEntry.items.size();k++){
                DayData dayData = planEntry.items.get(k);

                if (dayData.bgnTime <= 0) {
                    continue;
                }
               if(!isTrackedType(dayData.workoutType)){
                   continue;
               }
                WorkoutSummary2 entry = dataManager.getCachedEntry(dataManager.getCachedIdValue(dayData.bgnTime));
                if (entry == null) {
                    continue;
                }
                if(entry.getType()!=0){
                    continue;
                }
                double dl = computeSessionLoad(entry);
                if(dl>0){
                    loadItems.add(new Double(dl));
                    // The forward pass keeps the first session it accepted, and the backward pass
                    // keeps the last one it accepted. They are compared by reference. With exactly
                    // three qualifying sessions, one per day, both passes pick the same sessions
                    // and these two match, so null is returned. With four (A to D), the passes
                    // take A, B, C and D, C, B, so the kept sessions are A and B.
                    if(firstMatchingEntry==null){
                        firstMatchingEntry = dayData;
                    }
                }
                if(loadItems.size()>=3){
                    break all_the_days;
                }
            }
        }
        all_the_days:
        for(int j=planEntries.size()-1;j>=0;j--){
            PlanDay planEntry = planEntries.get(j);
            if(planEntry.items == null){
                continue;
            }
            for(int k=0;k<planEntry.items.size();k++){
                DayData dayData = planEntry.items.get(k);

                if (dayData.bgnTime <= 0) {
                    continue;
                }
                if(!isTrackedType(dayData.workoutType)){
                    continue;
                }
                WorkoutSummary2 entry = dataManager.getCachedEntry(dataManager.getCachedIdValue(dayData.bgnTime));
                if (entry == null) {
                    continue;
                }
                if(entry.getType()!=0){
                    continue;
                }
                double dl = computeSessionLoad(entry);
                if(dl>0){
                    secondSetItems.add(new Double(dl));
                    lastMatchingEntry = dayData;

                }
                if(secondSetItems.size()>=3){
                    break all_the_days;
                }
            }
        }
        // For example, forward loads averaging 10 and backward loads averaging 12 give (12 − 10) /
        // 10 × 100 = 20, shown as "20.00%".
        if(loadItems.size()==3 && secondSetItems.size()==3 && firstMatchingEntry!=lastMatchingEntry ){
            double kiti = 0;
            for(int i=0;i<loadItems.size();i++){
                kiti+=loadItems.get(i);
            }
            double avg1 = kiti/3;
            kiti = 0;

            for(int i=0;i<secondSetItems.size();i++){
                kiti+=secondSetItems.get(i);
            }
            double avg2 = kiti/3;
            double diff = avg2-avg1;

            double perc = (diff/avg1)*100;

            SummaryItem resultItem = new SummaryItem(this);
            resultItem.type = SummaryItem.TYPE_DELTA;
            resultItem.iconIndex = SummaryItem.ICON_PROGRESS;
            resultItem.title = getContext().getString(2131558559);
            resultItem.value = perc;

            resultItem.valueText = String.format("%.2f%%",perc);
            return resultItem;
        }
        return null;
    }



    /**
     * Returns null while the plan start is still ahead. Day values are read by the day's time in
     * epoch seconds and are stored in thousandths, so they are divided by 1000.
     */
    private SummaryItem buildWeightItem(final TrainingPlan plan) {
        Date currentDate = new Date(System.currentTimeMillis());
        float startValue = -1f;
        float endValue = -1f;
        SummaryItem resultItem;
        DataManager dataManager = new DataManager(getContext());
        Date startDate = AppUtils2.buildUtcDate(plan.startYear,plan.startMonth,plan.startDay,0,0,0);
        if(startDate.getTime()>currentDate.getTime()){
            return null;
        }

        startValue = dataManager.getDayValue((startDate.getTime()/1000));
        if(startValue!=-1){
            startValue/=1000;
        }else{
            startValue = AppSettings.getInstance(getContext()).getStoredValue();
            dataManager.saveDayValueForTime((int)(startValue*1000), startDate.getTime()/1000);
            DataManager.resetFirstDayId();
        }
        // For plan types 2 and 3, the result is the plan's total distance divided by 1000, as a
        // percent of the start value. For example, a distance of 8000 with a start value of 80
        // gives 10, shown as "10.00%".
        if(plan.getPlanType()==2 || plan.getPlanType()==3){
            resultItem = new SummaryItem(this);
            resultItem.type = SummaryItem.TYPE_DELTA;
            resultItem.iconIndex = SummaryItem.ICON_WEIGHT;
            resultItem.title = getContext().getString(2131558706);
            if(startValue==-1){
                return null;
            }
            double distance = plan.getTotalDistance()/1000.0;
            double dperc = distance/startValue;
            double perc = dperc*100;
            resultItem.valueText = String.format("%.2f%%",perc);
            resultItem.value = perc;
            return resultItem;
        }
        Date endDate = AppUtils2.buildUtcDate(plan.endYear,plan.endMonth,plan.endDay,0,0,0);
        long testDate = currentDate.getTime()/1000;
        long endDateL = endDate.getTime()/1000;
        // The end value is read at today's date, capped at the plan's end date, with the same
        // fallback and write-back as the start value.
        Date date = (testDate > endDateL) ? endDate : currentDate;
        endValue = dataManager.getDayValue(date.getTime()/1000);
        if(endValue!=-1){
            endValue/=1000;
        }else{
            endValue = AppSettings.getInstance(getContext()).getStoredValue();
            dataManager.saveDayValueForTime((int)(endValue*1000), date.getTime()/1000);
        }
        resultItem = new SummaryItem(this);
        resultItem.type = SummaryItem.TYPE_DELTA;
        resultItem.iconIndex = SummaryItem.ICON_WEIGHT;
        resultItem.title = getContext().getString(2131558706);
        if(startValue==-1 || endValue==-1){
            return null;
        }

        // For example, a start of 80 and an end of 76 give (76 − 80) / 80 × 100 = −5, shown as
        // "-5.00%". If either value is still −1 after the fallback, no row is returned.
        double diff = endValue - (double) startValue;
        double perc = (diff/startValue)*100;
        resultItem.valueText = String.format("%.2f%%",perc);
        resultItem.value = perc;
        return resultItem;
    }

    private boolean isCardioType(int type){
        return (type==1
                || type==2
                || type==4
                || type==5
                || type==6
                || type==7
                || type==9
                || type==10
                || type==11);
    }

    /**
     * Accepts the same workout types as isCardioType plus type 8.
     */
    private boolean isTrackedType(int type){
        return (type==1
                || type==2
                || type==4
                || type==5
                || type==6
                || type==7
                || type==8
                || type==9
                || type==10
                || type==11);
    }

    /**
     * Returns 0, which callers skip, when the average heart rate or speed is −1, or the speed is
     * below 1000 or above 36000. Otherwise the speed divided by 60 is passed as the duration, with
     * distance 0. maxhr is passed as the age argument, which computeTrimpScore uses as the divisor
     * for percent of max.
     */
    private double computeSessionLoad(WorkoutSummary2 entry){
        int maxhr = entry.getUserMaxHeartRate();
        if(maxhr<=0){
            maxhr = AppUtils2.getStoredLevel(getContext());
        }
        short avghr = entry.getAvgHeartRate();
        double as = entry.getAvgMovingSpeed();

        double avgSpeed = as / 60.0;

        if(avghr==-1 || as==-1 || as<1000 || as>60*600){
            return 0;
        }
        double trimpScore = computeTrimpScore(maxhr,avghr,avgSpeed,0);
        return trimpScore;
    }

    private double computeTrimpScore(int age, int aveHeartRate, double duration, double distance){
        double fTRIMPscore = 0.0;

        double HRIntensity = 0.0;

        // each row: {intensity percent, percent of max heart rate}
        int[][] HRIntensityLookup = {
                {50, 66},
                {55, 70},
                {60, 74},
                {65, 77},
                {70, 81},
                {75, 85},
                {80, 88},
                {85, 92},
                {90, 96},
                {95, 98},
                {100, 100}
        };
        // A percent below the first row's 66 gives intensity 50. A percent equal to a listed value
        // takes that row's intensity. A percent between two rows is interpolated linearly. For
        // example, 79 lies between (65, 77) and (70, 81): the step is 5 / 4 = 1.25, and 1.25 × 2 =
        // 2.5, giving 67.5.
        double percentOfMax = ((double) (aveHeartRate ) / (double) age) * 100;

        if(percentOfMax < HRIntensityLookup[0][1]){
            HRIntensity = (double) (HRIntensityLookup[0][0]);
        }else {
            // The loop checks rows 0 to 9 so that i + 1 stays inside the table. A percent of
            // exactly 100 or more matches no row, leaving the intensity at 0, and the cap below
            // then turns the resulting infinite score into 0.
            for (int i = 0; i < 10; i++) {
                if (percentOfMax == HRIntensityLookup[i][1]) {
                    HRIntensity = HRIntensityLookup[i][0];
                    break;

                } else if (percentOfMax > HRIntensityLookup[i][1] && percentOfMax < HRIntensityLookup[i + 1][1]) {

                    int pctArrayRange = HRIntensityLookup[i + 1][1] - HRIntensityLookup[i][1];

                    double pctHRR = HRIntensityLookup[i + 1][0] - HRIntensityLookup[i][0];
                    double pctIncrement = (double) ((double) pctHRR / (double) pctArrayRange);


                    double pctFromBaseHRR = ((double) pctIncrement * (double) (percentOfMax - HRIntensityLookup[i][1]));


                    HRIntensity = (double) (HRIntensityLookup[i][0] + pctFromBaseHRR);

                    break;
                }
            }
        }

        // With the distance of 0 from computeSessionLoad, this reduces to 0.2 × duration + 3.5.
        // For example, a duration of 50 gives 13.5, and at intensity 67.5 the score is 13.5 /
        // 0.675 = 20.
        double sessionIntensity = ((duration * 0.2) + (0.9 * duration * distance))+3.5;


        fTRIMPscore = sessionIntensity / (HRIntensity / 100 )  ;


        // Scores of 97.5 or more are returned as 0, so computeSessionLoad's callers drop them.
        if(fTRIMPscore >= 97.5){
            fTRIMPscore = 0.0;
        }



        return fTRIMPscore;

    }

    public List<SummaryItem> buildSummary(){
        List<SummaryItem> items = new ArrayList<>();

        DataManager dataManager = new DataManager(getContext());
        WorkoutFormatter formatter = new WorkoutFormatter(getContext());

        TrainingPlan currentPlan = dataManager.getCachedRecord(planId);
        ArrayList<PlanDay> planEntries = currentPlan.getExerciseRefs();
        SummaryItem si = new SummaryItem(this);
        si.type = SummaryItem.TYPE_HEADER;
        si.iconIndex = SummaryItem.ICON_PLAN;
        si.title = getContext().getString(2131558489);
        si.subtitle = "";
        si.value = SummaryItem.NO_VALUE;
        int[][]  pairs = {
                {1,2131558915},
                {2,2131558804},
                {3,2131559696}
        };
        // The plan type picks the header text from this table. A type not listed leaves valueText
        // unset, unless the start-date check below sets it.
        for(int i=0;i<pairs.length;i++){
            if(currentPlan.getPlanType()==pairs[i][0]){
                si.valueText = getContext().getString(pairs[i][1]);
                break;
            }
        }
        Date current = new Date(System.currentTimeMillis());
        Date startDate = AppUtils2.buildUtcDate(currentPlan.startYear,currentPlan.startMonth,currentPlan.startDay,0,0,0);
        if(current.getTime()<startDate.getTime()){
            si.valueText = getContext().getString(2131559017);
        }

        items.add(si);

        //time
        long acc = 0;
        long sessions = 0;
        long plannedSessions = 0;
        long distance = 0;
        long kcal = 0;
        long steps = 0;
        long zone5 = 0;

        PlanDay pd;
        DayData dd;

        WorkoutSummary2 winfo;
        // plannedSessions counts every entry with a nonzero workout type. sessions counts every
        // started entry, even one without a cached summary. The totals include only entries that
        // have a cached summary.
        for(int i=0;i<planEntries.size();i++){
            pd = planEntries.get(i);
            if(pd.items == null){
                continue;
            }
            for(int j=0;j<pd.items.size();j++){
                dd = pd.items.get(j);
                if(dd.workoutType != 0){
                    plannedSessions++;
                }
                if(dd.bgnTime<=0){
                    continue;
                }
                sessions++;
                winfo = dataManager.getCachedEntry(dataManager.getCachedIdValue(dd.bgnTime));
                if(winfo == null){
                    continue;
                }
                acc+=winfo.getDuration();
                distance+=winfo.getDistance();
                steps+=winfo.getSteps();
                kcal+=winfo.getCalories();
                zone5+=sumRecoveryTime(dataManager,winfo);
            }

        }
        si = new SummaryItem(this);
        si.type = SummaryItem.TYPE_STAT;
        si.iconIndex = SummaryItem.ICON_TIME;
        si.title = getContext().getString(2131559570);
        si.subtitle = "";
        // For example, 3725 seconds give 1 hour, a remainder of 125, 2 minutes and 5 seconds,
        // shown as "01:02:05". Hours above 99 print with more digits.
        long hours = acc / (60*60);
        long rem = acc - hours*60*60;
        long minutes = rem / 60;
        long seconds = acc % 60;
        si.value = acc;
        si.valueText = String.format("%02d:%02d:%02d",hours,minutes,seconds);
        items.add(si);

        //sessions
        si = new SummaryItem(this);
        si.type = SummaryItem.TYPE_STAT;
        si.iconIndex = SummaryItem.ICON_SESSIONS;
        si.title = getContext().getString(2131559035);
        si.subtitle = getContext().getString(2131559363);
        si.value = plannedSessions;
        // The text shows started versus planned sessions, while value holds only the planned
        // count.
        si.valueText = String.format("%d/%d",sessions,plannedSessions);
        items.add(si);
        //distance
        si = new SummaryItem(this);
        si.type = SummaryItem.TYPE_STAT;
        si.iconIndex = SummaryItem.ICON_DISTANCE;
        si.title = getContext().getString(2131559568);
        si.subtitle = formatter.isMetric() ? getContext().getString(2131559707) : getContext().getString(2131559711);
        // The summed distance divided by 1000 is treated as kilometres and converted to miles when
        // the formatter is not metric. The text is formatted from the raw sum.
        si.value = formatter.isMetric() ? distance/1000f : AppUtils2.kmToMiles(distance/1000f);
        si.valueText = formatter.formatDistance(distance);
        items.add(si);
        //calories
        DecimalFormat dformat = new DecimalFormat("#,###,###");
        si = new SummaryItem(this);
        si.type = SummaryItem.TYPE_STAT;
        si.iconIndex = SummaryItem.ICON_CALORIES;
        si.title = getContext().getString(2131559567);
        si.subtitle = getContext().getString(2131559706);
        // Calories are divided by 1000 and the text is truncated to an integer with grouping. For
        // example, 1234567 becomes 1234.567, shown as "1,234".
        si.value = kcal/1000f;
        si.valueText = dformat.format((int)si.value);
        items.add(si);
        //speed
        double speed = (float) si.value / 9f;
        si = new SummaryItem(this);
        si.type = SummaryItem.TYPE_STAT;
        si.iconIndex = SummaryItem.ICON_SPEED;
        si.title = getContext().getString(2131558798);
        si.subtitle = getContext().getString(2131559700);
        si.value = speed;
        si.valueText = dformat.format((int)speed);
        items.add(si);

        //steps
        si = new SummaryItem(this);
        si.type = SummaryItem.TYPE_STAT;
        si.iconIndex = SummaryItem.ICON_STEPS;
        si.title = getContext().getString(2131559569);
        si.subtitle = getContext().getString(2131559729);
        si.value = steps;
        si.valueText = dformat.format((int)si.value);
        items.add(si);
        //recovery
        si = new SummaryItem(this);
        si.type = SummaryItem.TYPE_STAT;
        si.iconIndex = SummaryItem.ICON_DURATION;
        si.title = getContext().getString(2131558499);
        si.subtitle = "";
        // Same hours, minutes and seconds split as the time row, applied to the sum from
        // sumRecoveryTime.
        hours = zone5 / (60*60);
        rem = zone5 - hours*60*60;
        minutes = rem / 60;
        seconds = zone5 % 60;
        si.value = zone5;
        si.valueText = String.format("%02d:%02d:%02d",hours,minutes,seconds);
        items.add(si);


        // Delta rows are appended in the order progress, zone, weight, and each only when it is
        // non-null.
        SummaryItem item = buildProgressItem(currentPlan);
        if(item!=null){
            items.add(item);
        }

        item = buildZoneItem(currentPlan);
        if(item!=null){
            items.add(item);
        }

        item = buildWeightItem(currentPlan);
        if(item!=null){
            items.add(item);
        }

        return items;
    }
    @Override
    public void deliverResult(List<SummaryItem> data) {
        // A result that arrives after reset is released and not kept. Otherwise it becomes the
        // cached items, is delivered only while started, and the replaced list is released unless
        // it is the same list.
        if (isReset()) {
            if (data != null) {
                releaseResults(data);
            }
            return;
        }
        List<SummaryItem> oldItems = this.items;
        this.items = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (oldItems != null && oldItems != data) {
            releaseResults(oldItems);
        }

    }

   /**
    * A summary without a maximum heart rate falls back to WorkoutTracker.getMaxHeartRate, using
    * its age and whether its sex value is 1. Zone times at indices 0 to 2 are skipped, and the
    * rest are summed.
    */
   public long sumRecoveryTime(DataManager dataManager, WorkoutSummary2 info){
       int age = info.getAge();
       boolean isMale = info.getSex() == 1;
       int maxhr = info.getUserMaxHeartRate();
       if(maxhr<=0){
           maxhr = WorkoutTracker.getMaxHeartRate(age, isMale);
       }
       ArrayList<Integer> zoneTimes = WorkoutTracker.getHrZoneTimeFromDb(dataManager,info.getWorkoutId(),maxhr);
       long total = 0;
       for(int i=3;i<zoneTimes.size();i++){
           total+=zoneTimes.get(i);
       }

       return total;
    }
    @Override
    public List<SummaryItem> loadInBackground() {

        return buildSummary();
    }

    @Override
    public void onCanceled(List<SummaryItem> data) {
        super.onCanceled(data);
        releaseResults(data);
    }

    /**
     * Does nothing. It is called wherever a result list is dropped: after reset, on cancel, or
     * when replaced.
     */
    protected void releaseResults(List<SummaryItem> results) {

    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stopping cancels any running load before the cached items are released and cleared.
        onStopLoading();
        if (items != null) {
            releaseResults(items);
            items = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached result is redelivered at once. A new background load runs only when content has
        // changed or nothing has been loaded yet.
        if (items != null) {
            deliverResult(items);
        }
        if (takeContentChanged() || items == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
