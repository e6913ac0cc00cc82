/*
 * Polls accelerometer samples on the profile's Handler. startPolling selects index 1 and enters
 * state 3, and onDataChunk for type 1 reports message 120 and posts pollTask at once on success.
 * storeRecord and handleSettings feed results into handleResult, which re-queues pollTask after
 * the mode's delay and sends valid samples as message 121. stopPolling clears the queue, selects
 * index 0 and sends message 122 if polling was active.
 */
package com.branotix.bluetooth.le.profile.jpod;

import android.os.Handler;
import ble.BleEnvironment;

public class JPodTimedSession extends AbstractJPodProfile {
	private AccelSample pending;
	private int state;
	private int pollMode = 1;
	private int pollRetryCount;
	
	public JPodTimedSession(JPodServiceManager mng) {
		super(2, mng);
	}

	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// While polling, the task posts itself again whenever the chosen send call returns
			// false; after a true result it is re-posted by scheduleNextPoll.
			if (state ==  3  && !isConnectionReady()) {
				getHandler().post(this);
			}
		}
	};
	
	private boolean isConnectionReady() {
		// Whether a pending currentRequest is resent, and which address it must have, depends on
		// BleEnvironment.getEnabled(); otherwise sendFinish or sendAccelRequest is used.
		if (BleEnvironment.getEnabled()) {
			if (currentRequest!=null && currentRequest.address==16777215) {
				return sendCurrent();
			}
			return sendFinish();
		}
		
		if (currentRequest!=null && currentRequest.address==16777212) {
			return sendCurrent();
		}
		
		return sendAccelRequest();
	}
	
	// Poll delay in milliseconds for modes 0..2, -1 for any other mode.
	public int getPollDelay(int mode) {
		switch (mode) {
		case 0:
				return 0;
		case 1:
			return 20;
		case 2:
			return 100;
		}
		return -1;
	}
	
	private void handleResult(int status) {
		// The next poll is queued before the status is checked, so a failed result does not stop
		// polling.
		scheduleNextPoll(false);
		
		if (status == 0) {
			AccelSample sample = ((JPodServiceManager) manager).state.lastAccel;
			if (!sample.isValid()) return;
			pending = new AccelSample(sample);
			manager.sendMessage(121, 0, 0, pending);
		}
	}
	
	private void scheduleNextPoll(boolean now) {
		Handler h = getHandler();
		// Any queued pollTask is removed first so polls do not stack; for example, mode 2 waits
		// 100 ms, while mode 0 posts at once.
		h.removeCallbacks(pollTask);
		int delay = getPollDelay(pollMode);
		if (now || delay <= 0) {
			h.post(pollTask);
		} else {
			h.postDelayed(pollTask, delay);
		}
	}
	
	/**
	 * Sets the poll mode and switches to the polling state; if not idle,
	 * retries later up to four times.
	 * @return 0, or 101 if the index could not be set.
	 */
	public int startPolling(final int mode) {
		// While polling, the call returns 0 and pollMode is left unchanged.
		if (state==3) return 0;
		
		// When not idle, up to four retries are posted 2000 ms apart, each returning 0; on the
		// fifth call the counter resets and setup goes ahead.
		if (state!=1) {
			// retry later
			if (pollRetryCount++ < 4) {
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						startPolling(mode);
					}
				}, 2000);
				return 0;
			}
			pollRetryCount = 0;
		}
		
		// The failure goes through onDataChunk, which sends message 120 with error 101 and sets
		// state 0.
		if (!setIndex(1)) {
			onDataChunk(1, 101);
			return 101;
		}
		
		// Modes outside 0..2 fall back to 1, which is 20 ms.
		pollMode = (mode < 0 || mode >= 3)
				? 1:mode;
		state = 3;
		
		return 0;
	}
	
	public void stopPolling() {
		getHandler().removeCallbacks(pollTask);
		setIndex(0);
		if (state == 3) {
			manager.sendMessage(122, 0, 0, null);
		}
		state = 0;
	}
	
	@Override
	public void release() {
		stopPolling();
		super.release();
	}
	
	@Override
	protected void cancelPoll() {
		super.cancelPoll();
		// Marking idle lets startPolling proceed without the retry delay.
		state = 1;
		startPolling(pollMode);		
	}
	
	@Override
	protected void onDataChunk(int type, int err) {
		super.onDataChunk(type, err);
		if (type == 1) {
			// Success starts polling at once; any error leaves state 0, so a later startPolling
			// goes through the retry path.
			if (!BleEnvironment.getEnabled() && err==0 && !((JPodServiceManager) manager).state.isStatusZero()) {
				err = 5;  // because status is not 0
			}
			manager.sendMessage(120, err, 0, null);
			if (err == 0) {
				state = 3;
				scheduleNextPoll(true);
			} else {
				state = 0;
			}
		}
	}
	
	@Override
	protected void onActivated() {
		super.onActivated();
		// Each activation starts at mode 1 with a fresh retry budget.
		pollMode = 1;
		pending = null;
		pollRetryCount = 0;
	}
	
	@Override
	protected void storeRecord(byte[] data, int err) {
		super.storeRecord(data, err);
		handleResult(err);
	}
	
	@Override
	protected void handleSettings(byte[] data, int err) {
		super.handleSettings(data, err);
		// Settings results reach handleResult only once isReady() holds.
		if (!isReady()) return;
		handleResult(err);
	}
}
