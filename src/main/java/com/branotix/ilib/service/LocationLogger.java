/*
 * Runs a location tracking session for DeviceSyncThread: startTracking asks the WorkoutCallback to
 * start one and opens two GPX writers, and the session becomes currentTrack only when
 * trackListener's onSessionStarted runs on the service handler. Locations pass through
 * locationCallback (first writer, then the tracker's filter) and gpsListener (tracker, then the
 * second writer), and each reaches the user listeners. Device data adds steps, and pause, stop and
 * finish change the track status that gates all of this. stopping and currentTrack together refuse
 * overlapping commands, and startGps and stopGps share a reference count for GPS updates.
 */
package com.branotix.ilib.service;

import android.location.Location;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.jpod.StepRecord;
import com.branotix.bluetooth.le.profile.jpod.JPodProfile;
import com.branotix.bluetooth.le.profile.commands.Q60Measure;

import app.fitness.StorageHelper;
import app.ble.gatt.BleGattConnection;
import app.location.gps.GnssStatusHolder;
import app.location.gps.GpxWriter;
import app.location.gps.LocationFilter;
import app.location.gps.LocationTracker;
import hrm.HeartRateDevice;
import hrm.HrmMeasure;
import sync.WorkoutCallback;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

class LocationLogger
{
	/**
	 * gpsUsers counts startGps holders of GPS updates; steps sums step counts received while the
	 * status is 1 and is reset by startTracking.
	 */
	private int gpsUsers, steps;
	/**
	 * stopping is set by startTracking until onSessionStarted or onSessionStopped runs, and by finishTracking.
	 * While set, start, pause, stop and finish are refused.
	 */
	private boolean flagHighAccuracy, stopping;

	private LocationRequestHandler sink;
	private WorkoutCallback tracker;
	private LocationTracker locationManager;
	private LocationRequest currentTrack;
	private DeviceSyncThread service;

	private static final String TAG = "c0";

	boolean isMoving;

	LocationLogger(DeviceSyncThread sdm)
	{
		service = sdm;
		SensorService sensorService = service.sensorService;
		sink = sensorService.userListeners;
		// flagHighAccuracy is refreshed at each startTracking and handed to setActive once the
		// session starts.
		flagHighAccuracy = sdm.syncEnabled;

		// trackListener is a field whose initializer runs before this constructor body, so it is
		// already set here.
		tracker = ServiceFactory.createEventSink(sensorService, trackListener);
	}

	/**
	 * writers[0] gets each location offered to the filter during status 1, writers[1] those
	 * gpsListener receives; a null slot is skipped.
	 */
	private GpxWriter[] writers = new GpxWriter[2];

	private final LocationFilter locationCallback = new LocationFilter()
	{
		@Override
		public boolean filter(Location location, Location previous) {
			boolean written = false;
			// Only during status 1 is the location written and offered to the tracker; one the
			// tracker does not take, or any outside status 1, goes to the user listeners flagged
			// false.
			if (getTrackStatus() == 1)
			{
				if (writers[0] != null) {
					try {
						writers[0].getPointWriter().add(location, 0);
					} catch (IOException e) {
						// write errors are ignored
					}
				}
				written = tracker.onFilterLocation(currentTrack, location, previous);
			}
			if (!written) {
				service.sensorService.userListeners.onLocation(currentTrack,
						location, false);
			}
			return written;
		}
	};

	private final LocationTracker.LocationCallback gpsListener = new LocationTracker.LocationCallback()
	{
		@Override
		public void onGpsStatusChanged(int event, GnssStatusHolder status) {
			service.sensorService.userListeners.onResult(event, status);
		}
		@Override
		public void onTimeout() {
			service.sensorService.userListeners.onPaused(currentTrack, 203);
		}
		@Override
		public void onLocationChanged(Location rawLocation)
		{
			// Outside status 1 the location is dropped here without reaching the user listeners.
			if (getTrackStatus() != 1)
				return;
			try {
				// The copy keeps the location as received, so it can be compared with rawLocation
				// after tracker.onSessionLocation has run on it.
				Location receivedLocation = (writers[1] != null) ? new Location(rawLocation) : null;
				currentTrack.location = rawLocation;

				tracker.onSessionLocation(currentTrack, rawLocation);

				if (writers[1] != null) {
					int equalFields = LocationTracker.compareLocations(receivedLocation, rawLocation, 95);
					writers[1].getPointWriter().add(rawLocation, equalFields ^ 0x5f);
				}
			} catch (Exception ex) {
				// write errors are ignored
			} finally {
				// In finally, so listeners hear the location even when the tracker or writer
				// throws.
				service.sensorService.userListeners.onLocation(currentTrack, rawLocation, true);
			}
		}
	};

