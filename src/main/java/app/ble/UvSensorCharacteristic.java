/*
 * Tracks a one-byte reading from a GATT characteristic on a connected device and caches it in
 * lastValue. When service discovery succeeds it issues a read and, 500 ms later, turns on
 * notifications for valueUuid. Read replies and notifications for that UUID both go to
 * handleValue, which updates the cache and passes the byte to writeValue. onStepChanged clears the
 * cache when the step becomes 0, so the next getLastValue call reads the characteristic again.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.BleUuids;

import app.ble.gatt.GattProfile;

import java.util.UUID;

import util.NetworkUtils;

public class UvSensorCharacteristic extends GattProfile
{
	/**
	 * Both UUIDs are built by BleUuids from 16-bit short codes; the callbacks below handle only
	 * characteristics whose UUID equals valueUuid.
	 */
	public static final UUID serviceUuid = BleUuids.buildStandardUuid(0x180f);
	public static final UUID valueUuid = BleUuids.buildStandardUuid(0x2a19);

	//**************************************************************************
	public UvSensorCharacteristic()
	{
		super(serviceUuid);
	}

	//**************************************************************************
	protected void handleValue(byte[] value)
	{
		// A null or empty payload maps to -1. Because the byte is signed, a first byte of 0xFF
		// also reads as -1, so both cases leave the cache unchanged.
		byte uv = (value != null && value.length > 0) ? value[0] : -1;

		if(uv != -1)
		{
			lastValue = uv;

			writeValue(serviceUuid, (int)uv);
		}
	}

	//**************************************************************************
	@Override public void onCharacteristicChanged(final BluetoothGattCharacteristic characteristic)
	{
		if(valueUuid.equals(characteristic.getUuid()))
		{
			handleValue(characteristic.getValue());
		}
	}

	//**************************************************************************
	@Override public void onServicesDiscovered(int reason)
	{
		if(reason == 0)
		{
			// query the value again, then enable notifications after a short delay
			getLastValue(true);

			NetworkUtils.postDelayed(getHandler(false), new Runnable() { public void run() { enableNotification(valueUuid, true); } }, null, 500);

		}
	}

	//**************************************************************************
	@Override public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, final Object value, int errorCode)
	{
		// A nonzero error code ends the callback without touching lastValue, so a failed read
		// never replaces the cached byte.
		if(errorCode != 0)
		{
			return;
		}

		if(valueUuid.equals(characteristic.getUuid()))
		{
			handleValue(characteristic.getValue());
		}
	}

	//**************************************************************************
	@Override protected void onStepChanged(int step)
	{
		super.onStepChanged(step);

		if(step == 0)
		{
			// Step 0 resets the cache to -1, so the next getLastValue call issues a read instead
			// of returning an old value.
			lastValue = -1;
		}
	}

	//**************************************************************************
	private int lastValue = -1;

	//**************************************************************************
	public int getLastValue(boolean requery)
	{
		// Reads the value UUID when forced or when nothing is cached. The cached value is
		// returned at once, and the new one arrives later through handleValue.
		if((requery == true) || (lastValue == -1))
		{
			readCharacteristic(valueUuid, null);
		}

		return lastValue;
	}
}
