package com.google.android.gms.common.api;

/** Stand-in for the Google API exception: a() is its status code. */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public Integer a() {
        return statusCode;
    }
}
