package app.training;

/**
 * How a workout's history was sampled: the interval in seconds and meters between history points,
 * how many points were kept by time and by distance, the raw bounds and the heart-rate count.
 */
public class HistorySettings {
    private int maxHistoryCount;
    private short histCountTime;
    private short histCountDist;
    private short intervalTime;
    private short intervalDist;
    private long rawTimeBound;
    private long rawDistBound;
    private int heartRateCount;

    public int getMaxHistoryCount() { return maxHistoryCount; }
    public void setMaxHistoryCount(int value) { this.maxHistoryCount = value; }
    public short getHistCountTime() { return histCountTime; }
    public void setHistCountTime(short value) { this.histCountTime = value; }
    public short getHistCountDist() { return histCountDist; }
    public void setHistCountDist(short value) { this.histCountDist = value; }
    public short getTimeInterval() { return intervalTime; }
    public short getHistoryStep() { return intervalTime; }
    public void setIntervalTime(short value) { this.intervalTime = value; }
    public short getDistInterval() { return intervalDist; }
    public short getDistanceInterval() { return intervalDist; }
    public void setIntervalDist(short value) { this.intervalDist = value; }
    public long getRawTimeBound() { return rawTimeBound; }
    public void setRawTimeBound(long value) { this.rawTimeBound = value; }
    public long getRawDistBound() { return rawDistBound; }
    public void setRawDistBound(long value) { this.rawDistBound = value; }
    public int getHeartRateCount() { return heartRateCount; }
    public void setHeartRateCount(int value) { this.heartRateCount = value; }
}
