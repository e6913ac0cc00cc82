/*
 * Loads the event list from DataManager on a background thread and rewrites the text of two event
 * types before returning it. Type 106 events get a JSON payload built from a leaderboard fetched
 * for the event's time span. Type 109 events get a training-info JSON built from the cached
 * training plan; those without usable info are deleted through DataManager and left out. The
 * lifecycle methods cache the last list in results, deliver it again on start, and reload when
 * content has changed or nothing is cached.
 */
package app.dashboard;

import android.content.Context;
import android.os.AsyncTask;

import androidx.loader.content.AsyncTaskLoader;

import app.club.Leaderboard;
import app.club.UserStats;
import app.training.DataManager;
import app.training.EventRecord;
import app.training.TrainingPlan;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.pals.PalSyncTask;
import com.branotix.fenvazo.ui.pals.PalsHelper;
import com.fenvazo.ui.workout.TrainingListBuilder;

import logging.Logger;

import util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//******************************************************************************
public class WorkoutListLoader extends AsyncTaskLoader<List<EventRecord>>
{
	List<EventRecord> results;

	private static final String TAG = "f";

	public WorkoutListLoader(Context context)
	{
		super(context);
	}

	//**************************************************************************
	private String buildWorkoutPayload(EventRecord evt)
	{
		// An empty string is returned when the stored text is not JSON, the network is
		// unavailable, begin_time or end_time is missing, or the leaderboard is null.
		String extraStr = "";
		JSONObject jsonObj = null;

		try
		{
			jsonObj = new JSONObject(evt.getTextValue());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		if((jsonObj == null) || (NetworkUtils.isNetworkAvailable(getContext()) == false))
		{
			return extraStr;
		}

		try
		{
			long beginTime = jsonObj.getLong("begin_time");
			long endTime = jsonObj.getLong("end_time");
			PalSyncTask palTask = new PalSyncTask(getContext(), null);
			JSONObject dataObj = new JSONObject();

			try
			{
				dataObj.put("factor", PalsHelper.getCurrentCategory(getContext()));
				dataObj.put("start", beginTime);
				dataObj.put("end", endTime);
				dataObj.put("type", 1);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			Leaderboard leaderboard = null;

			try
			{
				// get() blocks this background thread until the PalSyncTask finishes on the thread
				// pool. An interruption or failure leaves leaderboard null and the payload empty.
				leaderboard = palTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataObj.toString()).get();
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			catch(ExecutionException e)
			{
				e.printStackTrace();
			}

			if(leaderboard != null)
			{
				List<UserStats> userStats = new ArrayList<UserStats>();

				// keep only the first three entries
				for(int k = 0; k < leaderboard.size(); k++)
				{
					int pals = 2;

					// k <= 2 admits indices 0, 1 and 2, while the loop still walks the whole
					// leaderboard.
					if(k <= pals)
					{
						userStats.add(leaderboard.get(k));
					}
				}

				JSONObject payloadJson = new JSONObject();

				// The payload repeats the event's time span and lists each kept entry's JSON under
				// data.
				payloadJson.put("begin_time", beginTime);
				payloadJson.put("end_time", endTime);

				JSONArray dataArr = new JSONArray();

				for(int k = 0; k < userStats.size(); k++)
				{
					UserStats stats = userStats.get(k);

					Logger.info(TAG, k + " -> \n" + stats.toJson());
					dataArr.put(stats.toJson());
				}

				payloadJson.put("data", dataArr);

				extraStr = payloadJson.toString();
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return extraStr;
	}

	//**************************************************************************
	private String buildTrainingInfo(EventRecord evt)
	{
		// Returns null when the text is not JSON, or a training field is missing. It also returns
		// null when the plan is absent or its status is not 1, or no day matches or its amount is
		// 0. Fewer than two summary items also give null.
		String infoStr = null;
		JSONObject evtJson = null;

		try
		{
			evtJson = new JSONObject(evt.getTextValue());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		if(evtJson != null)
		{
			JSONObject resultJson = new JSONObject();
			long trainingId;
			int yyyy;
			int mm;
			int dd;

			try
			{
				trainingId = evtJson.getLong("training_id");
				yyyy = (int) evtJson.getLong("training_yyy");
				mm = (int) evtJson.getLong("training_mm");
				dd = (int) evtJson.getLong("training_dd");
			}
			catch(Exception e2)
			{
				return null;
			}

			DataManager manager = new DataManager(getContext());
			TrainingListBuilder builder = new TrainingListBuilder(getContext(), -1);

			TrainingPlan record = manager.getCachedRecord(trainingId);

			if( (record != null) && (record.getStatus() == 1) )
			{
				TrainingPlan.DayData dayData = builder.findEntry(record, yyyy, mm, dd);

				if( (dayData != null) && (dayData.getAmount() != 0) )
				{
					ArrayList<TrainingListBuilder.ListItem> items = builder.buildSummaryItems(dayData);

					if(items.size() >= 2)
					{
						try
						{
							// The string is the workout-info label, a blank line, then the first
							// two summary items' texts on separate lines.
							String infoString = String.format("%s\n\n%s\n%s", getContext().getString(R.string.label_workout_info), items.get(0).text,
																items.get(1).text);

							resultJson.put("training_info_str", infoString);
							infoStr = resultJson.toString();
						}
						catch(JSONException e2)
						{
							infoStr = null;
						}
					}
				}
			}
		}

		return infoStr;
	}

	//**************************************************************************
	@Override public void deliverResult(List<EventRecord> data)
	{
		// After a reset, the new list is discarded instead of delivered.
		if(isReset())
		{
			if(data != null)
			{
				clearResults(data);
			}
			return;
		}

		List<EventRecord> oldList = results;
		results = data;

		if(isStarted())
		{
			super.deliverResult(data);
		}

		// clearResults runs only when the previous list is a different object; redelivering the
		// cached list from onStartLoading passes the same object and skips it.
		if(oldList != null && oldList != data)
		{
			clearResults(oldList);
		}
	}

	//**************************************************************************
	@Override public List<EventRecord> loadInBackground()
	{
		List<EventRecord> recordList = new ArrayList<>();
		DataManager manager = new DataManager(getContext());
		long actualUtc = System.currentTimeMillis() / 1000;

		ArrayList<EventRecord> evtRecords = manager.getEventList();

		for(int k = 0; k < evtRecords.size(); k++)
		{
			recordList.add(evtRecords.get(k));
		}

		ArrayList<EventRecord> eventRecords = new ArrayList<EventRecord>();

		for(int k = 0; k < recordList.size(); k++)
		{
			EventRecord record = recordList.get(k);
			boolean keepIt = true;

			if(record.getType() == 106L)
			{

				// A type 106 event is always kept; its text becomes empty when no leaderboard
				// payload could be built.
				String payloadStr = buildWorkoutPayload(record);

				record.setTextValue(payloadStr);
				keepIt = true;
			}
			else if(record.getType() == 109L)
			{
				String infoStr = buildTrainingInfo(record);

				// drop training events without usable info
				if( (infoStr == null) || (infoStr.length() <= 0) )
				{
					// The event is deleted through DataManager, not just left out of this list.
					manager.deleteById(record.getDbKey());
					keepIt = false;
				}
				else
				{
					// The second buildTrainingInfo call supplies the stored text; the first call's
					// result only decides whether the record is kept.
					String payloadStr = buildTrainingInfo(record);
					record.setTextValue(payloadStr);
					keepIt = true;
				}
			}

			if(keepIt == true)
			{
				eventRecords.add(record);
			}
		}

		return eventRecords;
	}

	//**************************************************************************
	@Override public void onCanceled(List<EventRecord> data)
	{
		super.onCanceled(data);
		clearResults(data);
	}

	protected void clearResults(List<EventRecord> data)
	{
		results = null;
	}

	//**************************************************************************
	@Override protected void onReset()
	{
		super.onReset();
		// Stopping first cancels any running load before the cached list is dropped.
		onStopLoading();

		if(results != null)
		{
			clearResults(results);
			results = null;
		}
	}

	//**************************************************************************
	@Override protected void onStartLoading()
	{
		if(results != null)
		{
			deliverResult(results);
		}

		// A load is forced when content has changed since the last load or nothing is cached;
		// otherwise only the cached list delivered above is used.
		if( (takeContentChanged() == true) || (results == null) )
		{
			forceLoad();
		}
	}

	//**************************************************************************
	@Override protected void onStopLoading()
	{
		cancelLoad();
	}
}
