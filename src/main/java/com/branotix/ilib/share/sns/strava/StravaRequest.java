/*
 * Sends Strava API calls for an already signed-in StravaAccount: publishing an activity, and
 * fetching the athlete's own profile. Publishing takes one of two paths: a post without GPS points
 * is created from its summary fields, while a post with points is first written to a temporary
 * gzipped GPX file and uploaded. Every result, including failures found before any request is
 * sent, is posted to the caller's ResultCallback through the Handler owned by StravaAuth, on that
 * handler's thread. Friend lists and other athletes' profiles are not supported and always answer
 * with error 11.
 */
package com.branotix.ilib.share.sns.strava;

import sns.ActivityPost;
import sns.AppContext;
import sns.SnsContent;
import sns.SnsPerson;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.branotix.ilib.share.sns.SnsException;
import com.branotix.ilib.share.sns.SnsRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.fitness.StorageHelper;
import app.location.gps.GpxWriter;
import util.DateFormatter;
import util.NetworkUtils;
import util.ShareContext;

class StravaRequest implements SnsRequest {
  private static final String TAG = "c";

  private Handler handler;
  private StravaAccount session;

  StravaRequest(StravaAccount session) {
    this.session = session;
    // Borrows the auth object's handler, so request results arrive on the same thread as login
    // results.
    this.handler = ((StravaAuth) SvProvider.getInstance().getAuth()).handler;
  }

