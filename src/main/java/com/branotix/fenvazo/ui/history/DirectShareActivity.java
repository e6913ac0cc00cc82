/*
 * Posts a workout's summary and route to a social platform chosen by an intent extra. onCreate
 * checks the network, registers the login callback, and loads the workout title. It then either
 * logs in or publishes. Publishing loads the route points, builds the post and sends it. If the
 * send fails with code 2 or 6, it logs in again and resends the kept content. One timeout runnable
 * is restarted at each step. Any error shows a dialog whose closing finishes the activity, and
 * errors raised while paused wait until onResume.
 */
package com.branotix.fenvazo.ui.history;

import sns.ActivityPost;
import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;
import sns.SnsSession;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.heartrate.MessageDialog;
import app.history.HistoryItem;
import app.history.WorkoutRouteLoader;
import app.history.Formatter;
import app.picker.RoutePoint;
import app.training.DataManager;
import app.training.WorkoutSummary2;

import com.branotix.ilib.share.sns.SnsException;
import com.branotix.ilib.share.sns.SnsRequest;
import com.branotix.fenvazo.R;
import com.fenvazo.ui.workout.WorkoutFormatter;

import logging.Logger;

import util.DateFormatter;
import util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ワークアウトの内容を SNS に直接投稿する。
 */

public class DirectShareActivity extends FragmentActivity implements MessageDialog.MessageDialogListener {

	private static final String TAG = "DirectShareActivity";

	@Nullable
	private View contentView;

	private SnsAuth shareManager;
	/**
	 * Created with the activity, so the timeout and the posted callbacks run on the thread that
	 * created it.
	 */
	private Handler handler = new Handler();

	private long workoutId;
	/**
	 * Window used by scheduleTimeout(-1), taken from the "timeout" extra with a default of 45000.
	 */
	private int timeoutMillis;

	/**
	 * Set in onResume and cleared in onPause; showError shows a dialog only while this is true.
	 */
	private boolean resumed;

	/**
	 * Holds the last error raised while paused; a later error replaces an earlier one.
	 */
	@Nullable
	private SnsException pendingError;

	/**
	 * A post that was built but not sent because a re-login was started. publishContent sends it
	 * instead of reloading the route.
	 */
	@Nullable
	private ActivityPost pendingContent;

    /**
     * Filled from the history loader's workout row; if it is still empty, buildFitnessContent uses
     * the sport name.
     */
    @Nullable
	private String title;

	private final Runnable timeoutRunnable = new Runnable() {
		public void run() {
			// Code 10 is mapped in showError's table to the timeout message.
			showError(new SnsException(10));
		}
	};

	/**
	 * A negative argument means the stored default. The old callback is removed first, so only one
	 * timeout is pending and each call restarts the full window.
	 */
	private void scheduleTimeout(int timeoutMillis) {
		if (timeoutMillis < 0) {
			timeoutMillis = this.timeoutMillis;
		}

		handler.removeCallbacks(timeoutRunnable);
		handler.postDelayed(timeoutRunnable, timeoutMillis);
	}

	// ----------------------------------------------------------
	// エラー表示
	//
	private void showError(@NonNull SnsException e) {
		if (!resumed) {
			// Activity が background にあるときは dialog 表示をあと回しにする。
			pendingError = e;
			return;
		}

		// 画面を消す。
		handler.removeCallbacks(timeoutRunnable);
		contentView.setVisibility(View.INVISIBLE);
		pendingError = null;

		Logger.error(TAG, "showError, e=" + e);

		// エラーの内容を表示するダイアログを出す。
		int errorMessageIds[][] = {
				{ 2,  R.string.sns_err_code6_reauth },
				{ 3,  R.string.network_err2 },
				{ 4,  R.string.sns_err_code4 },
				{ 6,  R.string.sns_err_code6_reauth },
				{ 7,  R.string.sns_err_code7_obsolete },
				{ 10, R.string.sns_err_timeout },
		};
		// A code-0 error while offline is replaced by the no-network message.
		if (e.code == 0 && !NetworkUtils.isConnected(this)) {
			e = SnsException.fromMessage(getString(R.string.err_no_network));
		}

		// Codes without a table entry fall back to the exception's message: code 4 maps to
		// sns_err_code4, while code 5 uses e.getMessage().
		int msgId = 0;
		for (int i = 0; i < errorMessageIds.length; i++) {
			if (errorMessageIds[i][0] == e.code) {
				msgId = errorMessageIds[i][1];
				break;
			}
		}

		String message = msgId != 0 ? getString(msgId) : e.getMessage();
		if (TextUtils.isEmpty(message)) {
			message = getString(R.string.err_unknown);
		}

		final FragmentManager fm = getSupportFragmentManager();
		// Any existing dialog is removed so only one error dialog carries this tag.
		MessageDialog dlg = (MessageDialog) fm.findFragmentByTag("DIALOG_MESSAGE");
		if (dlg != null) {
			dlg.dismissAllowingStateLoss();
		}

		// Id 100 ties the dialog to onDialogPositive, which finishes the activity.
		dlg = MessageDialog.newInstance(100,  R.drawable.ic_dialog_alert, getString(R.string.err_unknown), message, getString(android.R.string.ok),  null);
		dlg.show(fm, "DIALOG_MESSAGE");
	}


