package com.branotix.ilib.share.sns;

import androidx.annotation.NonNull;

import java.net.SocketTimeoutException;

/**
 * Any exception thrown from this SNS lib will wrapped in this
 */
public class SnsException extends RuntimeException {

    /**
     * 0 when no code is given. wrap forces 10 for a SocketTimeoutException.
     */
    public final int code;

    public SnsException() {
        this(0);
    }

    public SnsException(int errCode) {
        this.code = errCode;
    }

    public SnsException(int errCode, String message) {
        super(message);
        this.code = errCode;
    }

    public SnsException(int errCode, String message, Throwable cause) {
        super(message, cause);
        this.code = errCode;
    }

    /**
     * Falls back to t.toString() when t has no message, so toString() shows something for any
     * non-null cause. A null t gives a null message.
     */
    public SnsException(int errCode, Throwable t) {
        // default message for toString
        super(t != null ? (t.getMessage() != null ? t.getMessage() : t.toString()) : null,
                t);
        code = errCode;
    }

    public SnsException(String message, Throwable cause) {
        this(0, message, cause);
    }

    public SnsException(Throwable t) {
        this(0, t);
    }

    /**
     * Returns the same instance if t is already a SnsException
     * @param code force errCode, if the parameter t is not SnsException
     */
    public static SnsException wrap(int code, Throwable t) {
        SnsException snErr = null;
        if (t instanceof SnsException) {
            snErr = (SnsException) t;
        } else {
            if (t instanceof SocketTimeoutException) {
                code = 10;
            }
            snErr = new SnsException(code, t);
        }
        return snErr;
    }

    public static SnsException fromMessage(@NonNull String msg) {
        // Goes through wrap, so the result has code 0 and a RuntimeException cause carrying msg.
        return wrap(0, new RuntimeException(msg));
    }

    public static SnsException fromThrowable(Throwable t) {
        return wrap(0, t);
    }

    @Override
    public String toString() {
        return "{error=" + code + ", " + getMessage() + "}";
    }
}
