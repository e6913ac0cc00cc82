package app.training;

/**
 * One weight reading: the day id it belongs to and the weight in grams (a WeightInfo row).
 */
public class WeightRecord {
    private final long time;
    private final long weight;

    public WeightRecord(long time, long weight) {
        this.time = time;
        this.weight = weight;
    }

    public long getTime() {
        return time;
    }

    public long getWeight() {
        return weight;
    }
}
