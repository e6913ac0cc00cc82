/*
 * Shows a non-cancelable waiting dialog, signs in with the Google SNS account when the session is
 * missing or expired, and then runs the request named by the command id: the user's own profile,
 * or the friend list followed by a server query that turns each friend's SNS id into a uid, name,
 * icon and gender. Every outcome is posted to the handler as MSG_RESULT or MSG_ERROR. Results go
 * to a parent fragment or MainActivity that implements ResultCallback, and then the dialog closes.
 * Errors open a MessageDialog, and its button posts the error code back as a result. A one-second
 * timer counts remainingSeconds down to a timeout, and the saved instance state lets a recreated
 * dialog take over the login or send the request again.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.GenderTypes;
import com.branotix.ilib.share.sns.SnsRequest;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;

import app.heartrate.MessageDialog;
import app.heartrate.MessageDialog.MessageDialogListener;

import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPerson;
import sns.SnsPlatform;
import sns.SnsSession;

import util.NetworkUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MessageDialogListener so that the error dialog's buttons come back to
 * onDialogPositive and onDialogDismissed.
 */
public class FriendSyncDialogFragment extends DialogFragment implements MessageDialogListener {
    private static final String TAG = FriendSyncDialogFragment.class.getSimpleName();

    /**
     * Keys for onSaveInstanceState; onCreateDialog reads them back when the dialog is recreated.
     */
    private static final String KEY_TIMEOUT_SECOND = "m_timeoutSeconds";
    private static final String KEY_LATER_RESULT_CODE = "m_resultCodeLater";
    private static final String KEY_REQUEST_COMMAND_ID = "m_reqCmdId";
    private static final String KEY_RUNTIME_STATUS = "m_status";
    private static final String KEY_QUERY_UID_BY_FB_ID_BUNDLE = "m_queryUidByFbIdAry";

    // 連線超時: 180 秒
    private static int DEFAULT_TIMEOUT = 180;
    /**
     * Replaces the countdown once a data request is sent: it starts at 180 in onCreateDialog and
     * is reset to 90 in fetchSnsData.
     */
    private static int FRIENDS_TIMEOUT = 90;

    /**
     * Command ids given to newInstance; fetchSnsData handles CMD_ABOUT_ME and CMD_FRIENDS and
     * answers anything else with CMD_NOT_IMPLEMENTED.
     */
    public static int CMD_UNKNOWN = 0;
    public static int CMD_ABOUT_ME = 1;
    public static int CMD_FRIENDS = 2;

    // 定義使用 Callback 回傳的結果
    public static int CMD_SUCCESS         = 0;    // 成功
    public static int CMD_NOT_IMPLEMENTED = 1;    // 未支援的請求
    public static int CMD_TIMEOUT         = 2;    // 等待逾時
    public static int CMD_SNS_ERROR       = 3;    // SNS 登入錯誤
    public static int CMD_NETWORK_ERROR   = 4;    // 網路未連線或 SNS 請求失敗
    public static int CMD_AUTH_REQUIRED   = 5;    // SNS 登入回傳錯誤碼 3
    public static int CMD_GENERIC_ERROR   = 100;  // 其他錯誤

    /**
     * Values of Message.what that handleMessage dispatches on.
     */
    private static int MSG_RESULT = 1;
    private static int MSG_ERROR  = 2;
    private static int MSG_TICK   = 3;

    /**
     * Kept in the saved state so that a recreated dialog knows how far the login got.
     */
    private static int STATUS_IDLE    = 0; // 初始值
    private static int STATUS_LOADING = 1; // 正在登入
    private static int STATUS_LOADED  = 2; // 已送出資料請求

    /**
     * resultObject is a SnsRequest.PersonResponse for a profile success, an ArrayList of
     * FriendItem for a friends success, and null for codes posted from the error dialog or
     * CMD_AUTH_REQUIRED.
     */
    public interface ResultCallback {
        void onRequestResult(int requestCmdId, int resultCode, Object resultObject);
    }

    private Dialog dialog;
    private View rootView;
    private Timer countdownTimer;

    private boolean resumed;
    private int remainingSeconds;
    /**
     * Saved and restored with the instance state.
     */
    private int pendingResultCode = -1;
    private int requestCmdId;
    private int status = STATUS_IDLE;
    /**
     * Friends' SNS ids in the order they were sent to the server; queryFriendUids pairs server
     * entries with them by index, and they survive recreation through the saved state.
     */
    private String[] friendUids;

    private AppContext snsProvider;
    private SnsAuth snsSession;

