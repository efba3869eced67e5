/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (on-device
 * service, not available here): the members the app calls, under their real names.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
