package e6;

/** Stand-in for the task API's complete-listener. */
public interface e_2<TResult> {
    void onComplete(j_2<TResult> task);
}
