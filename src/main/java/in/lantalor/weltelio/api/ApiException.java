package in.lantalor.weltelio.api;

/**
 * The message and code are kept in their own fields, so getMessage() from Exception does not
 * return this message.
 */
public class ApiException extends Exception {

    private String message;
    private int code;

    public ApiException(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getErrorMessage() {
        return this.message;
    }

    public int getErrorCode() {
        return this.code;
    }

}
