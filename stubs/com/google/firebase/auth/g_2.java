package com.google.firebase.auth;

/** Stand-in for a signed-in user: C() email, B() display name. */
public class g_2 {
    private final String email, name;

    g_2(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String C() {
        return email;
    }

    public String B() {
        return name;
    }
}
