/*
 * Holds one device's settings and converts them to and from numbered SettingRecord byte payloads,
 * which are little-endian apart from the chip-dependent word order noted below. Setters clamp
 * their input, update the 16-bit flags word, and set a bit in dirtyFlags for the record group they
 * touch. The inner UserInfo, GoalsAndReminders, Alarm, BrightnessSchedule and ValueTables objects
 * are live views that write the same outer dirtyFlags and flags. toRecords packs only the dirty
 * groups, choosing layouts by chip type, model UUID and firmware version. fromRecords rebuilds an
 * instance through the same setters and then clears dirtyFlags.
 */
package com.branotix.bluetooth.le.profile.commands;

import android.text.TextUtils;

import ble.BleUuids;
import ble.BtUtils;
import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;
import com.branotix.bluetooth.le.profile.jpod.AbstractJPodProfile;
import com.branotix.bluetooth.le.profile.jpod.JPodProfile;
import com.branotix.bluetooth.le.profile.jpod.JPodRecord;
import com.branotix.bluetooth.le.profile.jpod.SocType;
import com.branotix.bluetooth.le.profile.commands.SettingRecordBuilder.SettingRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Dirty bit to record mapping used by toRecords: bit 0 gives record 0, bit 1 gives records 1 and 3
 * to 6, bit 2 gives record 2, bit 7 gives record 7, bit 8 gives records 8 to 10, and bit 11 gives
 * record 11.
 */
public class DeviceSettings {
    /**
     * The UV calibration bias is clamped to the range -15..15 by setUvCalibBias.
     */
    private static final int UV_CALIB_MAX = 15;
    /**
     * Nothing ever clears this mask except fromRecords, so toRecords emits the same groups on
     * every call until a new instance is made.
     */
    private int dirtyFlags;
    /**
     * Only the low 16 bits reach record 0. Bit 0 is kept in step with UserInfo.isMale by
     * UserInfo.normalize.
     */
    private int flags;
    private UserInfo userInfo = new UserInfo();
    private int napDuration;
    private int autoSleepStart, autoSleepEnd;
    private GoalsAndReminders goalsAndReminders = new GoalsAndReminders();
    /**
     * Four fixed slots, all filled by the constructor. The loops in toRecords and toString index
     * 0..3 without null checks.
     */
    private Alarm[] alarms = new Alarm[4];
    private long rsItemsMask;
    private int rsSlideDuration;
    private int rsSlideSpeed;
    private int uvAlert;
    private int uvCalibBias;
    private int backlightOffDelay;
    private ValueTables valueTables = new ValueTables();
    private int hrmEnableMode;
    private int hrmZoneAlertLow;
    private int hrmZoneAlertHigh;
    private BrightnessSchedule brightnessSchedule = new BrightnessSchedule();
    /**
     * Fourteen entries, each sent as one byte clamped to 0..255 in record 11.
     */
    private int[] strideLengths= new int[14];
    /**
     * Used as the version string when the device reports no firmware version, so version-gated
     * records depend on it.
     */
    public String deviceName = "";
    /**
     * When this is non-null, toRecords appends a calibration record on every call, whatever
     * dirtyFlags holds.
     */
    public SensorData sensorData;

    public DeviceSettings() {
        for (int i=0; i<4; ++i) {
            alarms[i] = new Alarm();
        }

        // Initial flag bits, with bits 2, 3, 4, 6, 8, 9 and 10 set. dirtyFlags starts at zero, so
        // none of these defaults are sent until a setter marks a group.
        flags = 0x75c;

        // -1 marks auto sleep as unset. fromRecords maps a stored 0xFFFF back to -1.
        autoSleepStart = -1;
        autoSleepEnd = -1;
        uvAlert = -1;
        backlightOffDelay = 10;

        // Low byte 0x10 and high byte 0, in the packed form that setHrmEnableMode produces.
        hrmEnableMode = 0x10;
        rsSlideSpeed = 9;
    }

    /**
     * Non-positive input becomes 0 and positive input keeps only its low 16 bits, so 70000 is
     * stored as 4464.
     */
    public DeviceSettings setRsSlideDuration(int rsSlideDuration) {
        this.dirtyFlags |= 1 << 7;
        if (rsSlideDuration > 0) {
            rsSlideDuration = rsSlideDuration & 0xFFFF;
        } else {
            rsSlideDuration = 0;
        }

        this.rsSlideDuration = rsSlideDuration;

        return this;
    }

    /**
     * Bit 14 lies inside the 16 bits written to record 0, so this setter marks group 0.
     */
    public DeviceSettings setFlag14(boolean flag14) {
        if (flag14) {
            this.flags |= 1 << 14;
        } else {
            this.flags &= ~(1 << 14);
        }
        this.dirtyFlags |= 1;
        return this;
    }

    /**
     * The sense is inverted: passing false sets bit 12 and passing true clears it.
     */
    public DeviceSettings setFlag12(boolean flag12_not) {
        this.dirtyFlags |= 1;
        if (!flag12_not) {
            this.flags |= 1 << 12;
        } else {
            this.flags &= ~(1 << 12);
        }
        return this;
    }

    /**
     * Copies at most 14 values and zero-fills the rest, so a three-element array leaves indices
     * 3..13 at 0. Extra values are ignored, and a null array throws NullPointerException when its
     * length is read.
     */
    public DeviceSettings setStrideLengths(int[] strideLengths) {
        int i=0;

        for (; i<strideLengths.length && i < 14; ++i) {
            this.strideLengths[i] = strideLengths[i];
        }

        if (i < 14) {
            Arrays.fill(this.strideLengths, i, 14, 0);
        }

        this.dirtyFlags |= 1 << 11;

        return this;
    }

