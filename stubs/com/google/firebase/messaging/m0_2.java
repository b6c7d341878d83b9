package com.google.firebase.messaging;

import java.util.Map;

/** Stand-in for a push message: B() is its data map. */
public class m0_2 {
    private final Map<String, String> data;

    public m0_2(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> B() {
        return data;
    }
}
