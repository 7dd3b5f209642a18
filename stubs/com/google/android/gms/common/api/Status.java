// Stand-in for Play services' Status (com.google.android.gms.common.api): a status code and, where the user can
// fix the cause, the intent of the screen that does it.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {

    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** Opens the resolution's screen for a result with the given request code. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // This runs even with no resolution, while the real class then does nothing.
        activity.startActivityForResult(resolution, requestCode);
    }
}