    /**
     * Any non-zero argument sets bit 7. getHrmEnableMode reads this same bit back.
     */
    public DeviceSettings setFlag7(int flag7) {
        this.dirtyFlags |= 1;
        if (flag7 == 0) {
            this.flags &= ~(1 << 7);
        } else {
            this.flags |= 1 << 7;
        }
        return this;
    }

    /**
     * Zero and negative values are stored as -1, which toRecords sends as -1 in place of uvAlert *
     * 10.
     */
    public DeviceSettings setUvAlert(int uvAlert) {
        this.dirtyFlags |= 1 << 2;

        if (uvAlert <= 0) {
            uvAlert = -1;
        }
        this.uvAlert = uvAlert;
        return this;
    }

    /**
     * Clamps the value, so 20 becomes 15 and -20 becomes -15.
     */
    public DeviceSettings setUvCalibBias(final int uvCalibBias) {
        this.dirtyFlags |= 1 << 2;

        int b = uvCalibBias;

        if (b > UV_CALIB_MAX) {
            b = UV_CALIB_MAX;
        } else if (b < -UV_CALIB_MAX) {
            b = -UV_CALIB_MAX;
        }
        this.uvCalibBias = b;
        return this;
    }

    /**
     * Any non-zero argument sets bit 1, which getHrmZoneFlag reads back.
     */
    public DeviceSettings setFlag1(int flag1) {
        this.dirtyFlags |= 1;
        if (flag1 == 0) {
            this.flags &= ~(1 << 1);
        } else {
            this.flags |= 1 << 1;
        }
        return this;
    }

    /**
     * The value is not range-checked here. toRecords sends only its low 16 bits.
     */
    public DeviceSettings setRsSlideSpeed(int rsSlideSpeed) {
        this.rsSlideSpeed = rsSlideSpeed;
        this.dirtyFlags |= 1 << 7;
        return this;
    }

    /**
     * Maps the packed HRM mode to the value sent in record 7. Devices that are not vendor devices
     * always get 0. On firmware where compareVersions against "1.0.1609.06P" is positive, low byte
     * 1 becomes 0x10, low byte 2 becomes 0x14, and any other low byte passes through. The high
     * byte is then added for qualifying firmware or models. On older firmware, low bytes 0..2 pass
     * through, a low byte lacking both 0x14 bits gives 1, and otherwise 2 stays. For example,
     * 0x0314 on old firmware gives 2.
     */
    private int hrmModeValue(int hrm_mode, boolean isVendorDevice, UUID uuid, String versionName) {
        int result;

        if (!isVendorDevice) {
            result = 0;
        } else {
            result = 2;
            // Only the low byte picks the base mode. The high byte matters solely in the
            // newer-firmware branch.
            final int lowMode = hrm_mode & 0xFF;

            if (JPodProfile.compareVersions(versionName, "1.0.1609.06P") > 0) {
                if (lowMode == 1) {
                    result = 0x10;
                } else if (lowMode == 2) {
                    result = 0x14;
                } else {
                    result = lowMode;
                }

                // newer firmware and some device types also take the high byte
                if (JPodProfile.compareVersions(versionName, "2.0.1708.11P") >= 0 ||
                        BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(uuid) ||
                        BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(uuid) ||
                        BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(uuid) ||
                        BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(uuid) ||
                        BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(uuid) ||
                        BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(uuid)) {
                    // Example: input 0x0301 on firmware at or after "2.0.1708.11P" gives 0x10 |
                    // 0x0300, which is 0x0310.
                    result |= hrm_mode & 0xFF00;
                }
            } else if (lowMode >= 0 && lowMode < 3) {
                // Low byte 0x14, for instance, fails this test and then also fails the next one,
                // so result keeps the initial 2.
                result = lowMode;
            } else if ((lowMode & 0x14) != 0x14) {
                result = 1;
            }
        }

        return result;
    }

