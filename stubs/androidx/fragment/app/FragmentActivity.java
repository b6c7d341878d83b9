package androidx.fragment.app;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;

/** Stand-in for AndroidX's fragment activity: an Activity with a fragment manager and lifecycle. */
public class FragmentActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager();
    private final Lifecycle lifecycle = new Lifecycle();

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
