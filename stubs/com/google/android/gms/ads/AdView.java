package com.google.android.gms.ads;

/** Stand-in for the banner ad view; the code only declares one. */
public class AdView {
}