    // 定義 Handler
    private Handler handler = new Handler() {

        // The handler is created with the fragment's thread looper, so ticks from the Timer thread
        // and callbacks from requests are all handled on that thread, where the fields and the UI
        // are touched.
        @Override
        public void handleMessage(Message msg) {
            // A message for a destroyed fragment (a result arriving after it) is dropped, not
            // re-posted.
            if (!isAdded()) {
                return;
            }
            if (msg.what == MSG_TICK) {
                remainingSeconds--;
                // With a countdown of 90, the 90th tick reaches zero and ends the dialog with
                // CMD_TIMEOUT.
                if (remainingSeconds <= 0) {
                    finishWithError(CMD_TIMEOUT, "", 0);
                }
            }
            else if (msg.what == MSG_ERROR) {
                // Re-posting every second keeps the error waiting until onResume sets resumed, so
                // the error dialog is never shown on a paused fragment.
                if (!resumed) {
                    // 在 onPause 後才被呼叫，一秒後再操作 UI
                    finishWithError(msg.arg1, (String) msg.obj, 1000);
                }
                else {
                    showErrorDialog(msg.arg1, (String) msg.obj);
                }
            }
            else if (msg.what == MSG_RESULT) {
                if (!resumed) {
                    // 在 onPause 後才被呼叫，一秒後再操作 UI
                    postResult(msg.arg1, msg.obj, 1000);
                }
                else {
                    // Only a resumed fragment delivers a result and dismisses.
                    deliverResultAndDismiss(msg.arg1, msg.obj);
                }
            }
        }

    };

    /**
     * Safe to call more than once; it is called by finishWithError and by onDestroy.
     */
    private void cancelTimer()
    {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * A valid, unexpired session skips the login and goes straight to fetchSnsData; otherwise the
     * data request waits for the login callback.
     */
    private void loginWithGoogle()
    {
        snsProvider = AppContext.forPlatform(SnsPlatform.GOOGLE);
        snsSession = snsProvider.getAuth();

        final SnsSession session = snsSession.getSession();

        // 依 session 狀況決定是否需要先登入
        if (session != null && !session.isExpired()) {
            // session 存在且未過期，直接請求資料
            fetchSnsData(session);
        } else {
            // session 不存在或已過期
            snsSession.setCallback(new SnsSession.AccountCallback() {
                @Override
                public void onResult(SnsSession.AccountResult result) {
                    if (result.error == null) {
                        // 登入成功，執行請求資料
                        snsProvider = AppContext.forPlatform(SnsPlatform.GOOGLE);
                        snsSession = snsProvider.getAuth();
                        fetchSnsData(snsSession.getSession());
                    }
                    else {
                        // 登入失敗
                        if (result.error.code == 0) {
                            finishWithError(CMD_GENERIC_ERROR, "", 0);
                        }
                        else if (result.error.code == 3) {
                            postResult(CMD_AUTH_REQUIRED, null, 0);
                        }
                        else {
                            finishWithError(CMD_SNS_ERROR, result.error.toString(), 0);
                        }
                    }
                }
            });

            // A dialog recreated while the login runs only sets its own callback above.
            if (status != STATUS_LOADING) {
                // The login completes through onActivityResult, which forwards the activity result
                // to the SNS auth, and then the callback set above runs.
                snsSession.loginWithActivity(getActivity(), 0);
            }

            // Set after login is started; if the dialog is recreated while loading, the saved
            // status stops loginWithGoogle from logging in a second time.
            status = STATUS_LOADING;
        }
    }

    /**
     * The command id goes into the arguments so that it survives recreation. Being non-cancelable,
     * the dialog closes only through deliverResultAndDismiss.
     */
    public static FriendSyncDialogFragment newInstance(int cmdId) {
        FriendSyncDialogFragment fragment = new FriendSyncDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_REQUEST_COMMAND_ID, cmdId);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * Stops the countdown first, so a timeout can't follow an error; server and ApiError codes
     * pass through errno and are narrowed to int.
     */
    private void finishWithError(long errno, String message, long delayTimeMillis)
    {
        cancelTimer();

        if (handler != null) {
            Message msg = new Message();
            msg.what = MSG_ERROR;
            msg.arg1 = (int) errno;
            msg.obj = message;
            handler.sendMessageDelayed(msg, delayTimeMillis);
        }
    }

    /**
     * Results are never shown directly; they always pass through the handler, so the resumed check
     * applies.
     */
    private void postResult(int resultCode, Object result, long delayTimeMillis)
    {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSG_RESULT;
            msg.arg1 = resultCode;
            msg.obj = result;
            handler.sendMessageDelayed(msg, delayTimeMillis);
        }
    }

