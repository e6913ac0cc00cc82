package com.branotix.bluetooth.le.profile.commands;

/**
 * A batch of raw sensor samples from the band (SensorRecorder reads it from onProfileValue): the
 * data type (192 and up), the band's status at the time, when the batch arrived, and the samples
 * of each channel.
 */
public class Q60Record {
    /** One sample: its time in milliseconds and its raw value. */
    public static class Q60Point {
        private final long time;
        private final long value;

        public Q60Point(long time, long value) {
            this.time = time;
            this.value = value;
        }

        public long getTime() {
            return time;
        }

        public long getValue() {
            return value;
        }
    }

    private final int type;
    private final int status;
    private final long timestamp;
    private final Q60Point[][] channels;

    public Q60Record(int type, int status, long timestamp, Q60Point[]... channels) {
        this.type = type;
        this.status = status;
        this.timestamp = timestamp;
        this.channels = channels;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** The samples of a channel, or null when the record has no such channel. */
    public Q60Point[] getPoints(int channel) {
        return channel >= 0 && channel < channels.length ? channels[channel] : null;
    }
}
