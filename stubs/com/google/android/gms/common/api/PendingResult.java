package com.google.android.gms.common.api;

/** Stands in for Google Play services' PendingResult: the local result is ready at once. */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
