package com.google.firebase.firestore;

/** Stand-in for the document database's snapshot listener. */
public interface j_2<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
