/*
 * Runs one social-network task behind a non-cancelable progress dialog and reports the outcome to
 * a listener. onCreateDialog reads the command id and JSON payload from the arguments or saved
 * state and starts a one-second countdown. It then reuses a session that already has the needed
 * permission, or starts a login. Once a session is ready, sendRequest acts on the command: fetch
 * the profile, fetch friends (optionally matched to app users through ApiClient), publish a link
 * with a photo, or load a workout route through a loader and publish it as an activity post.
 * Outcomes pass through a Handler that holds them back until the fragment is resumed. The status
 * field decides whether onActivityResult goes to the authorizer or to the pending request.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.model.LatLng;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.GenderTypes;
import com.branotix.ilib.share.sns.SnsException;
import com.branotix.ilib.share.sns.SnsRequest;
import com.branotix.fenvazo.R;
import com.fenvazo.ui.workout.WorkoutFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.training.DataManager;
import app.training.WorkoutSummary2;
import app.heartrate.MessageDialog;
import app.common.RouteSimplifier;
import app.history.WorkoutRouteLoader;
import logging.Logger;
import util.NetworkUtils;
import app.picker.RoutePoint;
import sns.ActivityPost;
import sns.AppContext;
import sns.LinkContent;
import sns.PhotoItem;
import sns.SnsAuth;
import sns.SnsPerson;
import sns.SnsPlatform;
import sns.SnsSession;
import app.util.AppUtils2;

/**
 * Implements MessageDialog.MessageDialogListener so that dismissing an error dialog feeds its code
 * back as the final result, and LoaderCallbacks so that a workout's route points can be loaded
 * before publishing.
 */
public class TaskRequests extends DialogFragment implements MessageDialog.MessageDialogListener, LoaderManager.LoaderCallbacks<ArrayList<RoutePoint>> {
    private static final String TAG = TaskRequests.class.getSimpleName();

    /**
     * Countdown lengths in seconds: the longer one covers the login phase, and sendRequest
     * switches to the shorter one once a session is available.
     */
    private static int DEFAULT_TIMEOUT_SECONDS = 180;
    private static int SHORT_TIMEOUT_SECONDS = 90;

    /**
     * Command ids passed to newInstance; sendRequest chooses its branch by comparing against them,
     * and each result is reported back together with the id.
     */
    public static int CMD_NONE = 0;
    public static int CMD_ABOUT_ME = 1;
    public static int CMD_FRIENDS= 2;
    public static int CMD_FRIEND_LIST= 3;
    public static int CMD_PUBLISH_LINK = 4;
    public static int CMD_WORKOUT_ROUTE = 5;

    /**
     * Result codes are sent as Message.arg1 and used as the MessageDialog id, so a code shown in a
     * dialog comes back unchanged through onDialogDismissed; server result codes read from JSON
     * travel the same way.
     */
    public static int RESULT_OK = 0;
    public static int RESULT_FAIL = 1;
    public static int RESULT_TIMEOUT = 2;
    public static int RESULT_AUTH_ERROR = 3;
    public static int RESULT_NO_NETWORK = 4;
    public static int RESULT_CANCELLED = 5;
    public static int RESULT_UNSUPPORTED = 6;
    public static int RESULT_ARGUMENT_ERROR = 20;
    public static int RESULT_SERVER_ERROR = 100;
    public static int RESULT_GENERIC = 1000;

    /**
     * The Handler's what values; only the handler and the helpers that post to it use them.
     */
    private static int MSG_DELAYED_MESSAGE = 1;
    private static int MSG_DELAYED_RESULT = 2;
    private static int MSG_TIMER_TICK = 3;

    /**
     * Phase of the task. It is saved in onSaveInstanceState so that a recreated dialog does not
     * start the login again.
     */
    private static int STATUS_IDLE = 0;
    private static int STATUS_AUTH = 1;
    private static int STATUS_REQUEST = 2;

    private long workoutId;
    private int timeoutSeconds;
    private Timer timer;
    private int resultCodeLater = -1;
    private int requestCmdId;
    private String jsonData;
    /**
     * Set only between onResume and onPause. While it is false, queued results are posted again
     * one second later.
     */
    private boolean resumed;
    private int status = STATUS_IDLE;
    private View contentView;
    private Dialog dialog;

    private SnsAuth snsAuthorizer;

    /**
     * Social ids of the fetched friends, in query order. Index i is read back against entry i of
     * the server's reply.
     */
    private String[] friendUids;

    /**
     * Set only when a publish starts. A non-null value makes sendRequest and onLoadFinished return
     * early, so a second publish cannot start.
     */
    private SnsRequest snsRequest;

    private AppContext snsManager;

