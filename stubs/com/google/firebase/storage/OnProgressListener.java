package com.google.firebase.storage;

/** Stand-in for the blob store's progress listener. */
public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
