/*
 * Keeps the saved Bluetooth devices connected by scanning for them through a BleManager and, when
 * asked, cycling the adapter off and on. The int state drives everything: the constructor and most
 * adapter events set 1 when the adapter is on and 0 when it is off, 2 holds while a scan started
 * by connectDevices runs, and 3 while reconnect toggles the adapter (getState also reports 3 while
 * suspended is set). adapterListener receives adapter, scan and bond events, updates state and
 * connectedDevices, and forwards each event to the ConnectionCallback. pollTask and resetTask run
 * on the shared Handler, and entering state 0 or 1 cancels both and clears the retry counter.
 */
package com.branotix.ilib.service;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import com.google.android.gms.common.util.ArrayUtils;
import com.branotix.bluetooth.le.BleDevice;

import ble.BleEnvironment;
import ble.BleManager;
import ble.BleUuids;
import ble.BtUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.fitness.AppSettings;
import app.fitness.DeviceTypes;
import util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Handles scanning and auto-connection for the saved devices.
 */
class BluetoothConnector
{
	/**
	 * Receives every event adapterListener forwards, plus onIdle, which stopConnecting calls when
	 * no scan runs but the handler still holds a message under the lock token; the constructor
	 * uses this empty default when given null.
	 */
	public static class ConnectionCallback extends BleManager.ScanListener
	{
		public void onIdle() {}
	}

	private BleManager adapter;
	private Handler handler;
	private ConnectionCallback callback;

	/**
	 * suspended makes getState report 3 without touching state; reconnect sets it and entering
	 * state 0 or 1 clears it. retryCount counts adapter toggle retries within one reconnect cycle.
	 */
	private boolean suspended;
	private int state, retryCount;

	/**
	 * devices holds the saved devices to connect, connectedDevices those found linked or seen by a
	 * scan; addDeviceIfAbsent keeps both free of duplicates.
	 */
	private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private List<BluetoothDevice> connectedDevices = new ArrayList<BluetoothDevice>();
	/**
	 * lastAddress is the primary saved address read by loadSavedDevices; connectCount and
	 * lastConnectTime are bumped and stamped each time an ON event completes a state-3 cycle.
	 */
	private String lastAddress;
	private int connectCount;
	private long lastConnectTime;

	// token for the delayed scan start
	private final Object lock = new Object();

	public BluetoothConnector(Context context, Handler handler, ConnectionCallback callback) {
		// A null handler or callback gets a default, so later code never checks them; new
		// Handler() binds to the calling thread's looper.
		this.handler = (handler != null) ? handler : new Handler();
		this.callback = (callback != null) ? callback : new ConnectionCallback();

		this.adapter = new BleManager(context);
		this.adapter.setScanListener(adapterListener);
		// state starts at 0 and setState acts only on a change, so an enabled adapter moves it to
		// 1 and a disabled one leaves everything at its defaults.
		setState(isBluetoothEnabled() ? 1 : 0);

		// false leaves the heart-rate entry out of the saved list.
		loadSavedDevices(false);
	}

