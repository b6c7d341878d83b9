package com.google.android.gms.auth.api.signin;

/** Stand-in for the Google sign-in options (not rebuilt: the options change nothing here). */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions B = new GoogleSignInOptions();

    /** Stand-in for the options' builder. */
    public static class a_2 {
        public a_2(GoogleSignInOptions options) {
        }

        public a_2 b() {
            return this;
        }

        public a_2 d(String serverClientId) {
            return this;
        }

        public GoogleSignInOptions a() {
            return B;
        }
    }
}
