package com.branotix.fenvazo.ui.inspect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Pair;

import androidx.collection.ArrayMap;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;
import com.branotix.bluetooth.le.profile.commands.DeviceProfile;
import com.branotix.bluetooth.le.profile.commands.Q60Record;
import com.branotix.bluetooth.le.profile.commands.Q6xHRMeasure;
import com.branotix.ilib.service.SensorService;
import app.ble.callback.BleCallbacks;
import chart.ChartPoint;
import app.ble.gatt.BleGattConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Binds to {@link SensorService} and records the samples received from the sensor.
 */
public class SensorRecorder {

	public interface RecorderOwner {
		SensorRecorder getRecorder();
	}

	/**
	 * Lightweight sample holder backed by packed primitives.
	 * Implements {@link ChartPoint} for direct use as chart data.
	 */
	public static class Sample implements ChartPoint {
		/** Offset from {@link SensorRecorder#baseTimeMs} in milliseconds */
		private final int timeOffset;
		private final int value;
		private final short packed;
		private short flags;

		Sample (long time, int value, int type, int status, int flags) {
			this.value = value;
			// The offset is held as an int, so a sample's time must lie within about 24.8 days
			// (2^31 ms) of baseTimeMs.
			this.timeOffset = (int) (time - baseTimeMs);
			this.flags = (short) flags;
			// Status goes in the high byte and type in the low byte. For example, status 2 and
			// type 192 pack to 0x02C0, and status -1 with type 192 packs to 0xFFC0.
			this.packed = (short)( (status << 8) | (type & 0xFF) );
		}

		/**
		 * Copies value, type, status and flags, and gives the copy a new time.
		 */
		Sample (Sample sample, long time) {
			value = sample.value;
			timeOffset = (int) (time - baseTimeMs);
			flags = sample.flags;
			packed = sample.packed;
		}


		/**
		 * @return the time (in ms) at which the sample was recorded
		 */
		@Override
		public double getTime() {
			// baseTimeMs is static; start() sets it again only while no samples are held.
			return baseTimeMs + timeOffset;
		}

		/**
		 * @return the value, or {@link SensorRecorder#fallbackValue} for a zero value of type 193 or 194
		 */
		@Override
		public double getValueOrFallback() {
			double x = value;
			boolean zero = value == 0;

			if (getType() == 194 || getType() == 193) {
				if (zero) x = fallbackValue;
			}

			return x;
		}

		/** @see Sample#getType */
		public int getStatus() {
			// The byte cast sign-extends, so a status of -1 packed in the high byte reads back as
			// -1, not 255.
			return (byte) ((packed >>> 0x08) & 0xff);
		}

		public int getType() {
			return packed & 0xFF;
		}

		/** Bits 0x03 are set on the first sample after a gap. */
		@Override
		public int getFlags() {
			return flags;
		}
	}

	/**
	 * Callbacks for receiving sample data and the service state.
	 */
	public static class SampleListener extends BleCallbacks {
		/**
		 * Called when one or more samples are received.
		 *
		 * @param status the device status value
		 * @param type   the data type
		 * @param samples the new samples
		 */
		public void onSamples (int status, int type, Sample[] samples) {
			throw null;
		}

		/**
		 * Called with the service state once the service is connected.
		 *
		 * @param status the state value
		 */
		public void onStatus (int status) {
			throw null;
		}
	}

	private SampleListener listener;

	/**
	 * The reference timestamp (in ms) used to compute sample offsets.
	 */
	private static long baseTimeMs;
	/**
	 * Value returned by {@link Sample#getValueOrFallback} in place of a zero value.
	 */
	static double fallbackValue = 0;

	private static final String sourceKey = "i";

	private SensorService sensorService;
	private final Context context;
	private boolean bound;

	/**
	 * A value of -1 means no status has arrived since the last successful connection.
	 */
	private int status = -1;
	private long lastSampleTime;
	private int lastFlags;
	private List<Sample> samples;
	private boolean recording;

	private static final Sample[] EMPTY_SAMPLES = new Sample[0];
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			SensorService.SensorBinder binder = (SensorService.SensorBinder) service;
			sensorService = binder.getService();

			// Config mode is turned on here only if the sensor is already connected; setRecording
			// turns it on later otherwise.
			if (isConnected()) {
				sensorService.setUiConfigMode(true);
			}

