package band;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the wristband (a device, not rebuilt): on Robolectric's Bluetooth shadows it
 * answers the app's GATT services from the values its caller gives it. It is known at its address,
 * answers a running LE scan with its name and the band service ({@link #advertise}); when the app connects it offers battery (0x180F/0x2A19), device information
 * (0x180A, each read answered {@link #infoDelay} ms late) and the band service 0x1814 with the live characteristic 0x2A53 (notify) and the
 * command characteristic 0x2AFF. A command frame (u32 little-endian type&lt;&lt;24|address, then up to
 * 16 bytes) written to 0x2AFF is carried out at once: type 0 selects the address whose 20-byte
 * reply the following reads give (byte 0 the address's low byte, then 19 bytes of memory; 0xFFFFFF
 * answers the clock, 0xFFFFFE the status; the shadow reads a value more than once per GATT read,
 * so the address does not advance by itself); type 1 writes the payload at the address; 0x70 + id
 * writes settings record id (sizes {@link #RECORD_SIZES}) at its place in the settings block at
 * 0x1B000; any other type is kept in {@link #commands}.
 */
public class StandInBand {
    public static final UUID BATTERY_SERVICE = standard(0x180f);
    public static final UUID BATTERY_LEVEL = standard(0x2a19);
    public static final UUID INFO_SERVICE = standard(0x180a);
    public static final UUID BAND_SERVICE = standard(0x1814);
    public static final UUID LIVE = standard(0x2a53);
    public static final UUID COMMAND = standard(0x2aff);
    public static final UUID CCCD = standard(0x2902);
    public static final int SETTINGS = 0x1b000;
    /** Bytes of settings records 0 to 11, laid out one after the other from SETTINGS. */
    public static final int[] RECORD_SIZES = {16, 16, 16, 16, 16, 16, 16, 16, 10, 12, 12, 14};

    public final String name;
    public final String address;
    public String firmware = "1.0.1404.28C";
    public String hardware = "1.0";
    public String software = "1.0";
    public String serial = "0001";
    /** The screen its display shows, sent in each live record: its mode (3, the normal mode) in the
     * high byte, the screen's index in the low byte (0: a band without a display). */
    public int screen = 0x0300;
    /** Milliseconds the band takes to answer each device information read (0: at once). */
    public long infoDelay;
    /** The feature flags its status reply gives (0x10: it shows the heart rate). */
    public int features = 0x10;
    /** The band's memory: address to byte. */
    public final Map<Integer, Byte> memory = new HashMap<>();
    /** Frames of other types than 0 and 1, as written. */
    public final java.util.List<byte[]> commands = new java.util.ArrayList<>();
    public long clockSeconds;
    /** The id the next stored record gets (the clock reply's version): records 0 to recordCount - 1
     * are stored, record n in the 128-byte page n of the record region. */
    public int recordCount = 1;

    private int battery;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic batteryLevel;
    private BluetoothGattCharacteristic live;
    private int readAddress = -1;

    public StandInBand(String name, String address, int battery) {
        this.name = name;
        this.address = address;
        this.battery = battery;
    }

    private static UUID standard(int id) {
        return new UUID(((long) id << 32) | 0x1000L, 0x800000805f9b34fbL);
    }

    /** Makes the band known at its address; the app's next connect reaches it. */
    public BluetoothDevice install() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        return device;
    }

    /**
     * Answers the LE scans running now with one advertisement, as the band's advertising would:
     * flags (general discoverable, LE only), the band service 0x1814 and its name.
     */
    public void advertise() {
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(9 + label.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 1).put((byte) 6).put((byte) 3).put((byte) 3).putShort((short) 0x1814)
                .put((byte) (label.length + 1)).put((byte) 9).put(label);
        for (BluetoothAdapter.LeScanCallback scan
                : new java.util.ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, b.array());
        }
    }

    private void attach(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryLevel = notifying(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ);
        batteryLevel.setValue(new byte[]{(byte) battery});
        batteryService.addCharacteristic(batteryLevel);

        BluetoothGattService info = new BluetoothGattService(INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String[] values = {"Branotix", name, serial, hardware, firmware, software};
        int[] ids = {0x2a29, 0x2a24, 0x2a25, 0x2a27, 0x2a26, 0x2a28};
        for (int i = 0; i < ids.length; i++) {
            BluetoothGattCharacteristic c = new InfoCharacteristic(standard(ids[i]));
            c.setValue(values[i].getBytes(StandardCharsets.UTF_8));
            info.addCharacteristic(c);
        }

        BluetoothGattService band = new BluetoothGattService(BAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        live = notifying(LIVE, 0);
        band.addCharacteristic(live);
        band.addCharacteristic(new CommandCharacteristic());

        shadowOf(gatt).addDiscoverableService(batteryService);
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).addDiscoverableService(band);
        // the link comes up after connectGatt has returned, as a radio's would
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** The battery level changes and is notified. */
    public void setBattery(int level) {
        battery = level;
        if (batteryLevel != null) {
            batteryLevel.setValue(new byte[]{(byte) level});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, batteryLevel);
        }
    }

    /**
     * Notifies one live record on 0x2A53: RSC flags 0 (speed u16/256, cadence u8), then steps u32,
     * {@link #screen} (high, low), calories u16 (x1000), UV u8 (x10), flags2 and the heart rate (255: none).
     */
    public void notifyLive(int speed256, int cadence, long steps, int calories, int uv10, int heartRate) {
        ByteBuffer b = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).putShort((short) speed256).put((byte) cadence).putInt((int) steps)
                .put((byte) (screen >> 8)).put((byte) screen).putShort((short) calories).put((byte) uv10).put((byte) 0)
                .put((byte) heartRate);
        live.setValue(b.array());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, live);
    }

    private byte[] reply(int address) {
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) address);
        if (address == 0xffffff) {
            b.putShort((short) recordCount).putInt((int) clockSeconds);
        } else if (address == 0xfffffe) {
            b.putInt(0).putInt(0x20150417).put((byte) features);
        } else {
            for (int i = 0; i < 19; i++) {
                Byte value = memory.get(address + i);
                b.put(value != null ? value : (byte) 0xff);
            }
        }
        return b.array();
    }

    /** A device information value: a read is answered infoDelay ms after it was asked for. */
    private class InfoCharacteristic extends BluetoothGattCharacteristic {
        private boolean answering;
        private boolean asked;

        InfoCharacteristic(UUID uuid) {
            super(uuid, PROPERTY_READ, PERMISSION_READ);
        }

        @Override
        public byte[] getValue() {
            if (infoDelay == 0 || answering) {
                return super.getValue();
            }
            // the shadow answers a read whose value is null later, when the band sends it
            if (!asked) {
                asked = true;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    asked = false;
                    answering = true;
                    shadowOf(gatt).readIncomingCharacteristic(this);
                    answering = false;
                }, infoDelay);
            }
            return null;
        }
    }

    /** 0x2AFF: frames written are carried out; reads give the reply at the current address. */
    private class CommandCharacteristic extends BluetoothGattCharacteristic {
        CommandCharacteristic() {
            super(COMMAND, PROPERTY_READ | PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE,
                    PERMISSION_READ | PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] frame) {
            super.setValue(frame);
            if (frame == null || frame.length < 4) {
                return true;
            }
            int header = ByteBuffer.wrap(frame, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            int type = header >>> 24;
            int address = header & 0xffffff;
            if (type == 0) {
                readAddress = address;
            } else if (type == 1) {
                for (int i = 4; i < frame.length; i++) {
                    memory.put(address + i - 4, frame[i]);
                }
            } else if (type >= 0x70 && type < 0x70 + RECORD_SIZES.length) {
                int at = SETTINGS;
                for (int id = 0; id < type - 0x70; id++) {
                    at += RECORD_SIZES[id];
                }
                for (int i = 4; i < frame.length; i++) {
                    memory.put(at + i - 4, frame[i]);
                }
            } else {
                commands.add(Arrays.copyOf(frame, frame.length));
            }
            return true;
        }

        @Override
        public byte[] getValue() {
            if (readAddress < 0) {
                return super.getValue();
            }
            return reply(readAddress);
        }
    }
}
