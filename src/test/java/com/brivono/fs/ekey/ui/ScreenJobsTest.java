/*
 * Each test starts HomeViewActivity, waits for it to unlock, and then drives one screen. A screen
 * is reached by posting an event number to the app's event sink, and the activity that home then
 * starts is built from its recorded intent. After clicks, the KeyboxStore is read back to check
 * what the screen saved. Because the outcome arrives from the app's event thread, each check after
 * a click waits through waitFor, which also runs the main looper. After every test the event
 * engine is stopped and the AppFactory instance is cleared.
 */
package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.ScreenTesting.waitFor;
import static com.brivono.fs.ekey.ui.ScreenTesting.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.diag.model.Event;
import app.diag.model.FeedbackRecord;
import app.diag.model.ServerConfig;
import app.diag.model.TrackingRecord;
import app.diag.storage.KeyboxStore;

import com.brivono.fs.ekey.application.AppFactory;
import com.brivono.fs.traccess.ekey.R;

import java.util.ArrayList;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Job note, settings, edit sync DNS, update code, flashlight and leave site, each opened the way
 * the app opens it and given input; the empty entries the screens check for are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    private HomeViewActivity home;
    private AppFactory app;
    private KeyboxStore store;

    @Before
    public void startHome() {
        // setup runs create, start, resume and visible, so home is on screen before the wait
        // begins.
        home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        app = AppFactory.getInstance();
        // The tests click and read the store only after home reports that it is no longer locked.
        waitFor(() -> !home.isLocked());
        store = app.getKeyboxStore();
    }

    @After
    public void stop() {
        // Stops the event engine so its thread does not keep working into the next test.
        app.getEventEngine().stop();
        AppFactory.clearInstance();
    }

    /**
     * Robolectric only records a started activity, so the next start of the given class from home
     * is found and built into a live activity. Starts of other screens before it are dropped.
     */
    private <T extends BaseActivity> T open(int event, Class<T> screen) {
        app.getEventSink().postEvent(new Event(event));
        return Robolectric.buildActivity(screen, waitForStart(home, screen)).setup().get();
    }

    /**
     * Delivers only a key-down event, with no key-up, straight to the screen's onKeyDown.
     */
    private static void back(BaseActivity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** A key action at keybox 4711, as the keybox session logs it. */
    private void logKeyAction() {
        // The job note and leave-site tests rely on this record. The note takes its keybox serial,
        // and leave site is expected to be enabled once it exists.
        TrackingRecord action = new TrackingRecord();
        action.status = 0;
        action.keyboxSerial = 4711;
        action.startDate = "20240102030405";
        action.endDate = "20240102030405";
        store.addTracking(action);
    }

    @Test
    public void jobNoteIsSavedAndAnEmptyNoteRefused() {
        logKeyAction();
        EnterJobNoteView note = open(65818, EnterJobNoteView.class);
        // Save is pressed while the note is still empty.
        note.findViewById(R.id.SaveButton).performClick();
        // A single looper pass is used instead of waitFor, because the expected outcome is that
        // nothing happens. The screen must still be open afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(note.isFinishing());

        ((EditText) note.findViewById(R.id.EditText)).setText("Gate code changed");
        note.findViewById(R.id.SaveButton).performClick();
        // The store is read only once the screen has finished.
        waitFor(note::isFinishing);
        // Exactly one record shows that the refused empty save wrote nothing.
        Vector notes = store.getFeedbackRecords();
        assertEquals(1, notes.size());
        assertEquals("Gate code changed", ((FeedbackRecord) notes.elementAt(0)).comment);
        assertEquals(4711, ((FeedbackRecord) notes.elementAt(0)).keyboxSerial);
    }

    @Test
    public void settingsSaveWritesTheChangedOption() {
        ServerConfig before = new ServerConfig();
        // The stored options are read first, so the check below holds whatever the starting value
        // was.
        store.readConfigRecord(before);
        SettingsViewActivity settings = open(65793, SettingsViewActivity.class);
        // the first box shows "notify on change", inverted; its row takes the tap
        ((View) settings.findViewById(R.id.CheckboxText).getParent()).findViewById(R.id.TableRowButton).performClick();
        settings.findViewById(R.id.SaveButton).performClick();
        waitFor(settings::isFinishing);
        ServerConfig after = new ServerConfig();
        store.readConfigRecord(after);
        // One tap toggles the option, so the stored value must be the opposite of the one read
        // before.
        assertEquals(!before.notifyOnChange, after.notifyOnChange);

        // a Professional key ('I') has its own two options; a tap on one saves it
        after.region = 'I';
        // The region is written straight to the store, and the settings screen is opened again so
        // it shows the Professional options.
        store.writeConfig(after);
        settings = open(65793, SettingsViewActivity.class);
        ArrayList<View> boxes = new ArrayList<View>();
        // The row is found by its label text. The tap target is the row button beside that label,
        // reached through the label's parent.
        settings.findViewById(R.id.DetailListViewRoot).findViewsWithText(boxes,
                StringResources.getString(StringKeys.IGNORE_ERRORS_OPTION), View.FIND_VIEWS_WITH_TEXT);
        ((View) boxes.get(0).getParent()).findViewById(R.id.TableRowButton).performClick();
        settings.findViewById(R.id.SaveButton).performClick();
        waitFor(settings::isFinishing);
        store.readConfigRecord(after);
        // Compared with the first read, because the first round changed only notifyOnChange.
        assertEquals(!before.ignoreErrors, after.ignoreErrors);
    }

    @Test
    public void editSyncDnsSavesTheHostAndRefusesAnEmptyOne() {
        // Built directly instead of through an event, unlike the other screens.
        EditSyncDnsViewActivity dns = Robolectric.buildActivity(EditSyncDnsViewActivity.class).setup().get();
        EditText host = (EditText) dns.findViewById(R.id.SyncDnsEditBox);
        // Cleared first, so the box is empty whatever the screen filled in.
        host.setText("");
        dns.findViewById(R.id.EditSyncDnsOKButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With an empty host, OK must leave the screen open.
        assertFalse(dns.isFinishing());

        host.setText("sync.test.example");
        dns.findViewById(R.id.EditSyncDnsOKButton).performClick();
        waitFor(dns::isFinishing);
        ServerConfig config = new ServerConfig();
        store.readConfigRecord(config);
        // The host is read back from the store, not from the box, which shows that the save
        // reached storage.
        assertEquals("sync.test.example", config.serverHost);
    }

    @Test
    public void updateCodeIsProcessedOnceAndAMalformedOneRefused() {
        EnterUpdateCodeViewActivity entry = open(66817, EnterUpdateCodeViewActivity.class);
        EditText code = (EditText) entry.findViewById(R.id.EnterUpdateCode);
        View button = entry.findViewById(R.id.UpdateKeyButtonContainer);
        code.setText("1234567894");
        // The two codes differ only in the last digit, and only the second one makes the button
        // visible.
        assertEquals(View.INVISIBLE, button.getVisibility());
        code.setText("1234567895");
        assertEquals(View.VISIBLE, button.getVisibility());
        entry.findViewById(R.id.UpdateKeyButton).performClick();
        waitFor(entry::isFinishing);
        assertFalse(store.isSequenceValid(9));

        // the same code again is no longer accepted
        EnterUpdateCodeViewActivity again = open(66817, EnterUpdateCodeViewActivity.class);
        ((EditText) again.findViewById(R.id.EnterUpdateCode)).setText("1234567895");
        assertEquals(View.INVISIBLE, again.findViewById(R.id.UpdateKeyButtonContainer).getVisibility());
    }

    @Test
    public void flashlightSwitchesTheLedAndBackLeaves() throws Exception {
        // Robolectric's camera manager starts with no cameras. Camera "0" is added with a flash
        // unit so the flashlight screen has a torch to switch.
        CameraManager cameras = (CameraManager) home.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics withFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(withFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", withFlash);

        home.findViewById(R.id.FlashlightButton).performClick();
        // The home button starts the screen through the app, and the recorded start is built into
        // a live activity here.
        FlashlightViewActivity light = Robolectric.buildActivity(FlashlightViewActivity.class,
                waitForStart(home, FlashlightViewActivity.class)).setup().get();
        light.findViewById(R.id.ToggleFlashlightButton).performClick();
        // Read from the shadow, which records the torch mode the screen set.
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        back(light);
        // Back must finish the flashlight screen.
        waitFor(light::isFinishing);
    }

    @Test
    public void leaveSiteMarksTheSiteLeft() {
        logKeyAction();
        // Checked first, so the later false value shows that the click changed it.
        assertTrue(store.isLeaveSiteEnabled());
        home.findViewById(R.id.LeaveSiteButton).performClick();
        // the key action stays the only record, now marked as left
        waitFor(() -> !store.isLeaveSiteEnabled() && store.countTrackings() == 1);
    }
}
