package androidx.core.app;

import android.app.Activity;

/** Stand-in for AndroidX's ActivityCompat: it requests permissions. */
public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
