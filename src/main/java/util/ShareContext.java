package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * The screen a share or sign-in runs from: an Activity or a Fragment, which receives the results
 * of the activities it starts.
 */
public class ShareContext {

    private final Activity activity;
    private final Fragment fragment;

    public ShareContext(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public ShareContext(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public Activity getActivity() {
        return activity;
    }

    public Fragment getFragment() {
        return fragment;
    }

    /**
     * The hosting activity; a fragment without one gives null with allowNull, else throws.
     */
    public Activity getHost(boolean allowNull) {
        Activity host = activity != null ? activity : fragment.getActivity();
        if (host == null && !allowNull) {
            throw new IllegalStateException("No activity hosts " + fragment);
        }
        return host;
    }

    public Context getContext(boolean application) {
        Activity host = getHost(false);
        return application ? host.getApplicationContext() : host;
    }

    public void startForResult(Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
