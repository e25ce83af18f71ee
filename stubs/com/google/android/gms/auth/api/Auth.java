/*
 * Stand-in for Google Play services' Auth entry point: only its sign-in API, which reads the
 * answer of the stand-in sign-in screen.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
