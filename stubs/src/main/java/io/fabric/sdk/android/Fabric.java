package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for io.fabric.sdk.android.Fabric (the Fabric SDK is served by no registry reachable
 * here). The first call starts the given kits; later calls return the same instance and start
 * nothing, as the real one does.
 */
public class Fabric {

    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                // Runs on the caller's thread, whereas real Fabric initializes kits in background
                // tasks.
                kit.onStart(context.getApplicationContext());
            }
        }
        return singleton;
    }
}
