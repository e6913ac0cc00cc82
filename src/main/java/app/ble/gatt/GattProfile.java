/*
 * Base for a profile bound to one GATT service UUID. BleGattConnection.initProfiles attaches it
 * and handleServicesDiscovered sets its service; its helpers then look up characteristics and
 * queue reads, writes and descriptor writes on the connection. Request helpers return true only
 * when the connection answers GATT_SUCCESS (0), and before discovery the lookups give null so the
 * helpers return false. The callback methods are empty defaults for subclasses, and the connection
 * calls them on delegate when delegate is non-null.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.branotix.bluetooth.le.BleDevice;

import java.util.List;
import java.util.UUID;

import ble.BleUuids;
import util.NetworkUtils;

public abstract class GattProfile implements OperationCallback {
    /**
     * GattProfile.java — GATT 프로파일 추상 기반 클래스.
     * 특정 서비스 UUID에 대한 공통 GATT 연산 처리 로직을 제공.
     *
     * 역할:
     * - 서비스 UUID 보유 및 BluetoothGattService 참조 관리
     * - 공통 GATT 연산(read/write/notification)을 BleGattConnection에 위임
     * - OperationCallback 구현 — 기본 구현은 아무것도 하지 않음
     * - UvSensorCharacteristic, DeviceInfoProfile 등 구체 클래스가 상속
     *
     * 주요 멤버:
     * - getUuid() — 서비스 UUID
     * - service — BluetoothGattService 참조 필드
     * - delegate — 콜백 위임 대상(기본은 자기 자신)
     */

    private final UUID uuid;
    /**
     * Null until discovery matches this profile's UUID; set directly by BleGattConnection.
     */
    protected BluetoothGattService service;
    /**
     * Receives callbacks in place of this profile when non-null; starts as this.
     */
    public OperationCallback delegate;

    // 생성자
    protected GattProfile(UUID uuid) {
        this.uuid = uuid;
        delegate = this;
    }

    /**
     * Null before discovery or when the service lacks the characteristic.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        BluetoothGattService gattService = service;
        return gattService != null ? gattService.getCharacteristic(uuid) : null;
    }

    public List<BluetoothGattCharacteristic> getCharacteristics() {
        BluetoothGattService gattService = service;

        return gattService != null ? gattService.getCharacteristics() : null;
    }

    public BleGattConnection getConnection() {
        return connection;
    }

    // events = true, eventHandler
    // events = false, handler
    public Handler getHandler(boolean events) {
        return events ? connection.eventHandler : connection.handler;
    }

    public int getStep() {
        return connection.getStep();
    }

    public BleDevice getDevice() {
        return connection.getDevice();
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * 프로파일 값을 연결 객체에 전달한다.
     */
    public void writeValue(UUID uuid, Object value) {
        // Passed to BleGattConnection.setProfileValue, which picks the event type from uuid.
        connection.setProfileValue(this, uuid, value);
    }

    public void sendMessage(int msgType, int param1, int param2, Object message) {
        NetworkUtils.sendMessage(
            getHandler(true), msgType, param1, param2, message, 0);
    }

    // 스텝 변경 시 호출, 기본 구현은 아무것도 하지 않는다
    protected void onStepChanged(int step) {
    }

    /**
     * 캐릭터리스틱 읽기 요청
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, Object target) {
        // The queue returns 200 while the step is unknown, which gives false here.
        return connection.queueCharacteristicRead(this, characteristic, target) == BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * 지정한 UUID 캐릭터리스틱 읽기 요청
     */
    public boolean readCharacteristic(UUID valueId, Object target) {
        boolean result;
        BluetoothGattCharacteristic characteristic = getCharacteristic(valueId);
        if (characteristic != null)
            result = readCharacteristic(characteristic, target);
        else
            result = false;
        return result;
    }

    public int getCheckResult() {
        // Returns the code from the connection's checkReady for this profile.
        return connection.checkReady(this);
    }

    /**
     * 값 알림 설정
     */
    public boolean setNotification(UUID valueId, boolean enable, byte[] configBytes) {
        // Enabling turns on local notification first and then writes the client config descriptor;
        // disabling writes the descriptor first and then turns local notification off. A missing
        // characteristic or gatt gives false.
        boolean result = false;
        BluetoothGattCharacteristic characteristic = getCharacteristic(valueId);
        BluetoothGatt gatt = connection.getGatt();

        if (characteristic == null || gatt == null)
            return false;

        if (enable) {
            // 사용
            if (gatt.setCharacteristicNotification(characteristic, true)) {
                result = writeCccd(valueId, configBytes);
            }
        }
        else {
            // 중지
            if (writeCccd(valueId, configBytes)) {
                result = gatt.setCharacteristicNotification(characteristic, false);
            }
        }
        return result;
    }

    public boolean enableNotification(UUID valueId, boolean enable) {
        // Uses the standard notification enable and disable descriptor values.
        return setNotification(valueId, enable,
            enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /**
     * Called from addProfile; connection stays null until then.
     */
    void attach(BleGattConnection connection) {
        this.connection = connection;
    }

    public boolean writeCharacteristicRaw(BluetoothGattCharacteristic characteristic, Object attachment, byte[] bytes, boolean response) {
        // The response flag is passed as the queue's priority argument.
        return this.connection.queueCharacteristicWrite(this, characteristic, attachment, bytes, response) == BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
    }

    // 클라이언트 설정 디스크립터에 쓰기
    protected boolean writeCccd(UUID valueId, byte[] value) {
        // False when the characteristic or its client configuration descriptor is missing.
        boolean result;
        BluetoothGattDescriptor descriptor;
        BluetoothGattCharacteristic characteristic = getCharacteristic(valueId);

        if (characteristic == null)
            return false;

        descriptor = characteristic.getDescriptor(BleUuids.CLIENT_CONFIG);
        if (descriptor == null) {
            result = false;
        }
        else
            result = writeDescriptor(descriptor, value);
        return result;
    }

    // 요청 큐에 디스크립터 쓰기 요청
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        return connection.queueDescriptorWrite(this, descriptor, value) == BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    public void onServicesDiscovered(int status) {
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, Object target, int status) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, Object target, int status) {
    }

    /**
     * Set by attach.
     */
    private BleGattConnection connection;
}
