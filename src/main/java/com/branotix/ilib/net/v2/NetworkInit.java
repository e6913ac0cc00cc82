package com.branotix.ilib.net.v2;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Holds the application context for the server clients and the server's base URL. The base URL is
 * the "server_url" setting (default shared preferences), else the system property
 * "fenvazo.server", else the loopback address where the server replacement listens by default.
 */
public class NetworkInit {

    public static final String PREF_SERVER_URL = "server_url";

    private static Context context;

    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static Context getContext() {
        return context;
    }

    public static String getBaseUrl() {
        String url = null;
        if (context != null) {
            url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERVER_URL, null);
        }
        if (url == null) {
            url = System.getProperty("fenvazo.server", "http://localhost:8642");
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
