// Stand-in for Google Play services' Task (not served): a finished task with its result or error;
// each listener is called with it.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Called at once, not posted to the main thread.
        listener.onComplete(this);
        return this;
    }
}
