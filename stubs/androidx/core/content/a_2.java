package androidx.core.content;

import android.content.Context;

/** Stand-in for AndroidX's ContextCompat: permission check (a) and colour (d). */
public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int d(Context context, int colorId) {
        return context.getColor(colorId);
    }
}
