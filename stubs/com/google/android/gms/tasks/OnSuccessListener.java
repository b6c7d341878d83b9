package com.google.android.gms.tasks;

/** Stand-in for the task API's success-listener. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
