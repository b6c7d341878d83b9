package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the sign-in service (not rebuilt): h() signs in the account whose id token the
 * Google sign-in stand-in issued and refuses any other token; e() is then that user.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    private g_2 currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<Object> h(c_2 credential) {
        GoogleSignInAccount account = GoogleSignInAccount.issued(credential.idToken);
        if (account == null) {
            return Task.forException(new Exception("The supplied auth credential is malformed or has expired."));
        }
        currentUser = new g_2(account.getEmail(), account.getDisplayName());
        return Task.forResult(currentUser);
    }

    public g_2 e() {
        return currentUser;
    }
}
