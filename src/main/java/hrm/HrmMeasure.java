package hrm;

/**
 * One Heart Rate Measurement (0x2A37) from a heart-rate strap: flags u8, then the rate as u8, or
 * as u16 when flags bit 0 is set. A reading too short for its rate gives -1.
 */
public class HrmMeasure {
    protected final long timestamp;
    protected final int heartRate;

    public HrmMeasure(long time, byte[] value) {
        timestamp = time;
        int rate = -1;
        if (value != null && value.length >= 2) {
            if ((value[0] & 0x01) == 0)
                rate = value[1] & 0xff;
            else if (value.length >= 3)
                rate = (value[1] & 0xff) | (value[2] & 0xff) << 8;
        }
        heartRate = rate;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