	private final LocationRequestObserver trackListener = new LocationRequestObserver()
	{
		@Override
		public void onTick(final LocationRequest info, final int cause, Object state)
		{
			sink.onEvent(info, cause, state);
		}

		@Override
		public void onSessionStarted(final LocationRequest info, final int resultCode)
		{
			// Posted to the service handler, so currentTrack and stopping change on that handler's
			// thread, like the other posted callbacks.
			service.awaitHandler().post(new Runnable() {
				@Override
				public void run() {
					stopping = false;
					//register new request
					currentTrack = info;
					// State 2 first so the following setTrackStatus(1) is a real change;
					// setTrackStatus returns early when the status already matches.
					currentTrack.setState(2);
					// The new session runs at once (1), and the engine hears it (its start time).
					setTrackStatus(1, true, true);
					// Flag bit 4 sets the service record mode to 1 here; stopTracking sets 3 and
					// finishTracking 1 for the same bit.
					if ((currentTrack.getFlags() & 4) != 0) {
						service.setRecord(1);
					}

					sink.onStarted(info, resultCode);
					service.setActive(flagHighAccuracy);

					service.scheduleSync(-1, TAG);
				}
			});
		}

		@Override public void onSessionStopped(final LocationRequest result, final int resultCode)
		{
			service.awaitHandler().post(new Runnable() {
				@Override
				public void run() {
					stopping = false;
					// Only a non-null result with code 0 is adopted and stopped; stopping was
					// cleared above, so stopTracking(true) passes its guard.
					if (result != null && resultCode == 0) {
						currentTrack = result;
						setTrackStatus(2, false, true);
						sink.onStopped(result, resultCode);

						stopTracking(true);
					} else
						sink.onStopped(result, resultCode);
					// The session is over: the next start may register a new one.
					currentTrack = null;
				}
			});
		}
	};

	/**
	 * Does nothing without a track or when the status is unchanged. The JPod device gets the same
	 * status with 3 reported as 0; trackerCmd informs the tracker and notifyState the sink with
	 * new and old status.
	 */
	private void setTrackStatus(int status, boolean notifyState, boolean trackerCmd)
	{
		if (currentTrack == null)
			return;
		int oldStatus = currentTrack.getState();
		if (status == oldStatus)
			return;

		currentTrack.setState(status);
		int deviceStatus = status == 3 ? 0 : status;
		JPodProfile master = service.q60Device;
		if (master != null)
			master.lastStatus = deviceStatus;
		if (trackerCmd)
			tracker.onSessionState(currentTrack);
		if (notifyState)
			sink.onProgress(currentTrack, status, oldStatus);
	}

	public void startTracking(int movementType, int syncType)
	{
		// A session already registered or still starting makes the call fail through
		// sink.onStopped with a null track and code 132.
		if (currentTrack != null || stopping) {
			sink.onStopped(null, 132);
			return;
		}
		steps = 0;
		flagHighAccuracy = service.syncEnabled;
		service.setActive(false);
		tracker.onSessionStart(movementType, syncType);
		//mark track registration
		stopping = true;

		// One GPX file for the raw fixes and one for the fixes the session takes.
		File dir = StorageHelper.getStorageDir(false);
		// Writers are made only when the storage directory exists or can be created, otherwise the
		// slots keep what they held. For now = 123 the files are track_123_raw.gpx and
		// track_123.gpx; a writer whose setup throws is left null.
		if (dir.exists() || dir.mkdirs()) {
			long now = System.currentTimeMillis();
			for (int i = 0; i < writers.length; i++) {
				try {
					writers[i] = new GpxWriter("track " + now, movementType);
					writers[i].setOutputFile(new File(dir, "track_" + now + (i == 0 ? "_raw" : "") + ".gpx"));
				} catch (IOException e) {
					writers[i] = null;
				}
			}
		}
	}

	public LocationRequest getCurrentTrack()
	{
		return currentTrack;
	}

	/**
	 * Statuses 3 and above read as 0, the same as having no track.
	 */
	int getTrackStatus() {
		if (currentTrack != null) {
			int status = currentTrack.getState();
			if (status < 3)
				return status;
		}
		return 0;
	}

	void setMoving(boolean moving, int expectedSpeed)
	{
		if (moving != isMoving)
		{
			// Only a change reaches the tracker: true resumes it, false pauses it.
			if ((isMoving = moving) == true)
				tracker.onResume();
			else
				tracker.onPause();
		}
	}

	void postDeviceData(final BleGattConnection conn, final BleDevice device,
			final int kind, final int mask)
	{
		// Posted, so the tracker sees the command result on the service handler thread.
		service.awaitHandler().post(new Runnable() {
			@Override
			public void run() {
				tracker.onCommandResult(conn, device, mask, kind);
			}
		});
	}

