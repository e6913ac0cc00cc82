/*
 * Downloads stored records from the device profile and hands them on. startDownload installs
 * recordFilter and either asks the sync thread for role 1 or requests the records at once.
 * onDownloadBegin, onRecord and onDownloadEnd share the records list and hasError: the first
 * prepares the list, the second fills it, and the last keeps records of known types, may request a
 * profile sync when an EPO update is due, returns role 0 and passes the kept records to epoHelper.
 * epoHelper reports progress and completion through downloadListener.
 */
package com.branotix.ilib.service;

import android.os.SystemClock;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.jpod.JPodLocation;
import com.branotix.bluetooth.le.profile.jpod.JPodProfile;
import com.branotix.bluetooth.le.profile.jpod.JPodRecord;
import com.branotix.bluetooth.le.profile.commands.DeviceProfile;

import ble.DataCallback;
import app.fitness.DeviceTypes;
import app.fitness.StorageHelper;
import core.BandWakeLock;
import app.location.gps.EpoManager;
import logging.Logger;
import sync.DownloadListener;
import sync.SyncCallback;
import util.DownloadProgress;
import model.ValueRange;

import java.util.ArrayList;
import java.util.List;

class RecordDownloader
{
	private static final String TAG = "a0";

	private static final long EPO_UPDATE_PERIOD = 21600000; // 6 hours

	private List<JPodRecord> records;
	private boolean hasError;
	private long lastDownloadTime, lastEpoUpdateTime;

	private SensorService sensorService;
	private DeviceProfile q60Profile;
	private BandWakeLock wakeLock;
	private SyncCallback epoHelper;

	public long getLastDownloadTime() {
		return lastDownloadTime;
	}

	private ValueRange pendingState;

	private DeviceSyncThread syncThread;
	JPodLocation jpodSession;
	BleDevice device;

	RecordDownloader(DeviceSyncThread syncThread, DeviceProfile profile,
			BandWakeLock wakeLock)
	{
		this.syncThread = syncThread;
		sensorService = syncThread.sensorService;
		q60Profile = profile;
		this.wakeLock = wakeLock;
		epoHelper = ServiceFactory.createLocationSink(sensorService, downloadListener);
	}

	/**
	 * Due only when sync is allowed and no EPO download runs, and then when none has succeeded yet
	 * or the last success is over 6 hours old: after a success at elapsed 1,000,000 ms it is due
	 * again after 22,600,000 ms.
	 */
	private boolean isEpoUpdateDue() {
		if (!sensorService.getAppState().isSyncAllowed()) return false;
		// the EPO manager is made by the first sync tick; a sync asked for before it makes it here
		if (EpoManager.getInstance(sensorService, StorageHelper.getAppDir(sensorService, null)).isDownloading())
			return false;
		if (lastEpoUpdateTime == 0) return true;

		long now = SystemClock.elapsedRealtime();
		return (now - lastEpoUpdateTime) > EPO_UPDATE_PERIOD;
	}

	void onDownloadBegin(int contentSize, int result)
	{
		Logger.debug(TAG, "onDownloadBegin, records="+contentSize+", status="+result);
		// A nonzero result is an error: the role goes back to 0 and the list is left as it was.
		hasError = (result != 0);
		q60Profile.trySetIndex(0);
		sensorService.onMeasureEvent(q60Profile, contentSize, result);
		if (hasError) {
			syncThread.requestRole(0);
			sensorService.updateSnrState(-1, true);
			// Results 5 and 204 still stamp the download time, though they count as errors.
			if (result == 5 || result == 204) {
				lastDownloadTime = SystemClock.elapsedRealtime();
			}
		} else {
			wakeLock.open();
			sensorService.updateSnrState(4, true);
			// On success the list is created once and emptied, and the storage range is
			// remembered.
			pendingState = q60Profile.getStorageRange();

			if (records == null)
				records = new ArrayList<JPodRecord>();
			records.clear();
		}
	}

	// accepts a user slot only if it is not disabled in the device catalog
	private JPodProfile.Acceptor recordFilter = new JPodProfile.Acceptor() {
		@Override
		public boolean accept(int index, long mults) {
			// The slot index becomes a bit tested against the catalog mask: index 2 gives 4, so a
			// mask of 6 rejects it and a mask of 3 accepts it.
			int userSlot = 1 << index;
			return (userSlot & DeviceTypes.catalog.disabledMask) == 0;
		}
	};

