package f6;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Stand-in for the consent information: c() is 2 (required) until consent is given, then 3. */
public class c_2 {
    private final Context context;

    c_2(Context context) {
        this.context = context;
    }

    static boolean given(Context context) {
        return context.getSharedPreferences(f_2.PREFS, Context.MODE_PRIVATE).getBoolean("given", false);
    }

    public void b(Activity activity, d_2 params, b_2 onUpdated, a_2 onFailed) {
        new Handler(Looper.getMainLooper()).post(onUpdated::onConsentInfoUpdateSuccess);
    }

    public boolean a() {
        return !given(context);
    }

    public int c() {
        return given(context) ? 3 : 2;
    }

    /** Stand-in for the update's success listener. */
    public interface b_2 {
        void onConsentInfoUpdateSuccess();
    }

    /** Stand-in for the update's failure listener. */
    public interface a_2 {
        void onConsentInfoUpdateFailure(e_2 error);
    }
}
