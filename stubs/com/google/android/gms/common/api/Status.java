/*
 * Stand-in for Google Play services' Status: a message, and a resolution screen (an intent the
 * app starts for a result) when the failure has one.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;

public class Status {
    private final String statusMessage;
    private final Intent resolution;

    public Status(String statusMessage, Intent resolution) {
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(resolution, requestCode);
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return "Status{statusMessage=" + statusMessage + ", resolution=" + resolution + "}";
    }
}
