package com.google.firebase.storage;

import java.util.List;

/** Stand-in for a list result of the blob store. */
public class g_2 {
    private final List<j_2> items;

    g_2(List<j_2> items) {
        this.items = items;
    }

    public List<j_2> b() {
        return items;
    }
}
