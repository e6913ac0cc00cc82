/*
 * Runs Bluetooth LE scans through the legacy BluetoothAdapter.startLeScan API and reports adapter
 * state, bonding, pairing and scan results to a single ScanListener. The listener is never called
 * directly: broadcasts and scan callbacks post messages to ScanHandler, which calls the listener
 * on its own Looper thread and also ends a scan when the scheduled stop message arrives. A scan
 * result passes through parseAdvertisement, then acceptDevice, which records it in a static list
 * shared by all instances, then the optional ScanFilter. The scanning flag, the result count and
 * the pending stop message tie startScan, stopScan and the broadcast receiver together. init,
 * called from the constructor, must run first because it creates the shared list the receiver
 * locks on.
 */
package ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.fitness.DeviceTypes;

import logging.Logger;

import util.LinkUtils;

import util.NetworkUtils;

import util.ProfileMessages;

@SuppressWarnings("deprecation")
public class BleManager {
	private static final String logTag = "a";
	/**
	 * Counts every scan result received while scanning, connectable or not; startScan and
	 * adapter-off reset it, and stopScan reads it to decide whether to store the fingerprint.
	 */
	private static int scanResultCount;
	/**
	 * Elapsed-realtime time of the most recent successful startScan, shared across instances.
	 */
	private static long scanStartTime;

	private final BluetoothAdapter adapter;
	/**
	 * Static, so devices accepted by any instance collect here; init creates it once, and every
	 * access synchronizes on the list itself.
	 */
	private static List<BluetoothDevice> scannedDevices;

	/**
	 * Created lazily by registerReceiver or startScan; every listener callback and the scheduled
	 * scan stop go through it.
	 */
	private ScanHandler handler;
	public Context context;
	private boolean receiverRegistered;
	/**
	 * True from a successful startScan until stopScan or adapter off; it gates result counting and
	 * delivery in leScanCallback.
	 */
	private boolean scanning;

	private ScanFilter scanFilter;
	private ScanListener listener;

