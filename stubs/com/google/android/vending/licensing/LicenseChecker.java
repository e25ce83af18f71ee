/*
 * Stand-in for Google Play's licensing client. Its licence server is one this project can't have,
 * so this checker always refuses: after a short round trip it tells the policy and then the
 * callback, on the main thread, that the app is not licensed.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;

public class LicenseChecker {
    /** How long the server takes to answer, in milliseconds. */
    public static final long ROUND_TRIP_MS = 1000;

    private final Policy mPolicy;
    private final Handler mHandler;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mPolicy = policy;
        mHandler = new Handler(context.getMainLooper());
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        if (mPolicy.allowAccess()) {
            callback.allow(Policy.LICENSED);
            return;
        }
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mPolicy.processServerResponse(Policy.NOT_LICENSED);
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        }, ROUND_TRIP_MS);
    }

    /** Drops an answer still on its way. */
    public synchronized void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
