/*
 * Decodes one activity measurement packet on top of the SensorMeasurement header: a step counter,
 * a 14-bit screen id, optional calories and UV, and a trailing flag byte merged into flags2.
 * Packets arrive either through FACTORY, which parses a single payload, or through instantiate,
 * which also stores the consumed raw bytes, the location and the step and calorie increases over
 * the previous measurement. The flag accessors and getUiMode all read the flags2 value that parse
 * builds, and getUiMode caches its answer until the next parse.
 */
package com.branotix.bluetooth.le.profile.commands;

import androidx.annotation.Keep;
import ble.BtUtils;
import app.sensor.ble.SensorMeasurement;

import java.util.Arrays;

public class Q60Measure extends SensorMeasurement implements Measurement {
    private static final String TAG;
    /**
     * Turns a timestamp and payload into a parsed measurement; any exception during parsing gives
     * null instead of a half-filled object.
     */
    public static final Measurement.MeasureFactory<Q60Measure> FACTORY;
    private long steps;
    /**
     * Extended flags assembled by parse: bit 0x800000 is set, the low byte comes from the trailing
     * packet byte, and 0x100, 0x200 and 0x400 come from the screen bytes.
     */
    protected int flags2;
    private byte[] rawBytes;
    private int stepsDelta;
    private int calories;
    private int caloriesDelta;
    private float uvIndex;
    private int screen;
    /**
     * Cached result of getUiMode; -1 means not yet computed, and parse resets it.
     */
    private int uiModeCache;

    static {
        TAG = Q60Measure.class.getSimpleName();
        FACTORY = new Measurement.MeasureFactory<Q60Measure>() {
            @Override
            public Q60Measure create(long time, byte[] content) {
                try {
                    Q60Measure measure = new Q60Measure(time);
                    measure.parse(content);
                    return measure;
                } catch (Exception e) {
                    return null;
                }
            }
        };
    }

    /**
     * No-argument constructor reached by instantiate through reflection; it stamps the current
     * time.
     */
    @Keep
    public Q60Measure() {
        this(0);
    }

    public Q60Measure(long time) {
        super();
        // -1 marks a UV index that no packet has supplied.
        this.uvIndex = -1f;
        this.uiModeCache = -1;
        // A zero time is treated as unknown, so the wall clock is used instead.
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        this.timestamp = time;
    }

    /**
     * Builds an instance of the given subclass and parses it with deltas; a previous value of
     * another class counts as absent, so both deltas come out 0. Returns null if instantiation or
     * parsing throws.
     */
    public static SensorMeasurement instantiate(Class<? extends Q60Measure> type, byte[] data, int location, long time, SensorMeasurement previous) {
        Q60Measure last = null;
        if ((previous != null) && (previous instanceof Q60Measure)) {
            last = ((Q60Measure) previous);
        }

        try {
            Q60Measure measure = type.newInstance();
            measure.parseWithDelta(data, location, time, last);
            return measure;
        } catch (Exception e) {
            return null;
        }
    }

    public int getCalories(boolean total) {
        int value;
        if (total) {
            value = this.calories;
        } else {
            value = this.caloriesDelta;
        }

        return value;
    }

    @Override
    public byte[] getRawBytes() {
        // Only parseWithDelta sets rawBytes, so a measurement built through FACTORY reports an
        // empty array.
        return this.rawBytes == null ? new byte[0] : this.rawBytes;
    }

    public int getScreen() {
        return this.screen;
    }

    public long getSteps(boolean total) {
        return total ? this.steps : this.stepsDelta;
    }

    @Override
    public int getType() {
        return 0;
    }

    public int getUiMode() {
        // Bits 5 to 7 of flags2 give the mode directly; for example flags2 0x800040 gives (0x40 &
        // 0xE0) >> 5 = 2.
        if (this.uiModeCache == -1) {
            int mask = 224;
            this.uiModeCache = (this.flags2 & mask) >> 5;
            if (this.uiModeCache == 0) {
                // no mode in the flags, derive it from the screen id
                int screenGroup = this.screen & 65280;
                // Only the high byte of the screen id counts: screen 0x0503 masks to 0x0500 = 1280
                // and yields 4. An unmatched group leaves the cache at 0, which is then returned
                // without recomputing.
                if (screenGroup == 768) {
                    this.uiModeCache = 1;
                } else if (screenGroup == 1280) {
                    this.uiModeCache = 4;
                } else if (screenGroup == 2560) {
                    this.uiModeCache = 2;
                } else if (screenGroup == 2816) {
                    this.uiModeCache = 3;
                } else if (screenGroup == 1792) {
                    this.uiModeCache = 5;
                }
            }
        }

        return this.uiModeCache;
    }

    public int getWearState() {
        // Bits 2 and 3 are returned unshifted, so the result is 0, 4, 8 or 12.
        return this.flags2 & 12;
    }

    public float getUvIndex() {
        return this.uvIndex;
    }

    public boolean hasBacklight() {
        // Set by parse when the top bit of the high screen byte is 1.
        return (this.flags2 & 512) != 0;
    }

