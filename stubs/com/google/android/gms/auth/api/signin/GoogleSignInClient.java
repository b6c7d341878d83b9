package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/** Stand-in for the Google sign-in client: its sign-in intent is the account picker's. */
public class GoogleSignInClient {
    public static final String ACTION_PICK_ACCOUNT = "com.google.android.gms.auth.PICK_ACCOUNT";

    public Intent getSignInIntent() {
        return new Intent(ACTION_PICK_ACCOUNT);
    }
}
