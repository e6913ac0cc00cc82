/*
 * Facebook AppContext kept as a single lazily created instance, whose getAuth hands out the
 * FbLoginProvider singleton. init does its setup only while the inherited initialized flag is
 * false. It runs the base init, initializes the Facebook SDK, turns off automatic app-event
 * logging, caches the LoginManager and sets the default share icon URL.
 */
package com.branotix.ilib.share.sns.facebook;

import sns.AppContext;
import sns.SnsAuth;
import sns.SnsContent;
import sns.SnsPlatform;

import android.content.Context;

import androidx.annotation.Keep;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

public class FbProvider extends AppContext {

    private com.facebook.login.LoginManager loginManager; // open sdk provider

    private static class Holder {
        private static final FbProvider INSTANCE = new FbProvider();
    }

    @Keep
    public static FbProvider getInstance() {
        return Holder.INSTANCE;
    }

    private FbProvider() {
        super(SnsPlatform.FACEBOOK);
    }

    @Override
    public SnsAuth getAuth() {
        return FbLoginProvider.getInstance();
    }

    @Override
    public void init(Context context) {
        if (!initialized) {
            super.init(context);
            FacebookSdk.sdkInitialize(context);
            FacebookSdk.setAutoLogAppEventsEnabled(false);
            loginManager = LoginManager.getInstance();

            String pkg = context.getPackageName();
            final String url;
            // The app's package name suffix picks which of two icon URLs becomes the SnsContent
            // default.
            if (pkg.endsWith("action.ilife")) {
                url = "http://assets.example/icon/alt.png";
            } else {
                url = "http://assets.example/icon/default.png";
            }
            SnsContent.setDefaultIconUrl(url);
        }
    }

}
