package com.branotix.bluetooth.le.profile.commands;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.branotix.bluetooth.le.BleDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The band's settings as records, for one band (address). The band holds records 0 to 8 in its
 * 138-byte settings block at 0x1B000 and takes each record, 0 to 11, by command 0x70 + id. The
 * builder keeps the records the band confirmed (stored per address in the app's preferences), and,
 * in a clone made for a write, the queue of records still to send.
 */
public class SettingRecordBuilder implements Cloneable {
    /** Bytes of records 0 to 11. */
    static final int[] SIZES = {16, 16, 16, 16, 16, 16, 16, 16, 10, 12, 12, 14};
    private static final String PREFS = "band_settings";

    /** One record: id, data, and the command frame it goes out in. Bit 0 of flags: not sent yet. */
    public static class SettingRecord {
        public int id;
        public byte[] data;
        public int length;
        public int offset;
        public int flags;
        int command;
        int argument;
        byte[] payload;

        public SettingRecord(int id) {
            this(id, new byte[id >= 0 && id < SIZES.length ? SIZES[id] : 0], 0);
        }

        public SettingRecord(int id, byte[] data, int flags) {
            this.id = id;
            this.data = data;
            this.flags = flags;
            this.length = data != null ? data.length : 0;
        }

        public boolean isInvalid() {
            return data == null || id < 0 || id >= SIZES.length || data.length < SIZES[id];
        }
    }

    final String address;
    private final List<SettingRecord> records = new ArrayList<>();
    private List<SettingRecord> queue = new ArrayList<>();

    public SettingRecordBuilder(String address) {
        this.address = address;
    }

    /** Queues the records of settings for sending; ids 0 to 11 go by command 0x70 + id, other
     * data (the calibration record) by 16-byte writes (type 1) from its offset. */
    void apply(DeviceSettings settings, BleDevice device) {
        queue = new ArrayList<>();
        for (SettingRecord r : settings.toRecords(device)) {
            r.flags |= 0x01;
            if (r.id >= 0 && r.id < SIZES.length) {
                r.command = 0x70 + r.id;
                r.argument = 0;
                r.payload = r.data;
                queue.add(r);
            } else {
                int length = Math.min(r.length, r.data.length);
                for (int at = 0; at < length; at += 16) {
                    SettingRecord part = new SettingRecord(-1, Arrays.copyOfRange(r.data, at, Math.min(length, at + 16)), 0x01);
                    part.command = 1;
                    part.argument = r.offset + at;
                    part.payload = part.data;
                    queue.add(part);
                }
            }
        }
    }

    /** The next record to send, or null when all went out. */
    SettingRecord next() {
        return queue.isEmpty() ? null : queue.remove(0);
    }

    /** Keeps a record the band confirmed. */
    void complete(SettingRecord record) {
        if (record.isInvalid())
            return;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).id == record.id) {
                records.set(i, record);
                return;
            }
        }
        records.add(record);
    }

    /** Reads the band's settings block: records 0, 1, … in order while bytes remain. */
    void parse(ByteBuffer buffer) {
        for (int id = 0; id < SIZES.length && buffer.remaining() >= SIZES[id]; id++) {
            SettingRecord r = new SettingRecord(id);
            buffer.get(r.data);
            complete(r);
        }
    }

    DeviceSettings build() {
        return DeviceSettings.fromRecords(records);
    }

    void reset() {
        records.clear();
        queue.clear();
    }

    void save(Context context) {
        StringBuilder sb = new StringBuilder();
        for (SettingRecord r : records)
            sb.append(r.id).append(':').append(Base64.encodeToString(r.data, Base64.NO_WRAP)).append(';');
        prefs(context).edit().putString(address, sb.toString()).apply();
    }

    void load(Context context) {
        records.clear();
        String saved = prefs(context).getString(address, "");
        for (String item : saved.split(";")) {
            int colon = item.indexOf(':');
            if (colon > 0)
                complete(new SettingRecord(Integer.parseInt(item.substring(0, colon)),
                        Base64.decode(item.substring(colon + 1), Base64.NO_WRAP), 0));
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public SettingRecordBuilder clone() {
        SettingRecordBuilder copy = new SettingRecordBuilder(address);
        copy.records.addAll(records);
        return copy;
    }
}
