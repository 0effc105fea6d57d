package in.lantalor.weltelio;

/**
 * Result of an asynchronous call. onResult carries a success; onResultCode carries a result with
 * a code (0 = failure, the value then being null or a message).
 */
public abstract class ResultCallback<T> {

    public abstract void onResult(T result);

    public void onResultCode(T result, int code) {
    }
}
