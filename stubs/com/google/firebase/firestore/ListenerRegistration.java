package com.google.firebase.firestore;

/** Stand-in for a snapshot listener's handle: after remove() the listener gets no more events. */
public interface ListenerRegistration {
    void remove();
}
