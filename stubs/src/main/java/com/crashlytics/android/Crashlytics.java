package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for com.crashlytics.android.Crashlytics (the Fabric SDK is served by no registry
 * reachable here). Once started it writes every uncaught exception to the device log, tagged with
 * the user identifier, and then passes it on to the handler that was there before.
 */
public class Crashlytics extends Kit {

    private static volatile String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    @Override
    protected void onStart(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable error) {
                // Only logs. The real kit also stores the crash and sends it to its service.
                Log.e("Crashlytics", "Crash in thread " + thread.getName() + ", user " + userIdentifier, error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
