package com.google.firebase.auth;

/** Stand-in for the Google auth provider: a(idToken, accessToken) makes a credential. */
public class l_2 {
    public static c_2 a(String idToken, String accessToken) {
        return new c_2(idToken);
    }
}