	// ----------------------------------------------------------
	// 処理の終了
	@Override
	public void onDialogPositive(int id) {
		if (id == 100) {
			finish();
		}
	}

	@Override
	public void onDialogDismissed(int id) {
		// Dismissal counts as OK, so closing the dialog in any way ends the activity.
		onDialogPositive(id);
	}


	// ----------------------------------------------------------

	// ルートポイントを投稿用のポイントに変換する。
	private static List<ActivityPost.ActivityPoint> convertRoutePoints(List<RoutePoint> rpList) {
		List<ActivityPost.ActivityPoint> list = new ArrayList<ActivityPost.ActivityPoint>();
		for (RoutePoint rp: rpList) {
			// Points with accuracy -1 are skipped; points with altitude -9999 are kept but get no
			// altitude.
			if (rp.getAccuracy() == -1) {
				continue;
			}
			// Timestamps are multiplied by 1000, the same scaling used for the post's start and
			// end times.
			long time = rp.getTimestamp() * 1000L;
			ActivityPost.ActivityPoint p = new ActivityPost.ActivityPoint(time, (float)rp.getLatitude(), (float)rp.getLongitude());
			if (rp.getAltitude() != -9999) {
				p.altitude = (float)rp.getAltitude();
			}
			p.speed = (float)rp.getSpeed();
			p.accuracy = rp.getAccuracy();
			p.heartRate = rp.getHeartRate();
			list.add(p);
		}
		return list;
	}

	private void askAuthAndPublish(boolean logout) {
		Logger.info(TAG, "askAuthAndPublish, force" + logout);
		SnsSession session = shareManager.getSession();
		// Login is started when it is forced or when there is no session, the session has expired,
		// or it lacks permission 1. The login callback then calls publishContent.
		if (logout || session == null || session.isExpired() || !session.hasPermission(1)) {
			shareManager.loginWithActivity(this, 1);
			// Guards the login: without a result or progress within the window, the timeout error
			// is shown.
			scheduleTimeout(-1);
		} else {
            publishContent(session);
		}
	}

	// ----------------------------------------------------------

