/*
 * Covers the hidden corner menu on Settings and the developer tools screen it opens. Setup builds
 * home, waits for it to unlock, posts the event that makes home request Settings and builds
 * Settings from that request. developerOptions presses the two hidden corners to get the options
 * dialog, and tools picks its second item and builds DeveloperToolsView. Buttons are found by
 * their row text, and each effect is checked through the KeyboxStore, the alarm manager, the file
 * system or an event handler.
 */
package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.ScreenTesting.rowButton;
import static com.brivono.fs.ekey.ui.ScreenTesting.waitFor;
import static com.brivono.fs.ekey.ui.ScreenTesting.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.diag.model.Event;
import app.diag.model.EventHandler;
import app.diag.model.SyncHelper;
import app.diag.model.SyncState;
import app.diag.model.TimeWindowRecord;
import app.diag.storage.KeyboxStore;
import app.util.FileTools;

import com.brivono.fs.ekey.application.AppFactory;
import com.brivono.fs.traccess.ekey.R;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The hidden corner taps on Settings open Edit DNS and the developer tools, whose buttons reach
 * their logs, cookie list and actions.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperToolsTest {

    private HomeViewActivity home;
    private AppFactory app;
    private KeyboxStore store;
    private SettingsViewActivity settings;

    @Before
    public void openSettings() {
        // The permission is granted before any activity is built, so every check of it during the
        // test sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        app = AppFactory.getInstance();
        waitFor(() -> !home.isLocked());
        store = app.getKeyboxStore();
        // Posting the event replaces a click on home; home answers by requesting Settings, which
        // waitForStart picks up.
        app.getEventSink().postEvent(new Event(65793));
        settings = Robolectric.buildActivity(SettingsViewActivity.class, waitForStart(home, SettingsViewActivity.class)).setup().get();
    }

    @After
    public void stop() {
        app.getEventEngine().stop();
        AppFactory.clearInstance();
    }

    private static void press(View corner) {
        // Dispatches one ACTION_DOWN at (0,0) with no ACTION_UP, so each call counts as a single
        // press, and all presses share event time 0.
        corner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Right corner once (adds the developer tools item), then six quick taps on the left. */
    private AlertDialog developerOptions() {
        press(settings.findViewById(R.id.DeveloperToolsRightButton));
        for (int i = 0; i < 6; i++)
            press(settings.findViewById(R.id.DeveloperToolsLeftButton));
        // Returns the dialog Robolectric saw last; if the presses opened none, this may be a
        // dialog from earlier or null.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private DeveloperToolsView tools() {
        // Item 1 is the developer tools entry and item 0 is Edit DNS, as the first test checks.
        shadowOf(developerOptions()).clickOnItem(1);
        return Robolectric.buildActivity(DeveloperToolsView.class, waitForStart(home, DeveloperToolsView.class)).setup().get();
    }

    private void tap(DeveloperToolsView tools, String button) {
        rowButton(tools.getWindow().getDecorView(), button).performClick();
    }

    @Test
    public void cornerTapsOfferEditDnsAndDeveloperTools() {
        shadowOf(developerOptions()).clickOnItem(0);
        // Edit DNS is started for a result, so its request is read with
        // getNextStartedActivityForResult.
        assertEquals(EditSyncDnsViewActivity.class.getName(),
                shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());

        DeveloperToolsView tools = tools();
        tools.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(tools::isFinishing);
    }

    @Test
    public void logAndCookieButtonsOpenTheirLists() {
        DeveloperToolsView tools = tools();
        // Each tap has to request its own screen; waitForStart fails the test if that request
        // never arrives.
        tap(tools, "Sync Log");
        waitForStart(home, DiagnosticSyncLogViewActivity.class);
        tap(tools, "Keybox Log");
        waitForStart(home, DiagnosticKeyboxLogViewActivity.class);
        tap(tools, "Heartbeat Log");
        waitForStart(home, DiagnosticHeartbeatLogViewActivity.class);
        tap(tools, "Cookie List");
        waitForStart(home, CookieListViewActivity.class);
    }

    @Test
    public void autoSyncInAMinuteSchedulesTheAlarm() {
        DeveloperToolsView tools = tools();
        // Taken before the tap so that the alarm's trigger time can be checked to be at least
        // 60000 ms later.
        long before = System.currentTimeMillis();
        tap(tools, "Auto Sync in 1 Minute");
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        // Polls until the alarm manager holds an alarm whose PendingIntent carries the AUTO_SYNC
        // action and whose trigger time is no earlier than one minute after the tap.
        waitFor(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a ->
                "com.brivono.fs.ekey.AUTO_SYNC".equals(shadowOf(a.operation).getSavedIntent().getAction())
                && a.triggerAtTime >= before + 60000));
    }

    @Test
    public void checkBoxStoresItsValueOnEachTap() {
        DeveloperToolsView tools = tools();
        // The state is reloaded from the store after each tap, so the asserts check the stored
        // flag rather than the checkbox: two taps must flip it and then restore it.
        SyncState state = new SyncState();
        store.loadSyncState(state);
        boolean before = state.saveSyncXml;
        tap(tools, "Save Sync XML");
        store.loadSyncState(state);
        assertEquals(!before, state.saveSyncXml);
        tap(tools, "Save Sync XML");
        store.loadSyncState(state);
        assertEquals(before, state.saveSyncXml);
    }

    @Test
    public void invalidateCookieExpirationClearsTheWindow() {
        DeveloperToolsView tools = tools();
        // 42 bytes of 0x11 with byte 2 set to 1, written as cookie record 1; after the tap the
        // security flags must read 0 and both codes must read all zeros.
        byte[] window = new byte[42];
        Arrays.fill(window, (byte) 0x11);
        window[2] = 1;
        store.writeCookieRecord(1, window);
        tap(tools, "Invalidate Cookie Expiration");
        TimeWindowRecord stored = new TimeWindowRecord();
        // Compares against a fresh zero array of the same length, so the check does not depend on
        // how long TimeWindowRecord makes its codes.
        waitFor(() -> store.readSecurityFlags(stored) == 0 && Arrays.equals(new byte[stored.startCode.length], stored.startCode));
        assertTrue(Arrays.equals(new byte[stored.endCode.length], stored.endCode));
    }

    @Test
    public void deleteKeyboxSessionsRemovesTheSavedOnes() throws Exception {
        DeveloperToolsView tools = tools();
        // An empty file placed in the keybox sessions directory; if createNewFile returns false, a
        // file by that name already existed and the test stops there.
        File saved = new File(FileTools.getSubDirectory(SyncHelper.keyboxSessionsDir), "session.xml");
        assertTrue(saved.createNewFile());
        tap(tools, "Delete Keybox Sessions");
        assertFalse(saved.exists());
    }

    @Test
    public void makeFfKeyErasesAndShutsDown() {
        // Set by a handler that claims events with code 0 and ignores all others; the test waits
        // for it after confirming the dialog.
        AtomicBoolean shutdown = new AtomicBoolean();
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
        DeveloperToolsView tools = tools();
        tap(tools, "Make FF Key");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(shutdown::get);
        // Read only after the code 0 event has been seen, so the store is checked once that flow
        // has reached it.
        assertTrue(store.hasDeviceLink());
    }
}
