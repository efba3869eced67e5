/*
 * Drives the home activity under Robolectric and checks where each button, menu item, Back press
 * and posted event leads: to a started activity or to an active controller. Startup builds the app
 * through a shared factory instance, so every test first waits for the home screen to unlock and
 * for the fresh-install activation screen, and afterwards stops the event engine and clears the
 * instance so the next test starts clean. Routing happens on the engine's dispatch thread, which
 * is why each check polls with waitFor instead of asserting at once.
 */
package com.brivono.fs.ekey.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brivono.fs.ekey.ui.ScreenTesting.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import app.diag.model.Event;
import app.diag.model.EventHandler;
import app.diag.model.TokenRecord;
import app.diag.model.TrackingRecord;

import com.brivono.fs.ekey.ui.AboutViewActivity;
import com.brivono.fs.ekey.ui.AuthorizeViewActivity;
import com.brivono.fs.ekey.ui.ContextHelpViewActivity;
import com.brivono.fs.ekey.ui.EnterJobNoteView;
import com.brivono.fs.ekey.ui.EnterUpdateCodeViewActivity;
import com.brivono.fs.ekey.ui.FlashlightViewActivity;
import com.brivono.fs.ekey.ui.HomeViewActivity;
import com.brivono.fs.ekey.ui.ManageKeysActivity;
import com.brivono.fs.ekey.ui.ReviewActivityViewActivity;
import com.brivono.fs.ekey.ui.SettingsViewActivity;
import com.brivono.fs.ekey.ui.SyncViewActivity;
import com.brivono.fs.traccess.ekey.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * From the home screen, each mode button, menu item and Back reaches its screen or controller
 * through the app-wide handler that startup registers.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRoutingTest {

    private HomeViewActivity home;
    private AppFactory app;

    @Before
    public void startHome() {
        // setup runs the activity through its lifecycle, which starts the app behind it.
        home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        // Held so the teardown can stop this app's event engine.
        app = AppFactory.getInstance();
        // Robolectric plays no sound it does not know; the keybox progress screen loads four.
        for (int sound : new int[] { R.raw.keybox_success, R.raw.keybox_error, R.raw.keybox_discovery, R.raw.keybox_progress })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + home.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The buttons take taps once the app handler runs.
        waitFor(() -> !home.isLocked());
        // A fresh install opens the key's activation first.
        waitForStart(AuthorizeViewActivity.class);
    }

    @After
    public void stop() {
        // Stopping the engine ends its dispatch thread; clearing the factory makes the next test
        // build a new app.
        app.getEventEngine().stop();
        AppFactory.clearInstance();
    }

    /**
     * Takes the next started activity off the shadow's queue and checks its class, so successive
     * calls check successive launches in order.
     */
    private Intent waitForStart(Class<?> screen) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private void tap(int buttonId) {
        home.findViewById(buttonId).performClick();
    }

    @Test
    public void startupSchedulesTheHeartbeat() {
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        // The alarm may be set after setUp returns, so the test polls for it.
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // The pending intent's saved intent carries the heartbeat action.
        assertEquals("com.brivono.fs.ekey.HEARTBEAT",
                shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void modeButtonsOpenTheirScreens() {
        // Each waitForStart consumes one launch, so the four screens must open in the order
        // tapped.
        tap(R.id.SettingsButton);
        waitForStart(SettingsViewActivity.class);
        tap(R.id.AboutButton);
        waitForStart(AboutViewActivity.class);
        tap(R.id.ManageKeyButton);
        waitForStart(ManageKeysActivity.class);
        tap(R.id.FlashlightButton);
        waitForStart(FlashlightViewActivity.class);
    }

    @Test
    public void jobNoteAndReviewOpenOnTheStoredRecords() {
        TrackingRecord job = new TrackingRecord();
        // The record is stored before its button is tapped, so the job note screen has a record to
        // open on.
        job.startDate = "20240102030405";
        app.getKeyboxStore().addTracking(job);
        tap(R.id.JobNoteButton);
        waitForStart(EnterJobNoteView.class);
        // Likewise, one activity record exists before Review is tapped.
        app.getKeyboxStore().addKeyboxActivity(new TokenRecord());
        tap(R.id.ReviewActivityButton);
        waitForStart(ReviewActivityViewActivity.class);
    }

    @Test
    public void keyboxButtonsStartTheActionController() {
        tap(R.id.ObtainKeyButton);
        waitFor(() -> app.getActivationController().isActive());
        // Deactivating between taps lets the second wait see the controller become active again,
        // from the second button.
        app.getActivationController().deactivate();
        tap(R.id.ReadKeyboxActivityButton);
        waitFor(() -> app.getActivationController().isActive());
    }

    @Test
    public void updateKeyStartsTheSyncWithItsScreen() {
        tap(R.id.UpdateKeyButton);
        // The sync screen opens and the sync controller is active alongside it.
        waitForStart(SyncViewActivity.class);
        assertTrue(app.getSyncController().isActive());
    }

    @Test
    public void menuItemsReachTheirTargets() {
        // RoboMenuItem carries only the item id, which is all onOptionsItemSelected is given here.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.EnterUpdateCodeMenuItem));
        waitForStart(EnterUpdateCodeViewActivity.class);

        // Exit turns into SHUTDOWN; a newer handler takes it before the app would exit.
        AtomicBoolean shutdown = new AtomicBoolean();
        // Added last, this handler is offered events before the app's own handlers; accepting code
        // 0 keeps it from going further.
        app.getEventEngine().addHandler(new EventHandler() {
            public void init() {
            }

            public boolean accept(Event event) {
                if (event.code != 0)
                    return false;
                shutdown.set(true);
                return true;
            }
        });
        home.onOptionsItemSelected(new RoboMenuItem(R.id.ExitMenuItem));
        waitFor(shutdown::get);
    }

    @Test
    public void backMinimisesHomeAndClosesAScreen() {
        // Back on home moves the task to the back rather than leaving the app.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> shadowOf(home).isTaskMovedToBack());

        // Event 17 carries an asset page and a title resource; the app routes it to the help
        // screen.
        app.getEventSink().postEvent(new Event(17, new Object[] { "file:///android_asset/home_help.htm", R.string.HELP }));
        Intent help = waitForStart(ContextHelpViewActivity.class);
        // The help screen is built from the very intent home started, so it gets the same page and
        // title.
        ContextHelpViewActivity screen = Robolectric.buildActivity(ContextHelpViewActivity.class, help).setup().get();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on that screen finishes it.
        waitFor(screen::isFinishing);
    }

    @Test
    public void backMinimisesHomeThatIsNotItsTasksRoot() {
        // Even when home is not its task's root, Back still moves the task to the back.
        shadowOf(home).setIsTaskRoot(false);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> shadowOf(home).isTaskMovedToBack());
    }

    @Test
    public void bluetoothSettingsEventOpensTheSystemScreen() {
        // Event 16 carries no value and is expected to open the system Bluetooth settings.
        app.getEventSink().postEvent(new Event(16));
        // Polled directly because this launch names a system action, not an app class, so
        // waitForStart's class check does not fit.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started[0].getAction());
    }
}
