/*
 * Answers an about-me request for the signed-in Google account. It turns the GoogleSignInAccount
 * in GoogleLogin's session into an SnsPerson and, when the account has a photo URL, loads that
 * image before replying. Without a session the callback gets an SnsException with code 6 instead.
 * A static helper converts Google sign-in exceptions to SnsException, and GoogleLogin uses it when
 * the sign-in activity returns an error.
 */
package com.branotix.ilib.share.sns.google;

import sns.SnsPerson;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.branotix.ilib.net.v2.ImageRequest;
import com.branotix.ilib.net.v2.ImageResult;
import com.branotix.ilib.share.sns.AbstractSnsRequest;
import com.branotix.ilib.share.sns.SnsException;
import com.branotix.ilib.share.sns.SnsRequest;

import logging.Logger;

class GoogleAboutMeRequest extends AbstractSnsRequest {
    private static final String TAG = "c";

    @Override
    public void getAboutMe(final SnsRequest.ResultCallback callback) {
        // getSession may rebuild the session from the last signed-in account, so a user who signed
        // in earlier counts as logged in here.
        GoogleAccount session = (GoogleAccount) GoogleLogin.getInstance().getSession();
        if (session == null) {
            if (callback != null) {
                SnsException err = new SnsException(6, "Login first!");
                SnsRequest.Response errRsp = new SnsRequest.Response(this, err);
                Logger.debugf(TAG, "[SNS:Google] sendGetAboutMeRequest/onCompleted, resp=%s", errRsp);
                callback.onResult(errRsp);
            }
            return;
        }

        // With a null callback nothing is built or loaded, since no one would receive the result.
        if (callback != null) {
            final SnsPerson person = toPerson(session.account);
            final Uri photoUri = session.account.getPhotoUrl();
            final SnsRequest.PersonResponse personResponse = new SnsRequest.PersonResponse(this, person);
            if (photoUri != null) {
                // In this branch the callback runs only after the image load returns, so the reply
                // is asynchronous; in the else branch it is delivered before getAboutMe returns.
                new ImageRequest(photoUri, new ImageRequest.Callback() {
                    @Override
                    public void onResult(ImageResult response) {
                        Logger.debugf(TAG, "[SNS:Google] sendGetAboutMeRequest/onCompleted, resp=%s, photoUrl=%s",
                                personResponse, photoUri.toString());
                        personResponse.person.photo = response.getData();  // URL -> Image
                        callback.onResult(personResponse);
                    }
                }).load();
            } else {
                Logger.debugf(TAG, "[SNS:Google] sendGetAboutMeRequest/onCompleted, resp=%s", personResponse);
                callback.onResult(personResponse);
            }
        }
    }

    // -----------------------------------------------------------------------------------------

    private static SnsPerson toPerson(GoogleSignInAccount account) {
        String userId = account.getId();
        String userName = account.getDisplayName();
        int status;
        // Status is 1 when the account has a photo URL and 0 otherwise, while the third
        // constructor argument is the literal -1.
        status = (account.getPhotoUrl() != null) ? 1 : 0;
        SnsPerson person = new SnsPerson(userId, userName, -1, status);
        person.email = account.getEmail();
        return person;
    }

    /**
     * Returns null for a null exception and for status codes -1 and 0. Any other exception type,
     * and any unlisted status code, becomes an SnsException with no explicit code. The listed
     * Google codes are folded in pairs or singly onto SnsException codes 2, 3, 10 and 9.
     */
    static SnsException toSnsException(Exception exception) {
        if (exception == null) return null;

        String message = exception.toString();
        if (!(exception instanceof ApiException))
            return new SnsException(message, exception);

        ApiException err = (ApiException) exception;
        switch (err.getStatusCode()) {
            default:
                return new SnsException(message, exception);

            case 5:
            case 12500:
                return new SnsException(2, message, exception);

            case 16:
            case 12501:
                return new SnsException(3, message, exception);

            case 15:
                return new SnsException(10, message, exception);

            case 12502:
                return new SnsException(9, message, exception);

            case -1:            // SUCCESS_CACHE
            case 0:             // NO FAILURE
                return null;
        }
    }
}