	void onDownloadEnd()
	{
		Logger.debug(TAG, "onDownloadEnd, hasError="+hasError);
		List<JPodRecord> updatable = new ArrayList<JPodRecord>();

		int countA = 0, countE = 0, countH = 0, countL = 0;
		List<JPodRecord> filtered = new ArrayList<JPodRecord>();
		if (!hasError) {
			// updateRecords sees the full list before filtering; only valid records of types 4, 7,
			// 8, 9, 11 and 12 are kept and counted, and other types are dropped.
			q60Profile.updateRecords(records, updatable);
			for (JPodRecord rec : records) {
				if (rec.isInvalid())
					continue;
				boolean accepted = false;
				switch (rec.getRecordType()) {
					case 4: countA++; accepted = true; break;
					case 7: countE++; accepted = true; break;
					case 8:
					case 9:
					case 11: countH++; accepted = true; break;
					case 12: countL++; accepted = true; break;
				}
				if (accepted)
					filtered.add(rec);
			}

		}
		int validCount = filtered.size();
		Logger.info(TAG, "Analysis records=(A:%d,E:%d,H:%d,L:%d)/%d", countA,countE,countH,countL,validCount);
		if (!hasError)
			sensorService.updateSnrState(5, true);
		// When an EPO update is due, the role is returned in the sync callback once the result
		// arrives, otherwise at once. Only status 0 stamps lastEpoUpdateTime, so a failed update
		// is tried again at the next end.
		if (isEpoUpdateDue()) {
			final long start = SystemClock.elapsedRealtime();
			q60Profile.requestSync(false, new DataCallback() {
				@Override
				public void onReceive(byte[] data, Object arg, int status) {
					long now = SystemClock.elapsedRealtime();
					Logger.error(TAG, "[EPO UPD] Result status=%d, spent=%.3fs",
							status, (now - start) / 1000.0f);
					if (status == 0)
						lastEpoUpdateTime = now;
					syncThread.requestRole(0);
				}
			});
		} else {
			syncThread.requestRole(0);
		}
		sensorService.onMeasureEnd(q60Profile, validCount);
		if (!hasError) {
			lastDownloadTime = SystemClock.elapsedRealtime();
			// With no valid record the profile head is refreshed. The wake lock is opened again
			// before the records go to epoHelper, and downloadListener.onComplete closes it.
			if (validCount == 0)
				q60Profile.refreshHead();
			wakeLock.open();
			epoHelper.onRecordsDownloaded(filtered, device);
		}
		// The list is dropped after each download; onDownloadBegin makes a new one.
		if (records != null) {
			records.clear();
			records = null;
		}
		wakeLock.close();
	}

	void onRecord(final JPodRecord rec, int status)
	{
		// An error status empties the records gathered so far and sets hasError, which makes
		// onDownloadEnd skip them; a later good record clears hasError again.
		hasError = (status != 0);
		if (hasError) {
			records.clear();
		} else {
			records.add(rec);
		}
		sensorService.onMeasureData(q60Profile, rec, status);
	}

	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onProgress(DownloadProgress rec) {
			sensorService.onMeasureStatus(100, rec);
		}
		@Override
		public void onComplete(int status, Object state) {
			q60Profile.refreshHead();
			sensorService.onConnEvent(status, state);
			sensorService.updateSnrState(-1, true);
			wakeLock.close();
		}
	};

	public void notifyStatus(int status, DownloadProgress rec) {
		sensorService.onMeasureStatus(1, rec);
	}

	/**
	 * Returns 0 when records are requested now, 1 when role 1 is requested instead because slot 1
	 * is not current, and -1 when that request is refused, reported through onDownloadBegin with
	 * result 301.
	 */
	public int startDownload()
	{
		q60Profile.setFilter(recordFilter);
		if (q60Profile.getCurrentSlot() != 1) {
			if (!syncThread.requestRole(1)) {
				onDownloadBegin(0, 301);
				return -1;
			}
			return 1;
		}
		sensorService.updateSnrState(3, false);
		q60Profile.requestRecords(new DownloadProgress());
		return 0;
	}

	/**
	 * Drops buffered data, sets the index to 0 and the state to -1, as the error path of
	 * onDownloadBegin does.
	 */
	public void cancelDownload() {
		q60Profile.flushBuffer();
		q60Profile.trySetIndex(0);
		sensorService.updateSnrState(-1, true);
	}
}