    /**
     * Nulling the field after cancel lets callers invoke this more than once without harm.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reuses the stored session when it exists, has the permission for this command and is not
     * expired. Otherwise it registers a callback and starts an interactive login.
     */
    private void startFacebookLogin() {
        snsManager = AppContext.forPlatform(SnsPlatform.FACEBOOK);
        snsAuthorizer = snsManager.getAuth();
        SnsSession session = snsAuthorizer.getSession();
        // All three conditions must hold; a missing permission forces a new login even when the
        // session is still valid.
        if (session != null && checkPermissions(requestCmdId, session) && session.isExpired() == false) {
            sendRequest(session);
        } else {
            // The callback runs after the login flow finishes. Success fetches the session again;
            // an error with code 3 is reported as RESULT_CANCELLED without a dialog, and any other
            // error code becomes RESULT_AUTH_ERROR with a dialog.
            snsAuthorizer.setCallback(new SnsSession.AccountCallback() {
                @Override
                public void onResult(SnsSession.AccountResult result) {
                    SnsException error = result.error;
                    if (error == null) {
                        // The platform context and authorizer are fetched again so that the
                        // session passed on is the one the login just produced.
                        snsManager = AppContext.forPlatform(SnsPlatform.FACEBOOK);
                        snsAuthorizer = snsManager.getAuth();
                        sendRequest(snsAuthorizer.getSession());
                    } else {
                        if (error.code != 3) {
                            sendDelayedResult(RESULT_AUTH_ERROR, error.toString(), 0);
                        } else {
                            sendDelayedMessage(RESULT_CANCELLED, null, 0);
                        }

                    }
                }
            });
            // The session type requested here is the same value checkPermissions tests, so a
            // successful login should pass that check next time.
            snsAuthorizer.loginWithActivity(getActivity(), getSessionType(requestCmdId));
            // Set after the login call so that onActivityResult forwards the login activity's
            // result to the authorizer.
            status = STATUS_AUTH;

        }
    }

    /**
     * Asks the session for the permission value getSessionType gives for this command.
     */
    private boolean checkPermissions(int cmdId, SnsSession session) {
        return session.hasPermission(getSessionType(cmdId));
    }

    // Keeps the points with a valid speed and simplifies the route until it has at most 155 points
    private java.util.List<ActivityPost.ActivityPoint> buildRoutePoints(ArrayList<RoutePoint> routePoints) {
        java.util.List<ActivityPost.ActivityPoint> activityPoints = new ArrayList<ActivityPost.ActivityPoint>();

        ArrayList<LatLng> points = new ArrayList<LatLng>();
        // routeSize counts every point, including the ones the speed filter below drops, and it
        // sizes the arrays handed to the simplifier.
        int routeSize = routePoints.size();
        if (routeSize > 0) {
            int i;
            ArrayList<RoutePoint> goodRoutePoint = new ArrayList<RoutePoint>();
            for (i = 0; i < routePoints.size(); i++) {
                RoutePoint routePoint = routePoints.get(i);
                // A speed of exactly -1.0f marks a point to skip; only the remaining points are
                // simplified.
                if (routePoint.getSpeed() != -1.0f) {
                    goodRoutePoint.add(routePoint);
                }
            }

            for (i = 0; i < goodRoutePoint.size(); i++) {
                points.add(goodRoutePoint.get(i).getLatLng());
            }
            boolean[] markerLocs = null;
            ArrayList<LatLng> resultPoints = null;
            int[] startEndIds = null;
            // Raises the tolerance by 10 per pass, from 10 up to 49990, until the result has at
            // most 155 points. For example, if tolerance 10 leaves 300 points and 20 leaves 150,
            // the loop stops at 20.
            for (long tolerance = 10; tolerance < 50000; tolerance += 10) {
                startEndIds = new int[routeSize];
                markerLocs = new boolean[routeSize];
                // The first and last kept points are marked each pass; Math.max keeps the index at
                // 0 when no point passed the filter.
                markerLocs[Math.max(points.size(), 1) - 1] = true;
                markerLocs[0] = true;
                resultPoints = RouteSimplifier.simplify(points, startEndIds, markerLocs, tolerance);
                if (resultPoints != null && resultPoints.size() <= 155) {
                    break;
                }
            }

            // startEndIds maps each kept output position back to an index in goodRoutePoint, so
            // the timestamp, altitude and speed come from the original point.
            for (i=0; i < resultPoints.size(); i++) {
                RoutePoint routePoint = goodRoutePoint.get(startEndIds[i]);
                // The timestamp is multiplied by 1000; a point with timestamp 1500 gets 1500000.
                ActivityPost.ActivityPoint activityPoint = new ActivityPost.ActivityPoint(routePoint.getTimestamp() * 1000L);
                if (routePoint.getSpeed() != -1.0f) {
                    activityPoint.location = new ActivityPost.GeoPoint((float) routePoint.getLatitude(), (float) routePoint.getLongitude());
                    activityPoint.altitude = (float) routePoint.getAltitude();
                    activityPoint.speed = routePoint.getSpeed();

                    activityPoints.add(activityPoint);
                }
            }
        }

        return activityPoints;
    }

