/*
 * Loads the conversation with one pal on a background thread. It pages new messages from the
 * server, acknowledges them, matches them against messages stored in HealthStore and returns
 * everything sorted by time. Paging resumes from an anchor stored for each pal in slot 100 plus
 * palId, and the anchor is saved only when errorCode is 0 after paging. Server messages that have
 * no match among the sender's local messages are inserted into the store, so later loads find them
 * there. Delivery, reset and start follow the same cache-and-redeliver pattern around results.
 */
package app.club;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fitness.UserProfile;
import logging.Logger;
import app.training.HealthStore;
import app.training.Message;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.fenvazo.ui.pals.PalsHelper;

public class MessageLoader extends AsyncTaskLoader<List<UserProfile.PushMessage2>> {
    private static final String TAG = "g";

    public static final Comparator<UserProfile.PushMessage2> timeComparator = new Comparator<UserProfile.PushMessage2>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(UserProfile.PushMessage2 o1, UserProfile.PushMessage2 o2) {
            if (o1.time < o2.time)
                return -1;
            else if (o1.time > o2.time)
                return 1;
            else
                 return 0;
        }
    };

    /**
     * Last delivered list, redelivered by onStartLoading; it is null until the first load finishes
     * and after onReset.
     */
    private List<UserProfile.PushMessage2> results;
    private long palId;

    public MessageLoader(Context context, long palId)
    {
        super(context);
        this.palId = palId;
    }

    /**
     * Builds a message from the node's "message" text with parseGcmMessage and sets its time from
     * the node. Returns null if either key is missing.
     */
    private UserProfile.PushMessage2 parseMessage(JSONObject node)
    {
        try {
            String message = node.getString("message");
            UserProfile.PushMessage2 msg = UserProfile.PushMessage2.parseGcmMessage(getContext(), message);

            msg.time = node.getLong("time");

            return msg;

        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void deliverResult(List<UserProfile.PushMessage2> data) {
        if (isReset()) {
            if (data != null) {
                releaseResults(data);
            }
            return;
        }

        List<UserProfile.PushMessage2> oldData = results;
        results = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldData != null && oldData != data) {
            releaseResults(oldData);
        }
    }

    /**
     * Each instance has its own. The callbacks set them and the loop reads
     * them after each execute().
     */
    private boolean hasMore;
    /**
     * Holds 0 or the server result when a page is parsed, and the API error code when a page
     * fails; it decides whether the anchor is saved.
     */
    private long errorCode;

    @Override
    public List<UserProfile.PushMessage2> loadInBackground() {

        List<UserProfile.PushMessage2> messages = new ArrayList<UserProfile.PushMessage2>();
        List<UserProfile.PushMessage2> serverMessages = new ArrayList<UserProfile.PushMessage2>();

        UserProfile userProfile = UserProfile.load(getContext());
        HealthStore store = new HealthStore(getContext());

        hasMore = true;
        int index = 0;
        int limit = 20;
        long prevAnchor = 0;

        final long fromId = palId;
        // Each pal has its own anchor slot, so palId 7 uses slot 107.
        final int anchorSlotIndex = 100 + (int)palId;
        final UserProfile.Anchor anchor = UserProfile.Anchor.load(getContext(), anchorSlotIndex);

        // The anchor before paging, kept so that local messages superseded by the new anchor can
        // be found.
        prevAnchor = anchor.anchor;

        // Requests pages of 20 starting at index 0 and advances index by 20 while the callback
        // reports result 4. Each request is built with the anchor that the previous page returned.
        do {
            ApiRequest request;
            request = ApiClient.fetchMessages(fromId, anchor.anchor, index, limit,
                    new ApiRequest.ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            ApiError err = response.getError();
                            if (err != null) {
                                // Error code 4 is let through so its response is parsed like a
                                // success; any other error is recorded and ends this page.
                                if (err.code != 4) {
                                    errorCode = err.code;
                                    return;
                                }
                            }

                            JSONObject json = response.getJson();
                            errorCode = 0;

                            try {
                                long result = json.getLong("result");

                                // Results 0 and 4 both carry data and a new anchor; only 4 asks
                                // for another page.
                                if (result == 0 || result == 4) {
                                    JSONArray chats = json.getJSONArray("data");

                                    anchor.anchor = json.getLong("anchor");

                                    hasMore = false;

                                    for (int i = 0; i < chats.length(); i++) {
                                        JSONObject node = chats.getJSONObject(i);
                                        UserProfile.PushMessage2 m = parseMessage(node);
                                        if (m != null) {
                                            m.addTarget(userProfile.uid);
                                            serverMessages.add(m);
                                        }
                                    }

                                    if (result == 4)
                                        hasMore = true;

                                    errorCode = result;
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
            // Cleared before execute(), so a page without a usable response stops the loop; the
            // callback sets it back to true only for result 4.
            hasMore = false;

            if (request != null)
                request.execute();

            if (hasMore) {
                index += limit;
            }

        } while (hasMore);

        // After a failed page errorCode is nonzero, so the previously stored anchor stays in place
        // and the same range is fetched next time.
        if (errorCode == 0)
            UserProfile.Anchor.save(getContext(), anchor);

        // Acknowledges with the last received message's time plus one as the end time, so a last
        // time of 5000 sends 5001.
        if (serverMessages.size() > 0)
        {
            UserProfile.PushMessage2 m = serverMessages.get(serverMessages.size() - 1);

            ApiRequest request;
            request = ApiClient.ackMessages(fromId, 0L, m.time + 1,
                    new ApiRequest.ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            ApiError err = response.getError();
                            // An ack failure overwrites errorCode, but by this point the anchor
                            // has already been saved.
                            if (err != null)
                                errorCode = err.code;
                        }
                    });
            if (request != null)
                request.execute();
        }

        PalsHelper.removeFriendMessagesFor(getContext(), String.valueOf(fromId), userProfile.uid);
        ArrayList<Message> localMessages = store.getMessagesBySender(fromId);

        if (localMessages != null) {
            // Local messages dated strictly between the old and the new anchor are deleted from
            // the store and from the list. The i-- keeps the loop from skipping the element that
            // slides into the freed slot.
            if (anchor.anchor > 0) {
                // remove the local messages dated between the previous and the new anchor
                for (int i = 0; i < localMessages.size(); i++) {
                    Message m = localMessages.get(i);
                    if (m.getDate() > prevAnchor && m.getDate() < anchor.anchor) {

                        Logger.debug(TAG, "delete this message...time -> " + m.getDate());
                        store.deleteMessage(m.getId());
                        localMessages.remove(i--);
                    }
                }
            }
            for (int i = 0; i < localMessages.size(); i++)
                messages.add(UserProfile.PushMessage2.fromRecord(localMessages.get(i)));
        }

        // Also adds the stored conversation between the current user and this pal.
        ArrayList<Message> points = store.getConversation(Long.valueOf(userProfile.uid), fromId);
        if (points != null) {
            for (int i = 0; i < points.size(); i++)
                messages.add(UserProfile.PushMessage2.fromRecord(points.get(i)));
        }

        // A server message counts as already stored when a local message has the same time, sender
        // id and text. Otherwise it is inserted into the store and added to the result.
        if (serverMessages.size() > 0) {
            for (int i = 0; i < serverMessages.size(); i++) {
                UserProfile.PushMessage2 m = serverMessages.get(i);
                boolean isNew = true;
                for (int j = 0; localMessages != null && j < localMessages.size(); j++) {
                    Message e = localMessages.get(j);
                    if (e.getDate() == m.time && m.fromUid.equals(String.valueOf(e.getSenderId())) && m.message.equals(e.getText())) {
                        isNew = false;
                        break;
                    }
                }
                if (isNew) {
                    // save the record to db as well
                    ArrayList<Message> e = m.toMessageRecords(getContext(), true);
                    if (e.size() > 0) {
                        store.insertMessage(e.get(0));
                    }
                    messages.add(m);
                }
            }
        }

        // sort out to a correct order
        Collections.sort(messages, timeComparator);

        return messages;
    }

    @Override
    public void onCanceled(List<UserProfile.PushMessage2> data) {
        super.onCanceled(data);
        releaseResults(data);
    }

    protected void releaseResults(List<UserProfile.PushMessage2> data) {
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        List<UserProfile.PushMessage2> oldData = results;
        if (oldData != null) {
            releaseResults(oldData);
            results = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (results != null) {
            deliverResult(results);
        }
        if (takeContentChanged() || results == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