	public BleManager(Context context) {
		// Holding the application context means the receiver registered on it is not tied to the
		// lifetime of the passed context.
		this.context = context.getApplicationContext();
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		init();
	}

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state, previousState;
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
				previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, Integer.MIN_VALUE);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						// Adapter off: drop the recorded devices, reset scan state and discard
						// every pending message, including the scheduled stop and queued
						// callbacks; notifyState below posts after this removal, so the state
						// change itself still reaches the listener.
						synchronized (scannedDevices) {
							scannedDevices.clear();
						}
						scanning = false;
						scanResultCount = 0;
						handler.removeCallbacksAndMessages(null);
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						// isActive(false) also counts classic discovery, but stopScan returns
						// early unless the LE scan flag is set.
						if (isActive(false))
							stopScan();
						break;
					default:
						break;

				}
				notifyState(state, previousState);
			}
			else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
				// The pairing variant travels as arg1 and the device as obj; the listener runs
				// later on the handler's thread.
				NetworkUtils.sendMessage(handler, ScanHandler.MSG_PAIRING_REQUEST,
						intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE),
						0, intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), 0);
			}
			else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
				previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
				// Bond broadcasts without a state extra are dropped.
				if (state != Integer.MIN_VALUE)
					NetworkUtils.sendMessage(handler, ScanHandler.MSG_BOND_STATE_CHANGED, state, previousState,
							intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), 0);
			}
		}
	};

	/**
	 * Walks the advertisement as length-type-data records, appending each 16-bit service UUID, and
	 * returns whether a Flags record had either low bit set. Example: bytes 02 01 06 03 03 0D 18
	 * give a Flags record holding 0x06, and 0x06 & 0x03 = 2, so connectable is true; then a UUID
	 * record where count = 2 / 2 = 1 and the little-endian short 0x180D is passed to
	 * buildStandardUuid.
	 */
	static boolean parseAdvertisement(byte[] advertisedData, List<UUID> uuids) {
		boolean connectable = false;
		try {
			ByteBuffer buffer = ByteBuffer.wrap(advertisedData);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			while (buffer.remaining() > 0) {
				// A zero length byte is an empty record, and the loop moves on to the next byte.
				int length = buffer.get() & 0xFF;
				if (length == 0)
					continue;
				int type = buffer.get() & 0xFF;
				// From here length counts only the data bytes after the type byte.
				length --;
				if (length == 0)
					continue;
				switch (type) {
					case 0x01: { // Flags
						byte flags = buffer.get();
						connectable = (flags & 0x03) != 0;
						--length;
					}break;
					case 0x02: // Partial list of 16-bit UUIDs
					case 0x03: { // Complete list of 16-bit UUIDs
						// An odd data length leaves one byte over, which the skip below consumes.
						int count = length / 2;
						for (int i=0; i<count; ++i) {
							uuids.add(BleUuids.buildStandardUuid(0xFFFF & buffer.getShort()));
							length -= 2;
						}
					}break;
					default:
						break;
				}
				// Skipping unread data keeps the walk aligned to the next record for unknown types
				// and leftover bytes.
				if (length > 0)
					buffer.position(buffer.position()+length);
			}
		}
		catch (Exception ignore) {}
		return connectable;
	}

	private static class ScanHandler extends Handler {
		private static final int MSG_STATE_CHANGE = 100;
		private static final int MSG_SCAN_START = 101;
		private static final int MSG_DEVICE_FOUND = 102;
		private static final int MSG_PAIRING_REQUEST = 110;
		private static final int MSG_BOND_STATE_CHANGED = 111;
		private static final int MSG_SCAN_STOP = 109;

		/**
		 * Weak, so queued messages do not keep a released manager reachable; messages arriving
		 * after it is collected, or with no listener set, are dropped.
		 */
		private final WeakReference<BleManager> manager;

		ScanHandler(BleManager manager) {
			this.manager = new WeakReference<>(manager);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			BleManager mgr = manager.get();
			if (mgr == null || mgr.listener == null)
				return;

			switch (msg.what) {
				case MSG_STATE_CHANGE:
					mgr.listener.onStateChanged(msg.arg1, msg.arg2);
					break;
				case MSG_BOND_STATE_CHANGED:
					mgr.listener.onBondStateChanged((BluetoothDevice) msg.obj, msg.arg1, msg.arg2);
					break;
				case MSG_PAIRING_REQUEST:
					mgr.listener.onPairingRequest((BluetoothDevice) msg.obj, msg.arg1);
					break;
				// arg1 is 1 for start and 0 for stop, as set by notifyScanning.
				case MSG_SCAN_START:
					if (msg.arg1 == 1)
						mgr.listener.onScanStarted();
					else
						mgr.listener.onScanStopped();
					break;
				case MSG_DEVICE_FOUND:
					// obj pairs the device with its UUID list, as built in notifyDeviceFound.
					ProfileMessages.ProfileValue pv = (ProfileMessages.ProfileValue) msg.obj;
					mgr.listener.onDeviceFound((BluetoothDevice) pv.first, msg.arg1, (List<UUID>) pv.second);
					break;
				// Posted by startScan so the scan ends after its window; stopScan then runs on
				// this handler's thread.
				case MSG_SCAN_STOP:
					mgr.stopScan();
					break;
			}
		}
	}

	/**
	 * Applied after acceptDevice, so a device it rejects is still kept in the shared device list
	 * but never reaches the listener.
	 */
	public interface ScanFilter {
		boolean accept(String deviceName, String macAddress, List<UUID> characteristicUuids);
	}

	/**
	 * Every callback defaults to doing nothing, so subclasses override only the ones they need.
	 */
	public static abstract class ScanListener {
		public void onPairingRequest(BluetoothDevice device, int pairingVariant) {}

		public void onBondStateChanged(BluetoothDevice device, int bondState, int previousBondState) {}

		public void onStateChanged(int state, int previousState) {}

		public void onDeviceFound(BluetoothDevice device, int rssi, List<UUID> uuids) {}

		public void onScanStopped() {}

		public void onScanStarted() {}
	}

	@SuppressLint("MissingPermission")
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Counting happens before the connectable check, so stopScan sees non-connectable
			// advertisements too.
			if (scanning) {
				scanResultCount++;
			}
			List<UUID> uuid = new ArrayList<>();
			boolean connectable = parseAdvertisement(scanRecord, uuid);
			// Non-connectable advertisements and results arriving after stopScan are not reported.
			if (connectable && scanning)
				notifyDeviceFound(device, rssi, uuid);
		}
	};

	private String buildFingerprint() {
		// Falls back to a prefix plus Build.ID when the build fingerprint is empty, then encodes
		// it with LinkUtils so it can be compared with the stored value.
		String fingerPrint = Build.FINGERPRINT;
		if (TextUtils.isEmpty(fingerPrint))
			fingerPrint = "DUMMY_" + Build.ID;
		return LinkUtils.encode(fingerPrint);
	}

	/**
	 * Removes the stored fingerprint and the flag written with it once the current build
	 * fingerprint no longer matches; skipped on API 22 and below, like storeFingerprint.
	 */
	private void clearStaleFingerprint() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String savedFp = settings.getString("KEY_SYS_FINGERPRINT", null);
		if (savedFp != null) {
			if (!savedFp.equals(buildFingerprint()))
				settings.edit()
						.remove("KEY_SYS_FINGERPRINT")
						.remove("KEY_BLE_SCANWOLBS")
						.apply();
		}
	}

	@SuppressLint("MissingPermission")
	private boolean acceptDevice(BluetoothDevice device) {
		boolean accept;
		int type = device.getType();
		// Uppercased with a fixed locale so the prefix test below ignores case and is unaffected
		// by the default locale.
		String address = device.getAddress().toUpperCase(Locale.US);
		// Classic-only and unknown devices are rejected.
		accept = type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL;
		// When BleEnvironment is not enabled, a device is accepted only if
		// DeviceTypes.isEnabledFor passes and its address has this prefix.
		if (accept && !BleEnvironment.getEnabled())
			accept = DeviceTypes.isEnabledFor(context, 0) && address.startsWith("00:18:8C");
		if (accept) {
			// BluetoothDevice equality is by address; removing the equal entry before adding keeps
			// one entry per device, with the latest object at the end.
			BluetoothDevice dup = null;
			synchronized (scannedDevices) {
				for (BluetoothDevice d : scannedDevices) {
					if (d.equals(device)) {
						dup = d;
						break;
					}
				}
				if (dup != null)
					scannedDevices.remove(dup);
				scannedDevices.add(device);
			}
		}
		return accept;
	}

	private void notifyState(int state, int previous) {
		// State and previous state travel as arg1 and arg2.
		if (listener != null)
			NetworkUtils.sendMessage(handler, ScanHandler.MSG_STATE_CHANGE, state, previous, null, 0);
	}

	@SuppressLint("MissingPermission")
	private void notifyDeviceFound(BluetoothDevice device, int rssi, List<UUID> uuids) {
		if (listener == null)
			return;
		String deviceName = device.getName();
		String macAddress = device.getAddress();
		boolean accept;
		// acceptDevice records the device before the caller's filter sees the name, address and
		// advertised UUIDs; the name may be null.
		accept = acceptDevice(device);
		if (accept)
			if (scanFilter != null)
				accept = scanFilter.accept(deviceName, macAddress, uuids);
		if (accept) {
			ProfileMessages.ProfileValue pv =
					new ProfileMessages.ProfileValue(device, uuids);
			NetworkUtils.sendMessage(handler, ScanHandler.MSG_DEVICE_FOUND, rssi, 0, pv, 0);
		}
	}

	private void notifyScanning(boolean start) {
		if (listener != null)
			NetworkUtils.sendMessage(handler, ScanHandler.MSG_SCAN_START, (start?1:0), 0, null, 0);
	}

	/**
	 * The flag means repeated init calls register the receiver only once.
	 */
	protected void registerReceiver() {
		if (!receiverRegistered) {
			if (handler == null)
				handler = new ScanHandler(BleManager.this);

			IntentFilter actionFilter = new IntentFilter();
			actionFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			actionFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			actionFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			context.registerReceiver(stateReceiver, actionFilter);
			receiverRegistered = true;
		}
	}

	/**
	 * Stops only an LE scan in progress, unregisters the receiver and drops every queued message,
	 * including the onScanStopped just posted; unlike reset, it keeps the shared device list.
	 */
	public void release() {
		if (isActive(true))
			stopScan();
		unregisterReceiver();
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	public void reset() {
		synchronized (scannedDevices) {
			scannedDevices.clear();
		}
		release();
	}

	public void setScanListener(ScanListener listener) {
		this.listener = listener;
	}

	/**
	 * Scans without a service UUID filter.
	 */
	public boolean startScan(int scanWindowMs, ScanFilter filter) {
		return startScan(scanWindowMs, null, filter);
	}

	@SuppressLint("MissingPermission")
	public boolean startScan(int scanWindowMs, UUID[] uuids, ScanFilter filter) {
		// Returns false with an error log when BtUtils reports any missing permission, and returns
		// false when the adapter is off.
		String[] permissions = BtUtils.getRequiredPermissions(context, true, true);
		if (permissions.length != 0) {
			String message = "Need permissions for BLE " + Arrays.toString(permissions);
			Logger.error(logTag, "[BLE:MGR] startDiscovery error! " + message);
			return false;
		}

		if (!adapter.isEnabled())
			return false;

		// A zero or negative window falls back to 40000 ms.
		if (scanWindowMs <= 0)
			scanWindowMs = 40 * 1000;
		if (handler == null)
			handler = new ScanHandler(BleManager.this);
		scanFilter = filter;
		// The count restarts with each call, so stopScan judges only the latest scan.
		scanResultCount = 0;

		boolean started;
		started = adapter.startLeScan(uuids, leScanCallback);

		if (started) {
			scanStartTime = SystemClock.elapsedRealtime();
			// onScanStarted is posted only on the change from not scanning to scanning.
			if (!scanning) {
				scanning = true;
				notifyScanning(true);
			}
			// Schedules the stop with scanWindowMs as the last argument; stopScan removes any stop
			// message still pending.
			NetworkUtils.sendMessage(handler, ScanHandler.MSG_SCAN_STOP, 0, 0, null, scanWindowMs);
		}
		return started;
	}

	protected void unregisterReceiver() {
		if (receiverRegistered) {
			receiverRegistered = false;
			context.unregisterReceiver(stateReceiver);
		}
	}
	
	/**
	 * Returns false when no scan is flagged, or on API 31 and above without BLUETOOTH_SCAN, in
	 * which case the flag stays set.
	 */
	public boolean stopScan() {
		if (!scanning)
			return false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
				ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
						!= PackageManager.PERMISSION_GRANTED)
			return false;

		try {
			handler.removeMessages(ScanHandler.MSG_SCAN_STOP);
			adapter.stopLeScan(leScanCallback);
		} catch (Exception ignored) {
		} finally {
			// Runs even if stopLeScan throws, so the flag is cleared and onScanStopped is posted
			// either way.
			scanning = false;
			notifyScanning(false);
		}

		// A scan that received results while location services were off is recorded with the
		// current build fingerprint, which clearStaleFingerprint discards once that fingerprint
		// changes.
		if (scanResultCount > 0 && !BtUtils.isLocationEnabled(context))
			storeFingerprint();
		return true;
	}

	private void storeFingerprint() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
			return;
		SharedPreferences settings =
				PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("KEY_SYS_FINGERPRINT", buildFingerprint())
				.putBoolean("KEY_BLE_SCANWOLBS", true)
				.apply();
	}

	@SuppressLint("MissingPermission")
	public boolean disableBluetooth() {
		// Returns false when BtUtils reports missing permissions; otherwise returns the adapter's
		// answer to the disable request.
		String[] permissions = BtUtils.getRequiredPermissions(context, false, true);
		if (permissions.length != 0) {
			String message = "Need permissions for BLE " + Arrays.toString(permissions);
			Logger.error(logTag, "[BLE:MGR] disableBluetooth error! " + message);
			return false;
		}
		return adapter.disable();
	}

	@SuppressLint("MissingPermission")
	public boolean enableBluetooth() {
		// An adapter that is already on returns true without any permission check.
		if (!isEnabled()) {
			String[] permissions = BtUtils.getRequiredPermissions(context, false, true);
			if (permissions.length != 0) {
				String message = "Need permissions for BLE " + Arrays.toString(permissions);
				Logger.error(logTag, "[BLE:MGR] enableBluetooth error! " + message);
				return false;
			}
			return adapter.enable();
		}
		return true;
	}

	public BluetoothDevice getRemoteDevice(String address) {
		return adapter.getRemoteDevice(address);
	}

	public static BluetoothDevice[] getScannedDevices() {
		BluetoothDevice[] devices;
		// Copies under the lock so callers get a snapshot; a BleManager must have been constructed
		// first, because init creates the list.
		synchronized (scannedDevices) {
			devices = scannedDevices.toArray(new BluetoothDevice[scannedDevices.size()]);
		}
		return devices;
	}

	public static long getScanStartTime() {
		return scanStartTime;
	}

	public int getState() {
		return adapter.getState();
	}

	public void init() {
		// Only the first instance creates the list and checks the stored fingerprint; later
		// instances only register their receiver.
		if (scannedDevices == null) {
			scannedDevices = new ArrayList<>();
			clearStaleFingerprint();
		}
		registerReceiver();
	}

	public boolean isActive(boolean now) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
				ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
						!= PackageManager.PERMISSION_GRANTED)
			return false;

		// With now set, only this manager's LE scan counts; otherwise classic discovery also
		// counts. Without BLUETOOTH_SCAN on API 31 and above, the method answers false.
		return now ? scanning : (scanning || adapter.isDiscovering());
	}

	public boolean isEnabled() {
		return adapter.isEnabled();
	}
}
