/*
 * Runs the app's keybox jobs end to end: get a key, release the shackle, read activity, program
 * and read a profile, flash firmware, plus failure and cancel cases. Each job starts from a home
 * event or button and goes through the app's input screens. The job talks to a simulated `Keybox`
 * over `KeyboxRadio` and its Bluetooth socket shadow. `start` writes an activated key into the
 * store, switches on Bluetooth and its permissions, and points the server host at a local
 * SyncServer for the sync that follows a job. `session` makes the radio advertise and waits for
 * `ActivationController.response`. Tests that run two jobs deactivate the controller and clear
 * `response` in between.
 */
package com.brivono.fs.ekey.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.ble.session.ProfileRecord;
import app.ble.session.SessionReport;
import app.ble.session.DemoKeyboxRunner;
import app.diag.model.Event;
import app.diag.model.EventHandler;
import app.diag.model.ServerConfig;
import app.diag.model.StatusRecord;
import app.diag.model.TokenRecord;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;
import app.util.ByteUtils;

import com.brivono.fs.ekey.ui.EnterPinAndCBSViewActivity;
import com.brivono.fs.ekey.ui.EnterShackleCodeViewActivity;
import com.brivono.fs.ekey.ui.HomeViewActivity;
import com.brivono.fs.ekey.ui.KeyboxProgressViewActivity;
import com.brivono.fs.ekey.ui.ScreenTesting;
import com.brivono.fs.traccess.ekey.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.Keybox;
import standin.KeyboxRadio;
import standin.SyncServer;

