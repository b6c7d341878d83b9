package l4;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Stand-in for an interstitial ad (not rebuilt): loading one reports a load error, so none shows. */
public abstract class a_2 {
    public static void a(Context context, String adUnitId, f4.e_2 request, b_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new f4.k_2("No ads here: ads are not served.")));
    }

    public abstract void d(Activity activity);
}
