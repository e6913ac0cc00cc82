package com.branotix.ilib.net.v2;

/** A failed call: the server's result code, or a local code (-1 bad reply, -2 no connection). */
public class ApiError {

    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "error " + code + (message != null ? ": " + message : "");
    }
}