	private final BleManager.ScanListener adapterListener = new BleManager.ScanListener() {
		@Override
		public void onStateChanged(int adapterState, int previousState)
		{
			// Every event is ignored until BleEnvironment reports Bluetooth ready, so neither
			// state nor the callback changes before that.
			if (!BleEnvironment.isBluetoothReady())
				return;

			boolean delayed = false;

			// In state 3 an OFF event turns the adapter back on. Previous states 12 and 13 retry at
			// once with the counter reset; other previous states retry after 1 s, at most four times.
			if (adapterState == BluetoothAdapter.STATE_OFF) {
				// Any OFF event empties connectedDevices and cancels the poll, whatever the state.
				connectedDevices.clear();
				handler.removeCallbacks(pollTask);
				if (state == 3) {
					if (previousState == 13 || previousState == 12) {
						if (!tryConnect(true, true))
							setState(0);
					} else if (retryCount++ < 4) {
						// retryCount is read before the increment: with the counter at 1 the test
						// passes for 1, 2 and 3, so at most three such retries follow before state
						// 0.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// On failure state falls back to 0 or 1 from the adapter's current
								// state, which also clears the counter and cancels resetTask.
								if (!tryConnect(true, false))
									setState(isBluetoothEnabled() ? 1 : 0);
							}
						}, 1000L);
					} else {
						setState(0);
					}
				} else {
					setState(0);
				}
			} else if (adapterState == BluetoothAdapter.STATE_ON) {
				// In state 3, previous states 10 and 11 complete the cycle and are counted. Other
				// previous states turn the adapter off again after 1 s, at most four times.
				if (state == 3) {
					// Previous states 10 and 11 are BluetoothAdapter.STATE_OFF and
					// STATE_TURNING_ON, so the off-then-on cycle has finished.
					if (previousState == 11 || previousState == 10) {
						setState(1);
						connectCount++;
						lastConnectTime = SystemClock.elapsedRealtime();
					} else if (retryCount++ < 4) {
						delayed = true;
						// Here the adapter is switched off again, not on, so the whole cycle
						// repeats.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!tryConnect(false, false))
									setState(isBluetoothEnabled() ? 1 : 0);
							}
						}, 1000L);
					} else {
						setState(1);
					}
				}
				// Unless a retry was scheduled, every ON event ends in state 1 and schedules
				// pollTask 1 s later, which starts a scan.
				if (!delayed) {
					setState(1);
					needsReconnect(null);

					handler.removeCallbacks(pollTask);
					handler.postDelayed(pollTask, 1000L);
				}
			}
			// The callback hears every ready adapter event, after state has been updated.
			callback.onStateChanged(adapterState, previousState);
		}

		@Override
		public void onBondStateChanged(BluetoothDevice device, int bondState, int previousBondState) {
			callback.onBondStateChanged(device, bondState, previousBondState);
		}

		@Override
		public void onDeviceFound(BluetoothDevice device, int rssi, List<UUID> uuids) {
			// Only results of a scan started by connectDevices count; during a reconnect cycle
			// getState reports 3, which blocks them too.
			if (getState() != 2)
				return;

			addDeviceIfAbsent(connectedDevices, device);
			callback.onDeviceFound(device, rssi, uuids);

			// Once every saved address is in connectedDevices the scan stops early; with no saved
			// devices this holds at the first result.
			if (allDevicesConnected())
				stopConnecting();
		}

		@Override
		public void onScanStopped() {
			if (getState() != 2)
				return;
			callback.onScanStopped();
			// Returning to state 1 lets connectDevices scan again.
			setState(1);
		}

		@Override
		public void onScanStarted() {
			if (getState() != 2)
				return;
			// The list is rebuilt when the scan starts, so devices already linked count before any
			// scan result.
			refreshConnectedDevices();
			callback.onScanStarted();
		}

		@Override
		public void onPairingRequest(BluetoothDevice device, int pairingVariant) {
			callback.onPairingRequest(device, pairingVariant);
		}

	};

	/**
	 * Turns the adapter on (on true) or off, and on success arms resetTask 60000 ms later as a
	 * fallback, cancelled once setState reaches 0 or 1. forceReset puts retryCount at 1, the start
	 * of a new cycle; the reset broadcast goes out only for a successful switch-off with the
	 * counter at 1.
	 */
	private boolean tryConnect(boolean on, boolean forceReset) {
		if (forceReset)
			retryCount = 1;

		boolean success;
		if (on) {
			success = adapter.enableBluetooth();
		} else {
			success = adapter.disableBluetooth();
			if (success) {
				if (retryCount == 1) {
					Intent intent = new Intent("ACTION_BLUETOOTH_RESET");
					LocalBroadcastManager.getInstance(adapter.context).sendBroadcast(intent);
				}
			}
		}
		if (success) {
			NetworkUtils.postDelayed(handler, resetTask, 60000, true);
		}
		return success;
	}

	/**
	 * A repeat of the current state leaves tasks and counters alone. Entering 0 or 1 clears
	 * suspended, so getState stops reporting 3.
	 */
	private void setState(int newState) {
		if (newState != state) {
			state = newState;

			switch (newState) {
				case 0:
				case 1:
					retryCount = 0;
					suspended = false;
					handler.removeCallbacks(pollTask);
					handler.removeCallbacks(resetTask);
					break;
			}
		}
	}

	/**
	 * Rebuilds connectedDevices from the GATT links the system reports (only while the adapter is
	 * enabled), the devices BleManager has scanned, and saved devices BleDevice.lookup knows. On
	 * API 31 and above without BLUETOOTH_CONNECT the list stays empty, as the system calls need
	 * that permission.
	 */
	private void refreshConnectedDevices() {
		Context context = adapter.context;
		connectedDevices.clear();
		if (Build.VERSION.SDK_INT >= 31 && PermissionChecker.checkSelfPermission(context,
				Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		if (adapter.isEnabled()) {
			BluetoothManager bm = (BluetoothManager) context.getSystemService(
					Context.BLUETOOTH_SERVICE);
			for (BluetoothDevice device : bm.getConnectedDevices(BluetoothProfile.GATT))
				addDeviceIfAbsent(connectedDevices, device);
		}
		BluetoothDevice[] discovered = BleManager.getScannedDevices();
		for (BluetoothDevice device : discovered)
			addDeviceIfAbsent(connectedDevices, device);

		for (BluetoothDevice device : devices) {
			if (BleDevice.lookup(device) != null)
				addDeviceIfAbsent(connectedDevices, device);
		}
	}

	/**
	 * Linear search with equals keeps the list duplicate-free; a null device is skipped.
	 */
	private void addDeviceIfAbsent(List<BluetoothDevice> devices, BluetoothDevice device) {
		if (device == null) return;
		boolean absent = true;
		for (BluetoothDevice dev : devices) {
			if (dev.equals(device)) {
				absent = false;
				break;
			}
		}
		if (absent)
			devices.add(device);
	}

	/**
	 * True when each saved device's address is in connectedDevices; an empty saved list gives
	 * true.
	 */
	private boolean allDevicesConnected() {
		for (BluetoothDevice device : devices) {
			if (!isAddressConnected(device.getAddress()))
				return false;
		}
		return true;
	}

	private boolean isAddressConnected(String address) {
		for (BluetoothDevice dev : connectedDevices) {
			if (address.equals(dev.getAddress()))
				return true;
		}
		return false;
	}

	/**
	 * Null or empty entries are skipped, which lets loadSavedDevices pass a partly filled array;
	 * the connected list is rebuilt at once so queries match the new set.
	 */
	public void setDeviceAddresses(String[] addresses) {
		devices.clear();
		for (String address : addresses) {
			if (TextUtils.isEmpty(address)) continue;
			BluetoothDevice device = adapter.getRemoteDevice(address);
			addDeviceIfAbsent(devices, device);
		}
		refreshConnectedDevices();
	}

	/**
	 * Starts a BLE scan for the known devices, or schedules one after the given delay.
	 * @param delayTime delay in milliseconds, 0 to scan now
	 * @return whether the scan was started or scheduled
	 */
	public boolean connectDevices(int delayTime) {
		// A positive delay only schedules pollTask under the lock token and reports true; the
		// permission and state checks run when pollTask calls back with 0.
		if (delayTime > 0) {
			NetworkUtils.postDelayed(handler, pollTask, lock, delayTime, true);
			return true;
		}
		Context context = adapter.context;
		String[] permissions = BtUtils.getRequiredPermissions(context, true, true);
		// Missing permissions trigger a synchronous request broadcast, but only a missing
		// BLUETOOTH_CONNECT aborts; the scan goes ahead without the others.
		if (permissions.length != 0) {
			Intent request = new Intent("ACTION_CHECK_PERMISSIONS");
			request.putExtra("EXTRA_HINT", 1);
			LocalBroadcastManager.getInstance(context).sendBroadcastSync(request);

			if (ArrayUtils.contains(permissions, Manifest.permission.BLUETOOTH_CONNECT)) {
				return false;
			}
		}
		// Scans start only from state 1, so a running scan, a reconnect cycle or an off adapter
		// returns false.
		if (getState() == 1)
		{
			handler.removeCallbacks(pollTask);

			List<UUID> uuids = new ArrayList<>();
			// Saved devices without a catalog model add no UUID to the scan filter.
			for (BluetoothDevice device : devices) {
				DeviceTypes.DeviceModel model = DeviceTypes.catalog.findModel(
						null, null, device.getName(), device.getAddress());
				if (model != null)
					uuids.add(model.profileUuid);
			}
			UUID[] uarray = uuids.toArray(new UUID[0]);
			boolean success = adapter.startScan(50000, uarray, null);
			// A failed start leaves state 1, so pollTask tries again a second later.
			setState(success ? 2 : 1);
			return success;
		}
		return false;
	}

	/**
	 * In state 2 the adapter scan is stopped, and the listener's onScanStopped is what returns
	 * state to 1. The poll is cancelled in every case.
	 */
	public void stopConnecting() {
		if (state == 2) {
			adapter.stopScan();
		} else if (handler.hasMessages(0, lock)) {
			callback.onIdle();
		}
		handler.removeCallbacks(pollTask);
	}

	public void loadSavedDevices(boolean withExerciseDevice)
	{
		AppSettings settings = AppSettings.getInstance(adapter.context);

		// Room for the primary and the heart-rate device; unused slots stay null and
		// setDeviceAddresses skips them. lastAddress keeps its old value when no primary entry
		// exists.
		String[] addresses = new String[2];
		int index = 0;
		AppSettings.DeviceInfo entry = settings.findDevice(null);
		if (entry != null) {
			addresses[index++] = lastAddress = entry.address;
		}
		if (withExerciseDevice) {
			AppSettings.DeviceInfo hrmEntry = settings.findDevice(BleUuids.HEART_RATE_ALIAS2);
			if (hrmEntry != null)
				addresses[index++] = hrmEntry.address;
		}
		setDeviceAddresses(addresses);
	}

	void addConnectedDevice(BluetoothDevice device) {
		addDeviceIfAbsent(connectedDevices, device);
	}

	/**
	 * Reposts itself every second while the adapter is off, or while state is 1 with no active
	 * scan and connectDevices(0) fails; && binds tighter than ||, so connectDevices runs only with
	 * the adapter on.
	 */
	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			if (!isBluetoothEnabled() || isScanning() && !isScanActive() && !connectDevices(0)) {
				handler.postDelayed(this, 1000L);
			}
		}
	};

	public boolean isBluetoothEnabled() {
		return adapter.isEnabled();
	}

	public boolean isScanning() {
		return getState() == 1;
	}

	public boolean isKnownDeviceConnected() {
		if (!TextUtils.isEmpty(lastAddress))
			return isAddressConnected(lastAddress);
		return false;
	}

	/**
	 * True only in state 1 with saved devices and no active scan, when the given address, or with
	 * an empty address any saved device, is missing from connectedDevices.
	 */
	public boolean needsReconnect(String address) {
		if (!isScanning() || devices.isEmpty()) {
			return false;
		}
		if (isScanActive())
			return false;
		if (TextUtils.isEmpty(address)) {
			if (allDevicesConnected())
				return false;
		} else if (isAddressConnected(address))
			return false;

		return true;
	}

	public int getState() {
		return suspended ? 3 : state;
	}

	public boolean isScanActive() {
		return adapter.isActive(true);
	}

	/** Stops and lets the adapter go: its receivers are unregistered. */
	void close() {
		stop();
		adapter.release();
	}

	public void stop()
	{
		// The scan is stopped before state 0 is set, so its late callbacks, which need state 2,
		// are ignored.
		stopConnecting();
		setState(0);
		adapter.reset();
	}

	/**
	 * Runs after a successful toggle unless setState reached 0 or 1 first. With the adapter on and
	 * no scan, state goes to 1 and a scan is scheduled 1 ms later; with an active scan nothing
	 * changes; otherwise state goes to 0.
	 */
	private final Runnable resetTask = new Runnable() {
		@Override
		public void run() {
			int compat = adapter.getState();
			if (compat == BluetoothAdapter.STATE_ON) {
				if (isScanActive())
					return;
				setState(1);
				connectDevices(1);
			}
			else {
				setState(0);
			}
		}
	};

	/**
	 * Cycles the adapter: off then on when it is enabled, just on when it is not. Refused during a
	 * cycle and, unless forced, in state 0 or with the adapter off. suspended is set first so
	 * getState reports 3 during stopConnecting, which makes onScanStopped leave state at 2.
	 */
	boolean reconnect(boolean force) {
		int currentState = getState();
		if (currentState == 3 || (!force && currentState == 0))
			return false;
		boolean enabled = isBluetoothEnabled();
		if (!force && !enabled)
			return false;
		suspended = true;
		stopConnecting();
		// Read after stopConnecting and before state 3 is set, so a failed toggle restores it.
		// A scan stopped above restores to state 1.
		int backState = state;
		setState(3);

		// The cycle's counter starts at 1; the adapter events then drive the rest through
		// adapterListener.
		boolean ok = tryConnect(!enabled, true);
		if (!ok) setState(backState == 2 ? 1 : backState);

		return ok;
	}
}
