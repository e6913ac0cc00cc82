/*
 * Manages one GATT link to a BLE peripheral. connectDevice opens the link, and gattCallback moves
 * each Android callback onto handler. onConnectionResult, the default stateListener, then drives
 * the setState machine and schedules service discovery. handleServicesDiscovered binds each
 * registered GattProfile to its service; profiles then queue reads and writes through requestQueue
 * and get their results back through notifyResult. The step field is shared by connection states
 * and discovery steps, and initProfiles must run before connecting because setStep and discovery
 * both iterate profiles.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;
import com.branotix.bluetooth.le.profile.DeviceInfoProfile;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import ble.BleEnvironment;
import app.ble.callback.BleEventListener;
import app.ble.UvSensorCharacteristic;
import util.NetworkUtils;
import util.ProfileMessages;

public class BleGattConnection implements ConnectionCallback {
    /**
     * BleGattConnection.java — BLE 주변기기 GATT 연결 관리 클래스.
     * BluetoothGatt 레벨의 연결, 서비스 검색, 연결 상태 머신, 프로파일 관리를 담당.
     *
     * 역할:
     * - Android BluetoothGatt 인스턴스 래핑 및 GATT 콜백(BleGattConnection.gattCallback) 설정
     * - 연결 상태 머신 관리(DISCONNECTED → CONNECTING → CONNECTED → DISCONNECTING → DISCONNECTED)
     * - GATT 서비스 검색 및 프로파일별 서비스 연결
     * - characteristic/descriptor 읽기/쓰기 요청을 requestQueue로 직렬화
     * - 연결 이벤트를 EventHandler 및 리스너로 전달
     *
     * 주요 클래스/멤버:
     * - BleGattConnection(Context, String name, ...) — 생성자, 내부 핸들러 초기화
     * - gattCallback — BluetoothGatt의 콜백 구현(연결 상태, characteristic 결과 등)
     * - connect/disconnect/discoverServices — BluetoothGatt 연결/해제/서비스 검색
     * - getState(), setState(int, int, boolean) — 상태 머신 관리 및 상태 변경 시 이벤트 전파
     * - GattProfile 등록 및 위임 — UvSensorCharacteristic 등 프로파일이 실제 GATT 동작 수행
     */

    private int step;
    /**
     * Connection state using the BluetoothProfile values (0 disconnected, 1 connecting, 2
     * connected, 3 disconnecting); it changes only through setState.
     */
    private int state;
    /**
     * Reason stored together with the last accepted state transition.
     */
    private int reason;
    /**
     * Bit set of the FLAG_ constants; connect replaces it wholesale, requestDisconnect clears
     * FLAG_NEED_RECONNECT, and onConnectionStateChange clears FLAG_NEED_REFRESH_REQUEST after
     * using it once.
     */
    private int flags;
    private BluetoothGatt gatt;
    private GattQueue requestQueue;
    /**
     * Connect timeout in milliseconds; startConnectTimer overwrites it only with a value of zero
     * or more, so the -1 that reconnectTask passes reuses the previous timeout.
     */
    private int connectTimeout = 8000;
    /**
     * Null until initProfiles runs; setStep and handleServicesDiscovered iterate it without a null
     * check.
     */
    private List<GattProfile> profiles;
    private int discoveryAttempts;

    /**
     * Set true by disconnect so that a pending reconnectTask does nothing; reset on every connect.
     */
    private boolean disconnectRequested;
    private BleEventListener eventListener;
    /**
     * Receives raw connection results from gattCallback and the timers; it defaults to this
     * object, so after setStateListener replaces it, onConnectionResult here only runs if the new
     * listener forwards to it.
     */
    private ConnectionCallback stateListener = this;

    private BleDevice device;
    protected Context context;

    private final UUID uuid;
    private final String name;

    // 연결 타임아웃: 연결 중이면 연결을 끊고, 아니면 타임아웃 결과를 알린다
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            eventHandler.removeCallbacks(this);
            // Any state other than disconnected means a link exists or is pending, so it is torn
            // down with reason 203 without blocking reconnect; otherwise code 203 goes straight to
            // stateListener.
            if (state != 0) {
                requestDisconnect(203, false);
            }
            else
                stateListener.onConnectionResult(BleGattConnection.this, device, 203, 0);
        }
    };

    // 강제 종료
    private final Runnable forceCloseTask = new Runnable() {
        // Armed by requestDisconnect; if no disconnected callback arrives first, it moves the
        // state to disconnected with reason 203 and notifies the listener, which setState accepts
        // only from connecting, connected or disconnecting.
        @Override
        public void run() {
            setState(0, 203, true);
        }
    };

    /**
     * Posted 2 seconds after a disconnect while FLAG_NEED_RECONNECT is set; reconnects with
     * timeout -1 so the stored connectTimeout applies.
     */
    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            if (!disconnectRequested)
                connectDevice(device, -1);
        }
    };
    /**
     * Discovery watchdog: reruns discoverServices only while the state is still connected (2),
     * since discovery needs a live link.
     */
    private final Runnable discoverRetryTask = new Runnable() {
        @Override
        public void run() {
            if (state == 2)
                discoverServices();
        }
    };
    // GATT 콜백: 결과를 handler 스레드로 넘겨 처리
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // GATT Notification 수신: UUID로 프로필 조회 후 업데이트
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Notifications are routed by the UUID of the characteristic's owning service,
                    // which is how profiles are keyed; the profile's delegate gets the call, or
                    // the profile itself when delegate is null.
                    GattProfile profile = findProfile(characteristic.getService().getUuid());

                    if (profile != null) {
                        OperationCallback dlg = profile.delegate;
                        ( dlg != null ? dlg : profile).onCharacteristicChanged(characteristic);
                    }
                    if (userCallback != null) {
                        userCallback.onCharacteristicChanged(gatt, characteristic);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Completes the matching request-queue entry before the user callback sees the
                    // result.
                    notifyResult(characteristic, status, GattOperations.CharacteristicRead.class);
                    if (userCallback != null)
                        userCallback.onCharacteristicRead(gatt, characteristic, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyResult(characteristic, status, GattOperations.CharacteristicWrite.class);
                    if (userCallback != null)
                        userCallback.onCharacteristicWrite(gatt, characteristic, status);
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            int currentState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

            // 실제 연결 상태와 다르고 오류 상태이면 연결 끊김으로 본다
            if (currentState != newState) {
                if (status != 0)
                    newState = BluetoothProfile.STATE_DISCONNECTED;
            }

            // Runs directly in the callback, before the hop to handler, while gatt is still open;
            // the bit is cleared first, so the refresh happens once per request.
            if (newState == BluetoothProfile.STATE_DISCONNECTED &&
                    (flags & FLAG_NEED_REFRESH_REQUEST) != 0) {
                flags &= ~FLAG_NEED_REFRESH_REQUEST;
                refreshCache();
            }

            final int __newState = newState;

            // Posting with zero delay moves the state handling onto handler's thread, where all
            // the timers and other queued work of this class also run.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stateListener.onConnectionResult(BleGattConnection.this, BleGattConnection.this.device, status, __newState);
                    if (userCallback != null)
                        userCallback.onConnectionStateChange(gatt, status, __newState);
                }
            }, 0L);
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyResult(descriptor, status, GattOperations.DescriptorRead.class);
                    if (userCallback != null)
                        userCallback.onDescriptorRead(gatt, descriptor, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyResult(descriptor, status, GattOperations.DescriptorWrite.class);
                    if (userCallback != null)
                        userCallback.onDescriptorWrite(gatt, descriptor, status);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            // RSSI and reliable-write results have no internal handling, so they are posted only
            // when a user callback exists.
            if (userCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        userCallback.onReadRemoteRssi(gatt, rssi, status);
                    }
                });
            }
        }

        @Override
        public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
            if (userCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        userCallback.onReliableWriteCompleted(gatt, status);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Handled 500 ms later. handleServicesDiscovered drops the result unless step is still
            // SVC_DISCOVERING.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleServicesDiscovered(status);
                    if (userCallback != null)
                        userCallback.onServicesDiscovered(gatt, status);
                }
            }, 500L);
        }
    };
    /**
     * Optional extra callback; each forwarded event reaches it only after the internal handling
     * for that event has run.
     */
    private BluetoothGattCallback userCallback;
    /**
     * When true, the next clean disconnect from the connected state refreshes the service cache
     * and resets this to false.
     */
    public boolean forceRefresh;

    private BluetoothManager bluetoothManager;
    protected EventHandler eventHandler;
    /**
     * Bound to the Looper of the thread that constructs the object; timers and gatt results run
     * here, while listener events go through eventHandler.
     */
    protected Handler handler = new Handler();

    /**
     * 생성자
     */
    protected BleGattConnection(Context context, String name, UUID uuid, Looper looper) {
        // The application context is stored, so the connection does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.uuid = uuid;
        this.name = name;
        this.requestQueue = new GattQueue(this);

        // With no looper given, listener events are delivered on the main thread.
        if (looper == null)
            looper = context.getMainLooper();
        eventHandler = new EventHandler(this, looper);
        bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * attach must come before any profile method that reaches the connection, because those
     * methods dereference it directly.
     */
    private void addProfile(GattProfile profile) {
        profile.attach(this);
        profiles.add(profile);
    }

    /**
     * The local copy and the finally block make sure gatt is nulled even if close throws.
     */
    private void closeGatt() {
        BluetoothGatt currentGatt = gatt;
        if (currentGatt != null) {
            try {
                currentGatt.close();
            }
            catch (Exception x) {
            }
            finally {
                gatt = null;
            }
        }
    }

    /**
     * 연결 중단 요청
     */
    private void requestDisconnect(int reason, boolean force) {
        // Cancels the reconnect and connect timers first so neither can restart the link during
        // teardown; does nothing when already disconnected.
        int state = getState();
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(timeoutTask);

        if (state != BluetoothProfile.STATE_DISCONNECTED) {
            flags &= ~FLAG_NEED_RECONNECT;
            disconnectRequested = force;

            if (gatt != null) {
                BluetoothGatt currentGatt = gatt;
                // Arms forceCloseTask so the state still reaches disconnected if the stack never
                // reports the disconnect.
                NetworkUtils.postDelayed(handler, forceCloseTask, device, 3000);
                currentGatt.disconnect();
                currentGatt.disconnect();
            }
            else
                setState(BluetoothProfile.STATE_DISCONNECTED, reason, true);
        }
    }

    /**
     * 연결된 Gatt 서비스 리스트
     */
    public List<BluetoothGattService> getServices() {
        BluetoothGatt currentGatt = gatt;
        if (currentGatt != null)
            return currentGatt.getServices();
        return Collections.emptyList();
    }

    public String getName() {
        return name;
    }

    public BleEventListener getEventListener() {
        return eventListener;
    }

    public int getStep() {
        return step;
    }

    /**
     * Linear search by service UUID; returns null before initProfiles or when nothing matches, and
     * the first match wins when UUIDs repeat.
     */
    public GattProfile findProfile(UUID uuid) {
        if (profiles != null) {
            for (GattProfile profile : profiles) {
                if (profile.getUuid().equals(uuid))
                    return profile;
            }
        }
        return null;
    }

    /**
     * Builds the profile list from agent bits: agent 3 adds the UV sensor and then device info,
     * followed by any extra profiles in array order. That order is also the order in which
     * discovery matches services.
     */
    protected void initProfiles(GattProfile[] extraProfiles, int agent) {
        profiles = new ArrayList<GattProfile>();

        if ((agent & AGENT_UV_SENSOR_CHARACTERISTIC) != 0)
            addProfile(new UvSensorCharacteristic());
        if ((agent & AGENT_DEVICE_INFO) != 0)
            addProfile(new DeviceInfoProfile());
        if (extraProfiles != null) {
            for (GattProfile gp : extraProfiles)
                addProfile(gp);
        }
    }

    public boolean shouldReconnect() {
        return (flags & FLAG_NEED_RECONNECT) != 0;
    }

    /**
     * Turns a profile value into a listener event. The UV sensor service value becomes the device
     * battery level, sent as EVENT_STATUS with the level in arg1. Device info is cloned onto the
     * device and sent as EVENT_DEVICE_INFO, and any other UUID is wrapped as EVENT_PROFILE_VALUE.
     * Each value must have the type its branch casts to.
     */
    public void setProfileValue(GattProfile profile, UUID uuid, Object value) {
        int msg = -1;
        if (uuid == UvSensorCharacteristic.serviceUuid) {
            this.device.batteryLevel = (Integer)value;
            eventHandler.postMessage(BleGattConnection.EVENT_STATUS, this.device.batteryLevel, 0, null);
        }
        else if (uuid == DeviceInfoProfile.serviceUuid) {
            BleDeviceInfo deviceInfo = (BleDeviceInfo)value;
            this.device.setDeviceInfo(deviceInfo.clone());
            msg = BleGattConnection.EVENT_DEVICE_INFO;
            eventHandler.postMessage(msg, 0, 0, value);
        }
        else {
            msg = BleGattConnection.EVENT_PROFILE_VALUE;
            ProfileMessages.ProfileValue pv = new ProfileMessages.ProfileValue(uuid, value);
            eventHandler.postMessage(msg, 0, 0, pv);
        }
    }

    /**
     * Runs on eventHandler's looper and maps each event code to one listener method; with no
     * listener set, events are dropped.
     */
    protected boolean dispatchMessage(Message msg) {
        BleEventListener listener = eventListener;
        if (listener != null) {
            int what = msg.what;
            if (what == BleGattConnection.EVENT_CONNECTION_RESULT) {
                // sendStatus puts the state in arg1 and the reason in arg2, so they are swapped
                // back here; a drop with reason 203 arrives as onConnectionResult(this, device,
                // 203, 0).
                listener.onConnectionResult(this, device, msg.arg2, msg.arg1);
                return true;
            }
            else if (what == BleGattConnection.EVENT_STATUS) {
                listener.onStatus(this, msg.arg1);
                return true;
            }
            else if (what == BleGattConnection.EVENT_DEVICE_INFO) {
                listener.onDeviceInfo(this, (BleDeviceInfo)msg.obj);
                return true;
            }
            else if (what == BleGattConnection.EVENT_PROFILE_VALUE) {
                ProfileMessages.ProfileValue pv = (ProfileMessages.ProfileValue)msg.obj;
                listener.onProfileValue(this, (UUID) pv.first, pv.second);
            }
        }
        return false;
    }

    /**
     * Results that arrive after the step has left SVC_DISCOVERING, for example after a disconnect
     * reset it, are ignored. Timers are cancelled first so the 15-second watchdog retry cannot
     * overlap this handling.
     */
    protected void handleServicesDiscovered(int status) {
        if (step == BLE_STEP_SVC_DISCOVERING) {

            handler.removeCallbacks(timeoutTask);
            handler.removeCallbacks(reconnectTask);
            handler.removeCallbacks(discoverRetryTask);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Gatt 서비스
                List<BluetoothGattService> services = getServices();

                // 프로파일마다 UUID가 일치하는 서비스를 찾는다
                boolean result = true;
                // Built in profile order, so index i of resultServices belongs to profile i when
                // services are bound below.
                List<BluetoothGattService> resultServices = new ArrayList<BluetoothGattService>(profiles.size());

                for (GattProfile profile : profiles) {
                    BluetoothGattService svc = null;

                    for (BluetoothGattService s : services) {
                        if (s.getUuid().equals(profile.getUuid())) {
                            svc = s;
                            break;
                        }
                    }
                    // The loop stops at the first profile whose service is missing, so every
                    // profile must be found for success; an empty profile list succeeds at once.
                    resultServices.add(svc);
                    if (svc == null) {
                        result = false;
                        break;
                    }
                }
                if (result) {
                    // The step is raised before profiles are told, so a profile that queues work
                    // in onServicesDiscovered sees a known step.
                    setStep(BLE_STEP_ALL_SVC_DISCOVERED);
                    for (int i = 0; i < profiles.size(); i++) {
                        GattProfile g = profiles.get(i);
                        g.service = resultServices.get(i);
                        (g.delegate != null ? g.delegate : g).onServicesDiscovered(BluetoothGatt.GATT_SUCCESS);
                    }
                    return;
                }
            }

            // 실패: 캐시를 새로 고치고 서비스 검색을 다시 시도
            setStep(BLE_STEP_ALL_SVC_HOLD);
            // HOLD makes stray discovery results ignored until discoverServices sets
            // SVC_DISCOVERING again; the refresh drops cached services so the retry one second
            // later queries the device afresh.
            refreshCache();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    discoverServices();
                }
            }, 1000L);
        }
    }

    /**
     * 오퍼레이션 결과 Notify
     */
    boolean notifyResult(Object target, int status, Class<? extends GattOperations.GattOperation> operationType) {
        // Hands the completion to requestQueue together with the operation class and returns the
        // queue's answer.
        return requestQueue.completeHead(target, status, operationType);
    }

    /**
     * 캐릭터리스틱 Read 요청 큐잉
     */
    int queueCharacteristicRead(GattProfile profile, BluetoothGattCharacteristic characteristic, Object attachment) {
        // Returns 200 without queuing while the step is BLE_STEP_UNKNOWN (0). That is also the
        // step a disconnect leaves, because setState copies the state into the step; otherwise the
        // queue's drain result is returned.
        return profile.getStep() == BLE_STEP_UNKNOWN
            ? 200
            : requestQueue.drain(GattOperations.newCharacteristicRead(profile, characteristic, attachment));
    }

    /**
     * 캐릭터리스틱 Write 요청 큐잉
     */
    int queueCharacteristicWrite(GattProfile profile, BluetoothGattCharacteristic characteristic, Object attachment, byte[] value, boolean priority) {
        return profile.getStep() == BLE_STEP_UNKNOWN
            ? 200
            : requestQueue.drain(
                GattOperations.newCharacteristicWrite(profile, characteristic, attachment, value, priority));
    }

    /**
     * 디스크립터 Write 요청 큐잉
     */
    int queueDescriptorWrite(GattProfile profile, BluetoothGattDescriptor descriptor, byte[] value) {
        return profile.getStep() == BLE_STEP_UNKNOWN
            ? 200
            : requestQueue.drain(GattOperations.newDescriptorWrite(profile, descriptor, value));
    }

    /**
     * Tears down in order: disconnects if needed, closes gatt, releases the queue, then drops
     * every pending timer and event so nothing runs against the closed link.
     */
    public void release() {
        if (state != BluetoothProfile.STATE_DISCONNECTED)
            disconnect();
        closeGatt();

        requestQueue.release();
        handler.removeCallbacksAndMessages(null);
        eventHandler.removeCallbacksAndMessages(null);
    }

    /**
     * BluetoothGatt 의 refresh()로 서비스 캐시를 새로 고친다.
     */
    public boolean refreshCache() {
        // Uses the reflected refresh method; returns false when there is no gatt, the method was
        // not found, or the call threw.
        boolean result = false;

        if (gatt != null && refreshMethod != null) {
            try {

                result = (Boolean)refreshMethod.invoke(gatt);
            }
            catch (Exception x) {
            }
        }
        return result;
    }

    /**
     * 어댑터, 연결 상태와 프로파일 서비스 상태에 따른 코드를 반환한다.
     */
    protected int checkReady(GattProfile profile) {
        // Checks in priority order: a missing or disabled adapter gives 308, no connection gives
        // 200, a profile bound to a service gives 130, and anything else gives 10.
        BluetoothAdapter adapter = bluetoothManager.getAdapter();

        if (adapter == null || !adapter.isEnabled())
            return 308;
        if (state != BluetoothProfile.STATE_CONNECTED)
            return 200;
        if (profile != null && profile.service != null)
            return 130;
        return 10;
    }

    /**
     * 상태 리스너 설정
     */
    void setStateListener(ConnectionCallback listener) {
        // Replacing this redirects raw connection results from gattCallback and timeoutTask away
        // from onConnectionResult.
        stateListener = listener;
    }

    /**
     * 연결 시도 타이머 시작
     */
    void startConnectTimer(int timeout, boolean force) {
        // With force the timer restarts from now; without it only the stored timeout changes.
        if (timeout >= 0)
            connectTimeout = timeout;

        if (force) {
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, connectTimeout);
        }
    }

    /**
     * 연결 Step 설정
     */
    void setStep(int step) {
        // Profiles hear only real changes; setting the same step again notifies nobody.
        if (step != this.step) {
            this.step = step;
            for (GattProfile profile : profiles)
                profile.onStepChanged(step);
        }
    }

    /**
     * 이벤트 리스너 설정
     */
    public void setEventListener(BleEventListener listener) {
        eventListener = listener;
    }

    // 상태 설정
    private void setState(int newState, int reason, boolean notify) {
        // Applies only the transitions listed below. A reason-only change with the same state
        // passes the first check but matches no row and is dropped. Disconnected (0) straight to
        // connected (2) is rejected as well.
        int oldState = this.state;
        int oldReason = this.reason;

        if (newState != oldState || reason != oldReason) {
            int acceptedState = -1;

            if (oldState == BluetoothProfile.STATE_DISCONNECTED && newState == BluetoothProfile.STATE_CONNECTING ||
                    oldState == BluetoothProfile.STATE_CONNECTING && (newState == BluetoothProfile.STATE_CONNECTED || newState == BluetoothProfile.STATE_DISCONNECTED) ||
                    oldState == BluetoothProfile.STATE_CONNECTED && (newState == BluetoothProfile.STATE_DISCONNECTING || newState == BluetoothProfile.STATE_DISCONNECTED) ||
                    oldState == BluetoothProfile.STATE_DISCONNECTING && newState == BluetoothProfile.STATE_DISCONNECTED) {
                acceptedState = newState;
            }

            if (acceptedState != -1) {
                this.state = newState;
                this.reason = reason;
                // Copying the state into the step replaces any discovery step; 22 becomes 0 on
                // disconnect, which blocks profile queuing.
                setStep(newState);
                eventHandler.sendStatus(acceptedState, reason);

                if (notify)
                    stateListener.onConnectionResult(this, device, reason, acceptedState);
            }
        }
    }

    // 상태 변화 핸들러
    // 연결 객체를 약한 참조로 가리키는 정적 핸들러
    protected static class EventHandler extends Handler {
        /**
         * Held weakly so that queued messages do not keep a dropped connection alive; once it is
         * collected, messages are ignored.
         */
        private final WeakReference<BleGattConnection> connection;

        EventHandler(BleGattConnection conn, Looper looper) {
            super(looper);

            connection = new WeakReference<BleGattConnection>(conn);
        }

        // 연결 상태 변화 메시지 전송
        void sendStatus(int status, int reason) {
            sendMessage(Message.obtain(this, EVENT_CONNECTION_RESULT, status, reason, null));
        }

        // 메시지 전송
        public void postMessage(int what, int arg1, int arg2, Object obj) {
            sendMessage(Message.obtain(this, what, arg1, arg2, obj));
        }

        // 메시지 수신 핸들러
        // 메시지 전달
        @Override
        public void handleMessage(Message msg) {
            // Exceptions from listener code are swallowed so the looper keeps running.
            BleGattConnection conn = connection.get();
            if (conn != null) {
                try {
                    conn.dispatchMessage(msg);
                }
                catch (Exception x) {
                }
            }
        }
    }

    /**
     * Releases the link if the object is collected without release having been called.
     */
    @Override
    protected void finalize() {
        try {
            release();
        }
        catch (Exception x) {
        }
    }

    /**
     * ORs the bits into flags and returns the combined value.
     */
    public int addFlags(int flags) {
        return this.flags |= flags;
    }

    /**
     * Gatt 서버에 접속 시작 요청
     */
    protected boolean connectDevice(BleDevice device, int timeout) {
        // 현재 상태 체크
        int state = getState();
        // Starts only from the disconnected state; returns true only if connectGatt produced a
        // gatt object.
        boolean result = false;

        if (state != BluetoothProfile.STATE_DISCONNECTED)
            return false;
        // Cancels a forced close still pending from an earlier disconnect so it cannot hit the new
        // attempt.
        handler.removeCallbacks(forceCloseTask, this.device);
        // Positive timeouts below 8000 ms are raised, so 3000 becomes 8000; 0 and negative values
        // pass through unchanged to startConnectTimer.
        if (timeout > 0 && timeout < 8000)
            timeout = 8000;

        BluetoothDevice bluetoothDevice = device.getBluetoothDevice();

        bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
        if (gatt != null)
            closeGatt();
        // Any previous gatt is closed first so that only one client object stays open; autoConnect
        // is false, so this is a direct connect.
        gatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        if ((flags & FLAG_REFRESH_BEFORE_CONNECT) != 0)
            refreshCache();
        this.device = device;
        this.disconnectRequested = false;

        // The timer is armed before the state becomes connecting, and setState then notifies
        // stateListener of connecting with status 0.
        startConnectTimer(timeout, true);
        setState(BluetoothProfile.STATE_CONNECTING, 0, true);
        if (gatt != null)
            result = true;
        return result;
    }

    public boolean connect(BleDevice device, int timeout, int flags) {
        // The flags argument replaces all current bits; 1 enables auto reconnect, and 3 also
        // refreshes the cache right after connectGatt.
        this.flags = flags;
        disconnectRequested = false;
        return connectDevice(device, timeout);
    }

    /**
     * Reason 0 with force set, so reconnectTask is blocked and FLAG_NEED_RECONNECT is cleared.
     */
    public void disconnect() {
        requestDisconnect(0, true);
    }

    public boolean discoverServices() {
        getStep();
        BluetoothGatt currentGatt = gatt;

        // Only a connected link can start discovery. On success a 15-second watchdog is armed and
        // the step becomes SVC_DISCOVERING; if the stack refuses, discoverRetryTask tries again
        // after 500 ms.
        if (currentGatt != null && state == BluetoothProfile.STATE_CONNECTED) {
            ++discoveryAttempts;
            boolean result;

            handler.removeCallbacks(discoverRetryTask);
            result = currentGatt.discoverServices();

            if (result) {
                handler.postDelayed(discoverRetryTask, 15000L);
                setStep(BleGattConnection.BLE_STEP_SVC_DISCOVERING);
            }
            else
                handler.postDelayed(discoverRetryTask, 500L);
            return result;
        }
        return false;
    }

    /**
     * 값 읽기
     *
     * @return 모든 서비스가 검색되지 않았거나 프로파일이 없으면 -1
     */
    public int readProfileValue(boolean requestUpdate) {
        // -1 is returned unless all services were found and the sensor profile exists.
        int uv = -1;
        int step = getStep();

        if (step == BleGattConnection.BLE_STEP_ALL_SVC_DISCOVERED) {
            UvSensorCharacteristic sc = (UvSensorCharacteristic)findProfile(UvSensorCharacteristic.serviceUuid);
            if (sc != null)
                uv = sc.getLastValue(requestUpdate);
        }
        return uv;
    }

    ConnectionCallback getStateListener() {
        return stateListener;
    }

    public int getState() {
        return state;
    }

    /**
     * Default stateListener; runs on handler with results from gattCallback and timeoutTask.
     * this.device must already have been set by connectDevice.
     */
    @Override
    public void onConnectionResult(BleGattConnection conn, BleDevice device, int status, int newState) {
        // 현재 상태
        int oldState = state;

        // 연결 중인 디바이스에 새 연결 상태 기록
        this.device.connectionState = newState;

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // A connected report with a nonzero status is ignored entirely, so the state stays put
            // and the connect timer keeps running.
            if (status != 0)
                return;
            handler.removeCallbacks(timeoutTask);
            handler.removeCallbacks(reconnectTask);

            setState(newState, status, false);

            // Runs only if setState accepted the transition; the first discovery waits 600 ms and
            // resets the attempt counter.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                setStep(BleGattConnection.BLE_STEP_ALL_SVC_HOLD);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        discoveryAttempts = 0;
                        discoverServices();
                    }
                }, 600L);
            }
            return;
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // 핸들러의 메시지 큐도 정리
            handler.removeCallbacksAndMessages(null);
            // 요청 큐 정리
            requestQueue.clear();

            // On a clean drop from connected, the cache is refreshed when forceRefresh or
            // BleEnvironment.getEnabled() is set; forceRefresh is cleared as it is used.
            if (oldState == BluetoothProfile.STATE_CONNECTED && status == 0) {
                if (forceRefresh || BleEnvironment.getEnabled()) {
                    forceRefresh = false;
                    refreshCache();
                }
            }
            // Posted after the removeCallbacksAndMessages above, so it survives that cleanup.
            if (shouldReconnect()) {
                handler.postDelayed(reconnectTask, 2000L);
            }
        }
        // Connecting and disconnecting reports also land here; notify is false because notifying
        // would call stateListener, this method, again.
        setState(newState, status, false);
    }

    public BleDevice getDevice() {
        return device;
    }

    public BleDeviceInfo getDeviceInfo() {
        // Returns null when no device-info profile was registered.
        DeviceInfoProfile di = (DeviceInfoProfile)findProfile(DeviceInfoProfile.serviceUuid);
        return di != null ? di.getDeviceInfo() : null;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Bits for the agent argument of initProfiles.
     */
    public static final int AGENT_UV_SENSOR_CHARACTERISTIC = 1;
    public static final int AGENT_DEVICE_INFO = 2;

    /**
     * Bits for flags: 2 refreshes the cache right after connectGatt, and 4 refreshes it on the
     * next disconnected callback.
     */
    private static final int FLAG_NEED_RECONNECT = 1;
    private static final int FLAG_REFRESH_BEFORE_CONNECT = 2;
    private static final int FLAG_NEED_REFRESH_REQUEST = 4;

    // BLE 스텝
    public static final int BLE_STEP_UNKNOWN = 0;
    /**
     * Discovery steps 20 to 22 share the step field with the connection states 0 to 3 that
     * setState writes.
     */
    public static final int BLE_STEP_ALL_SVC_DISCOVERED = 22;
    public static final int BLE_STEP_ALL_SVC_HOLD = 20;
    public static final int BLE_STEP_SVC_DISCOVERING = 21;

    // 이벤트 메시지
    public static final int EVENT_CONNECTION_RESULT = 0;           // 연결 상태 변화 이벤트
    public static final int EVENT_STATUS = 1;                      // 상태 이벤트
    public static final int EVENT_DEVICE_INFO = 2;                 // 디바이스 정보 변화
    public static final int EVENT_PROFILE_VALUE = 3;               // 프로파일 변화

    // 리플렉션
    // BluetoothGatt 의 refresh()
    private static Method refreshMethod = NetworkUtils.findMethod(
        BluetoothGatt.class, "refresh");
}
