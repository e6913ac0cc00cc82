/*
 * Builds the friends leaderboard on a background thread and delivers it to a RecordLoadListener on
 * the UI thread. Type 0 loads today's range, any other type a week range from PalsHelper, and the
 * entries are sorted by the user's competition type before each is turned into a PalProfile.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.club.Leaderboard;
import app.club.PalProfile;
import app.fitness.UserProfile;

public class RecordLoadTask extends AsyncTask<String, Void, List<PalProfile>> {

	public interface RecordLoadListener {
		void onRecordsLoaded(List<PalProfile> records);
	}

	private static String TAG = RecordLoadTask.class.getSimpleName();

	private WeakReference<Context> contextRef;
	private RecordLoadListener listener;
	private int type;

	public RecordLoadTask(Context context, int type, RecordLoadListener listener) {
		this.contextRef = new WeakReference<Context>(context);
		this.listener = listener;
		this.type = type;
	}

	@Override
	protected List<PalProfile> doInBackground(String... params) {
		Context context = contextRef.get();
		if (context == null) {
			return null;
		}
		Date[] dateRange = null;
		if (type == 0) {
			dateRange = PalsHelper.getTodayRange();
		} else {
			dateRange = PalsHelper.getWeekRange(0);
		}

		// Only the start of the range is used, converted from milliseconds to seconds; type is
		// passed on as well.
		Leaderboard leaderBoard = Leaderboard.loadForTime(context, dateRange[0].getTime() / 1000L, type);
		UserProfile user = UserProfile.load(context);
		leaderBoard.setSortBy(user.competitionType);

		// An empty board yields null rather than an empty list, so listeners must handle null.
		if (leaderBoard.size() <= 0) {
			return null;
		}

		List<PalProfile> data = new ArrayList<PalProfile>();
		for (int i = 0; i < leaderBoard.size(); i++) {
			PalProfile record = PalProfile.fromEntry(leaderBoard.get(i));
			data.add(record);
		}

		System.gc();

		return data;
	}

	@Override
	protected void onPostExecute(List<PalProfile> records) {
		if (listener != null) {
			listener.onRecordsLoaded(records);
		}
	}
}
