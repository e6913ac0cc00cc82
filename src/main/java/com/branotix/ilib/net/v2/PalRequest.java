/*
 * Wraps the caller's PalResponse callback inside an ApiResponse callback, so the base request runs
 * unchanged and rewraps each reply before handing it on.
 */
package com.branotix.ilib.net.v2;

import org.json.JSONObject;

/** A request whose callback takes a {@link PalResponse}. */
public class PalRequest extends ApiRequest {

    public interface ResponseCallback {
        void onResponse(PalResponse response);
    }

    PalRequest(String name, JSONObject params, final ResponseCallback callback) {
        super(name, params, new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // Copies the same JSON and error, so getError and isUnauthorized give the same
                // answers as on the original reply.
                callback.onResponse(new PalResponse(response.getJson(), response.getError()));
            }
        });
    }
}
