/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.ResolvableApiException
 * (on-device service, not available here): a failure the user can fix on a system screen, which
 * startResolutionForResult opens for a result.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {

    private final Intent resolution;

    public ResolvableApiException(int statusCode, String message, Intent resolution) {
        super(statusCode, message);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // The real method sends a PendingIntent through startIntentSenderForResult.
        activity.startActivityForResult(resolution, requestCode);
    }
}
