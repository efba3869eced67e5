/*
 * Opens a stored keybox snapshot from the keybox inventory and works its rows: assign and undo a
 * listing ID, read activity, program and delete. It also checks that a keybox result the inventory
 * cannot match is dispatched without an error. Screens are driven by posting the events their
 * results would post. `waitForStart` confirms each screen was started, and text is checked by
 * searching the snapshot's view tree. The inventory list is switched on by installing a
 * `TracesEkeyApplication` whose `checkOptionD` returns true.
 */
package com.brivono.fs.ekey.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.brivono.fs.ekey.ui.ScreenTesting.waitFor;
import static com.brivono.fs.ekey.ui.ScreenTesting.waitForStart;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.session.ProfileRecord;
import app.ble.session.SessionReport;
import app.diag.model.Event;
import app.diag.model.EventHandler;
import app.diag.model.TokenRecord;
import app.diag.storage.KeyboxStore;
import app.util.AppLog;
import app.util.StorageList;

import com.brivono.fs.ekey.ui.AssignListingIdViewActivity;
import com.brivono.fs.ekey.ui.HomeViewActivity;
import com.brivono.fs.ekey.ui.KeyboxActivitySummaryActivity;
import com.brivono.fs.ekey.ui.KeyboxInventoryViewActivity;
import com.brivono.fs.ekey.ui.KeyboxSnapshotActivity;
import com.brivono.fs.ekey.ui.MessageViewActivity;
import com.brivono.fs.traccess.ekey.R;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The keybox inventory (65798) opens a stored keybox snapshot, whose rows assign a listing ID,
 * undo it, program, read activity and delete through RecordListController. This build keeps the
 * inventory list off (option D); the test runs the variant that turns it on.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboxInventoryTest {

    /**
     * Set by `startHome`. `stop` needs `app`, so every test must call `startHome` first.
     */
    private HomeViewActivity home;
    private AppFactory app;

    /**
     * Stops the engine and clears the singleton, so the next test's home screen builds a new
     * `AppFactory`.
     */
    @After
    public void stop() {
        app.getEventEngine().stop();
        AppFactory.clearInstance();
    }

    /**
     * A depth-first search for a TextView whose text equals `text` exactly. It returns the first
     * match in child order, or null if none is found.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static boolean shows(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text) != null;
    }

    /**
     * The text must be on the screen, because the climb starts from the view `find` returns. From
     * that view it walks up through parents until one contains a TableRowButton, then clicks that
     * button.
     */
    private static void tapRow(Activity screen, String text) {
        View row = find(screen.getWindow().getDecorView(), text);
        while (row.findViewById(R.id.TableRowButton) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.TableRowButton).performClick();
    }

    /**
     * The four keybox sounds get media info with a duration of 1000 ms, so Robolectric's
     * MediaPlayer shadow can prepare whichever one the app plays.
     */
    private void startHome() {
        home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        app = AppFactory.getInstance();
        for (int sound : new int[] { R.raw.keybox_success, R.raw.keybox_error, R.raw.keybox_discovery, R.raw.keybox_progress })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + home.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The test waits until the home screen is unlocked before posting any event to it.
        waitFor(() -> !home.isLocked());
    }

    @Test
    public void snapshotOpensFromTheInventoryAndPostsItsActions() {
        startHome();
        KeyboxStore store = app.getKeyboxStore();
        // This config turns the inventory list on. It is installed after `startHome` and before
        // the inventory opens.
        AppConfig.setInstance(new TracesEkeyApplication(store) {
            @Override
            protected boolean checkOptionD() {
                return true;
            }
        });
        ProfileRecord keybox = new ProfileRecord();
        // The id 11259375 is 0xABCDEF. The snapshot shows it in decimal, which is what `shows`
        // looks for.
        keybox.id = 11259375;
        keybox.title = "L-100";
        keybox.owner = "1 Main St";
        store.writeKeyboxSnapshot(keybox);
        TokenRecord read = new TokenRecord();
        read.keyboxSerial = keybox.id;
        // An activity record carries the same keybox serial, so the Delete step has activity to
        // drop.
        store.addKeyboxActivity(read);

        app.getEventSink().postEvent(new Event(65798));
        waitForStart(home, KeyboxInventoryViewActivity.class);
        // With the inventory started, this event carries 0, and it opens the one stored snapshot.
        app.getEventSink().postEvent(new Event(67589, 0));
        // The snapshot is built from the intent `waitForStart` returns; the test goes on with that
        // instance.
        Activity snapshot = Robolectric.buildActivity(KeyboxSnapshotActivity.class,
                waitForStart(home, KeyboxSnapshotActivity.class)).setup().get();
        assertTrue(shows(snapshot, "1 Main St") && shows(snapshot, "11259375"));

        // A listing ID assigned from its row shows at once; Undo, confirmed, restores the stored one.
        tapRow(snapshot, "L-100");
        waitForStart(home, AssignListingIdViewActivity.class);
        // The listing ID is posted the way the assign screen posts it, and the snapshot row is
        // expected to change to "L-200".
        app.getEventSink().postEvent(new Event(72704, "L-200"));
        waitFor(() -> shows(snapshot, "L-200"));
        snapshot.onOptionsItemSelected(new RoboMenuItem(R.id.UndoSnapshotMenuItem));
        waitForStart(home, MessageViewActivity.class);
        // The answer is posted in place of the message screen's confirmation. After it, the row
        // shows the stored "L-100" again.
        app.getEventSink().postEvent(new Event(71424, new Integer[] { 3, 257 }));
        waitFor(() -> shows(snapshot, "L-100"));

        tapRow(snapshot, snapshot.getString(R.string.READ_ACTIVITY));
        waitForStart(home, KeyboxActivitySummaryActivity.class);
        // Program leaves the activation controller active. The test deactivates it itself before
        // it moves on.
        tapRow(snapshot, snapshot.getString(R.string.PROGRAM));
        waitFor(() -> app.getActivationController().isActive());
        app.getActivationController().deactivate();

        // Delete, confirmed, drops the keybox's activity and closes the snapshot.
        tapRow(snapshot, snapshot.getString(R.string.DELETE));
        waitForStart(home, MessageViewActivity.class);
        // This answer differs from the Undo one only in its second number.
        app.getEventSink().postEvent(new Event(71424, new Integer[] { 3, 256 }));
        // The test ends once the snapshot is finishing and the keybox has no activity left.
        waitFor(() -> snapshot.isFinishing() && store.getKeyboxActivityOf(keybox.id) == null || store.getKeyboxActivityOf(keybox.id).isEmpty());
    }

    /** Posts the event, waits until the app has dispatched it, and tells whether that failed. */
    private boolean dispatchFails(Event event) {
        // The flag is set from the engine's handler and read by the waiting lambda, so an array is
        // used to hold it.
        boolean[] passed = new boolean[1];
        app.getEventEngine().addHandler(new EventHandler() {
            public void init() {
            }

            public boolean accept(Event next) {
                // The handler takes only the marker event with code -1 and lets every other event
                // pass.
                if (next.code != -1)
                    return false;
                passed[0] = true;
                return true;
            }
        });
        Vector<String> logged = new Vector<>();
        // A logger is installed that keeps entries in memory, so the test can search them for a
        // dispatch failure.
        AppLog.setLogger(new StorageList() {
            public Vector getEntries() {
                return logged;
            }

            public void clearEntries() {
                logged.clear();
            }

            public void addEntry(String text) {
                logged.add(text);
            }
        });
        app.getEventSink().postEvent(event);
        // The marker is posted right after the event under test. Waiting for the marker relies on
        // the engine dispatching posted events in order, so the tested event has been handled by
        // then.
        app.getEventSink().postEvent(new Event(-1));
        waitFor(() -> passed[0]);
        // A failure is any log line that mentions `EventEngine.dispatch`.
        return logged.stream().anyMatch(entry -> entry.contains("EventEngine.dispatch"));
    }

    @Test
    public void resultOfAKeyboxTheInventoryDoesNotListSelectsNothing() {
        startHome();
        SessionReport read = new SessionReport();
        // The report carries action 2 and the keybox id 11259375, which is not among the stored
        // snapshots.
        read.action = 2;
        read.profile.id = 11259375;

        // This build opens the inventory without its list; a keybox read then reports back to it.
        app.getEventSink().postEvent(new Event(65798));
        // First run: with the list off, the inventory is open and the report is dispatched without
        // an error.
        assertFalse(dispatchFails(new Event(268435488, read)));

        // With the list on, the read keybox is not among the stored snapshots.
        ProfileRecord other = new ProfileRecord();
        other.id = 1;
        // Second run: only a snapshot with id 1 is stored and the list is switched on, so the
        // report still matches no listed keybox.
        app.getKeyboxStore().writeKeyboxSnapshot(other);
        AppConfig.setInstance(new TracesEkeyApplication(app.getKeyboxStore()) {
            @Override
            protected boolean checkOptionD() {
                return true;
            }
        });
        assertFalse(dispatchFails(new Event(268435488, read)));
    }
}
