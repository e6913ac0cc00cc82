package com.branotix.ilib.net.v2;

import org.json.JSONObject;

/** The reply to a {@link PalRequest}. */
public class PalResponse extends ApiResponse {

    public PalResponse(JSONObject json, ApiError error) {
        super(json, error);
    }
}
