package com.allatia.googleiapv3;

/**
 * The outcome of a billing operation: the store's response code (0 ok, 1 user cancelled, 3 billing
 * unavailable, 6 error, 7 item already owned, 8 item not owned) and a message saying what was done.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
