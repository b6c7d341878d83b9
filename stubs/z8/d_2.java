package z8;

/** Stand-in for the blob store's progress listener. */
public interface d_2<T> {
    void onProgress(T snapshot);
}
