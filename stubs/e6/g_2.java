package e6;

/** Stand-in for the task API's success-listener. */
public interface g_2<TResult> {
    void onSuccess(TResult result);
}
