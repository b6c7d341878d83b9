package androidx.vectordrawable.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.DrawableWrapper;

/** Stand-in for AndroidX's VectorDrawableCompat: b() gives the resource's drawable. */
public class h_2 extends DrawableWrapper {
    private h_2(Resources res, int id, Resources.Theme theme) {
        super(res.getDrawable(id, theme));
    }

    public static h_2 b(Resources res, int id, Resources.Theme theme) {
        return new h_2(res, id, theme);
    }
}
