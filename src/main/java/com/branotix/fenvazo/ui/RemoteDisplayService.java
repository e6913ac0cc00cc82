/*
 * Mirrors dashboard values, received as JSON broadcasts, onto one display slot of a BLE band
 * through a bound SensorService. The band reports its selected screen as Q60Measure profile
 * values, which the listener stores in currentValue and selectedValue. handleData then finds the
 * matching dashboard item, maps it to a slot and code, and sends it with startCustomMeasure.
 * "begin" and "end" commands and a one-second timer switch the band between this custom mode and
 * its default measure, with about six silent ticks ending a session. The broadcast, BLE and timer
 * threads share these fields, with some accesses guarded by the service's monitor.
 */
package com.branotix.fenvazo.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import ble.BleUuids;
import app.ble.callback.BleCallbacks;
import app.util.DayDrawables;
import app.ble.gatt.BleGattConnection;
import app.fitness.AppSettings;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.commands.Q60Measure;
import com.branotix.bluetooth.le.profile.commands.Q6xHRMeasure;
import com.branotix.ilib.service.SensorService;
import com.branotix.fenvazo.iLifeApp;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class RemoteDisplayService extends Service {
	public class DataReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ( intent.getAction().equals("com.branotix.fenvazo.ui.RemoteDisplayService.data"))
			{
				// With the remote feature off, an active slot is returned to the default measure
				// and the timer stopped, and the data is dropped.
				if(!isEnabled()) {
					if(sensorService != null) {
						if(currentValue != -1) {
							sensorService.startDefaultMeasure();
							currentValue = -1;
							stopTimer();
						}
					}
					return;
				}

				String data = intent.getStringExtra("MA_REMOTE_DATA");
				handleData(data);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate() {
		for(int i = 0;i<27;++i)
		{
			// Every slot starts as an empty string, so the equals check in handleData never meets
			// null.
			lastTexts[i] = new String();
		}
		bindSensor();
		registerDataReceiver();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		unregisterDataReceiver();
		if(sensorService != null)
		{
			// Restores the default measure and detaches the listener before unbinding.
			if(currentValue != -1) {
				sensorService.startDefaultMeasure();
				currentValue = -1;
			}
			sensorService.removeDataListener(sensorListener);
		}
		unbindSensor();

		stopTimer();
		super.onDestroy();
	}
	
	private boolean isEnabled() {
		return ((iLifeApp) getApplication()).getAppComponent().isRemoteEnabled();
	}

	private void handleData(String json) {
		if (sensorService == null)
			return;

		// only while the sensor reports state 2
		if (sensorService.getSnrState() != 2)
			return;

		DashboardResponse dresp = new DashboardResponse();
		if (dresp.parse(json) == false)
			return;

		if (dresp.cmd.equals("begin")) {
			setDisplayActive(true);

		} else if (dresp.cmd.equals("end")) {
			setDisplayActive(false);

		} else if (dresp.cmd.equals("update")) {
			// An update that arrives before the band has reported a screen starts custom mode and
			// drops its values; the band's next report supplies currentValue.
			if(currentValue == -1) {
				setDisplayActive(true);
				return;
			}

			// Resetting the counter keeps the inactivity timer from ending a session that is still
			// receiving updates.
			tickCount = 0;
			boolean eng = false;
			int slot = -1;
			synchronized (this) {
				slot = currentValue;
			}

			eng = dresp.metric;
			int cnt = dresp.getItemCount();
			if (cnt > 0) {
				// In this first pass, status_changed reflects only the last item that maps to slot
				// 8, while hr_changed is set by any item that maps to slot 2.
				boolean hr_changed = false;
				boolean status_changed = false;
				for (int i = 0; i < cnt; i++) {
					DashboardResponse.DashboardItem di = dresp.getItem(i);
					int t = findTypeCode(di.name);
					if (t == 8) {
						if (di.limitMax || di.limitMin || di.status.contentEquals("disconnected")) {
							status_changed = true;
						} else {
							status_changed = false;
						}
					}else if (t == 2) {
						hr_changed = true;
					}
				}

				for (int i = 0; i < cnt; i++) {
					DashboardResponse.DashboardItem di = dresp.getItem(i);
					int t = findTypeCode(di.name);
					if (t == -1)
						continue;

					if (t == slot) {
						// An item is resent when its text differs from the last one sent, or when
						// a screen switch, heart rate or status flag forces it; the break sends
						// only the first matching item.
						if (!lastTexts[slot].equals(di.value) || valueChanged || hr_changed || status_changed) {
							int code = resolveCode(slot, di, eng);
							if(displayProfile != null) {
								// Device-specific text: profile 0x62 strips AM/PM and prefixes a
								// space for slot 0 and removes spaces from status, while 0x70 only
								// strips status spaces. Because resolveCode already ran, "10:30
								// PM" still gets code 3 but is sent as " 10:30".
								if(BleUuids.VENDOR_CHARACTERISTIC_0X62.equals(displayProfile.type)) {
									if(t != 8) {
										if(t == 0) {
											// drop the AM/PM suffix
											String time = di.value;
											time = time.replace(" PM", "");
											time = time.replace(" AM", "");
											time = " " + time;
											di.value = time;
										}
									}else {
										String status = di.value;
										status = status.replace(" ", "");
										di.value = status;
									}
								}else if(BleUuids.VENDOR_CHARACTERISTIC_0X70.equals(displayProfile.type)) {
									if(t == 8) {
										//status
										String status = di.value;
										status = status.replace(" ", "");
										di.value = status;
									}
								}
							}

							if (sensorService != null) {
								// The slot is flagged with 0x900, so slot 3 becomes 0x903, and the
								// status argument is 1 when status_changed is true.
								sensorService.startCustomMeasure(false, toFlaggedCode(slot), code, status_changed ? 1 : 0, di.value);
								synchronized (this) {
									lastTexts[slot] = di.value;
								}
								// Clears the forced resend latched by a screen switch.
								valueChanged=false;
							}
							break;
						}
					}
				}
			}
		}
	}

	private SensorService sensorService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The listener is attached only once bound; until then sensorService is null, and
			// handleData and the receiver check for that.
			sensorService = ((SensorService.SensorBinder)service).getService();
			sensorService.addDataListener(sensorListener);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			sensorService = null;
		}
	};
	
	private BleCallbacks sensorListener = new BleCallbacks()
	{		
		@Override
		public void onConnectionResult(BleGattConnection gc, BleDevice device, int status, int state)
		{
			// Connection state 0 clears the screen selection and stops the timer.
			if(state == 0) {
				if(currentValue != -1) {
					sensorService.setUiConfigMode(false);
					currentValue = -1;
					selectedValue = -1;
				}
				stopTimer();
			}
		}
		
		@Override
		public void onProfileValue(BleGattConnection gc, UUID characteristic, Object data)
		{
			// Profile values are ignored until the data receiver is registered.
			if(dataReceiver == null)
				return;

			if ( data instanceof Q60Measure || data instanceof Q6xHRMeasure )
			{
				Q60Measure q60 = (Q60Measure)data;

				int s = q60.getScreen();
				// Bits 8 and up give the screen group and the low seven bits give the value, so s
				// = 0x0105 yields group 1 and value 5, with bit 7 dropped.
				int slot = s >> 8;
				int value = s & 0x7F;

				synchronized (RemoteDisplayService.this) {
					if (slot == DayDrawables.TYPE_TODAY) {
						// valueChanged stays latched until handleData sends, forcing one resend
						// after a screen switch even when the text is unchanged.
						if(!valueChanged)
							valueChanged = currentValue != value;
						currentValue = value;
						selectedValue = currentValue;
						if(tickCount <= 0) {
							startTimer();
						}
					}else {
						currentValue = -1;
					}
				}
			}
		}
	};
	
	private void bindSensor() {
		Intent startIntent = new Intent(getApplicationContext(), SensorService.class);
		// With flags 0 the binding does not create SensorService; it connects only while that
		// service runs.
		bindService(startIntent, serviceConnection, 0);
	}
	private void unbindSensor() {
		unbindService(serviceConnection);
	}

	private DataReceiver dataReceiver = null;

	private void registerDataReceiver() {
		if ( dataReceiver == null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.branotix.fenvazo.ui.RemoteDisplayService.data");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.setPriority(100);
			registerReceiver(dataReceiver = new DataReceiver(), filter);
		}
	}

	private void unregisterDataReceiver() {
		if ( dataReceiver != null ) {
			unregisterReceiver(dataReceiver);
			dataReceiver = null;
		}
	}

	private int defaultSlot() {
		long dm = ((iLifeApp)getApplication()).getAppComponent().getDayMask();
		// Returns the flagged index of the lowest set bit in the day mask among bits 0 to 26; mask
		// 0b1100 gives 0x902, and an empty mask gives 0x900.
		for ( int i = 0; i < 27; i++ ) {
			long pow2 = (long)Math.pow(2, i);
			if ( (dm & pow2) == pow2 ) {
				return toFlaggedCode(i);
			}
		}

		return toFlaggedCode(0);
	}

	private int findTypeCode(String name) {
		int i = 0;
		// DASHBOARD_TYPES positions must line up with slotIds, because the found index selects the
		// slot; an unknown name gives -1.
		for ( i = 0; i < DashboardResponse.DASHBOARD_TYPES.length; i++ ) {
			if ( name.equals(DashboardResponse.DASHBOARD_TYPES[i]) ) {
				break;
			}
		}

		if ( i == DashboardResponse.DASHBOARD_TYPES.length )
			return -1;

		return slotIds[i];
	}

	private int toFlaggedCode(int code) {
		return (code | 0x900);
	}

	private int resolveCode(int slot, DashboardResponse.DashboardItem di, boolean eng) {
		// Time slot: AM gives 2 and PM gives 3. Status slot: limitMax (20) takes precedence over
		// limitMin (21). Otherwise the typeCodes row for the slot is used, column 0 when eng is
		// true; slot 3 gives 5 or 6.
		if ( slot == 0 ) { // hour:minute
			if ( di.value.indexOf("AM") != -1 || di.value.indexOf("am") != -1 ) {
				return 2;
			} else if ( di.value.indexOf("PM") != -1 || di.value.indexOf("pm") != -1 ) {
				return 3;
			}
		} else if ( slot == 8 ) { // status
			if ( di.limitMax ) {
				return 20;
			}

			if ( di.limitMin ) {
				return 21;
			}
		}

		return typeCodes[slot][eng ? 0 : 1];
	}
	
	private void startTimer() {
		tickCount = 0;

		if(refreshTimer != null)
			return;
		
		refreshTimer = new Timer();
		TimerTask tt = new TimerTask()
		{
			@Override
			public void run() {
				tickCount++;
				// The first five ticks return, and the sixth ends the session unless an update has
				// reset the counter.
				if ( tickCount <= 5 ) {
					return;
				}
				tickCount=0;
				setDisplayActive(false);
			}
		};

		// Runs on the Timer's own thread, first after one second and then every second.
		refreshTimer.schedule(tt, 1000, 1000);
	}
	
	private void stopTimer() {
		if(refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		tickCount = 0;
	}
	
	private void setDisplayActive(boolean flag) {

		// Activation sends the selected or default slot with code 1 and empty text, starts PPG
		// once per session, and captures the device profile for handleData's text tweaks.
		// sensorService must already be bound here.
		if ( flag ) {
			int slotCode = 0;
			if(selectedValue == -1) {
				slotCode = defaultSlot();
			}else {
				slotCode = toFlaggedCode(selectedValue);
			}

			sensorService.startCustomMeasure(true,slotCode,1,0,"");
			startTimer();

			if(!displaying)
				sensorService.startPpg(tag);
			displaying = true;
			displayProfile = ((iLifeApp) getApplication()).getAppComponent().getDeviceInfo();

		}else {
			if ( sensorService != null) {
				sensorService.startDefaultMeasure();
			}

			currentValue = -1;
			selectedValue = -1;

			stopTimer();

			if(displaying && sensorService != null)
				sensorService.stopPpg(tag);
			displaying = false;
			// Clearing the cached texts makes the next session resend every value.
			for(int i = 0;i<27;++i)
			{
				lastTexts[i] = "";
			}
		}
		if(sensorService != null)
			sensorService.setUiConfigMode(flag);
	}

	private Timer refreshTimer;
	/**
	 * -1 means no custom screen is selected; otherwise it holds the screen value the band
	 * reported.
	 */
	private int currentValue = -1;
	private int selectedValue = -1;
	private boolean valueChanged = false;
	private int tickCount = 0;
	private boolean displaying = false;
	private AppSettings.DeviceInfo displayProfile = null;

	/**
	 * Indexed by DASHBOARD_TYPES position; positions 8 and 9 both map to slot 8.
	 */
	private int[] slotIds = new int[] {
			0,
			1,  2,  3,  4,  5,  6,  7,  8,
			8,  9,  10, 11, 12, 13
	};
	
	/**
	 * One row per slot; column 0 is used when the response's metric flag is true, column 1
	 * otherwise.
	 */
	private int[][] typeCodes = new int[][] {
		{1, 1},
		{1, 1},
		{4, 4},
		{5, 6},
		{7, 8},
		{7, 8},
		{7, 8},
		{1, 1},
		{1, 1},
		{13, 15},
		{13, 15},
		{16, 17},
		{16, 17},
		{1, 1},
		{18, 18},
		{18, 18},
		{19, 19},
		{19, 19}
	};

	/**
	 * The last text sent for each slot, used to suppress repeats.
	 */
	private String[] lastTexts = new String[27];

	private static final String tag = RemoteDisplayService.class.getSimpleName();
}