    /**
     * Emits records in a fixed order: 0, 1, 2, 7, then 3 to 6, then 8 to 10, then 11, then the
     * sensor record. It calls normalize on the inner objects, so packing can rewrite stored
     * values. dirtyFlags is left untouched.
     */
    List<SettingRecord> toRecords(BleDevice device) {
        boolean isNrfChip;

        // The chip type is read from static state on AbstractJPodProfile and not from the device
        // passed in. It decides both 32-bit word layouts below.
        if (AbstractJPodProfile.getChipType() == SocType.SOC_NRF) {
            isNrfChip = true;
        } else {
            isNrfChip = false;
        }

        List<SettingRecord> recs = new ArrayList<>(12);

        final boolean isVendorDevice = BleUuids.isVendorFlag1000(device.modelUuid);

        BleDeviceInfo deviceInfo = device.getDeviceInfo();
        String verName = deviceInfo !=null ? device.getDeviceInfo().getFirmwareVersion() : "";

        UUID uuid = device.modelUuid;

        // The version comparisons below use this string, so with both sources empty each gate
        // depends on how compareVersions ranks "".
        if (TextUtils.isEmpty(verName)) {
            verName = deviceName != null ? deviceName : "";
        }

        if ((dirtyFlags & (1 << 0)) != 0) {
            SettingRecord r = new SettingRecord(0);
            byte[] data = r.data;

            // Normalizing first substitutes defaults for a zero or negative age, weight or height,
            // and copies isMale into bit 0 of flags before flags is packed.
            userInfo.normalize();

            // Record 0 layout: flags, weight times 100, height times 10, stride, age and nap
            // duration as six 16-bit fields at offsets 0 to 10, with the RS mask at 12. For
            // example, a weight of 72.5 is sent as 7250.
            BtUtils.writeLittleEndian(this.flags & 0xFFFF, 2, data,0);
            BtUtils.writeLittleEndian((int)(userInfo.weight * 100), 2, data, 2);
            BtUtils.writeLittleEndian((int)(userInfo.height * 10), 2, data, 4);
            BtUtils.writeLittleEndian((int)userInfo.strideLength, 2, data, 6);
            BtUtils.writeLittleEndian(userInfo.age, 2, data, 8);
            BtUtils.writeLittleEndian(napDuration, 2, data, 10);

            // nRF chips take the mask as one 4-byte value. Other chips get the high 16 bits at
            // offset 12 and the low 16 bits at 14. For 0x00012345 that is 0x0001 then 0x2345.
            if (isNrfChip) {
                BtUtils.writeLittleEndian(rsItemsMask, 4, data, 12);
            } else {
                final int value = (int)((rsItemsMask >>> 16) & 0xFFFF);
                final int value2 = (int)(rsItemsMask & 0xFFFF);

                BtUtils.writeLittleEndian(value, 2, data, 12);
                BtUtils.writeLittleEndian(value2, 2, data, 14);
            }

            recs.add(r);
        }

        // Record 1 holds four alarm times in minutes, or -1 when unset, followed by four 16-bit
        // repeat masks.
        if ((dirtyFlags & (1 << 1)) != 0) { // alarms
            SettingRecord r = new SettingRecord(1);
            int o = 0;

            byte[] data = r.data;

            for (int i=0; i<4; ++i) {
                alarms[i].normalize();
                // Seconds of day become minutes, so 27000 is sent as 450.
                final int v = alarms[i].expired >= 0 ? alarms[i].expired / 60 : -1;
                BtUtils.writeLittleEndian(v, 2, data, o);
                o += 2;
            }

            for (int i=0; i<4; ++i) {
                BtUtils.writeLittleEndian(alarms[i].repeat, 2, data, o);
                o += 2;
            }

            recs.add(r);
        }

        // Record 2 layout: two reminders in minutes, the two scaled goals, auto sleep start and
        // end in minutes, uvAlert times 10, and the signed calibration bias.
        if ((this.dirtyFlags & (1 << 2)) != 0) { // goals and reminders
            SettingRecord r = new SettingRecord(2);
            int o = 0;

            byte[] data = r.data;

            goalsAndReminders.normalize();
            for (int i=0; i<2; ++i) {
                final int reminder = goalsAndReminders.reminders[i];

                BtUtils.writeLittleEndian(reminder >= 0 ? (reminder / 60) : -1, 2, data, o);

                o += 2;
            }

            for (int i=0; i<2; ++i) {
                // Goal 0 is sent in tens and goal 1 in thousands, so 10000 and 5500 become 1000
                // and 5. Integer division drops the remainder, and fromRecords reads 5 back as
                // 5000.
                final int v = i == 0 ? (goalsAndReminders.goals[i] / 10) : (goalsAndReminders.goals[i] / 1000);
                BtUtils.writeLittleEndian(v, 2, data, o);
                o += 2;
            }

            // Out-of-range or unset times are sent as -1, matching the -1 that setAutoSleep
            // stores.
            BtUtils.writeLittleEndian(autoSleepStart >= 0 && autoSleepStart < (24*3600) ? (autoSleepStart / 60) : -1, 2, data, o);
            o += 2;
            BtUtils.writeLittleEndian(autoSleepEnd >= 0 && autoSleepEnd < (24*3600) ? (autoSleepEnd / 60) : -1, 2, data, o);
            o += 2;

            BtUtils.writeLittleEndian(uvAlert >= 0 ? (uvAlert * 10) : -1, 2, data, o);
            o += 2;
            BtUtils.writeLittleEndian(uvCalibBias, 2, data, o);

            recs.add(r);
        }

        // Record 7 layout: the 4-byte backlight delay, the HRM mode, the zone alert pair, four
        // single-byte brightness fields, then slide duration and speed as 16-bit values.
        if ((dirtyFlags & (1 << 7)) != 0) {
            SettingRecord record = new SettingRecord(7);

            byte[] data = record.data;
            int o = 0;

            // Seconds become microseconds in long arithmetic. The default of 10 gives 10,000,000,
            // which is 0x00989680.
            final long t = backlightOffDelay * 1_000000L;

            // Non-nRF chips get the high half first, so 0x00989680 is written as 0x0098 followed
            // by 0x9680.
            if (isNrfChip) {
                BtUtils.writeLittleEndian(t, 4, data, o);
                o += 4;
            } else {
                int lo16 = (int)(t & 0xFFFF);
                int hi16 = (int)((t >>> 16) & 0xFFFF);

                BtUtils.writeLittleEndian(hi16, 2, data, o);
                o += 2;

                BtUtils.writeLittleEndian(lo16, 2, data, o);
                o += 2;
            }

            int hrmMode = hrmModeValue(hrmEnableMode, isVendorDevice, uuid, verName);
            BtUtils.writeLittleEndian(hrmMode, 2, data, o);
            o += 2;

            // & binds tighter than |, so the low alert fills bits 0..7 and the high alert bits
            // 8..15. For (2, 4) the value is 0x0402.
            BtUtils.writeLittleEndian(hrmZoneAlertLow & 0xFF | hrmZoneAlertHigh << 8 , 2, data, o);
            o += 2;

            brightnessSchedule.normalize();
            // Times go out in half-hour units, so 25200 seconds (07:00) becomes 14.
            int startTime = brightnessSchedule.startTime / 1800;
            int endTime = brightnessSchedule.endTime /1800;
            int period = brightnessSchedule.contrastPeriod;
            int defValue = brightnessSchedule.contrastDefault;

            BtUtils.writeLittleEndian(startTime, 1, data, o);
            ++o;

            BtUtils.writeLittleEndian(endTime, 1, data, o);
            ++o;

            BtUtils.writeLittleEndian(period, 1, data, o);
            ++o;

            BtUtils.writeLittleEndian(defValue, 1, data, o);
            ++o;

            BtUtils.writeLittleEndian(rsSlideDuration, 2, data, o);
            o += 2;

            BtUtils.writeLittleEndian(rsSlideSpeed & 0xFFFF, 2, data, o);

            recs.add(record);
        }

        // Each alarm name becomes its own record, with ids 3 to 6. It holds up to eight UTF-16
        // chars, two bytes each and little-endian. A null name leaves the record's data unwritten.
        if ((dirtyFlags & (1 << 1)) != 0) { // alarm names
            for (int i=0; i<4; ++i) {
                SettingRecord record = new SettingRecord(3 + i);
                byte[] data = record.data;

                if (alarms[i].name != null) {
                    int n = Math.min(alarms[i].name.length(), 8);

                    ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

                    for (int j=0; j < n; ++j) {
                        bb.putChar(alarms[i].name.charAt(j));
                    }
                }

                recs.add(record);
            }
        }

        // The three calibration tables are sent only to vendor devices whose firmware compares
        // above "1.0.1604.11P", and only when bit 8 is dirty. Table i goes to record 8 + i as
        // 16-bit values.
        if (isVendorDevice && JPodProfile.compareVersions(verName, "1.0.1604.11P") > 0 && (dirtyFlags & (1 << 8)) != 0) {// HrmCalsTable
            for (int i=0; i<3; ++i) {
                SettingRecord rec = new SettingRecord(8 + i);

                byte[] data = rec.data;

                int o =0;

                for (int j =0; j < valueTables.values[i].length; ++j) {
                    BtUtils.writeLittleEndian(valueTables.values[i][j], 2, data, o);

                    o += 2;
                }

                recs.add(rec);
            }
        }

        // The stride table goes only to firmware at or after "1.0.1608.18P". Unlike the other
        // version gates, this one does not check isVendorDevice.
        if (JPodProfile.compareVersions(verName, "1.0.1608.18P") >= 0 && (dirtyFlags & (1 << 11)) != 0) {
            SettingRecord rec = new SettingRecord(11);

            byte[] data = rec.data;
            int o = 0;

            for (int i=0; i < strideLengths.length; ++i, ++o) {
                int v = strideLengths[i];

                // Clamps each stride to one byte, so 300 is sent as 255 and -5 as 0.
                v = v > 0 ? v : 0;
                v = v > 0xFF ? 0xFF : v;

                BtUtils.writeLittleEndian(v, 1, data, o);
            }

            recs.add(rec);
        }

        // Only the first row of calibration data is sent, and this record uses none of the dirty
        // bits.
        if (sensorData != null) {
            final byte[][] caldata = sensorData.getCalibrationData();

            SettingRecord rec = new SettingRecord(-1, caldata[0], 0);
            rec.id = 180;

            rec.length = 180;
            // params[0] fills bits 8..15 and params[1] bits 16 and up. Params {2, 1} give 0x10200.
            rec.offset = (sensorData.params[0] << 8) | (sensorData.params[1] << 16);

            recs.add(rec);
        }

        return recs;
    }

