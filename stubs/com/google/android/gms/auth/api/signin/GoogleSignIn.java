package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google sign-in (not rebuilt). The account picker's result data carries the chosen
 * account as the extras "id" (digits), "email" and "displayName", and may carry an "idToken";
 * getSignedInAccountFromIntent() gives that account, with an id token issued here unless the data brought its own.
 */
public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) {
            // 12501: the sign-in was cancelled.
            return Tasks.forException(new ApiException(12501));
        }
        String id = data.getStringExtra("id");
        String email = data.getStringExtra("email");
        String name = data.getStringExtra("displayName");
        String idToken = data.getStringExtra("idToken");
        return Tasks.forResult(idToken == null ? GoogleSignInAccount.issue(id, email, name)
                : new GoogleSignInAccount(id, idToken, email, name));
    }
}
