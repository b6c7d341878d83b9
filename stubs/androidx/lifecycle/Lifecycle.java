package androidx.lifecycle;

/** Stand-in for AndroidX's lifecycle; the pager's pages follow its activity directly. */
public class Lifecycle {
}
