/*
 * Robolectric tests that drive DeviceProfile against a StandInBand installed in the test, all on
 * the main looper, whose clock the test advances. Each test builds and installs the band and
 * creates a DeviceProfile bound to the main looper. It registers a PodEventListener that collects
 * callbacks, then connects and idles the looper for twelve seconds. The first test sends one
 * settings page and reads the band's memory. The second requests the stored records and checks the
 * notify, record and complete callbacks.
 */
package com.branotix.bluetooth.le.profile.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.jpod.JPodRecord;
import com.branotix.bluetooth.le.profile.jpod.PodEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ble.gatt.BleGattConnection;
import band.StandInBand;
import util.DownloadProgress;
import ble.BleUuids;

/** The band's command protocol (DeviceProfile) against the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class BandProtocolTest {

    @Test
    public void settingsWrittenLandInTheBandsSettingsBlock() {
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:02", 90);
        band.install();
        DeviceProfile profile = new DeviceProfile(RuntimeEnvironment.getApplication(), "Q60", Looper.getMainLooper());
        List<Integer> finished = new ArrayList<>();
        profile.setEventListener(new PodEventListener() {
            @Override
            public void onFinish(BleGattConnection conn, int status) {
                finished.add(status);
            }
        });
        BleDevice device = new BleDevice(band.address, BleUuids.VENDOR_CHARACTERISTIC_0X1066);
        profile.connect(device, 10000, 0);
        // Looper time, not real time, is advanced, so the connection's delayed steps run without
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        // UV alert 5 is record 2 (goals and reminders), a u16 of tenths at its byte 12
        profile.sendPage(new DeviceSettings().setUvAlert(5), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // onFinish must fire exactly once, with status 0.
        assertEquals(List.of(0), finished);
        // Two 16-byte records are skipped to reach record 2, then 12 bytes into it.
        int at = StandInBand.SETTINGS + 16 + 16 + 12;
        // The u16 is read little-endian, low byte first; an alert of 5 in tenths is 50.
        assertEquals(50, (band.memory.get(at) & 0xff) | (band.memory.get(at + 1) & 0xff) << 8);
    }

    @Test
    public void aSyncDownloadsTheRecordsTheBandStored() {
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:03", 90);
        // recordCount gives the band its number of stored records; the two pages written below
        // supply them.
        band.recordCount = 2;
        // two text records (type 3) in the first pages of the record region (0x40000 on this model)
        String[] texts = {"hello", "band"};
        for (int id = 0; id < 2; id++) {
            // Each record takes a 128-byte page: byte 0 holds type 3, bytes 1 to 7 are zeroed, and
            // bytes 8 to 127 carry the text padded with zeros.
            int page = 0x40000 + id * 128;
            band.memory.put(page, (byte) 3);
            band.memory.put(page + 1, (byte) 0);
            for (int i = 2; i < 8; i++) {
                band.memory.put(page + i, (byte) 0);
            }
            byte[] text = texts[id].getBytes();
            for (int i = 0; i < 120; i++) {
                band.memory.put(page + 8 + i, i < text.length ? text[i] : 0);
            }
        }
        band.install();
        DeviceProfile profile = new DeviceProfile(RuntimeEnvironment.getApplication(), "Q60", Looper.getMainLooper());
        List<Integer> counts = new ArrayList<>();
        List<String> records = new ArrayList<>();
        boolean[] complete = new boolean[1];
        profile.setEventListener(new PodEventListener() {
            @Override
            public void onNotify(BleGattConnection conn, int count, int status) {
                counts.add(count);
            }

            @Override
            public void onRecord(BleGattConnection conn, JPodRecord record, int status) {
                records.add(record.getId() + ":" + record);
            }

            @Override
            public void onComplete(BleGattConnection conn) {
                complete[0] = true;
            }
        });
        // the record service is slot 1, as RecordDownloader selects it
        profile.trySetIndex(1);
        profile.connect(new BleDevice(band.address, BleUuids.VENDOR_CHARACTERISTIC_0X1066), 10000, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        // requestRecords starts the download; five more seconds of looper time let both records
        // arrive.
        profile.requestRecords(new DownloadProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // onNotify must report the count of 2 once, each record must arrive with its id as a
        // prefix, and onComplete must end the sync.
        assertEquals(List.of(2), counts);
        assertEquals(2, records.size());
        assertTrue(records.get(0), records.get(0).startsWith("0:") && records.get(0).contains("hello"));
        assertTrue(records.get(1), records.get(1).startsWith("1:") && records.get(1).contains("band"));
        assertTrue(complete[0]);
    }
}
