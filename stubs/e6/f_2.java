package e6;

/** Stand-in for the task API's failure-listener. */
public interface f_2 {
    void onFailure(Exception e);
}
