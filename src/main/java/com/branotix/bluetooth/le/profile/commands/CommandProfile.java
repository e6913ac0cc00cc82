/*
 * Sends vendor commands over one GATT characteristic through the inherited send and
 * sendWithResponse calls, then dispatches each reply by its command code to a completion handler.
 * A settings load clones the session store, sends its records one at a time and advances in
 * finishLoad. Text is split into 16-byte packets, with one queue per call in chunkQueues. Only the
 * head packet of the head queue is in flight, and completeChunk posts the next one. Key writes
 * keep pendingKeys until the 0xb1 reply copies them to DeviceSession.savedKeys, and onActivated
 * resets all of this state.
 */
package com.branotix.bluetooth.le.profile.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.BleUuids;
import com.branotix.bluetooth.le.profile.jpod.AbstractJPodProfile;
import com.branotix.bluetooth.le.profile.jpod.JPodServiceManager;
import util.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

class CommandProfile extends AbstractJPodProfile {

    /**
     * Lets callers reach the CommandProfile behind a profile; DeviceProfile casts the session's
     * active profile to this type.
     */
    interface Provider {
        CommandProfile getCommandProfile();
    }

    /**
     * Collects settings blocks in onBlockData until at least 0x8a bytes have arrived; the
     * constructor sets little-endian order before the store parses it.
     */
    private ByteBuffer receiveBuffer = ByteBuffer.allocate(1024);
    /**
     * Working copy of the session store during a load; its next() yields the records still to
     * send, and finishLoad clears it when none remain.
     */
    private SettingRecordBuilder session;
    /**
     * Record whose write awaits a reply; finishLoad marks it complete in the store on success.
     */
    private SettingRecordBuilder.SettingRecord pendingRequest;
    /**
     * Queue whose head packet is in flight, or null when no text packet awaits a reply;
     * enqueueChunks sends only while this is null.
     */
    private List<Packet> currentChunks;
    /**
     * One packet list per writeText call, oldest first. A list leaves when its last packet is
     * acknowledged, after any failure, or when its first send fails.
     */
    private List<List<Packet>> chunkQueues = new ArrayList<>();
    /**
     * Keys from the current writeKeys call: index 0 goes with 0xb0 and index 1 with 0xb1. While
     * this is non-null, a new writeKeys returns false.
     */
    private byte[][] pendingKeys;
    /**
     * Slot argument sent with the 0xb1 key write.
     */
    private int pendingArg;

    /**
     * One text packet with a command, three header bytes and up to 16 payload bytes; each header
     * field is masked to 8 bits so key() can pack them without overlap.
     */
    private static class Packet {
        int cmd;
        int low;
        int mid;
        int high;
        byte[] payload;

        Packet(int cmd, int low, int mid, int high, int size) {
            this.cmd = 0xff & cmd;
            this.low = 0xff & low;
            this.mid = 0xff & mid;
            this.high = 0xff & high;
            this.payload = new byte[size];
        }

        /**
         * Packs the header into the request argument: high 0x20, mid 0x01 and low 0x03 give
         * 0x020103.
         */
        int key() {
            return high << 16 | mid << 8 | low;
        }

        @Override public String toString() {
            return "{CMD=0x" + Integer.toHexString(this.cmd) + ", " +
                    "PKT=[" + String.format("%02x-%02x-%02x-%02x | ", this.low, this.mid, this.high, this.cmd)  + ByteUtils.join(payload, "-") + "]" +
                    "}";
        }
    }

