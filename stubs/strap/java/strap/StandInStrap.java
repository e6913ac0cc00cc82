package strap;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for the heart-rate strap (a device, not rebuilt): on Robolectric's Bluetooth shadows it
 * is an LE device of its name at its address, answers the LE scans running when asked to advertise,
 * and, when the app connects, offers the standard Heart Rate
 * service (0x180D) with its Heart Rate Measurement characteristic (0x2A37, notify). Each rate its
 * caller gives is notified as a measurement: flags 0, then the rate as one byte.
 */
public class StandInStrap {
    public static final UUID HEART_RATE_SERVICE = standard(0x180d);
    public static final UUID MEASUREMENT = standard(0x2a37);
    public static final UUID CCCD = standard(0x2902);

    public final String name;
    public final String address;

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic measurement;

    public StandInStrap(String name, String address) {
        this.name = name;
        this.address = address;
    }

    private static UUID standard(int id) {
        return new UUID(((long) id << 32) | 0x1000L, 0x800000805f9b34fbL);
    }

    /** Makes the strap known at its address; the app's next connect reaches it. */
    public BluetoothDevice install() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        return device;
    }

    /**
     * Answers the LE scans running now with one advertisement, as the strap's advertising would:
     * flags (general discoverable, LE only), the Heart Rate service 0x180D and its name.
     */
    public void advertise() {
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(9 + label.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 1).put((byte) 6).put((byte) 3).put((byte) 3).putShort((short) 0x180d)
                .put((byte) (label.length + 1)).put((byte) 9).put(label);
        for (BluetoothAdapter.LeScanCallback scan
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, b.array());
        }
    }

    private void attach(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = new BluetoothGattCharacteristic(MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(service);
        // the link comes up after connectGatt has returned, as a radio's would
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** Notifies one measurement of the given rate (beats a minute, 0 to 255). */
    public void notifyHeartRate(int bpm) {
        measurement.setValue(new byte[]{0, (byte) bpm});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
    }
}
