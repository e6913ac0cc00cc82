/*
 * Decodes one measurement packet into speed, cadence and an optional stride length and total
 * distance, and keeps a clamped location value beside them. parse fills every decoded field from a
 * byte array and reports how many bytes it used, and the has* methods read the flag byte it
 * stored. equals and hashCode compare only the decoded fields.
 */
package app.sensor.ble;

import ble.BtUtils;

public class SensorMeasurement implements Cloneable {
    private static final String TAG = SensorMeasurement.class.getSimpleName();
    private int cadence;
    private int flags;
    private int location;
    private float speed;
    /**
     * -1 marks stride length and total distance as absent; parse writes it back whenever the
     * matching flag bit is clear.
     */
    private float strideLength = -1.0f;
    private float totalDistance = -1.0f;
    protected long timestamp;

    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public SensorMeasurement clone() {
        try {
            return (SensorMeasurement) super.clone();
        } catch (CloneNotSupportedException unused) {
            return null;
        }
    }

    public int getCadence() {
        return this.cadence;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SensorMeasurement)) {
            return false;
        }
        SensorMeasurement sensorMeasurement = (SensorMeasurement) obj;
        // Location and timestamp take no part, so two readings that differ only in those compare
        // equal.
        if (!(this.flags == sensorMeasurement.flags && this.speed == sensorMeasurement.speed && this.cadence == sensorMeasurement.cadence && this.strideLength == sensorMeasurement.strideLength && this.totalDistance == sensorMeasurement.totalDistance)) {
            return false;
        }
        return true;
    }

    public float getSpeed() {
        return this.speed;
    }

    public float getTotalDistance() {
        return this.totalDistance;
    }

    public boolean hasStrideLength() {
        return hasFlag(1);
    }

    @Override
    public int hashCode() {
        // Floats are truncated to int, which keeps equal objects on equal hashes; for example
        // speeds 2.25 and 2.75 both contribute 2.
        return (((((((((this.flags + 31) * 31) + ((int) this.speed)) * 31) + this.cadence) * 31) + ((int) this.strideLength)) * 31) + ((int) this.totalDistance));
    }

    public boolean hasTotalDistance() {
        return hasFlag(2);
    }

    protected boolean hasFlag(int mask) {
        // True only if every bit of mask is set.
        return (this.flags & mask) == mask;
    }

    public boolean isMoving() {
        return false;
    }

    // Returns the number of bytes consumed from the buffer.
    public int parse(byte[] data) {
        // Layout: byte 0 holds the flags, bytes 1-2 the speed in units of 1/256 and byte 3 the
        // cadence. A 2-byte stride in hundredths follows if flag value 1 is set, then a 4-byte
        // distance in tenths if flag value 2 is set. The result is 4, 6, 8 or 10; for example
        // flags 3 reads the stride at 4 and the distance at 6 and returns 10, and a raw speed of
        // 512 gives 2.0. Null or fewer than 4 bytes throws.
        if (data != null && data.length >= 4) {
            int offset = 4;
            this.flags = BtUtils.readUint8(data, 0);
            this.speed = ((float) BtUtils.readUint16(data, 1)) / 256.0f;
            this.cadence = BtUtils.readUint8(data, 3);
            if (hasStrideLength()) {
                this.strideLength = ((float) BtUtils.readUint16(data, 4)) / 100.0f;
                offset = 6;
            } else {
                this.strideLength = -1.0f;
            }
            if (hasTotalDistance()) {
                this.totalDistance = ((float) BtUtils.readUint32(data, offset)) / 10.0f;
                offset += 4;
            } else {
                this.totalDistance = -1.0f;
            }
            return offset;
        }
        throw new RuntimeException("Bad length");
    }

    public void setLocation(int location) {
        // Values outside 0..15 are clamped, so -3 stores 0 and 20 stores 15.
        if (location < 0) {
            location = 0;
        } else if (location > 15) {
            location = 15;
        }
        this.location = location;
    }

    @Override
    public String toString() {
        return "{flags=0x" + Integer.toHexString(this.flags) + ", speed=" + this.speed + ", cadence=" + this.cadence + ", strideLength=" + this.strideLength + ", totalDistance=" + this.totalDistance + "}";
    }
}
