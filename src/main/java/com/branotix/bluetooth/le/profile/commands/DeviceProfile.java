/*
 * Entry point for device commands. Each send method checks that the connection state is 2, casts
 * the DeviceSession's active profile to CommandProfile.Provider and calls the matching
 * CommandProfile method. Only failures reach the listener, through onResult or onFinish for
 * sendPage: 200 for the wrong state, 101 (135 for slots) when the command method returns false,
 * and 130 when the active profile is not a Provider. Device information sets newProtocol, which
 * gates sendFlush and picks the record format. A new address resets the settings store, and a
 * disconnect clears saved keys.
 */
package com.branotix.bluetooth.le.profile.commands;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import ble.BleUuids;
import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;
import com.branotix.bluetooth.le.profile.jpod.JPodProfile;
import com.branotix.bluetooth.le.profile.jpod.JPodRecordService;
import com.branotix.bluetooth.le.profile.jpod.PodEventListener;
import firmware.FirmwareBundle;
import app.ble.gatt.BleGattConnection;
import app.ble.gatt.GattProfile;
import logging.Logger;
import util.DownloadProgress;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.UUID;

public class DeviceProfile extends JPodProfile {

    private static final String TAG = "b";
    public static final UUID SERVICE_UUID2 = BleUuids.VENDOR_SERVICE_ALIAS;