    CommandProfile(int serviceIndex, JPodServiceManager manager) {
        super(serviceIndex, manager);
        receiveBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Stores the record before sending so finishLoad finds it when the reply arrives.
     */
    private boolean startPage(SettingRecordBuilder.SettingRecord param) {
        pendingRequest = param;
        return send(param.command, param.argument, param.payload, 0x70);
    }

    // Layout: [encoding flag][character count][text...]
    private ByteBuffer encodeName(String name, UUID uuid) {
        // max caps the one-byte form in characters and bytes, and extra caps the two-byte form in
        // characters; for the default 48-byte length they are 47 and 24.
        int max = getChunkLength(0, uuid);
        int extra = getChunkLength(1, uuid);
        if (name == null) {
            name = "";
        } else {
            if (name.length() > max) {
                name = name.substring(0, max);
            }
        }

        ByteBuffer buffer = null;
        ByteOrder order = ByteOrder.LITTLE_ENDIAN;
        // Two header bytes plus the text capacity, 50 for the default model.
        int maxBytes = getMaxLength(false, uuid) + 2;
        ByteBuffer normal = ByteBuffer.allocate(maxBytes).order(order);
        ByteBuffer extended = ByteBuffer.allocate(maxBytes).order(order);
        int count = 0;
        // Both candidates get their header first: flag 0 marks UTF-8 bytes, flag 1 marks 16-bit
        // little-endian characters. The count byte is filled in at the end.
        normal.put((byte)0).put((byte)0).limit(maxBytes);
        extended.put((byte)1).put((byte)0).limit(maxBytes);
        try {
            byte[] bytes = name.getBytes("UTF-8");
            // The whole name fits in max UTF-8 bytes, so the one-byte form keeps every character.
            if (bytes.length <= max) {
                normal.put(bytes);
                count = name.length();
                buffer = normal;
            }
        } catch(UnsupportedEncodingException ui) {
            count = 0;
        }

        // Fallback when the UTF-8 form is too long. It finds the longest prefix that fits,
        // rewriting it after the header each time, and keeps it only if it holds more than extra
        // characters. Example with default sizes: a 30-character name of 2-byte characters is 60
        // bytes. The longest fitting prefix is 23 characters, which is not above 24, so the
        // two-byte form with 24 characters (48 bytes) is chosen.
        if (buffer == null) {
            int total = name.length();
            int begin = 0;
            for (int len = 0; len < total; len++) {
                String part = name.substring(0, len + 1);
                try {
                    byte[] bytes = part.getBytes("UTF-8");
                    if (bytes.length <= max) {
                        ((Buffer) normal).position(2);
                        normal.put(bytes);
                        begin = len + 1;
                    } else {
                        break;
                    }
                } catch(UnsupportedEncodingException ui) {
                    begin = 0;
                    break;
                }
            }

            if (begin > extra) {
                count = begin;
                buffer = normal;
            } else {
                // At most extra characters of 2 bytes each, so they never exceed the maxBytes - 2
                // bytes left after the header.
                int len = total;
                if (total > extra) {
                    len = extra;
                }
                for (int n=0; n<len; n++) {
                    extended.putChar(name.charAt(n));
                    count++;
                }
                buffer = extended;
            }
        }

        // One zero byte ends UTF-8 text; the two-byte form gets a zero char only if two bytes
        // remain, so a full buffer like the 50-byte example has none.
        if (buffer == normal) {
            buffer.put((byte)0);
        } else {
            if (buffer.remaining() >= 2) {
                buffer.putChar((char)0);
            }
        }

        // Index 1 gets the character count, not the byte count; the flip lets readers start at the
        // flag byte.
        buffer.put(1, (byte)count);
        buffer.limit(buffer.position());
        buffer.position(0);
        return buffer;
    }

    /**
     * Splits the encoded text into 16-byte packets: mid carries the encoding flag and high the
     * byte offset i*16. Only the last packet's low carries trailing, clamped to 0..15. Example: 40
     * encoded bytes give packets of 16, 16 and 8 bytes with high 0x00, 0x10 and 0x20. An empty
     * name still gives one packet holding the single zero terminator.
     */
    private List<Packet> buildChunks(int cmd, int trailing, String name) {
        // A null UUID makes encodeName size the text for the connected device's model.
        ByteBuffer rest = encodeName(name, null);
        int offset = 0xff & rest.get();
        rest.get(); // skip the character count
        int count = rest.remaining();
        int packets = (count / 16) + (count % 16 != 0 ? 1 : 0);
        List<Packet> items = null;
        if (trailing < 0) {
            trailing = 0;
        }
        int last = trailing <= 0x0f ? trailing : 0x0f;
        items = new ArrayList<>(packets);
        for (int i = 0, len = packets; i < len; i++) {
            boolean tail = i == packets - 1;
            int bytes = Math.min(count, 16);
            int value = 0;
            if (tail) {
                value = last;
            }
            Packet packet = new Packet(cmd, value, offset, i * 16, bytes);
            rest.get(packet.payload);
            items.add(packet);
            count -= bytes;
        }
        return items;
    }

    /**
     * Adds a non-empty queue and, if nothing is in flight, sends the oldest queue's first packet.
     * It returns true while a packet is in flight, since the new queue then waits for
     * completeChunk. It returns false when nothing is queued or the send fails, and a failed send
     * drops that whole queue.
     */
    private boolean enqueueChunks(List<Packet> chunks) {
        if (chunks != null && !chunks.isEmpty()) {
            chunkQueues.add(chunks);
        }
        if (currentChunks != null) {
            return true;
        }
        if (chunkQueues.isEmpty()) {
            return false;
        }

        currentChunks = chunkQueues.get(0);
        Packet first = currentChunks.get(0);
        boolean sent = sendWithResponse(first.cmd, first.key(), first.payload, first.cmd, true);
        if (!sent) {
            chunkQueues.remove(currentChunks);
            currentChunks = null;
        }
        return sent;
    }

    @Override
    protected void handleResponse(BluetoothGattCharacteristic charact, Object data, int status) {
        super.handleResponse(charact, data, status);
        // The superclass runs first, then currentRequest.command picks the handler: 0x70 to 0x7b
        // are settings records, and codes not listed get no further handling.
        final int cmd = currentRequest.command;
        if (cmd >= 0x70 && cmd <= 0x7b) {
            finishLoad(status);
        } else {
            switch(cmd) {
                case 0x7d:
                case 0xb0:
                case 0xb1:
                    completeWrite(status, cmd);
                    break;
                case 0x7f:
                    reportError(status);
                    break;
                case 0x80:
                    onIgnored(status);
                    break;
                case 0x8b:
                    completeChunk(status);
                    break;
                case 0x8c:
                    reportNameStatus(status);
                    break;
            }
        }
    }

    /**
     * Setting bit 0 of flags erases keys: the pending and saved copies are cleared and 0xb0 is
     * sent with argument 1. Otherwise the keys and slot are stored, then 0xb1 with key 1 is sent,
     * an extra 0xb4 for models isVendorFlag2000 matches, and 0xb0 with key 0.
     */
    public boolean writeKeys(SensorData data) {
        DeviceSession session = (DeviceSession) manager;
        if ((data.flags & 0x01) != 0) {
            pendingKeys = null;
            session.savedKeys = null;
            return sendWithResponse(0xb0, 0x01, null, 0xb0, true);
        } else {
            if (pendingKeys != null) {
                return false;
            }

            byte[][] saved = session.savedKeys;
            pendingKeys = data.getKeys();
            pendingArg = data.slot;
            // When flags is 0 and key 0 equals the last acknowledged key 0, only key 1 may still
            // need sending, and flushKeys decides that.
            if (saved != null && saved[0] != null && data.flags == 0 && Arrays.equals(pendingKeys[0], saved[0])) {
                return flushKeys(false);
            }

            // Its result is not checked; the method returns the result of the final 0xb0 send.
            sendWithResponse(0xb1, data.slot, pendingKeys[1], 0xb1, false);

            int keyType = BleUuids.isVendorFlag2000(getBleDevice().modelUuid) ? 0xb4 : 0xb0;
            // flags fills bits 0-7, values[0] starts at bit 8 and values[1] at bit 16; flags 0x02
            // with values 3 and 5 give 0x050302.
            int payload = (0x000000ff & data.flags)
                    | (data.values[0] << 8)
                    | (data.values[1] << 16);
            if (keyType == 0xb4) {
                sendWithResponse(0xb4, payload, pendingKeys[0], 0xb4, true);
            }

            return sendWithResponse(0xb0, payload, pendingKeys[0], 0xb0, true);
        }
    }

    /**
     * Sends 0x7d with the text encoded by DeviceProfile.encodeText; text that cannot be encoded
     * returns false before anything is sent.
     */
    public boolean writeSetting(boolean flag, int value, int choice, int mode, String text) {
        boolean param = mode == 0x01;
        byte[] rawName = DeviceProfile.encodeText(text);
        if (rawName == null) {
            return false;
        }

        int cmd = 0x7d;
        int low = 0x7f & value;
        int high = (0x7f00 & value) >> 8;
        int pref = 0x3f & choice;
        if (flag) {
            pref |= 0x80;
        }
        if (param) {
            pref |= 0x40;
        }
        pref <<= 16;

        // Bits 0-6 come from value, bits 8-14 from value bits 8-14 and bits 16-21 from choice; bit
        // 22 is set when mode is 1 and bit 23 when flag is true. Example: value 0x0123, choice 5,
        // flag true and mode 1 give 0xC50123.
        return sendWithResponse(cmd, pref | (high << 8) | low, rawName, cmd, false);
    }

    /**
     * Returns false when no key 1 is pending. Without force, slot 0 and a key 1 equal to the saved
     * one clear the pending keys and return true with no write; otherwise key 1 is sent with the
     * slot.
     */
    boolean flushKeys(boolean force) {
        if (pendingKeys == null || pendingKeys[1] == null) {
            return false;
        }

        DeviceSession session = (DeviceSession) manager;
        byte[][] saved = session.savedKeys;
        if (force || saved == null || saved[1] == null || pendingArg != 0 || !Arrays.equals(pendingKeys[1], saved[1])) {
            return sendWithResponse(0xb1, pendingArg, pendingKeys[1], 0xb1, true);
        }

        pendingKeys = null;
        return true;
    }

    public boolean writeText(String text, int trailing) {
        // Null is sent as empty text, which still yields one packet.
        text = text == null ? "" : text;
        List<Packet> chunks = buildChunks(0x8b, trailing, text);
        return (chunks != null && !chunks.isEmpty()) && enqueueChunks(chunks);
    }

    public boolean writeName(boolean stripped, String name) {
        name = stripped || name == null ? "" : name;
        int cmd = 0x8c;
        // The alias UUID caps the name at 16 bytes: 15 characters in UTF-8 form or 8 in two-byte
        // form.
        ByteBuffer buffer = encodeName(name, BleUuids.VENDOR_SERVICE_ALIAS2);
        int offset = 0xff & buffer.get();
        // Skips the count byte; the flag travels in the argument and the text plus terminator in
        // the payload.
        buffer.get();
        byte[] payload = new byte[buffer.remaining()];
        buffer.get(payload);
        int pref = offset;
        pref <<= 8;
        // The argument holds the encoding flag in bits 8-15 and bit 0 when stripped. A stripped
        // name is always 0x0001, since empty text uses the UTF-8 form.
        pref |= stripped ? 0x01 : 0;
        return sendWithResponse(cmd, pref, payload, cmd, true);
    }

    public boolean loadPage(DeviceSettings settings) {
        // Clones the store, applies the requested settings and sends the first record; with no
        // record to send, finishLoad reports completion at once.
        session = ((DeviceSession) manager).store.clone();
        session.apply(settings, getBleDevice());

        SettingRecordBuilder.SettingRecord param = session.next();
        if (param != null) {
            return startPage(param);
        }
        finishLoad(0);
        return true;
    }

    boolean writeFlags(boolean fast, boolean reconnect) {
        int cmd = 0x13;
        // Fast mode sets bit 15 and reconnect sets bit 12.
        int pref = fast ? 0x8000 : 0;
        if (reconnect) {
            pref |= 0x1000;
        }
        return sendWithResponse(cmd, pref, null, 0x1013, true);
    }

    boolean writeLevel(int level) {
        int cmd = 0x9a;
        int high = level & 0xff00;
        int low = level & 0xff;
        // Any nonzero high byte sends 0x01. Otherwise a nonzero low byte goes in bits 8-15 with
        // bit 0 set, and zero sends 0. Example: 0x0005 gives 0x0501, and 0x0105 gives 0x01.
        int param = high != 0 ? 0x01 : low != 0 ? 0x01 | (low << 8) : 0;
        return sendWithResponse(cmd, param, null, cmd, true);
    }

    public boolean selectSlot(int slot) {
        int cmd = 0x19;

        // Only slots 1 to 5 are accepted, and the device receives them zero-based as 0 to 4.
        if (slot <= 0 || slot >= 6) {
            return false;
        }

        ((DeviceSession) manager).savedKeys = null;
        // With savedKeys cleared, the next writeKeys and flushKeys have nothing to compare against
        // and always send.
        return send(cmd, slot - 1, null, cmd);
    }

    /**
     * Returns text capacity in 16-byte units when single is true, otherwise in bytes. The listed
     * models get 7 or 5 units, the alias UUID 1, and others 3. A null profile falls back to the
     * connected device's model.
     */
    int getMaxLength(boolean single, UUID profile) {
        if (profile == null) {
            profile = getBleDevice().modelUuid;
        }

        int chunks = 3;
        if (BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(profile)
        || BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(profile)
        || BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(profile)
        || BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(profile)
        || BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(profile)
        || BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(profile)) {
            chunks = 7;
        } else if (BleUuids.VENDOR_CHARACTERISTIC_0X68.equals(profile)
        || BleUuids.VENDOR_CHARACTERISTIC_0X1068.equals(profile)) {
            chunks = 5;
        } else if (BleUuids.VENDOR_SERVICE_ALIAS2.equals(profile)) {
            chunks = 1;
        }

        return !single ? chunks * 16 : chunks;
    }

    int getChunkLength(int index, UUID profile) {
        int max = getMaxLength(false, profile);
        // Index 1 gives half the byte length, the two-byte character cap; any other index gives
        // one less, leaving room for the terminator. A 112-byte model yields 56 and 111.
        return index == 0x01 ? max / 2 : max - 1;
    }

    public boolean isOpen() {
        return getState() == 22;
    }

    /**
     * Resets command state, then in state 22 looks up the characteristic and cancels polling if
     * ready; it always returns true.
     */
    @Override public boolean activate() {
        onActivated();
        if (getState() == 22) {
            characteristic = getCharacteristic(characteristicUuid);
            if (isReady()) {
                cancelPoll();
            }
        }
        return true;
    }

    /**
     * Drops any load, key write and text queues; a later text reply is then ignored by
     * completeChunk, and a later settings reply only reports 0x6a.
     */
    @Override protected void onActivated() {
        super.onActivated();
        session = null;
        pendingRequest = null;
        currentChunks = null;
        pendingKeys = null;
        pendingArg = 0;
        chunkQueues.clear();
    }

    /**
     * Each block's first byte is skipped and the rest appended. Below 0x8a (138) bytes it posts
     * sendCurrent to fetch more and reports nothing. Once enough has arrived, the buffer is
     * flipped, parsed into the store, cleared, saved and built into settings. Message 0x69 carries
     * the status and the settings, which are null when the status is non-zero.
     */
    @Override protected void onBlockData(int offset, final byte[] payload, int status) {
        DeviceSettings settings = null;
        if (status == 0) {
            if (payload.length > 0) {
                receiveBuffer.put(payload, 1, payload.length - 1);
            }
            boolean piped = !(receiveBuffer.position() >= 0x8a);
            if (piped) {
                getHandler().post(new Runnable() {
                    @Override public void run() {
                        sendCurrent();
                    }
                });
                return;
            }

            int size = receiveBuffer.position();
            receiveBuffer.limit(size);
            receiveBuffer.position(0);
            final SettingRecordBuilder record = ((DeviceSession) manager).store;
            record.parse(receiveBuffer);
            ((Buffer) receiveBuffer).clear();
            record.save(((DeviceSession) manager).getContext());
            settings = record.build();
        }

        manager.sendMessage(0x69, status, 0, settings);
    }

    /**
     * Advances a load after each record reply. A success clears bit 0 of the record's flags and
     * marks it complete in the store. A failure leaves it unmarked, but the load still moves on,
     * so the final 0x6a carries only the last reply's status.
     */
    protected void finishLoad(final int status) {
        final SettingRecordBuilder.SettingRecord param = pendingRequest;
        // No load is in progress, so only completion is reported.
        if (param == null) {
            manager.sendMessage(0x6a, status, 0, null);
            return;
        }

        SettingRecordBuilder session = this.session;
        SettingRecordBuilder record = ((DeviceSession) manager).store;
        boolean complete = status == 0;
        if (complete) {
            param.flags &= ~0x01;
            record.complete(param);
        }

        final SettingRecordBuilder.SettingRecord next = session.next();
        if (next == null) {
            this.session = null;
            pendingRequest = null;
            record.save(((DeviceSession) manager).getContext());
            manager.sendMessage(0x6a, status, 0, null);
        } else {
            // Posted to the handler rather than sent from inside this response callback.
            getHandler().post(new Runnable() {
                @Override public void run() {
                    startPage(next);
                }
            });
        }
    }

    protected void reportNameStatus(int status) {
        manager.sendMessage(0x6d, 0x8c, status, null);
    }

    /**
     * Reports the 0x7f reply under message 0x6d, as the other write replies are reported.
     */
    protected void reportError(int status) {
        int cmd = 0x7f;
        manager.sendMessage(0x6d, cmd, status, null);
    }

    protected void onIgnored(int status) {
    }

    /**
     * Reports every write reply, then on success continues the key sequence. An acknowledged 0xb0
     * with keys still pending forces the 0xb1 write. An acknowledged 0xb1 stores the keys as
     * savedKeys and clears the pending state. A 0x7d reply is only reported.
     */
    protected void completeWrite(int status, int cmd) {
        manager.sendMessage(0x6d, cmd, status, null);
        if (status == 0) {
            if (cmd == 0xb0) {
                if (pendingKeys != null) {
                    flushKeys(true);
                }
            } else if (cmd == 0xb1) {
                byte[][] keys = pendingKeys;
                if (keys != null) {
                    ((DeviceSession) manager).savedKeys = keys;
                    pendingKeys = null;
                    pendingArg = 0;
                }
            }
        }
    }

    /**
     * Drops the acknowledged packet and clears currentChunks so enqueueChunks may send again. A
     * success with packets left keeps the queue for the posted enqueueChunks. The last success or
     * any failure removes the queue and reports 0x6d once for the whole text.
     */
    protected void completeChunk(int status) {
        List<Packet> active = currentChunks;
        if (active == null) {
            return;
        }

        boolean cancel = true;
        int cmd = currentRequest.command;
        active.remove(0);
        currentChunks = null;
        if (status == 0) {
            if (!active.isEmpty()) {
                cancel = false;
            }

            if (cancel) {
                chunkQueues.remove(active);
                manager.sendMessage(0x6d, cmd, status, null);
            }
        } else {
            active.clear();
            chunkQueues.remove(active);
            manager.sendMessage(0x6d, cmd, status, null);
        }

        // Continues with the same queue or the next one after this handler returns.
        if (!chunkQueues.isEmpty()) {
            getHandler().post(new Runnable() {
                @Override public void run() {
                    enqueueChunks(null);
                }
            });
        }
    }
}
