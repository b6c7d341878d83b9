package com.google.firebase.firestore;

/** Stand-in for the document database's exception. */
public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
