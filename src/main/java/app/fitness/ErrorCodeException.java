/*
 * Checked exception that carries a numeric error code; getMessage builds its text from that code
 * alone, so code 5 reads "(Error code=5)".
 */
package app.fitness;

public class ErrorCodeException extends Exception {

    public int errorCode;

    public ErrorCodeException(int errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCodeException(int errorCode, String reason) {
        super(reason);
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage() {
        StringBuilder msg = new StringBuilder();
        msg.append("(Error code=").append(errorCode).append(")");
        return msg.toString();
    }
}