    public BrightnessSchedule getBrightnessSchedule() {
        return brightnessSchedule;
    }

    /**
     * This reads bit 7 of flags, the bit set by setFlag7, and not the hrmEnableMode field.
     */
    public int getHrmEnableMode() {
        return (this.flags & 0x80) != 0 ? 1 : 0;
    }

    public int getHrmZoneFlag() {
        return (this.flags & 2) != 0 ? 1 : 0;
    }

    /**
     * Copies bit 0 of flags into isMale before handing out the live object. Changes made through
     * its set method mark group 0.
     */
    public UserInfo getUserInfo() {
        userInfo.isMale = (this.flags & 0x01) != 0;
        return userInfo;
    }

    /**
     * Only exactly 1 sets bit 2. Any other value clears it.
     */
    public DeviceSettings setFlag2(int flag2) {
        this.dirtyFlags |= 1;

        if (flag2 == 1) {
            this.flags |= 1 << 2;
        } else {
            this.flags &= ~(1 << 2);
        }

        return this;
    }

    public DeviceSettings setFlag3(boolean flag3) {
        this.dirtyFlags |= 1;

        if (flag3) {
            this.flags |= 1 << 3;
        } else {
            this.flags &= ~(1 << 3);
        }

        return this;
    }

    public DeviceSettings setFlag4(boolean flag4) {
        this.dirtyFlags |= 1;
        if (flag4) {
            this.flags |= 1 << 4;
        } else {
            this.flags &= ~(1 << 4);
        }

        return this;
    }

    public DeviceSettings setFlag9(boolean flag9) {
        this.dirtyFlags |= 1;

        if (flag9) {
            this.flags |= 1 << 9;
        } else {
            this.flags &= ~(1 << 9);
        }

        return this;
    }

    /**
     * Only 0 and 1 change bit 10. Any other value returns at once without marking group 0.
     */
    public DeviceSettings setFlag10(int flag10) {
        switch (flag10) {
            case 0: {
                this.flags &= ~(1 << 10);
                break;
            }
            case 1: {
                this.flags |= 1 << 10;
                break;
            }
            default: {
                return this;
            }
        }

        this.dirtyFlags |= 1;

        return this;

    }

    public DeviceSettings setFlag11(boolean flag11) {
        this.dirtyFlags |= 1;
        if (flag11) {
            this.flags |= 1 << 11;
        } else {
            this.flags &= ~(1 << 11);
        }
        return this;
    }

    public DeviceSettings setFlag13(boolean flag13) {
        if (flag13) {
            this.flags |= 1 << 13;
        } else {
            this.flags &= ~(1 << 13);
        }

        this.dirtyFlags |= 1;
        return this;
    }

