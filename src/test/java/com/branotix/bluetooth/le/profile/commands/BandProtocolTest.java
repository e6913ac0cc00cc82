package com.branotix.bluetooth.le.profile.commands;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.branotix.bluetooth.le.BleDevice;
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        // UV alert 5 is record 2 (goals and reminders), a u16 of tenths at its byte 12
        profile.sendPage(new DeviceSettings().setUvAlert(5), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(List.of(0), finished);
        int at = StandInBand.SETTINGS + 16 + 16 + 12;
        assertEquals(50, (band.memory.get(at) & 0xff) | (band.memory.get(at + 1) & 0xff) << 8);
    }
}
