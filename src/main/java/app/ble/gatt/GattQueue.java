/*
 * Runs GattOperations one at a time from a FIFO queue. drain enqueues and starts the head unless
 * it is already in flight, then arms a timeout on the connection's Handler. completeHead is called
 * with a GATT result or by that timeout, and either finishes the head or restarts it, then starts
 * whatever comes next. release nulls the handler, so it must be the last call.
 */
package app.ble.gatt;

import android.os.Handler;
import android.os.SystemClock;

import java.util.LinkedList;
import java.util.Queue;

import app.ble.gatt.GattOperations.GattOperation;
import util.NetworkUtils;

public class GattQueue {
	private Handler handler;
	private final Queue<GattOperations.GattOperation> queue = new LinkedList();
	/**
	 * Last send and completion times: index 1 for priority operations, 0 for the rest.
	 */
	private final Timing[] timings = {new Timing(), new Timing()};
	// Reports a timeout (status 203) for the operation at the head of the queue.
	private final Runnable timeoutTask = new Runnable() {
		public void run() {
			GattOperation current = GattQueue.this.queue.peek();
			if (current != null) {
				completeHead(current.getTarget(), 203, null);
			}
		}
	};

	public final class Timing {
		public long sentAt;
		public long completedAt;
	}

	/**
	 * Shares the connection's Handler, so timeouts run on its thread.
	 */
	GattQueue(BleGattConnection device) {
		this.handler = device.handler;
	}

	/**
	 * Replaces any pending timeout; posted with GattOperations.class as token so clear and release
	 * can cancel it.
	 */
	private void scheduleTimeout(int timeout) {
		this.handler.removeCallbacks(this.timeoutTask);
		if (timeout > 0) {
			NetworkUtils.postDelayed(this.handler, this.timeoutTask, GattOperations.class, timeout);
		}
	}

	private void sendNext() {
		if (size() != 0) {
			drain(null);
		}
	}

	// Returns 0 when the head operation is running or the queue is idle, 101 when starting it failed.
	int drain(GattOperation newOp) {
		// A start that throws counts as a failed start; a failed head is removed without its
		// complete being called.
		synchronized (this.queue) {
			if (newOp != null) {
				this.queue.offer(newOp);
			}
			if (isBusy()) {
				return 0;
			}
			GattOperation next = this.queue.peek();
			if (next == null) {
				return 0;
			}
			boolean started = false;
			try {
				started = next.start();
			} catch (Exception ex) {
			}
			if (started) {
				scheduleTimeout(next.timeout);
				return 0;
			}
			this.queue.poll();
			return 101;
		}
	}

	int size() {
		int size;
		synchronized (this.queue) {
			size = this.queue.size();
		}
		return size;
	}

	boolean isBusy() {
		synchronized (this.queue) {
			GattOperation next = this.queue.peek();
			return next != null && next.fired;
		}
	}

	/**
	 * Finishes the head when type is null or matches it; returns false when the queue is empty or
	 * the type differs, leaving the head running.
	 */
	boolean completeHead(Object target, int status, Class<? extends GattOperations.GattOperation> type) {
		GattOperation current;
		synchronized (this.queue) {
			current = this.queue.peek();
			if (current == null) {
				return false;
			}
			if (type == null || type.isInstance(current)) {
				this.handler.removeCallbacks(this.timeoutTask);
				// Success or an exhausted head completes it; otherwise fired is cleared and drain
				// restarts the same head.
				if (status == 0 || current.isExhausted()) {
					Timing timing = this.timings[current.isPriority() ? 1 : 0];
					timing.sentAt = current.sentAt;
					timing.completedAt = SystemClock.elapsedRealtime();
					this.queue.poll().complete(target, status);
				} else {
					current.fired = false;
					int result = drain(null);
					// The retry is in flight, so the result is held back.
					if (result == 0) {
						return true;
					}
					// The restart failed and drain already removed the head, so the caller
					// receives the original status.
					current.complete(target, status);
				}
			} else {
				return false;
			}
		}
		// Runs outside the lock to start whatever is now at the head.
		sendNext();
		return true;
	}

	/**
	 * Nulls the handler, so the queue is unusable afterwards; clear keeps it.
	 */
	void release() {
		this.handler.removeCallbacksAndMessages(GattOperations.class);
		this.handler = null;
		synchronized (this.queue) {
			this.queue.clear();
		}
	}

	void clear() {
		if (this.handler != null) {
			this.handler.removeCallbacksAndMessages(GattOperations.class);
		}
		synchronized (this.queue) {
			this.queue.clear();
		}
	}
}
