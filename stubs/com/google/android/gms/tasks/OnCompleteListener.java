package com.google.android.gms.tasks;

/** Stand-in for the task API's complete-listener. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
