/*
 * Singleton AppContext for the Google platform whose getAuth returns the shared GoogleLogin
 * instance. A holder class builds the instance lazily, so the first getInstance call runs the
 * constructor.
 */
package com.branotix.ilib.share.sns.google;

import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;

import androidx.annotation.Keep;

/**
 * SNS Provider, Google Edition
 */
public class GgProvider extends AppContext {

    private GgProvider() {
        super(SnsPlatform.GOOGLE);
    }

    @Keep
    public static GgProvider getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final GgProvider instance = new GgProvider();
    }

    // -----------------------------------------------------------------------------------------

    @Override
    public SnsAuth getAuth() {
        return GoogleLogin.getInstance();
    }
}
