package f6;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Stand-in for the consent form: showing it records consent and reports its dismissal. */
public class b_2 {
    private final Context context;

    b_2(Context context) {
        this.context = context;
    }

    public void a(Activity activity, a_2 onDismissed) {
        context.getSharedPreferences(f_2.PREFS, Context.MODE_PRIVATE).edit().putBoolean("given", true).apply();
        new Handler(Looper.getMainLooper()).post(() -> onDismissed.onConsentFormDismissed(null));
    }

    /** Stand-in for the form's dismissal listener. */
    public interface a_2 {
        void onConsentFormDismissed(e_2 error);
    }
}
