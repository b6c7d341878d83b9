package com.google.firebase.auth;

/** Stand-in for the Google auth provider: it makes a credential of an id token. */
public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
