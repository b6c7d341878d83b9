package com.google.android.gms.ads;

/** Stand-in for an ad load error with its message. */
public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
