package com.google.firebase.storage;

import java.util.List;

/** Stand-in for a list result of the blob store. */
public class ListResult {
    private final List<StorageReference> items;

    ListResult(List<StorageReference> items) {
        this.items = items;
    }

    public List<StorageReference> getItems() {
        return items;
    }
}
