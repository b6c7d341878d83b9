package e6;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the task API's task: completes once with a result or an exception; each listener,
 * added before or after completion, is called once on the main thread.
 */
public class j_2<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> pending = new ArrayList<>();

    public static <T> j_2<T> forResult(T result) {
        j_2<T> task = new j_2<>();
        task.setResult(result);
        return task;
    }

    public static <T> j_2<T> forException(Exception exception) {
        j_2<T> task = new j_2<>();
        task.setException(exception);
        return task;
    }

    public void setResult(TResult result) {
        finish(result, null);
    }

    public void setException(Exception exception) {
        finish(null, exception);
    }

    private void finish(TResult result, Exception exception) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.result = result;
            this.exception = exception;
            complete = true;
            toRun = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : toRun) {
            post(r);
        }
    }

    protected void whenComplete(Runnable r) {
        synchronized (this) {
            if (!complete) {
                pending.add(r);
                return;
            }
        }
        post(r);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public synchronized Exception o() {
        return exception;
    }

    public synchronized TResult p() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized <X extends Throwable> TResult q(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return p();
    }

    public synchronized boolean s() {
        return complete;
    }

    public synchronized boolean t() {
        return complete && exception == null;
    }

    public j_2<TResult> c(Activity activity, e_2<TResult> listener) {
        return d(listener);
    }

    public j_2<TResult> d(e_2<TResult> listener) {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    public j_2<TResult> f(f_2 listener) {
        whenComplete(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
        return this;
    }

    public j_2<TResult> h(Activity activity, g_2<TResult> listener) {
        return i(listener);
    }

    public j_2<TResult> i(g_2<TResult> listener) {
        whenComplete(() -> {
            if (exception == null) {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
