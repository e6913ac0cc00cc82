/*
 * Turns live step notifications into step records. setNotifications enables the characteristic in
 * a chip-specific way; each notification is parsed against the last moving record and written back
 * through the manager, and a moving record becomes the baseline for the next delta. Notifications
 * that arrive while disabled are counted and shut off, failed descriptor writes are retried, and
 * release, cancelPoll and activation keep the enabled flag and counter in step.
 */
package com.branotix.bluetooth.le.profile.jpod;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import ble.BleEnvironment;
import ble.BleUuids;
import app.ble.gatt.GattProfile;
import app.sensor.ble.SensorDeviceManager;
import app.sensor.ble.SensorMeasurement;
import util.NetworkUtils;

import java.util.UUID;

/**
 * 
 * Handles step count notifications 
 */
public class StepProfile extends AbstractJPodProfile {
	
	public static final UUID STEP_CHARACTERISTIC_UUID = SensorDeviceManager.FEATURE_UUID;
	public static final byte[] ENABLE_VALUE = new byte[] { (byte) 0x00, (byte) 0x80 };
	
	long notifyCount;
	boolean notificationsEnabled;
	/** The record index cancelPoll sets again before live notifications are re-enabled. */
	int initialIndex;
	
	public StepProfile(JPodServiceManager service) {
		super(0, service);
	}
	
	@Override
	protected void cancelPoll() {
		super.cancelPoll();
		// The index is restored before notifications come back on.
		setIndex(initialIndex);
		setNotifications(true);
	}
	
	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}
	
	protected SensorMeasurement parseStepRecord(
			byte[] data,
			int location,
			long timestamp,
			SensorMeasurement prev) {
		
 		SensorMeasurement record = StepRecord.parse(data, location, timestamp, prev);
		
		if (record == null)
			return record;
		
		manager.writeValue(STEP_CHARACTERISTIC_UUID, record);
		
		return record;
	}
	
	public boolean setNotifications(boolean enabled) {
		GattProfile gatt = manager;
		boolean result;
		
		if (enabled) {
			// Non-nRF chips get the enable value written; nRF chips first send mode 19 and then
			// use the plain enable.
			if (chipType != SocType.SOC_NRF) {
				result = gatt.setNotification(STEP_CHARACTERISTIC_UUID, true, ENABLE_VALUE);
			} else {
				sendMode19(true);
				result = gatt.enableNotification(STEP_CHARACTERISTIC_UUID, true);
			}
		} else {
			result = gatt.enableNotification(STEP_CHARACTERISTIC_UUID, false);
		}

		// State changes only on success, so notificationsEnabled holds the last setting that
		// succeeded.
		if (result) {
			notificationsEnabled = enabled;
			if (!enabled)
				notifyCount = 0;
		}
		
		return result;
	}

	@Override
	public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		long now = System.currentTimeMillis();
		boolean notify = STEP_CHARACTERISTIC_UUID.equals(characteristic.getUuid());
		
		if (notify) {
			// protect from unregistered notify requests
			this.notifyCount++;
			// With notifications off, the fourth stray notification disables them again and zeroes
			// the count.
			if (!notificationsEnabled && this.notifyCount > 3) {
				this.notifyCount = 0;
				setNotifications(false);
			}
			
			// Counting happens first, so the guard above still works when a firmwareLevel of 0
			// makes the data ignored.
			if (JPodProfile.firmwareLevel == 0)
				return;
			
			JPodServiceManager service = (JPodServiceManager) manager;
			SensorMeasurement record;
			byte[] data = characteristic.getValue();
			
			int loc = service.state.dataBlock.location;
			SensorMeasurement channel = service.channel;
			
			record = parseStepRecord(data, loc, now, channel);
			if (record == null)
				return;
			
			// store channel data
			if (record.isMoving()) {
				// Non-moving records leave channel unchanged, so the next delta is measured from
				// the last moving one.
				service.channel = record;
			}
		}
	}
	
	@Override
	public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
		boolean notify = BleUuids.CLIENT_CONFIG.equals(descriptor.getUuid());
		boolean success = status == BluetoothGatt.GATT_SUCCESS;
		boolean isLiveChar = notify && STEP_CHARACTERISTIC_UUID.equals(descriptor.getCharacteristic().getUuid());
		
		if (notify && isLiveChar) {
			if (!success) {
				NetworkUtils.postDelayed(getHandler(), new Runnable() {
					@Override
					public void run() {
						// Retries with the last setting that succeeded, since the failed request
						// never changed notificationsEnabled.
						setNotifications(notificationsEnabled);
					}
				}, 0, true);
			}
		}
	}

	@Override
	public void release() {
		setNotifications(false);
		super.release();
	}
	
	@Override
	protected void onActivated() {
		notifyCount = 0;
		super.onActivated();
	}

	@Override
	protected void handleSettings(byte[] data, int mode) {
		super.handleSettings(data, mode);
		
		if (!BleEnvironment.getEnabled())
			return;
		
		if (!isReady())
			return;
		
		if (mode == 0) {
			JPodServiceManager jpod = (JPodServiceManager) manager;
			AccelSample lastAccel = jpod.state.lastAccel;
			// A copy is sent because parseAccel and parseClock later overwrite lastAccel in place.
			AccelSample copy = new AccelSample(lastAccel);
			manager.sendMessage(121, 0, 0, copy);
		}
	}
}
