/*
 * Singleton AppContext for Strava that creates its StravaAuth on the first getAuth call. It reads
 * the application id and key lazily through AppContext.getStrings. The key string is decoded with
 * LinkUtils.decodeBytes and passed through LinkUtils.decrypt before use.
 */
package com.branotix.ilib.share.sns.strava;

import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;

import android.text.TextUtils;

import androidx.annotation.Keep;

import util.LinkUtils;

public class SvProvider extends AppContext {

    private String appId;
    private String appKey;
    private StravaAuth auth;

    // ---------------------------------------------------------------------------------------------

    private SvProvider() {
        super(SnsPlatform.STRAVA);
    }

    @Keep
    public static SvProvider getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final SvProvider instance = new SvProvider();
    }

    // ---------------------------------------------------------------------------------------------

    private void loadKeys() {
        String item[] = AppContext.getStrings(
                "sns.strava.ApplicationId",
                "sns.strava.ApplicationKey");
        // Neither field is set unless both values are non-empty. In that case getAppId and
        // getAppKey return null and try loading again on every call.
        if (!TextUtils.isEmpty(item[0]) && !TextUtils.isEmpty(item[1])) {
            appId = item[0];
            byte[] bytes = LinkUtils.decrypt(false, LinkUtils.decodeBytes(item[1]));
            // Converts the bytes with the platform default charset.
            appKey = new String(bytes);
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public SnsAuth getAuth() {
        if (auth == null) {
            auth = new StravaAuth(this);
        }
        return auth;
    }

    String getAppId() {
        // Loads whenever either value is missing, so after one successful load the getters stop
        // reading the strings.
        if (appId == null || appKey == null) loadKeys();
        return appId;
    }

    String getAppKey() {
        if (appId == null || appKey == null) loadKeys();
        return appKey;
    }
}