    /**
     * Negative input becomes 0, so the 0xFFFF-as-unset that fromRecords passes in lands as 0.
     * Values above 86400 are ignored and do not mark the group.
     */
    public DeviceSettings setDisplayNapDuration(int napDuration) {
        if (napDuration < 0) {
            napDuration = 0;
        }

        if (napDuration < 0 || napDuration > 24 * 3600) {
            return this;
        }

        this.dirtyFlags |= 0x01;

        this.napDuration = napDuration;

        return this;
    }

    /**
     * A time outside [0, 86400) seconds is stored as -1. This marks group 2, the same record that
     * holds goals and UV settings.
     */
    public DeviceSettings setAutoSleep(int active_start, int active_end) {
        this.dirtyFlags |= 4;

        this.autoSleepStart = !(active_start < 0 || active_start >= (24 * 3600)) ? active_start : -1;
        this.autoSleepEnd = !(active_end < 0 || active_end >= (24 * 3600)) ? active_end : -1;

        return this;
    }

    /**
     * Out-of-range ids return null, which callers must check. Otherwise the live Alarm is
     * returned, and edits made through its set method mark group 1.
     */
    public Alarm getAlarm(int alarm_id) {
        if (alarm_id < 0 || alarm_id >= this.alarms.length) {
            return null;
        }
        return this.alarms[alarm_id];
    }

    public GoalsAndReminders getGoalsAndReminders() {
        return goalsAndReminders;
    }

    /**
     * Clamps to 0..30 seconds and marks group 7.
     */
    public DeviceSettings setBacklightOffDelay(int backlightOffDelay) {
        this.dirtyFlags |= (1 << 7);

        int d = backlightOffDelay;

        if (backlightOffDelay < 0) {
            d = 0;
        }
        else if (backlightOffDelay > 30) {
            d = 30;
        }

        this.backlightOffDelay = d;

        return this;
    }

    /**
     * Packs the low byte with the high byte shifted by 8, so (0x14, 3) gives 0x0314.
     */
    public DeviceSettings setHrmEnableMode(int hrmEnableModeLow, int hrmEnableHigh) {
        this.hrmEnableMode = hrmEnableModeLow & 0xFF | (((hrmEnableHigh << 8) & 0xFF00));
        this.dirtyFlags |= 1 << 7;

        return this;
    }

    /**
     * Values below 1 become 0 and values above 5 become 5.
     */
    public DeviceSettings setHrmZoneAlert(int hrmZoneAlertLow, int hrmZoneAlertHigh) {
        if (hrmZoneAlertLow < 1) {
            hrmZoneAlertLow = 0;
        } else if (hrmZoneAlertLow > 5) {
            hrmZoneAlertLow = 5;
        }

        if (hrmZoneAlertHigh < 1) {
            hrmZoneAlertHigh = 0;
        } else if (hrmZoneAlertHigh > 5) {
            hrmZoneAlertHigh = 5;
        }

        this.dirtyFlags |= 1 << 7;
        this.hrmZoneAlertLow = hrmZoneAlertLow;
        this.hrmZoneAlertHigh = hrmZoneAlertHigh;
        return this;
    }

    public ValueTables getValueTables() {
        return valueTables;
    }

    /**
     * Keeps the low 32 bits only, so -1L is stored as 0xFFFFFFFF.
     */
    public DeviceSettings setRsItemsMask(long rsItemsMask) {
        this.dirtyFlags |= 1;
        this.rsItemsMask = 0xFFFFFFFFL & rsItemsMask;
        return this;
    }

    /**
     * An inner class, not a static one, so its normalize and set write the owning instance's flags
     * and dirtyFlags.
     */
    public class UserInfo {
        public boolean isMale;
        public int age;
        public float weight;
        public float height;
        public float strideLength = 60;

        UserInfo() {
        }

        /**
         * assign applies values without marking anything dirty, which lets fromRecords load state.
         * set marks group 0.
         */
        void assign(boolean isMale, int age, float weight, float height, float strideLength) {
            this.isMale = isMale;
            this.age = age;
            this.weight = weight;
            this.height = height;
            this.strideLength = strideLength;
            this.normalize();
        }

        public void set(boolean isMale, int age, float weight, float height, float strideLength) {
            DeviceSettings.this.dirtyFlags |= (1 << 0);
            assign(isMale, age, weight, height, strideLength);
        }

        /**
         * Substitutes defaults for non-positive age, weight and height, and derives a stride when
         * it is zero or negative. It also writes isMale into bit 0 of the outer flags.
         */
        public void normalize() {
            if (this.age <= 0) {
                this.age = 25;
            }

            if (this.weight <= 0) {
                this.weight = 50;
            }

            if (this.height <= 0) {
                this.height = 170;
            }

            if (this.strideLength < 0) {
                this.strideLength = 0;
            }

            if (this.strideLength == 0) {
                // The stride is derived from height and truncated, so a height of 160 gives 66 for
                // either sex (66.4 or 66.08).
                this.strideLength = this.height != 0 ? (int) (this.height * (isMale ? 0.415 : 0.413)) : 60;
            }

            if (this.isMale) {
                flags |= 1;
            } else {
                flags &= ~1;
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "isMale=" + isMale +
                    ", age=" + age +
                    ", weight=" + weight +
                    ", height=" + height +
                    ", strideLength=" + strideLength +
                    '}';
        }
    }

    /**
     * Goals are plain amounts. Reminders are seconds of day, or -1 when off.
     */
    public class GoalsAndReminders {
        public int[] goals = new int[2];
        public int[] reminders = new int[2];

        GoalsAndReminders() {
            assign(0, 0, -1, -1);
        }

        void assign(int goal0, int goal1, int reminder0, int reminder1) {
            this.goals[0] = goal0;
            this.goals[1] = goal1;
            this.reminders[0] = reminder0;
            this.reminders[1] = reminder1;
            this.normalize();
        }

