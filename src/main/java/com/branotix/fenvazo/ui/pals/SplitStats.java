/*
 * Loads a friends leaderboard in the background for a time range, factor and type, and returns it
 * as a sorted list of PalProfile. loadInBackground packs the query into JSON, runs FriendsLoadTask
 * on the thread pool and blocks on its result, then converts each leaderboard entry and sorts by
 * the user's competition type. The last delivered list is cached in results: onStartLoading
 * redelivers it and reloads only when content changed or nothing is cached, onStopLoading cancels
 * both the task and the load, and onReset drops the cache.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import androidx.loader.content.AsyncTaskLoader;

import app.club.Leaderboard;
import app.club.PalProfile;
import app.fitness.UserProfile;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplitStats extends AsyncTaskLoader<List<PalProfile>> {
  private FriendsLoadTask task;
  private long start;
  private long end;
  private String factor;
  private int type;

  List<PalProfile> results;

  /**
   * Ascending by order, so smaller order comes first; the steps, distance and calories comparators
   * below sort descending instead.
   */
  public static final Comparator<PalProfile> BY_SINCE = new Comparator<PalProfile>() {
    private final Collator collator = Collator.getInstance();
    @Override
    public int compare(PalProfile object1, PalProfile object2) {
      if (object1.order < object2.order) {
        return -1;
      } else if (object1.order == object2.order) {
        return 0;
      } else {
        return 1;
      }
    }
  };

  /**
   * Returns -1 when the first has more steps, so 500 steps sorts ahead of 300; equal counts keep
   * their list order because Collections.sort is stable.
   */
  public static final Comparator<PalProfile> BY_STEPS = new Comparator<PalProfile>() {
    private final Collator collator = Collator.getInstance();
    @Override
    public int compare(PalProfile object1, PalProfile object2) {
      if (object1.steps < object2.steps) {
        return 1;
      } else if (object1.steps == object2.steps) {
        return 0;
      } else {
        return -1;
      }
    }
  };

  public static final Comparator<PalProfile> BY_DISTANCE = new Comparator<PalProfile>() {
    private final Collator collator = Collator.getInstance();
    @Override
    public int compare(PalProfile object1, PalProfile object2) {
      if (object1.distance < object2.distance) {
        return 1;
      } else if (object1.distance == object2.distance) {
        return 0;
      } else {
        return -1;
      }
    }
  };

  public static final Comparator<PalProfile> BY_CALORIES = new Comparator<PalProfile>() {
    private final Collator collator = Collator.getInstance();
    @Override
    public int compare(PalProfile object1, PalProfile object2) {
      if (object1.calories < object2.calories) {
        return 1;
      } else if (object1.calories == object2.calories) {
        return 0;
      } else {
        return -1;
      }
    }
  };

  public SplitStats(Context context, long start, long end,
                    String factor, int type) {
    super(context);
    this.start = start;
    this.end = end;
    this.factor = factor;
    this.type = type;
  }

  /**
   * After a reset, incoming data is released and dropped. Otherwise the new list replaces the
   * cache, is passed on only while started, and the old list is released unless it is the same
   * object.
   */
  @Override
  public void deliverResult(List<PalProfile> data) {
    if (isReset()) {
      if (data != null) {
        releaseResults(data);
      }
      return;
    }

    List<PalProfile> old = results;
    results = data;

    if (isStarted()) {
      super.deliverResult(data);
    }

    if (old != null && old != data) {
      releaseResults(old);
    }

  }

  @Override
  public List<PalProfile> loadInBackground() {
    final UserProfile userProfile = UserProfile.load(getContext());
    Leaderboard board = null;
    // Kept in the field so onStopLoading can cancel it.
    task = new FriendsLoadTask(getContext(), null);
    JSONObject jsonObject = new JSONObject();

    try {
      jsonObject.put("factor", factor);
      jsonObject.put("start", start);
      jsonObject.put("end", end);
      jsonObject.put("type", type);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    try {
      // get() blocks this background thread until the task finishes; interruption, failure or
      // cancellation leaves board null, and the method then returns an empty list rather than
      // null.
      board = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonObject.toString()).get();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    } catch (CancellationException e) {
      e.printStackTrace();
    }

    List<PalProfile> list = new ArrayList<PalProfile>();

    if (board == null) {
      return list;
    }

    for (int i = 0; i < board.size(); i++) {
      PalProfile profile = PalProfile.fromEntry(board.get(i));
      list.add(profile);
    }

    // A competition type other than these three keeps the leaderboard's own order.
    if (list.size() > 0) {
      if (userProfile.competitionType.equals("steps")) {
        Collections.sort(list, BY_STEPS);
      } else if (userProfile.competitionType.equals("distance")) {
        Collections.sort(list, BY_DISTANCE);
      } else if (userProfile.competitionType.equals("calories")) {
        Collections.sort(list, BY_CALORIES);
      }
    }

    System.gc();
    return list;
  }

  /**
   * A result produced after cancellation goes to releaseResults instead of being delivered.
   */
  @Override
  public void onCanceled(List<PalProfile> data) {
    super.onCanceled(data);
    releaseResults(data);
  }
  protected void releaseResults(List<PalProfile> data) {

  }

  @Override
  protected void onReset() {
    super.onReset();
    onStopLoading();

    if (results != null) {
      releaseResults(results);
      results = null;
    }
  }

  @Override
  protected void onStartLoading() {
    if (results != null) {
      deliverResult(results);
    }

    // Cached data is shown at once; a new load runs only if content changed since the last load or
    // nothing is cached.
    if (takeContentChanged() || results == null) {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    if (task != null) {
      task.cancel(true);
    }

    cancelLoad();
  }
}