    /**
     * True for the six listed model UUIDs, and for models isVendorFlag1000 matches when the
     * firmware compares at or above the version given here.
     */
    public static boolean isSupported(UUID characteristicUuid, String firmware) {
        return BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(characteristicUuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(characteristicUuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(characteristicUuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(characteristicUuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(characteristicUuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(characteristicUuid)
                || (BleUuids.isVendorFlag1000(characteristicUuid)
                && JPodProfile.compareVersions(firmware, "3.3.1805.03P") >= 0);
    }

    /**
     * Shared by every instance; encodeText accepts only text this ISO-8859-15 encoder can
     * represent.
     */
    static CharsetEncoder encoder  = Charset.forName("ISO-8859-15").newEncoder();

    /**
     * Set from the model UUID and firmware in setProfileValue; while it is false, sendFlush only
     * reports 6.
     */
    private boolean newProtocol;
    /**
     * Address from the last connectDevice call; a different address resets the settings store.
     */
    private String lastDeviceAddress;

    public DeviceProfile(Context context, String broadcastChannel, Looper looper) {
        super(context, broadcastChannel, looper);
    }

    /**
     * Null or empty text gives an empty array, so writeSetting sends no payload, and longer text
     * is cut to 15 characters. Text the encoder cannot represent, or an exception while checking,
     * returns null, which writeSetting turns into a failed send.
     */
    static final byte[] encodeText(CharSequence txt) {
        if (txt != null && txt.length() != 0) {
            // Keep at most 15 characters
            String str = txt.toString();
            final byte MAX = 15;
            if (str.length() > MAX) {
                str = str.substring(0, MAX);
            }

            try {
                if (encoder.canEncode(str)) {
                    return str.getBytes(encoder.charset());
                }
            } catch (Exception e) {
                Logger.error(TAG, "encodeQ60TextString error!" + e);
            }
            return null;
        } else {
            return new byte[0];
        }
    }

    public boolean isNewProtocol() {
        return newProtocol;
    }

    public boolean isOpen() {
        // Open only when connected (state 2) and the command profile reports its own open state; a
        // non-Provider active profile counts as closed.
        if (getState() == 2) {
            CommandProfile.Provider profile;
            try {
                profile = (CommandProfile.Provider)((DeviceSession) manager).getActiveProfile();
                return profile.getCommandProfile().isOpen();
            } catch (ClassCastException ex) {
                // ignored
            }
        }
        return false;
    }

    public void sendPacket(SensorData rawSensor) {
        // Stays 130 when the cast below fails; 0 means writeKeys accepted the data, and then the
        // listener is not called.
        int result = 130;
        int typeWrite = 0xb0;
        int errIllegal = 200;
        int errWriteFailed = 101;
        PodEventListener l = (PodEventListener)getEventListener();

        int state = getState();
        if (state == 2) {
            CommandProfile.Provider profile;
            try {
                profile = (CommandProfile.Provider)((DeviceSession) manager).getActiveProfile();
                result = !profile.getCommandProfile().writeKeys(rawSensor) ? errWriteFailed : 0;
            } catch (ClassCastException ex) {
                // ignored
            }
        } else {
            result = errIllegal;
        }

        // Only failures reach the listener here, and only when one is set.
        if (result != 0 && l != null) {
            l.onResult(this, typeWrite, result);
        }
    }

    public void sendSetting(boolean hex, int val, int group, int flags, String text) {
        int result = 130;
        // Failures are reported under type 0x7d.
        int typeWrite = 0x7d;
        int errIllegal = 200;
        int errWriteFailed = 101;
        PodEventListener l = (PodEventListener)getEventListener();
        int state = getState();
        if (state == 2) {
            CommandProfile.Provider profile;
            try {
                profile = (CommandProfile.Provider)((DeviceSession) manager).getActiveProfile();
                result = !profile.getCommandProfile().writeSetting(hex, val, group, flags, text) ? errWriteFailed : 0;
            } catch (ClassCastException ex) {
                // ignored
            }
        } else {
            result = errIllegal;
        }

        if (result != 0 && l != null) {
            l.onResult(this, typeWrite, result);
        }
    }

    /**
     * limit becomes the trailing value, clamped to 0..15, on the last text packet.
     */
    public void sendText(String text, int limit) {
        int result = 130;
        int typeWrite = 0x8b;
        int errIllegal = 200;
        int errWriteFailed = 101;
        PodEventListener l = (PodEventListener)getEventListener();
        int state = getState();
        if (state == 2) {
            CommandProfile.Provider profile;
            try {
                profile = (CommandProfile.Provider)((DeviceSession) manager).getActiveProfile();
                result = !profile.getCommandProfile().writeText(text, limit) ? errWriteFailed : 0;
            } catch (ClassCastException ex) {
                // ignored
            }
        } else {
            result = errIllegal;
        }

        if (result != 0 && l != null) {
            l.onResult(this, typeWrite, result);
        }
    }

    /**
     * reset sends an empty name with the stripped bit set.
     */
    public void sendName(boolean reset, String text) {
        int result = 130;
        int typeWrite = 0x8c;
        int errIllegal = 200;
        int errWriteFailed = 101;

        PodEventListener l = (PodEventListener)getEventListener();
        int state = getState();
        if (state == 2) {
            CommandProfile.Provider profile;
            try {
                profile = (CommandProfile.Provider)((DeviceSession) manager).getActiveProfile();
                result = !profile.getCommandProfile().writeName(reset, text) ? errWriteFailed : 0;
            } catch (ClassCastException ex) {
                // ignored
            }
        } else {
            result = errIllegal;
        }

        if (result != 0 && l != null) {
            l.onResult(this, typeWrite, result);
        }
    }

    public void sendFlags(boolean fastBleMode, boolean extendedMtu) {
        int result = 130;
        // Failures are reported under this type, not under the 0x13 command code.
        int typeWrite = 0xaabb2002;
        int errIllegal = 200;
        int errWriteFailed = 101;

        PodEventListener l = (PodEventListener)getEventListener();
        int state = getState();
        if (state == 2) {
            CommandProfile.Provider profile;
            try {
                profile = (CommandProfile.Provider)((DeviceSession) manager).getActiveProfile();
                result = !profile.getCommandProfile().sendFlagSetting(fastBleMode, extendedMtu) ? errWriteFailed : 0;
            } catch (ClassCastException ex) {
                // ignored
            }
        } else {
            result = errIllegal;
        }

        if (result != 0 && l != null) {
            l.onResult(this, typeWrite, result);
        }
    }

    @Override
    public void setProfileValue(GattProfile profile, UUID uuid, Object value) {
        super.setProfileValue(profile, uuid, value);
        // Recomputes newProtocol from the model UUID and firmware. The record service format is
        // set to 4 for the new protocol or 2 otherwise, but only when a firmware string is
        // present.
        if (value instanceof BleDeviceInfo) {
            BleDevice device = getDevice();
            String firmware = ((BleDeviceInfo) value).getFirmwareVersion();
            if (device != null) {
                UUID model = device.modelUuid;
                if (model != null) {
                    newProtocol = isSupported(model, firmware);
                    if (!TextUtils.isEmpty(firmware)) {
                        boolean supported = newProtocol;
                        ((JPodRecordService) ((DeviceSession) manager).getProfile(1)).setRecordFormat(supported ? 4 : 2);
                    }
                }
            }
        }
    }

    public void sendPage(DeviceSettings params, boolean reload) {
        int result = 130;
        int errIllegal = 200;
        int errWriteFailed = 101;

        PodEventListener l = (PodEventListener)getEventListener();
        int state = getState();
        if (state == 2) {
            DeviceSession profile = (DeviceSession) manager;
            // Reloading refreshes the store from storage before loadPage clones it; failures go to
            // onFinish with the same codes.
            if (reload) {
                ((DeviceSession) profile).store.load(context);
            }

            CommandProfile.Provider provider;
            try {
                provider = (CommandProfile.Provider) profile.getActiveProfile();
                result = !provider.getCommandProfile().loadPage(params) ? errWriteFailed : 0;
            } catch (ClassCastException ex) {
                // ignored
            }
        } else {
            result = errIllegal;
        }

        if (result != 0 && l != null) {
            l.onFinish(this, result);
        }
    }

    public void sendFlush(boolean force) {
        final byte ERR_UNSUPPORTED = 6;
        // Starts at 6 so that a connected device without the new protocol reports 6 without
        // sending. This method alone uses profile 0 cast as PodDevice, and a failed cast reports
        // 130.
        int result = ERR_UNSUPPORTED;
        int typeWrite = 0x1013;
        int errIllegal = 200;
        int errWriteFailed = 101;
        PodEventListener l = (PodEventListener)getEventListener();

        int state = getState();
        if (state == 2) {
            if (newProtocol) {
                PodDevice port = null;
                try {
                    port = (PodDevice)((DeviceSession) manager).getProfile(0);
                    result = !port.flushKeys(force) ? errWriteFailed : 0;
                } catch (ClassCastException ex) {
                    result = 130;
                }
            }
        } else {
            result = errIllegal;
        }

        if (result != 0 && l != null) {
            l.onResult(this, typeWrite, result);
        }
    }

    public void sendLevel(int level) {
        int result = 130;
        // Failures are reported under type 0x9a.
        int typeWrite = 0x9a;
        int errIllegal = 200;
        int errWriteFailed = 101;
        PodEventListener l = (PodEventListener)getEventListener();
        int state = getState();
        if (state == 2) {
            CommandProfile.Provider profile;
            try {
                profile = (CommandProfile.Provider)((DeviceSession) manager).getActiveProfile();
                result = !profile.getCommandProfile().writeLevel(level) ? errWriteFailed : 0;
            } catch (ClassCastException ex) {
                // ignored
            }
        } else {
            result = errIllegal;
        }

        if (result != 0 && l != null) {
            l.onResult(this, typeWrite, result);
        }
    }

    public void sendSlot(int slot) {
        int result = 130;
        int typeWrite = 0x19;
        int errIllegal = 200;
        // Slots outside 1 to 5 are refused by selectSlot and reported as 135 rather than 101.
        int errWriteFailed = 135;
        PodEventListener l = (PodEventListener)getEventListener();
        int state = getState();
        if (state == 2) {
            CommandProfile.Provider profile;
            try {
                profile = (CommandProfile.Provider)((DeviceSession) manager).getActiveProfile();
                result = !profile.getCommandProfile().selectSlot(slot) ? errWriteFailed : 0;
            } catch (ClassCastException ex) {
                // ignored
            }
        } else {
            result = errIllegal;
        }

        if (result != 0 && l != null) {
            l.onResult(this, typeWrite, result);
        }
    }

    @Override protected void initManager() {
        final DeviceSession device = new DeviceSession(context);
        // The DeviceSession becomes both the manager field and the only profile passed to
        // initProfiles.
        initProfiles(new GattProfile[] { manager = device }, 3);
    }

    @Override
    public void onConnectionResult(BleGattConnection connection, BleDevice device, int oldState, int newState) {
        super.onConnectionResult(connection, device, oldState, newState);
        DeviceSession session = (DeviceSession)manager;
        // State 0 clears the saved keys, so the first key write after reconnecting is always sent
        // in full.
        if (newState == 0) {
            session.savedKeys = null;
        }
    }

    @Override protected boolean connectDevice(BleDevice device, int timeoutMs) {
        // The store is reset only when the address differs from the previous connect, so
        // reconnecting to the same device keeps its cached records.
        if (!device.getAddress().equals(lastDeviceAddress)) {
            lastDeviceAddress = device.getAddress();
            ((DeviceSession)manager).store.reset();
        }
        return super.connectDevice(device, timeoutMs);
    }

    @Override public void writeRecord(FirmwareBundle record, DownloadProgress progress) {
        super.writeRecord(record, progress);
        DeviceSession session = (DeviceSession)manager;
    }

}
