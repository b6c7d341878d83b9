package f4;

import android.content.Context;

/** Stand-in for the ads service (not rebuilt): initialising does nothing. */
public class m_2 {
    public static void a(Context context) {
    }
}
