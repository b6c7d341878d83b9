package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/** Stand-in for an upload task of the blob store, with progress listeners. */
public class x_2 extends Task<x_2.b_2> {
    final b_2 snapshot;

    x_2(long total) {
        snapshot = new b_2(total);
    }

    /** Stand-in for an upload task's snapshot: bytes sent (b) of the total (c). */
    public static class b_2 {
        private final long total;

        b_2(long total) {
            this.total = total;
        }

        public long b() {
            return total;
        }

        public long c() {
            return total;
        }
    }

    @Override
    public x_2 addOnSuccessListener(OnSuccessListener<b_2> listener) {
        super.addOnSuccessListener(listener);
        return this;
    }

    public x_2 L(z8.d_2<b_2> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onProgress(snapshot));
        return this;
    }
}