			// The data listener is registered before PPG starts, so the first records are not
			// missed.
			sensorService.addDataListener(sensorListener);
			sensorService.startPpg(sourceKey);

			if (listener != null) {
				int state = sensorService.getSnrState();
				listener.onStatus(state);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing bound lets a later start() bind again.
			sensorService = null;
			bound = false;
		}
	};
	private final BleCallbacks sensorListener = new BleCallbacks() {

		// Returns peak-to-peak of the values. On an empty array the subtraction wraps to 1, but
		// buildSamples then creates no samples.
		private int maxRange(Q60Record.Q60Point[] array) {
			int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
			for (Q60Record.Q60Point v : array) {
				int r = (int) v.getValue();
				if (r < min) min = r;
				if (r > max) max = r;
			}
			return max - min;
		}

		// Only type 192 gets a level, for example a range of 45 gives 1. Other types, or null
		// points, give -1.
		private int computeLevel(int type, Q60Record.Q60Point[] values) {
			if (type == 192 && values != null) {
				int range = maxRange(values);
				int level; 
				if (range >= 100) level = 2;
				else if (range >= 30) level = 1;
				else level = 0;
				return level;
			} 
			return -1;
		}

		// Null points give an empty array. The level is stored as every sample's status and flags
		// start at 0.
		private Sample[] buildSamples(Q60Record rec) {
			Q60Record.Q60Point[] values = rec.getPoints(0);
			int sz = 0;
			if (null != values) {
				sz = values.length;
			}
			int level = computeLevel(rec.getType(), values);
			Sample[] samples = new Sample[sz];
			for (int i = 0; i < sz; i++) {
				Q60Record.Q60Point v = values[i];
				int t = rec.getType();
				samples[i] = new Sample(v.getTime(), (int) v.getValue(), t, level, 0);
			}
			return samples;
		}

		@Override
		public void onConnectionResult (BleGattConnection gatt, BleDevice dev, int state, int error) {
			// A successful result from a DeviceProfile clears the status and recording state.
			if (gatt instanceof DeviceProfile && error == 0) {
				status = -1;
				recording = false;
			}
			if (listener != null) listener.onConnectionResult(gatt, dev, state, error);
		}

		@Override
		public void onDeviceInfo(BleGattConnection gatt, BleDeviceInfo info) {
			if (listener != null) listener.onDeviceInfo(gatt, info);
		}

		@Override
		public void onProfileValue(BleGattConnection conn, UUID service, Object value) {
			if (listener != null) listener.onProfileValue(conn, service, value);
			if (value instanceof Q6xHRMeasure) {
				Q6xHRMeasure hrm = (Q6xHRMeasure) value;
				status = hrm.getHeartRate();

				// A heart rate of -1 clears the gap tracking, so the next record is not flagged as
				// following a gap.
				if (-1 == status) {
					lastSampleTime = 0; // reset
				}

				// lastFlags holds the type of the last appended batch, as set in appendSamples.
				if (null != listener) listener.onSamples(status, lastFlags, EMPTY_SAMPLES);
			} else if (value instanceof Q60Record) {
				Q60Record record = (Q60Record) value;
				status = record.getStatus();
				Sample[] data = buildSamples(record);

				// Empty records neither notify the listener nor update lastSampleTime.
				if (data.length > 0) {
					long ts = record.getTimestamp();
					// Mark the first sample after a gap of 2 seconds or more
					if (lastSampleTime != 0 && (ts - lastSampleTime) >= 2000L) {
						Sample first = data[0];
						// The flag is set before appendSamples, so the listener already sees it.
						first.flags = (short)(first.flags | 3);
					}
					appendSamples(data);
					lastSampleTime = ts;
				}
			}
		}

		@Override
		public void onStatus(BleGattConnection gatt, int newState) {
			if (listener != null) listener.onStatus(gatt, newState);
		}
	};

	public SensorRecorder(Context context) {
		// The application context is kept so the binding is not tied to the caller's lifecycle.
		this.context = context.getApplicationContext();
	}

	public int getStatus() {
		return status;
	}

	public boolean isBound() {
		return sensorService != null;
	}

	public boolean isConnected() {
		final int state;
		boolean found = false;

		if( sensorService != null ) {
			state = sensorService.getSnrState();
			found = state == 2 || state == 5;
		}

		return found;
	}

	/**
	 * Starts sensor binding and begins data acquisition.
	 */
	public void start() {
		if (bound) return;
		// Rounds to the nearest whole second, for example 1000600 gives 1001000. Samples already
		// held are not cleared here, so the base is kept while any are held.
		if (samples == null || samples.isEmpty()) {
			baseTimeMs = (System.currentTimeMillis() + 500) / 1000 * 1000;
		}
		fallbackValue = 0;
		bindSensor();
	}

	/**
	 * Resets the recorder by unbinding any current connection and clearing the listener, samples and extras.
	 */
	public void reset() {
		unbindSensor();
		listener = null;

		if (null != samples) samples.clear();
		if (null != extras) extras.clear();
	}

	String getDeviceName() {
		String name = "";
		if (null != sensorService) name = sensorService.getStatusText();
		return name;
	}

	public boolean setRecording (boolean enable) {
		boolean success = false;
		// Returns false without changing anything when not connected. The recording flag is set
		// before the service reports success.
		if (isConnected()) {
			recording = enable;
			sensorService.setUiConfigMode(true);
			success = sensorService.setIcuAsker(enable, sourceKey);
		}
		return success;
	}

	/**
	 * Registers a listener for sample data and sensor events.
	 *
	 * @param listener the listener to register (can be <code>null</code>)
	 */
	public void setListener (SampleListener listener) {
		this.listener = listener;
	}

	private Map<String, Object> extras;

	public void putExtra(String key, Object value) {
		if (extras == null) extras = new ArrayMap<>();
		extras.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T getExtra(String key) {
		T value = null;
		if (extras != null) {
			try {
				// Through erasure this cast is unchecked, so a wrong type fails at the caller's
				// assignment, not inside this try.
				value = (T) extras.get(key);
			} catch (Exception e) {
				// ignore
			}
		}
		return value;
	}

	/**
	 * Splits the samples into the older ones and the last {@code sec} ones.
	 * The recent part is empty when fewer samples are held or the sensor is not connected.
	 *
	 * @param sec the number of recent samples
	 * @return a pair of older samples and recent samples
	 */
	public Pair<List<Sample>, List<Sample>> getRecentSamples(int sec) {
		final List<Sample> older, recent;

		final List<Sample> list = getSamples();
		final int size= list.size();

		// In this branch older is the live sample list itself.
		if( size < sec || !isConnected() ) {
			older = list;
			recent = Collections.emptyList();
		} else {
			final int pivot = size - sec;

			// Both parts are views of the live list. Appending or trimming samples invalidates
			// them.
			older = list.subList(0,pivot);
			recent = list.subList(pivot,size);
		}
		return new Pair<>(older,recent);
	}

	/**
	 * 生のレコードデータを公開する
	 */
	public List<Sample> getSamples() {
		if (null == samples) samples = new ArrayList<>();
		return samples;
	}

	private void bindSensor() {
		if (sensorService == null) {
			Intent intent = new Intent(context, SensorService.class);
			// With flags 0 the service is not created by this bind. bound is set whatever
			// bindService returns.
			context.bindService(intent, connection, 0);
			bound = true;
		}
	}

	/**
	 * Stops recording and data delivery, then unbinds from the service.
	 */
	private void unbindSensor () {
		if (sensorService != null) {
			// Recording is switched off before data delivery stops, and data delivery stops before
			// unbinding.
			if (recording) sensorService.setIcuAsker(false, sourceKey);

			sensorService.setUiConfigMode(false);

			sensorService.removeDataListener(sensorListener);
			sensorService.stopPpg(sourceKey);
			sensorService = null;
		}
		if (bound) {
			context.unbindService(connection);
			// onServiceDisconnected is not called for an explicit unbind, so the state is cleared
			// here.
			sensorService = null;
			bound = false;
		}
	}

	private void appendSamples (Sample[] newSamples) {
		if (newSamples.length == 0) return;

		// Keep at most 3600 samples
		if (null == samples) samples = new ArrayList<>();
		// For example, 3590 held plus 20 new removes the 10 oldest.
		int shives = samples.size() + newSamples.length - 3600;
		while (shives > 0) {
			samples.remove(0);
			--shives;
		}

		lastFlags = newSamples[0].getType();
		Collections.addAll(samples, newSamples);
		if (listener != null) listener.onSamples(status, lastFlags, newSamples);
	}
}
