package com.google.firebase.firestore;

/** Stand-in for the document database's write options: c() merges. */
public class c0_2 {
    private static final c0_2 MERGE = new c0_2();

    public static c0_2 c() {
        return MERGE;
    }
}
