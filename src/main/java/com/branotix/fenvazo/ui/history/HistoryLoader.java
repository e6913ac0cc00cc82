/*
 * Builds, on a background thread, the list of detail rows that a history screen shows for one
 * workout. loadInBackground reads the cached workout summary and its flag bits from DataManager,
 * and may fill in a missing place name by calling an HTTP geocoding endpoint through
 * requestAddress and saving the answer back. It then adds summary, detail, stats, note, weather
 * and training rows, each one gated by flags, sentinel values or the workout's time. It drops rows
 * that do not suit the sport type and wraps every remaining row in a HistoryItem. The loader
 * callbacks keep the last list in lastResult, so a restart hands back the cached list and only
 * reloads when content changed or nothing is cached yet.
 */
package com.branotix.fenvazo.ui.history;

import app.util.MapUtils;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.format.DateFormat;

import androidx.loader.content.AsyncTaskLoader;

import app.history.Formatter;
import app.history.HistoryItem;
import app.training.DataManager;
import app.training.Group;
import app.training.TrainingPlan;
import app.training.SportWaypoint;
import app.training.WorkoutSummary2;
import app.util.AppUtils2;

import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.ilib.service.LocationRequest;
import com.branotix.fenvazo.R;
import com.fenvazo.ui.workout.WorkoutFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.NetworkUtils;

public class HistoryLoader extends AsyncTaskLoader<List<HistoryItem>> {
	/**
	 * Last list passed to deliverResult. onStartLoading hands it back at once, and onReset
	 * releases it and sets it to null.
	 */
	List<HistoryItem> lastResult;

	/**
	 * Workout whose summary, flags, waypoints and heart-rate zones are all read by this key.
	 */
	private long workoutId;

	public HistoryLoader(Context context, long workoutId) {
		super(context);
		this.workoutId = workoutId;
	}

