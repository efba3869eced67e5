package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's io.fabric.sdk.android.Kit (the Fabric SDK is served by no registry
 * reachable here): a reporting component that Fabric.with starts.
 */
public abstract class Kit {

    /** Called once, when Fabric.with starts this kit. */
    protected abstract void onStart(Context context);
}
