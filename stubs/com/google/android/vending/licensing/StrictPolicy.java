/*
 * Stand-in for Google Play's licensing client: allows access only after the server said
 * LICENSED, and keeps nothing across runs.
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
    private int mLastResponse = NOT_LICENSED;

    public void processServerResponse(int response) {
        mLastResponse = response;
    }

    public boolean allowAccess() {
        return mLastResponse == LICENSED;
    }
}
