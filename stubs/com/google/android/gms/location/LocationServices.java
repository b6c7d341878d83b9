package com.google.android.gms.location;

import android.content.Context;

/** Stand-in for the location services entry point to the location client. */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
