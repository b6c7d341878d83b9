package com.google.firebase.messaging;

import java.util.UUID;

import e6.j_2;

/** Stand-in for push messaging (not rebuilt): i() is this installation's token, one per process. */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging f() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public j_2<String> i() {
        return j_2.forResult(token);
    }
}
