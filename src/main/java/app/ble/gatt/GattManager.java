/*
 * Runs BLE connection attempts for several devices one at a time, keeping entries in a list whose
 * order decides which device connects next. No attempt starts while any entry is in a busy state.
 * The manager installs itself as each connection's state listener and forwards every result to the
 * listener the connection had before. It then reorders the entry and schedules the next attempt
 * one second later on its Handler. init must run before addDevice or any other method, since it
 * creates the entry list and the handler, and release discards both.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import com.branotix.bluetooth.le.BleDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ble.BleManager;

public class GattManager implements ConnectionCallback {
	// Masks over connection states (1 << state); FLAG_AUTO_CONNECT is also passed as connect flags on later attempts.
	private static final int FLAG_AUTO_CONNECT = 4;
	/**
	 * Selects state 1; also the connect flags for an entry's first attempt since the last scan
	 * reset.
	 */
	private static final int FLAG_BT_WANT_ON = 2;
	/**
	 * Selects state 0, the disconnected entries that wait for a turn to connect.
	 */
	private static final int FLAG_CONNECTING = 1;
	/**
	 * Selects states 1 and 3; while any entry is in either, connectNext starts nothing.
	 */
	private static final int BUSY_STATE_MASK = 2 | 8;
	/**
	 * Retry budget restored after a connect or a spent budget; at 1, a disconnect drops it to 0
	 * and sends the entry to the back of the list.
	 */
	private static final int MAX_RECONNECTS = 1;
	/**
	 * reconnect sets retriesLeft to this plus one, so after 4 the disconnects leaving 3, 2 and 1
	 * keep the entry in front, and the one leaving 0 sends it to the back.
	 */
	private static final int MAX_RETRIES = 3;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Connection order: connectNext takes the first waiting entry, and reorderEntry moves entries
	 * to the front or back.
	 */
	private List<DeviceEntry> entries;
	private Handler handler;
	/**
	 * Scan start time last seen from BleManager; when it changes, every entry's started flag is
	 * cleared so each device's next attempt uses first-attempt flags.
	 */
	private long lastResetTime;

	/**
	 * Per-device bookkeeping; closing makes the next turn disconnect instead of connect and makes
	 * the following disconnect remove the entry.
	 */
	private class DeviceEntry {
		final ConnectionCallback callback;
		final BleGattConnection connection;
		BleDevice bleDevice;
		int timeout;
		boolean closing;
		boolean started;
		int attempts;
		int retriesLeft;

		DeviceEntry(BleGattConnection connection, BleDevice bleDevice, int timeout) {
			this.retriesLeft = MAX_RECONNECTS;
			this.connection = connection;
			this.bleDevice = bleDevice;
			this.timeout = timeout;
			// Captured before addDevice installs the manager as listener, so results can be
			// forwarded to it and disconnectEntry can restore it.
			this.callback = connection.getStateListener();
		}
	}

	private GattManager() {
	}

	public static GattManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Matches by identity; returns null for connections that were never added or were removed.
	 */
	private DeviceEntry findEntry(BleGattConnection connection) {
		for (DeviceEntry entry : this.entries) {
			if (entry.connection == connection) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Collects entries whose state bit (1 << state) is in stateMask, reusing out after clearing
	 * it; e.g. state 3 gives 8, which BUSY_STATE_MASK matches.
	 */
	private List<DeviceEntry> filterByState(int stateMask, List<DeviceEntry> out) {
		out = out == null ? new ArrayList<>(this.entries.size()) : out;
		out.clear();
		Iterator<DeviceEntry> it = this.entries.iterator();
		while (it.hasNext()) {
			DeviceEntry entry = it.next();
			if (((1 << entry.connection.getState()) & stateMask) != 0) {
				out.add(entry);
			}
		}
		return out;
	}

	private boolean connectNext() {
		return connectNext(false);
	}

	/**
	 * Returns true when an attempt or a closing disconnect was issued; false when another entry is
	 * busy, none waits, or the adapter is off.
	 */
	private boolean connectNext(boolean immediate) {
		List<DeviceEntry> active = filterByState(BUSY_STATE_MASK, null);
		if (active.size() != 0) {
			return false;
		}
		// Reusing active is harmless only because it was just found empty.
		List<DeviceEntry> candidates = filterByState(FLAG_CONNECTING, active);
		if (candidates.size() == 0) {
			return false;
		}
		long scanStart = BleManager.getScanStartTime();
		if (this.lastResetTime != scanStart) {
			this.lastResetTime = scanStart;
			for (DeviceEntry e : this.entries) {
				e.started = false;
			}
		}
		DeviceEntry next = candidates.get(0);
		next.connection.getName();
		// connectImmediately clears closing, so even a cancelled entry is connected rather than
		// disconnected.
		if (immediate) {
			next.closing = false;
		}
		// A cancelled entry is disconnected on its turn; the resulting state-0 callback then
		// removes it.
		if (next.closing) {
			next.connection.disconnect();
			return true;
		}
		if (this.adapter.isEnabled()) {
			int flags = !next.started ? FLAG_BT_WANT_ON : FLAG_AUTO_CONNECT;
			boolean result = next.connection.connect(next.bleDevice, next.timeout, flags);
			// started is set only on success, so a refused attempt is retried with first-attempt
			// flags.
			if (result) {
				next.started = true;
			}
			return result;
		}
		return false;
	}

	/**
	 * Forwards every result for a registered connection to its original listener, then requeues
	 * the entry and schedules the next attempt after 1000 ms.
	 */
	@Override
	public void onConnectionResult(BleGattConnection device, BleDevice bleDevice, int status, int state) {
		DeviceEntry entry = findEntry(device);
		if (entry == null) {
			return;
		}
		// A disconnect reported while still connecting is treated as GATT error 133.
		if (state == 0 && status == 0 && device.getState() == 1) {
			status = 133;
		}
		if (entry.callback != null) {
			entry.callback.onConnectionResult(device, bleDevice, status, state);
		}
		switch (state) {
			// Disconnected: closing entries are removed; others spend one retry and go to the
			// front while retries remain, e.g. retriesLeft 2 becomes 1 and the entry is tried
			// next; a budget below zero is restored.
			case 0:
				if (entry.closing) {
					removeEntry(entry);
				} else {
					int retriesLeft = entry.retriesLeft - 1;
					entry.retriesLeft = retriesLeft;
					boolean front = retriesLeft > 0;
					if (retriesLeft < 0) {
						entry.retriesLeft = MAX_RECONNECTS;
					}
					reorderEntry(entry, front);
				}
				// The delay applies after both removal and requeueing, so the next device starts
				// only after this callback has returned.
				this.handler.postDelayed(new Runnable() {
					public void run() {
						connectNext();
					}
				}, 1000L);
				return;
			// Connected: the budget is restored and the entry moves to the back so other waiting
			// devices get their turn.
			case 2:
				entry.retriesLeft = MAX_RECONNECTS;
				entry.attempts = 0;
				reorderEntry(entry, false);
				this.handler.postDelayed(new Runnable() {
					public void run() {
						connectNext();
					}
				}, 1000L);
				return;
			// Other states only reach the forwarded callback.
			default:
				return;
		}
	}

	private void removeEntry(DeviceEntry entry) {
		disconnectEntry(entry);
		this.entries.remove(entry);
	}

	/**
	 * Also drops every pending post on the handler, including scheduled connectNext calls.
	 */
	private void disconnectAll() {
		for (DeviceEntry entry : this.entries) {
			disconnectEntry(entry);
		}
		this.entries.clear();
		this.handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Only restores the listener captured at registration; no disconnect is issued here.
	 */
	private void disconnectEntry(DeviceEntry entry) {
		entry.connection.setStateListener(entry.callback);
	}

	private void reorderEntry(DeviceEntry entry, boolean toFront) {
		// With zero or one entry the order cannot change, so nothing is moved.
		if (entry == null || this.entries.size() <= 1) {
			return;
		}
		this.entries.remove(entry);
		if (toFront) {
			this.entries.add(0, entry);
		} else {
			this.entries.add(entry);
		}
	}

	/**
	 * Null arguments are ignored; re-adding a connection replaces its entry and resets its
	 * counters and flags.
	 */
	public void addDevice(BleGattConnection device, BleDevice bleDevice, int timeout) {
		if (device == null || bleDevice == null) {
			return;
		}
		removeDevice(device);
		DeviceEntry entry = new DeviceEntry(device, bleDevice, timeout);
		// Must follow the entry's construction, or the entry would capture the manager itself as
		// the callback to forward to.
		device.setStateListener(this);
		this.entries.add(entry);
	}

	public boolean connectImmediately() {
		return connectNext(true);
	}

	/**
	 * Marks the entry so its disconnect result removes it instead of requeueing; the disconnect is
	 * issued even for unregistered connections.
	 */
	public void cancelDevice(BleGattConnection device) {
		DeviceEntry entry = findEntry(device);
		if (entry != null) {
			entry.closing = true;
		}
		device.disconnect();
	}

	/**
	 * A repeated call first tears down the previous registrations; the new Handler binds to the
	 * calling thread's Looper.
	 */
	public void init() {
		if (this.entries != null && this.handler != null) {
			disconnectAll();
		}
		this.entries = new ArrayList();
		this.handler = new Handler();
	}

	/**
	 * Acts only when state is 13, and then disconnects every entry in state 1 or 2.
	 */
	public void onAdapterEvent(int state, int newState) {
		if (state != 13) {
			return;
		}
		List<DeviceEntry> connected = filterByState(FLAG_AUTO_CONNECT | FLAG_BT_WANT_ON, null);
		Iterator<DeviceEntry> it = connected.iterator();
		while (it.hasNext()) {
			DeviceEntry entry = it.next();
			entry.connection.disconnect();
		}
	}

	/**
	 * Returns 10 for an unregistered connection, else 0; a connection not in state 0 is
	 * disconnected and its disconnect result requeues it at the front, while one already in state
	 * 0 is tried right away.
	 */
	public int reconnect(BleGattConnection device) {
		DeviceEntry entry = findEntry(device);
		if (entry == null) {
			return 10;
		}
		entry.retriesLeft = MAX_RETRIES + 1;
		entry.closing = false;
		if (device.getState() != 0) {
			device.disconnect();
		} else {
			connectNext();
		}
		return 0;
	}

	/**
	 * Afterwards init must be called again before any other method.
	 */
	public void release() {
		disconnectAll();
		this.entries = null;
		this.handler = null;
	}

	public void removeDevice(BleGattConnection device) {
		DeviceEntry entry = findEntry(device);
		if (entry != null) {
			removeEntry(entry);
		}
	}

	/**
	 * Holds the singleton, created on first use of getInstance.
	 */
	private static class InstanceHolder {
		private static final GattManager INSTANCE = new GattManager();
	}
}
