package com.google.firebase.auth;

/** Stand-in for an auth credential: a Google id token. */
public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
