package androidx.fragment.app;

/** Stand-in for AndroidX's fragment manager; pages attach to the pager's activity directly. */
public class FragmentManager {
}
