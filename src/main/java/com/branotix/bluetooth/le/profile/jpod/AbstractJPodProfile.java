/*
 * Drives a band's start-up sequence and its memory reads and writes over a single GATT
 * characteristic. Each request is a 4-byte header holding a type byte and a 24-bit address,
 * optionally followed by a payload. It is written through the manager with a CommandPacket as the
 * callback argument. onCharacteristicWrite and onCharacteristicRead make that packet
 * currentRequest and route it by command code to handleResponse or processNotification. A
 * successful write of a read request is followed by a characteristic read, whose reply is checked,
 * decoded and passed on as a manager message. The static flags, readyFlags and ready are shared by
 * every instance: activate chooses the start-up steps, pollNext sends the lowest unfinished one,
 * and reply handlers mark steps done until the two bit sets match.
 */
package com.branotix.bluetooth.le.profile.jpod;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;

import app.ble.gatt.BleGattConnection;
import app.sensor.ble.SensorProfile;
import ble.BleEnvironment;
import ble.BleUuids;
import ble.BtUtils;
import ble.DataCallback;

import com.branotix.bluetooth.le.BleDevice;

import util.ByteAccumulator;
import util.DateFormatter;
import util.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public abstract class AbstractJPodProfile
        extends SensorProfile
{
    /**
     * Math.ceil rounds the constant up, so this holds 7.
     */
    public static final int retryLimit;
    /**
     * Static and set once in the static block, so every instance reports SOC_CSR through
     * getChipType.
     */
    static SocType chipType;
    /**
     * Searched in row order by resolveCommand, so the first row whose type matches and whose
     * address range holds the address decides the command.
     */
    private static final int[][] commandMap;
    /**
     * Bit set of wanted start-up steps, built in activate; bits 0x2, 0x4, 0x8, 0x10 and 0x20 each
     * map to one request in pollNext.
     */
    private static int flags;
    /**
     * Set to true once pollNext finds no wanted step left unfinished; while it is false, every
     * successful reply calls pollNext again.
     */
    private static boolean ready;
    /**
     * Bits of start-up steps whose replies succeeded: handleSettings sets 0x2, handleFlag4 0x4,
     * handleMessage 0x8, handleRecord 0x10 and handleFlag21 0x20; only resetFlags clears them.
     */
    private static int readyFlags;
    protected static final UUID characteristicUuid;
    /**
     * Looked up in activate; while it is null, sendRequest and sendCurrent return false.
     */
    protected BluetoothGattCharacteristic characteristic;
    /**
     * Set from the callback argument in onCharacteristicWrite and onCharacteristicRead, not when a
     * request is sent; handleResponse and processNotification read it without a null check.
     */
    protected CommandPacket currentRequest;
    protected Handler handler = new Handler();
    protected int mode;
    /**
     * Cleared on every read reply and then filled with that reply minus its first byte; only the
     * 180031492 branch passes its contents on, to onBlock.
     */
    private final ByteAccumulator buffer = new ByteAccumulator(256);
    private boolean enabled;
    /**
     * Time of the latest read reply, given to the state parsers as the time the data arrived.
     */
    protected long lastReceiveTime;
    /**
     * Page and 19-byte entry of the last region-3 reply, or the page chosen by selectPage.
     */
    private int pageIndex;
    private int pageOffset;
    /**
     * Posted 5000 ms after each start-up request, so a step whose reply never comes is sent again.
     */
    private Runnable pollRunnable;
    private int pendingCount;
    private int pendingValue;
    /**
     * Counts start-up requests sent by pollNext; once it reaches 20, pollNext sends nothing more.
     * onActivated resets it.
     */
    private int retryCount;
    /**
     * The index exactly as passed to setIndex, before any mapping, reported to onDataChunk when
     * the reply arrives.
     */
    private int selectedIndex;
    /**
     * Decides whether a 180031488 reply goes to handleSyncPage or to handleSettings.
     */
    private boolean waitingForFirstPage;

    static
    {
        // The characteristic shares the service's UUID; both GATT callbacks ignore any other
        // characteristic.
        characteristicUuid = JPodServiceManager.SERVICE_UUID;
        retryLimit = (int) Math.ceil(6.736842155456543);
        AbstractJPodProfile.chipType = SocType.SOC_CSR;
        // {request type, response command, first address, address count}
        final int[][] map = new int[7][];
        // Example: sendFinish sends type 0 at address 16777215, which is this row's only address,
        // so its reply is dispatched as 180031488.
        map[0] = new int[] { 0, 180031488, 16777215, 1 };
        map[1] = new int[] { 0, 180031489, 16777213, 1 };
        map[2] = new int[] { 0, 180031490, 16777214, 1 };
        map[3] = new int[] { 0, 180031493, 16777212, 1 };
        // Covers the seven addresses 16777200 to 16777206, the same span isStatusCode tests;
        // handleBlock reports their low bytes 0xF0 to 0xF6.
        map[4] = new int[] { 0, 180031494, 16777200, 7 };
        // Type-16 rows match only requests with that type byte: address 0 or 1 resolves to
        // -1430577152, which handleAck answers, and 2 or 3 to -1430577151, which sendPending
        // answers.
        map[5] = new int[] { 16, -1430577152, 0, 2 };
        map[6] = new int[] { 16, -1430577151, 2, 2 };
        commandMap = map;
    }

    public AbstractJPodProfile(
            final int index,
            JPodServiceManager manager) {
        super(index, manager);
        this.pendingValue = 0;
        this.pendingCount = 0;
        this.enabled = false;
        this.waitingForFirstPage = false;
        this.lastReceiveTime = 0L;
        // Wrapping pollNext in one runnable lets the same reference be posted and later removed
        // from handler.
        this.pollRunnable = new Runnable() {
            @Override
            public void run() {
                pollNext();
            }
        };
        // The profile index sets the starting mode: 1 gives 2, 2 gives 1, 3 gives 3 and any other
        // index gives 0.
        switch (index) {
            case 1: {
                this.mode = 2;
                break;
            }
            case 2: {
                this.mode = 1;
                break;
            }
            case 3: {
                this.mode = 3;
                break;
            }
            default: {
                this.mode = 0;
            }
        }
    }

    /**
     * Gives the step added to a reply's address to form offset, the next read address: 19 inside
     * the default region, 1 for the seven status addresses, 0 elsewhere. For example, a reply for
     * address A in the default region sets offset to A + 19. The default region is tested first,
     * so it wins where the ranges overlap.
     */
    protected int getResponseType(final int address) {
        if (this.isSpecialCommand(address)) {
            return 19;
        }
        if (this.isStatusCode(address)) {
            return 1;
        }
        return 0;
    }

    /**
     * Records which 128-byte page, and which 19-byte entry within it, a region-3 address falls on.
     */
    private void updatePagePosition(final int position) {
        final int[] splitPosition = this.splitPosition(position);
        this.pageIndex = splitPosition[0];
        this.pageOffset = splitPosition[1];
    }

    public static SocType getChipType() {
        return AbstractJPodProfile.chipType;
    }

    /**
     * The header is one int with the type in the top byte and the address in the low 24 bits; for
     * example, type 2 at 0x2000 gives 0x02002000. Payload bytes follow from offset 4, and a null
     * or empty payload leaves a bare 4-byte packet.
     */
    private byte[] buildPacket(final int type, final int address, final byte[] payload) {
        final int length = (payload != null) ? payload.length : 0;
        final byte[] packet = BtUtils.writeInt32((type << 24 & 0xFF000000) | (address & 0xFFFFFF), new byte[length + 4]);
        if (length > 0) {
            System.arraycopy(payload, 0, packet, 4, length);
        }
        return packet;
    }

    /**
     * Reports the status of a sendFlagSetting reply as message 109, tagged with that request's
     * command code.
     */
    private void sendAbort(final int status) {
        this.manager.sendMessage(109, -1430577150, status, null);
    }

    /**
     * Clears start-up progress for every instance, so the next activate rebuilds flags and polling
     * starts again from the lowest step.
     */
    static void resetFlags() {
        flags = 0;
        readyFlags = 0;
        AbstractJPodProfile.ready = false;
    }

    /**
     * Reads the reply to the current request. The copy carries offset as its address, so each call
     * in a multi-read sequence asks for the position the last reply moved to, while currentRequest
     * stays as it is until the read callback replaces it.
     */
    public boolean sendCurrent() {
        if (this.characteristic != null && currentRequest != null) {
            CommandPacket commandPacket = new CommandPacket(currentRequest);
            commandPacket.address = this.currentRequest.offset;
            return this.manager.readCharacteristic(this.characteristic, commandPacket);
        }
        return false;
    }


    /**
     * Replies to command 24, as sent by sendPowerState, arrive here. The 32-bit value starts at
     * byte 1, after the address byte. A failed read, or a reply shorter than 5 bytes, passes
     * 4294967295 (all 32 bits set) to onTimestamp.
     */
    private void handleTimestamp(final int address, final byte[] array, final int status) {
        long timestamp = 4294967295L;
        if (status == 0 && array.length >= 5) {
            timestamp = BtUtils.readUint32(array, 1);
        }
        this.onTimestamp(address, timestamp, status);
    }

    private void handleLockResult(final int status) {
    }

    private void sendStatus(final int status) {
        this.manager.sendMessage(109, -1430577149, status, null);
    }


    /**
     * Handles the reply to sendConfig. Bit 0x2 of the address is set only when sendConfig was
     * given assumeValidity, because 0xB contains it and the other options do not. Only then does a
     * successful reply bind the connected device. The status goes out as message 109 with code 22
     * in every case.
     */
    private void handleResult22(final int status) {
        final int address = this.currentRequest.address;
        if (status == 0 && (address & 0x2) != 0x0) {
            final JPodServiceManager jPodServiceManager = (JPodServiceManager)this.manager;
            jPodServiceManager.bindDevice(jPodServiceManager.getDevice());
        }
        this.manager.sendMessage(109, 22, status, null);
    }

    @Override
    public boolean activate() {
        super.activate();
        // Only after every service is discovered does this look up the characteristic and plan
        // start-up; the method returns true in every case.
        if (this.manager.getStep() == BleGattConnection.BLE_STEP_ALL_SVC_DISCOVERED) {
            this.characteristic = this.getCharacteristic(AbstractJPodProfile.characteristicUuid);
            // Steps are planned only while none has finished, so a second instance activating
            // partway through keeps the shared plan. The value 42 asks for 0x2, 0x8 and 0x20
            // (sendFinish, sendPing and syncDate); 0x10 adds sendStop for the alternate model, and
            // 0x4 adds sendModeSetting.
            if (AbstractJPodProfile.readyFlags == 0) {
                AbstractJPodProfile.ready = false;
                AbstractJPodProfile.flags = 42;
                if (BleUuids.JPOD_ALT_UUID.equals(this.getBleDevice().modelUuid)) {
                    AbstractJPodProfile.flags |= 0x10;
                }
                if (BleEnvironment.getEnabled() || this.index != 0) {
                    AbstractJPodProfile.flags |= 0x4;
                }
            }
            // If every planned step has already finished, any pending retry is dropped instead of
            // polling.
            if (AbstractJPodProfile.readyFlags != AbstractJPodProfile.flags) {
                this.pollNext();
            }
            else {
                this.cancelPoll();
            }
        }
        return true;
    }

    @Override
    protected void onActivated() {
        // Clears per-connection request and paging state; the shared start-up bits stay, and only
        // resetFlags restarts them.
        super.onActivated();
        this.currentRequest = null;
        this.retryCount = 0;
        this.pageIndex = 0;
        this.pageOffset = 0;
    }

    protected void cancelPoll() {
        this.handler.removeCallbacks(this.pollRunnable);
    }

    void pollNext() {
        // Removing the runnable first means a reply that calls pollNext cancels the old 5-second
        // retry before a new one is posted, so this instance has at most one pending.
        this.handler.removeCallbacks(this.pollRunnable);
        if (AbstractJPodProfile.flags == 0) {
            return;
        }
        if (this.retryCount >= 20) {
            return;
        }
        // lowest requested step that has not completed yet
        int bit;
        int step;
        // Bits are scanned from low to high, so steps go out in the order 0x2, 0x4, 0x8, 0x10,
        // 0x20. Example: flags 42 with readyFlags 2 picks mask 8, which is sendPing.
        for (bit = 0, step = 0; bit < 16; ++bit) {
            final int mask = 1 << bit;
            if ((AbstractJPodProfile.flags & mask) != 0x0 && (AbstractJPodProfile.readyFlags & mask) == 0x0) {
                step = mask;
                break;
            }
        }
        // With nothing left, ready is set once; later calls reach here and change nothing.
        if (step == 0) {
            if (!AbstractJPodProfile.ready) {
                AbstractJPodProfile.ready = true;
                this.cancelPoll();
            }
            return;
        }
        switch (step) {
            case 32: {
                this.syncDate(false);
                break;
            }
            case 16: {
                this.sendStop();
                break;
            }
            case 8: {
                this.sendPing();
                break;
            }
            case 4: {
                this.sendModeSetting(true);
                break;
            }
            case 2: {
                this.sendFinish();
                break;
            }
            // A wanted bit that has no request here, such as 0x1, returns without counting a retry
            // or scheduling another poll.
            default: {
                return;
            }
        }
        // Each request sent counts toward the limit of 20 and schedules pollNext again after 5000
        // ms, in case no reply comes.
        if (step != 0) {
            ++this.retryCount;
            NetworkUtils.postDelayed(this.handler, this.pollRunnable, 5000, true);
        }
    }

    protected void handleFlag21(final boolean dateOnly, final int status) {
        // Shared by both forms of syncDate: command 17 (dateOnly) and command 21. Either success
        // marks step 0x20. Only the full form, and only once start-up is done, reports message 109
        // with code 21. A failure leaves the step for the pending retry.
        if (status != 0) {
            return;
        }
        AbstractJPodProfile.readyFlags |= 0x20;
        if (!dateOnly && this.isReady()) {
            this.manager.sendMessage(109, 21, status, null);
        }
    }

    boolean sendConfig(final boolean assumeValidity, final boolean center, final boolean session, final boolean inhibit) {
        // The options become address bits: assumeValidity 0xB, center 0x14, session 0x800000,
        // inhibit 0x400000. All four together give 0xC0001F. A write response is asked for only
        // when session is false.
        int n = 0;
        if (assumeValidity) {
            n = 0xB;
        }
        int n2 = n;
        if (center) {
            n2 = (n | 0x14);
        }
        int n3 = n2;
        if (session) {
            n3 = (n2 | 0x800000);
        }
        final byte[] array = null;
        int n4 = n3;
        if (inhibit) {
            n4 = (n3 | 0x400000);
        }
        return this.sendWithResponse(22, n4, array, 22, !session);
    }

    protected void handleFlag4(final int status) {
        // Success of the sendModeSetting reply marks step 0x4; a failure leaves it for the pending
        // retry to resend.
        if (status != 0) {
            return;
        }
        AbstractJPodProfile.readyFlags |= 0x4;
    }

    public boolean sendFlagSetting(final boolean arg1, final boolean arg2) {
        // arg1 sets bit 0x1 and arg2 sets bit 0x2, so both give address 3; the reply is reported
        // through sendAbort.
        int n = arg1 ? 1 : 0;
        if (arg2) {
            n |= 0x2;
        }
        return this.send(23, n, null, -1430577150);
    }

    public boolean sendFinish() {
        // Address 16777215 resolves through commandMap to 180031488; this is start-up step 0x2.
        return this.sendCode(16777215);
    }

    public boolean sendLock(final boolean b) {
        // true sends 0 and false sends 1, written without a response; any reply goes to
        // handleLockResult.
        int n = 0;
        if (!b) {
            n = 1;
        }
        return this.sendWithResponse(153, n, null, 153, false);
    }

    boolean sendMode19(final boolean b) {
        return this.sendWithResponse(19, b ? 32768 : 0, null, 19, false);
    }

    public boolean sendModeSetting(final boolean b) {
        // The value is 9 on API level 23 and later and 6 below that, with 24 for two listed phone
        // models of one brand; passing false sends 400 instead. The reply completes start-up step
        // 0x4.
        int n = (Build.VERSION.SDK_INT >= 23) ? 9 : 6;
        if (Build.BRAND.equalsIgnoreCase("SAMSUNG")) {
            final String upperCase = Build.MODEL.toUpperCase();
            if (upperCase.matches(".*N900.*") || upperCase.matches(".*I9300.*")) {
                n = 24;
            }
        }
        return this.send(3, b ? n : 400, null, 3);
    }

    protected void sendNotify20(final int pendingCount, final int status) {
        // Only the status is forwarded; pendingCount is not sent.
        this.manager.sendMessage(109, 20, status, null);
    }

    protected void sendPending(final boolean enabled, final int status) {
        this.manager.sendMessage(109, -1430577151, status, null);
    }

    public boolean sendPing() {
        // Address 16777214 resolves to 180031490, whose reply handleMessage parses; this is
        // start-up step 0x8.
        return this.sendCode(16777214);
    }

    public boolean sendAccelRequest() {
        // Address 16777212 resolves to 180031493, whose reply storeRecord parses.
        return this.sendCode(16777212);
    }

    public boolean sendPowerState(final int n) {
        // Only the low 24 bits of n fit the address field; the reply is read as command 24 and
        // handled by handleTimestamp.
        return this.sendWithResponse(24, n & 0xFFFFFF, null, 24, true);
    }

    public boolean sendQuery(final int address) {
        // Refuses addresses outside the device's range; command 180031492 delivers the reply to
        // onBlock from buffer, without its first byte.
        if (!this.getDeviceInfo().getRange().contains(address)) {
            return false;
        }
        return this.sendWithResponse(0, address, null, 180031492, true);
    }

    public boolean sendSelect(final int address) {
        // Rounds the address down to a 4096-byte boundary, for example 0x2345 to 0x2000; on
        // success, handleResponse case 2 moves offset up by 4096 and calls onBlockDone.
        return this.send(2, address & 0xFFFFF000, null, 2);
    }

    public boolean sendStop() {
        // Address 16777213 resolves to 180031489, whose reply handleRecord parses; this is
        // start-up step 0x10.
        return this.sendCode(16777213);
    }

    public boolean sendSync(final int slot) {
        // Type and command 254; the reply goes to handleEnd, which reports message 101 and then
        // pings.
        return this.send(254, slot & 0xFFFFFF, null, 254);
    }

    public boolean selectPage(final int page) {
        // A page is accepted only below getPageCount. Its address, the region-3 start plus page ×
        // 128, goes out as a type-0 code, and the page position changes only when the send is
        // accepted.
        if (!this.isValidPage(page)) {
            return false;
        }
        if (this.sendCode(this.getPageAddress(page))) {
            this.pageIndex = page;
            this.pageOffset = 0;
            return true;
        }
        return false;
    }

    public boolean setIndex(final int selectedIndex) {
        int sentIndex = selectedIndex;
        // For the alternate model, any nonzero index goes out as 1; for example, 5 is sent as 1
        // while selectedIndex keeps 5.
        if (BleUuids.JPOD_ALT_UUID.equals(this.getBleDevice().modelUuid)) {
            if (selectedIndex == 0) {
                sentIndex = 0;
            }
            else {
                sentIndex = 1;
            }
        }
        if (this.send(4, sentIndex, null, 4)) {
            this.selectedIndex = selectedIndex;
            return true;
        }
        return false;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    public boolean syncDate(final boolean dateOnly) {
        // The address carries ticks from the band's RTC base to the coming local midnight, divided
        // by 65536 and capped at 1318358.
        final long rtcBase = this.getHost().state.getRtcBase();
        final Calendar instance = Calendar.getInstance();
        // Calendar fields 11 to 14 are hour of day, minute, second and millisecond, and field 5 is
        // day of month, so this moves the time to the next local midnight.
        instance.set(11, 0);
        instance.set(12, 0);
        instance.set(13, 0);
        instance.set(14, 0);
        instance.add(5, 1);
        long ticks;
        if ((ticks = (SyncState.toTicks(instance.getTimeInMillis()) - rtcBase) / 65536L) >= 1318359L) {
            ticks = 1318358L;
        }
        // The cleared calendar is set to a fixed day (month index 0 is January). dayNumber counts
        // whole days since then plus one, so a moment 1.5 days later gives 1 + 1 = 2. Values
        // outside 0 to 65534 become 0.
        instance.clear();
        instance.set(2013, 0, 1);
        final int dayNumber = (int)((Calendar.getInstance().getTimeInMillis() - instance.getTimeInMillis()) / 86400000L) + 1;
        int day;
        if (dayNumber >= 0 && dayNumber < 65535) {
            day = dayNumber;
        }
        else {
            day = 0;
        }
        byte[] payload;
        int command;
        // dateOnly sends command 17 with only the 2-byte little-endian day. Otherwise command 21
        // carries 14 bytes: the day at offset 0, the current time in microseconds (milliseconds ×
        // 1000) in 8 bytes at 2, and local seconds in 4 bytes at 10.
        if (dateOnly) {
            command = 17;
            payload = new byte[2];
            BtUtils.writeLittleEndian(day, 2, payload, 0);
        }
        else {
            final long timeInMillis = System.currentTimeMillis();
            command = 21;
            final long localSeconds = DateFormatter.toLocalMillis(timeInMillis) / 1000L;
            payload = new byte[14];
            BtUtils.writeLittleEndian(day, 2, payload, 0);
            BtUtils.writeLittleEndian(timeInMillis * 1000L, 8, payload, 2);
            BtUtils.writeLittleEndian(localSeconds, 4, payload, 10);
        }
        // Both forms use the command as the type; the tick count is cast to int and masked to 24
        // bits in sendRequest.
        return this.send(command, (int)ticks, payload, command);
    }

    public boolean send(final int type, final int address, final byte[] payload, final int command) {
        // Always asks for a write response; sendWithResponse lets the caller choose.
        return this.sendRequest(type, address, payload, command, true, null, null);
    }

    public boolean sendWithResponse(final int type, final int address, final byte[] payload, final int command, final boolean response) {
        return this.sendRequest(type, address, payload, command, response, null, null);
    }

    public boolean sendRequest(int type, final int address, final byte[] payload, int command, final boolean response, final Object callbackArg, final DataCallback callback) {
        // Command 180027392, used by sendCode, makes resolveCommand choose the command from type
        // and address; 180027393, used by sendCommand, sends replies to the packet's callback. The
        // result is that of the manager's write, and the packet becomes currentRequest only when
        // its write callback arrives.
        if (this.characteristic == null) {
            return false;
        }
        final int maskedAddress = 0xFFFFFF & address;
        if (command == 180027392) {
            command = this.resolveCommand(type, maskedAddress);
        }
        final byte[] packet = this.buildPacket(type, maskedAddress, payload);
        final CommandPacket currentRequest = new CommandPacket(type, command, maskedAddress, packet, this);
        currentRequest.callbackArg = callbackArg;
        currentRequest.callback = callback;
        return this.manager.writeCharacteristicRaw(this.characteristic, currentRequest, packet, response);
    }


    /**
     * Reads size bytes from address over several requests. Each successful reply adds its bytes
     * after the first. Another request goes out while the PacketBuffer still has room, and the
     * data is delivered once it is full. A failing status delivers what was collected so far, and
     * a successful reply of one byte or less is ignored. If the first request cannot be sent,
     * callback gets null and the manager's check result.
     */
    public void readData(final int address, final int size, final Object owner, final DataCallback callback) {
        // o is the PacketBuffer given as the callback argument, so one buffer collects data across
        // reads. The type-0 write succeeds, handleResponse's 180027393 branch calls sendCurrent,
        // the reply arrives here, and each further sendCurrent reads at the offset
        // processNotification moved forward.
        final DataCallback callback2 = new DataCallback() {
            @Override
            public void onReceive(final byte[] array, final Object o, final int status) {
                if (callback == null) {
                    return;
                }
                final PacketBuffer packetBuffer = (PacketBuffer) o;
                if (status != 0) {
                    callback.onReceive(packetBuffer.getData(), owner, status);
                } else if (array.length > 1) {
                    packetBuffer.writeBytes(array, 1, array.length - 1);
                    if (packetBuffer.remaining() > 0) {
                        AbstractJPodProfile.this.sendCurrent();
                    } else {
                        callback.onReceive(packetBuffer.getData(), owner, 0);
                    }
                }
            }
        };
        // The buffer is built from the read address and size and travels with every request as
        // callbackArg.
        if (!this.sendCommand(0, address, null, new PacketBuffer(address, size, 0), callback2) && callback != null) {
            callback.onReceive(null, owner, this.manager.getCheckResult());
        }
    }

    public boolean sendCommand(final int type, final int address, final byte[] payload, final Object callbackArg, final DataCallback callback) {
        // For type 0, a successful write triggers a read rather than a callback; for other types
        // the callback gets the write's status with null data.
        return this.sendRequest(type, address, payload, 180027393, true, callbackArg, callback);
    }

    public boolean sendCode(final int address) {
        // Type 0 with no payload; the command comes from resolveCommand.
        return this.sendRequest(0, address, null, 180027392, true, null, null);
    }

    public boolean writeData(final int address, final byte[] data) {
        // Accepts 1 to 16 bytes; the reply goes to handleResponse case 1, which moves offset up by
        // 16 and calls onPageDone.
        return data.length != 0 && data.length <= 16 && this.send(1, address, data, 1);
    }

    public void writeBlocks(final int address, final byte[] array, final Object owner, final DataCallback callback) {
        // The length is rounded up to a multiple of 16, so 20 bytes become 32. The remaining room
        // is filled with 255, and the buffer is sliced into 16-byte PacketBuffers, each with its
        // own address.
        final PacketBuffer packetBuffer = new PacketBuffer(address, (array.length + 16 - 1) / 16 * 16, 0, array, 0, array.length);
        packetBuffer.fill(255, packetBuffer.remaining());
        final List<PacketBuffer> sliceInternal = packetBuffer.sliceInternal(16, true);
        final PacketBuffer packetBuffer2 = (PacketBuffer) sliceInternal.get(0);
        // Each success drops the slice just written and writes the next, passing this same
        // callback again. A failure is reported at once and ends the chain. After the last slice
        // the caller gets the final status; type-1 writes call back with null data.
        final DataCallback callback2 = new DataCallback() {
            @Override
            public void onReceive(final byte[] array, final Object o, final int status) {
                if (status != 0) {
                    if (callback != null) {
                        callback.onReceive(array, o, status);
                    }
                    return;
                }
                sliceInternal.remove(0);
                if (sliceInternal.size() != 0) {
                    final PacketBuffer packetBuffer = (PacketBuffer) sliceInternal.get(0);
                    AbstractJPodProfile.this.writeBlock(packetBuffer.address, packetBuffer.getData(), o, this);
                    return;
                }
                if (callback != null) {
                    callback.onReceive(array, o, status);
                }
            }
        };
        this.writeBlock(packetBuffer2.address, packetBuffer2.getData(), owner, callback2);
    }

    /**
     * Requests each 4096-byte page the data spans, from the page holding address onward, one at a time, then hands the data to
     * writeBlocks. Example: address 0x2000 with 0x1800 bytes requests 0x2000, then 0x3000. Empty data
     * reports status 306 and sends nothing.
     */
    public void writeChunks(final int address, final byte[] data, final Object owner, final DataCallback dataCallback) {
        if (data.length == 0) {
            if (dataCallback != null) {
                dataCallback.onReceive(null, owner, 306);
            }
            return;
        }
        // end is exclusive: pages run from the address rounded down to 4096 up to, but not
        // including, end.
        final int end = address + data.length;
        final List<Object> list = new ArrayList<Object>();
        for (int i = address & 0xFFFFF000; i < end; i += 4096) {
            list.add(i);
        }
        // Requests the pages one at a time; a failing status is passed on and stops the chain.
        final DataCallback callback = new DataCallback() {
            @Override
            public void onReceive(final byte[] array, final Object o, final int status) {
                if (status != 0) {
                    if (dataCallback != null) {
                        dataCallback.onReceive(array, o, status);
                    }
                    return;
                }
                list.remove(0);
                if (list.size() != 0) {
                    AbstractJPodProfile.this.requestPage((int) list.get(0), o, this);
                    return;
                }
                // Once every page has been requested, the whole data is written from the original
                // address, not from the rounded page start.
                AbstractJPodProfile.this.writeBlocks(address, data, o, dataCallback);
            }
        };
        this.requestPage((int) list.get(0), owner, callback);
    }

    void writeBlock(int address, final byte[] array, final Object o, final DataCallback dataCallback) {
        // If the send is refused, the caller gets the manager's check result instead of a reply.
        if (!this.sendCommand(1, address, array, o, dataCallback) && dataCallback != null) {
            dataCallback.onReceive(null, o, this.manager.getCheckResult());
        }
    }

    void requestPage(int address, final Object o, final DataCallback dataCallback) {
        // The address is rounded down to a page boundary before a type-2 command goes out.
        address &= 0xFFFFF000;
        if (!this.sendCommand(2, address, null, o, dataCallback) && dataCallback != null) {
            dataCallback.onReceive(null, o, this.manager.getCheckResult());
        }
    }

    protected void handleResponse(final BluetoothGattCharacteristic characteristic, final Object o, final int status) {
        // Runs when a write completes. A failure is resent while retries is below 5, so after five
        // resends the failing status falls through and handlers see a nonzero status.
        final boolean failed = status != 0;
        final int type = this.currentRequest.type;
        final int command = this.currentRequest.command;
        final int address = this.currentRequest.address;
        final int retries = this.currentRequest.retries;
        if (failed && retries < 5) {
            this.resendCurrent();
            return;
        }
        switch (command) {
            case 1: {
                // writeData replies: on success offset moves past the 16 bytes written; onPageDone
                // is called on failure too.
                if (!failed) {
                    this.currentRequest.offset = address + 16;
                }
                this.onPageDone(address, status);
                break;
            }
            case 2: {
                // sendSelect replies: on success offset moves past the 4096-byte block.
                if (!failed) {
                    this.currentRequest.offset = address + 4096;
                }
                this.onBlockDone(address, status);
                break;
            }
            case 3: {
                this.handleFlag4(status);
                break;
            }
            case 4: {
                this.onDataChunk(this.selectedIndex, status);
                break;
            }
            case 17: {
                this.handleFlag21(true, status);
                break;
            }
            case 20: {
                this.sendNotify20(this.pendingCount, status);
                break;
            }
            case 21: {
                this.handleFlag21(false, status);
                break;
            }
            case 22: {
                this.handleResult22(status);
                break;
            }
            case 153: {
                this.handleLockResult(status);
                break;
            }
            case 254: {
                this.handleEnd(status);
                break;
            }
            case 180027393: {
                // A type-0 command write only asks for a read, so success goes on to read the
                // reply; other types and failures end here, and the callback gets null data.
                if (type == 0 && !failed) {
                    this.sendCurrent();
                    return;
                }
                if (this.currentRequest.callback != null) {
                    this.currentRequest.callback.onReceive(null, this.currentRequest.callbackArg, status);
                }
                break;
            }
            // read requests continue with the next address
            case 24:
            case 180031488:
            case 180031489:
            case 180031490:
            case 180031491:
            case 180031492:
            case 180031493:
            case 180031494:
            case 180031496: {
                // Success reads the reply through sendCurrent and returns, leaving pollNext to
                // processNotification once the reply arrives; a failure after the resends just
                // breaks.
                if (!failed) {
                    this.sendCurrent();
                    return;
                }
                break;
            }
            case -1430577149: {
                this.sendStatus(status);
                break;
            }
            case -1430577150: {
                this.sendAbort(status);
                break;
            }
            case -1430577151: {
                this.sendPending(this.enabled, status);
                break;
            }
            case -1430577152: {
                this.handleAck(this.pendingValue, status);
                break;
            }
            default: {
                break;
            }
        }
        // A reply that completes a start-up step moves on to the next one at once instead of
        // waiting for the 5-second retry.
        if (!AbstractJPodProfile.ready && !failed) {
            this.pollNext();
        }
    }


    protected void handleAck(final int pendingValue, final int status) {
        // Reports message 11 with pendingValue, then sends sendStop, whose reply handleRecord
        // parses.
        this.manager.sendMessage(11, this.pendingValue, status, null);
        this.sendStop();
    }

    protected void handleSettings(final byte[] array, final int status) {
        if (status != 0) {
            return;
        }
        final JPodServiceManager jPodServiceManager = (JPodServiceManager)this.manager;
        // State is reset before the clock is parsed; only a successful parse marks step 0x2, which
        // hasClock reads.
        jPodServiceManager.state.reset(false);
        if (jPodServiceManager.state.parseClock(array, this.lastReceiveTime)) {
            AbstractJPodProfile.readyFlags |= 0x2;
        }
    }

    protected void handleMessage(final byte[] array, final int status) {
        // statusCode stays -1 unless the status parses; a reply that does not parse reports 4
        // instead of 0, and a parsed one also marks step 0x8.
        int result = status;
        Long statusCode = -1L;
        if (status == 0) {
            final JPodServiceManager jPodServiceManager = (JPodServiceManager)this.manager;
            if (jPodServiceManager.state.parseStatus(array)) {
                statusCode = jPodServiceManager.state.statusCode;
                AbstractJPodProfile.readyFlags |= 0x8;
                // the band's features, as its status reports them, for the screens that ask
                app.fitness.AppSettings.getInstance(jPodServiceManager.getContext()).setDeviceFeatures(jPodServiceManager.state.flags);
                result = status;
            }
            else {
                result = 4;
            }
        }
        this.manager.sendMessage(100, result, 0, statusCode);
    }

    protected void handleSyncPage(final byte[] array, final int status) {
        // count is the number of records between the last stored one and the band's current
        // version, on a ring of getPageCount entries. With 64 pages and stored id 60 (diff 61),
        // version 70 gives 9 and version 5 gives 64 − 61 + 5 = 8. With nothing stored, diff is 0
        // and count equals version. A failure reports -1.
        this.waitingForFirstPage = false;
        final JPodServiceManager jPodServiceManager = (JPodServiceManager)this.manager;
        int count = -1;
        if (status == 0) {
            jPodServiceManager.state.reset(false);
            jPodServiceManager.state.parseClock(array, this.lastReceiveTime);
            final int version = jPodServiceManager.state.getVersion();
            final String address = jPodServiceManager.getDevice().getAddress();
            final JPodRecord.HeadInfo findHead = jPodServiceManager.storage.getHeadInfo(address);
            int diff;
            if (findHead != null) {
                diff = findHead.id + 1;
            }
            else {
                diff = 0;
            }
            if (version >= diff) {
                count = version - diff;
            }
            else {
                count = this.getPageCount() - diff + version;
            }
        }
        this.manager.sendMessage(104, count, status, null);
    }

    protected void handleRecord(final byte[] array, int status) {
        // A failed parse turns status 0 into 4; a successful one sends a JPodLocation built from
        // the parsed block and marks step 0x10.
        final JPodServiceManager jPodServiceManager = (JPodServiceManager)this.manager;
        JPodLocation values = null;
        if (status == 0) {
            final boolean parse = jPodServiceManager.state.dataBlock.parse(array);
            status = 0;
            if (parse) {
                values = new JPodLocation(jPodServiceManager.state.dataBlock);
                AbstractJPodProfile.readyFlags |= 0x10;
            }
            else {
                status = 4;
            }
        }
        jPodServiceManager.sendMessage(102, status, 0, values);
    }

    protected void handleEnd(final int status) {
        // Reports message 101, then pings, whose reply handleMessage parses.
        this.manager.sendMessage(101, status, 0, null);
        this.sendPing();
    }

    protected void handleBlock(final int address, final byte[] array, final int status) {
        // Only the low byte of the address is reported; for example, 16777203 (0xFFFFF3) gives
        // 0xF3, which is 243.
        final int n = address & 0xFF;
        DailyCounters values = null;
        if (status == 0) {
            values = DailyCounters.parse(array);
        }
        this.manager.sendMessage(103, n, status, values);
    }

    /**
     * Empty hooks called by the reply handlers; overriding them is how a subclass takes the data.
     */
    protected void onTimestamp(final int address, final long timestamp, final int status) {
    }

    protected void onBlock(final int address, final byte[] data, final int status) {
    }

    protected void onDataPage(final int address, final byte[] data, final int status) {
    }

    protected void onBlockData(final int address, final byte[] data, final int status) {
    }

    protected void onBlockDone(final int address, final int status) {
    }

    protected void onPageDone(final int address, final int status) {
    }

    protected void onDataChunk(final int index, final int status) {
    }


    int[] splitPosition(final int position) {
        // Example: with region-3 start S, position S + 300 gives page 2 and entry 2, since 300 = 2
        // × 128 + 44 and 44 / 19 = 2. Positions below S give negative values.
        final JPodMemoryConfig deviceInfo = this.getDeviceInfo();
        final int offset = position - deviceInfo.getRegion3().range.start;
        final int page = offset / 128;
        return new int[]{page, (offset - page * 128) / 19};
    }

    public boolean resendCurrent() {
        // Needs a payload of at least 4 bytes. For type 0, copies made by sendCurrent hold the
        // moved address, but the packet bytes still hold the original header, so the header is
        // rewritten to match before resending. Because the copy shares the payload array, that
        // rewrite changes the same bytes. retries is raised before the write, and the write always
        // asks for a response.
        if (this.currentRequest != null && this.currentRequest.payload != null && this.currentRequest.payload.length >= 4) {
            if (this.currentRequest.type == 0) {
                final int header = (int) BtUtils.readUint32(this.currentRequest.payload, 0);
                final int address = this.currentRequest.address & 0xFFFFFF;
                if (address != header) {
                    BtUtils.writeInt32(address, this.currentRequest.payload);
                }
            }
            final CommandPacket currentRequest = this.currentRequest;
            ++currentRequest.retries;
            return this.manager.writeCharacteristicRaw(this.characteristic, this.currentRequest, this.currentRequest.payload, true);
        }
        return false;
    }

    protected Handler getHandler() {
        return this.handler;
    }

    public JPodMemoryConfig getDeviceInfo() {
        // The memory layout comes from the connection, cast to JPodProfile; every region lookup in
        // this class goes through it.
        return ((JPodProfile)this.manager.getConnection()).memoryConfig;
    }

    public int getState() {
        return this.manager.getStep();
    }

    JPodServiceManager getHost() {
        return (JPodServiceManager)this.manager;
    }

    public BleDevice getBleDevice() {
        return this.manager.getDevice();
    }

    int getPageCount() {
        // Region 3 is divided into 128-byte pages; for example, a size of 8192 gives 64.
        return this.getDeviceInfo().getRegion3().range.size / 128;
    }

    protected int resolveCommand(final int type, final int address) {
        // Examples: type 16 at address 3 resolves to -1430577151 from the table; type 24 matches
        // no row and returns 24; type 0 at an address in region 1 gives 180031496, in region 3
        // gives 180031491, and otherwise 180031492. Region 1 is tested before region 3.
        final JPodMemoryConfig deviceInfo = this.getDeviceInfo();
        for (int i = 0; i < AbstractJPodProfile.commandMap.length; ++i) {
            final int[] entry = AbstractJPodProfile.commandMap[i];
            if (type == entry[0] && address >= entry[2] && address < entry[2] + entry[3]) {
                return entry[1];
            }
        }
        if (type != 0) {
            return type;
        }
        if (deviceInfo.getRegion1().range.contains(address)) {
            return 180031496;
        }
        if (deviceInfo.getRegion3().range.contains(address)) {
            return 180031491;
        }
        return 180031492;
    }

    protected void processNotification(final BluetoothGattCharacteristic characteristic, final Object o, int status) {
        // Runs when a read completes: it validates the reply, moves offset, strips the first byte
        // into buffer, and dispatches by command.
        this.lastReceiveTime = System.currentTimeMillis();
        final boolean failed = status != 0;
        final byte[] value = characteristic.getValue();
        final int type = this.currentRequest.type;
        final int command = this.currentRequest.command;
        final int address = this.currentRequest.address;
        final int retries = this.currentRequest.retries;
        // Cleared first, so a failed read leaves buffer empty for onBlock.
        this.buffer.clear();
        if (!failed) {
            // A reply whose first byte is the complement of the address byte is kept but marked
            // status 5; failed stays false, so pollNext still runs afterwards.
            if (this.isCommandEcho(value, command)) {
                status = 5;
            }
            else if (!this.isPacketValid(value, command)) {
                this.resendCurrent();
                return;
            }
            // Sets where the next sendCurrent will read.
            this.currentRequest.offset = address + this.getResponseType(address);
            if (this.hasPage(address)) {
                this.updatePagePosition(address);
            }
            // The first byte repeats the address byte, so only the rest is kept.
            if (value.length > 0) {
                this.buffer.append(value, 1, value.length - 1);
            }
        }
        else if (retries < 5) {
            this.resendCurrent();
            return;
        }
        switch (command) {
            case 180031496:
                this.onBlockData(address, value, status);
                break;
            case 180031494:
                this.handleBlock(address, value, status);
                break;
            case 180031493:
                this.storeRecord(value, status);
                break;
            case 180031492:
                this.onBlock(address, this.buffer.getData(), status);
                break;
            case 180031491:
                this.onDataPage(address, value, status);
                break;
            case 180031490:
                this.handleMessage(value, status);
                break;
            case 180031489:
                this.handleRecord(value, status);
                break;
            case 180031488:
                // handleSyncPage takes this reply only while waitingForFirstPage is set; otherwise
                // it is parsed as settings.
                if (this.waitingForFirstPage) {
                    this.handleSyncPage(value, status);
                    this.waitingForFirstPage = false;
                    break;
                }
                this.handleSettings(value, status);
                break;
            case 180027393:
                if (this.currentRequest.callback != null) {
                    this.currentRequest.callback.onReceive(value, this.currentRequest.callbackArg, status);
                    break;
                }
                break;
            case 24:
                this.handleTimestamp(address, value, status);
                break;
        }
        // As in handleResponse, a reply that completes a step moves start-up on at once.
        if (!AbstractJPodProfile.ready && !failed) {
            this.pollNext();
        }
    }

    protected boolean isCommandEcho(final byte[] array, final int command) {
        // Example: with address low byte 0x12 and first byte 0xED, ~0xED & 0xFF is 0x12, so the
        // reply counts as an echo. A reply that passes isPacketValid is never an echo, but a short
        // one can be.
        return array != null && array.length > 0 && !this.isPacketValid(array, command) && (~array[0] & 0xFF) == (this.currentRequest.address & 0xFF);
    }

    /**
     * A reply needs at least 20 bytes. For command 24 its first byte must be 250; for any other
     * command it must equal the low byte of the request address, so address 0xFFFFFE needs 0xFE.
     */
    protected boolean isPacketValid(final byte[] array, final int command) {
        final boolean b = false;
        if (array == null) {
            return false;
        }
        if (array.length < 20) {
            return false;
        }
        final int firstByte = array[0] & 0xFF;
        boolean b2 = b;
        if (command == 24) {
            if (firstByte == 250) {
                b2 = true;
            }
            else {
                b2 = b;
            }
        }
        else if (firstByte == (this.currentRequest.address & 0xFF)) {
            b2 = true;
        }
        return b2;
    }

    boolean hasPage(final int address) {
        return this.getDeviceInfo().getRegion3().range.contains(address);
    }

    boolean isValidPage(final int page) {
        return page < this.getPageCount();
    }

    int getPageAddress(final int page) {
        // Example: with region-3 start S, page 3 gives S + 384; a page that fails isValidPage
        // gives -1.
        final JPodMemoryConfig deviceInfo = this.getDeviceInfo();
        if (this.isValidPage(page)) {
            return deviceInfo.getRegion3().range.start + page * 128;
        }
        return -1;
    }

    public boolean isReady() {
        return AbstractJPodProfile.ready;
    }

    /** Whether the start-up read of the band's clock, and with it its current record id, came in. */
    static boolean hasClock() {
        return (AbstractJPodProfile.readyFlags & 0x2) != 0;
    }

    public boolean isFullyReady() {
        // Combines this instance's active state with the start-up state that all instances share.
        return this.active && this.isReady();
    }

    boolean isStatusCode(final int address) {
        // The same seven addresses as the commandMap row at 16777200; getResponseType steps them
        // by 1.
        return address >= 16777200 && address < 16777207;
    }

    boolean isSpecialCommand(final int address) {
        return this.getDeviceInfo().getDefaultRegion().range.contains(address);
    }

    protected void storeRecord(final byte[] array, final int status) {
        // Parses the reply to sendAccelRequest, stamped with lastReceiveTime; a failure is
        // dropped.
        if (status != 0) {
            return;
        }
        final JPodServiceManager jPodServiceManager = (JPodServiceManager)this.manager;
        jPodServiceManager.state.parseAccel(array, this.lastReceiveTime);
    }

    protected long getCurrentTime() {
        return this.getHost().state.getRtcBase();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, Object arg, int status) {
        // Only writes on the profile's characteristic that carry a CommandPacket are handled; that
        // packet becomes currentRequest before dispatch.
        if (!characteristic.getUuid().equals(characteristicUuid)) {
            return;
        }
        if (!(arg instanceof CommandPacket)) {
            return;
        }
        currentRequest = ((CommandPacket) arg);
        handleResponse(characteristic, arg, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, Object arg, int status) {
        // Read replies are filtered the same way as writes before processNotification runs.
        if (!characteristic.getUuid().equals(characteristicUuid)) {
            return;
        }
        if (!(arg instanceof CommandPacket)) {
            return;
        }
        currentRequest = ((CommandPacket) arg);
        processNotification(characteristic, arg, status);
    }

    @Override
    public void release() {
        // Removes every posted callback, including pending start-up retries.
        super.release();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Per-request record passed as the GATT callback argument. address is where this request reads
     * or writes, offset is where the next read in the sequence goes, and retries counts resends.
     */
    public class CommandPacket
    {
        public int address;
        public int command;
        public Object callbackArg;
        public DataCallback callback;
        public int offset;
        public int retries;
        public int type;
        public Object owner;
        public byte[] payload;

        public CommandPacket(final int type, final int command, final int address, final byte[] payload, final Object owner) {
            this.type = type;
            this.command = command;
            this.address = address;
            // offset starts at the request address; reply handlers move it forward.
            this.offset = address;
            this.payload = payload;
            this.owner = owner;
        }

        /**
         * Used by sendCurrent. Array and callback fields are copied by reference, so the copy
         * shares the original's payload bytes.
         */
        public CommandPacket(final CommandPacket commandPacket) {
            this.type = commandPacket.type;
            this.command = commandPacket.command;
            this.address = commandPacket.address;
            this.offset = commandPacket.offset;
            this.retries = commandPacket.retries;
            this.payload = commandPacket.payload;
            this.owner = commandPacket.owner;
            this.callbackArg = commandPacket.callbackArg;
            this.callback = commandPacket.callback;
        }
    }

}
