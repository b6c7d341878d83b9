package com.google.firebase.auth;

/** Stand-in for an auth credential: a Google id token. */
public class c_2 {
    final String idToken;

    c_2(String idToken) {
        this.idToken = idToken;
    }
}