/**
 * Keybox jobs started from the home events and their input screens, run by the app's keybox
 * runner against the stand-in keybox, with an activated key in the store and the stand-in sync
 * server as the server the app syncs with afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = KeyboxRadio.InsecureSocketShadow.class)
public class KeyboxJobsTest {

    /**
     * This system code is shared by the keybox, the key-ID block and the authorization cookie; the
     * cookie only matches a keybox with the same code.
     */
    private static final long SYSTEM_CODE = 0x12345678L;

    private final SyncServer server = new SyncServer();
    /**
     * The keybox serial is 0x00ABCDEF. The last constructor argument, 0x2000, is the base that the
     * profile test adds to its read offset.
     */
    private final Keybox keybox = new Keybox(0x00ABCDEFL, SYSTEM_CODE, 'B', 1, 0x2000);
    /**
     * Every dispatched event, in order, for `await`. It is concurrent so the handler can add while
     * the test thread iterates.
     */
    private final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<>();
    private HomeViewActivity home;
    private AppFactory app;
    private KeyboxStore store;
    /**
     * Built last in `start`. Some tests replace it with a radio that has another address, name or
     * bond state.
     */
    private KeyboxRadio radio;

    @Before
    public void start() throws Exception {
        // The server is started before the app, so its host is known when the config is rewritten.
        server.start();
        server.trust();
        // The phone plays the keybox sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Every media source gets info with a duration of 100 ms, so any keybox sound the app
        // plays can be prepared.
        home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        app = AppFactory.getInstance();
        store = app.getKeyboxStore();
        // The test waits until the home screen is unlocked before adding the handler or touching
        // the store.
        waitFor(() -> !home.isLocked());
        app.getEventEngine().addHandler(new EventHandler() {
            public void init() {
            }

            public boolean accept(Event event) {
                events.add(event);
                return false;
            }
        });
        // After a keybox job the app syncs with its server: the stand-in.
        ServerConfig config = new ServerConfig();
        // The config is read first so that only `serverHost` changes when it is written back.
        store.readConfigRecord(config);
        config.serverHost = server.host();
        store.writeConfig(config);

        // The key as its activation leaves it: key-ID block (system code, serial), validity block
        // and an authorization cookie for keyboxes of its system code, the key with its KPIN, and
        // the active serial number.
        byte[] keyId = new byte[49];
        // The fields are written into a zeroed 49-byte block, at offsets 0, 4 and 8.
        ByteUtils.writeUint16(1, keyId, 0, 1);
        ByteUtils.writeUint32(1, keyId, 4, SYSTEM_CODE);
        ByteUtils.writeUint32(1, keyId, 8, 0x00204061L);
        // A validity block of 42 bytes with byte 2 set to 1, as in activation.
        byte[] validity = new byte[42];
        validity[2] = 1;
        byte[] cookie = new byte[40];
        ByteUtils.writeUint16(1, cookie, 0, 2);
        cookie[2] = '1';
        // Byte 3 of the cookie holds the cookie's own length, 40.
        cookie[3] = (byte) cookie.length;
        ByteUtils.writeUint32(1, cookie, 4, SYSTEM_CODE);
        // The records go in as numbers 1, 0 and 2: the key-ID block, the validity block and the
        // cookie.
        store.writeCookieRecord(1, keyId);
        store.writeCookieRecord(0, validity);
        store.writeCookieRecord(2, cookie);
        StatusRecord identity = new StatusRecord();
        identity.decode(keyId, 0);
        String serial = String.valueOf(identity.serialNumber);
        // The key is added with a 16-byte KPIN and KPIN code location 0 under its decoded serial
        // number.
        store.addKey(serial, keyId, "Van 1", "1", "Stand-in Org", "0123456789ABCDEF".getBytes(), 0, server.host());
        // The last-serial preference makes this key the active one.
        PrefsStore.putString(home, KeyboxStore.PREFS_LAST_SERIAL_NUMBER, serial);

        // The phone: Bluetooth on, LE capable, location granted; the keybox bonded and in range.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Both location permissions and the Bluetooth scan and connect permissions are granted, so
        // the job's permission checks all pass.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // The radio is built after Bluetooth, LE support and the permissions are in place.
        radio = new KeyboxRadio(keybox, "00:17:55:00:00:01", "keybox", 0x1F00);
    }

    @After
    public void stop() {
        // Runs after every test, so no keybox runner or server is left running into the next one.
        app.getEventEngine().stop();
        AppFactory.clearInstance();
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Allows up to 60 seconds, because a job includes the scan, the keybox exchange and the
        // sync that follows.
        ScreenTesting.waitFor(condition, 60000);
    }

    /**
     * Returns the first queued event with the given code and removes it, so each call needs its
     * own event.
     */
    private Event await(int code) {
        Event[] found = new Event[1];
        waitFor(() -> {
            for (Event event : events) {
                if (event.code == code) {
                    events.remove(event);
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private <T extends Activity> T open(Class<T> screen) {
        Intent[] started = new Intent[1];
        // `getNextStartedActivity` removes the intents it returns, so screens started before the
        // wanted one are dropped.
        waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    private static void type(Activity screen, int field, String digits) {
        // Focus goes to the field first, because the keypad buttons type into the focused view.
        screen.findViewById(field).requestFocus();
        for (char digit : digits.toCharArray()) {
            int id = screen.getResources().getIdentifier("KeyNumber" + digit, "id", screen.getPackageName());
            screen.findViewById(id).performClick();
        }
    }

    /** The session report of the keybox job the action controller ran, once the keybox is released. */
    private SessionReport session() {
        // The keybox is advertised for up to 60 seconds, and the job must find it in that time.
        radio.advertise(60000);
        ActivationController controller = app.getActivationController();
        // `response` stays set once a job ends. A second job in the same test has to reset it to
        // null first, or this wait returns at once with the old report.
        waitFor(() -> controller.response != null);
        return controller.response;
    }

    /** Home's Release shackle or Read keybox activity, with a shackle code typed on its screen. */
    private SessionReport shackleCodeJob(int homeEvent) {
        // The home event opens the code screen, and `codeJob` takes over from there.
        app.getEventSink().postEvent(new Event(homeEvent));
        return codeJob();
    }

    /** The job whose code screen is opening, with a code typed on it. */
    private SessionReport codeJob() {
        EnterShackleCodeViewActivity screen = open(EnterShackleCodeViewActivity.class);
        // The code "1234" is typed into the shackle-code field and the operation is begun.
        type(screen, R.id.ShackleCode, "1234");
        screen.findViewById(R.id.BeginKeyboxOperationButton).performClick();
        return session();
    }

    @Test
    public void obtainKeyReleasesTheKeyAndLogsTheSession() throws Exception {
        // This job starts from the home button and not from an event, and its PIN is typed on the
        // PIN screen.
        home.findViewById(R.id.ObtainKeyButton).performClick();
        EnterPinAndCBSViewActivity screen = open(EnterPinAndCBSViewActivity.class);
        type(screen, R.id.ObtainKEY_EnterPinCode, "1234");
        screen.findViewById(R.id.BeginObtainKey).performClick();

        SessionReport report = session();
        assertEquals(0, report.exitCode);
        assertEquals(0, report.action);
        assertEquals(keybox.serial, report.keyboxSerial);
        // The keybox counted one access and received the 'K' command. The store logged one keybox
        // session.
        assertEquals(1, keybox.accessCount());
        assertTrue(keybox.commands().contains((int) 'K'));
        assertEquals(1, store.getDiagnosticKeyboxLog().size());
    }

    @Test
    public void releaseShackleOpensItAndReadActivityBringsItBack() throws Exception {
        // The first job reports action 1 and opens the shackle once.
        SessionReport report = shackleCodeJob(65797);
        assertEquals(0, report.exitCode);
        assertEquals(1, report.action);
        assertEquals(1, keybox.shackleCount());

        // The runner must be idle before the second job starts. The controller is then deactivated
        // and its old response cleared.
        waitFor(() -> !app.getKeyboxActionRunner().isBusy());
        app.getActivationController().deactivate();
        app.getActivationController().response = null;
        report = shackleCodeJob(65815);
        assertEquals(0, report.exitCode);
        assertEquals(4, report.action);
        // Read activity reports one pending record. It is the shackle release from the first job,
        // stored as the first activity record with operation code 1.
        assertEquals(1, report.pendingCount);
        TokenRecord activity = (TokenRecord) store.getKeyboxActivity().get(0);
        assertEquals(keybox.serial, activity.keyboxSerial);
        assertEquals(1, activity.operationCode);
    }

    @Test
    public void releaseShackleWithAKeyInPinModeTakesAReason() {
        // the key is in PIN code mode when the app runs with crash reporting on
        AppConfig.setInstance(new TracesEkeyApplication(store) {
            @Override
            protected boolean checkOptionD() {
                return true;
            }
        });
        // With this config installed, the shackle-code screen also asks for a reason.
        app.getEventSink().postEvent(new Event(65797));
        EnterShackleCodeViewActivity screen = open(EnterShackleCodeViewActivity.class);
        type(screen, R.id.ShackleCode, "1234");
        View begin = screen.findViewById(R.id.BeginKeyboxOperationButtonContainer);
        // A valid code alone does not show Begin. The reason field must have text too.
        assertEquals(View.INVISIBLE, begin.getVisibility());
        ((EditText) screen.findViewById(R.id.OperationReason)).setText("Showing");
        assertEquals(View.VISIBLE, begin.getVisibility());
        screen.findViewById(R.id.BeginKeyboxOperationButton).performClick();
        assertEquals(0, session().exitCode);
        // The reason text ends up as the activation controller's `code`.
        assertEquals("Showing", app.getActivationController().code);
    }

    @Test
    public void programmedProfileLandsInTheKeyboxAndReadsBackIntoTheInventory() {
        ProfileRecord profile = new ProfileRecord();
        profile.id = keybox.serial;
        profile.title = "Lobby";
        profile.owner = "Stand-in Realty";
        profile.note = "side door";
        // From the keybox inventory: program the profile, then add the keybox.
        app.getEventSink().postEvent(new Event(65798));
        // With the inventory open, the profile is posted for programming. It is written to the
        // keybox by the code job that follows.
        app.getEventSink().postEvent(new Event(67842, profile));
        SessionReport report = codeJob();
        assertEquals(0, report.exitCode);
        // The title "Lobby" is 5 bytes long. It is read back at offset 4002 from the 0x2000 base.
        assertEquals("Lobby", new String(keybox.read(0x2000 + 4002, 5)));

        // Same reset as in the shackle test, before the read job runs.
        waitFor(() -> !app.getKeyboxActionRunner().isBusy());
        app.getActivationController().deactivate();
        app.getActivationController().response = null;
        // This event starts the read. The job reports action 2 and brings back the profile's
        // title, owner and note.
        app.getEventSink().postEvent(new Event(67586));
        report = codeJob();
        assertEquals(0, report.exitCode);
        assertEquals(2, report.action);
        assertEquals("Lobby", report.profile.title);
        assertEquals("Stand-in Realty", report.profile.owner);
        assertEquals("side door", report.profile.note);
    }

    @Test
    public void firmwareFlashStopsAtALineTheKeyboxRefuses() throws Exception {
        File firmware = File.createTempFile("firmware", ".hex");
        firmware.deleteOnExit();
        // The firmware file holds two lines, "0102" and "0304", each ending in CRLF.
        Files.write(firmware.toPath(), "0102\r\n0304\r\n".getBytes());
        // The keybox is told to refuse the 'Y' command with 0x01.
        keybox.refuse('Y', 0x01);
        app.getEventSink().postEvent(new Event(65816, firmware.getPath()));
        SessionReport report = codeJob();
        // The flash ends with exit code 0x9001 and action 5, after the keybox received 'Y' three
        // times.
        assertEquals(0x9001, report.exitCode);
        assertEquals(5, report.action);
        assertEquals(3, Collections.frequency(keybox.commands(), (int) 'Y'));
    }

    @Test
    public void bluetoothSwitchedOffBeforeBeginIsTurnedOnForTheSession() {
        app.getEventSink().postEvent(new Event(65797));
        EnterShackleCodeViewActivity screen = open(EnterShackleCodeViewActivity.class);
        type(screen, R.id.ShackleCode, "1234");
        // Bluetooth is turned off after the code is typed and before Begin is pressed. The session
        // still ends with exit code 0.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen.findViewById(R.id.BeginKeyboxOperationButton).performClick();
        assertEquals(0, session().exitCode);
    }

    @Test
    public void aFobThatCannotBePairedEndsTheSessionAsNotBonded() throws Exception {
        // This radio replaces the one from `start`, with another address and advertising value.
        // Its device is then marked as not bonded.
        radio = new KeyboxRadio(keybox, "00:17:55:00:00:02", "keybox", 0x1FFC);
        shadowOf(radio.device).setBondState(BluetoothDevice.BOND_NONE);
        // The job ends with exit code 0x9A1A.
        assertEquals(0x9A1A, shackleCodeJob(65797).exitCode);
    }

    @Test
    public void aKeyboxWithoutItsServiceRecordIsReachedOnItsChannel() {
        // With the service record removed, the job still reaches the keybox and opens the shackle
        // once.
        radio.dropServiceRecord();
        assertEquals(0, shackleCodeJob(65797).exitCode);
        assertEquals(1, keybox.shackleCount());
    }

    @Test
    public void aKeyboxSeenOverLeWithoutItsNameIsFound() throws Exception {
        // The radio has no name, and its device is marked LE only. The job still finds the keybox.
        radio = new KeyboxRadio(keybox, "00:17:55:00:00:01", null, 0x1F00);
        shadowOf(radio.device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        assertEquals(0, shackleCodeJob(65797).exitCode);
    }

    @Test
    public void cancelOnTheProgressScreenStopsTheSession() {
        home.findViewById(R.id.ObtainKeyButton).performClick();
        EnterPinAndCBSViewActivity screen = open(EnterPinAndCBSViewActivity.class);
        type(screen, R.id.ObtainKEY_EnterPinCode, "1234");
        screen.findViewById(R.id.BeginObtainKey).performClick();
        KeyboxProgressViewActivity progress = open(KeyboxProgressViewActivity.class);
        // The test waits until an LE scan callback is registered, so Cancel is pressed while the
        // scan is running.
        waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        progress.findViewById(R.id.ProgressCancelButton).performClick();
        ActivationController controller = app.getActivationController();
        waitFor(() -> controller.response != null);
        // Cancel ends the job with exit code 0x9A25, and the keybox received no command.
        assertEquals(0x9A25, controller.response.exitCode);
        assertTrue(keybox.commands().isEmpty());
    }

    @Test
    public void wrongPinOrEmptyCodeIsRefusedByTheScreens() {
        // This event opens the PIN screen. With only three digits typed, Begin stays hidden.
        app.getEventSink().postEvent(new Event(65796));
        EnterPinAndCBSViewActivity pinScreen = open(EnterPinAndCBSViewActivity.class);
        type(pinScreen, R.id.ObtainKEY_EnterPinCode, "123");
        assertEquals(View.INVISIBLE, pinScreen.findViewById(R.id.BeginObtainKeyButtonContainer).getVisibility());
        // Back is pressed on the PIN screen, and the test then waits for the event that follows
        // it.
        pinScreen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(268435490);

        app.getEventSink().postEvent(new Event(65797));
        EnterShackleCodeViewActivity codeScreen = open(EnterShackleCodeViewActivity.class);
        View begin = codeScreen.findViewById(R.id.BeginKeyboxOperationButtonContainer);
        assertEquals(View.INVISIBLE, begin.getVisibility());
        // Begin stays hidden with the field empty and with two digits typed.
        type(codeScreen, R.id.ShackleCode, "12");
        assertEquals(View.INVISIBLE, begin.getVisibility());
        // After the looper is idled, neither of these two event codes was dispatched and the
        // runner is not busy.
        shadowOf(Looper.getMainLooper()).idle();
        for (Event event : events)
            assertFalse(event.code == 68864 || event.code == 68608);
        assertFalse(app.getKeyboxActionRunner().isBusy());
    }

    @Test
    public void demoRunnerCompletesASessionWithoutAKeybox() {
        // The demo runner is built directly on the app's event sink and store, so no radio and no
        // screen are involved.
        new DemoKeyboxRunner(app.getEventSink(), store).startReadKeybox("1234");
        // The demo reports through its own event, whose value is a `SessionReport` with action 2.
        SessionReport report = (SessionReport) await(258).value;
        assertEquals(0, report.exitCode);
        assertEquals(2, report.action);
        // The simulated keybox received no command, yet the store logged one keybox session.
        assertTrue(keybox.commands().isEmpty());
        assertEquals(1, store.getDiagnosticKeyboxLog().size());
    }
}
