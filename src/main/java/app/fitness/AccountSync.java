/*
 * Pages through the account's friends on a background thread, 50 per request, and collects each
 * uid with its user name and icon URL. The shared cache is cleared and refilled, under a lock on
 * the cache, only when no page brings a hard error, so a failed sync leaves the old contents in
 * place. The result code then reaches the callback on the main thread.
 */
package app.fitness;

import android.content.Context;
import android.os.AsyncTask;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiResponse;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the account's friends from the server into the contact cache: uid to {name, picture
 * url}. The callback gets the server's result code (0 on success; 4, more pages, is read on).
 */
public class AccountSync extends AsyncTask<String, Void, Integer> {

    public interface ContactSyncCallback {
        void onComplete(int result);
    }

    private static final int PAGE = 50;
    private final HashMap<Long, String[]> cache;
    private final ContactSyncCallback callback;

    public AccountSync(Context context, HashMap<Long, String[]> cache, ContactSyncCallback callback) {
        this.cache = cache;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... params) {
        HashMap<Long, String[]> found = new HashMap<>();
        for (int offset = 0; ; offset += PAGE) {
            ApiResponse response = ApiClient.getFriends(offset, PAGE, null).sendSync();
            // Error code 4 counts as a good page with more to come. Any other error ends the sync
            // at once and leaves the cache untouched.
            if (response.getError() != null && response.getError().code != 4) {
                return response.getError().code;
            }
            JSONArray data = response.getJson() != null ? response.getJson().optJSONArray("data") : null;
            // A missing or empty data array ends paging even while code 4 is still reported.
            if (data == null || data.length() == 0) break;
            for (int i = 0; i < data.length(); i++) {
                JSONObject f = data.optJSONObject(i);
                if (f != null) found.put(f.optLong("uid"), new String[] { f.optString("user_name"), f.optString("user_icon_url") });
            }
            // A page without any error is the last one; only code 4 moves the offset on by PAGE.
            if (response.getError() == null) break;
        }
        if (cache != null) {
            synchronized (cache) {
                cache.clear();
                cache.putAll(found);
            }
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (callback != null) callback.onComplete(result);
    }
}
