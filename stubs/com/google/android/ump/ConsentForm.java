package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Stand-in for the consent form: showing it records consent and reports its dismissal. */
public class ConsentForm {
    private final Context context;

    ConsentForm(Context context) {
        this.context = context;
    }

    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        context.getSharedPreferences(UserMessagingPlatform.PREFS, Context.MODE_PRIVATE).edit().putBoolean("given", true).apply();
        new Handler(Looper.getMainLooper()).post(() -> onDismissed.onConsentFormDismissed(null));
    }

    /** Stand-in for the form's dismissal listener. */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
