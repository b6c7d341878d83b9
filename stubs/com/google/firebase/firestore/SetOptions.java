package com.google.firebase.firestore;

/** Stand-in for the document database's write options: merge. */
public class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    public static SetOptions merge() {
        return MERGE;
    }
}