    public boolean hasNoDisplay() {
        // Set by parse when the high screen byte is zero.
        return (this.flags2 & 1024) != 0;
    }

    /** Whether this measurement carries a heart rate; Q6xHRMeasure's may. */
    public boolean hasHeartRate() {
        return false;
    }

    /** The heart rate, or -1 where there is no reading; Q6xHRMeasure gives its own. */
    public int getHeartRate() {
        return -1;
    }

    public boolean hasVibration() {
        // Set by parse from the top bit of the low screen byte.
        return (this.flags2 & 256) != 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Q60Measure)) {
            return false;
        }

        // Equality needs the base fields to match as well as flags2, steps, calories and screen;
        // UV index, deltas and raw bytes are not compared.
        if (super.equals(other)) {
            if (this.flags2 != ((Q60Measure) other).flags2) {
                return false;
            }

            if (this.steps != ((Q60Measure) other).steps) {
                return false;
            }

            if (this.calories != ((Q60Measure) other).calories) {
                return false;
            }

            if (this.screen != ((Q60Measure) other).screen) {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // steps is truncated to int before mixing; the fields used match those compared in equals.
        hash = (((hash * 31 + this.flags2) * 31 + ((int) this.steps)) * 31 + this.calories) * 31 + this.screen;
        return hash;
    }

    @Override
    public boolean isMoving() {
        // Every parse that read the 6-byte step block sets bit 0x800000, so such a measurement
        // always reports movement.
        return this.hasFlag(0x80) || (this.flags2 & 0x800000) != 0;
    }

    @Override
    public int parse(byte[] data) {
        // The base header is decoded first, and the returned offset marks where this packet's own
        // fields start.
        int offset = super.parse(data);
        int remaining = data.length - offset;
        // Fewer than 6 bytes after the header means no step block: steps is zeroed and the other
        // fields keep their earlier values.
        if (remaining >= 6) {
            this.steps = BtUtils.readUint32(data, offset);
            offset += 4;
            int screenHigh = BtUtils.readUint8(data, offset);
            offset++;
            int screenLow = BtUtils.readUint8(data, offset);
            offset++;
            this.flags2 = 8388608;
            // Only the low 7 bits of each byte form the screen id; bytes 0x85 and 0x03 give screen
            // 0x0503, and the two top bits become flags below.
            this.screen = (((screenHigh & 127) << 8) | screenLow & 127);
            this.uiModeCache = -1;
            remaining -= 6;
            int uvRaw = 0;
            if (remaining >= 3) {
                // The 16-bit value is scaled by 1000, so 18 becomes 18000; UV is sent in tenths,
                // so raw 35 becomes 3.5.
                this.calories = (BtUtils.readUint16(data, offset) * 1000);
                offset += 2;
                uvRaw = BtUtils.readUint8(data, offset);
                this.uvIndex = uvRaw / 10.0F;
                offset++;
                remaining -= 3;
            }

            if (remaining >= 1) {
                // The trailing byte supplies the low 8 bits of flags2, including the mode bits
                // read by getUiMode and the wear bits.
                this.flags2 |= BtUtils.readUint8(data, offset);
                offset++;
            } else {
                // Without a trailing byte the UV index takes the raw value undivided, which is 0
                // when the calories block was also absent.
                this.uvIndex = uvRaw;
            }

            if ((screenHigh & 128) != 0) {
                this.flags2 |= 0x200;
            }

            if ((screenLow & 128) != 0) {
                this.flags2 |= 0x100;
            }

            if (screenHigh == 0) {
                this.flags2 |= 0x400;
            }

            return offset;
        }

        this.steps = 0;
        return offset;
    }

    protected int parseWithDelta(byte[] data, int location, long time, Q60Measure previous) {
        // parse returns the bytes consumed, so rawBytes holds only the decoded part of data.
        int length = this.parse(data);
        this.timestamp = time;
        this.rawBytes = Arrays.copyOf(data, length);
        this.setLocation(location);
        if (previous != null) {
            // A delta is recorded only when the counter grew; an unchanged or lower counter leaves
            // it at 0 on the fresh instance made by instantiate. Previous 1200 steps and now 1250
            // give stepsDelta 50.
            long stepDiff = this.steps - previous.steps;
            int calorieDiff = this.calories - previous.calories;
            if (stepDiff > 0) {
                this.stepsDelta = ((int) stepDiff);
            }

            if (calorieDiff > 0) {
                this.caloriesDelta = calorieDiff;
            }
        } else {
            this.stepsDelta = 0;
            this.caloriesDelta = 0;
        }

        return length;
    }

    @Override
    public String toString() {
        // Calls getUiMode, so printing also fills the mode cache.
        return "{" + super.toString() + ", extFlags=0x" + Integer.toHexString(this.flags2) + ", steps=" + this.steps + " (+" + this.stepsDelta + "), calories=" + this.calories + " (+" + this.caloriesDelta + "), uv=" + this.uvIndex + ", screen=0x" + Integer.toHexString(this.screen) + ", uiMode=" + this.getUiMode() + "}";
    }
}
