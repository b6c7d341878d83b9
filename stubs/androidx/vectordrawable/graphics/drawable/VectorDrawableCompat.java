package androidx.vectordrawable.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.DrawableWrapper;

/** Stand-in for AndroidX's VectorDrawableCompat: create() gives the resource's drawable. */
public class VectorDrawableCompat extends DrawableWrapper {
    private VectorDrawableCompat(Resources res, int id, Resources.Theme theme) {
        super(res.getDrawable(id, theme));
    }

    public static VectorDrawableCompat create(Resources res, int id, Resources.Theme theme) {
        return new VectorDrawableCompat(res, id, theme);
    }
}
