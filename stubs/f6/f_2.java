package f6;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad consent service (not rebuilt): consent is required and a form is available
 * until the form has been shown once; the answer is kept in the app's preferences.
 */
public class f_2 {
    static final String PREFS = "consent";

    public static c_2 a(Context context) {
        return new c_2(context);
    }

    public static void b(Context context, b_2 onLoaded, a_2 onFailed) {
        new Handler(Looper.getMainLooper()).post(() -> onLoaded.onConsentFormLoadSuccess(new f6.b_2(context)));
    }

    /** Stand-in for the form's load-success listener. */
    public interface b_2 {
        void onConsentFormLoadSuccess(f6.b_2 form);
    }

    /** Stand-in for the form's load-failure listener. */
    public interface a_2 {
        void onConsentFormLoadFailure(e_2 error);
    }
}
