package com.branotix.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.fitness.AppSettings;
import app.training.BlobTable;
import app.training.HealthStore;
import app.training.HeartRateSample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RecordSyncerTest {
    private static final long T0 = 1_700_000_040L; // a 240-second window start

    /**
     * Heart rates written as the analysis writes them (nibble blocks of local type 1) come back
     * from the local records, and after syncNetDb from the server's type 3841 blocks, unchanged; a missing rate (0) leaves no sample.
     */
    @Test
    public void heartRatesPackedToServerBlocksAndBack() {
        Context context = RuntimeEnvironment.getApplication();
        HealthStore store = new HealthStore(context);
        int[] rates = { 70, 72, 75, 75, 81, 80, 0, 79 };
        RecordSyncer.NibbleRecordBlock writer = new RecordSyncer.NibbleRecordBlock();
        for (int i = 0; i < rates.length; i++) {
            writer.add(store, 1, T0 + 10 + i, rates[i]);
        }
        writer.add(store, 1, T0 + 300, 60); // the next window
        writer.flush(store, 1);

        ArrayList<HeartRateSample> local = RecordSyncer.readSampleEntries(store, 1, T0, T0 + 600);
        int[] expected = { 70, 72, 75, 75, 81, 80, 79, 60 };
        long[] times = { 10, 11, 12, 13, 14, 15, 17, 300 };
        assertEquals(expected.length, local.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(T0 + times[i], local.get(i).getTime());
            assertEquals(expected[i], local.get(i).getValue());
        }

        AppSettings settings = AppSettings.createInstance(context);
        settings.setSyncTime(0L);
        RecordSyncer.syncNetDb(context, store, settings, T0 + 600);
        ArrayList<HeartRateSample> server = RecordSyncer.readSampleEntries(store, 3841, T0, T0 + 600);
        assertEquals(expected.length, server.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(local.get(i).getTime(), server.get(i).getTime());
            assertEquals(local.get(i).getValue(), server.get(i).getValue());
        }
        assertTrue(settings.getLastSyncTime() >= 0L);
    }

    /**
     * Calories that a later sync run adds to a window (a 4-hour window of type 3) add to the
     * totals an earlier run stored there, instead of replacing them.
     */
    @Test
    public void caloriesOfALaterSyncRunAddToTheWindowsStoredTotals() {
        HealthStore store = new HealthStore(RuntimeEnvironment.getApplication());
        long window = 1_699_992_000L; // a 14400-second window start
        RecordSyncer.ByteRecordBlock first = new RecordSyncer.ByteRecordBlock();
        first.add(store, 3, window + 60, 5);
        first.flush(store, 3);
        RecordSyncer.ByteRecordBlock later = new RecordSyncer.ByteRecordBlock();
        later.add(store, 3, window + 120, 7);
        later.flush(store, 3);

        ArrayList<BlobTable.BlobRecord> stored = store.queryTotals(window, window, 3);
        assertEquals(1, stored.size());
        byte[] blob = stored.get(0).blob;
        // two bytes a minute after the version and flag bytes: minute 1, then minute 2
        assertEquals(5, ((blob[4] & 255) << 8) | (blob[5] & 255));
        assertEquals(7, ((blob[6] & 255) << 8) | (blob[7] & 255));
    }

    /**
     * Steps of one minute late in a window (minute 130 of 240) add up in one entry.
     */
    @Test
    public void stepsOfAMinuteLateInTheWindowAddUpInOneEntry() {
        HealthStore store = new HealthStore(RuntimeEnvironment.getApplication());
        long window = 1_699_992_000L;
        RecordSyncer.ShortRecordBlock steps = new RecordSyncer.ShortRecordBlock();
        steps.add(store, 2, window + 130 * 60, 10);
        steps.add(store, 2, window + 130 * 60 + 20, 5);
        steps.flush(store, 2);

        byte[] blob = store.queryTotals(window, window, 2).get(0).blob;
        // version, count, then three bytes an entry: the minute and its steps
        assertEquals(1, blob[1]);
        assertEquals(130, blob[2] & 255);
        assertEquals(15, ((blob[3] & 255) << 8) | (blob[4] & 255));
    }
}
