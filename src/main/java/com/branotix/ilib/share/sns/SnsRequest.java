/*
 * Contract for per-platform SNS operations: publishing from a Fragment or an Activity, loading
 * friends, one person or the signed-in user, and taking forwarded activity results. Each call
 * reports through ResultCallback with a Response or one of its subclasses. Constructors that take
 * a payload set error to null, and constructors that take an SnsException leave the payload null.
 */
package com.branotix.ilib.share.sns;

import sns.SnsContent;
import sns.SnsPerson;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Platform-dependent requests
 */
public interface SnsRequest {

    void publishWithFragment(Fragment fragment, SnsContent content, ResultCallback cb);

    void publishWithActivity(Activity activity, SnsContent content, ResultCallback cb);

    /**
     * Not all platforms can make use of Activity.onActivityResult()
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void getFriends(int filter, ResultCallback cb);

    void getPerson(String personId, ResultCallback cb);

    void getAboutMe(ResultCallback cb);

    interface ResultCallback {
        void onResult(Response response);
    }

    class Response {
        public SnsRequest request;  // can use this to differentiate while batch requests are submitted
        public SnsException error;

        public Response(SnsRequest req, SnsException error) {
            request = req;
            this.error = error;
        }

        @Override
        public String toString() {
            String s;
            if (request != null) {
                // Renders the request as its simple class name plus its hex hash code, for example
                // FacebookSnsRequest@1a2b, or null when there is no request.
                s = request.getClass().getSimpleName() + "@" + Integer.toHexString(request.hashCode());
            } else {
                s = null;
            }
            return String.format("{request=%s, error=%s}", s, error);
        }
    }

    /**
     * if correct, {@link #error} will be null,
     * otherwise check error.code
     */
    @Keep
    class PublishResponse extends Response {
        public String postId;
        public PublishResponse(SnsRequest req, SnsException err) {
            super(req, err);
        }
        public PublishResponse(SnsRequest req, String postId) {
            super(req, null);
            // A null postId becomes an empty string, so a successful response always carries a
            // non-null postId.
            this.postId = postId != null ? postId: "";
        }

        @Override
        public String toString() {
            return String.format(
                    "{%s, postId=%s}",
                    super.toString(), postId);
        }
    }

    @Keep
    class FriendsResponse extends Response {
        public List<SnsPerson> friends;

        public FriendsResponse(SnsRequest req, SnsException err) {
            super(req, err);
        }

        public FriendsResponse(SnsRequest req, List<SnsPerson> friends) {
            super(req, null);
            // A null list becomes an empty ArrayList, so a success never hands out a null friends
            // list; failure responses keep it null, which toString prints as null.
            this.friends = friends != null ? friends : new ArrayList<SnsPerson>();
        }

        @Override
        public String toString() {
            return String.format(
                    "{%s, friends=%s}",
                    super.toString(),
                    friends != null ? Arrays.toString(friends.toArray()) : null);
        }
    }

    @Keep
    class PersonResponse extends Response {
        public SnsPerson person;  // me

        public PersonResponse(SnsRequest req, SnsPerson person) {
            super(req, null);
            // A null person is replaced by new SnsPerson(null, 0), so a success response always
            // carries an object.
            this.person = person != null ? person : new SnsPerson(null, 0);
        }
        public PersonResponse(SnsRequest req, SnsException err) {
            super(req, err);
        }

        @Override
        public String toString() {
            return String.format(
                    "{%s, person=%s}",
                    super.toString(), person);
        }
    }

}
