package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Stand-in for the consent information: the status is REQUIRED until consent is given, then OBTAINED. */
public class ConsentInformation {
    private final Context context;

    ConsentInformation(Context context) {
        this.context = context;
    }

    static boolean given(Context context) {
        return context.getSharedPreferences(UserMessagingPlatform.PREFS, Context.MODE_PRIVATE).getBoolean("given", false);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener onUpdated, OnConsentInfoUpdateFailureListener onFailed) {
        new Handler(Looper.getMainLooper()).post(onUpdated::onConsentInfoUpdateSuccess);
    }

    public boolean isConsentFormAvailable() {
        return !given(context);
    }

    public int getConsentStatus() {
        return given(context) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    /** Stand-in for the consent statuses. */
    public @interface ConsentStatus {
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    /** Stand-in for the update's success listener. */
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    /** Stand-in for the update's failure listener. */
    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