	void onDeviceData(BleGattConnection conn, final UUID profile, final Object info)
	{
		final BleDevice device = conn.getDevice();

		// Step counts add to steps only while the status is 1. notifyDeviceData is posted in
		// every case.
		if (getTrackStatus() == 1)
		{
			// StepRecord and Q60Measure add their counts and become currentTrack.sender;
			// HrmMeasure becomes currentTrack.connection.
			if (info instanceof StepRecord) {
				StepRecord di = (StepRecord)info;
				steps += di.getSteps(false);
				currentTrack.sender = di;
			} else if (info instanceof Q60Measure) {
				Q60Measure measure = (Q60Measure)info;
				steps += measure.getSteps(false);
				currentTrack.sender = measure;
			} else if (info instanceof HrmMeasure) {
				currentTrack.connection = (HrmMeasure) info;
			}

			tracker.onSessionMeasurement(currentTrack, profile, info, device);
		}

		service.awaitHandler().post(new Runnable() {
			@Override
			public void run() {
				tracker.onMeasurement(profile, info, device);
			}
		});
	}

	public void pauseTracking(int flags)
	{
		if (currentTrack == null || stopping)
			return;
		// Sets status 2; unless flag bit 1 is given, GPS is stopped with force, dropping every
		// holder.
		setTrackStatus(2, true, true);
		if ((flags & 1) == 0)
			stopGps(true);
	}

	void resetMotion()
	{
		setMoving(false, -1);
	}

	public void stopTracking(boolean shutdown)
	{
		if (currentTrack == null || stopping)
			return;

		int flags = currentTrack.getFlags();
		if ((flags & 4) != 0) {
			service.setRecord(3);
		}
		// Flag bit 1 on a track whose type is not valid takes a GPS reference here.
		if ((flags & 1) != 0 && !currentTrack.isValidType())
			startGps();

		if (shutdown) {
			SensorService sensorService = service.sensorService;
			// On shutdown the service connects again unless a sync is waiting or the sync state is
			// 4, and a sync is scheduled either way.
			if (!sensorService.waitingSync && sensorService.syncState != 4) {
				service.connectByUuid(null);
			}
			service.scheduleSync(1, TAG);
		}

		// Buffered points are flushed, not closed; finishTracking closes the files.
		for (GpxWriter writer : writers) {
			if (writer != null) {
				try {
					writer.getPointWriter().flush();
				} catch (IOException iex) {
					// storage errors are ignored
				}
			}
		}
		setTrackStatus(1, true, true);
	}

	public void startGps() {
		// The first call builds the LocationTracker and resets the count. Updates are requested
		// only when the count goes from 0 to 1; if that request fails the count goes back so the
		// next call tries again.
		if (locationManager == null) {
			locationManager = new LocationTracker(service.sensorService);
			locationManager.setFilter(locationCallback);
			locationManager.setCallback(gpsListener, service.getLooper());
			gpsUsers = 0;
		}
		if (gpsUsers++ == 0 && !locationManager.requestUpdates("gps", 1000L, 0.0f, 30000))
		{
			gpsUsers--;
		}

	}

	public void stopGps(boolean force) {
		// Force collapses the count to 1 so this call reaches 0: with 3 holders stopGps(true)
		// removes updates at once, while stopGps(false) leaves 2.
		if (gpsUsers > 0) {
			if (force && gpsUsers > 1)
				gpsUsers = 1;
			if (-- gpsUsers == 0) {
				locationManager.removeUpdates("gps");
			}
		}
	}

	/**
	 * Stops the tracking, turns off GPS and closes the writers.
	 */
	public void finishTracking(boolean discard)
	{
		if (currentTrack == null || stopping)
			return;
		// Flags are read before pauseTracking, which also stops GPS with force.
		int flags = currentTrack.getFlags();
		pauseTracking(0);

		if ((flags & 4) != 0) {
			service.setRecord(1);
		}

		if ((flags & 2) != 0) {
			// Flag bit 2 releases the heart-rate device.
			service.releaseDevice(HeartRateDevice.SERVICE_UUID);
		}

		tracker.onSessionStop(currentTrack, discard);
		// Set after tracker.onSessionStop, so further calls are refused until onSessionStarted or
		// onSessionStopped clears it.
		stopping = true;

		// close file and dispose writer
		for (int i = 0; i < writers.length; i++) {
			// finish runs before close, and close runs even if finish throws; with discard the
			// file is then deleted, and the slot is cleared so the next startTracking makes new
			// writers.
			GpxWriter writer = writers[i];
			if (writer != null) {
				File file = writer.getFile();
				try {
					try {
						writer.getPointWriter().finish();
					} finally {
						writer.close();
					}
				} catch (IOException e) {
					// storage errors are ignored
				}

				if (discard && file != null)
					file.delete();

				writers[i] = null;
			}
		}
	}
}
