/*
 * Defines the GATT requests that GattQueue runs one at a time. Each operation issues a single
 * BluetoothGatt read or write in start, records when it was sent and counts its attempts. Its
 * complete method hands the result to the owning profile's delegate, or to the profile itself when
 * there is no delegate. getTarget supplies the characteristic or descriptor that a queue timeout
 * reports with. Flag value 1 marks priority and value 8 marks no-response writes, and the factory
 * methods build operations with the default timeout and try count.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;

import java.util.UUID;

import util.ByteUtils;

public class GattOperations {
	GattOperations() {
	}

	/**
	 * Base of every queued request; GattQueue starts the head, retries it on failure until
	 * isExhausted, and then calls complete.
	 */
	static abstract class GattOperation {
		/**
		 * Counted on every start, even one the stack refuses.
		 */
		protected int attempts;
		/**
		 * True from a successful start until complete or a retry reset; GattQueue treats a fired
		 * head as busy and waits.
		 */
		protected boolean fired;
		protected final int flags;
		protected int maxTries;
		protected GattProfile owner;
		/**
		 * elapsedRealtime at the last start, copied into GattQueue's timings on completion.
		 */
		protected long sentAt;
		/**
		 * Handed to GattQueue.scheduleTimeout after each start; zero or less arms no timeout.
		 */
		protected int timeout;

		abstract void complete(Object target, int status);

		abstract Object getTarget();

		abstract boolean start();

		private GattOperation(GattProfile owner, int timeout, int maxTries, int flags) {
			this.owner = owner;
			this.flags = flags;
			this.timeout = timeout;
			this.maxTries = maxTries;
		}

		/**
		 * With maxTries 2, a first failure (attempts 1) is retried and a second (attempts 2) is
		 * final.
		 */
		boolean isExhausted() {
			return this.attempts >= this.maxTries;
		}

		/**
		 * Flag value 8; non-priority characteristic writes carry it.
		 */
		boolean isNoResponse() {
			return (this.flags & 8) == 8;
		}

		/**
		 * Flag value 1; selects GattQueue's timing slot 1.
		 */
		boolean isPriority() {
			return (this.flags & 1) == 1;
		}
	}

	/**
	 * Reads a characteristic and passes the caller's target back with the result; flags 0 make it
	 * neither priority nor no-response.
	 */
	static class CharacteristicRead extends GattOperation {
		private static final String TAG = "d$b";
		private final BluetoothGattCharacteristic characteristic;
		private final Object target;

		CharacteristicRead(GattProfile owner, BluetoothGattCharacteristic characteristic, Object target) {
			this(owner, characteristic, target, 4000, 2);
		}

		CharacteristicRead(GattProfile owner, BluetoothGattCharacteristic characteristic, Object target, int timeout, int maxTries) {
			super(owner, timeout, maxTries, 0);
			this.characteristic = characteristic;
			this.target = target;
		}

		/**
		 * Returns false when BluetoothGatt refuses the request; GattQueue then drops the
		 * operation.
		 */
		@Override
		boolean start() {
			BluetoothGatt gatt = this.owner.getConnection().getGatt();
			this.sentAt = SystemClock.elapsedRealtime();
			this.fired = gatt.readCharacteristic(this.characteristic);
			this.attempts++;
			return this.fired;
		}

		/**
		 * Returns the characteristic rather than the caller's target, for the timeout report.
		 */
		@Override
		Object getTarget() {
			return this.characteristic;
		}

		/**
		 * fired is cleared before the callback so the operation no longer counts as in flight.
		 */
		@Override
		void complete(Object target, int status) {
			BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) target;
			OperationCallback callback = this.owner.delegate != null ? this.owner.delegate : this.owner;
			this.fired = false;
			callback.onCharacteristicRead(characteristic, this.target, status);
		}

		public String toString() {
			UUID uuid;
			BluetoothGattCharacteristic characteristic = this.characteristic;
			if (characteristic != null) {
				uuid = characteristic.getUuid();
			} else {
				uuid = null;
			}
			return "[" + TAG + ": fire=" + this.fired + ", chars=" + uuid + ", svc=" + this.owner.getUuid() + ", timeout=" + this.timeout + ", maxTry=" + this.maxTries + "]";
		}
	}

	static class CharacteristicWrite extends GattOperation {
		private static final String TAG = "d$e";
		private final BluetoothGattCharacteristic characteristic;
		private final byte[] data;
		private final Object value;

		/**
		 * priority selects flags 1; otherwise flags 9, which also set the no-response bit.
		 */
		CharacteristicWrite(GattProfile owner, BluetoothGattCharacteristic characteristic, Object value, byte[] data, boolean priority) {
			this(owner, characteristic, value, data, priority, 4000, 2);
		}

		CharacteristicWrite(GattProfile owner, BluetoothGattCharacteristic characteristic, Object value, byte[] data, boolean priority, int timeout, int maxTries) {
			super(owner, timeout, maxTries, priority ? 1 : 9);
			this.characteristic = characteristic;
			this.value = value;
			this.data = data;
		}

		/**
		 * Value and write type are set on the shared characteristic object right before writing,
		 * so a retry writes the same bytes again.
		 */
		@Override
		boolean start() {
			int writeType;
			// Priority writes are acknowledged; all others are sent without response.
			if (isNoResponse()) {
				writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
			} else {
				writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
			}
			BluetoothGatt gatt = this.owner.getConnection().getGatt();
			this.sentAt = SystemClock.elapsedRealtime();
			this.characteristic.setValue(this.data);
			this.characteristic.setWriteType(writeType);
			this.fired = gatt.writeCharacteristic(this.characteristic);
			this.attempts++;
			return this.fired;
		}

		@Override
		Object getTarget() {
			return this.characteristic;
		}

		@Override
		void complete(Object target, int status) {
			BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) target;
			OperationCallback callback = this.owner.delegate != null ? this.owner.delegate : this.owner;
			this.fired = false;
			callback.onCharacteristicWrite(characteristic, this.value, status);
		}

		/**
		 * Logs the bytes joined by commas, or null when there is no data.
		 */
		public String toString() {
			UUID uuid;
			String data;
			BluetoothGattCharacteristic characteristic = this.characteristic;
			if (characteristic != null) {
				uuid = characteristic.getUuid();
			} else {
				uuid = null;
			}
			if (this.data != null) {
				data = ByteUtils.join(this.data, ",");
			} else {
				data = null;
			}
			return "[" + TAG + ": fire=" + this.fired + ", chars=" + uuid + ", data=[" + data + "], svc=" + this.owner.getUuid() + ", timeout=" + this.timeout + ", maxTry=" + this.maxTries + "]";
		}
	}

	/**
	 * Built with no owner, zero timeout and zero maxTries, so isExhausted holds from the start and
	 * any result completes it without retry.
	 */
	static class DescriptorRead extends GattOperation {
		private static final String TAG = "d$c";
		private BluetoothGattDescriptor descriptor;

		protected DescriptorRead() {
			super(null, 0, 0, 0);
		}

		@Override
		boolean start() {
			BluetoothGatt gatt = this.owner.getConnection().getGatt();
			this.sentAt = SystemClock.elapsedRealtime();
			this.fired = gatt.readDescriptor(this.descriptor);
			this.attempts++;
			return this.fired;
		}

		@Override
		Object getTarget() {
			return this.descriptor;
		}

		@Override
		void complete(Object target, int status) {
			BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) target;
			OperationCallback callback = this.owner.delegate != null ? this.owner.delegate : this.owner;
			this.fired = false;
			callback.onDescriptorRead(descriptor, status);
		}

		public String toString() {
			UUID uuid;
			BluetoothGattDescriptor descriptor = this.descriptor;
			if (descriptor != null) {
				uuid = descriptor.getUuid();
			} else {
				uuid = null;
			}
			return "[" + TAG + ": fire=" + this.fired + ", descriptor=" + uuid + ", svc=" + this.owner.getUuid() + ", timeout=" + this.timeout + ", maxTry=" + this.maxTries + "]";
		}
	}

	/**
	 * Flags 1 make every descriptor write a priority operation, timed in slot 1.
	 */
	static class DescriptorWrite extends GattOperation {
		private static final String TAG = "d$f";
		private final BluetoothGattDescriptor descriptor;
		private final byte[] value;

		DescriptorWrite(GattProfile owner, BluetoothGattDescriptor descriptor, byte[] value) {
			this(owner, descriptor, value, 4000, 2);
		}

		DescriptorWrite(GattProfile owner, BluetoothGattDescriptor descriptor, byte[] value, int timeout, int maxTries) {
			super(owner, timeout, maxTries, 1);
			this.descriptor = descriptor;
			this.value = value;
		}

		@Override
		boolean start() {
			BluetoothGatt gatt = this.owner.getConnection().getGatt();
			this.sentAt = SystemClock.elapsedRealtime();
			// The value is set on the descriptor object just before writing, so a retry resends
			// it.
			this.descriptor.setValue(this.value);
			this.fired = gatt.writeDescriptor(this.descriptor);
			this.attempts++;
			return this.fired;
		}

		@Override
		Object getTarget() {
			return this.descriptor;
		}

		@Override
		void complete(Object target, int status) {
			BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) target;
			OperationCallback callback = this.owner.delegate != null ? this.owner.delegate : this.owner;
			this.fired = false;
			callback.onDescriptorWrite(descriptor, status);
		}

		public String toString() {
			UUID uuid;
			BluetoothGattDescriptor descriptor = this.descriptor;
			if (descriptor != null) {
				uuid = descriptor.getUuid();
			} else {
				uuid = null;
			}
			return "[" + TAG + ": fire=" + this.fired + ", descriptor=" + uuid + ", svc=" + this.owner.getUuid() + ", timeout=" + this.timeout + ", maxTry=" + this.maxTries + "]";
		}
	}

	/**
	 * Each factory uses the default timeout of 4000 and 2 tries.
	 */
	static final CharacteristicRead newCharacteristicRead(GattProfile owner, BluetoothGattCharacteristic characteristic, Object target) {
		return new CharacteristicRead(owner, characteristic, target);
	}

	static final CharacteristicWrite newCharacteristicWrite(GattProfile owner, BluetoothGattCharacteristic characteristic, Object target, byte[] data, boolean priority) {
		return new CharacteristicWrite(owner, characteristic, target, data, priority);
	}

	static final DescriptorWrite newDescriptorWrite(GattProfile owner, BluetoothGattDescriptor descriptor, byte[] value) {
		return new DescriptorWrite(owner, descriptor, value);
	}
}
