package com.branotix.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.fitness.AppSettings;
import app.training.DataManager;
import app.training.DayRecord;
import ble.BleUuids;
import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.jpod.JPodRecord;
import sync.DownloadListener;
import util.DownloadProgress;

/**
 * The band's records of a night and a morning, in the download format, handed on as the record
 * downloader hands them (to the tracker ServiceFactory gives it), analysed into the day records
 * the dashboards read.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordAnalysisTest {
    private static final String JPOD = "com.branotix.bluetooth.le.profile.jpod.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The band's clock zero, in epoch milliseconds: 21:00 two evenings ago, so that its night is a
     * night (the night's heart rate is read up to noon) and the walk lies in the past at any hour. */
    private final long t0 = java.time.LocalDate.now().minusDays(2).atTime(21, 0)
            .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    private long savedOffset;
    private Object savedChip;

    private static Field field(String type, String name) throws Exception {
        Field f = Class.forName(JPOD + type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A record's head: its type and its clock (µs of the band's clock), as the band stores it. */
    private static byte[] head(int type, long clockUs, int size) {
        byte[] b = new byte[size];
        b[0] = (byte) type;
        put16(b, 2, (int) (clockUs >>> 32));
        put16(b, 4, (int) (clockUs >>> 16));
        put16(b, 6, (int) clockUs);
        return b;
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static JPodRecord parse(int id, byte[] data) throws Exception {
        Method parse = Class.forName(JPOD + "JPodRecordParser").getDeclaredMethod("parse", int.class, byte[].class);
        parse.setAccessible(true);
        return (JPodRecord) parse.invoke(null, id, data);
    }

    private static long us(long seconds) {
        return seconds * 1000000L;
    }

    /** The mode list: each item a clock and a mode code (523 sleep, 522 normal). */
    private static byte[] modes(long[] clocksUs, int[] codes) {
        byte[] b = head(7, clocksUs[0], 128);
        for (int i = 0; i < codes.length; i++) {
            int at = 2 + i * 10;
            put16(b, at, (int) (clocksUs[i] >>> 32));
            put16(b, at + 2, (int) (clocksUs[i] >>> 16));
            put16(b, at + 4, (int) clocksUs[i]);
            put16(b, at + 6, codes[i] >>> 16);
            put16(b, at + 8, codes[i]);
        }
        return b;
    }

    /**
     * Action records: each event a clock (s) and a motion level (0 for a step), packed as the band
     * packs them: a motion's level, then its interval in 20 ms ticks.
     */
    private static List<byte[]> actions(List<long[]> events) {
        List<byte[]> records = new ArrayList<>();
        int i = 0;
        while (i < events.size()) {
            long last = us(events.get(i)[0]) - 20000;
            byte[] b = head(4, last, 128);
            int at = 8;
            for (; i < events.size() && at + 7 <= 128; i++) {
                long[] e = events.get(i);
                long ticks = (us(e[0]) - last) / 20000;
                last += ticks * 20000;
                if (e[1] > 0) {
                    b[at++] = (byte) 254;
                    put16(b, at, (int) e[1]);
                    at += 2;
                }
                if (ticks <= 250 && e[1] == 0) {
                    b[at++] = (byte) ticks;
                } else {
                    b[at++] = (byte) 251;
                    b[at++] = (byte) ticks;
                    put16(b, at, (int) (ticks >> 8));
                    at += 2;
                }
            }
            for (; at < 128; at++) {
                b[at] = 0;
            }
            records.add(b);
        }
        return records;
    }

    @After
    public void restore() throws Exception {
        field("SyncState", "clockOffset").setLong(null, savedOffset);
        field("AbstractJPodProfile", "chipType").set(null, savedChip);
    }

    @Test
    public void aNightAndAMorningOfRecordsGiveTheDaysSleepStepsAndRestingHeartRate() throws Exception {
        // a fresh install: no day records of an earlier test's application
        com.branotix.fenvazo.ui.history.WorkoutDetailsActivityTest.dropStore();
        savedOffset = field("SyncState", "clockOffset").getLong(null);
        savedChip = field("AbstractJPodProfile", "chipType").get(null);
        // the band's clock counts from t0, as the sync worked out
        field("SyncState", "clockOffset").setLong(null, t0 * 1000L);
        field("AbstractJPodProfile", "chipType").set(null, Enum.valueOf((Class) Class.forName(JPOD + "SocType"), "SOC_CSR"));
        AppSettings settings = AppSettings.createInstance(app);
        settings.saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:11", "Wristband 18HR"));
        settings.setFirmwareVersion("1.0.1404.28C");

        List<JPodRecord> records = new ArrayList<>();
        int id = 0;
        // the band's list: asleep (523) from 1 h to 9 h of its clock, then normal (522), and its
        // step counter (steps since midnight) before and after the walk below
        records.add(parse(id++, modes(new long[] {us(3600), us(9 * 3600), us(10 * 3600 - 60), us(10 * 3600 + 360)},
                new int[] {523, 522, 0x2000000 | 100, 0x2000000 | 700})));
        // movements in bed: quiet (one every 25 minutes) but for a restless hour from 4 h to 5 h
        List<long[]> night = new ArrayList<>();
        for (long t = 3600 + 60; t < 9 * 3600; t += 60) {
            long m = (t - 3600) / 60;
            boolean restless = t >= 4 * 3600 && t < 5 * 3600;
            if (restless ? m % 2 == 0 : m % 25 == 0) {
                night.add(new long[] {t, restless ? 20 : 5});
            }
        }
        // a walk at 10 h: 300 strides a second apart (two steps each)
        for (int s = 0; s < 300; s++) {
            night.add(new long[] {10 * 3600 + s, 0});
        }
        for (byte[] b : actions(night)) {
            records.add(parse(id++, b));
        }
        // the heart rate, a minute of it an hour while asleep: 52 bpm
        for (int h = 2; h <= 8; h++) {
            byte[] b = head(8, us(h * 3600), 128);
            for (int i = 8; i < 128; i++) {
                b[i] = (byte) 52;
            }
            records.add(parse(id++, b));
        }

        CountDownLatch done = new CountDownLatch(1);
        BleDevice device = new BleDevice("00:18:8C:50:00:11", BleUuids.VENDOR_CHARACTERISTIC_0X1066);
        device.setName("Wristband 18HR");
        ServiceFactory.createLocationSink(app, new DownloadListener() {
            @Override
            public void onProgress(DownloadProgress progress) {
            }

            @Override
            public void onComplete(int status, Object r) {
                done.countDown();
            }
        }).onRecordsDownloaded(records, device);
        assertTrue(done.await(60, TimeUnit.SECONDS));

        // the day records as the dashboards read them (the night and the walk may fall on two days)
        DataManager data = new DataManager(app);
        long steps = 0, deep = 0, light = 0, awake = 0, total = 0;
        int resting = 0;
        for (long day = t0 / 1000; day < System.currentTimeMillis() / 1000 + 86400; day += 86400) {
            DayRecord d = data.getItemAt(day, 1);
            if (d != null) {
                DayRecord.SleepStages s = d.getSleepStages();
                steps += d.getSteps();
                deep += s.deepMinutes;
                light += s.lightMinutes;
                awake += s.awakeMinutes;
                total += s.totalMinutes;
                if (s.totalMinutes > 0) {
                    resting = d.getRestHr();
                }
            }
        }
        // the band's counter: 700 steps since midnight
        assertEquals(700, steps);
        // asleep from the first movement (1 h 25 min) to the end of the sleep mode (9 h): 455 min
        assertEquals(455, total, 5);
        assertEquals(total, deep + light + awake);
        // the quiet hours mostly deep sleep, the restless hour light
        assertTrue("deep " + deep, deep >= 120);
        assertTrue("light " + light, light >= 60);
        // the heart rate while asleep
        assertEquals(52, resting);
    }
}