    /**
     * Returns 1 for the two publishing commands and 0 for the rest; both the login and the
     * permission check use this value.
     */
    private int getSessionType(int cmdId) {
        int sessionType;
        if (cmdId == CMD_PUBLISH_LINK || cmdId == CMD_WORKOUT_ROUTE) {
            sessionType = 1;
        } else {
            sessionType = 0;
        }

        return sessionType;
    }

    /**
     * Loader id 604 is shared with onDestroyView, which destroys the same loader.
     */
    private void initWorkoutLoader(long workoutId) {
        Bundle bundle  = new Bundle();
        bundle.putLong("workoutId", workoutId);

        // An existing loader is restarted so it picks up the new workoutId; initLoader would keep
        // the loader's old arguments.
        Loader<ArrayList<RoutePoint>> loader = getActivity().getSupportLoaderManager().getLoader(604);
        if (loader == null) {
            getActivity().getSupportLoaderManager().initLoader(604, bundle, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(604, bundle, this);

        }
    }

    /**
     * Sets the argument keys that onCreateDialog reads back; jsonData is parsed later, according
     * to the command.
     */
    public static TaskRequests newInstance(int cmdId, String jsonData) {
        TaskRequests dialog = new TaskRequests();
        Bundle args = new Bundle();

        args.putInt("m_reqCmdId", cmdId);
        args.putString("m_jsonData", jsonData);

        dialog.setArguments(args);
        // Not cancelable, so the dialog closes through deliverResult, which dismisses it after
        // notifying the listener.
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Failure path: stops the countdown and posts MSG_DELAYED_RESULT, which shows a MessageDialog
     * once the fragment is resumed.
     */
    private void sendDelayedResult(long resultCode, String errorMessage, long delayTimeInMs) {
        cancelTimer();

        if (handler != null) {
            Message msg = new Message();
            msg.what = MSG_DELAYED_RESULT;
            msg.arg1 = (int) resultCode;
            msg.obj = errorMessage;
            handler.sendMessageDelayed(msg, delayTimeInMs);
        }
    }


    // Counts down the timeout and delivers results once the fragment is resumed
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ticks arrive once a second from the Timer thread; the countdown reaching zero turns
            // into a RESULT_TIMEOUT failure, which also stops the timer.
            if (msg.what == MSG_TIMER_TICK) {
                timeoutSeconds--;
                if (timeoutSeconds <= 0) {
                    sendDelayedResult(RESULT_TIMEOUT, "", 0);
                }
            } else if (msg.what == MSG_DELAYED_RESULT) {
                // While paused, the same result is posted again 1000 ms later, so a dialog is
                // shown only on a resumed fragment.
                if (!resumed) {
                    sendDelayedResult(msg.arg1, (String) msg.obj, 1000);
                } else showMessageDialog(msg.arg1, (String) msg.obj);
            } else if (msg.what == MSG_DELAYED_MESSAGE) {
                // Success and cancel results follow the same one-second retry, then go straight to
                // the listener without a dialog.
                if (!resumed) {
                    sendDelayedMessage(msg.arg1, msg.obj, 1000);
                } else deliverResult(msg.arg1, msg.obj);
            }
        }
    };

