package exceptions;

/**
 * A failed Drive call: code is the HTTP status (UNAUTHORIZED, NOT_FOUND …), INVALID_TOKEN when the
 * credential could not be had or renewed, NETWORK when the server was not reached.
 */
public class DriveException extends Exception {

    public static final int NETWORK = -1;
    public static final int INVALID_TOKEN = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int NOT_FOUND = 404;

    private final int code;

    public DriveException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
