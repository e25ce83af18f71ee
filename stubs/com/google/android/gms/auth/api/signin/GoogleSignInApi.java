/*
 * Stand-in for Google Play services' sign-in API. The sign-in screen answers with an intent: one
 * that names an account (EXTRA_ACCOUNT) signs it in; one that names none fails, with a resolution
 * when it asks for one (EXTRA_RESOLUTION).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.ACCOUNT_NAME";
    public static final String EXTRA_RESOLUTION = "com.google.android.gms.auth.ASK_RESOLUTION";
    public static final String ACTION_RESOLVE = "com.google.android.gms.auth.RESOLVE";

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (name == null) {
            boolean resolve = data != null && data.getBooleanExtra(EXTRA_RESOLUTION, false);
            return new GoogleSignInResult(null, new Status("no account chosen", resolve ? new Intent(ACTION_RESOLVE) : null));
        }
        GoogleSignIn.signedIn = new GoogleSignInAccount(name);
        return new GoogleSignInResult(GoogleSignIn.signedIn, new Status(null, null));
    }
}
