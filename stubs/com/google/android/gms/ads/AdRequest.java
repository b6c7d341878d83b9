package com.google.android.gms.ads;

/** Stand-in for an ad request. */
public class AdRequest {
    /** Stand-in for the request's builder. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