  /**
   * Does nothing when there is no callback, so the response is dropped rather than posted.
   */
  private void postResponse(final ResultCallback callback, final Response response) {
    if (callback != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callback.onResult(response);
        }
      });
    }
  }

  /////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void publishWithActivity(Activity activity, SnsContent message, ResultCallback callback) {
    // Both publish variants ignore the UI host and publish the content directly.
    sendPublish(null, message, callback);
  }

  @Override
  public void publishWithFragment(Fragment fragment, SnsContent message, ResultCallback callback) {
    sendPublish(null, message, callback);
  }

  /**
   * Fetches the signed-in athlete's profile and answers with a PersonResponse.
   */
  @Override
  public void getAboutMe(ResultCallback callback) {
    logging.Logger.info(TAG, "[SNS:STV] sendGetAboutMeRequest");

    try {
      // The request uses the token stored in this request's session; a synchronous failure is
      // caught below and posted like a network failure.
      Strava.fetchAthlete(session.info.token, new okhttp3.Callback() {
        @Override
        public void onFailure(okhttp3.Call call, IOException error) {
          logging.Logger.error(TAG, "[SNS:STV] sendGetAboutMeRequest/onFailure", error);
          postResponse(callback, new PersonResponse(StravaRequest.this, SnsException.fromThrowable(error)));
        }

        @Override
        public void onResponse(okhttp3.Call call, okhttp3.Response resp) {
          try {
            int respCode = resp.code();
            String body = resp.body().string();
            logging.Logger.debugf(TAG, "[SNS:STV] sendGetAboutMeRequest/onResponse, resp={HTTP%d %s, body=%s}", respCode, resp.message(), body);

            if (!resp.isSuccessful()) {
              // Any non-2xx reply becomes error 13, carrying the raw body as its message.
              throw new SnsException(13, body);
            }

            SnsPerson person = toPerson(Strava.Athlete.parse(body));
            postResponse(callback, new PersonResponse(StravaRequest.this, person));
          } catch (Exception error) {
            postResponse(callback, new PersonResponse(StravaRequest.this, SnsException.fromThrowable(error)));
          }
        }
      });
    } catch (Throwable error) {
      logging.Logger.error(TAG, "[SNS:STV] sendGetAboutMeRequest failed", error);
      postResponse(callback, new PersonResponse(StravaRequest.this, SnsException.fromThrowable(error)));
    }
  }

  @Override
  public void getFriends(int pageNo, ResultCallback callback) {
    // Always fails with error 11; pageNo is not used.
    SnsException exception = new SnsException(11);
    postResponse(callback, new FriendsResponse(this, exception));
  }

  @Override
  public void getPerson(String personId, ResultCallback callback) {
    logging.Logger.info(TAG, "[SNS:STV] sendGetPersonInfoRequest, userId=" + personId);

    // Only the signed-in athlete's own id is served, by delegating to getAboutMe; any other id
    // answers with error 11.
    if (personId.equals(session.getAthleteId())) {
      getAboutMe(callback);
    } else {
      SnsException exception = new SnsException(11);
      postResponse(callback, new PersonResponse(this, exception));
    }
  }

  /////////////////////////////////////////////////////////////////////////////////

  private SnsException buildError(okhttp3.Response response, String body) throws IOException {
    if (response.isSuccessful()) {
      return null;
    }

    if (body == null) {
      body = response.body().string();
    }

    int code = 13;

    Strava.BadResponse badResponse = Strava.BadResponse.parse(body);
    if (badResponse == null || (badResponse.message == null && badResponse.errors == null)) {
      // An upload rejected as a duplicate of an existing activity counts as success
      Strava.Upload upload = Strava.Upload.parse(body);
      // Only applies when the body did not parse as an error with a message or error list.
      if (upload != null && upload.id != 0L && upload.error != null && upload.error.contains("duplicate of activity")) {
        return null;
      }
    }

    if (badResponse != null && (badResponse.errors != null && badResponse.errors.length != 0)) {
      if ("access_token".equalsIgnoreCase(badResponse.errors[0].fieldName) &&
          "invalid".equalsIgnoreCase(badResponse.errors[0].code)) {
        code = 2;
      } else if ("activity:write_permission".equalsIgnoreCase(badResponse.errors[0].fieldName) &&
          "missing".equalsIgnoreCase(badResponse.errors[0].code)) {
        code = 7;
      }
    }

    return new SnsException(code, body);
  }

  /**
   * The file is named after the current time in milliseconds, with ".gpx.gz" when gzip is set, and
   * is written to the app's "temp" directory. The writer is closed on every path, and any failure
   * is rethrown as an SnsException.
   */
  private static File writeGpxFile(List<ActivityPost.ActivityPoint> points, boolean gzip) {
    GpxWriter writer = new GpxWriter("My Fit Log", 0);
    Location location = new Location("dummy");

    String fileName = System.currentTimeMillis() + (gzip ? ".gpx.gz" : ".gpx");
    try {
      File dir = StorageHelper.getAppDir(AppContext.context, "temp");
      writer.setOutputFile(new File(dir, fileName));
      GpxWriter.GpxPointWriter pointWriter = writer.getPointWriter();
      for (ActivityPost.ActivityPoint point : points) {
        // The same Location object is passed back in for each point instead of creating a new one
        // per point.
        location = point.toLocation(location);
        pointWriter.add(location, 0);
      }
      pointWriter.finish();
      return writer.getFile();
    } catch (Exception error) {
      throw new SnsException(error);
    } finally {
      NetworkUtils.closeQuietly(writer);
    }
  }

  /**
   * The context is not used. A post with no points, or a null list, goes to the JSON create call;
   * otherwise the GPX upload is used. Errors thrown before a request is sent, such as a GPX write
   * failure, are posted as a PublishResponse.
   */
  private void sendPublish(ShareContext context, final SnsContent content, final ResultCallback callback) {
    logging.Logger.info(TAG, "[SNS:STV] sendPublishRequest");

    // Only ActivityPost content can be published; any other content answers with error 11.
    if (!(content instanceof ActivityPost)) {
      SnsException exception = new SnsException(11);
      postResponse(callback, new PublishResponse(this, exception));
      return;
    }

    ActivityPost post = (ActivityPost) content;
    List<ActivityPost.ActivityPoint> points = post.getPoints();

    try {
      if (points == null || points.isEmpty()) {
        uploadActivity(post, callback);
      } else {
        uploadActivityGpx(post, callback);
      }
    } catch (Throwable error) {
      logging.Logger.error(TAG, "[SNS:STV] sendPublishRequest failed", error);
      postResponse(callback, new PublishResponse(this, SnsException.fromThrowable(error)));
    }
  }

  private static Strava.Activity toStravaActivity(ActivityPost post) {
    Strava.Activity activity = new Strava.Activity();

    Strava.ActivityType type = toStravaType(post.getKind());
    activity.type = type.name();
    activity.name = post.getTitle();
    activity.description = post.getDescription();
    activity.startDateLocal = DateFormatter.format(post.getStartTime(), false);
    // The trainer flag is 1 only when the kind maps to Workout, which is TRAINING.
    activity.trainer = type == Strava.ActivityType.Workout ? 1 : 0;

    ActivityPost.ActivityStats stats = post.getStats();
    if (stats != null) {
      // Without stats, elapsed time and distance stay at the Activity defaults.
      activity.elapsedTime = stats.duration;
      activity.distance = stats.distance;
    }

    return activity;
  }

  private static Strava.ActivityGPX toStravaGpx(ActivityPost post) {
    Strava.ActivityGPX gpx = new Strava.ActivityGPX();

    Strava.ActivityType type = toStravaType(post.getKind());
    gpx.activityType = type.name();
    gpx.name = post.getTitle();
    gpx.description = post.getDescription();
    // Writes the temporary file before any request is made; the upload callbacks delete it
    // afterwards.
    gpx.file = writeGpxFile(post.getPoints(), true);
    gpx.trainer = type == Strava.ActivityType.Workout ? 1 : 0;

    return gpx;
  }

  /**
   * Any kind not listed here, including running, is sent as Run.
   */
  private static Strava.ActivityType toStravaType(ActivityPost.ActivityKind activityKind) {
    switch (activityKind) {
      case BIKES:
        return Strava.ActivityType.Ride;
      case WALKS:
        return Strava.ActivityType.Walk;
      case HIKING:
        return Strava.ActivityType.Hike;
      case ICE_SKATING:
        return Strava.ActivityType.IceSkate;
      case INLINE_SKATING:
        return Strava.ActivityType.InlineSkate;
      case KAYAKING:
        return Strava.ActivityType.Kayaking;
      case YOGA:
        return Strava.ActivityType.Yoga;
      case TRAINING:
        return Strava.ActivityType.Workout;
      default:
        return Strava.ActivityType.Run;
    }
  }

  /**
   * Uses the username if present; otherwise first and last names, so first "X" and last "Y" give
   * "X, Y". A last name alone is used as is, and if nothing is set the name stays empty. A null
   * athlete throws error 12.
   */
  private static SnsPerson toPerson(Strava.Athlete athlete) {
    if (athlete == null) {
      throw new SnsException(12);
    }

    String name = "";
    if (!TextUtils.isEmpty(athlete.username)) {
      name = athlete.username;
    } else if (!TextUtils.isEmpty(athlete.firstName)) {
      name = athlete.firstName;
      if (!TextUtils.isEmpty(athlete.lastName)) {
        name += ", " + athlete.lastName;
      }
    } else if (!TextUtils.isEmpty(athlete.lastName)) {
      name = athlete.lastName;
    }

    // Gender is 0 only when sex is exactly "F"; any other value, including null, gives 1.
    int gender = !"F".equals(athlete.sex) ? 1 : 0;
    SnsPerson person = new SnsPerson(Long.toString(athlete.id), name, gender, 0);
    person.country = athlete.country;
    return person;
  }

  private void uploadActivity(ActivityPost post, final ResultCallback callback) {
    logging.Logger.info(TAG, "[SNS:STV] uploadActivity");

    Strava.Activity activity = toStravaActivity(post);
    Strava.createActivity(session.info.token, activity, new okhttp3.Callback() {
      @Override
      public void onFailure(okhttp3.Call call, IOException error) {
        logging.Logger.error(TAG, "[SNS:STV] uploadActivity/onFailure", error);
        postResponse(callback, new PublishResponse(StravaRequest.this, SnsException.fromThrowable(error)));
      }

      @Override
      public void onResponse(okhttp3.Call call, okhttp3.Response resp) {
        try {
          int respCode = resp.code();
          String body = resp.body().string();
          logging.Logger.debugf(TAG, "[SNS:STV] uploadActivity/onResponse, resp={HTTP%d %s, body=%s}", respCode, resp.message(), body);

          SnsException error = buildError(resp, body);
          if (error != null) {
            throw error;
          }

          Strava.DetailedActivity detail = Strava.DetailedActivity.parse(body);
          // Answers with activity id "0" when the body does not parse as a DetailedActivity.
          String actId = detail != null ? Long.toString(detail.id) : "0";
          postResponse(callback, new PublishResponse(StravaRequest.this, actId));
        } catch (Exception error) {
          postResponse(callback, new PublishResponse(StravaRequest.this, SnsException.fromThrowable(error)));
        }
      }
    });
  }

  private void uploadActivityGpx(ActivityPost post, final ResultCallback callback) {
    logging.Logger.info(TAG, "[SNS:STV] uploadActivityGPX");

    final Strava.ActivityGPX gpx = toStravaGpx(post);
    Strava.uploadGpx(session.info.token, gpx, new okhttp3.Callback() {
      @Override
      public void onFailure(okhttp3.Call call, IOException error) {
        logging.Logger.error(TAG, "[SNS:STV] uploadActivityGPX/onFailure", error);
        // The temporary GPX file is deleted on a network failure here, and after any response in
        // the finally block below, so it does not outlive the upload.
        gpx.file.delete();
        postResponse(callback, new PublishResponse(StravaRequest.this, SnsException.fromThrowable(error)));
      }

      @Override
      public void onResponse(okhttp3.Call call, okhttp3.Response resp) {
        try {
          int respCode = resp.code();
          String body = resp.body().string();
          logging.Logger.debugf(TAG, "[SNS:STV] uploadActivityGPX/onResponse, resp={HTTP%d %s, body=%s}", respCode, resp.message(), body);

          SnsException error = buildError(resp, body);
          if (error != null) {
            throw error;
          }

          Strava.Upload upload = Strava.Upload.parse(body);
          // The id reported is the one parsed from the upload response, which also covers the
          // duplicate case that buildError accepts as success.
          String actId = upload != null ? Long.toString(upload.id) : "0";
          postResponse(callback, new PublishResponse(StravaRequest.this, actId));
        } catch (Exception error) {
          postResponse(callback, new PublishResponse(StravaRequest.this, SnsException.fromThrowable(error)));
        } finally {
          if (gpx != null && gpx.file != null) {
            gpx.file.delete();
          }
        }
      }
    });
  }
}
