package com.branotix.ilib.net.v2;

import org.json.JSONObject;

/** A server reply: the JSON envelope {"result": int, ...} and the error it carries, if any. */
public class ApiResponse {

    private final JSONObject json;
    private final ApiError error;

    public ApiResponse(JSONObject json, ApiError error) {
        this.json = json;
        this.error = error;
    }

    /** Null when the result was 0; else the result code (4 = more pages follow). */
    public ApiError getError() {
        return error;
    }

    public JSONObject getJson() {
        return json;
    }

    public JSONObject getBody() {
        return json;
    }

    public JSONObject getData() {
        return json;
    }

    /** The session was refused (code 6). */
    public boolean isUnauthorized() {
        return error != null && error.code == 6;
    }
}
