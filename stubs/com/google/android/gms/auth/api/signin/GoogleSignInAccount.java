/*
 * Stand-in for Google Play services' signed-in account: the account name the sign-in screen gave.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }
}
