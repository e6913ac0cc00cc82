/*
 * Loads pending friend requests from the server on a background thread and hands them to the UI
 * through the AndroidX loader lifecycle. loadInBackground makes one API call. Its callback turns
 * the "requested" array into requests of type 3 and the "unconfirm" array into type 4, and
 * downloads each user's icon along the way. The list is then sorted so type 4 comes before type 3.
 * The last delivered list is kept in requests, so onStartLoading can redeliver it at once.
 */
package app.club;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;
import app.util.AppUtils2;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.fenvazo.ui.pals.PalsHelper;

public class FriendRequestLoader extends AsyncTaskLoader<List<FriendRequest>> {

    private static final String TAG = "i";

    /**
     * Compares the request types as text with a Collator, with o2 and o1 swapped, so for the
     * single-digit types 3 and 4 that are used here, 4 sorts ahead of 3.
     */
    public static final Comparator<FriendRequest> requestTypeComparator = new Comparator<FriendRequest>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(FriendRequest o1, FriendRequest o2) {
            // higher request types come first
            return collator.compare(String.valueOf(o2.requestType), String.valueOf(o1.requestType));
        }
    };

    /**
     * Last list handed to deliverResult; it is null until the first load finishes and becomes null
     * again after onReset.
     */
    List<FriendRequest> requests;

    public FriendRequestLoader(Context context)
    {
        super(context);
    }

    /**
     * Downloads the image at url into a temporary PNG, decodes it with 256 by 256 bounds and
     * stores it for uid through PalsHelper. Any failure, such as a malformed URL or a network
     * error, is logged and swallowed, so one bad icon doesn't stop the load.
     */
    private void cacheIcon(String uid, String url) {

        Context context = getContext();

        try {
            URL aURL = new URL(url);

            InputStream in = aURL.openStream();

            String tempPath;
            boolean written;
            try {
                tempPath = PalsHelper.tempPngPath(context, "png");
                written = PalsHelper.writeStreamToFile(in, tempPath);
            } finally {
                in.close();
            }

            if (written) {
                Bitmap bm = AppUtils2.decodeRotatedBitmap(tempPath, 256, 256);
                if (bm != null) {
                    PalsHelper.saveStickerBitmap(context, bm, uid, true);
                }
            }

            // always remember to clean up the temp file
            File file = new File(tempPath);
            // Runs whether or not the write and the decode succeeded, so temporary files don't
            // pile up on the normal path.
            if (file.exists()) file.delete();

        } catch (Exception ex) {
            Logger.error(TAG, "Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }


    /**
     * Appends one request with status 1 and the given requestType for each object in array. An
     * element that isn't an object is skipped. A missing icon URL only leaves iconUrl empty, but a
     * missing name, gender or uid drops that element. It then fetches icons for every entry in
     * requests that has a URL, including entries added by earlier calls.
     */
    private void parseRequests(List<FriendRequest> requests, JSONArray array, int requestType)
    {
        for (int i = 0; i < array.length(); i++) {

            JSONObject node = null;

            try {
                node = array.getJSONObject(i);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if (node == null)
                continue;

            FriendRequest r = new FriendRequest();

            try {
                r.iconUrl = node.getString("user_icon_url");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            try {
                r.userName = node.getString("user_name");
                r.gender = node.getInt("user_gender");
                // uid is read as a JSON int and kept as decimal text, so 1234 becomes "1234".
                r.uid = String.valueOf(node.getInt("uid"));
                r.requestType = requestType;
                r.status = 1;

                requests.add(r);

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        for (int i = 0; i < requests.size(); i++) {
            FriendRequest r = requests.get(i);
            if (!TextUtils.isEmpty(r.iconUrl)) {
                cacheIcon(r.uid, r.iconUrl);
            }
        }
    }

    @Override
    public void deliverResult(List<FriendRequest> data) {

        if (isReset()) {
            if (data != null) {
                releaseResults(data);
            }
            return;
        }

        List<FriendRequest> oldData = requests;
        requests = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldData != null && oldData != data) {
            releaseResults(oldData);
        }
    }

    @Override
    public List<FriendRequest> loadInBackground() {
        List<FriendRequest> requests = new ArrayList<FriendRequest>();

        ApiRequest request = ApiClient.fetchFriendRequests(
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (response.getError() != null) {
                            return;
                        }

                        JSONObject json = response.getJson();

                        // result stays 0 when the key is missing, so a response without it is
                        // still parsed.
                        long result = 0;
                        try {
                            result = json.getLong("result");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        if (result == 0) {
                            JSONArray array = null;
                            try {
                                array = json.getJSONArray("requested");
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            if (array != null) {
                                parseRequests(requests, array, 3);
                            }

                            array = null;
                            try {
                                array = json.getJSONArray("unconfirm");
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            if (array != null) {
                                parseRequests(requests, array, 4);
                            }
                        }
                    }
                });

        // The list is sorted right after execute() returns, so it only holds entries if the
        // callback has run by then.
        if (request != null)
            request.execute();

        if (requests.size() > 0) {
            // sort out to a correct order
            Collections.sort(requests, requestTypeComparator);
        }

        return requests;
    }

    @Override
    public void onCanceled(List<FriendRequest> data) {
        super.onCanceled(data);
        releaseResults(data);
    }

    /**
     * Hook for freeing a result list; it is empty here, so releasing does nothing unless a
     * subclass overrides it.
     */
    protected void releaseResults(List<FriendRequest> data) {
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        List<FriendRequest> oldData = requests;
        if (oldData != null) {
            releaseResults(oldData);
            requests = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (requests != null) {
            deliverResult(requests);
        }
        if (takeContentChanged() || requests == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