        /**
         * Both setGoals and setReminders mark group 2 and normalize straight away.
         */
        public void setGoals(int goal0, int goal1) {
            DeviceSettings.this.dirtyFlags |= 4;
            this.goals[0] = goal0;
            this.goals[1] = goal1;
            this.normalize();
        }

        public void setReminders(int reminder0, int reminder1) {
            DeviceSettings.this.dirtyFlags |= 4;
            this.reminders[0] = reminder0;
            this.reminders[1] = reminder1;
            this.normalize();
        }

        /**
         * When both goals are zero, both reminders are forced to -1. So reminders set before any
         * goal is non-zero are lost, which is why fromRecords calls setGoals before setReminders.
         * Otherwise negative reminders become -1 and others wrap modulo 86400, so 90000 becomes
         * 3600.
         */
        public void normalize() {
            for (int i=0; i<2; ++i) {
                if (this.goals[i] < 0) {
                    this.goals[i] = 0;
                }
            }

            if (this.goals[0] == 0 && this.goals[1] == 0) {
                this.reminders[0] = this.reminders[1] = -1;
            } else {
                for (int i = 0; i < 2; ++i) {
                    if (this.reminders[i] < 0) {
                        this.reminders[i] = -1;
                    } else {
                        this.reminders[i] %= (24*3600);
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "{gols=[" + this.goals[0] + "," + this.goals[1] + "] , reminders=[" + this.reminders[0] + "," + this.reminders[1] +"]}";
        }
    }

    /**
     * expired is the alarm time in seconds of day, or -1 when off. repeat is a bitmask.
     */
    public class Alarm {
        public int expired;
        public int repeat;
        public String name;

        Alarm() {
            assign(-1, 0, null);
        }

        void assign(int expired, int repeat, String name) {
            this.expired = expired;
            this.repeat = repeat;
            this.name = name;

            this.normalize();
        }

        public void set(int expired, int repeat, String name) {
            DeviceSettings.this.dirtyFlags |= (1 << 1);

            assign(expired, repeat, name);
        }

        /**
         * A negative time disables the alarm and clears repeat. A time of 86400 or more wraps and
         * keeps only the low 7 repeat bits, so 90000 with 0xFF becomes 3600 with 0x7F. Names are
         * cut to 8 chars, the most that a names record encodes.
         */
        public void normalize() {
            if (this.expired < 0) {
                this.expired = -1;
                this.repeat = 0;
            } else if (this.expired >= (24*3600)) {
                this.expired = this.expired % (24*3600);
                this.repeat &= 0x7F;
            }

            if (this.name != null && this.name.length() > 8) {
                this.name = this.name.substring(0, 8);
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "name=" + name +
                    ", expired=" + expired +
                    ", repeat=0x" + Integer.toHexString(repeat) +
                    '}';
        }
    }

    /**
     * Start and end are seconds of day, and the two contrast values lie in 0..100.
     */
    public class BrightnessSchedule {
        public int startTime;
        public int endTime;
        public int contrastPeriod;
        public int contrastDefault;

        BrightnessSchedule() {
            assign(0, 0,0,0);
        }

        void assign(int startTime, int endTime, int contrastPeriod, int contrastDefault) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.contrastPeriod = contrastPeriod;
            this.contrastDefault = contrastDefault;
            this.normalize();
        }

        public void set(int startTime, int endTime, int contrastPeriod, int contrastDefault) {
            DeviceSettings.this.dirtyFlags |= (1 << 7);
            assign(startTime, endTime, contrastPeriod, contrastDefault);
        }

        /**
         * Negative times become 0 and times above 86400 wrap, while exactly 86400 is kept and
         * later packs as 48. Start and end are swapped when out of order, so 79200 and 21600
         * become 21600 and 79200.
         */
        public void normalize() {
            if (this.startTime < 0) {
                this.startTime = 0;
            } else if (this.startTime > (24*3600)) {
                this.startTime %= (24*3600);
            }

            if (this.endTime < 0) {
                this.endTime = 0;
            } else if (this.endTime > (24*3600)) {
                this.endTime %= (24*3600);
            }

            if (this.startTime > this.endTime) {
                int t = this.startTime;
                this.startTime = this.endTime;
                this.endTime = t;
            }

            if (this.contrastPeriod < 0) {
                this.contrastPeriod = 0;
            } else if (this.contrastPeriod > 100) {
                this.contrastPeriod = 100;
            }

            if (this.contrastDefault < 0) {
                this.contrastDefault = 0;
            } else if (this.contrastDefault > 100) {
                this.contrastDefault = 100;
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", contrastPeriod=" + contrastPeriod +
                    ", contrastDefault=" + contrastDefault +
                    '}';
        }
    }

    public class ValueTables {

        /**
         * Table 0 holds five values and tables 1 and 2 hold six each, matching the counts in
         * setValues and fromRecords.
         */
        final int[][] values = new int[3][];

        ValueTables() {
            values[0] = new int[5];
            values[1] = new int[6];
            values[2] = new int[6];
        }

        /**
         * Ignores a bad id or a null array. Otherwise it copies up to the table's size and
         * zero-fills the rest, so three values into table 1 leave entries 3..5 at 0. The parameter
         * shadows the field, which is reached here as this.values.
         */
        void setValues(int valuesId, int[] values) {
            if (valuesId < 0 || valuesId >= 3 || values == null) {
                return;
            }
            DeviceSettings.this.dirtyFlags |= (1 << 8);

            int count = valuesId == 0 ? 5 : 6;
            int n = Math.min(values.length, count);

            System.arraycopy(values, 0, this.values[valuesId], 0, n);
            if (n != count) {
                Arrays.fill(this.values[valuesId], n, count, 0);
            }
        }

        /**
         * Writes all three tables and marks group 8.
         */
        public void setAll(int[] walkRunTable, int[] maleCalTable, int[] femaleCalTable) {
            setValues(0, walkRunTable);
            setValues(1, maleCalTable);
            setValues(2, femaleCalTable);
        }

        @Override
        public String toString() {
            return String.format("{mValues=%s}", Arrays.deepToString(values));
        }
    }

    /**
     * Starts from constructor defaults and skips invalid records. It dispatches on record id and
     * feeds the values through the public setters, so their clamping applies, and ids it does not
     * handle are ignored. Clearing dirtyFlags at the end means parsed settings are not sent back
     * until something changes.
     */
    static DeviceSettings fromRecords(List<SettingRecord> srs) {
        DeviceSettings deviceSettings = new DeviceSettings();

        for (SettingRecord sr : srs) {
            if (sr.isInvalid()) {
                continue;
            }

            byte[] data = sr.data;

            // Record ID 0, user info, nap duration, RS items mask

            if (sr.id == 0) {
                int o = 0;

                // The stored 16 bits replace the constructor's default flags outright.
                final int flags = BtUtils.readUint16(data, o);
                o += 2;

                final boolean isMale = (flags & (1 << 0)) != 0;

                final float weight = BtUtils.readUint16(data, o) / 100f;
                o += 2;
                final float height = BtUtils.readUint16(data, o) / 10f;
                o += 2;
                final int strideLength = BtUtils.readUint16(data, o);
                o += 2;
                final int age = BtUtils.readUint16(data, o);
                o += 2;

                int napDuration = BtUtils.readUint16(data, o);
                o += 2;

                // Reads four bytes at offset 12 as one value, whatever the chip type.
                final long rsItemsMask = BtUtils.readUint32(data, o);

                // 0xFFFF becomes -1, which setDisplayNapDuration then stores as 0.
                if (napDuration == 0xFFFF) {
                    napDuration = -1;
                }

                // flags is set before getUserInfo so the assign below works on up-to-date flags.
                // normalize then rewrites bit 0 from the parsed isMale.
                deviceSettings.flags = flags;

                deviceSettings.getUserInfo().assign(isMale, age, weight, height, strideLength);
                deviceSettings.setDisplayNapDuration(napDuration).setRsItemsMask(rsItemsMask);
            }
            // Record ID 1, alarm times and repeat masks
            else if (sr.id == 1) {
                int o = 0;

                int e[] = new int[4];

                for (int i=0; i<4; ++i) {
                    e[i] = BtUtils.readUint16(data, o);

                    // Minutes become seconds, so 450 becomes 27000, and 0xFFFF becomes -1, which
                    // disables the alarm.
                    e[i] = e[i] != 0xFFFF ? e[i] * 60 : -1;

                    o += 2;
                }

                int r[] = new int[4];

                for (int i=0; i<4; ++i) {
                    r[i] = BtUtils.readUint16(data, o);
                    o += 2;

                    // assign resets each name to null. This works because toRecords places record
                    // 1 before the names records 3 to 6.
                    deviceSettings.getAlarm(i).assign(e[i], r[i], null);
                }
            }
            // Record ID 2, goals and reminders, auto sleep, UV settings
            else if (sr.id == 2) {
                int o = 0;

                final int[] reminders = new int[2];

                for (int i = 0; i < 2; i++) {
                    reminders[i] = BtUtils.readUint16(data, o);
                    reminders[i] = reminders[i] != 0xFFFF ? (reminders[i] * 60) : -1;
                    o += 2;
                }

                final int[] goals_raw = new int[2];
                final int[] goals_scaled = new int[2];

                for (int i = 0; i < 2; i++) {
                    goals_raw[i] = BtUtils.readUint16(data, o);
                    o += 2;

                    // Reverses the scaling in toRecords, so raw 1000 for goal 0 gives 10000 and
                    // raw 5 for goal 1 gives 5000.
                    goals_scaled[i] = i == 0 ? goals_raw[i] * 10 : goals_raw[i] * 1000;
                }

                int sleepStart = BtUtils.readUint16(data, o);
                sleepStart = sleepStart != 0xFFFF ? sleepStart * 60 : -1;
                o += 2;

                int sleepEnd = BtUtils.readUint16(data, o);
                sleepEnd = sleepEnd != 0xFFFF ? sleepEnd * 60 : -1;
                o += 2;

                int uvAlert = BtUtils.readUint16(data, o);
                // Divides by 10 to undo toRecords, so 50 becomes 5. A result of 0 is then turned
                // into -1 by setUvAlert.
                uvAlert = uvAlert != 0xFFFF ? uvAlert / 10 : -1; 
                o += 2;

                // the setter fits UV Calibration Bias between -15 and 15
                int uvCalibBias = BtUtils.readInt16(data, o);

                GoalsAndReminders goalsAndReminders = deviceSettings.getGoalsAndReminders();
                // Goals go in first, because setReminders normalizes against the goals already
                // present.
                goalsAndReminders.setGoals(goals_scaled[0], goals_scaled[1]);
                goalsAndReminders.setReminders(reminders[0], reminders[1]);

                deviceSettings.setAutoSleep(sleepStart, sleepEnd);
                deviceSettings.setUvAlert(uvAlert);

                deviceSettings.setUvCalibBias(uvCalibBias);
            }
            else if (sr.id == 7) {
                int o = 0;

                // One 32-bit value is read here regardless of chip type.
                long backlightOffDelay = BtUtils.readUint32(data, o);
                // An all-ones value counts as unset and becomes 0. The result is later clamped to
                // 0..30 by setBacklightOffDelay.
                backlightOffDelay = (backlightOffDelay & 0xFFFFFFFFL) == 0xFFFFFFFFL ? 0 : backlightOffDelay;

                // convert microseconds to seconds...
                backlightOffDelay /= 1_000000;
                deviceSettings.setBacklightOffDelay((int)backlightOffDelay);

                o += 4;

                int hrmFlags = BtUtils.readUint16(data, o);
                // 0xFFFF becomes 0 before the bytes are split into the low mode and high byte.
                hrmFlags = hrmFlags == 0xFFFF ? 0 : hrmFlags;
                o += 2;

                deviceSettings.setHrmEnableMode(hrmFlags & 0xFF, hrmFlags >> 8);

                // The low alert comes first, matching the packing in toRecords. A 0xFF byte means
                // unset and becomes 0.
                int hrmZoneAlertLow = BtUtils.readUint8(data, o);
                o++;
                hrmZoneAlertLow = hrmZoneAlertLow == 0xFF ? 0 : hrmZoneAlertLow;

                int hrmZoneAlertHigh = BtUtils.readUint8(data, o);
                o++;
                hrmZoneAlertHigh = hrmZoneAlertHigh == 0xFF ? 0 : hrmZoneAlertHigh;

                deviceSettings.setHrmZoneAlert(hrmZoneAlertLow, hrmZoneAlertHigh);

                int startTime = BtUtils.readUint8(data, o);
                o++;

                int endTime = BtUtils.readUint8(data, o);
                o++;

                int contrastPeriod = BtUtils.readUint8(data, o);
                o++;

                int defaultValue = BtUtils.readUint8(data, o);
                o++;

                // Half-hour units become seconds, so 14 becomes 25200. 0xFF becomes 0.
                startTime = startTime == 0xFF? 0 : startTime * (30*60);
                endTime = endTime == 0xFF? 0 : endTime * (30*60);
                contrastPeriod = contrastPeriod == 0xFF ? 0 : contrastPeriod;
                defaultValue = defaultValue == 0xFF ? 0 : defaultValue;

                deviceSettings.getBrightnessSchedule().set(startTime, endTime, contrastPeriod, defaultValue);

                int v = BtUtils.readUint16(data, o);
                v = v != 0xFFFF ? v : 0;
                o += 2;
                deviceSettings.setRsSlideDuration(v);

                v = BtUtils.readUint16(data, o);
                // An unset speed falls back to 9, the constructor default.
                v = v != 0xFFFF ? v : 9;
                deviceSettings.setRsSlideSpeed(v);
            }
            // Record ID 3, 4, 5, 6, daily alarm names
            else if (sr.id >= 3 && sr.id <= 6) {
                // Record ids 3..6 map to alarms 0..3, so getAlarm never returns null here.
                int alarmId = sr.id - 3;

                Alarm alarm = deviceSettings.getAlarm(alarmId);

                final StringBuilder alarmName = new StringBuilder();

                ByteBuffer bb = ByteBuffer.wrap(sr.data).order(ByteOrder.LITTLE_ENDIAN);

                // Decodes little-endian UTF-16 chars until a NUL, a 0xFFFF or the end of data. A
                // trailing odd byte is ignored.
                while (bb.remaining() >= 2) {
                    char c = bb.getChar();

                    if (c == '\0' || c == 0xFFFF) {
                        break;
                    }

                    alarmName.append(c);
                }

                alarm.name = alarmName.toString();
            }
            // Record ID 8, 9, 10 HrmCalsTable
            else if (sr.id >= 8 && sr.id <= 10) {
                final int valueId = sr.id - 8;
                final int count = valueId == 0 ? 5 : 6;
                // Table 0 is read as unsigned 16-bit values and tables 1 and 2 as signed. The
                // count is limited by the bytes present, and setValues zero-fills any missing
                // entries.
                final int values_count = Math.min(count, data.length/2);
                final int[] values = new int[values_count];
                final boolean signedValue = valueId != 0;

                int o = 0;

                for (int i =0; i < values_count; ++i) {
                    values[i] = !signedValue ? BtUtils.readUint16(data, o) : BtUtils.readInt16(data, o);
                    o += 2;
                }

                deviceSettings.valueTables.setValues(sr.id - 8, values);
            }
        }

        // Clearing here undoes the marks made by the setters above, so a freshly parsed instance
        // reports nothing dirty.
        deviceSettings.dirtyFlags = 0;

        return deviceSettings;
    }

    @Override
    public String toString() {
        // Shows the raw fields, not the encoded record values. The dirty mask appears in decimal
        // and the flags in hex.
        StringBuilder sb = new StringBuilder();

        sb.append("{")
            .append("mFlags=0x").append(Integer.toHexString(flags))
            .append(", mDirty=").append(dirtyFlags)
            .append(", mUserInfo=").append(userInfo)

            .append(", mNapDuration=").append(napDuration)
            .append(", mAutoSleepStart=").append(autoSleepStart)
            .append(", mAutoSleepEnd=").append(autoSleepEnd)

            .append(", mDailyGoals=").append(goalsAndReminders)
            .append(", mRSItemsMask=").append(rsItemsMask)
            .append(", mRSSlideDuration=").append(rsSlideDuration)
            .append(", mUVAlert=").append(uvAlert)
            .append(", mUVCalibBias=").append(uvCalibBias)
            .append(", mBacklightOffDelay=").append(backlightOffDelay)

            .append(", mDailyAlarms=[");

        for (int i=0; i<4; ++i) {
            sb.append(alarms[i]);

            if (i != 3) {
                sb.append(',');
            }
        }

        sb.append("]")

            .append(", mHrmEnableMode=0x").append(Integer.toHexString(hrmEnableMode))
            .append(", mHrmZoneAlert=").append(String.format("(%d,%d)", hrmZoneAlertLow, hrmZoneAlertHigh))

            .append(", mHrmCalsTable=").append(valueTables)

            .append(", mBrightness=").append(brightnessSchedule)

            .append(", mStrideLength=").append(Arrays.toString(strideLengths));

        sb.append('}');

        return sb.toString();
    }
}
