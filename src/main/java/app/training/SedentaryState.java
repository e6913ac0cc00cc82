/*
 * Holds the times at which each reminder and report was last shown, along with the move-reminder
 * check, as plain fields with a getter and setter each. The move-reminder methods near the end are
 * second names for bgnCheckTime, lastCheckTotalStep, remindMoveReportTime and lastCheckTime, so
 * writing through either name changes the same value. reset clears only the check's begin time,
 * last check and step base. Nothing here validates values or array lengths.
 */
package app.training;

/**
 * The reminder and report times the logger service keeps in its one LoggerServiceInfo row: when
 * each reminder or report was last shown, and the move-reminder check state.
 */
public class SedentaryState {
    private long remindSportTimeA;
    private long remindSportTimeB;
    private long remindGoToBedTimeAuto;
    /**
     * Starts as four zeroed slots. The setter stores whatever array it is given, so after a set
     * the length is the caller's.
     */
    private long[] remindGoToBedTimeAlarms = new long[4];
    private long showTipMessageTime;
    /**
     * Starts as 37 flags, all false.
     */
    private boolean[] showTipMessageIndex = new boolean[37];
    private long archiveSportsCaloriesTime;
    private long archiveSportsStepsTime;
    private long archiveUVAlertTime;
    private long oneWeekReportTime;
    private long unableSyncDevTime;
    private long noSleepDataTime;
    private long sleepQtyFairTotalTime;
    private long lastSyncTime;
    private long reminderSyncTime;
    private long palOneWeekReportTime;
    private long remindMoveReportTime;
    private long bgnCheckTime;
    private long lastCheckTime;
    /**
     * A fresh object starts at 0, but reset sets -1, so after a reset the two cases can be told
     * apart.
     */
    private long lastCheckTotalStep;
    private long remindWeightRecordTime;
    private long remindTrainingTime;
    private long healthSportReportTime;
    private long healthSleepTotalTime;

    public long getRemindSportTimeA() { return remindSportTimeA; }
    public void setRemindSportTimeA(long value) { this.remindSportTimeA = value; }
    public long getRemindSportTimeB() { return remindSportTimeB; }
    public void setRemindSportTimeB(long value) { this.remindSportTimeB = value; }
    public long getRemindGoToBedTimeAuto() { return remindGoToBedTimeAuto; }
    public void setRemindGoToBedTimeAuto(long value) { this.remindGoToBedTimeAuto = value; }
    /**
     * Returns the array itself, not a copy, so writing into the returned array changes this state
     * directly.
     */
    public long[] getRemindGoToBedTimeAlarms() { return remindGoToBedTimeAlarms; }
    public void setRemindGoToBedTimeAlarms(long[] value) { this.remindGoToBedTimeAlarms = value; }
    public long getShowTipMessageTime() { return showTipMessageTime; }
    public void setShowTipMessageTime(long value) { this.showTipMessageTime = value; }
    /**
     * Returns the live array, as getRemindGoToBedTimeAlarms does, so the caller's changes land
     * here.
     */
    public boolean[] getShowTipMessageIndex() { return showTipMessageIndex; }
    public void setShowTipMessageIndex(boolean[] value) { this.showTipMessageIndex = value; }
    public long getArchiveSportsCaloriesTime() { return archiveSportsCaloriesTime; }
    public void setArchiveSportsCaloriesTime(long value) { this.archiveSportsCaloriesTime = value; }
    public long getArchiveSportsStepsTime() { return archiveSportsStepsTime; }
    public void setArchiveSportsStepsTime(long value) { this.archiveSportsStepsTime = value; }
    public long getArchiveUVAlertTime() { return archiveUVAlertTime; }
    public void setArchiveUVAlertTime(long value) { this.archiveUVAlertTime = value; }
    public long getOneWeekReportTime() { return oneWeekReportTime; }
    public void setOneWeekReportTime(long value) { this.oneWeekReportTime = value; }
    public long getUnableSyncDevTime() { return unableSyncDevTime; }
    public void setUnableSyncDevTime(long value) { this.unableSyncDevTime = value; }
    public long getNoSleepDataTime() { return noSleepDataTime; }
    public void setNoSleepDataTime(long value) { this.noSleepDataTime = value; }
    public long getSleepQtyFairTotalTime() { return sleepQtyFairTotalTime; }
    public void setSleepQtyFairTotalTime(long value) { this.sleepQtyFairTotalTime = value; }
    public long getLastSyncTime() { return lastSyncTime; }
    public void setLastSyncTime(long value) { this.lastSyncTime = value; }
    public long getReminderSyncTime() { return reminderSyncTime; }
    public void setReminderSyncTime(long value) { this.reminderSyncTime = value; }
    public long getPalOneWeekReportTime() { return palOneWeekReportTime; }
    public void setPalOneWeekReportTime(long value) { this.palOneWeekReportTime = value; }
    public long getRemindMoveReportTime() { return remindMoveReportTime; }
    public void setRemindMoveReportTime(long value) { this.remindMoveReportTime = value; }
    public long getBgnCheckTime() { return bgnCheckTime; }
    public void setBgnCheckTime(long value) { this.bgnCheckTime = value; }
    public long getLastCheckTime() { return lastCheckTime; }
    public void setLastCheckTime(long value) { this.lastCheckTime = value; }
    public long getLastCheckTotalStep() { return lastCheckTotalStep; }
    public void setLastCheckTotalStep(long value) { this.lastCheckTotalStep = value; }
    public long getRemindWeightRecordTime() { return remindWeightRecordTime; }
    public void setRemindWeightRecordTime(long value) { this.remindWeightRecordTime = value; }
    public long getRemindTrainingTime() { return remindTrainingTime; }
    public void setRemindTrainingTime(long value) { this.remindTrainingTime = value; }
    public long getHealthSportReportTime() { return healthSportReportTime; }
    public void setHealthSportReportTime(long value) { this.healthSportReportTime = value; }
    public long getHealthSleepTotalTime() { return healthSleepTotalTime; }
    public void setHealthSleepTotalTime(long value) { this.healthSleepTotalTime = value; }

    // ---- the names the step tracker uses for the move-reminder check ----

    /** When the current sitting check began. */
    public long getBeginTime() { return bgnCheckTime; }
    /**
     * Writes bgnCheckTime, the same field as setBgnCheckTime, so getBgnCheckTime sees this value
     * too.
     */
    public void setBeginTime(long time) { this.bgnCheckTime = time; }
    /** The step count at the start of the check. */
    public long getStepBase() { return lastCheckTotalStep; }
    /**
     * Writes lastCheckTotalStep, so getLastCheckTotalStep and getStepBase always agree.
     */
    public void setStepBase(long steps) { this.lastCheckTotalStep = steps; }
    /** When the move reminder was last shown. */
    public long getAlertTime() { return remindMoveReportTime; }
    /**
     * Writes remindMoveReportTime, shared with getRemindMoveReportTime.
     */
    public void setAlertTime(long time) { this.remindMoveReportTime = time; }
    /** When the state was last brought up to date. */
    public void setUpdateTime(long time) { this.lastCheckTime = time; }

    /** Starts the sitting check over: no begin, no step base, no last check. */
    public void reset() {
        // remindMoveReportTime is left alone, so the time of the last move reminder survives a
        // reset while the check itself starts over.
        bgnCheckTime = 0;
        lastCheckTime = 0;
        // Uses -1 rather than 0, so a base of zero steps stays distinct from having no base at
        // all.
        lastCheckTotalStep = -1;
    }
}
