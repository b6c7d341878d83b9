package com.google.android.gms.common;

/** Stand-in for the Google API availability helper; the code only creates it. */
public class GoogleApiAvailability {
}
