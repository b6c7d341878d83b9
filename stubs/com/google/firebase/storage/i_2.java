package com.google.firebase.storage;

/** Stand-in for an object's metadata in the blob store: w() is the time it was stored. */
public class i_2 {
    private final long created;

    i_2(long created) {
        this.created = created;
    }

    public long w() {
        return created;
    }
}