    /**
     * Unlike sendDelayedResult, this leaves the timer running; deliverResult's dismissal ends the
     * task.
     */
    private void sendDelayedMessage(int resultCode, Object object, long delayTimeInMs) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSG_DELAYED_MESSAGE;
            msg.arg1 = resultCode;
            msg.obj = object;
            handler.sendMessageDelayed(msg, delayTimeInMs);
        }
    }

    /**
     * Sends the friends' social ids to ApiClient and builds FriendItem entries from the reply. An
     * empty list still returns RESULT_OK.
     */
    private void queryUidsByFbId(JSONArray queryArray) {
        ApiRequest request = ApiClient.queryUidsBySnsIds(queryArray, new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject outCome = response.getJson();
                    long resultCode = 0;
                    try {
                        resultCode = outCome.getLong("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A non-zero top-level result is passed on as is, so server codes can reach
                    // the dialog and the listener.
                    if (resultCode != 0) {
                        sendDelayedResult(resultCode, "", 0);
                        return;
                    }

                    JSONArray data;
                    try {
                        data = outCome.getJSONArray("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendError(e.toString());
                        return;
                    }

                    ArrayList<FriendItem> userList = new ArrayList<FriendItem>();
                    if (data != null && data.length() > 0) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject entry = null;
                            try {
                                entry = data.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                // A missing per-entry result counts as 0, so the entry is still
                                // read.
                                resultCode = entry.getLong("result");
                            } catch (JSONException e) {
                                resultCode = 0;
                                e.printStackTrace();
                            }
                            // Entries with a non-zero result are skipped; an entry missing uid,
                            // user_name or user_gender is also dropped, because the exception
                            // fires before add.
                            if (resultCode == 0) {
                                FriendItem item = new FriendItem();
                                try {
                                    item.iconUrl = entry.getString("user_icon_url");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    item.language = entry.getString("app_lng");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Icon URL and language are optional, each in its own try, while
                                // the required fields share one try so the item is added only when
                                // all of them parse.
                                try {
                                    item.uid = entry.getLong("uid");
                                    item.name = entry.getString("user_name");
                                    // Assumes the server returns entries in the same order as the
                                    // query array built in sendRequest.
                                    item.appUserId = friendUids[i];
                                    item.accountType = 2;
                                    // user_gender is read as an int, turned into its string form
                                    // for GenderCode.fromCode, and then mapped to PalsHelper's int
                                    // form.
                                    item.gender = PalsHelper.genderToInt(GenderTypes.GenderCode.fromCode(String.valueOf(entry.getInt("user_gender"))));
                                    userList.add(item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    sendDelayedMessage(RESULT_OK, userList, 0);
                } else {
                    ApiError apiError = response.getError();
                    sendDelayedResult(apiError.code, apiError.toString(), 0);
                }
            }
        });

        // A null request means the call was not issued; result 10 is reported when the current
        // token is valid and 6 otherwise.
        if (request != null) {
            request.execute();
        } else {
            final NetAccessToken token = NetAccessToken.getCurrent();
            if (token != null && token.isValid()) {
                sendDelayedResult(10, "", 0);
            } else {
                sendDelayedResult(6, "", 0);
            }
        }
    }

    /**
     * Tries the parent fragment first and falls back to the activity; whether or not a listener is
     * found, the dialog is dismissed.
     */
    private void deliverResult(int resultCode, Object object) {
        Object listener = getParentFragment();

        if (listener instanceof OnShareResultListener) {
            ((OnShareResultListener) listener).onShareResult(requestCmdId, resultCode, object);
        } else {
            listener = getActivity();
            if (listener != null && listener instanceof OnShareResultListener) {
                ((OnShareResultListener) listener).onShareResult(requestCmdId, resultCode, object);
            }
        }
        dialog.dismiss();
    }

    /**
     * Starts the network part of the command once a session is available; each branch ends by
     * posting a result, except the workout branch, which waits for the loader.
     */
    private void sendRequest(SnsSession session) {
        if (snsRequest != null) {
            return;
        }

        // Resets the countdown to the shorter limit, so login time is not counted against the
        // request.
        timeoutSeconds = SHORT_TIMEOUT_SECONDS;
        if (requestCmdId == CMD_ABOUT_ME) {
            session.createRequest().getAboutMe(new SnsRequest.ResultCallback() {
                @Override
                public void onResult(SnsRequest.Response result) {
                    if (result.error == null) {
                        Logger.log(TAG, "sendGetAboutMeRequest onCompleted OK ->" + result);
                        if (result instanceof SnsRequest.PersonResponse) {
                            SnsRequest.PersonResponse personResp = (SnsRequest.PersonResponse) result;
                            // A person that is null or fails isValid counts as RESULT_FAIL even
                            // though the call itself succeeded.
                            if (personResp.person != null && personResp.person.isValid()) {
                                Logger.log(TAG, "User Name -> " + personResp.person.name);
                                Logger.log(TAG, "User Gender -> " + personResp.person.gender);
                                sendDelayedMessage(RESULT_OK, personResp, 0);
                            } else {
                                sendDelayedResult(RESULT_FAIL, "", 0);
                            }
                        }
                    } else {
                        Logger.log(TAG, "sendGetAboutMeRequest onCompleted Error -> " + result.error.toString());
                        // Error code 2 is reported as RESULT_AUTH_ERROR; any other code becomes
                        // RESULT_FAIL.
                        sendDelayedResult((result.error.code == 2 ? RESULT_AUTH_ERROR : RESULT_FAIL),
                                "", 0);
                    }
                }
            });
        } else if (requestCmdId == CMD_FRIENDS) {
            SnsRequest request = session.createRequest();
            request.getFriends(0, new SnsRequest.ResultCallback() {
                @Override
                public void onResult(SnsRequest.Response result) {
                    if (result.error == null) {
                        int resultCode = RESULT_OK;
                        ArrayList<FriendItem> userArray = new ArrayList<FriendItem>();
                        SnsRequest.FriendsResponse friendsResp = (SnsRequest.FriendsResponse) result;

                        // With friends present, the result is sent from queryUidsByFbId after the
                        // server lookup, not from here.
                        if (friendsResp.friends != null && friendsResp.friends.size() > 0) {
                            // Sized to the friend count so that index i lines up with query i and
                            // with entry i of the server reply.
                            friendUids = new String[friendsResp.friends.size()];
                            JSONArray queryArray = new JSONArray();

                            for ( int i = 0; i< friendsResp.friends.size(); i++) {
                                SnsPerson person = friendsResp.friends.get(i);
                                Logger.log(TAG, "person " + i + " -> " + person.toString());

                                JSONObject query = new JSONObject();
                                try {
                                    query.put("app_type", "fb");
                                    query.put("user_id", person.id);
                                    friendUids[i] = person.id;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                queryArray.put(query);
                            }

                            queryUidsByFbId(queryArray);
                        } else {
                            // No friends means an empty list with RESULT_OK and no server call.
                            sendDelayedMessage(resultCode, userArray, 0);
                        }
                    } else {
                        Logger.log(TAG, "sendGetMyFriendsRequest onCompleted Error -> " + result.error.toString());
                        sendDelayedResult((result.error.code == 2 ? RESULT_AUTH_ERROR : RESULT_FAIL), "", 0);
                    }
                }
            });
        } else if (requestCmdId == CMD_FRIEND_LIST) {
            SnsRequest request = session.createRequest();
            request.getFriends(0, new SnsRequest.ResultCallback() {
                @Override
                public void onResult(SnsRequest.Response result) {
                    if (result.error == null) {
                        SnsRequest.FriendsResponse friendsResp = (SnsRequest.FriendsResponse) result;
                        int resultCode = RESULT_OK;
                        List<SnsPerson> friends = null;
                        // Unlike CMD_FRIENDS, this returns the platform's SnsPerson list directly,
                        // with no server lookup; an empty list stands in for no friends.
                        if (friendsResp.friends != null && friendsResp.friends.size() > 0) {
                            for ( int i = 0; i< friendsResp.friends.size(); i++) {
                                SnsPerson person = friendsResp.friends.get(i);
                                Logger.log(TAG, "person " + i + " -> " + person.toString());
                            }
                            friends = friendsResp.friends;
                        } else {
                            friends = new ArrayList<SnsPerson>();
                        }

                        sendDelayedMessage(resultCode, friends, 0);
                    } else {
                        Logger.log(TAG, "sendGetMyFriendsRequest onCompleted Error -> " + result.error.toString());
                        sendDelayedResult((result.error.code == 2 ? RESULT_AUTH_ERROR : RESULT_FAIL), "", 0);
                    }
                }
            });
        } else if (requestCmdId == CMD_PUBLISH_LINK) {
            // The payload must hold title, description, message, friendIds and filePath; any
            // missing key leaves content null.
            JSONObject requestJsonObj = null;
            try {
                requestJsonObj = new JSONObject(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LinkContent content = null;
            try {
                String title = requestJsonObj.getString("title");
                String description = requestJsonObj.getString("description");
                String message = requestJsonObj.getString("message");
                List<String> friendIds = new ArrayList<String>();

                JSONArray array = requestJsonObj.getJSONArray("friendIds");
                for (int i=0; i< array.length(); i++) friendIds.add(array.getString(i));

                String filePath = requestJsonObj.getString("filePath");
                File file = new File(filePath);
                Uri uri = Uri.fromFile(file);

                PhotoItem photoItem = new PhotoItem.Builder().setUri(uri).build();

                content = new LinkContent.Builder().setTitle(title).setDescription(description).setMessage(message)
                        .setFriendIds(friendIds).setLink("http://www.vendor.example")
                        .setPhoto(photoItem).build();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A null content is reported as RESULT_ARGUMENT_ERROR before any publish request is
            // created.
            if (content == null) {
                sendDelayedResult(RESULT_ARGUMENT_ERROR, "FB_RESULT_CODE_ARGUMENT_ERROR", 0);
                return;
            }

            session.createRequest();
            snsRequest = session.createRequest();
            // Storing the request first makes the guard at the top of this method return early,
            // and lets onActivityResult reach the publish flow.
            snsRequest.publishWithFragment(TaskRequests.this, content, new SnsRequest.ResultCallback() {
                @Override
                public void onResult(SnsRequest.Response result) {
                    if (result.error == null) {
                        sendDelayedMessage(RESULT_OK, jsonData, 0);
                    } else {
                        Logger.log(TAG, "sendPublishRequest onCompleted Error -> " + result.error.toString());
                        // Error code 3 is a silent cancel; other codes show a dialog. On any
                        // error, the photo file named in the payload is deleted, while on success
                        // it is kept.
                        if (result.error.code == 3) {
                            sendDelayedMessage(RESULT_CANCELLED, null, 0);
                        } else {
                            sendDelayedResult((result.error.code == 2 ? RESULT_AUTH_ERROR : RESULT_FAIL),
                            "", 0);
                        }
                        try {
                            JSONObject requestJsonObj = new JSONObject(jsonData);
                            String filePath = requestJsonObj.getString("filePath");
                            File file = new File(filePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });




        } else if (requestCmdId == CMD_WORKOUT_ROUTE) {
            // workoutId stays -1 when the payload lacks workout_id; then no loader starts and
            // nothing is posted here, so the countdown ends the task.
            workoutId = -1;
            try {
                JSONObject requestJsonObj = new JSONObject(jsonData);
                workoutId = requestJsonObj.getLong("workout_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (workoutId != -1) initWorkoutLoader(workoutId);
        } else {
            //핸들링 되지 않은 request
            Logger.log(TAG, "Not implement ?");
            // Any other command id is answered with RESULT_FAIL right away.
            sendDelayedMessage(RESULT_FAIL, null, 0);
        }
        // Set after every branch so that onActivityResult now forwards to snsRequest, not to the
        // authorizer.
        status = STATUS_REQUEST;
    }

    /**
     * Looks up the string for resultCode and shows it in a MessageDialog whose id is the code.
     * Dismissing it calls onDialogDismissed, which delivers the code to the listener.
     */
    private void showMessageDialog(long resultCode, String message) {
        int[][] errorMessageMap = {
                {RESULT_TIMEOUT, R.string.app_runtime_error_timeout},
                {RESULT_FAIL, R.string.app_runtime_error_startup_failure},
                {RESULT_AUTH_ERROR, R.string.app_runtime_error},
                {RESULT_NO_NETWORK, R.string.prompt_no_network_1},
                {RESULT_UNSUPPORTED, R.string.app_runtime_error},
                {RESULT_GENERIC, R.string.unknown_error},
        };

        // Fallback resource for codes not in the table, such as RESULT_ARGUMENT_ERROR or server
        // codes.
        int messageResId = 2131559005;
        for (int i = 0; i < errorMessageMap.length; i++) {
            int[] entry = errorMessageMap[i];
            if (entry[0] == resultCode) {
                messageResId = entry[1];
                break;
            }
        }

        // The message argument is always replaced by the mapped string, so error text passed in is
        // never shown.
        message = getString(messageResId);

        // Show the message dialog only if it is not already showing
        FragmentManager fragmentManager = getChildFragmentManager();
        MessageDialog dialog = (MessageDialog) fragmentManager.findFragmentByTag("DIALOG_MESSAGE");

        if (dialog == null) {
            dialog = MessageDialog.newInstance((int) resultCode,
                    R.drawable.ic_share_white_24dp,
                    getString(R.string.button_pals_label_share),
                    message,
                    getString(android.R.string.ok),
                    null);

            dialog.show(fragmentManager, "DIALOG_MESSAGE");
        }
    }

    /**
     * Wraps a local parsing failure as RESULT_SERVER_ERROR, carrying the exception text.
     */
    private void sendError(String error) {
        sendDelayedResult(RESULT_SERVER_ERROR, error, 0);
    }

    /**
     * The TimerTask runs on the Timer thread and only posts a tick, so timeoutSeconds is changed
     * on the Handler's thread.
     */
    private void startTimer() {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = MSG_TIMER_TICK;
                handler.sendMessage(msg);
            }
        };
        // First tick at once, then one every 1000 ms; with 180 seconds, the timeout fires about
        // three minutes after the dialog is created.
        timer.schedule(task, 0, 1000);
    }

    /**
     * The dialog's id is the result code it was created with, so dismissing it ends the task with
     * that code.
     */
    @Override
    public void onDialogDismissed(int id) {
        sendDelayedMessage(id, null, 0);
    }

    /**
     * Receives the route points for workoutId, builds an activity post from the cached workout
     * summary and publishes it through the current session.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<RoutePoint>> loader, ArrayList<RoutePoint> routePoints) {
        // A publish already stored in snsRequest means this load was already handled, for example
        // when the loader delivers again.
        if (snsRequest != null) {
            return;
        }

        DataManager dataManager = new DataManager(getActivity());
        WorkoutSummary2 workoutSummary = dataManager.getCachedDayEntry(workoutId);
        WorkoutFormatter formatter = new WorkoutFormatter(getActivity());

        String caption = getString(R.string.app_name);
        // Calories are divided by 1000 with integer division; 250000 shows as 250. The steps part
        // appears only when steps are above zero.
        String summary = workoutSummary.getSteps() > 0
                ? String.format("%s:%d%s, %s:%d%s, %s:%s",
                getString(R.string.activity_summary_steps),
                workoutSummary.getSteps(),
                getString(R.string.activity_summary_steps_unit),
                getString(R.string.title_calories),
                workoutSummary.getCalories() / 1000,
                getString(R.string.activity_summary_calories_unit),
                getString(R.string.activity_summary_duration),
                formatter.formatDurationSymbols((int)workoutSummary.getDuration()))
                : String.format("%s:%d%s, %s:%s",
                getString(R.string.title_calories),
                workoutSummary.getCalories() / 1000,
                getString(R.string.activity_summary_calories_unit),
                getString(R.string.activity_summary_duration),
                formatter.formatDurationSymbols((int)workoutSummary.getDuration()));

        String description = workoutSummary.getShareComment();

        ActivityPost.ActivityPostBuilder builder = null;
        ActivityPost.ActivityKind kind = null;
        // Type 0 is posted as WALKS; every other type is posted as RUNS.
        if (workoutSummary.getType() == 0) {
            kind = ActivityPost.ActivityKind.WALKS;
        } else {
            kind = ActivityPost.ActivityKind.RUNS;
        }
        builder = new ActivityPost.ActivityPostBuilder()
                .setKind(kind)
                .setTitle(caption)
                .setSummary(summary)
                .setLink("http://www.vendor.example")
                .setComment(description);

        java.util.List<ActivityPost.ActivityPoint> routePointsHolder = buildRoutePoints(routePoints);
        builder.setPoints(routePointsHolder);

        // When the route has at least two points and its last timestamp is not earlier than its
        // first, the route span replaces the stored duration; this affects only the end time.
        long duration = workoutSummary.getDuration();
        if (routePoints.size() >= 2) {
            //시작/완료 시간을 확인하여 duration 대처
            RoutePoint routePointFirst = routePoints.get(0);
            RoutePoint routePointLast = routePoints.get(routePoints.size()-1);
            if ( routePointLast.getTimestamp() >= routePointFirst.getTimestamp() ) {
                duration = routePointLast.getTimestamp() - routePointFirst.getTimestamp();
            }
        }
        // Scaled by 1000 like route timestamps: time 1000 with a 1800 span gives start 1000000 and
        // end 2800000.
        long startTime = workoutSummary.getTime() * 1000;
        long endTime = workoutSummary.getTime() * 1000 + duration * 1000;
        builder.setStartTime(startTime);
        builder.setEndTime(endTime);

        // Distance, duration and calories are raised to at least 1 when zero or negative;
        // stats.duration uses the stored duration, not the route span.
        ActivityPost.ActivityStats stats = new ActivityPost.ActivityStats();
        stats.distance = (float) workoutSummary.getDistance();
        if (stats.distance <= 0.0f) stats.distance = 1.0f;
        stats.duration = (int)workoutSummary.getDuration();
        if (stats.duration <= 0) stats.duration = 1;
        stats.calories = (int)workoutSummary.getCalories();
        if (stats.calories <= 0) stats.calories = 1;
        float speed = 0.0f;

        // An average speed of -1 leaves the speed at 0; otherwise it is divided by 3600, so 7200
        // becomes 2.0.
        if (workoutSummary.getAvgSpeed() != -1) {
            speed = workoutSummary.getAvgSpeed() / 3600.0f;
        }
        stats.speed = speed;
        // Pace is set only with a positive speed and a known average pace, divided by 1000.
        if (stats.speed > 0.0f && workoutSummary.getAvgPace() != -1) {
            stats.pace = (float)workoutSummary.getAvgPace() / 1000;
        }
        builder.setStats(stats);

        builder.setMetric(formatter.isMetric());

        ActivityPost post = builder.build();

        // The session is read again here without checking permissions, which relies on the login
        // step done before sendRequest.
        snsManager = AppContext.forPlatform(SnsPlatform.FACEBOOK);
        snsAuthorizer = snsManager.getAuth();
        SnsSession session = snsAuthorizer.getSession();
        SnsRequest request = session.createRequest();

        snsRequest = request;

        request.publishWithFragment(this, post, new SnsRequest.ResultCallback() {
            @Override
            public void onResult(SnsRequest.Response result) {
                if (result.error == null) {
                    sendDelayedMessage(RESULT_OK, jsonData, 0);
                } else {
                    Logger.log(TAG, "sendPublishRequest onCompleted Error -> " + result.error.toString());
                    // Every publish error in this path is reported as RESULT_NO_NETWORK, with the
                    // error text.
                    sendDelayedResult(RESULT_NO_NETWORK, result.error.toString(), 0);
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<RoutePoint>> loader) {

    }


    /**
     * Implemented by the parent fragment or the host activity; result holds the command's payload,
     * such as a person response, a friend list or jsonData after a publish.
     */
    public interface OnShareResultListener {
        void onShareResult(int requestCmdId, int resultCode, Object result);
    }

    /**
     * A negative button ends the task with the dialog's code, the same as a dismissal.
     */
    @Override
    public void onDialogNegative(int id) {
        sendDelayedMessage(id, null, 0);
    }

    /**
     * Empty or null text leaves the message view as it is.
     */
    public void showMessage(String message) {
        if (message != null && message.length() > 0) {
            contentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
            TextView tv = (TextView) contentView.findViewById(R.id.message);
            tv.setText(message);
            tv.invalidate();
        }
    }

    /**
     * The status set by startFacebookLogin or sendRequest decides which object receives the
     * result; while idle it is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (status == STATUS_AUTH) {
            if (snsAuthorizer != null) {
                snsAuthorizer.onActivityResult(requestCode, resultCode, data);
            }
        } else if (status == STATUS_REQUEST) {
            if (snsRequest != null) {
                snsRequest.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getActivity().getString(R.string.app_loading_share);
        Bundle args = getArguments();
        // The arguments come first; saved state then overrides them on recreation, and the saved
        // timeout continues the countdown instead of restarting it.
        if (args != null) {
            message = args.getString("message", message);
            requestCmdId = args.getInt("m_reqCmdId");
            jsonData = args.getString("m_jsonData");
        }
        if (savedInstanceState != null) {
            timeoutSeconds = savedInstanceState.getInt("m_timeoutSeconds");
            resultCodeLater = savedInstanceState.getInt("m_resultCodeLater");
            requestCmdId = savedInstanceState.getInt("m_reqCmdId");
            status = savedInstanceState.getInt("m_status");
            friendUids = savedInstanceState.getStringArray("m_queryUidByFbIdAry");
            jsonData = savedInstanceState.getString("m_jsonData");
            workoutId = savedInstanceState.getLong("m_workoutID");
        } else {
            // A fresh start uses the long login timeout; sendRequest shortens it later.
            timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
        }

        contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_pals_progress, null);
        dialog = new Dialog(getActivity(), R.style.Theme_Coolsteps_Dialog_Progress);
        dialog.setTitle(null);
        dialog.setContentView(contentView);

        AnimationDrawable frameAnimation =
                (AnimationDrawable) ((ImageView) contentView.findViewById(R.id.image)).getBackground();
        frameAnimation.start();

        showMessage(message);

        // With no network, RESULT_NO_NETWORK is queued at once, and neither the timer nor the
        // login starts.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            sendDelayedResult(RESULT_NO_NETWORK, "", 0);
        } else {
            startTimer();

            // Only an idle task starts the login; a recreated dialog with a saved status keeps
            // waiting for its pending flow.
            if (status == STATUS_IDLE) {
                startFacebookLogin();
            }
        }

        return dialog;
    }

    /**
     * Receives the bundle built in initWorkoutLoader and loads that workout's route.
     */
    @Override
    public Loader<ArrayList<RoutePoint>> onCreateLoader(int id, Bundle bundle) {
        long workoutID = bundle.getLong("workoutId");
        return new WorkoutRouteLoader(getActivity(), workoutID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the callback stops a late login result from calling into this destroyed
        // fragment.
        if (snsAuthorizer != null) {
            SnsAuth locator = snsAuthorizer;
            locator.setCallback(null);
        }
        cancelTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Destroys the loader with the id used in initWorkoutLoader, so a later instance starts a
        // fresh load.
        AppUtils2.destroyLoader(getActivity(), 604);
    }

    /**
     * From here until onResume, the Handler keeps re-posting results instead of showing or
     * delivering them.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreateDialog.
        outState.putInt("m_timeoutSeconds", timeoutSeconds);
        outState.putInt("m_resultCodeLater", resultCodeLater);
        outState.putInt("m_reqCmdId", requestCmdId);
        outState.putString("m_jsonData", jsonData);
        outState.putInt("m_status", status);
        outState.putStringArray("m_queryUidByFbIdAry", friendUids);
        outState.putLong("m_workoutID", workoutId);
    }
}
