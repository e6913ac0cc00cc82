package hrm;

/** A measurement from the catalog's "HRM" strap, which ActivityTracker2 takes apart from the band's own heart rate. */
public class Hrm10Measure extends HrmMeasure {
    public Hrm10Measure(long time, byte[] value) {
        super(time, value);
    }
}
