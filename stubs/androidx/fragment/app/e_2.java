package androidx.fragment.app;

import android.app.Activity;

/** Stand-in for AndroidX's fragment activity: an Activity with a fragment manager and lifecycle. */
public class e_2 extends Activity {
    private final n_2 fragmentManager = new n_2();
    private final androidx.lifecycle.h_2 lifecycle = new androidx.lifecycle.h_2();

    public n_2 getSupportFragmentManager() {
        return fragmentManager;
    }

    public androidx.lifecycle.h_2 getLifecycle() {
        return lifecycle;
    }
}
