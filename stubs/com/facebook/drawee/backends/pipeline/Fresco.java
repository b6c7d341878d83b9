package com.facebook.drawee.backends.pipeline;

import android.content.Context;

/** Stand-in for the image library's initialisation, which needs nothing here. */
public class Fresco {
    public static void initialize(Context context) {
    }
}
