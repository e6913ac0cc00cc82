/*
 * Fetches the user's authorization list from the server in the background, turns each record into
 * a FriendEntry, merges the list with local data and hands it to the loader's owner. It follows
 * the usual AsyncTaskLoader caching pattern: the last list is kept in cachedResult, given back at
 * once on restart, and passed to releaseResult when replaced, cancelled or reset. Server errors
 * are written to a static field shared by all instances.
 */
package app.club;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.fitness.FriendEntry;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListLoader extends AsyncTaskLoader<ArrayList<FriendEntry>>
{
    /**
     * Set to the server's error code when the request fails, or to 3 in the null-data branches.
     */
    private static long errorCode = 0L;
    ArrayList<FriendEntry> cachedResult;
    public FriendListLoader(Context context)
    {
        super(context);
    }
    /*--------------------------------------------------*/
    @Override
    public void deliverResult(ArrayList<FriendEntry> data) {
        // After a reset the result is no longer wanted, so it is released, not stored or
        // delivered.
        if(isReset()){
            if(data != null) {
                releaseResult(data);
            }
            return;
        }
        ArrayList<FriendEntry> oldResult = cachedResult;
        cachedResult = data;
        if(isStarted()){
            super.deliverResult(data);
        }
        // The previous list is released only when it is a different object, so redelivering the
        // cached list does not release the list just stored.
        if(oldResult!=null && oldResult!=data){
            releaseResult(oldResult);
        }
    }
    /*--------------------------------------------------*/
    @Override
    public ArrayList<FriendEntry> loadInBackground() {
        ArrayList<FriendEntry> results = new ArrayList<FriendEntry>();
        {
            // The callback adds into results; syncWithLocal and the return read results right
            // after execute(), so they see only the entries added by then.
            ApiRequest request = ApiClient.requestAuthorizeList(new ApiRequest.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    ApiError error = response.getError();

                    if (error == null) {
                        JSONObject json = response.getJson();
                        try {
                            long result = json.getLong("result");
                            // A result of 0 marks success; any other value leaves the list empty
                            // with no error recorded.
                            if (result == 0) {
                                json = json.getJSONObject("authorize");
                                if (json == null) {
                                    errorCode = 3;
                                    return;
                                }
                                json.getInt("count");
                                JSONArray jsonArray = json.getJSONArray("data");
                                if (jsonArray == null) {
                                    errorCode = 3;
                                    return;
                                }

                                for (int i = 0; i < jsonArray.length(); ++i) {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    FriendEntry entry = new FriendEntry();
                                    entry.name = item.getString("3rd_name");
                                    entry.id = String.valueOf(item.getLong("3rd_id"));

                                    int status = item.getInt("status");
                                    // Status 1 is kept, and every other value is stored as 0; for
                                    // example a status of 2 becomes 0.
                                    entry.status = status == 1 ? 1 : 0;

                                    results.add(entry);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        errorCode = error.code;
                    }
                }
            });
            if (request != null) {
                request.execute();
            }
            FriendEntry.syncWithLocal(results, getContext());
        }

        return results;
    }
    /*--------------------------------------------------*/
    @Override
    public void onCanceled(ArrayList<FriendEntry> data) {
        super.onCanceled(data);
        releaseResult(data);
    }
    /*--------------------------------------------------*/
    protected void releaseResult(ArrayList<FriendEntry> entries)
    {
    }
    /*--------------------------------------------------*/
    @Override
    protected void onReset(){
        // Stops any running load before dropping the cache, so a later result cannot refill it.
        super.onReset();
        onStopLoading();
        if(cachedResult != null) {
            releaseResult(cachedResult);
            cachedResult = null;
        }
    }
    /*--------------------------------------------------*/
    @Override
    protected void onStartLoading(){
        // A cached list is shown at once; a new load starts only if content changed or nothing is
        // cached yet.
        if(cachedResult!=null){
            deliverResult(cachedResult);
        }
        if(takeContentChanged()||cachedResult==null){
            forceLoad();
        }
    }
    /*--------------------------------------------------*/
    @Override
    protected void onStopLoading(){
        cancelLoad();
    }
    /*--------------------------------------------------*/
}
