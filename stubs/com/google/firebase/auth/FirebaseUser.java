package com.google.firebase.auth;

/** Stand-in for a signed-in user: email and display name. */
public class FirebaseUser {
    private final String email, name;

    FirebaseUser(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return name;
    }
}
