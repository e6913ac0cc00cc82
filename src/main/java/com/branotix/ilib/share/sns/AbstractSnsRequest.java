/*
 * Base SnsRequest whose unsupported operations reply through failUnsupported with a plain Response
 * carrying SnsException code 11. Publish requests from a Fragment or an Activity both reach
 * startPublish, so a subclass overrides that one method to support publishing, and getAboutMe is
 * left to subclasses.
 */
package com.branotix.ilib.share.sns;

import sns.SnsContent;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Defaults: every operation reports code 11 unless overridden. Both publish paths call startPublish
 * and ignore the fragment or activity.
 */
public abstract class AbstractSnsRequest implements SnsRequest {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void publishWithFragment(Fragment fragment, SnsContent content, ResultCallback cb) {
        startPublish(content, cb);
    }

    @Override
    public void getFriends(int filter, ResultCallback cb) {
        failUnsupported(cb);
    }

    @Override
    public void getPerson(String personId, ResultCallback cb) {
        failUnsupported(cb);
    }

    @Override
    public void publishWithActivity(Activity activity, SnsContent content, ResultCallback cb) {
        startPublish(content, cb);
    }

    /**
     * With a null callback nothing is sent; otherwise the Response names this request, which lets
     * batch callers tell replies apart.
     */
    void failUnsupported(ResultCallback cb) {
        // default for all unsupported
        if (cb != null) {
            SnsException ex = new SnsException(11,
                    "Unsupported operator");
            Response resp = new Response(this, ex);
            cb.onResult(resp);
        }
    }

    public void startPublish(SnsContent content, ResultCallback cb) {
        failUnsupported(cb);
    }

}
