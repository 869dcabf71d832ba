// Stand-in for the task type of the store's update library (com.google.android.play.core), which no
// registry here serves. Written from this project's callers.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * An already completed task. Listeners are called on the main looper.
 */
public class Task<T> {

    private final boolean mSuccessful;
    private final T mResult;

    public Task(boolean successful, T result) {
        mSuccessful = successful;
        mResult = result;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public T getResult() {
        return mResult;
    }

    /**
     * Posts {@code listener} to the main looper with this task.
     */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
