package com.branotix.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.branotix.bluetooth.le.profile.BleDeviceInfo;

import java.util.UUID;

/**
 * A remote LE device as the app knows it: its address, advertised name, the model UUID the
 * device catalog gives it, the device information read from it and its last connection values.
 */
public class BleDevice implements Parcelable {

    /** Gives the model UUID of a scanned device, or null for a device of no known model. */
    public interface DeviceTypeResolver {
        UUID resolveServiceUuid(BluetoothDevice device);
    }

    /** Set by the device catalog when it loads. */
    public static DeviceTypeResolver deviceTypeResolver;

    private final String address;
    private String name;
    private String model;
    private String pid;
    private BleDeviceInfo deviceInfo;

    /** The model UUID, 00002aff-XXXX-1000-8000-00805f9b34fb for the bands. */
    public UUID modelUuid;
    /** The scan list's row state (0 idle, 1 scanning, 2 done). */
    public int state;
    public int detailState;
    /** The BluetoothProfile connection state of the last connection to it. */
    public int connectionState;
    public int batteryLevel = -1;
    public int signalLevel;

    public BleDevice(String address, UUID modelUuid) {
        this.address = address;
        this.modelUuid = modelUuid;
    }

    public static BleDevice fromBluetoothDevice(BluetoothDevice device, DeviceTypeResolver resolver) {
        BleDevice result = new BleDevice(device.getAddress(), resolver != null ? resolver.resolveServiceUuid(device) : null);
        result.setName(device.getName());
        return result;
    }

    /** The model UUID of a device the catalog knows, else null. */
    public static UUID lookup(BluetoothDevice device) {
        DeviceTypeResolver resolver = deviceTypeResolver;
        return resolver != null ? resolver.resolveServiceUuid(device) : null;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    /** The first name given is the model's (advertised) name; later names only rename it. */
    public void setName(String name) {
        this.name = name;
        if (model == null) {
            model = name;
        }
    }

    public String getModel() {
        return model;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPid() {
        return pid;
    }

    public BleDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(BleDeviceInfo info) {
        this.deviceInfo = info;
    }

    public String getSerial() {
        return deviceInfo != null ? deviceInfo.getSerialNumber() : null;
    }

    public BluetoothDevice getBluetoothDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public boolean isBonded() {
        return getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && address != null && address.equals(((BleDevice) o).address);
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(address);
        out.writeString(name);
        out.writeString(model);
        out.writeString(modelUuid != null ? modelUuid.toString() : null);
        out.writeInt(state);
        out.writeInt(detailState);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            String address = in.readString();
            String name = in.readString();
            String model = in.readString();
            String uuid = in.readString();
            BleDevice device = new BleDevice(address, uuid != null ? UUID.fromString(uuid) : null);
            device.model = model;
            device.name = name;
            device.state = in.readInt();
            device.detailState = in.readInt();
            return device;
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
