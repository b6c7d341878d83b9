package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/** Stand-in for an upload task of the blob store, with progress listeners. */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    final TaskSnapshot snapshot;

    UploadTask(long total) {
        snapshot = new TaskSnapshot(total);
    }

    /** Stand-in for an upload task's snapshot: bytes sent of the total. */
    public static class TaskSnapshot {
        private final long total;

        TaskSnapshot(long total) {
            this.total = total;
        }

        public long getBytesTransferred() {
            return total;
        }

        public long getTotalByteCount() {
            return total;
        }
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<TaskSnapshot> listener) {
        super.addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<TaskSnapshot> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onProgress(snapshot));
        return this;
    }
}
