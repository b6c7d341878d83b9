package x5;

import android.content.Context;

/** Stand-in for the location services entry point: a(ctx) is the location client. */
public class b_2 {
    public static a_2 a(Context context) {
        return new a_2(context);
    }
}
