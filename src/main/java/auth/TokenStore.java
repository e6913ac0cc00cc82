/*
 * Keeps one Drive credential as Gson JSON under "credential" in a private preferences file. save
 * writes it, load reads it back, and clear removes it. One shared instance is reached through
 * getInstance.
 */
package auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import exceptions.DriveException;

import model.Credential;

/**
 * Keeps the Drive credential in the app's private settings ("drive_token").
 */
public class TokenStore {

    private static final TokenStore INSTANCE = new TokenStore();
    private static final String KEY = "credential";

    public static TokenStore getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("drive_token", Context.MODE_PRIVATE);
    }

    /**
     * The stored credential, or null when none is stored.
     */
    public Credential load(Context context) throws DriveException {
        // A missing key gives null, so a store that is empty or cleared makes load return null
        // without an error.
        String json = prefs(context).getString(KEY, null);
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, Credential.class);
        } catch (JsonParseException e) {
            // Text that is not valid credential JSON becomes INVALID_TOKEN, and the parser's
            // details are dropped.
            throw new DriveException(DriveException.INVALID_TOKEN, "Stored credential unreadable");
        }
    }

    public void save(Context context, Credential credential) {
        // apply() writes the file in the background. A load made right after this still sees the
        // new value through the same SharedPreferences instance.
        prefs(context).edit().putString(KEY, new Gson().toJson(credential)).apply();
    }

    public void clear(Context context) {
        // After this, load returns null until the next save.
        prefs(context).edit().remove(KEY).apply();
    }
}