    /**
     * 依好朋友的 SNS id，向伺服器查詢 uid、名稱等資訊
     * @param bundleAry 裝有: app_type, user_id 等物件的陣列
     */
    private void queryFriendUids(JSONArray bundleAry)
    {
        // The server answers with a top-level "result" and a "data" array. A missing "result"
        // counts as 0, and any nonzero value becomes the error code.
        ApiRequest request = ApiClient.createFriendQuery(bundleAry,
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (response.getError() == null) {
                            JSONObject body = response.getBody();
                            long result;
                            try {
                                result = body.getLong("result");
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                result = 0;
                            }

                            if (result != 0) {
                                finishWithError(result, "", 0);
                                return;
                            }

                            // Without a "data" array, the request ends as CMD_GENERIC_ERROR
                            // carrying the exception text.
                            JSONArray dataList = null;
                            try {
                                dataList = body.getJSONArray("data");
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                reportError(e.toString());
                                return;
                            }

                            ArrayList<FriendItem> friendList = new ArrayList<>();

                            if (dataList != null && dataList.length() > 0) {
                                for (int i = 0; i < dataList.length(); i++) {
                                    JSONObject jsonObject = null;
                                    try {
                                        jsonObject = dataList.getJSONObject(i);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Each entry carries its own "result"; a missing one counts as
                                    // 0, and entries with a nonzero value are skipped.
                                    long retCode;
                                    try {
                                        retCode = jsonObject.getLong("result");
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                        retCode = 0;
                                    }

                                    if (retCode != 0)
                                        continue;

                                    FriendItem item = new FriendItem();

                                    // The icon is optional: a missing "user_icon_url" leaves
                                    // iconUrl unset but keeps the entry.
                                    try {
                                        item.iconUrl = jsonObject.getString("user_icon_url");
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // uid, user_name and user_gender are required; if any is
                                    // missing, the item is dropped before friendList.add. The SNS
                                    // id comes from friendUids at the same index i.
                                    try {
                                        item.uid = jsonObject.getLong("uid");
                                        item.name = jsonObject.getString("user_name");
                                        item.appUserId = friendUids[i];
                                        item.accountType = 2;
                                        item.gender = PalsHelper.genderToInt(GenderTypes.GenderCode.fromKey(String.valueOf(jsonObject.getInt("user_gender"))));
                                        friendList.add(item);
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Succeeds even with no valid entries: with 3 entries, one of which
                            // has a nonzero result, the list holds 2 items.
                            postResult(CMD_SUCCESS, friendList, 0);
                        }
                        else {
                            ApiError error = response.getError();
                            finishWithError(error.code, error.toString(), 0);
                        }
                    }
                });

        // If no request could be built, the dialog ends as CMD_GENERIC_ERROR.
        if (request != null) {
            request.execute();
        }
        else {
            reportError("newLogoutRequest = null");
        }
    }

    /**
     * 將結果回傳給 parent fragment 或 activity，並關閉對話框
     */
    private void deliverResultAndDismiss(int resultCode, Object resultObj)
    {
        // 優先回傳給 parent fragment
        Object targetFragment = getParentFragment();

        // The parent fragment wins. Otherwise the activity is cast to MainActivity and used only
        // if it implements ResultCallback; with neither, the result is dropped but the dialog
        // still closes.
        if (targetFragment instanceof ResultCallback) {
            ((ResultCallback) targetFragment).onRequestResult(requestCmdId, resultCode, resultObj);
        }
        else {
            // Check if activity is available to communicate with callback interface.
            targetFragment = (MainActivity) getActivity();
            if (targetFragment != null) {
                if (targetFragment instanceof ResultCallback) {
                    ((ResultCallback) targetFragment).onRequestResult(requestCmdId, resultCode, resultObj);
                }
            }
        }

        // Dismisses the dialog field created in onCreateDialog, not the MessageDialog.
        dialog.dismiss();
    }

    private void fetchSnsData(final SnsSession session)
    {
        // The timeout restarts at 90 seconds from the moment the data request is sent.
        remainingSeconds = FRIENDS_TIMEOUT;

        // 依參數型態，以確定執行那種呼叫
        if (requestCmdId == CMD_ABOUT_ME) {
            // 取得個人資料
            session.createRequest().getAboutMe(new SnsRequest.ResultCallback() {
                @Override
                public void onResult(SnsRequest.Response response) {
                    if (response.error == null) {
                        logging.Logger.debug(TAG, "sendGetAboutMeRequest onCompleted OK ->" + response);

                        // If the response is not a PersonResponse or has no person, nothing is
                        // posted, and the countdown ends the dialog with CMD_TIMEOUT.
                        if (response instanceof SnsRequest.PersonResponse) {
                            SnsRequest.PersonResponse r = (SnsRequest.PersonResponse) response;
                            if (r.person != null) {
                                logging.Logger.debug(TAG, "User Name -> " + r.person.name);
                                logging.Logger.debug(TAG, "User Gender -> " + r.person.gender);

                                // The whole response is handed on, not just the person.
                                postResult(CMD_SUCCESS, r, 0);
                            }
                        }
                    }
                    else {
                        logging.Logger.debug(TAG, "sendGetAboutMeRequest onCompleted Error -> " + response.error.toString());
                        finishWithError(CMD_NETWORK_ERROR, response.error.toString(), 0);
                    }
                }
            });
        }
        else if (requestCmdId == CMD_FRIENDS) {
            // 取得好友清單
            session.createRequest().getFriends(0, new SnsRequest.ResultCallback() {
                @Override
                public void onResult(SnsRequest.Response response) {
                    if (response.error == null) {
                        ArrayList<FriendItem> list = new ArrayList<>();
                        SnsRequest.FriendsResponse fr = (SnsRequest.FriendsResponse)response;

                        // An empty friend list succeeds at once with an empty list and makes no
                        // server call.
                        if (fr.friends != null && fr.friends.size() > 0) {
                            friendUids = new String[fr.friends.size()];

                            JSONArray jArray = new JSONArray();
                            for (int i = 0; i < fr.friends.size(); i++) {
                                SnsPerson p = fr.friends.get(i);
                                logging.Logger.debug(TAG, "person " + i + " -> " + p.toString());

                                JSONObject jItem = new JSONObject();
                                try {
                                    // Each entry holds the fixed app_type and the friend's SNS id;
                                    // an entry is added even if a put failed.
                                    jItem.put("app_type", "fb");
                                    jItem.put("user_id", p.id);

                                    friendUids[i] = p.id;
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                jArray.put(jItem);
                            }

                            // 以 jArray 向自有伺服器要資料
                            queryFriendUids(jArray);
                        }
                        else {
                            postResult(CMD_SUCCESS, list, 0);
                        }
                    }
                    else {
                        logging.Logger.debug(TAG, "sendGetMyFriendsRequest onCompleted Error -> " + response.error.toString());
                        finishWithError(CMD_NETWORK_ERROR, response.error.toString(), 0);
                    }
                }
            });
        } else {
            // Unknown command ids still finish through the result path with CMD_NOT_IMPLEMENTED.
            logging.Logger.debug(TAG, "Not implement ?");
            postResult(CMD_NOT_IMPLEMENTED, null, 0);
        }

        // Set as soon as the request is issued, before any callback runs; a recreated dialog sends
        // it again, as the results of the old one's request are dropped.
        status = STATUS_LOADED;
    }

    /**
     * Maps the error code to a message through the table. A code that isn't listed, such as one
     * from the server, keeps the catalog server error text; for example, CMD_NETWORK_ERROR (4)
     * shows pals3_catalog_error.
     */
    private void showErrorDialog(long errno, String message)
    {
        String errorText = getResources().getString(R.string.pals3_catalog_server_error);

        int resCodes[][] = {
                { CMD_GENERIC_ERROR,      R.string.pals3_sync_error_generic_title },
                { CMD_TIMEOUT,            R.string.pals3_catalog_timeout },
                { CMD_NOT_IMPLEMENTED,    R.string.pals3_catalog_error },
                { CMD_SNS_ERROR,          R.string.pals3_catalog_error },
                { CMD_NETWORK_ERROR,      R.string.pals3_catalog_error },
        };

        for (int i = 0; i < resCodes.length; i++) {
            if (resCodes[i][0] == errno) {
                errorText = getResources().getString(resCodes[i][1]);
                break;
            }
        }

        FragmentManager fm = getChildFragmentManager();

        // The tag lookup stops a second error from stacking another dialog. The errno passed as
        // the dialog's id comes back through onDialogPositive or onDialogDismissed as the result
        // code.
        MessageDialog dialog = (MessageDialog) fm.findFragmentByTag("DIALOG_MESSAGE");
        if (dialog == null) {
            dialog = MessageDialog.newInstance((int) errno, R.drawable.pals3_icon_error, getString(R.string.error), errorText,
                    getString(android.R.string.ok),  // positive
                    null                             // negative
            );
            dialog.show(fm, "DIALOG_MESSAGE");
        }
    }

    private void reportError(String message) {
        finishWithError(CMD_GENERIC_ERROR, message, 0);
    }

    /**
     * The first tick runs with no delay, so the count drops by one as soon as it starts and then
     * once a second on the Timer's own thread.
     */
    private void startCountdown()
    {
        countdownTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run()
            {
                Message msg = new Message();
                msg.what = MSG_TICK;
                handler.sendMessage(msg);
            }
        };

        countdownTimer.schedule(timerTask, 0, 1000);
    }

    /**
     * cmdId is the error code given to MessageDialog.newInstance; it is delivered to the callback
     * as the result code, and this dialog closes.
     */
    @Override
    public void onDialogPositive(int cmdId)
    {
        postResult(cmdId, null, 0);
    }

    @Override
    public void onDialogDismissed(int cmdId)
    {
        postResult(cmdId, null, 0);
    }

    /**
     * The auth is looked up again rather than read from the fields, so a recreated instance can
     * still complete a login started by the one before it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        snsProvider = AppContext.forPlatform(SnsPlatform.GOOGLE);
        snsSession = snsProvider.getAuth();
        snsSession.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null or empty message leaves the message view as the layout defines it.
     */
    public void setMessage(String message)
    {
        if (message == null || message.length() == 0)
            return;

        rootView.findViewById(R.id.message).setVisibility(View.VISIBLE);

        TextView messageText = (TextView) rootView.findViewById(R.id.message);
        messageText.setText(message);
        messageText.invalidate();
    }

    /**
     * The "message" argument is optional, since newInstance doesn't set it, and falls back to the
     * please-wait text. Saved state overrides the countdown, command id, status and friend ids.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String message = getActivity().getString(R.string.pals3_please_wait);
        Bundle args = getArguments();
        if (args != null) {
            message = args.getString("message", message);
            requestCmdId = args.getInt(KEY_REQUEST_COMMAND_ID);
        }

        if (savedInstanceState != null) {
            remainingSeconds = savedInstanceState.getInt(KEY_TIMEOUT_SECOND);
            pendingResultCode = savedInstanceState.getInt(KEY_LATER_RESULT_CODE);
            requestCmdId = savedInstanceState.getInt(KEY_REQUEST_COMMAND_ID);
            status = savedInstanceState.getInt(KEY_RUNTIME_STATUS);
            friendUids = savedInstanceState.getStringArray(KEY_QUERY_UID_BY_FB_ID_BUNDLE);
        }
        else {
            remainingSeconds = DEFAULT_TIMEOUT;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        rootView = inflater.inflate(R.layout.pals3_catalog_loading, null);

        dialog = new Dialog(getActivity(), R.style.LightPalsDialogTheme);
        dialog.setTitle(null);
        dialog.setContentView(rootView);

        ImageView img = (ImageView) rootView.findViewById(R.id.image);
        // The image's background must be an AnimationDrawable; it is started here so it runs while
        // the dialog waits.
        AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
        frameAnimation.start();

        setMessage(message);

        // check if device connected
        if (!NetworkUtils.isConnected(getActivity())) {
            finishWithError(CMD_NETWORK_ERROR, "", 0);
        }
        else {
            startCountdown();

            // start to send request to Google server; a recreated dialog takes over the login or
            // sends the data request again, as the old one's callbacks are gone
            loginWithGoogle();
        }

        return dialog;
    }

    /**
     * Clearing the SNS callback keeps a login finishing later from calling into this destroyed
     * fragment.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (snsSession != null) {
            snsSession.setCallback(null);
        }

        cancelTimer();

        // Drops the results and errors still waiting to be re-posted.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        resumed = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        resumed = true;
    }

    /**
     * Writes the values that onCreateDialog restores, including status, which keeps a recreated
     * dialog from starting a second login.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_TIMEOUT_SECOND, remainingSeconds);
        outState.putInt(KEY_LATER_RESULT_CODE, pendingResultCode);
        outState.putInt(KEY_REQUEST_COMMAND_ID, requestCmdId);
        outState.putInt(KEY_RUNTIME_STATUS, status);
        outState.putStringArray(KEY_QUERY_UID_BY_FB_ID_BUNDLE, friendUids);
    }

}