	@NonNull
	private ActivityPost buildFitnessContent(ArrayList<RoutePoint> points) {
		WorkoutSummary2 s = new DataManager(this).getCachedDayEntry(workoutId);
		WorkoutFormatter wf = new WorkoutFormatter(this);

		String summary;
		// Steps appear in the summary only when positive. Calories are divided by 1000 for
		// display, so 250000 shows as 250.
		if (s.getSteps() > 0) {
			summary = String.format(Locale.getDefault() , "%s:%d%s, %s:%d%s, %s:%s",
				getString(R.string.steps), s.getSteps(), getString(R.string.measure_kind_steps),
				getString(R.string.calories), s.getCalories() / 1000L, getString(R.string.measure_kind_calories),
				getString(R.string.duration), wf.formatDurationSymbols((int)s.getDuration()));
		} else {
			summary = String.format(Locale.getDefault() , "%s:%d%s, %s:%s",
				getString(R.string.calories), s.getCalories() / 1000L, getString(R.string.measure_kind_calories),
				getString(R.string.duration), wf.formatDurationSymbols((int)s.getDuration()));
		}
		ActivityPost.ActivityKind kind;
		// Types 4 and 6 share BIKES; any unlisted type is posted as RUNS.
		switch (s.getType()) {
			case 4:
			case 6:
				kind = ActivityPost.ActivityKind.BIKES;
				break;
			case 5:
				kind = ActivityPost.ActivityKind.HIKING;
				break;
			case 7:
				kind = ActivityPost.ActivityKind.ICE_SKATING;
				break;
			case 8:
				kind = ActivityPost.ActivityKind.TRAINING;
				break;
			case 9:
				kind = ActivityPost.ActivityKind.YOGA;
				break;
			default:
				kind = ActivityPost.ActivityKind.RUNS;
				break;
		}
		if (TextUtils.isEmpty(title)) {
			// Stored back in the field, so a later build reuses this name.
			title = new Formatter(this).getSportName(s.getType());
		}
		ActivityPost.ActivityPostBuilder bldr = new ActivityPost.ActivityPostBuilder()
				.setKind(kind)
				.setTitle(title)
				.setSummary(summary)
				.setLink("http://www.vendor.example")
				.setComment(s.getShareComment())
				.setPoints(convertRoutePoints(points));

		long duration = s.getDuration();
		// The route's time span replaces the summary duration when there are at least two points
		// in non-decreasing order; first 1000 and last 4600 give 3600.
		if (points.size() >= 2) {
			RoutePoint first = points.get(0), last = points.get(points.size() - 1);
			if (last.getTimestamp() >= first.getTimestamp()) {
				duration = last.getTimestamp() - first.getTimestamp();
			}
		}
		long startSec = s.getTime() * 1000L;
		// The end is start plus duration, and both are scaled by 1000 like the point times.
		long endSec = (s.getTime() + duration) * 1000L;
		bldr.setStartTime(startSec);
		bldr.setEndTime(endSec);

		ActivityPost.ActivityStats stats = new ActivityPost.ActivityStats();
		bldr.setStats(stats);

		bldr.setMetric(wf.isMetric());
		// Floors of 1 keep the stats positive; calories of 0 are posted as 1. This duration is the
		// summary's, not the route span.
		stats.distance = (float)Math.max(s.getDistance(), 1);
		stats.duration = (int)Math.max(s.getDuration(), 1);
		stats.calories = (int)Math.max(s.getCalories(), 1);
		// A speed of -1 becomes 0; otherwise it is divided by 3600. Pace is set only when the
		// speed is positive and the average pace is not -1.
		stats.speed = s.getAvgSpeed() != -1 ? s.getAvgSpeed() / (60f * 60f) : 0f;
		if (stats.speed > 0 && s.getAvgPace() != -1) {
			stats.pace = s.getAvgPace() / 1000f;
		}

		Logger.info(TAG, "getFitnessContent, start=" + DateFormatter.formatDateTime(startSec)
			+ ", end=" + DateFormatter.formatDateTime(endSec)
			+ ", duration=" + stats.duration
			+ ", calories=" + stats.calories
			+ ", distance=" + stats.distance
			+ ", duration=" + stats.duration
			+ ", avg-speed=" + stats.speed + ", avg-pace=" + stats.pace);

		return bldr.build();
	}


	private void loadWorkoutAttributes(final Runnable callback) {
		Logger.info(TAG, "loadWorkoutAttributes, wkoId=" + workoutId);

		// A local copy captured in the loader arguments.
		final long workoutId = DirectShareActivity.this.workoutId;
		Bundle args = new Bundle();
		args.putLong("workoutId", workoutId);

		LoaderManager lm = LoaderManager.getInstance(this);
		// An existing loader is restarted so that it uses the current arguments; otherwise a new
		// one is created.
		Loader<List<HistoryItem>> loader = lm.getLoader(601);
		LoaderManager.LoaderCallbacks<List<HistoryItem>> cb = new LoaderManager.LoaderCallbacks<List<HistoryItem>>() {
			@NonNull
			@Override
			public Loader<List<HistoryItem>> onCreateLoader(int id, Bundle args) {
				long workoutId = args.getLong("workoutId");
				return new HistoryLoader(DirectShareActivity.this, workoutId);
			}

			@Override
			public void onLoadFinished(Loader<List<HistoryItem>> loader, List<HistoryItem> result) {
				// Destroyed on the first result so that it delivers no further results.
				LoaderManager.getInstance(DirectShareActivity.this).destroyLoader(601);

				// タイトルをセットする。
				for (HistoryItem item: result) {
					// The title comes from the first workout row; with none, title keeps its value
					// and the sport name may be used later.
					HistoryRow row = item.getRow();
					if (row.type == HistoryRow.TYPE_WORKOUT) {
						title = row.title;
						break;
					}
				}

				if (callback != null) {
					// Posted so that askAuthAndPublish runs after this loader callback returns.
					handler.post(callback);
				}
			}

			@Override
			public void onLoaderReset(Loader<List<HistoryItem>> loader) {
			}
		};

		if (loader == null) {
			lm.initLoader(601, args, cb);
		} else {
			lm.restartLoader(601, args, cb);
		}
	}

