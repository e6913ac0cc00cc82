package app.fitness;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Names of the values the app keeps in the default SharedPreferences, and the task that preloads
 * a profile from the server: the account's own one (no uid given), which then replaces the stored
 * name, picture and region, or a friend's. The callback gets the server's result code.
 */
public class PreferenceKeys extends AsyncTask<String, Void, Integer> {
    /** Set once the user has logged in for the first time. */
    public static final String KEY_FIRST_LOGIN = "KEY_FIRST_LOGIN";
    /** Set when the server refused the saved access token; the user has to log in again. */
    public static final String TOKEN_EXPIRED = "TOKEN_EXPIRED";

    public interface PreloadCallback {
        void onComplete(int result);
    }

    private final Context context;
    private final PreloadCallback callback;

    public PreferenceKeys(Context context, PreloadCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... params) {
        UserProfile profile = UserProfile.load(context);
        boolean own = params.length == 0 || TextUtils.isEmpty(params[0]);
        String uid = own ? profile.uid : params[0];
        if (TextUtils.isEmpty(uid)) {
            return -1;
        }
        ApiResponse response = ApiClient.fetchProfiles(new long[] { Long.parseLong(uid) }, null).sendSync();
        if (response.getError() != null) {
            return response.getError().code;
        }
        JSONArray data = response.getJson().optJSONArray("data");
        JSONObject person = data != null ? data.optJSONObject(0) : null;
        if (person == null) {
            return -1;
        }
        if (own) {
            profile.name = person.optString("user_name", profile.name);
            profile.picUrl = person.optString("user_icon_url", profile.picUrl);
            profile.region = person.optString("region", profile.region);
            UserProfile.saveProfile(context, profile);
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (callback != null) callback.onComplete(result);
    }
}
