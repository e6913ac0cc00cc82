// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
// The stand-in graph answers the signed-in user's own profile ("me" or the token's id) from the
// token, empty friend lists, and a permission revoke; any other path gets an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken token;
    private final String path;
    private final HttpMethod method;
    private Callback callback;

    /**
     * The parameters bundle is ignored, so fields asked for never change the answer, unlike the
     * Graph API.
     */
    public GraphRequest(AccessToken token, String path, Bundle parameters, HttpMethod method) {
        this.token = token;
        this.path = path.startsWith("/") ? path.substring(1) : path;
        this.method = method != null ? method : HttpMethod.GET;
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String path, Callback callback) {
        GraphRequest request = new GraphRequest(token, path, null, HttpMethod.GET);
        request.callback = callback;
        return request;
    }

    /**
     * Computes the answer at once on the calling thread with no network, and posts only the
     * callback to the main thread; the SDK returns a task here instead.
     */
    public void executeAsync() {
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        if (token == null || token.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError(new FacebookAuthorizationException("OAuthException: no valid token")));
        }
        try {
            if (method == HttpMethod.DELETE && path.equals("me/permissions")) {
                AccessToken.setCurrentAccessToken(null);
                return new GraphResponse(new JSONObject().put("success", true), null);
            }
            if (path.equals("me") || path.equals(token.getUserId())) {
                return new GraphResponse(new JSONObject().put("id", token.getUserId()).put("name", "Facebook User " + token.getUserId()), null);
            }
            if (path.startsWith("me/") && path.endsWith("friends")) {
                return new GraphResponse(new JSONObject().put("data", new JSONArray()), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(new FacebookException(e.toString())));
        }
        return new GraphResponse(null, new FacebookRequestError(new FacebookException("Unknown path " + path)));
    }
}
