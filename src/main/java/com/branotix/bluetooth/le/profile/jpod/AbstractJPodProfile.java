package com.branotix.bluetooth.le.profile.jpod;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;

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
    public static final int retryLimit;
    static SocType chipType;
    private static final int[][] commandMap;
    private static int flags;
    private static boolean ready;
    private static int readyFlags;
    protected static final UUID characteristicUuid;
    protected BluetoothGattCharacteristic characteristic;
    protected CommandPacket currentRequest;
    protected Handler handler = new Handler();
    protected int mode;
    private final ByteAccumulator buffer = new ByteAccumulator(256);
    private boolean enabled;
    protected long lastReceiveTime;
    private int pageIndex;
    private int pageOffset;
    private Runnable pollRunnable;
    private int pendingCount;
    private int pendingValue;
    private int retryCount;
    private int selectedIndex;
    private boolean waitingForFirstPage;

    static
    {
        characteristicUuid = JPodServiceManager.SERVICE_UUID;
        // Evaluates to 7.
        retryLimit = (int) Math.ceil(6.736842155456543);
        AbstractJPodProfile.chipType = SocType.SOC_CSR;
        // {request type, response command, first address, address count}
        final int[][] map = new int[7][];
        map[0] = new int[] { 0, 180031488, 16777215, 1 };
        map[1] = new int[] { 0, 180031489, 16777213, 1 };
        map[2] = new int[] { 0, 180031490, 16777214, 1 };
        map[3] = new int[] { 0, 180031493, 16777212, 1 };
        map[4] = new int[] { 0, 180031494, 16777200, 7 };
        map[5] = new int[] { 16, -1430577152, 0, 2 };
        map[6] = new int[] { 16, -1430577151, 2, 2 };
        commandMap = map;
    }

    public AbstractJPodProfile(
            final int i,
            JPodServiceManager jPodServiceManager) {
        super(i, jPodServiceManager);
        this.pendingValue = 0;
        this.pendingCount = 0;
        this.enabled = false;
        this.waitingForFirstPage = false;
        this.lastReceiveTime = 0L;
        this.pollRunnable = new Runnable() {
            @Override
            public void run() {
                pollNext();
            }
        };
        // Indexes 1 and 2 map to modes 2 and 1, index 3 keeps mode 3, and any other index gets
        // mode 0.
        switch (i) {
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

    protected int getResponseType(final int address) {
        if (this.isSpecialCommand(address)) {
            return 19;
        }
        if (this.isStatusCode(address)) {
            return 1;
        }
        return 0;
    }

    private void updatePagePosition(final int position) {
        final int[] splitPosition = this.splitPosition(position);
        this.pageIndex = splitPosition[0];
        this.pageOffset = splitPosition[1];
    }

    public static SocType getChipType() {
        return AbstractJPodProfile.chipType;
    }

    private byte[] buildPacket(final int n, final int n2, final byte[] array) {
        final int length = (array != null) ? array.length : 0;
        // The header word holds the request type in the top byte and the address in the low 24
        // bits, and the payload follows it. Example: type 2 and address 0x012345 give 0x02012345
        // and a packet of payload length + 4 bytes. A null payload gives a bare 4-byte header.
        final byte[] array2 = BtUtils.writeInt32((n << 24 & 0xFF000000) | (n2 & 0xFFFFFF), new byte[length + 4]);
        if (length > 0) {
            System.arraycopy(array, 0, array2, 4, length);
        }
        return array2;
    }

    private void sendAbort(final int arg2) {
        this.manager.sendMessage(109, -1430577150, arg2, null);
    }

    static void resetFlags() {
        flags = 0;
        readyFlags = 0;
        AbstractJPodProfile.ready = false;
    }

    /**
     * Sends a copy of the current request moved to its offset. Retries, callback and the same
     * payload array carry over. Returns false when there is no characteristic or no request.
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
     * 4294967295 (all 32 bits set) is reported when the read failed or the reply is shorter than 5
     * bytes. Otherwise the value is read just after the address byte.
     */
    private void handleTimestamp(final int n, final byte[] array, final int n2) {
        long n3 = 4294967295L;
        if (n2 == 0 && array.length >= 5) {
            n3 = BtUtils.readUint32(array, 1);
        }
        this.onTimestamp(n, n3, n2);
    }

    private void handleLockResult(final int n) {
    }

    private void sendStatus(final int arg2) {
        this.manager.sendMessage(109, -1430577149, arg2, null);
    }


    /**
     * Binding happens only on success and only if the request address had bit 0x2 set, which
     * sendConfig sets through its first argument (0xB).
     */
    private void handleResult22(final int n) {
        final int address = this.currentRequest.address;
        if (n == 0 && (address & 0x2) != 0x0) {
            final JPodServiceManager jPodServiceManager = (JPodServiceManager)this.manager;
            jPodServiceManager.bindDevice(jPodServiceManager.getDevice());
        }
        this.manager.sendMessage(109, 22, n, null);
    }

    @Override
    public boolean activate() {
        super.activate();
        if (this.manager.getStep() == 22) {
            this.characteristic = this.getCharacteristic(AbstractJPodProfile.characteristicUuid);
            // flags, readyFlags and ready are static and shared by every profile instance. The
            // step set is rebuilt only when no step has completed yet, so a later activation
            // resumes where the earlier one stopped; resetFlags clears all three.
            if (AbstractJPodProfile.readyFlags == 0) {
                AbstractJPodProfile.ready = false;
                // 42 requests steps 0x2, 0x8 and 0x20. 0x10 is added for JPOD_ALT_UUID devices,
                // and 0x4 when the environment is enabled or this is not index 0.
                AbstractJPodProfile.flags = 42;
                if (BleUuids.JPOD_ALT_UUID.equals(this.getBleDevice().modelUuid)) {
                    AbstractJPodProfile.flags |= 0x10;
                }
                if (BleEnvironment.getEnabled() || this.index != 0) {
                    AbstractJPodProfile.flags |= 0x4;
                }
            }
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
        super.onActivated();
        this.currentRequest = null;
        this.retryCount = 0;
        this.pageIndex = 0;
        this.pageOffset = 0;
    }

    protected void cancelPoll() {
        this.handler.removeCallbacks(this.pollRunnable);
    }

    /**
     * Runs the shared setup sequence. Each bit of flags is one step, and the same bit in
     * readyFlags is set when that step's reply parses: 0x2 by handleSettings, 0x4 by handleFlag4,
     * 0x8 by handleMessage, 0x10 by handleRecord and 0x20 by handleFlag21. The lowest pending step
     * is sent, then this runs again after 5000 ms until its bit is set, for at most 20 attempts
     * per activation.
     */
    void pollNext() {
        this.handler.removeCallbacks(this.pollRunnable);
        if (AbstractJPodProfile.flags == 0) {
            return;
        }
        if (this.retryCount >= 20) {
            return;
        }
        // lowest requested step that has not completed yet
        int n;
        int n2;
        // Example: flags 42 (0x2|0x8|0x20) with readyFlags 0x2 picks 8, so a ping goes out next.
        for (n = 0, n2 = 0; n < 16; ++n) {
            final int n3 = 1 << n;
            if ((AbstractJPodProfile.flags & n3) != 0x0 && (AbstractJPodProfile.readyFlags & n3) == 0x0) {
                n2 = n3;
                break;
            }
        }
        // Once every requested bit is ready, ready is set and polling stops. From then on
        // handleResponse and processNotification no longer call pollNext.
        if (n2 == 0) {
            if (!AbstractJPodProfile.ready) {
                AbstractJPodProfile.ready = true;
                this.cancelPoll();
            }
            return;
        }
        switch (n2) {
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
            // A bit with no step here returns without counting an attempt or scheduling another
            // poll.
            default: {
                return;
            }
        }
        if (n2 != 0) {
            ++this.retryCount;
            NetworkUtils.postDelayed(this.handler, this.pollRunnable, 5000, true);
        }
    }

    protected void handleFlag21(final boolean b, final int n) {
        if (n != 0) {
            return;
        }
        AbstractJPodProfile.readyFlags |= 0x20;
        if (!b && this.isReady()) {
            this.manager.sendMessage(109, 21, n, null);
        }
    }

    /**
     * Bits: the first argument sets 0xB, the second 0x14, the third 0x800000 and the fourth
     * 0x400000. The last sendRequest argument is the inverse of the third.
     */
    boolean sendConfig(final boolean arg1, final boolean arg2, final boolean arg3, final boolean b) {
        int n = 0;
        if (arg1) {
            n = 0xB;
        }
        int n2 = n;
        if (arg2) {
            n2 = (n | 0x14);
        }
        int n3 = n2;
        if (arg3) {
            n3 = (n2 | 0x800000);
        }
        final byte[] array = null;
        int n4 = n3;
        if (b) {
            n4 = (n3 | 0x400000);
        }
        return this.sendWithResponse(22, n4, array, 22, !arg3);
    }

    protected void handleFlag4(final int n) {
        if (n != 0) {
            return;
        }
        AbstractJPodProfile.readyFlags |= 0x4;
    }

    public boolean sendFlagSetting(final boolean arg1, final boolean arg2) {
        int n = arg1 ? 1 : 0;
        if (arg2) {
            n |= 0x2;
        }
        return this.send(23, n, null, -1430577150);
    }

    public boolean sendFinish() {
        return this.sendCode(16777215);
    }

    public boolean sendLock(final boolean b) {
        int n = 0;
        // true sends 0 and false sends 1.
        if (!b) {
            n = 1;
        }
        return this.sendWithResponse(153, n, null, 153, false);
    }

    boolean sendMode19(final boolean b) {
        return this.sendWithResponse(19, b ? 32768 : 0, null, 19, false);
    }

    /**
     * Sends 9 on API 23 and later, 6 before that, and 24 on Samsung models matching N900 or I9300;
     * passing false sends 400.
     */
    public boolean sendModeSetting(final boolean b) {
        int n = (Build.VERSION.SDK_INT >= 23) ? 9 : 6;
        if (Build.BRAND.equalsIgnoreCase("SAMSUNG")) {
            final String upperCase = Build.MODEL.toUpperCase();
            if (upperCase.matches(".*N900.*") || upperCase.matches(".*I9300.*")) {
                n = 24;
            }
        }
        return this.send(3, b ? n : 400, null, 3);
    }

    protected void sendNotify20(final int pendingCount, final int arg2) {
        this.manager.sendMessage(109, 20, arg2, null);
    }

    protected void sendPending(final boolean arg2, final int arg3) {
        this.manager.sendMessage(109, -1430577151, arg3, null);
    }

    public boolean sendPing() {
        return this.sendCode(16777214);
    }

    public boolean sendAccelRequest() {
        return this.sendCode(16777212);
    }

    public boolean sendPowerState(final int n) {
        return this.sendWithResponse(24, n & 0xFFFFFF, null, 24, true);
    }

    public boolean sendQuery(final int n) {
        // Addresses outside the device's query range are refused without sending. Replies reach
        // onBlock with the bytes after the address byte.
        if (!this.getDeviceInfo().getRange().contains(n)) {
            return false;
        }
        return this.sendWithResponse(0, n, null, 180031492, true);
    }

    public boolean sendSelect(final int n) {
        return this.send(2, n & 0xFFFFF000, null, 2);
    }

    public boolean sendStop() {
        return this.sendCode(16777213);
    }

    public boolean sendSync(final int n) {
        return this.send(254, n & 0xFFFFFF, null, 254);
    }

    public boolean selectPage(final int page) {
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

    /**
     * On JPOD_ALT_UUID devices any nonzero index is sent as 1, while selectedIndex keeps the value
     * given.
     */
    public boolean setIndex(final int selectedIndex) {
        int n = selectedIndex;
        if (BleUuids.JPOD_ALT_UUID.equals(this.getBleDevice().modelUuid)) {
            if (selectedIndex == 0) {
                n = 0;
            }
            else {
                n = 1;
            }
        }
        if (this.send(4, n, null, 4)) {
            this.selectedIndex = selectedIndex;
            return true;
        }
        return false;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    /**
     * The address carries the RTC ticks up to the coming local midnight, divided by 65536 and
     * capped at 1318358. The payload starts with the day number since 1 January 2013, counting
     * that day as 1.
     */
    public boolean syncDate(final boolean b) {
        final long rtcBase = this.getHost().state.getRtcBase();
        final Calendar instance = Calendar.getInstance();
        // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, and field 5 is
        // DAY_OF_MONTH, so this is the coming local midnight.
        instance.set(11, 0);
        instance.set(12, 0);
        instance.set(13, 0);
        instance.set(14, 0);
        instance.add(5, 1);
        long ticks;
        if ((ticks = (SyncState.toTicks(instance.getTimeInMillis()) - rtcBase) / 65536L) >= 1318359L) {
            ticks = 1318358L;
        }
        instance.clear();
        instance.set(2013, 0, 1);
        // Example: at 10:00 on 2 January 2013, the elapsed 34 hours make 1 whole day, so the day
        // number is 2. Values outside 0..65534 are sent as 0.
        final int n = (int)((Calendar.getInstance().getTimeInMillis() - instance.getTimeInMillis()) / 86400000L) + 1;
        int n2;
        if (n >= 0 && n < 65535) {
            n2 = n;
        }
        else {
            n2 = 0;
        }
        byte[] writeLittleEndian;
        int n3;
        // Command 17 carries only the 2-byte day number. Command 21 carries 14 bytes: the day
        // number, the current time in microseconds (8 bytes) and local time in seconds (4 bytes).
        // Both replies mark step 0x20 through handleFlag21.
        if (b) {
            n3 = 17;
            writeLittleEndian = new byte[2];
            BtUtils.writeLittleEndian(n2, 2, writeLittleEndian, 0);
        }
        else {
            final long timeInMillis = System.currentTimeMillis();
            n3 = 21;
            final long n4 = DateFormatter.toLocalMillis(timeInMillis) / 1000L;
            writeLittleEndian = new byte[14];
            BtUtils.writeLittleEndian(n2, 2, writeLittleEndian, 0);
            BtUtils.writeLittleEndian(timeInMillis * 1000L, 8, writeLittleEndian, 2);
            BtUtils.writeLittleEndian(n4, 4, writeLittleEndian, 10);
        }
        return this.send(n3, (int)ticks, writeLittleEndian, n3);
    }

    public boolean send(final int n, final int n2, final byte[] array, final int n3) {
        return this.sendRequest(n, n2, array, n3, true, null, null);
    }

    public boolean sendWithResponse(final int n, final int n2, final byte[] array, final int n3, final boolean b) {
        return this.sendRequest(n, n2, array, n3, b, null, null);
    }

    public boolean sendRequest(int n, final int n2, final byte[] a, int resolveCommand, final boolean b, final Object callbackArg, final DataCallback callback) {
        if (this.characteristic == null) {
            return false;
        }
        // Addresses are cut to 24 bits because the top byte of the header carries the request
        // type.
        final int n3 = 0xFFFFFF & n2;
        // 180027392 asks for the reply command to be looked up from the type and the address;
        // sendCode relies on this.
        if (resolveCommand == 180027392) {
            resolveCommand = this.resolveCommand(n, n3);
        }
        final byte[] packet = this.buildPacket(n, n3, a);
        final CommandPacket currentRequest = new CommandPacket(n, resolveCommand, n3, packet, this);
        currentRequest.callbackArg = callbackArg;
        currentRequest.callback = callback;
        return this.manager.writeCharacteristicRaw(this.characteristic, currentRequest, packet, b);
    }


    /**
     * Reads size bytes from address n over several requests. Each successful reply adds its bytes
     * after the first. Another request goes out while the PacketBuffer still has room, and the
     * data is delivered once it is full. A failing status delivers what was collected so far, and
     * a successful reply of one byte or less is ignored. If the first request cannot be sent,
     * callback gets null and the manager's check result.
     */
    public void readData(final int n, final int size, final Object owner, final DataCallback callback) {
        final DataCallback callback2 = new DataCallback() {
            @Override
            public void onReceive(final byte[] array, final Object o, final int n) {
                if (callback == null) {
                    return;
                }
                final PacketBuffer packetBuffer = (PacketBuffer) o;
                if (n != 0) {
                    callback.onReceive(packetBuffer.getData(), owner, n);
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
        if (!this.sendCommand(0, n, null, new PacketBuffer(n, size, 0), callback2) && callback != null) {
            callback.onReceive(null, owner, this.manager.getCheckResult());
        }
    }

    public boolean sendCommand(final int n, final int n2, final byte[] array, final Object o, final DataCallback dataCallback) {
        return this.sendRequest(n, n2, array, 180027393, true, o, dataCallback);
    }

    public boolean sendCode(final int n) {
        return this.sendRequest(0, n, null, 180027392, true, null, null);
    }

    /**
     * Only 1 to 16 bytes are accepted. Anything else returns false without sending.
     */
    public boolean writeData(final int n, final byte[] array) {
        return array.length != 0 && array.length <= 16 && this.send(1, n, array, 1);
    }

    /**
     * Pads the data to a multiple of 16 with 0xFF and writes the 16-byte pieces in order, each one
     * only after the previous one succeeded. Example: 20 bytes become 32, and the last 12 are
     * 0xFF. The first failing status is forwarded and ends the sequence.
     */
    public void writeBlocks(final int n, final byte[] array, final Object owner, final DataCallback callback) {
        final PacketBuffer packetBuffer = new PacketBuffer(n, (array.length + 16 - 1) / 16 * 16, 0, array, 0, array.length);
        packetBuffer.fill(255, packetBuffer.remaining());
        final List<PacketBuffer> sliceInternal = packetBuffer.sliceInternal(16, true);
        final PacketBuffer packetBuffer2 = (PacketBuffer) sliceInternal.get(0);
        final DataCallback callback2 = new DataCallback() {
            @Override
            public void onReceive(final byte[] array, final Object o, final int n) {
                if (n != 0) {
                    if (callback != null) {
                        callback.onReceive(array, o, n);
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
                    callback.onReceive(array, o, n);
                }
            }
        };
        this.writeBlock(packetBuffer2.address, packetBuffer2.getData(), owner, callback2);
    }

    /**
     * Requests each 4096-byte page the data spans, from the page holding n onward, one at a time, then hands the data to
     * writeBlocks. Example: n 0x2000 with 0x1800 bytes requests 0x2000, then 0x3000. Empty data
     * reports status 306 and sends nothing.
     */
    public void writeChunks(final int n, final byte[] b, final Object obj, final DataCallback dataCallback) {
        if (b.length == 0) {
            if (dataCallback != null) {
                dataCallback.onReceive(null, obj, 306);
            }
            return;
        }
        final int n2 = n + b.length;
        final List<Object> list = new ArrayList<Object>();
        for (int i = n & 0xFFFFF000; i < n2; i += 4096) {
            list.add(i);
        }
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
                AbstractJPodProfile.this.writeBlocks(n, b, o, dataCallback);
            }
        };
        this.requestPage((int) list.get(0), obj, callback);
    }

    void writeBlock(int n, final byte[] array, final Object o, final DataCallback dataCallback) {
        if (!this.sendCommand(1, n, array, o, dataCallback) && dataCallback != null) {
            n = this.manager.getCheckResult();
            dataCallback.onReceive(null, o, n);
        }
    }

    void requestPage(int n, final Object o, final DataCallback dataCallback) {
        // Page requests are aligned down to 4096 bytes, so 0x12345 becomes 0x12000; sendSelect
        // applies the same mask.
        n &= 0xFFFFF000;
        if (!this.sendCommand(2, n, null, o, dataCallback) && dataCallback != null) {
            n = this.manager.getCheckResult();
            dataCallback.onReceive(null, o, n);
        }
    }

    protected void handleResponse(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final Object o, final int n) {
        final boolean b = n != 0;
        final int type = this.currentRequest.type;
        final int command = this.currentRequest.command;
        final int address = this.currentRequest.address;
        final int retries = this.currentRequest.retries;
        // Failed writes are resent up to 5 times, and only then does the switch see the failing
        // status. The early return also skips pollNext.
        if (b && retries < 5) {
            this.resendCurrent();
            return;
        }
        switch (command) {
            case 1: {
                if (!b) {
                    // Block writes advance by 16 bytes and page requests by 4096, so a following
                    // sendCurrent targets the next unit.
                    this.currentRequest.offset = address + 16;
                }
                this.onPageDone(address, n);
                break;
            }
            case 2: {
                if (!b) {
                    this.currentRequest.offset = address + 4096;
                }
                this.onBlockDone(address, n);
                break;
            }
            case 3: {
                this.handleFlag4(n);
                break;
            }
            case 4: {
                this.onDataChunk(this.selectedIndex, n);
                break;
            }
            case 17: {
                this.handleFlag21(true, n);
                break;
            }
            case 20: {
                this.sendNotify20(this.pendingCount, n);
                break;
            }
            case 21: {
                this.handleFlag21(false, n);
                break;
            }
            case 22: {
                this.handleResult22(n);
                break;
            }
            case 153: {
                this.handleLockResult(n);
                break;
            }
            case 254: {
                this.handleEnd(n);
                break;
            }
            case 180027393: {
                // For type 0 streamed reads, a successful write asks for the data at the current
                // offset. The callback is reached only for other types or on failure.
                if (type == 0 && !b) {
                    this.sendCurrent();
                    return;
                }
                if (this.currentRequest.callback != null) {
                    this.currentRequest.callback.onReceive(null, this.currentRequest.callbackArg, n);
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
                // A failing status ends the chain here.
                if (!b) {
                    this.sendCurrent();
                    return;
                }
                break;
            }
            case -1430577149: {
                this.sendStatus(n);
                break;
            }
            case -1430577150: {
                this.sendAbort(n);
                break;
            }
            case -1430577151: {
                this.sendPending(this.enabled, n);
                break;
            }
            case -1430577152: {
                this.handleAck(this.pendingValue, n);
                break;
            }
            default: {
                break;
            }
        }
        if (!AbstractJPodProfile.ready && !b) {
            this.pollNext();
        }
    }


    protected void handleAck(final int n, final int n2) {
        this.manager.sendMessage(11, this.pendingValue, n2, null);
        this.sendStop();
    }

    protected void handleSettings(final byte[] array, final int n) {
        if (n != 0) {
            return;
        }
        final JPodServiceManager jPodServiceManager = (JPodServiceManager)this.manager;
        jPodServiceManager.state.reset(false);
        if (jPodServiceManager.state.parseClock(array, this.lastReceiveTime)) {
            AbstractJPodProfile.readyFlags |= 0x2;
        }
    }

    /**
     * A reply that does not parse is reported as status 4. The status code is attached only on
     * success, and -1 otherwise.
     */
    protected void handleMessage(final byte[] array, final int n) {
        int i = n;
        Long n2 = -1L;
        if (n == 0) {
            final JPodServiceManager jPodServiceManager = (JPodServiceManager)this.manager;
            if (jPodServiceManager.state.parseStatus(array)) {
                n2 = jPodServiceManager.state.statusCode;
                AbstractJPodProfile.readyFlags |= 0x8;
                // the band's features, as its status reports them, for the screens that ask
                app.fitness.AppSettings.getInstance(jPodServiceManager.getContext()).setDeviceFeatures(jPodServiceManager.state.flags);
                i = n;
            }
            else {
                i = 4;
            }
        }
        this.manager.sendMessage(100, i, 0, n2);
    }

    /**
     * Reading the first page ends the wait. Message 104 carries the count computed against the
     * stored head, or -1 when the read failed.
     */
    protected void handleSyncPage(final byte[] array, final int i) {
        this.waitingForFirstPage = false;
        final JPodServiceManager jPodServiceManager = (JPodServiceManager)this.manager;
        int n = -1;
        if (i == 0) {
            jPodServiceManager.state.reset(false);
            jPodServiceManager.state.parseClock(array, this.lastReceiveTime);
            final int version = jPodServiceManager.state.getVersion();
            final String address = jPodServiceManager.getDevice().getAddress();
            final JPodRecord.HeadInfo findHead = jPodServiceManager.storage.getHeadInfo(address);
            int diff;
            if (findHead != null) {
                // With a stored head the count starts after its id; without one it starts at 0.
                diff = findHead.id + 1;
            }
            else {
                diff = 0;
            }
            if (version >= diff) {
                n = version - diff;
            }
            else {
                n = this.getPageCount() - diff + version;
            }
        }
        this.manager.sendMessage(104, n, i, null);
    }

    protected void handleRecord(final byte[] array, int n) {
        final JPodServiceManager jPodServiceManager = (JPodServiceManager)this.manager;
        JPodLocation values = null;
        // A block that does not parse is reported as status 4 with no location.
        if (n == 0) {
            final boolean parse = jPodServiceManager.state.dataBlock.parse(array);
            n = 0;
            if (parse) {
                values = new JPodLocation(jPodServiceManager.state.dataBlock);
                AbstractJPodProfile.readyFlags |= 0x10;
            }
            else {
                n = 4;
            }
        }
        jPodServiceManager.sendMessage(102, n, 0, values);
    }

    /**
     * A ping follows a finished sync, and its reply goes to handleMessage.
     */
    protected void handleEnd(final int n) {
        this.manager.sendMessage(101, n, 0, null);
        this.sendPing();
    }

    protected void handleBlock(final int arg1, final byte[] array, final int arg2) {
        // Only the low byte of the address is reported.
        final int n = arg1 & 0xFF;
        DailyCounters values = null;
        if (arg2 == 0) {
            values = DailyCounters.parse(array);
        }
        this.manager.sendMessage(103, n, arg2, values);
    }

    protected void onTimestamp(final int n, final long lng, final int i) {
    }

    protected void onBlock(final int i, final byte[] array, final int j) {
    }

    protected void onDataPage(final int j, final byte[] array, final int k) {
    }

    protected void onBlockData(final int i, final byte[] array, final int j) {
    }

    protected void onBlockDone(final int i, final int j) {
    }

    protected void onPageDone(final int i, final int j) {
    }

    protected void onDataChunk(final int j, final int k) {
    }


    /**
     * Splits an address into a 128-byte page of region 3 and a 19-byte record within that page.
     * Example: start + 300 gives page 2, and the remainder 44 gives record 2.
     */
    int[] splitPosition(final int n) {
        final JPodMemoryConfig deviceInfo = this.getDeviceInfo();
        final int n2 = n - deviceInfo.getRegion3().range.start;
        final int n3 = n2 / 128;
        return new int[]{n3, (n2 - n3 * 128) / 19};
    }

    /**
     * Resends the current payload and counts one retry. For type 0 the header is rewritten to the
     * current address; because the type byte is 0, the bare 24-bit address is the whole header.
     */
    public boolean resendCurrent() {
        if (this.currentRequest != null && this.currentRequest.payload != null && this.currentRequest.payload.length >= 4) {
            if (this.currentRequest.type == 0) {
                final int n = (int) BtUtils.readUint32(this.currentRequest.payload, 0);
                final int n2 = this.currentRequest.address & 0xFFFFFF;
                if (n2 != n) {
                    BtUtils.writeInt32(n2, this.currentRequest.payload);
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
        return this.getDeviceInfo().getRegion3().range.size / 128;
    }

    /**
     * The first commandMap entry whose type matches and whose range [first, first + count) holds
     * the address wins. Otherwise a nonzero type is its own reply command, and type 0 reads are
     * sorted by memory region: region 1, then region 3, then anything else.
     */
    protected int resolveCommand(final int n, final int n2) {
        final JPodMemoryConfig deviceInfo = this.getDeviceInfo();
        for (int i = 0; i < AbstractJPodProfile.commandMap.length; ++i) {
            final int[] entry = AbstractJPodProfile.commandMap[i];
            // Example: type 0 at address 16777203 falls in the entry starting at 16777200 with 7
            // addresses, so it resolves to 180031494.
            if (n == entry[0] && n2 >= entry[2] && n2 < entry[2] + entry[3]) {
                return entry[1];
            }
        }
        if (n != 0) {
            return n;
        }
        if (deviceInfo.getRegion1().range.contains(n2)) {
            return 180031496;
        }
        if (deviceInfo.getRegion3().range.contains(n2)) {
            return 180031491;
        }
        return 180031492;
    }

    protected void processNotification(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final Object o, int n) {
        this.lastReceiveTime = System.currentTimeMillis();
        final boolean b = n != 0;
        final byte[] value = bluetoothGattCharacteristic.getValue();
        final int type = this.currentRequest.type;
        final int command = this.currentRequest.command;
        final int address = this.currentRequest.address;
        final int retries = this.currentRequest.retries;
        // buffer holds only the current notification. It is cleared before every reply, failed
        // ones included.
        this.buffer.clear();
        if (!b) {
            // A reply whose first byte is the bitwise complement of the request's low address byte
            // is passed to the handlers with status 5 and is not retried. Example: address low
            // byte 0x05 comes back as 0xFA.
            if (this.isCommandEcho(value, command)) {
                n = 5;
            }
            else if (!this.isPacketValid(value, command)) {
                this.resendCurrent();
                return;
            }
            // Sets the next read address: 19 further inside the default region, 1 further for
            // status codes, and otherwise the same address.
            this.currentRequest.offset = address + this.getResponseType(address);
            if (this.hasPage(address)) {
                this.updatePagePosition(address);
            }
            if (value.length > 0) {
                // The first byte is the address tag, so only the bytes after it are kept.
                this.buffer.append(value, 1, value.length - 1);
            }
        }
        else if (retries < 5) {
            // Failed reads are retried while fewer than 5 retries were made; after that the
            // handlers get the failing status.
            this.resendCurrent();
            return;
        }
        switch (command) {
            case 180031496:
                this.onBlockData(address, value, n);
                break;
            case 180031494:
                this.handleBlock(address, value, n);
                break;
            case 180031493:
                this.storeRecord(value, n);
                break;
            case 180031492:
                this.onBlock(address, this.buffer.getData(), n);
                break;
            case 180031491:
                this.onDataPage(address, value, n);
                break;
            case 180031490:
                this.handleMessage(value, n);
                break;
            case 180031489:
                this.handleRecord(value, n);
                break;
            case 180031488:
                if (this.waitingForFirstPage) {
                    this.handleSyncPage(value, n);
                    this.waitingForFirstPage = false;
                    break;
                }
                this.handleSettings(value, n);
                break;
            case 180027393:
                if (this.currentRequest.callback != null) {
                    this.currentRequest.callback.onReceive(value, this.currentRequest.callbackArg, n);
                    break;
                }
                break;
            case 24:
                this.handleTimestamp(address, value, n);
                break;
        }
        if (!AbstractJPodProfile.ready && !b) {
            this.pollNext();
        }
    }

    protected boolean isCommandEcho(final byte[] array, final int n) {
        return array != null && array.length > 0 && !this.isPacketValid(array, n) && (~array[0] & 0xFF) == (this.currentRequest.address & 0xFF);
    }

    /**
     * A reply is valid only if it is at least 20 bytes long and its first byte equals the low byte
     * of the request address, or 250 for command 24.
     */
    protected boolean isPacketValid(final byte[] array, final int n) {
        final boolean b = false;
        if (array == null) {
            return false;
        }
        if (array.length < 20) {
            return false;
        }
        final int n2 = array[0] & 0xFF;
        boolean b2 = b;
        if (n == 24) {
            if (n2 == 250) {
                b2 = true;
            }
            else {
                b2 = b;
            }
        }
        else if (n2 == (this.currentRequest.address & 0xFF)) {
            b2 = true;
        }
        return b2;
    }

    boolean hasPage(final int n) {
        return this.getDeviceInfo().getRegion3().range.contains(n);
    }

    boolean isValidPage(final int n) {
        return n < this.getPageCount();
    }

    int getPageAddress(final int n) {
        final JPodMemoryConfig deviceInfo = this.getDeviceInfo();
        if (this.isValidPage(n)) {
            return deviceInfo.getRegion3().range.start + n * 128;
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
        return this.active && this.isReady();
    }

    /**
     * Seven addresses, 16777200 to 16777206; this is the same range the commandMap entry for
     * 180031494 covers.
     */
    boolean isStatusCode(final int n) {
        return n >= 16777200 && n < 16777207;
    }

    boolean isSpecialCommand(final int n) {
        return this.getDeviceInfo().getDefaultRegion().range.contains(n);
    }

    protected void storeRecord(final byte[] array, final int n) {
        if (n != 0) {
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
        if (!characteristic.getUuid().equals(characteristicUuid)) {
            return;
        }
        if (!(arg instanceof CommandPacket)) {
            return;
        }
        // currentRequest is replaced by the packet returned with the callback before dispatch,
        // because the handlers read its type, command, address and retries.
        currentRequest = ((CommandPacket) arg);
        handleResponse(characteristic, arg, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, Object arg, int status) {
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
        super.release();
        // Drops every pending callback, the poll included, so no setup attempt fires after
        // release.
        handler.removeCallbacksAndMessages(null);
    }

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

        /**
         * offset starts equal to address. Reply handling moves it ahead, and sendCurrent sends
         * from there.
         */
        public CommandPacket(final int type, final int command, final int address, final byte[] payload, final Object owner) {
            this.type = type;
            this.command = command;
            this.address = address;
            this.offset = address;
            this.payload = payload;
            this.owner = owner;
        }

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
