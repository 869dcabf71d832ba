// Stand-in for the task listener of the store's update library (com.google.android.play.core),
// which no registry here serves. Written from this project's callers.
package com.google.android.play.core.tasks;

/**
 * Told when a {@link Task} completes.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
