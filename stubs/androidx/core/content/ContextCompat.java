package androidx.core.content;

import android.content.Context;

/** Stand-in for AndroidX's ContextCompat: permission check and colour. */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int getColor(Context context, int colorId) {
        return context.getColor(colorId);
    }
}
