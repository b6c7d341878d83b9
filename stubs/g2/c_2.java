package g2;

import android.content.Context;

/** Stand-in for the image library's initialisation, which needs nothing here. */
public class c_2 {
    public static void a(Context context) {
    }
}
