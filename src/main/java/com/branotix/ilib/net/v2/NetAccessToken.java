/*
 * Keeps one session token in a static field guarded by the class lock. The token is read lazily
 * from a private preferences file the first time getCurrent runs once NetworkInit holds a context.
 * setCurrent replaces both the in-memory token and the saved copy, while reset drops only the
 * in-memory one so the next getCurrent reads the file again. The other static getters and setters
 * just forward to these two.
 */
package com.branotix.ilib.net.v2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session the server hands out at login ("token", "expires" in the reply), kept process-wide
 * and saved in the app's preferences. Every later call sends it; a refused session clears it.
 */
public class NetAccessToken {

    private static final String PREFS = "net_access_token";

    private static NetAccessToken current;
    /**
     * Becomes true once the file has been read or written; while NetworkInit has no context it
     * stays false, so getCurrent keeps trying and meanwhile returns whatever is in memory.
     */
    private static boolean loaded;

    private final String token;
    private final long userId;
    /**
     * Compared with System.currentTimeMillis, so it is milliseconds since the epoch; 0 means no
     * expiry.
     */
    private final long expires;

    public NetAccessToken(String token, long userId, long expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static synchronized NetAccessToken getCurrent() {
        if (!loaded) {
            Context context = NetworkInit.getContext();
            if (context != null) {
                loaded = true;
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String t = prefs.getString("token", null);
                // Only a saved token replaces the in-memory one, so a token set before any context
                // existed survives when the file holds none.
                if (t != null) {
                    current = new NetAccessToken(t, prefs.getLong("uid", 0), prefs.getLong("expires", 0));
                }
            }
        }
        return current;
    }

    public static NetAccessToken current() {
        return getCurrent();
    }

    public static NetAccessToken getInstance() {
        return getCurrent();
    }

    public static NetAccessToken getToken() {
        return getCurrent();
    }

    public static synchronized void setCurrent(NetAccessToken token) {
        current = token;
        Context context = NetworkInit.getContext();
        if (context != null) {
            loaded = true;
            // clear() runs first so a null token removes all three keys, and a new token never
            // keeps stale uid or expiry values; apply writes in the background.
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
            if (token != null) {
                editor.putString("token", token.token).putLong("uid", token.userId).putLong("expires", token.expires);
            }
            editor.apply();
        }
    }

    public static void setToken(NetAccessToken token) {
        setCurrent(token);
    }

    public static void save(NetAccessToken token) {
        setCurrent(token);
    }

    /** Forgets the session held in memory; the next access reads the saved one again (after a login). */
    public static synchronized void reset() {
        current = null;
        loaded = false;
    }

    public boolean isValid() {
        return token != null && token.length() > 0 && !isExpired();
    }

    public boolean isExpired() {
        // For example, expires 0 is never expired, while any positive value at or before now
        // counts as expired and makes isValid false.
        return expires > 0 && System.currentTimeMillis() >= expires;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Package-private, so only code in this package, such as the request that builds the
     * Authorization header, reads the raw text.
     */
    String getValue() {
        return token;
    }
}
