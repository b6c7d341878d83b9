package androidx.core.app;

import android.app.Activity;

/** Stand-in for AndroidX's ActivityCompat: o() requests permissions. */
public class a_2 {
    public static void o(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
