/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task (on-device service, not
 * available here): a task that already holds its result or failure and hands itself to each
 * completion listener on the main thread, as the service does.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    /**
     * The real Task is abstract and not constructed directly.
     */
    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception))
                throw exceptionType.cast(exception);
            // Play services throws RuntimeExecutionException here.
            throw new RuntimeException(exception);
        }
        return result;
    }
}
