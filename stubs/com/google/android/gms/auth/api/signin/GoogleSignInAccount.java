package com.google.android.gms.auth.api.signin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a signed-in Google account: its id, id token, email and display name. The
 * id tokens that the sign-in stand-in issued are kept here, so that the auth stand-in can tell them
 * from any other.
 */
public class GoogleSignInAccount {
    private static final Map<String, GoogleSignInAccount> ISSUED = new HashMap<>();

    private final String id, idToken, email, displayName;

    GoogleSignInAccount(String id, String idToken, String email, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
    }

    static synchronized GoogleSignInAccount issue(String id, String email, String displayName) {
        GoogleSignInAccount account = new GoogleSignInAccount(id, UUID.randomUUID().toString(), email, displayName);
        ISSUED.put(account.idToken, account);
        return account;
    }

    /** The account that was issued this id token, or null. */
    public static synchronized GoogleSignInAccount issued(String idToken) {
        return ISSUED.get(idToken);
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