	/**
	 * Sends a GET to urlString and returns results[0].formatted_address from the JSON reply, only
	 * when the reply's status is "OK". mode is used as both the connect and the read timeout in
	 * milliseconds, so loadInBackground's 3000 allows 3 s for each. Any other HTTP status, a
	 * malformed URL, an I/O error, a JSON error or an empty results array (getJSONObject(0)
	 * throws) all end in the empty string.
	 */
	private String requestAddress(String urlString, int mode) {
		HttpURLConnection urlConnection = null;

		try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Content-length", "0");
			urlConnection.setUseCaches(false);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setConnectTimeout(mode);
			urlConnection.setReadTimeout(mode);

			urlConnection.connect();

			int status = urlConnection.getResponseCode();

			switch (status) {
				case 200:
				case 201: {
					BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						// Lines are joined with a newline. JSONObject ignores this whitespace, so
						// the parsed reply stays the same.
						sb.append(line + "\n");
					}
					br.close();

					String json = sb.toString();
					if (json != null && json.length() > 0) {
						JSONObject object = new JSONObject(json);
						if (object.getString("status").equals("OK")) {
							JSONArray jsonArray = object.getJSONArray("results");
							if (jsonArray != null) {
								String formatedAddress = jsonArray.getJSONObject(0).getString("formatted_address");
								return formatedAddress;
							}
						}
					}
				}
			}
		} catch (MalformedURLException ignore) {
		} catch (IOException exception) {
		} catch (JSONException e) {
		} finally {
			// Runs on every path, including the early return of the address, so the connection is
			// always released.
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				} catch (Exception ignore) {
				}
			}
		}
		return "";
	}

	@Override
	public void deliverResult(List<HistoryItem> data)
	{
		// Once the loader is reset nobody may receive data, so the new list is released and
		// dropped instead of being cached.
		if (isReset())
		{
			if (data != null)
			{
				releaseData(data);
			}
			return;
		}
		// The new list is cached before it is delivered, so onStartLoading can hand it back later.
		List<HistoryItem> oldApps = lastResult;
		lastResult = data;

		if (isStarted())
		{
			super.deliverResult(data);
		}
		// The previous list is released only after the new one is delivered, and never when the
		// same list is delivered twice, as happens when onStartLoading re-delivers lastResult.
		if (oldApps != null && oldApps != data)
		{
			releaseData(oldApps);
		}
	}

	/**
	 * True when any one of the bits 128, 256, 512, 1024, 2048 or 4096 is set in flags. For
	 * example, flags 0x400 (1024) gives true and flags 0x7F gives false.
	 */
	boolean hasSensorFlags(long flags) {
		if ((flags & (long) 128) == 128) {
			return true;
		} else if ((flags & (long) 256) == 256) {
			return true;
		} else if ((flags & (long) 512) == 512) {
			return true;
		} else if ((flags & (long) 2048) == 2048) {
			return true;
		} else if ((flags & (long) 1024) == 1024) {
			return true;
		} else if ((flags & (long) 4096) == 4096) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the same six bits as hasSensorFlags. loadInBackground ORs this result into the
	 * heart-monitor test.
	 */
	boolean hasTrackerFlags(long flags) {
		if ((flags & (long) 128) == 128) {
			return true;
		} else if ((flags & (long) 256) == 256) {
			return true;
		} else if ((flags & (long) 512) == 512) {
			return true;
		} else if ((flags & (long) 2048) == 2048) {
			return true;
		} else if ((flags & (long) 1024) == 1024) {
			return true;
		} else if ((flags & (long) 4096) == 4096) {
			return true;
		}
		return false;
	}

	@Override
	public List<HistoryItem> loadInBackground()
	{
		Context applicationContext = getContext();
		WorkoutFormatter workoutFormatter = new WorkoutFormatter(applicationContext);
		DataManager dataManager = new DataManager(applicationContext);
		// All later rows read from this entry, so it must exist for workoutId.
		WorkoutSummary2 lastDayEntry = dataManager.getCachedDayEntry(workoutId);
		String patternWatch = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(patternWatch);
		// Some rows are only shown for workouts recorded on or after this date
		long timePivot = -1;
		try {
			Date date = simpleDateFormat.parse("2017-4-28T00:00:00Z");
			timePivot = date.getTime() / 1000;
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean higherThenPivot = lastDayEntry.getTime() >= timePivot;
		long flags = dataManager.getValueByKey(workoutId);
		// A heart monitor counts as present when bit 4, 32 or 64 is set, or when any of the
		// hasTrackerFlags bits is set. For example, flags 36 (4|32) gives true.
		boolean hasHeartMonitor = ((flags & (long) 4) == (long) 4) || ((flags & (long) 32) == (long) 32)
				|| ((flags & (long) 64) == (long) 64) || (hasTrackerFlags(flags));
		boolean hasHeart = LocationRequest.hasFlag(flags);
		// hasSensor only decides whether a missing step count is shown as "0" or as a placeholder.
		boolean hasSensor = ((flags & (long) 1) == (long) 1) || ((flags & (long) 16) == (long) 16) || (hasSensorFlags(flags));
		String location = lastDayEntry.getLocation();
		if (location == null || location.length() <= 0) {
			// Look up an address for the first item with a valid entry and store it with the workout
			List<SportWaypoint> items = dataManager.getItemsForDay(workoutId);
			if (NetworkUtils.isNetworkAvailable(applicationContext)
					&& items != null && items.size() > 0) {
				// Only the first waypoint whose speed is not -1 is geocoded. The loop breaks after
				// that one attempt whether it succeeded or not, so at most one request is made.
				for(int x=0;x<items.size();x++) {
					SportWaypoint day = items.get(x);
					if (day.getSpeed() != -1) {
						try {
							// The request key comes from the app manifest's meta-data. If reading
							// it throws, the loop breaks before anything is saved.
							ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
							Bundle aBundle = ai.metaData;
							String apiKey = (String) aBundle.get("google.geocode.API_KEY");
							String language;

							Locale locale;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								locale = LocaleList.getDefault().get(0);
								language = locale.getLanguage() + "-" + locale.getCountry();
							} else {
								locale = Locale.getDefault();
								language = locale.toString();
							}
							// %.6f may print a comma as the decimal mark in some locales, so
							// commas are first turned into dots and the | separator is then turned
							// into the comma the query needs. For example, "52,123456|13,500000"
							// becomes "52.123456,13.500000".
							String url = String.format(MapUtils.geocodeUrl(applicationContext) + "/maps/api/geocode/json?latlng=%.6f|%.6f&sensor=false&language=%s&key=%s",
									day.getLatitude(), day.getLongitude(), language, apiKey)
									.replace(",", ".").replace("|", ",");
							location = requestAddress(url, 3000);
						} catch (Exception e) {
							break;
						}
						try {
							// The geocoding result is stored even when requestAddress returned "".
							// The next load will then try the lookup again, because an empty
							// location still counts as missing.
							lastDayEntry.setLocation(location);
							dataManager.saveEntryWithTime(workoutId, lastDayEntry, 70368744177664L);
						} catch (Exception ignored) {
						}
						break;
					}
				}
			}
		}
		Formatter formatter = new Formatter(applicationContext);
		List<HistoryRow> appDetails = new ArrayList<>();
		{
			HistoryRow item = null;
			String val = lastDayEntry.getTypeDescription();
			// The summary row uses the entry's own type description and falls back to the
			// formatter's sport name when that description is empty.
			item = new HistoryRow(HistoryRow.TYPE_SUMMARY, 0,
					formatter.getSportIcon(lastDayEntry.getType())
					, val.isEmpty() ? formatter.getSportName(lastDayEntry.getType()) : val
					, "", ""
					, lastDayEntry.getMode()
					, dataManager.getValueByKey(lastDayEntry.getWorkoutId()));
			appDetails.add(item);

			// Shown as the short date and the time. The time uses HH:mm:ss when the device uses
			// 24-hour format, otherwise hh:mm aa (for example 07:05 PM).
			Date date = new Date(lastDayEntry.getTime() * 1000L);
			boolean timeFormat24h = DateFormat.is24HourFormat(getContext());
			String format = "%s - %s";
			SimpleDateFormat sdf = null;
			if (timeFormat24h) {
				sdf = new SimpleDateFormat("HH:mm:ss");
			} else {
				sdf = new SimpleDateFormat("hh:mm aa");
			}
			String logTime = String.format(format, AppUtils2.formatDateShort(getContext(), date), sdf.format(date));

			item = new HistoryRow(HistoryRow.TYPE_DETAIL, 1
					, R.drawable.icon_wellness_duration
					, applicationContext.getString(R.string.WD_MenuLog)
					, logTime
					, "");
			appDetails.add(item);
		}

		{
			{
				HistoryRow item = null;
				// A step count of -1 means none was recorded. It is shown as "0" when a sensor
				// flag is set and as the formatter's placeholder otherwise.
				String stepValue = lastDayEntry.getSteps() == -1 ?
						(hasSensor ? "0" : formatter.getPlaceholder(6)) :
						String.format("%d", lastDayEntry.getSteps());
				item = new HistoryRow(HistoryRow.TYPE_DETAIL, 6
						, formatter.getIconRes(6)
						, applicationContext.getString(R.string.WO_TileSteps)
						, stepValue
						, formatter.getDescription(6));
				appDetails.add(item);
			}
			// Accuracy and stride rows are only built for workouts on or after the pivot, and only
			// when their values are positive.
			if (higherThenPivot) {
				long accuracy = lastDayEntry.getDistanceAccuracy();
				if (accuracy != -1) {
					// Device distance is divided by 1000 (4230 gives 4.23). Accuracy is divided by
					// 100 for the percentage, so 9550 shows as "95.5%".
					double distance = lastDayEntry.getDeviceDistance() / 1000d;
					if (accuracy > 0 && distance > 0) {
						HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 17
								, formatter.getIconRes(17)
								, applicationContext.getString(R.string.HI_Accuracy)
								, String.format("%.1f%% (%.2f %s)"
								, lastDayEntry.getDistanceAccuracy() / 100f
								, formatter.isMetric() ? distance : AppUtils2.kmToMiles(distance)
								, applicationContext.getString(formatter.isMetric() ? R.string.Unit_Km : R.string.Unit_Mi))
								, "");
						appDetails.add(item);
					}
				}

				float strideLength = lastDayEntry.getStrideLength();
				if (strideLength != -1f && strideLength > 0) {
					if (!formatter.isMetric()) {
						strideLength = AppUtils2.cmToInches(strideLength);
					}
					HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 20
							, formatter.getIconRes(20)
							, applicationContext.getString(R.string.SE_Stride)
							, String.format(formatter.getFormat(20), strideLength)
							, formatter.getDescription(20));
					appDetails.add(item);
				}
			}

			{
				HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 7
						, formatter.getIconRes(7)
						, applicationContext.getString(R.string.History_Payload)
						, String.format(formatter.getFormat(7), (long) (lastDayEntry.getCalories() / 1000))
						, formatter.getDescription(7));
				appDetails.add(item);
			}

			{
				HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 8
						, formatter.getIconRes(8)
						, applicationContext.getString(R.string.WD_Fats)
						, String.format(formatter.getFormat(8), (long) (lastDayEntry.getCalories() / 1000 / 9))
						, formatter.getDescription(8));
				appDetails.add(item);
			}

			if (hasHeartMonitor) {
				int userAge = lastDayEntry.getAge();
				boolean isMale = lastDayEntry.getSex() == 1;
				int hrMax = lastDayEntry.getUserMaxHeartRate();
				// When the user's max heart rate is -1 or 0, it is estimated from age and sex
				// before the zone times are computed.
				if (hrMax == -1 || hrMax == 0) {
					hrMax = WorkoutTracker.getMaxHeartRate(userAge, isMale);
				}
				ArrayList<Integer> zones = WorkoutTracker.getHrZoneTimeFromDb(dataManager, workoutId, hrMax);

				// Sum the time spent from the fourth zone upwards
				int totalZoneTime = 0;
				// Only zones from index 3 upward are summed. For zone times [600, 300, 200, 120,
				// 60] the total is 120 + 60 = 180.
				for(int i=3;i<zones.size();i++) {
					totalZoneTime += zones.get(i);
				}
				String val = String.format(formatter.getFormat(15),workoutFormatter.formatHms(totalZoneTime));
				String zoneName = applicationContext.getString(R.string.DB_Target);
				HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 15
						, formatter.getIconRes(15)
						, zoneName
						, val
						, formatter.getDescription(15));
				// The row is built in any case but only added when the entry has a recorded max
				// heart rate.
				if (lastDayEntry.getMaxHeartRate() != -1) {
					appDetails.add(item);
				}
			}

			{
				HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 3
						, formatter.getIconRes(3)
						, applicationContext.getString(R.string.History_Velocity)
						, lastDayEntry.getAvgMovingSpeed() == -1 ? formatter.getPlaceholder(3) : String.format(formatter.getFormat(3), (formatter.isMetric() ? lastDayEntry.getAvgMovingSpeed() / 1000F : AppUtils2.kmToMilesFloat(lastDayEntry.getAvgMovingSpeed() / 1000F)))
						, formatter.getDescription(3));
				appDetails.add(item);
			}

			{
				HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 4
						, formatter.getIconRes(4)
						, applicationContext.getString(R.string.SE_MaxSpeed)
						, lastDayEntry.getMaxSpeed() == -1 ? formatter.getPlaceholder(4) : String.format(formatter.getFormat(4), (formatter.isMetric() ? lastDayEntry.getMaxSpeed() / 1000F : AppUtils2.kmToMilesFloat(lastDayEntry.getMaxSpeed() / 1000F)))
						, formatter.getDescription(4));
				appDetails.add(item);
			}

			if (higherThenPivot) {
				HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 19
						, formatter.getIconRes(19)
						, applicationContext.getString(R.string.HistoryDescrip_minPace)
						, lastDayEntry.getMinPace() == -1 ? formatter.getPlaceholder(19) : workoutFormatter.formatPace(lastDayEntry.getMinPace())
						, formatter.getDescription(19));
				// The minimum-pace row is shown only when an average pace exists, even though its
				// own value may be the placeholder.
				if (lastDayEntry.getAvgPace() != -1) {
					appDetails.add(item);
				}
			}

			// hasHeart, taken from LocationRequest.hasFlag, gates all four altitude rows. An
			// altitude of -9999 means the value is missing and is shown as the placeholder.
			if (hasHeart) {
				{
					HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 11
							, formatter.getIconRes(11)
							, applicationContext.getString(R.string.History_Altitude)
							, lastDayEntry.getMaxAltitude() == -9999 ? formatter.getPlaceholder(11) : String.format(formatter.getFormat(11), (formatter.isMetric() ? lastDayEntry.getMaxAltitude() : AppUtils2.metersToFeet(lastDayEntry.getMaxAltitude())))
							, formatter.getDescription(11));
					appDetails.add(item);
				}

				if (higherThenPivot) {
					{
						HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 18
								, formatter.getIconRes(18)
								, applicationContext.getString(R.string.HistoryDescrip_minAltitude)
								, lastDayEntry.getMinAltitude() == -9999 ? formatter.getPlaceholder(18) : String.format(formatter.getFormat(18), (formatter.isMetric() ? lastDayEntry.getMinAltitude() : AppUtils2.metersToFeet(lastDayEntry.getMinAltitude())))
								, formatter.getDescription(18));
						appDetails.add(item);
					}
				}

				{
					HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 12
							, formatter.getIconRes(12)
							, applicationContext.getString(R.string.SE_Ascent)
							, String.format(formatter.getFormat(12), (formatter.isMetric() ? lastDayEntry.getRiseHeight() : AppUtils2.metersToFeet(lastDayEntry.getRiseHeight())))
							, formatter.getDescription(12));
					appDetails.add(item);
				}

				{
					HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 13
							, formatter.getIconRes(13)
							, applicationContext.getString(R.string.SE_Descent)
							, String.format(formatter.getFormat(13), (formatter.isMetric() ? lastDayEntry.getDropHeight() : AppUtils2.metersToFeet(lastDayEntry.getDropHeight())))
							, formatter.getDescription(13));
					appDetails.add(item);
				}
			}

			if (higherThenPivot) {
				// Cadence rows need a value that is both not -1 and positive, so 0 is hidden as
				// well.
				if (lastDayEntry.getAvgCadence() != -1
						&& lastDayEntry.getAvgCadence() > 0) {
					String cadence = String.format(formatter.getFormat(21), lastDayEntry.getAvgCadence());
					HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 21
							, formatter.getIconRes(21)
							, applicationContext.getString(R.string.SE_AvgCadence)
							, cadence
							, formatter.getDescription(21));
					appDetails.add(item);
				}

				if (lastDayEntry.getMaxCadence() != -1
						&& lastDayEntry.getMaxCadence() > 0) {
					String cadence = String.format(formatter.getFormat(22), lastDayEntry.getMaxCadence());
					HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 22
							, formatter.getIconRes(22)
							, applicationContext.getString(R.string.SE_MaxCadence)
							, cadence
							, formatter.getDescription(22));
					appDetails.add(item);
				}

				ArrayList<Group> samplesSince = dataManager.getSamplesSince(workoutId);
				// Shows how many groups DataManager returns for this workout. The row is omitted
				// when that list is null or empty.
				if (samplesSince != null && samplesSince.size() > 0) {
					String val = String.format(formatter.getFormat(23), samplesSince.size());
					HistoryRow item = new HistoryRow(HistoryRow.TYPE_DETAIL, 23
							, formatter.getIconRes(23)
							, applicationContext.getString(R.string.History_view_recap)
							, val
							, formatter.getDescription(23));
					appDetails.add(item);
				}
			}

		}

		{
			{
				HistoryRow item = new HistoryRow(HistoryRow.TYPE_STATS, 16
						, formatter.getIconRes(16)
						, applicationContext.getString(R.string.UserData_Statistics)
						, flags);
				appDetails.add(item);
			}

			// Uses the location that may have just been geocoded. The note row is left out when it
			// is still null or empty.
			if (location != null && location.length() > 0) {
				HistoryRow item = new HistoryRow(HistoryRow.TYPE_NOTE, 14
						, formatter.getIconRes(14)
						, location
						, ""
						, "");
				appDetails.add(item);
			}

			{
				HistoryRow item = new HistoryRow(HistoryRow.TYPE_WEATHER, 24
						, formatter.getWeatherIcon(lastDayEntry.getWeather())
						, applicationContext.getString(formatter.getWeatherLabel(lastDayEntry.getWeather()))
						, ""
						, ""
						, lastDayEntry.getMode()
						, flags);
				appDetails.add(item);
			}

			{
				// Looks up a training-plan day by the workout's time. A null or empty type name
				// falls back to the generic training label.
				TrainingPlan.DayData summaryFor = dataManager.getSummaryFor(lastDayEntry.getTime());
				if (summaryFor != null) {
					String label = summaryFor.typeName;
					if (label == null) {
						label = "";
					}
					HistoryRow item = new HistoryRow(HistoryRow.TYPE_LOCATION, 25
							, formatter.getIconRes(25)
							, label.length() > 0 ? label : applicationContext.getString(R.string.MCP_Calendar_Training)
							, ""
							, ""
							, lastDayEntry.getMode()
							, flags);
					appDetails.add(item);
				}
			}
		}

		{
			// Row id followed by the sport types for which that row is kept
			final int REMOVE_FOR_OTHERS[][] = {
					{20, 0, 1, 5}
					, {21, 0, 1, 5}
					, {22, 0, 1, 5}
			};
			for (int i = 0; i < appDetails.size(); i++) {
				HistoryRow detailsItem = appDetails.get(i);
				for (int j = 0; j < REMOVE_FOR_OTHERS.length; j++) {
					if (detailsItem.rowId == REMOVE_FOR_OTHERS[j][0]) {
						int type = lastDayEntry.getType();
						boolean found = false;
						for (int k = 1; k < REMOVE_FOR_OTHERS[j].length; k++) {
							if (type == REMOVE_FOR_OTHERS[j][k]) {
								found = true;
							}
						}
						if (!found) {
							appDetails.remove(i);
							// Stepping i back after remove makes the row that shifted into slot i
							// get checked too.
							i--;
						}
						// A row matches at most one entry, so the search stops at the first
						// matching id.
						break;
					}
				}
			}

			List<HistoryItem> retList = new ArrayList<>(appDetails.size());
			for(int i = 0; i < appDetails.size(); i++) {
				// Each row is wrapped together with this loader, in the final order of appDetails.
				retList.add(new HistoryItem(this, appDetails.get(i)));
			}
			return retList;
		}
	}

	@Override
	public void onCanceled(List<HistoryItem> data)
	{
		super.onCanceled(data);
		// A load that finished after cancellation is never delivered, so its list is released
		// here.
		releaseData(data);
	}

	/**
	 * Hook called whenever a list is dropped by deliverResult, onCanceled or onReset. Here it does
	 * nothing.
	 */
	protected void releaseData(List<HistoryItem> data)
	{
	}

	@Override
	protected void onReset()
	{
		super.onReset();
		// Any load still running is cancelled before the cached list is released, so no result
		// arrives after the reset.
		onStopLoading();
		List<HistoryItem> localData = lastResult;
		if (localData != null)
		{
			releaseData(localData);
			lastResult = null;
		}
	}

	@Override
	protected void onStartLoading()
	{
		List<HistoryItem> localData = lastResult;
		if (localData != null)
		{
			deliverResult(localData);
		}
		// A reload is forced only when content changed since the last load or nothing is cached
		// yet. Otherwise the cached list delivered above is enough.
		if ((takeContentChanged()) || (lastResult == null))
		{
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading()
	{
		// Asks the loader framework to cancel the current load. A load that is already running may
		// still finish and then reaches onCanceled.
		cancelLoad();
	}
}