	// ルートポイントを読み込んでから投稿する。
	private void loadWorkoutRoute(final SnsSession session) {
		Logger.info(TAG, "loadWorkoutRoute, wkoId=" + workoutId);

		// The timeout covers route loading and sending; it fires if the loader never returns.
		scheduleTimeout(-1);

		final long workoutId = DirectShareActivity.this.workoutId;
		Bundle args = new Bundle();
		args.putLong("workoutId", workoutId);

		LoaderManager lm = LoaderManager.getInstance(this);

		Loader<ArrayList<RoutePoint>> loader = lm.getLoader(604);
		LoaderManager.LoaderCallbacks<ArrayList<RoutePoint>> cb = new LoaderManager.LoaderCallbacks<ArrayList<RoutePoint>>() {
			@Override
			public Loader<ArrayList<RoutePoint>> onCreateLoader(int id, Bundle args) {
				long workoutId = args.getLong("workoutId");
				return new WorkoutRouteLoader(DirectShareActivity.this, workoutId);
			}

			@Override
			public void onLoadFinished(Loader<ArrayList<RoutePoint>> loader, ArrayList<RoutePoint> result) {
				Logger.info(TAG, "onLoadWorkoutRoute, points=" + result.size());
				LoaderManager.getInstance(DirectShareActivity.this).destroyLoader(604);
				// tryAuth is true only for a freshly built post. The retry goes through
				// pendingContent with tryAuth false, so a second auth error shows the dialog
				// instead of logging in again.
				sendContent(session, buildFitnessContent(result), true);
			}

			@Override
			public void onLoaderReset(Loader<ArrayList<RoutePoint>> loader) {
			}
		};

		if (loader == null) {
			lm.initLoader(604, args, cb);
		} else {
			lm.restartLoader(604, args, cb);
		}
	}

	private void publishContent(SnsSession session) {
		Logger.info(TAG, "publishContent.0, wkoId=" + workoutId + ", login=" + session);

		// 読み込み済みの pending があれば投稿する。
		if (pendingContent != null) {
			sendContent(session, pendingContent, false);
		} else if (workoutId != -1) {
			// With no "workout_id" extra, workoutId is -1 and nothing is sent here.
			loadWorkoutRoute(session);
		}
	}

	private void sendContent(SnsSession session, @NonNull final ActivityPost content, final boolean tryAuth) {
		Logger.info(TAG, "publishContent.1, login=" + session + ", tryAuth=" + tryAuth);

		SnsRequest request = session.createRequest();
		// Cleared before sending; it is set again only on the re-login path below.
		pendingContent = null;
		request.publishWithActivity(this, content, new SnsRequest.ResultCallback() {
			@Override
			public void onResult(SnsRequest.Response response) {
				Logger.debug(TAG, "onLoadWorkoutRoute, result=" + response);
				final SnsException e = response.error;
				if (e == null) {
					String message = getString(R.string.share_ok_instagram); // 共通につかう。
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					// Success ends the activity without a dialog.
					finish();
				} else {
					if (tryAuth && (e.code == 2 || e.code == 6)) {
						// メッセージを出さずにログインを試す
						pendingContent = content;
						shareManager.loginWithActivity(DirectShareActivity.this, 1);
						scheduleTimeout(-1);
					} else {
						showError(e);
					}
				}
			}
		});
	}


	// ----------------------------------------------------------
	// アクティビティ管理



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (shareManager != null) {
			shareManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// shareManager がある間は戻るを無効にする。
		if (shareManager != null) {
			// Once the auth manager exists, the flow ends only through finish.
			return;
		}
		super.onBackPressed();
	}


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent it = getIntent();
		SnsPlatform platform = (SnsPlatform)it.getSerializableExtra("share_type");
		// Without a platform the activity closes at once, before any layout is set.
		if (platform == null) {
			finish();
			return;
		}

        setContentView(R.layout.share_message);
        contentView = findViewById(android.R.id.content);

        if (!NetworkUtils.isConnected(this)) {
            // ネットワーク使えないときは即時エラーメッセージだす
            showError(SnsException.fromMessage(getString(R.string.err_no_network)));
            return;
        }

		workoutId = it.getLongExtra("workout_id", -1);

		timeoutMillis = it.getIntExtra("timeout", 45 * 1000);

        // A session continues to publishing and an error shows the dialog. Any progress report
        // restarts the timeout.
        shareManager = AppContext.forPlatform(platform).getAuth();
        shareManager.setCallback(new SnsSession.AccountCallback() {
            @Override
            public void onResult(SnsSession.AccountResult res) {
                Logger.debug(TAG, "SNS login result=" + res);
                if (res.session != null) {
                    // 投稿
                    publishContent(res.session);
                } else if (res.error != null) {
                    showError(res.error);
                }
            }

            @Override
            public void onProgress(int progress) {
                scheduleTimeout(-1);
            }
        });

        // 必要なデータを読み込む。
        loadWorkoutAttributes(new Runnable() {
            @Override
            public void run() {
                askAuthAndPublish(false);
            }
        });

	}

    @Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the pending timeout and posted callbacks, and detaches the login callback, so
		// neither reaches a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		if (shareManager != null) {
			shareManager.setCallback(null);
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// showError clears pendingError once it shows the dialog, so a later resume does not show
		// it again.
		if (pendingError != null)
			showError(pendingError);
	}
}
