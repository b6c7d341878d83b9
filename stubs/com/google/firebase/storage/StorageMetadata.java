package com.google.firebase.storage;

/** Stand-in for an object's metadata in the blob store: its creation time is when it was stored. */
public class StorageMetadata {
    private final long created;

    StorageMetadata(long created) {
        this.created = created;
    }

    public long getCreationTimeMillis() {
        return created;
    }
}
