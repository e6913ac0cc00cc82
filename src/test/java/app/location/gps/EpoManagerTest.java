/*
 * Serves ten generated EPO files from a local EpoServer, points EpoManager at it through the
 * server preference, and checks the download, the validity check and the segment lookup. It then
 * repeats the download against a server whose first file has a mismatching MD5 sum. updateEpo
 * reports through EpoListener on another thread, so the test waits on a CountDownLatch and reads
 * the results copied into arrays only after await. Both phases share one manager and its files
 * folder, so the last check counts what the failed download left there.
 */
package app.location.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import epo.server.EpoServer;
import net.ixvito.DownloadManager;
import util.DownloadProgress;

@RunWith(RobolectricTestRunner.class)
public class EpoManagerTest {
    /**
     * Gives each test a fresh root, deleted afterwards, that holds the served, files and bad
     * folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Ten files of twelve 6-hour records from six hours ago; each record starts with its GPS hour. */
    private static long writeEpoFiles(File dir) throws Exception {
        // The hour count of the aligned current time, minus six, so the first record starts six
        // hours back.
        long firstHour = ZoneOffsetLookup.align(ZoneOffsetLookup.now(true)) / 3600 - 6;
        for (int f = 0; f < 10; f++) {
            // Files are named EPO_GPS_3_1.DAT through EPO_GPS_3_10.DAT.
            try (FileOutputStream out = new FileOutputStream(new File(dir, "EPO_GPS_3_" + (f + 1) + ".DAT"))) {
                for (int r = 0; r < 12; r++) {
                    // The record index across files is k = f*12 + r, and the hour is firstHour +
                    // 6k; for example, file 2 (f=1), record 0 is k=12 at firstHour+72. Ten files
                    // hold 120 records of 6 h, which is 720 h or 30 days.
                    long hour = firstHour + (f * 12 + r) * 6;
                    // Each record is 2304 bytes, all zero except the first four.
                    byte[] record = new byte[2304];
                    // Bytes 0 to 2 hold the low 24 bits of the hour, lowest byte first; byte 3
                    // holds k, which the segment checks read back.
                    record[0] = (byte) hour;
                    record[1] = (byte) (hour >> 8);
                    record[2] = (byte) (hour >> 16);
                    record[3] = (byte) (f * 12 + r);
                    out.write(record);
                }
            }
        }
        return firstHour;
    }

    @Test
    public void downloadsFromReplacementChecksValidityAndCutsSegments() throws Exception {
        long firstHour = writeEpoFiles(tmp.newFolder("served"));
        EpoServer server = new EpoServer(new File(tmp.getRoot(), "served"), 0);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(EpoManager.PREF_EPO_SERVER, server.getUrl()).commit();
        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] error = new Exception[1];
        EpoManager manager = EpoManager.getInstance(context, tmp.newFolder("files"));
        try {
            assertFalse("no EPO yet: expired, download starts", manager.updateEpo(false, new EpoManager.EpoListener() {
                public void onProgress(EpoManager m, DownloadManager.DownloadTask t, DownloadProgress p, DownloadProgress all) {
                }

                public void onFileAdded(EpoManager m, ZoneDataReader.ZoneFileSource file) {
                }

                public void onComplete(EpoManager m) {
                    done.countDown();
                }

                public void onError(EpoManager m, DownloadManager.DownloadTask t, Exception e) {
                    error[0] = e;
                    done.countDown();
                }
            }));
            // Waits at most 60 s; await returns true only if onComplete or onError ran.
            assertTrue(done.await(60, TimeUnit.SECONDS));
            assertNull(error[0]);
        } finally {
            server.stop();
        }
        // All ten files were stored under files/gps_epo.
        assertEquals(10, new File(tmp.getRoot(), "files/gps_epo").list((d, n) -> n.endsWith(".DAT")).length);
        // Called with a null listener, it returns true once the stored files cover the window.
        assertTrue("ten files cover 30 days: valid", manager.updateEpo(false, null));

        // Three 6-hour segments from the start of the current one: records 1, 2 and 3.
        long start = ZoneOffsetLookup.adjustStart((firstHour + 6) * 3600) * 1000;
        // start falls in record k=1 (hour firstHour+6), and 3*6*3600 s is 18 h, so records 1, 2
        // and 3 come back, each with validity start (firstHour+6(i+1))*3600 s and byte 3 equal to
        // i+1.
        List<ZoneDataReader.ZoneRecord> segments = manager.getEpoSegments(start, 3 * 6 * 3600);
        assertEquals(3, segments.size());
        for (int i = 0; i < 3; i++) {
            assertEquals((firstHour + 6 * (i + 1)) * 3600, segments.get(i).getCachedValidity(false).start);
            assertEquals(i + 1, segments.get(i).data[3]);
        }
        // A segment that spans a file boundary comes from the next file.
        segments = manager.getEpoSegments(ZoneOffsetLookup.adjustStart((firstHour + 66) * 3600) * 1000, 2 * 6 * 3600);
        // firstHour+66 is k=11, the last record of the first file (f=0, r=11), so the two segments
        // are k=11 and k=12, which is record 0 of the second file.
        assertArrayEquals(new byte[]{11, 12}, new byte[]{segments.get(0).data[3], segments.get(1).data[3]});

        // A file that does not match its MD5 sum is refused, retried, then reported; none is kept.
        File bad = tmp.newFolder("bad");
        // The same ten files as before; only the checksum file below differs.
        writeEpoFiles(bad);
        try (FileOutputStream out = new FileOutputStream(new File(bad, "EPO_GPS_3_1.MD5"))) {
            out.write("00000000000000000000000000000000\n".getBytes("US-ASCII"));
        }
        EpoServer badServer = new EpoServer(bad, 0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(EpoManager.PREF_EPO_SERVER, badServer.getUrl()).commit();
        final CountDownLatch failed = new CountDownLatch(1);
        final int[] errors = {0};
        try {
            // This download also returns false, and its result arrives through the listener.
            assertFalse(manager.updateEpo(true, new EpoManager.EpoListener() {
                public void onProgress(EpoManager m, DownloadManager.DownloadTask t, DownloadProgress p, DownloadProgress all) {
                }

                public void onFileAdded(EpoManager m, ZoneDataReader.ZoneFileSource file) {
                }

                public void onComplete(EpoManager m) {
                    failed.countDown();
                }

                public void onError(EpoManager m, DownloadManager.DownloadTask t, Exception e) {
                    // The latch is released on the first callback; errors counts every onError
                    // that has arrived by the checks below.
                    errors[0]++;
                    failed.countDown();
                }
            }));
            assertTrue(failed.await(60, TimeUnit.SECONDS));
        } finally {
            badServer.stop();
        }
        assertEquals(1, errors[0]);
        // The ten files from the earlier download are gone too, so the failed update left the
        // folder with no data file.
        assertEquals(0, new File(tmp.getRoot(), "files/gps_epo").list((d, n) -> n.endsWith(".DAT")).length);
    }
}
