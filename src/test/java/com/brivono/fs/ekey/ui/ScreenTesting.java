/*
 * Polling helpers for screen tests whose outcomes arrive from the app's own thread. A condition is
 * retried every 10 ms until it holds, and main-looper work is run between tries so anything the
 * app posted to the main thread gets done. Failing after a time limit turns a hang into a test
 * failure. The wait for an activity start is built on this polling, and the row-button search
 * walks a view tree to find a table row's tap target by its label text.
 */
package com.brivono.fs.ekey.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivono.fs.traccess.ekey.R;

import java.util.function.BooleanSupplier;

/** Waits of the screen tests: the app's events run on their own thread. */
public final class ScreenTesting {

    public static void waitFor(BooleanSupplier condition) {
        // The default limit is ten seconds.
        waitFor(condition, 10000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tried before any looper pass, so one that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean()) {
            // fail throws AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Runs main-thread tasks posted by the app's event thread, which Robolectric's looper
            // holds until it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so an interrupt ends the wait with an error instead of
                // looping on.
                throw new RuntimeException(e);
            }
        }
    }

    /** The next start of the screen; starts of other screens before it are passed over. */
    public static Intent waitForStart(Activity from, Class<?> screen) {
        // A one-element array, so the lambda can pass out the intent it read.
        Intent[] started = new Intent[1];
        // Each try takes one recorded start off the queue. A start of another screen is used up
        // and lost to later waits.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && screen.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }

    /** The row button of the table row that shows the text, or null. */
    public static View rowButton(View view, String text) {
        // The search is depth-first and returns the first match in child order. A null from a
        // matching label's parent lets the search go on to later siblings.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return ((View) view.getParent()).findViewById(R.id.TableRowButton);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
