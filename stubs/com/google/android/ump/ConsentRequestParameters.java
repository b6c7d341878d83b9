package com.google.android.ump;

/** Stand-in for the consent request parameters, left at their defaults. */
public class ConsentRequestParameters {
    /** Stand-in for the parameters' builder. */
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
