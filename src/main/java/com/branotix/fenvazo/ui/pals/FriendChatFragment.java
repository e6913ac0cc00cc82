/*
 * Shows the chat between the user and one friend as a list of push messages, with the user's own
 * messages drawn on one side and the friend's on the other. Each time the fragment resumes, a
 * MessageLoader keyed by the friend's numeric id fills the ChatAdapter. While the fragment is
 * resumed, a PushMessageReceiver2 appends this friend's messages live and stores them in
 * HealthStore, and messages from anyone else open a dialog instead. sendMessage shows an outgoing
 * message at once as pending and hands it to SendMessageTask, which posts it and later marks the
 * same object sent or failed before redrawing. Both uids come from newInstance's arguments, are
 * kept across recreation through the saved state, and the row stickers come from the static
 * avatars array filled in onLoadFinished.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.club.FriendCache;
import app.club.MessageLoader;
import app.fitness.UserProfile;
import app.fitness.UserProfile.PushMessage2;
import logging.Logger;
import app.training.HealthStore;
import app.training.Message;
import app.util.AppUtils2;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.PushMessageReceiver2;

public class FriendChatFragment  extends ListFragment implements LoaderManager.LoaderCallbacks<List<UserProfile.PushMessage2>> {

    /**
     * onListAttached and onMessageCountChanged go only to a host activity that implements this
     * interface. onMessageSelected goes only to a parent fragment that does.
     */
    public static interface ChatCallbacks{
        public void onListAttached(ListView listView);
        public void onMessageSelected(UserProfile.PushMessage2 message);
        public void onMessageCountChanged(int count);
    }

    private static final String logTag = FriendChatFragment.class.getSimpleName();

    /**
     * Static, so every instance shares it and ChatAdapter.getView reads it directly. Index 0 holds
     * the friend's sticker and index 1 the user's, and both are replaced on each finished load.
     */
    private static Bitmap avatars[] = null;

    private String m_uid;
    private String m_uidFriend;

    private PushMessageReceiver2 messageReceiver = null;

    private ChatAdapter adapter;


    /**
     * Both uids are stored under the same keys that onCreate and onSaveInstanceState use.
     */
    public static FriendChatFragment newInstance(String userUid, String friendUid) {
        FriendChatFragment fragment = new FriendChatFragment();
        Bundle args = new Bundle();
        args.putString("m_uidFriend", friendUid);
        args.putString("m_uid", userUid);
        fragment.setArguments(args);
        return fragment;
    }

    private int getLoaderId() {
        return 801;
    }

    /**
     * Registers at most once: a non-null messageReceiver marks the receiver as registered, and
     * unregisterMessageReceiver sets it back to null so the next onResume registers again.
     * Incoming messages are routed to onMessageReceived.
     */
    private void registerMessageReceiver() {
        if (messageReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);

            messageReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
                @Override
                public void onMessageReceived(PushMessage2 message) {
                    FriendChatFragment.this.onMessageReceived(message);
                }
            });
            Activity activity = getActivity();
            activity.registerReceiver(messageReceiver, filter);
        }
    }

    /**
     * Does nothing when no receiver is registered, so a repeated onPause does not unregister
     * twice.
     */
    private void unregisterMessageReceiver() {
        if (messageReceiver != null) {
            Activity activity = getActivity();
            activity.unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
    }

    /**
     * The resumed check is repeated inside the posted runnable because it runs later, when the
     * view may already be gone. setSelection jumps to the last row and smoothScrollToPosition then
     * animates there.
     */
    private void scrollToBottom() {
        if (isResumed()) {
            ListView listView = getListView();
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        ListView listView = getListView();
                        listView.setSelection(adapter.getCount() - 1);
                        listView.smoothScrollToPosition(adapter.getCount() - 1);
                    }
                }
            });
        }
    }

    /** initialize loader */
    private void initLoader() {
        // Long.valueOf requires m_uidFriend to be a decimal number; the result is the targetId
        // that onCreateLoader reads.
        final int LID = getLoaderId();
        Bundle bundle = new Bundle();
        bundle.putLong("targetId", Long.valueOf(m_uidFriend));
        Loader<List<UserProfile.PushMessage2>> download = getActivity().getSupportLoaderManager().getLoader(LID);
        // On the first resume the loader is created. On later ones it is restarted with a new
        // bundle, so the conversation is reloaded each time the fragment comes back.
        if (download == null) {
            getActivity().getSupportLoaderManager().initLoader(LID, bundle, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(LID, bundle, this);
        }
    }

    public void onMessageReceived(PushMessage2 message) {
        // Only messages whose sender equals the friend's uid exactly go into this list.
        if (message.fromUid.equals(m_uidFriend)) {
            PalsHelper.deleteMessagesFromFriends(getActivity(), message.fromUid, message.getTargetUidsArray());

            // The message is saved as Message records before it is shown, the same way
            // SendMessageTask saves a message once it is sent.
            HealthStore db = new HealthStore(getActivity());
            ArrayList<Message> points = message.toMessageRecords(getActivity(), true);
            for (int i =0; i < points.size(); i ++) {
                db.insertMessage(points.get(i));
            }

            // Appends the received object itself without reloading, then reports the new row count
            // to the host activity.
            adapter.add(message);
            adapter.notifyDataSetChanged();
            scrollToBottom();

            Activity activity = getActivity();
            if (activity  instanceof ChatCallbacks) {
                ChatCallbacks listener = (ChatCallbacks)activity;
                listener.onMessageCountChanged(adapter.getCount());
            }
        } else {
            // Messages from anyone else are not added here; they go to a message dialog with -1 as
            // its second argument.
            PalsHelper.openMessageDialog(getActivity(), -1, message);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Selection is reported to the parent fragment, not the activity, and only if that
        // fragment implements ChatCallbacks.
        Fragment parent = getParentFragment();
        if (parent instanceof ChatCallbacks) {
            PushMessage2 message = adapter.getItem(position);
            ChatCallbacks listener = (ChatCallbacks)parent;
            listener.onMessageSelected(message);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        // The adapter exists before any load finishes, so sendMessage and incoming messages can
        // add rows while the loader is still running.
        adapter = new ChatAdapter(getActivity(), m_uid, m_uidFriend);
        setListAdapter(adapter);
        setListShown(false);

        // explicitly set some properties of the list
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Over-scroll is turned off only on versions before Lollipop.
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(false);
        getListView().setSelector(android.R.color.transparent);

    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read first and saved state then overrides them, so the values written in
        // onSaveInstanceState win after recreation.
        Bundle bundle = getArguments();
        if (bundle != null) {
            m_uidFriend = bundle.getString("m_uidFriend");
            m_uid = bundle.getString("m_uid");
        }

        if(savedInstanceState != null){
            m_uidFriend = savedInstanceState.getString("m_uidFriend");
            m_uid = savedInstanceState.getString("m_uid");
        }
        super.onCreate(savedInstanceState);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onDestroyView() {
        super.onDestroyView();

        AppUtils2.destroyLoader(getActivity(), getLoaderId());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public Loader<List<UserProfile.PushMessage2>> onCreateLoader(int id, Bundle args) {
        // args is always the bundle built in initLoader, which carries targetId.
        long targetId = args.getLong("targetId");
        return new MessageLoader(getActivity(), targetId);
    }

    public void onLoadFinished(Loader<List<UserProfile.PushMessage2>> loader, List<UserProfile.PushMessage2> data) {
        // The stickers are rebuilt on every load from the stored profile and the cached friend
        // entry, each using that person's gender.
        UserProfile me = UserProfile.load(getActivity());
        FriendItem friend = FriendCache.load(getActivity()).findFriendByStringId(m_uidFriend);
        avatars = new Bitmap[2];
        avatars[0] = PalsHelper.loadSticker(getActivity(), m_uidFriend, friend.gender);
        avatars[1] = PalsHelper.loadSticker(getActivity(), m_uid, me.gender);

        // Replaces the whole list, so rows added locally since the last load stay only if
        // MessageLoader returns them too.
        adapter.setMessages(data);
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        scrollToBottom();
        getListView().requestFocus();

        Activity activity = getActivity();
        if (activity  instanceof ChatCallbacks) {
            ChatCallbacks listener = (ChatCallbacks)activity;
            // The list view is handed to the host activity after it has been filled, scrolled and
            // focused.
            listener.onListAttached(getListView());
        }
    }

    public void onLoaderReset(Loader<List<UserProfile.PushMessage2>> loader) {
        // Clears the rows so nothing keeps showing data from the reset loader.
        adapter.setMessages(null);
    }

    public void onPause() {
        super.onPause();
        // Live messages are received only between onResume and onPause.
        unregisterMessageReceiver();
    }

    public void onResume() {
        super.onResume();
        registerMessageReceiver();
        // initLoader runs on every resume, so the conversation is reloaded each time.
        initLoader();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("m_uidFriend", m_uidFriend);
        outState.putString("m_uid", m_uid);
    }

    public void sendMessage(UserProfile.PushMessage2 message) {
        // The status is set before the task starts and before the object is added, so the first
        // draw already shows it as pending.
        message.deliverStatus = UserProfile.PushMessage2.STATUS_PENDING;       // mark a pending state
        // The task gets this same adapter and message object so it can later switch the row to
        // sent or failed.
        SendMessageTask task = new SendMessageTask(getActivity(), getActivity(), adapter, message);
        String json = message.toFullJsonString();       // convert to full json string
        // THREAD_POOL_EXECUTOR lets sends run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);

        adapter.add(message);
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    public static class SendMessageTask extends AsyncTask<String, Void, Integer> {
        /**
         * Held by each task. It is set to 3 at the start of each run, and only a server
         * result of 0 overwrites it, so every other outcome reports 3.
         */
        private int lastResult;
        /**
         * All four references are weak, so a pending send does not keep the activity, adapter or
         * message alive. onPostExecute checks each one for null before using it.
         */
        private WeakReference<Context> contextRef;
        private WeakReference<Activity> activityRef;
        private WeakReference<PushMessage2> messageRef;
        private WeakReference<ChatAdapter> adapterRef;

        public SendMessageTask(Context context, Activity activity, ChatAdapter adapter, PushMessage2 message) {
            contextRef = new WeakReference<Context>(context);
            activityRef = new WeakReference<Activity>(activity);
            messageRef = new WeakReference<PushMessage2>(message);
            adapterRef = new WeakReference<ChatAdapter>(adapter);
        }

        /**
         * Rebuilds the message from the JSON string instead of using messageRef, then builds the
         * payload and sends it to the target uids. The log line reads targetUids.get(0), so the
         * message needs at least one target. lastResult is read right after execute(), so 0 is
         * returned only if the response callback has run by then.
         */
        protected Integer doInBackground(String... params) {
            Context context = contextRef.get();
            if (context == null) {
                // A cleared weak reference never returns a value again, so this null result always
                // hits the context check in onPostExecute before it is unboxed.
                return null;
            }
            lastResult = 3;

            PushMessage2 message = PushMessage2.parseGcmMessage(contextRef.get(), params[0]);
            Logger.info(logTag, "SendMessageTask" +
                    " , from -> " + message.fromUid + " toUid -> " + message.targetUids.get(0) +
                    " fromName " + message.userName + " gender -> " + message.userGender +
                    " message -> \n " + message.message +  " \naction -> " + message.action);
            JSONObject json = message.buildPayload();

            Logger.info(logTag, "Message -> \n" + json.toString());

            ApiRequest task = ApiClient.sendPushMessage(message.getTargetUidsArray(),  json, new ApiRequest.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    ApiError err = response.getError();
                    if (err== null) {
                        JSONObject json  = response.getJson();
                        try {
                            long result = json.getLong("result");
                            if (result == 0l) {
                                lastResult = (int) result;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            if (task != null) {
                task.execute();
            }
            return lastResult;
        }

        protected void onPostExecute(Integer result) {
            // test if activity is still active
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            PushMessage2 message = messageRef.get();
            if (message == null) {
                return;
            }

            ChatAdapter adapter = adapterRef.get();
            // Only a sent message is written to HealthStore; a failed one stays in the adapter
            // marked as failed and is not stored.
            if (result.intValue() == 0) {
                message.deliverStatus = PushMessage2.STATUS_SENT;
                HealthStore db = new HealthStore(context);
                ArrayList<Message> points = message.toMessageRecords(context, true);
                for (int i =0; i < points.size(); i ++) {
                    db.insertMessage(points.get(i));
                }
            } else {
                message.deliverStatus = PushMessage2.STATUS_FAILED;
            }

            // notifyDataSetChanged redraws the row, replacing the pending label with the time or
            // the failed text.
            if (adapter != null) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    if (activity  instanceof ChatCallbacks) {
                        ChatCallbacks listener = (ChatCallbacks) activity;
                        listener.onMessageCountChanged(adapter.getCount());
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    //-------------------------------
    // Inner Class
    //-------------------------------
    static public class ChatAdapter extends ArrayAdapter<PushMessage2> {
        private final LayoutInflater inflater;
        private String myUid;
        private String friendUid;

        public ChatAdapter(Context context, String myUid, String friendUid) {
            super(context, 2131427536);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.myUid = myUid;
            this.friendUid = friendUid;
        }

        /**
         * t is in seconds, hence the multiplication by 1000. The result is a date line and a time
         * line. The date line is the today string if day, month and year match now, the yesterday
         * string if they match now minus 86400 seconds, and otherwise a short date within the
         * current year or a long date for another year. Example: now is 10:00 on the 5th and t
         * falls at 23:30 on the 4th; now minus one day is 10:00 on the 4th, so the yesterday test
         * matches.
         */
        private String formatTime(long t) {
            Context context = getContext();
            Date ds = new Date(t * 1000);
            Date dt = new Date(System.currentTimeMillis());

            String datePortion = null;
            long yesterday = dt.getTime() / 1000l - 86400l; // yesterday
            Date dYesterday = new Date(yesterday * 1000);

            // create time portion
            SimpleDateFormat timeFormat;
            // The clock format follows the device's 12/24-hour setting.
            if (DateFormat.is24HourFormat(context)) {
                timeFormat = new SimpleDateFormat("HH:mm");
            } else {
                timeFormat = new SimpleDateFormat("hh:mm aa");
            }
            String timePortion = timeFormat.format(ds);

            if (dt.getDate() == ds.getDate() && dt.getYear() == ds.getYear() && dt.getMonth() == ds.getMonth()) {
                datePortion = context.getString(2131559566);
            } else
            if (dYesterday.getYear() == ds.getYear() && dYesterday.getMonth() == ds.getMonth() && dYesterday.getDate() == ds.getDate()) {
                datePortion = context.getString(2131559870);
            } else {
                if (dt.getYear() == ds.getYear()) {
                    datePortion = AppUtils2.formatDateShort(getContext(), ds);
                } else {
                    datePortion = AppUtils2.formatDateLong(getContext(), ds);
                }
            }

            return String.format("%s\n%s", datePortion, timePortion);     // two lines
        }

        /**
         * Clears first and adds only non-null data, so null empties the list, which onLoaderReset
         * relies on.
         */
        public void setMessages(List<UserProfile.PushMessage2> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        public int getCount() {
            return super.getCount();
        }

        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            PushMessage2 rec = getItem(position);

            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(2131427608, parent, false);
            }

            ViewGroup friendGroup = (ViewGroup)view.findViewById(R.id.friendLabelGroup);
            ViewGroup userGroup = (ViewGroup)view.findViewById(R.id.myLabelGroup);

            int userType; // 1 - friend, 0 - user
            // The sender is compared with the user's uid ignoring case; any other sender is drawn
            // as the friend.
            if (rec.fromUid.equalsIgnoreCase(myUid)) {
                userType = 0;
                userGroup.setVisibility(View.VISIBLE);
                friendGroup.setVisibility(View.GONE);
            } else {
                userType = 1;
                friendGroup.setVisibility(View.VISIBLE);
                userGroup.setVisibility(View.GONE);
            }

            String time = "?";
            if (userType == 0) {
                ImageView userSticker = (ImageView)userGroup.findViewById(R.id.myStickerImage);
                // avatars must have been filled by onLoadFinished before a row is drawn, since it
                // is indexed here without a check.
                userSticker.setImageBitmap(avatars[1]);
                TextView textView = (TextView)userGroup.findViewById(R.id.myMessageLabel);
                textView.setText(rec.message);

                TextView timeLabel = (TextView)userGroup.findViewById(R.id.myLabelTime);
                // The user's own messages show their delivery status instead of the time while
                // pending or failed; the friend's messages always show the time.
                if (rec.deliverStatus == PushMessage2.STATUS_PENDING) {
                    time = getContext().getString(2131559259);
                } else
                if (rec.deliverStatus == PushMessage2.STATUS_FAILED) {
                    time = getContext().getString(2131558421);
                } else {
                    time = formatTime(rec.time);
                }
                timeLabel.setText(time);
            } else {
                ImageView friendSticker = (ImageView)friendGroup.findViewById(R.id.friendStickerImage);
                friendSticker.setImageBitmap(avatars[0]);
                TextView textView = (TextView)friendGroup.findViewById(R.id.friendMessageLabel);
                textView.setText(rec.message);

                TextView timeLabel = (TextView)friendGroup.findViewById(R.id.friendLabelTime);
                time = formatTime(rec.time);
                timeLabel.setText(time);
            }

            return view;
        }
    }
}
