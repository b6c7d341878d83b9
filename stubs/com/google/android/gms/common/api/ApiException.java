package com.google.android.gms.common.api;

/** Stand-in for the Google API exception with its status code, boxed: the code calls its toString(). */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public Integer getStatusCode() {
        return statusCode;
    }
}
