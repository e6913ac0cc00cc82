/*
 * Background loader for one week's leaderboard. loadInBackground builds JSON arguments from the
 * current category and the week range for period, runs PalSyncTask and blocks on its result, then
 * copies the entries into a list, returning an empty list on failure. The delivery and lifecycle
 * overrides cache the last list in results, deliver it on start, and reload when nothing is cached
 * or content changed. SCORE_ORDER is a comparator callers can use to sort the rows.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import app.club.Leaderboard;
import app.club.UserStats;

public class RankListLoader extends AsyncTaskLoader<List<UserStats>> {
	private int period;
	List<UserStats> results;
	
	public RankListLoader(Context context, int period) {
		super(context);
		this.period = period;
	}
	/**
	 * After a reset the data is released and not delivered; otherwise it becomes the cached
	 * result, is delivered only while started, and any replaced list is released.
	 */
	@Override
	public void deliverResult(List<UserStats> data) {
		if( this.isReset() ) {
			if( data != null ) releaseResult(data);
			return;
		}
		List<UserStats> oldData = results;
		results = data;
		if( isStarted() ) super.deliverResult(data);
		if( oldData != null && oldData != data ) {
			if( oldData != null ) releaseResult(oldData);
		}
    
	}

	@Override
	public List<UserStats> loadInBackground() {
		Context context = getContext();

		Date[] range = PalsHelper.getWeekRange(period);
		AsyncTask<String, Void, Leaderboard> task = new PalSyncTask(context, null);
		JSONObject jsonArgs = new JSONObject();
		try {
			jsonArgs.put("factor", PalsHelper.getCurrentCategory(getContext()));
			// Week bounds are sent in seconds, dividing the millisecond times by 1000.
			jsonArgs.put("start", range[0].getTime()/1000);
			jsonArgs.put("end", range[1].getTime()/1000);
			jsonArgs.put("type", 1);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
		Leaderboard result = null;
		try {
			result = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonArgs.toString()).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		// change data format....
		List<UserStats> leaderBoard = new ArrayList<UserStats>();

		// A failed or interrupted task leaves result null, and callers then get an empty list
		// instead.
		if( result == null) {
			return leaderBoard;
		}
		
		for( int i=0;i<result.size();i++) leaderBoard.add(result.get(i));
		return leaderBoard;
	}
	
	@Override
	public void onCanceled(List<UserStats> data) {
		super.onCanceled(data);
		releaseResult(data);
	}
	protected void releaseResult(List<UserStats> data) {
		// nothing to release
	}
    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        if(results != null) {
        	releaseResult(results);
        	results = null;
        }

    }
	/**
	 * A cached list is delivered at once; a fresh load is forced only when nothing is cached or
	 * content has changed.
	 */
	@Override
	protected void onStartLoading() {
		if (results != null) {
			deliverResult(results);
		}
		if (takeContentChanged()||results == null) {
			forceLoad();
		}

	}
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
    public static final Comparator<UserStats> SCORE_ORDER = new Comparator<UserStats>() {
        @Override
        public int compare(UserStats member1, UserStats member2) {
            // The arguments are swapped, so this sorts in descending order. It compares sortOrder
            // as a number.
            return Integer.compare(member2.sortOrder, member1.sortOrder);
        }
	};
}
